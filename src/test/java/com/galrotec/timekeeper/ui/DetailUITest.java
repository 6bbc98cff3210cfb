package com.galrotec.timekeeper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galrotec.HostData;
import com.galrotec.db.Criteria;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.db.DatabaseException;
import com.galrotec.db.Entity;
import com.galrotec.nomads.NControl;
import com.galrotec.nomads.NDateField;
import com.galrotec.nomads.NListBox;
import com.galrotec.nomads.NMonthView;
import com.galrotec.nomads.NMultiLine;
import com.galrotec.nomads.NPanel;
import com.galrotec.timekeeper.Timekeeper;
import com.galrotec.util.StringUtils;

/**
 * The Detail window's jobs on the sample data of company ABC, as Mary Jones (E0001), a department
 * manager: her open entries in the posting cycle (Nov 16 - Dec 13) are on 11/16 (INTERNAL, no
 * charge), 11/19, 11/23, 12/03 and 12/08.
 */
public class DetailUITest {

  private TimekeeperUI ui;
  private DetailUI detail;
  private Map<String, NControl> controls;

  @Before
  public void setUp() throws Exception {
    HostData.directStart("MAS_ABC", "E0001");
    ui = new TimekeeperUI(DatabaseBroker.getBroker(), Timekeeper.tkResource);
    detail = field(TimekeeperUI.class, ui, "detailFrame");
    controls = field(NPanel.class, detail, "controlMap");
  }

  @After
  public void tearDown() {
    ui.dispose();
  }

  @SuppressWarnings("unchecked")
  private static <T> T field(Class<?> c, Object o, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return (T) f.get(o);
  }

  /** An action from the named control, or from the popup menu item so named, as a user's. */
  private void fire(String name) throws Exception {
    Object source = controls.containsKey(name) ? controls.get(name) : field(DetailUI.class, detail, name);
    // on the event thread, as a user's: NPanel drops an action that comes while another runs
    SwingUtilities.invokeAndWait(() -> detail.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "")));
  }

  private void set(String name, String value) throws Exception {
    controls.get(name).setStringValue(value);
    fire(name);
  }

  /** A click (one day) or a drag (a range) on the calendar. */
  private void calendar(String from, String to) throws Exception {
    ((NMonthView) controls.get("CALENDAR")).setDateRange(Timekeeper.m90DateFormat.parse(from),
        Timekeeper.m90DateFormat.parse(to));
    fire("CALENDAR");
  }

  private NListBox list() {
    return (NListBox) controls.get("ENTRYLIST");
  }

  /** A click on a row of the list. */
  private void select(int i) throws Exception {
    list().setRowSelectionInterval(i, i);
    detail.selectENTRYLIST(list(), false);
  }

  private Entity row(int i) {
    return (Entity) list().getRowKey(list().convertRowIndexToModel(i));
  }

  @SuppressWarnings("unchecked")
  private static <T> T find(Container c, Class<T> type, String text) {
    for (Component k : c.getComponents()) {
      if (type.isInstance(k) && (text == null || text.equals(k.getName())
          || k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))) {
        return (T) k;
      }
      T found = k instanceof Container ? find((Container) k, type, text) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * Waits in the background for the next dialog (a lookup: until its rows are in), runs act on it
   * on the event thread and answers its message or title.
   */
  private static FutureTask<String> onDialog(final Consumer<JDialog> act) {
    FutureTask<String> task = new FutureTask<String>(() -> {
      for (;;) {
        for (Window w : Window.getWindows()) {
          JTable grid = w instanceof JDialog ? find((JDialog) w, JTable.class, null) : null;
          if (w instanceof JDialog && w.isShowing() && (grid == null || grid.isShowing())) {
            JOptionPane pane = find((JDialog) w, JOptionPane.class, null);
            SwingUtilities.invokeAndWait(() -> act.accept((JDialog) w));
            return pane == null ? ((JDialog) w).getTitle() : String.valueOf(pane.getMessage());
          }
        }
        Thread.sleep(50);
      }
    });
    Thread t = new Thread(task);
    t.setDaemon(true);
    t.start();
    return task;
  }

  private static void click(Container c, String text) {
    find(c, AbstractButton.class, text).doClick();
  }

  private static void close(Window w) {
    w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
  }

  @Test(timeout = 20000)
  public void listFollowsTheDatesAndTheFilters() throws Exception {
    // A start typed on the fresh panel, before any calendar click, lists from that day to today
    NDateField start = (NDateField) controls.get("STARTDATE");
    start.setText("11/16/2026");
    start.focusLost(new FocusEvent(start, FocusEvent.FOCUS_LOST));
    assertEquals("20261116", start.getStringValue());
    assertTrue(list().getRowCount() >= 5);
    fire("postCycle");
    assertEquals(5, list().getRowCount());
    assertEquals("960.0", controls.get("TOTHRS").getStringValue());
    // A start typed after the end is refused and reverted
    start.setText("12/14/2026");
    start.focusLost(new FocusEvent(start, FocusEvent.FOCUS_LOST));
    assertEquals("20261116", start.getStringValue());
    calendar("20261201", "20261210");
    assertEquals("20261210", controls.get("ENDDATE").getStringValue());
    assertEquals(2, list().getRowCount());
    // An employee record without a billing rate access lists time with no bill amount
    Timekeeper.loggedInEmployeeOptions.setColumnData("BillingRateAccess", null);
    fire("allDates");
    calendar("20261201", "20261210");
    assertEquals(2, list().getRowCount());
    assertEquals("", list().getValueAt(0, 5));
    fire("allDates");
    set("SEL_BILLINGOPTION", "N");
    assertEquals(1, list().getRowCount());
    assertEquals("INTERNAL", list().getValueAt(0, 1));
    set("SEL_TYPE", "E");
    assertEquals(0, list().getRowCount());
    set("SEL_TYPE", "A");
    set("SEL_BILLINGOPTION", "A");
    set("SEL_STATUS", "H");
    assertEquals(0, list().getRowCount());
    set("TOTALSOPTION", "E");
    assertTrue(((JComponent) controls.get("TOTEXP")).isVisible());
    assertFalse(((JComponent) controls.get("TOTHRS")).isVisible());
    // The panel rebuilt for another company or mode starts again at today
    SwingUtilities.invokeAndWait(() -> detail.companyChanged());
    assertEquals(Timekeeper.m90DateFormat.format(new java.util.Date()), controls.get("ENDDATE").getStringValue());
  }

  @Test(timeout = 20000)
  public void newEntriesAreSavedAndListed() throws Exception {
    // The day picked on the calendar is the entry's date
    calendar("20261201", "20261201");
    // The customer typed, then focus on to its lookup button and from there to the project
    NMultiLine customer = (NMultiLine) controls.get("CUSTOMERCODE");
    Component button = find(detail.getContentPane(), Component.class, "LOOKUP_CUSTOMERCODE");
    Component project = (Component) controls.get("PROJECTCODE");
    SwingUtilities.invokeAndWait(() -> {
      customer.focusGained(new FocusEvent(customer, FocusEvent.FOCUS_GAINED));
      customer.setText("BLUESKY");
      customer.focusLost(new FocusEvent(customer, FocusEvent.FOCUS_LOST, false, button));
      customer.focusLost(new FocusEvent(button, FocusEvent.FOCUS_LOST, false, project));
    });
    assertFalse(customer.isFocusIndicated());
    assertEquals("Blue Sky Airlines", controls.get("CUSTOMERNAME").getStringValue());
    set("PROJECTCODE", "AUDIT");
    set("ACTIVITYCODE", "CONSULT");
    set("UNITS", "96");
    assertEquals("262.5", controls.get("AMOUNT").getStringValue());
    // Notes of two lines are kept with the carriage return the list's tooltip breaks on
    set("NOTES", "Kick-off\nInterviews");
    fire("ACCEPT");
    assertEquals(1, list().getRowCount());
    assertEquals("105", row(0).getColumnData("AdjustedUnits"));
    assertEquals("Kick-off\n\rInterviews", row(0).getColumnData("Notes"));
    // An expense, its activity chosen with the lookup (its column labelled by the host's
    // language table); no units is refused with the message
    Timekeeper.tkResource.addLabel("ActivityCode", "Activity");
    set("CUSTOMERCODE", "ACME");
    set("PROJECTCODE", "WEBSITE");
    FutureTask<String> lookup = onDialog(d -> {
      JTable grid = find(d, JTable.class, null);
      for (int i = 0; i < grid.getRowCount(); i++) {
        if ("MILES".equals(grid.getValueAt(i, 0))) {
          grid.setRowSelectionInterval(i, i);
        }
      }
      click(d, Timekeeper.tkResource.getString("Select"));
    });
    assertTrue(detail.lookupACTIVITYCODE((NMultiLine) controls.get("ACTIVITYCODE")));
    assertEquals("Activity Lookup", lookup.get());
    FutureTask<String> refused = onDialog(d -> click(d, "OK"));
    fire("ACCEPT");
    assertEquals("Cannot update due to the following:\n\nMiles is a required field.\n", refused.get());
    assertEquals(1, list().getRowCount());
    set("UNITS", "35");
    fire("ACCEPT");
    assertEquals(2, list().getRowCount());
    assertEquals("20.3", row(1).getColumnData("Amount"));
    // the Reimbursable box opens for Mary's reimbursement link A, not for an employee without one
    set("CUSTOMERCODE", "ACME");
    set("PROJECTCODE", "WEBSITE");
    set("ACTIVITYCODE", "MEALS");
    assertTrue(((JComponent) controls.get("REIMBURSABLE")).isEnabled());
    Timekeeper.activeEmployeeOptions.setColumnData("ReimbursementLink", "");
    set("ACTIVITYCODE", "MILES");
    assertFalse(((JComponent) controls.get("REIMBURSABLE")).isEnabled());
    // the notes shown again as typed
    select(0);
    javax.swing.text.Document notes = ((JTextArea) controls.get("NOTES")).getDocument();
    assertEquals("Kick-off\nInterviews", notes.getText(0, notes.getLength()));
  }

  /** The Detail view, counting the rows it loads from its list (public, for the list to call it). */
  public static class CountedDetailUI extends DetailUI {
    private int loads;

    public CountedDetailUI(TimekeeperUI ui) {
      super(ui, DatabaseBroker.getBroker());
    }

    public void selectENTRYLIST(NListBox lb, Boolean doubleClick) throws DatabaseException {
      loads++;
      super.selectENTRYLIST(lb, doubleClick);
    }
  }

  @Test(timeout = 20000)
  public void aRowPickedInTheListIsLoadedOnce() throws Exception {
    CountedDetailUI counted = new CountedDetailUI(ui);
    counted.setResourceBundle(Timekeeper.tkResource);
    counted.loadPanel();
    counted.windowOpened(null);
    detail = counted;
    controls = field(NPanel.class, detail, "controlMap");
    fire("postCycle");
    SwingUtilities.invokeAndWait(() -> counted.setVisible(true));
    while (!list().hasFocus()) {
      SwingUtilities.invokeAndWait(() -> list().requestFocusInWindow());
      Thread.sleep(50);
    }
    // a click on a row, then another, then a drag over two rows
    SwingUtilities.invokeAndWait(() -> {
      list().setRowSelectionInterval(1, 1);
      list().setRowSelectionInterval(2, 2);
      list().getSelectionModel().setValueIsAdjusting(true);
      list().setRowSelectionInterval(3, 3);
      list().setRowSelectionInterval(4, 4);
      list().getSelectionModel().setValueIsAdjusting(false);
    });
    counted.dispose();
    assertEquals(3, counted.loads);
  }

  @Test(timeout = 20000)
  public void recurringEntriesSkipWeekendsAndHolidaysAndAClosedDialogSavesNone() throws Exception {
    for (int run = 0; run < 2; run++) {
      calendar("20261125", "20261125");
      set("CUSTOMERCODE", "INTERNAL");
      set("PROJECTCODE", "ADMIN");
      set("ACTIVITYCODE", "ADMIN");
      set("UNITS", "60");
      controls.get("RECURRING").setStringValue("Y");
      // Accepted for Nov 25 - Dec 1 the first time, closed with the window's button the second
      FutureTask<String> recurring = run == 0 ? onDialog(d -> {
        find(d, NDateField.class, "ENDDATE").setStringValue("20261201");
        click(d, "Accept");
      }) : onDialog(d -> close(d));
      fire("ACCEPT");
      assertEquals("Recurring Entry", recurring.get());
      // Thanksgiving and the day after are holidays, Nov 28 and 29 a weekend
      DatabaseBroker.getBroker().setDatabase(Timekeeper.m90Database);
      Criteria c = DatabaseBroker.getBroker().newCriteria(Timekeeper.detailTable);
      c.setIndex("kEmployee");
      c.setStartKey(StringUtils.padString("E0001", '\0', true, 30) + "20261124");
      c.setEndKey(StringUtils.padString("E0001", '\0', true, 30) + "20261202");
      String days = "";
      for (Entity e : DatabaseBroker.getBroker().queryByCriteria(c)) {
        days += e.getColumnData("WipDate") + " ";
      }
      assertEquals("20261125 20261130 20261201 ", days);
    }
  }

  @Test(timeout = 20000)
  public void entriesAreViewedEditedDeletedAndPrinted() throws Exception {
    fire("postCycle");
    select(2);
    assertEquals("20261123", controls.get("WIPDATE").getStringValue());
    assertTrue(((JComponent) controls.get("PRINT")).isVisible());
    fire("EDIT");
    set("UNITS", "330");
    fire("ACCEPT");
    assertEquals("330", row(2).getColumnData("Units"));
    select(4);
    fire("EDIT");
    FutureTask<String> question = onDialog(d -> click(d, "Yes"));
    fire("DELETE");
    assertEquals("Do you want to delete this Entry?", question.get());
    assertEquals(4, list().getRowCount());
    // Print opens the print dialog, or says that there is no printer
    select(0);
    FutureTask<String> print = onDialog(d -> close(d));
    fire("PRINT");
    assertNotNull(print.get(10, TimeUnit.SECONDS));
  }

  @Test(timeout = 20000)
  public void managerApprovesOneEntryAndAllShown() throws Exception {
    fire("postCycle");
    select(2);
    fire("EDIT");
    controls.get("APPROVED").setStringValue("Y");
    fire("ACCEPT");
    assertEquals("E0001", row(2).getColumnData("ManagementApprovalCode"));
    fire("approveAll");
    // Unapprove All clears only the entries the billing filter shows
    set("SEL_BILLINGOPTION", "N");
    fire("unApproveAll");
    set("SEL_BILLINGOPTION", "A");
    fire("postCycle");
    String approvals = "";
    for (int i = 0; i < list().getRowCount(); i++) {
      approvals += row(i).getColumnData("ManagementApprovalCode") + ",";
    }
    assertEquals(",E0001,E0001,E0001,E0001,", approvals);
    // Approvals that cannot be saved are reported, and the list shows what is stored
    File file = new File(Timekeeper.m90Path + "MAS_ABC/TKABC/TK_DETAIL.M4T");
    File away = new File(file + ".away");
    for (String all : new String[] { "approveAll", "unApproveAll" }) {
      assertTrue(file.renameTo(away));
      FutureTask<String> reported = onDialog(d -> {
        away.renameTo(file);
        click(d, "OK");
      });
      fire(all);
      assertTrue(reported.get().startsWith("The approvals could not be saved: "));
      String shown = "";
      for (int i = 0; i < list().getRowCount(); i++) {
        shown += row(i).getColumnData("ManagementApprovalCode") + ",";
      }
      assertEquals(approvals, shown);
    }
    // The employee arrows wait for an entry in progress
    select(0);
    fire("EDIT");
    FutureTask<String> busy = onDialog(d -> click(d, "OK"));
    Object next = field(TimekeeperUI.class, ui, "nextEmpl");
    SwingUtilities.invokeAndWait(() -> ui.actionPerformed(new ActionEvent(next, ActionEvent.ACTION_PERFORMED, "")));
    assertEquals("Entry is in progress.", busy.get());
    assertEquals("E0001", Timekeeper.activeEmployee);
  }
}
