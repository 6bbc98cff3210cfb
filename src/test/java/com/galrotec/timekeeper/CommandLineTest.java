/*
 * Calls Timekeeper's private static option parser by reflection with sample command lines and
 * checks the static fields it fills. The @After resets the flags a parse can set, because those
 * statics outlive each test in the shared JVM. The -help case instead runs this class's main in a
 * separate JVM, once with the running Java version and once with "17".
 */
package com.galrotec.timekeeper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.galrotec.HostData;
import com.galrotec.db.DatabaseBroker;

/** The command lines Timekeeper.main takes, as its getCommandLineOptions parses them. */
public class CommandLineTest {

  private static void parse(String... args) throws Exception {
    Method m = Timekeeper.class.getDeclaredMethod("getCommandLineOptions", String[].class);
    m.setAccessible(true);
    // The array is cast to Object so that invoke passes it as the single String[] argument instead
    // of spreading it as varargs.
    m.invoke(null, (Object) args);
  }

  @After
  public void reset() {
    Timekeeper.launchedViaJAR = false;
    Timekeeper.HSQL_USE_INTERNAL = true;
    Timekeeper.debugMode = false;
    Timekeeper.editEntryID = null;
  }

  @Test
  public void server() throws Exception {
    parse("-server", "-port", "8090", "-path", "/data/");
    Field f = Timekeeper.class.getDeclaredField("serverArgs");
    f.setAccessible(true);
    // Port and path fill the first two slots; the third, not given here, stays null.
    assertArrayEquals(new String[] { "8090", "/data/", null }, (String[]) f.get(null));
  }

  @Test
  public void directAndRemote() throws Exception {
    DatabaseBroker.initJvkioSupport();
    // Database and employee codes given in lower case come back upper-cased.
    parse("-direct", "-path", "/data/", "-db", "mas_abc", "-emp", "e0002", "-entryid", "000103");
    assertEquals("/data/", Timekeeper.m90Path);
    assertEquals("MAS_ABC", Timekeeper.m90Database);
    assertEquals("E0002", Timekeeper.loggedInEmployee);
    assertEquals("000103", Timekeeper.editEntryID);
    // This second parse overwrites the database chosen by the first, and neither start form sets
    // launchedViaJAR.
    parse("-remote", "-url", "localhost", "-port", "8090", "-db", "MAS_XYZ", "-emp", "X0001");
    assertEquals("localhost", Timekeeper.m200Address);
    assertEquals("8090", Timekeeper.m200Port);
    assertEquals("MAS_XYZ", Timekeeper.m90Database);
    assertFalse(Timekeeper.launchedViaJAR);
  }

  @Test
  public void lastWithTroubleshootingSwitches() throws Exception {
    parse("-last", "-h", "-debug");
    assertTrue(Timekeeper.launchedViaJAR);
    assertFalse(Timekeeper.HSQL_USE_INTERNAL);
    assertTrue(Timekeeper.debugMode);
  }

  /** Timekeeper.main on a Java whose version string reads as the first argument. */
  public static void main(String[] args) throws Exception {
    // Set before Timekeeper.main runs, so its version check reads the given string; the first
    // argument is dropped from the options passed on.
    System.setProperty("java.version", args[0]);
    Timekeeper.main(Arrays.copyOfRange(args, 1, args.length));
  }

  /** -help prints the usage and exits, so it runs in a JVM of its own; also on a version "17". */
  @Test
  public void help() throws Exception {
    for (String version : new String[] { System.getProperty("java.version"), "17" }) {
      String out = HostData.runJava(CommandLineTest.class.getName(), version, "-help");
      assertTrue(out, out.contains("Usage: java -jar Timekeeper.jar [-last | -local | -help ]"));
    }
  }
}
