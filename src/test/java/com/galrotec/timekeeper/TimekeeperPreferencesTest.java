/*
 * Round-trips the last connection through java.util.prefs under the program's preferences node,
 * which is cleared before each test. It checks that a missing or unknown mode reads as NOT_SET.
 * The web-start case runs this class's main in a separate JVM whose preferences factory throws on
 * both roots. It expects the load to carry on and mark the start as restricted.
 */
package com.galrotec.timekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

import org.junit.Before;
import org.junit.Test;

import com.galrotec.HostData;
import com.galrotec.db.DatabaseBroker.DatabaseMode;

/** The connection a desktop start stores and the next start reads back (last_connection). */
public class TimekeeperPreferencesTest {

  private Preferences node;

  @Before
  public void firstRun() throws Exception {
    // Cleared so that each test starts as a first run.
    node = Preferences.userRoot().node("/com/galrotec/timekeeper/preferences");
    node.clear();
  }

  @Test
  public void storedConnectionComesBack() {
    TimekeeperPreferences.loadProperties();
    TimekeeperPreferences.setProperty("last_connection", DatabaseMode.MODE_INTERNET.toString());
    TimekeeperPreferences.setProperty("internet_url", "localhost");
    TimekeeperPreferences.setProperty("internet_port", "8090");
    TimekeeperPreferences.saveProperties();
    TimekeeperPreferences.loadProperties();
    // The mode is stored by its enum name and read back as the same constant.
    assertEquals(DatabaseMode.MODE_INTERNET, TimekeeperPreferences.getLastConnectionMode());
    assertEquals("localhost", TimekeeperPreferences.getProperty("internet_url"));
    assertEquals("8090", TimekeeperPreferences.getProperty("internet_port"));
  }

  @Test
  public void firstRunOrUnknownModeIsNotSet() {
    TimekeeperPreferences.loadProperties();
    assertEquals(DatabaseMode.NOT_SET, TimekeeperPreferences.getLastConnectionMode());
    // Written straight to the node: a name the reader does not accept as a mode also gives
    // NOT_SET.
    node.put("last_connection", "MODE_OFFLINE");
    TimekeeperPreferences.loadProperties();
    assertEquals(DatabaseMode.NOT_SET, TimekeeperPreferences.getLastConnectionMode());
  }

  /** Preferences that can't be opened, as in a sandboxed web start. */
  public static class Unavailable implements PreferencesFactory {
    public Preferences userRoot() {
      throw new SecurityException("no preferences here");
    }

    public Preferences systemRoot() {
      throw new SecurityException("no preferences here");
    }
  }

  /** A web start's loadProperties, run with the Unavailable preferences. */
  public static void main(String[] args) {
    System.setProperty("javawebstart.version", "javaws-1.8");
    Timekeeper.launchedViaJNLP = true;
    TimekeeperPreferences.loadProperties();
    System.out.println("went on in " + TimekeeperPreferences.getLastConnectionMode() + ", restricted " + Timekeeper.restrictedJNLP);
  }

  @Test
  public void aWebStartGoesOnWithoutPreferences() throws Exception {
    // The preferences factory is named by a system property and read when preferences are first
    // used, so this check needs a JVM of its own.
    String out = HostData.runJava("-Djava.util.prefs.PreferencesFactory=" + Unavailable.class.getName(),
        TimekeeperPreferencesTest.class.getName());
    assertTrue(out, out.contains("went on in NOT_SET, restricted true"));
  }
}
