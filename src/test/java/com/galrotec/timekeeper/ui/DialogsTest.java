/*
 * Exercises the main window's dialogs on the sample host data, each test with its own direct start
 * of company XYZ and its own TimekeeperUI, disposed afterwards. A call that shows a modal dialog
 * runs on a separate thread through open. The test thread polls for the dialog by title, locates
 * fields and buttons with a depth-first find, and acts on them on the event thread. Only then does
 * it call get to collect the answer. Several tests delete or append to table files under the host
 * path to drive the failure and refusal paths.
 */
package com.galrotec.timekeeper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.help.CSH;
import javax.help.HelpSet;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.calendar.DateSpan;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galrotec.HostData;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.db.DatabaseBroker.DatabaseMode;
import com.galrotec.nomads.NMonthView;
import com.galrotec.nomads.NMultiLine;
import com.galrotec.timekeeper.Timekeeper;
import com.galrotec.timekeeper.TimekeeperPreferences;

/**
 * The main window's dialogs on a -direct start of company XYZ (A/R memos) as manager X0001. Modal
 * dialogs are opened off the event thread and answered through their own buttons.
 */
public class DialogsTest {

  /**
   * Root of the host data that directStart returns; tests join company and table folder names to
   * it to reach the table files.
   */
  private String path;
  private TimekeeperUI ui;
  private DatabaseBroker broker;

  @Before
  public void start() throws Exception {
    path = HostData.directStart("MAS_XYZ", "X0001");
    broker = DatabaseBroker.getBroker();
    ui = new TimekeeperUI(broker, Timekeeper.tkResource);
  }

  @After
  public void close() {
    ui.dispose();
  }

  /**
   * The modal call blocks only this new thread, so the test thread stays free to find and answer
   * the dialog; get then returns the call's result or rethrows its exception wrapped in an
   * ExecutionException.
   */
  private static <T> FutureTask<T> open(Callable<T> call) {
    FutureTask<T> task = new FutureTask<T>(call);
    new Thread(task).start();
    return task;
  }

  /**
   * Polls the open windows 100 times, 100 ms apart, giving a dialog about ten seconds to show;
   * only a showing JDialog whose title matches exactly counts.
   */
  private static JDialog dialog(String title) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
          return (JDialog) w;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no dialog " + title);
  }

  /** The first component of the type, with the name or text if given. */
  private static <C extends Component> C find(Container c, Class<C> type, String name) {
    // Depth-first: a component is matched before its children, and a name matches either the
    // component name or a button's text; a null name takes the first component of the type.
    for (Component x : c.getComponents()) {
      if (type.isInstance(x) && (name == null || name.equals(x.getName())
          || x instanceof AbstractButton && name.equals(((AbstractButton) x).getText()))) {
        return type.cast(x);
      }
      C found = x instanceof Container ? find((Container) x, type, name) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static void edt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  private static void click(Container c, String text) throws Exception {
    // The search runs on the calling thread and only the click runs on the event thread; a missing
    // button makes the click throw inside invokeAndWait and so fails the test.
    AbstractButton b = find(c, AbstractButton.class, text);
    edt(() -> b.doClick());
  }

  private static void closeWindow(Window w) throws Exception {
    // A WINDOW_CLOSING event, as from the title-bar close button, so the dialog's own closing
    // handling decides the answer, unlike a plain dispose.
    edt(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
  }

  private Object frame(String name) throws Exception {
    // The frames are private fields of TimekeeperUI, read by reflection.
    Field f = TimekeeperUI.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(ui);
  }

  private static String text(Container c) {
    return find(c, JTextComponent.class, null).getText();
  }

  @Test
  public void filterDialogNarrowsBothListsAndACloseKeepsTheFilter() throws Exception {
    DetailUI detail = (DetailUI) frame("detailFrame");
    SummaryUI summary = (SummaryUI) frame("summaryFrame");
    Calendar c = Calendar.getInstance();
    c.clear();
    c.set(2026, 10, 1);
    NMonthView cal = find(detail.getContentPane(), NMonthView.class, "CALENDAR");
    // Month 10 counts from zero, so the span starts on Nov 1 and runs sixty days of milliseconds
    // past it.
    cal.setSelectedDateSpan(new DateSpan(c.getTime(), new Date(c.getTimeInMillis() + 60L * 86400000)));
    detail.onCALENDAR(cal);
    JTable entries = find(detail.getContentPane(), JTable.class, "ENTRYLIST");
    assertEquals(2, entries.getRowCount());
    // setCustomerFilter waits on its modal dialog, so it runs through open while the test answers
    // it.
    FutureTask<Void> task = open(() -> {
      ui.setCustomerFilter();
      return null;
    });
    JDialog d = dialog("Customer Filter");
    edt(() -> find(d, JTextField.class, "FILTER").setText("ac"));
    click(d, "OK");
    task.get();
    assertEquals("ac", ui.filterCust);
    assertEquals("Customer Filter: ac", ui.getCustItem().getText());
    // The lower-case filter ac keeps only the ACME entry, and the summary list below, on Dec 8
    // (month 11), shows the same filter applied.
    assertEquals(1, entries.getRowCount());
    assertEquals("ACME", entries.getValueAt(0, 1));
    c.set(2026, 11, 8);
    cal = find(summary.getContentPane(), NMonthView.class, "CALENDAR");
    cal.setSelectedDateSpan(new DateSpan(c.getTime(), c.getTime()));
    summary.onCALENDAR(cal);
    assertEquals("ACME", find(summary.getContentPane(), JTable.class, "SUMMARYLIST").getValueAt(0, 0));
    // A value typed and the window closed: the filter stays as it was.
    task = open(() -> {
      ui.setProjectFilter();
      return null;
    });
    JDialog p = dialog("Project Filter");
    edt(() -> find(p, JTextField.class, "FILTER").setText("TPS"));
    // Closed after typing TPS: the project filter stays empty and the customer filter set before
    // is untouched.
    closeWindow(p);
    task.get();
    assertEquals("", ui.filterProj);
    assertEquals("ac", ui.filterCust);
  }

  @Test
  public void memosAndProjectHistoryOfACustomersProject() throws Exception {
    MemoDialog memos = new MemoDialog(ui, broker, "ACME", "ERP");
    assertTrue(text(memos.getContentPane()).contains("Quote PO 4500-17 on every invoice."));
    memos.dispose();
    // another customer's project
    memos = new MemoDialog(ui, broker, "ACME", "NETWORK");
    // NETWORK belongs to another customer, so the dialog shows an error text in place of memos.
    assertTrue(text(memos.getContentPane()).contains("*** Error reading TK_Project"));
    memos.dispose();
    ProjectBudgetDialog budget = new ProjectBudgetDialog(ui, broker, "ACME", "ERP");
    JTable grid = find(budget.getContentPane(), JTable.class, null);
    String[][] rows = { { "Budget", "300.000", "33,000.00" }, { "WIP", "14.000", "1,540.00" },
        { "Billed", "10.000", "1,100.00" }, { "Available", "276.000", "30,360.00" } };
    for (int r = 0; r < rows.length; r++) {
      for (int col = 0; col < 3; col++) {
        // Row 0 is not compared. Available is Budget less WIP and Billed: 300 − 14 − 10 = 276
        // units and 33,000 − 1,540 − 1,100 = 30,360.
        assertEquals(rows[r][col], grid.getValueAt(r + 1, col));
      }
    }
    budget.dispose();
    // totals that cannot be read are said to be so
    assertTrue(new File(path + "MAS_XYZ" + File.separator + "TKXYZ" + File.separator + "TK_PROJECTHISTORY.M4T").delete());
    // Without the project history table, the constructor shows a modal message before returning,
    // so it runs through open and hands back its dialog only after OK.
    FutureTask<ProjectBudgetDialog> failed = open(() -> new ProjectBudgetDialog(ui, broker, "ACME", "ERP"));
    JDialog msg = dialog("Timekeeper");
    assertEquals("The budget and totals of project ERP could not be read.", find(msg, JOptionPane.class, null).getMessage());
    click(msg, "OK");
    failed.get().dispose();
  }

  @Test
  public void aTypedEmployeeIsHeldToTheLookupsActiveEmployeesOfTheUsersDepartment() throws Exception {
    // Mary Jones, manager of department CONS in ABC, is no corporate administrator
    String abc = HostData.directStart("MAS_ABC", "E0001");
    // Appends to ABC's employee table two employees that the lookup does not offer, E0004 in
    // department AUDIT and E0005 in CONS.
    Files.write(Paths.get(abc, "MAS_ABC", "TKABC", "TK_EMPLOYEE.M4T"), ("E0004|Raj Patel||A|AUDIT|N|N|D|EN||95.00|N|N|N|8.00|0.00||\n"
        + "E0005|Old Timer||I|CONS|N|N|D|EN||95.00|N|N|N|8.00|0.00||\n").getBytes(), StandardOpenOption.APPEND);
    ChangeEmployeeDialog change = new ChangeEmployeeDialog(ui, broker, Timekeeper.tkResource, null);
    NMultiLine field = find(change.getContentPane(), NMultiLine.class, "EMPLOYEE");
    for (String code : new String[] { "E0004", "E0005" }) {
      field.setText(code);
      // A refused code shows a modal message, so onEMPLOYEE runs through open and answers false
      // once OK is clicked; E0003 below is called on the test thread, as no message is expected.
      FutureTask<Boolean> typed = open(() -> change.onEMPLOYEE(null));
      click(dialog("Timekeeper"), "OK");
      assertFalse(typed.get());
    }
    field.setText("E0003");
    assertTrue(change.onEMPLOYEE(null));
  }

  @Test
  public void remoteDeviceTakesOnlyAClientDeviceAndKeepsTheIDItsRecordGot() throws Exception {
    // Appends a device record SERVER-01 for the typed SERVER to be checked against; the dialog
    // refuses it with a message.
    Files.write(Paths.get(path, "MAS_SYSTEM", "HT_REMOTEDEVICE.M4T"), "SERVER-01|Timekeeper server|S|\n".getBytes(),
        StandardOpenOption.APPEND);
    // Cleared first, so the later assertion shows that the failed accept stored no device ID.
    TimekeeperPreferences.setProperty("remote_device_id", "");
    FutureTask<Boolean> device = open(() -> RemoteDeviceDialog.showDialog(ui, broker));
    JDialog d = dialog("Remote Device");
    NMultiLine field = find(d, NMultiLine.class, "REMOTEDEVICE");
    edt(() -> field.setText("SERVER"));
    // invokeLater, not invokeAndWait: the refusal is a modal message that would block an
    // event-thread call until the OK click that follows.
    SwingUtilities.invokeLater(() -> field.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST)));
    click(dialog("Timekeeper"), "OK");
    edt(() -> {
      field.setText("SPARE-PC");
      field.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
    });
    // the record cannot be written: the PC is not bound and the dialog stays
    assertTrue(new File(path + "MAS_SYSTEM" + File.separator + "HT_REMOTEDEVICE.M4T").delete());
    AbstractButton accept = find(d, AbstractButton.class, "Accept");
    // Posted with invokeLater because, with the device table deleted, the write fails and raises a
    // modal message.
    SwingUtilities.invokeLater(() -> accept.doClick());
    JDialog msg = dialog("Timekeeper");
    assertTrue(find(msg, JOptionPane.class, null).getMessage().toString().startsWith("Could not open physical table"));
    click(msg, "OK");
    assertEquals("", TimekeeperPreferences.getProperty("remote_device_id"));
    assertTrue(d.isShowing());
    click(d, "Cancel");
    assertFalse(device.get());
  }

  @Test
  public void preferencesKeepStartupViewAndRetainInfoForTheNextStart() throws Exception {
    FutureTask<Boolean> task = open(() -> PreferencesDialog.showDialog(ui, broker));
    JDialog d = dialog("Timekeeper Preferences");
    edt(() -> {
      // Index 1 of the first combo box and the first check box unticked become startup view
      // SUMMARY and retain_info false, checked after reloading the saved properties.
      find(d, JComboBox.class, null).setSelectedIndex(1);
      find(d, JCheckBox.class, null).setSelected(false);
    });
    click(d, "OK");
    assertTrue(task.get());
    assertFalse(Timekeeper.retainInfo);
    TimekeeperPreferences.loadProperties();
    assertEquals(TimekeeperPreferences.StartupPanel.SUMMARY, TimekeeperPreferences.getStartupPanel());
    assertEquals("false", TimekeeperPreferences.getProperty("retain_info"));
    // Restores DETAIL and true and saves them, so the stored preferences do not carry these
    // choices into later starts.
    TimekeeperPreferences.setProperty("startup_panel", "DETAIL");
    TimekeeperPreferences.setProperty("retain_info", "true");
    TimekeeperPreferences.saveProperties();
  }

  @Test
  public void preferencesCancelOrCloseAfterAFailedTestKeepTheModeAndConnection() throws Exception {
    for (boolean cancel : new boolean[] { true, false }) {
      FutureTask<Boolean> task = open(() -> PreferencesDialog.showDialog(ui, broker));
      JDialog d = dialog("Timekeeper Preferences");
      // With the first text field set to a folder that does not exist, OK's connection test fails
      // with a modal message, hence the invokeLater below.
      edt(() -> find(d, JTextField.class, null).setText(path + "nowhere"));
      AbstractButton ok = find(d, AbstractButton.class, "OK");
      SwingUtilities.invokeLater(() -> ok.doClick());
      JDialog msg = dialog("Timekeeper");
      assertTrue(find(msg, JOptionPane.class, null).getMessage().toString().startsWith("Error connecting"));
      click(msg, "OK");
      if (cancel) {
        click(d, "Cancel");
      } else {
        closeWindow(d);
      }
      assertFalse(task.get());
      // After Cancel or the window closed, the broker is still direct on the original path and
      // still connects.
      assertEquals(DatabaseMode.MODE_DIRECT, broker.getMode());
      assertEquals(path, TimekeeperPreferences.getProperty("direct_url"));
      assertTrue(Timekeeper.testDatabaseConnection());
    }
  }

  private static void assertHelpIDs(HelpSet hs, Container c) {
    for (Component x : c.getComponents()) {
      Object id = x instanceof JComponent ? ((JComponent) x).getClientProperty("HelpID") : null;
      // The message is the ID as text, so a failure names it; a component without the HelpID
      // property passes.
      assertTrue(id + "", id == null || hs.getCombinedMap().isValidID((String) id, hs));
      if (x instanceof Container) {
        assertHelpIDs(hs, (Container) x);
      }
    }
  }

  @Test
  public void helpTopicsAndAbout() throws Exception {
    JMenu help = ui.getJMenuBar().getMenu(3);
    AbstractButton topics = (AbstractButton) help.getMenuComponent(0);
    assertEquals("Timekeeper Help", topics.getText());
    edt(() -> topics.doClick());
    Frame shown = null;
    for (Frame f : Frame.getFrames()) {
      // Keeps the last showing frame with the help title; if none shows, dispose throws and fails
      // the test.
      shown = f.isShowing() && "Timekeeper Help".equals(f.getTitle()) ? f : shown;
    }
    shown.dispose();
    // F1 shows the topic of the control's help ID; each one must be in the help set's map.
    HelpSet hs = new HelpSet(null, HelpSet.findHelpSet(getClass().getClassLoader(), "help/timekeeperhelp/timekeeperhelp/hs/main.hs"));
    DetailUI detail = (DetailUI) frame("detailFrame");
    assertEquals("calendar", CSH.getHelpIDString(find(detail.getContentPane(), Component.class, "STARTDATE")));
    assertHelpIDs(hs, detail.getContentPane());
    assertHelpIDs(hs, ((SummaryUI) frame("summaryFrame")).getContentPane());
    AboutDialog about = new AboutDialog("Timekeeper", "images/TimekeeperLogo.png", ui);
    assertTrue(text(about.getContentPane()).startsWith("Timekeeper 4.50"));
    // Each button replaces the text area's content, checked by its opening words.
    click(about.getContentPane(), "Read Licenses");
    assertTrue(text(about.getContentPane()).startsWith("Licences of the libraries"));
    click(about.getContentPane(), "Member states");
    assertTrue(text(about.getContentPane()).startsWith("Member states"));
    about.dispose();
  }

  @Test
  public void aCompanyThatFailsToLoadIsReportedAndTheOneBeforeStays() throws Exception {
    Timekeeper.validCompanyMap = new HashMap<String, String>();
    Timekeeper.validCompanyMap.put("ABC", "ABC Consulting Group");
    Timekeeper.validCompanyMap.put("XYZ", "XYZ Technical Services");
    Timekeeper.companyEmployeeMap = new HashMap<String, String>();
    Timekeeper.companyEmployeeMap.put("ABC", "E0001");
    Timekeeper.companyEmployeeMap.put("XYZ", "X0001");
    // Deleting ABC's options table makes loading ABC fail after it is chosen.
    assertTrue(new File(path + "MAS_ABC" + File.separator + "TKABC" + File.separator + "TK_OPTIONS.M4T").delete());
    FutureTask<Boolean> change = open(() -> Timekeeper.changeCompany(ui));
    JDialog d = dialog("Change Company");
    JComboBox box = find(d, JComboBox.class, null);
    edt(() -> box.setSelectedItem("ABC - ABC Consulting Group"));
    click(d, "Accept");
    click(dialog("Timekeeper"), "OK");
    // changeCompany still answers true after the reported failure, while the database, postToAR
    // and last_company stay with XYZ.
    assertTrue(change.get());
    assertEquals("MAS_XYZ", Timekeeper.m90Database);
    assertTrue(Timekeeper.postToAR);
    assertEquals("MAS_XYZ", TimekeeperPreferences.getProperty("last_company"));
  }

  @Test
  public void dialogsClosedWithTheWindowButtonAnswerAsCancel() throws Exception {
    Timekeeper.validCompanyMap = new HashMap<String, String>();
    Timekeeper.validCompanyMap.put("XYZ", "XYZ Services");
    FutureTask<String> company = open(() -> ChangeCompanyDialog.getCompany(ui));
    // With one company in the map, Accept at once answers its code XYZ; closing the window answers
    // null.
    click(dialog("Change Company"), "Accept");
    assertEquals("XYZ", company.get());
    company = open(() -> ChangeCompanyDialog.getCompany(ui));
    closeWindow(dialog("Change Company"));
    assertNull(company.get());

    FutureTask<Boolean> device = open(() -> RemoteDeviceDialog.showDialog(ui, broker));
    JDialog d = dialog("Remote Device");
    NMultiLine field = find(d, NMultiLine.class, "REMOTEDEVICE");
    edt(() -> {
      field.setText("SPARE-PC");
      field.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
    });
    closeWindow(d);
    assertFalse(device.get());

    // syncPerformed is static, so it is set through reflection with a null instance before the
    // sync dialog opens.
    Field done = SyncDialog.class.getDeclaredField("syncPerformed");
    done.setAccessible(true);
    done.set(null, true);
    FutureTask<Boolean> sync = open(() -> SyncDialog.executeSync(ui, broker));
    closeWindow(dialog("Timekeeper Synchronization"));
    assertFalse(sync.get());
  }
}
