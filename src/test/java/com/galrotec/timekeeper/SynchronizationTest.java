/*
 * Exercises Work Offline and Synchronize between the host data of a direct start and a local
 * HSQLDB database kept in a temporary folder for each test. setUp points the preferences and the
 * JDBC URL at these two places, and sets a login that is E0001 in ABC and X0001 in XYZ. It then
 * connects the local broker. Most tests first run a full synchronization to fill the local tables.
 * They then check the local rows, the upload of an offline entry, the entry filter or the offline
 * start. The last two tests drive the Swing sync dialogs from other threads, polling the open
 * windows for buttons. Their timeouts end a wait for a button that never shows.
 */
package com.galrotec.timekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galrotec.HostData;
import com.galrotec.db.Criteria;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.db.DatabaseBroker.DatabaseMode;
import com.galrotec.db.Entity;
import com.galrotec.db.HsqlBroker;
import com.galrotec.timekeeper.ui.SyncDialog;
import com.galrotec.util.Filter;
import com.galrotec.util.StringUtils;

/** Work Offline and Synchronize, from what a login of MJONES (ABC, XYZ) leaves. */
public class SynchronizationTest {

  @Rule
  public TemporaryFolder local = new TemporaryFolder();

  private String host;
  private DatabaseBroker broker;

  @Before
  public void setUp() throws Exception {
    host = HostData.direct();
    broker = DatabaseBroker.getBroker();
    TimekeeperPreferences.loadProperties();
    TimekeeperPreferences.setProperty("direct_url", host);
    TimekeeperPreferences.setProperty("last_connection", DatabaseMode.MODE_DIRECT.toString());
    // Each test's local database lives in its own temporary folder, so nothing synchronized by an
    // earlier test carries over.
    Timekeeper.JDBC_HSQLDB_FILE_DATA = "jdbc:hsqldb:file:" + local.getRoot() + "/timekeeper";
    Timekeeper.tkResource = new TimekeeperResource();
    Timekeeper.modeOffline = false;
    Timekeeper.remoteUserID = "MJONES";
    Timekeeper.companyEmployeeMap = new HashMap<String, String>();
    Timekeeper.companyEmployeeMap.put("ABC", "E0001");
    Timekeeper.companyEmployeeMap.put("XYZ", "X0001");
    Timekeeper.setCompany("ABC");
    Timekeeper.connectToLocal();
  }

  @After
  public void tearDown() {
    // JUnit runs this before the TemporaryFolder rule deletes the folder, so the local database is
    // closed first.
    broker.closeConnections();
  }

  private boolean synchronize() throws Exception {
    // Creates a new synchronization for each call, logging into a throwaway text area, and returns
    // whether the full run succeeded.
    return new TimekeeperSynchronization(broker, new JTextArea()).synchronize(TimekeeperSynchronization.SyncType.full);
  }

  @Test
  public void workOfflineCopiesTheSystemLibraryAndCompanyTablesOfTheEmployeesCompanies() throws Exception {
    // ABC keeps no terminology of its own: its local table is still made, empty
    Path terms = Paths.get(host, "MAS_ABC", "TKABC", "TK_TERMINOLOGY.M4T");
    // Rewrites the host table keeping only the lines that start with @, so ABC has no terminology
    // rows to copy. ISO-8859-1 maps every byte to one character and back unchanged.
    Files.write(terms, Files.readAllLines(terms, StandardCharsets.ISO_8859_1).stream()
        .filter(line -> line.startsWith("@")).collect(Collectors.toList()), StandardCharsets.ISO_8859_1);
    assertTrue(synchronize());
    HsqlBroker hsql = broker.getLocalBroker();
    hsql.setDatabase("MAS_SYSTEM");
    // Both companies of the login are copied into the local system library.
    assertEquals(2, hsql.queryAll("SY_Company").size());
    hsql.setDatabase("MAS_XYZ");
    assertEquals("X0001", hsql.queryAll("TK_Employee").get(0).getColumnData("EmployeeCode"));
    assertEquals(4, hsql.queryAll("TK_Customer").size());
    hsql.setDatabase("MAS_ABC");
    assertEquals(0, hsql.queryAll("TK_Terminology").size());

    // offline, the screens read the packed panel library and the language tables
    broker.setMode(DatabaseMode.MODE_LOCAL);
    broker.setDatabase("TK");
    Criteria panel = broker.newCriteria("TK_Entry.M4L");
    // The trailing spaces are part of the prefix, so only keys whose first word is exactly this
    // one match; column 8 of the row holds the label.
    panel.addBeginsWith("ExternalKey", "DCHANGEEMP  ");
    assertEquals("Change Employee", broker.queryByCriteria(panel).get(0).getColumnData(8));
    broker.setDatabase("HT");
    Timekeeper.tkResource.loadLabels(broker, "HT_Language.EN");
    assertTrue(Timekeeper.tkResource.getString("HT_InvalidRemoteDevice").startsWith("This remote device is not valid."));
  }

  @Test
  public void synchronizeUploadsAnOfflineEntryAndEmptiesTheLocalTable() throws Exception {
    assertTrue(synchronize());
    broker.setMode(DatabaseMode.MODE_LOCAL);
    Timekeeper.modeOffline = true;
    broker.setDatabase("MAS_ABC");
    Entry entry = new Entry(broker);
    entry.initDefaults();
    entry.setEmployee(Timekeeper.activeEmployeeOptions);
    entry.setField("CustomerCode", "ACME", true);
    entry.setField("ProjectCode", "SUPPORT", true);
    entry.setField("ActivityCode", "CONSULT", true);
    entry.setEntryField("WipDate", "20261210");
    entry.setField("Units", "90", true);
    entry.calculateAmounts(true, true);
    for (String zero : new String[] {"MarkupPercent", "MarkupAmount", "ReimbursedAmount"}) {
      entry.setEntryField(zero, "0");  // as the Detail form's fields give them
    }
    // Saved in the local database, where the offline entry waits for the next synchronization.
    broker.updateEntity(entry);

    broker.setMode(DatabaseMode.MODE_DIRECT);  // as manualSynchronize does
    assertTrue(synchronize());
    broker.setDatabase("MAS_ABC");
    Criteria day = broker.newCriteria("TK_Detail");
    day.setIndex("kEmployee");
    day.setStartKey(StringUtils.padString("E0001", '\0', true, 30) + "20261210");
    day.setEndKey(StringUtils.padString("E0001", '\0', true, 30) + "20261210\uFFFF");
    Vector<Entity> uploaded = broker.queryByCriteria(day);
    assertEquals(1, uploaded.size());
    assertEquals("000124", uploaded.get(0).getColumnData("EntryID"));
    assertEquals("90", uploaded.get(0).getColumnData("Units"));
    HsqlBroker hsql = broker.getLocalBroker();
    hsql.setDatabase("MAS_ABC");
    // After the upload the local detail table is empty.
    assertEquals(0, hsql.queryAll("TK_Detail").size());
  }

  @Test
  public void theEmployeesEntryFilterLimitsTheCopiedCustomers() throws Exception {
    broker.setDatabase("MAS_SYSTEM");
    Entity filter = broker.newEntity("HT_Filter");
    // A filter row keyed by company key, module and module reference, under the name the
    // employee's EntryFilter gives below.
    String[][] row = {{"Module", "T/K"}, {"CompanyKey", "0000000001"}, {"ModuleReference", "ABCMJONES"}, {"Table", "TK_Customer"},
        {"FilterName", "ACMEONLY"}, {"SequenceNo", "001"}, {"Column", "CustomerCode"}, {"Operator", "Q"}, {"Negate", "N"}, {"Value", "ACME"}};
    for (String[] column : row) {
      filter.setColumnData(column[0], column[1]);
    }
    broker.updateEntity(filter);
    broker.setDatabase("MAS_ABC");
    Timekeeper.loggedInEmployeeOptions.setColumnData("EntryFilter", "ACMEONLY");
    // The employee row on the host names the filter, which the synchronization then applies to the
    // customers it copies.
    broker.updateEntity(Timekeeper.loggedInEmployeeOptions);

    // customers equal to ACME, then below BLUESKY (a strict bound) give ACME alone
    for (String[] operator : new String[][] {{"Q", "ACME"}, {"L", "BLUESKY"}}) {
      broker.setDatabase("MAS_SYSTEM");
      filter.setColumnData("Operator", operator[0]);
      filter.setColumnData("Value", operator[1]);
      // Each pass rewrites the filter on the host and synchronizes again; both operators must
      // leave exactly one customer locally.
      broker.updateEntity(filter);
      broker.setDatabase("MAS_ABC");
      assertTrue(synchronize());
      HsqlBroker hsql = broker.getLocalBroker();
      hsql.setDatabase("MAS_ABC");
      Vector<Entity> customers = hsql.queryAll("TK_Customer");
      assertEquals(1, customers.size());
      assertEquals("ACME", customers.get(0).getColumnData("CustomerCode"));
    }
    // a filter row that cannot be read leaves the broker on the caller's database
    broker.setDatabase("MAS_SYSTEM");
    // X is not an operator the filter loader accepts, so loading it throws.
    filter.setColumnData("Operator", "X");
    broker.updateEntity(filter);
    broker.setDatabase("MAS_ABC");
    try {
      new Filter(broker).loadSyncConstraintsFromHTFilter("TK_Customer", "0000000001", "T/K", "ABCMJONES", "ACMEONLY");
      fail();
    } catch (Exception e) {
      assertEquals("Unknown comparison type.", e.getMessage());
    }
    assertEquals("MAS_ABC", broker.getDatabase());
  }

  @Test
  public void theLocalDatabaseChangesAndDeletesOnlyTheRowsAsked() throws Exception {
    assertTrue(synchronize());
    HsqlBroker hsql = broker.getLocalBroker();
    // a row of the panel library (packed under its external key) changed
    hsql.setDatabase("TK");
    Vector<Entity> library = hsql.queryAll("TK_Entry.M4L");
    // Row 1 rather than row 0 is changed, so the check below also shows that the first row was
    // left untouched.
    Entity row = library.get(1);
    Vector<String> data = new Vector<String>(row.getData());
    // Only the last column is changed.
    data.set(data.size() - 1, "changed");
    row.setData(data);
    hsql.updateEntity(row);
    Vector<Entity> after = hsql.queryAll("TK_Entry.M4L");
    assertEquals(library.size(), after.size());
    assertEquals(library.get(0).getData(), after.get(0).getData());
    assertEquals(data, after.get(1).getData());
    // a customer deleted
    hsql.setDatabase("MAS_ABC");
    // deleteEntity returns the number of rows removed; three customers become two.
    assertEquals(1, hsql.deleteEntity(hsql.queryAll("TK_Customer").get(0)));
    assertEquals(2, hsql.queryAll("TK_Customer").size());
  }

  @Test
  public void anOfflineLookupTakesAPrefixAndOtherConstraints() throws Exception {
    assertTrue(synchronize());
    broker.setMode(DatabaseMode.MODE_LOCAL);
    broker.setDatabase("MAS_ABC");
    // the Detail view's project lookup: open projects, "W" typed, of customer ACME
    Criteria projects = broker.newCriteria("TK_Project");
    projects.setIndex("kPrimary");
    projects.addEqualTo("Status", "C", true);
    projects.addBeginsWith("ProjectCode", "W");
    projects.addEqualTo("CustomerCode", "ACME");
    // All three constraints must hold together in the local query, leaving a single project.
    Vector<Entity> found = broker.queryByCriteria(projects);
    assertEquals(1, found.size());
    assertEquals("WEBSITE", found.get(0).getColumnData("ProjectCode"));
  }

  @Test
  public void theOfflineStartOffersOnlyTheCompaniesWhereTheUserIsAnEmployee() throws Exception {
    assertTrue(synchronize());
    HsqlBroker hsql = broker.getLocalBroker();
    hsql.setDatabase("MAS_XYZ");
    // XYZ loses its local employee row, so the offline start should no longer offer XYZ.
    hsql.deleteEntity(hsql.queryAll("TK_Employee").get(0));
    broker.setMode(DatabaseMode.MODE_LOCAL);
    Method setupOffline = Timekeeper.class.getDeclaredMethod("setupOffline");
    setupOffline.setAccessible(true);
    // setupOffline is private and static, hence the reflective call with a null target.
    setupOffline.invoke(null);
    assertEquals(Collections.singleton("ABC"), Timekeeper.validCompanyMap.keySet());
    assertEquals("E0001", Timekeeper.loggedInEmployee);
  }

  @Test(timeout = 60000)
  public void workOfflineStaysOnlineWhenTheSynchronizationRefuses() throws Exception {
    // Without this system table the synchronization refuses, and the dialogs report it.
    assertTrue(new File(host + "MAS_SYSTEM" + File.separator + "SY_SYSTEM.M4T").delete());
    // press waits on its own thread for each button in turn, so it can answer the dialogs opened
    // by the call below.
    press("Sync", "OK", "Done");  // "Cannot Determine System ID in MAS90 Database."
    assertFalse(Timekeeper.changeOnlineMode(null, broker));
    assertEquals(DatabaseMode.MODE_DIRECT, broker.getMode());
    assertFalse(Timekeeper.modeOffline);
    // The stored preference also stays on the direct connection.
    assertEquals("MODE_DIRECT", TimekeeperPreferences.getProperty("last_connection"));
  }

  @Test(timeout = 60000)
  public void syncPressedTwiceInTheDialogRunsOnce() throws Exception {
    assertTrue(synchronize());  // Work Offline
    // executeSync runs on its own thread and hands its result back through the FutureTask, so this
    // thread stays free to find and press the buttons.
    FutureTask<Boolean> dialog = new FutureTask<Boolean>(() -> SyncDialog.executeSync(null, broker));
    new Thread(dialog).start();
    AbstractButton sync = showing("Sync");
    // Both clicks run in one event-thread task, so nothing else on the event thread runs between
    // them.
    SwingUtilities.invokeAndWait(() -> {  // Enter pressed twice
      sync.doClick();
      sync.doClick();
    });
    AbstractButton done = showing("Done");
    Field log = SyncDialog.class.getDeclaredField("syncLog");
    log.setAccessible(true);
    // syncLog is private; the dialog whose log is read is the window that holds the Done button.
    String text = ((JTextArea) log.get(SwingUtilities.getWindowAncestor(done))).getText();
    assertFalse(text, text.contains("error"));
    SwingUtilities.invokeAndWait(done::doClick);
    // get blocks until executeSync has returned its result.
    assertTrue(dialog.get());
  }

  /**
   * Polls every 100 ms until a showing dialog holds a showing button with exactly this text. It
   * never gives up, so the tests' timeouts bound the wait.
   */
  private static AbstractButton showing(String label) throws InterruptedException {
    for (;;) {
      for (Window w : Window.getWindows()) {
        AbstractButton b = w instanceof JDialog && w.isShowing() ? find((JDialog) w, label) : null;
        if (b != null) return b;
      }
      Thread.sleep(100);
    }
  }

  /** Clicks, on a background thread, the dialog buttons with these labels as they come up. */
  private static void press(final String... labels) {
    new Thread() {
      public void run() {
        try {
          for (String label : labels) {
            // Each label is waited for in turn on this thread, and its click is queued on the
            // event thread.
            SwingUtilities.invokeLater(showing(label)::doClick);
          }
        } catch (InterruptedException e) {
        }
      }
    }.start();
  }

  /**
   * Searches the component tree depth-first, returning the first button that has this text and is
   * showing.
   */
  private static AbstractButton find(java.awt.Container c, String label) {
    for (java.awt.Component k : c.getComponents()) {
      if (k instanceof AbstractButton && label.equals(((AbstractButton) k).getText()) && k.isShowing()) return (AbstractButton) k;
      AbstractButton b = k instanceof java.awt.Container ? find((java.awt.Container) k, label) : null;
      if (b != null) return b;
    }
    return null;
  }
}
