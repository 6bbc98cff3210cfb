/*
 * Drives the Timekeeper main window in-process: each test starts a session for one employee,
 * builds TimekeeperUI and takes its Summary and Detail frames from private fields by reflection.
 * Helpers find components by name anywhere in a frame's tree, set calendar spans and then call the
 * frames' handlers themselves, and flatten table rows into '|'-joined strings for comparison. The
 * window is disposed after every test, so each test begins with a new one.
 */
package com.galrotec.timekeeper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JTable;

import org.jdesktop.swingx.calendar.DateSpan;
import org.junit.After;
import org.junit.Test;

import com.galrotec.HostData;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.nomads.NDateField;
import com.galrotec.nomads.NDropBox;
import com.galrotec.nomads.NMonthView;
import com.galrotec.nomads.NMultiLine;
import com.galrotec.nomads.NPanel;
import com.galrotec.timekeeper.Timekeeper;

/** The main window's lists on a -direct start: the Summary week, the filters, the employees. */
public class SummaryUITest {

  /**
   * Assigned by start or directly by a test; close disposes it, so every test must set it before
   * close runs.
   */
  private TimekeeperUI ui;
  private SummaryUI summary;
  private DetailUI detail;

  /**
   * The session for the employee in company MAS_ABC is opened before the window is built, so the
   * frames load that employee's data.
   */
  private void start(String employee) throws Exception {
    HostData.directStart("MAS_ABC", employee);
    ui = new TimekeeperUI(DatabaseBroker.getBroker(), Timekeeper.tkResource);
    summary = (SummaryUI) frame("summaryFrame");
    detail = (DetailUI) frame("detailFrame");
  }

  @After
  public void close() {
    ui.dispose();
  }

  /**
   * A misspelt field name throws NoSuchFieldException rather than returning null.
   */
  private Object frame(String name) throws Exception {
    Field f = TimekeeperUI.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(ui);
  }

  /**
   * Depth-first and pre-order: a matching component wins before its children are searched, and the
   * first hit in child order is returned; null if nothing in the tree has the name.
   */
  private static Component named(Container c, String name) {
    for (Component x : c.getComponents()) {
      Component found = name.equals(x.getName()) ? x : x instanceof Container ? named((Container) x, name) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * Clearing first zeroes the time fields, so both ends of a one-day span are the same midnight;
   * month is 1-based, e.g. 11 is set as Calendar's 10.
   */
  private static Date day(int month, int day) {
    Calendar c = Calendar.getInstance();
    c.clear();
    c.set(2026, month - 1, day);
    return c.getTime();
  }

  /** Clicks a day on the Summary calendar. */
  private void week(int month, int day) throws Exception {
    NMonthView cal = (NMonthView) named(summary.getContentPane(), "CALENDAR");
    cal.setSelectedDateSpan(new DateSpan(day(month, day), day(month, day)));
    summary.onCALENDAR(cal);
  }

  /** Drags over days on the Detail calendar. */
  private void range(int month, int from, int to) throws Exception {
    NMonthView cal = (NMonthView) named(detail.getContentPane(), "CALENDAR");
    cal.setSelectedDateSpan(new DateSpan(day(month, from), day(month, to)));
    detail.onCALENDAR(cal);
  }

  private JTable summaryList() {
    return (JTable) named(summary.getContentPane(), "SUMMARYLIST");
  }

  private JTable entryList() {
    return (JTable) named(detail.getContentPane(), "ENTRYLIST");
  }

  /**
   * Each cell is followed by '|', so n cells give n separators including a trailing one; a null
   * cell would print as "null", so the empty slots in the expected strings are empty values.
   */
  private String row(JTable t, int r) {
    StringBuilder sb = new StringBuilder();
    for (int c = 0; c < t.getColumnCount(); c++) {
      sb.append(t.getValueAt(r, c)).append('|');
    }
    return sb.toString();
  }

  /**
   * Exact text among the menu's own items only; null when absent, so the caller's doClick would
   * throw.
   */
  private static AbstractButton item(JMenu menu, String text) {
    for (Component c : menu.getMenuComponents()) {
      if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
        return (AbstractButton) c;
      }
    }
    return null;
  }

  private static Object library(Object panel) throws Exception {
    Field f = NPanel.class.getDeclaredField("libraryFile");
    f.setAccessible(true);
    return f.get(panel);
  }

  @Test
  public void aCompanyChangeLeavesTheLayoutOfTheCompanyBefore() throws Exception {
    String path = HostData.directStart("MAS_ABC", "E0001");
    // Files.copy without options throws if the target already exists, so the data under path must
    // not hold the copy beforehand.
    Files.copy(Paths.get(path, "TK", "TK_ENTRY.M4L"), Paths.get(path, "TK", "TK_ENTRY_ABC.M4C"));
    ui = new TimekeeperUI(DatabaseBroker.getBroker(), Timekeeper.tkResource);
    summary = (SummaryUI) frame("summaryFrame");
    assertEquals("TK_Entry_ABC.M4C", library(summary));
    // The map is replaced, so when setCompany runs only XYZ maps to an employee, X0001.
    Timekeeper.companyEmployeeMap = new HashMap<String, String>();
    Timekeeper.companyEmployeeMap.put("XYZ", "X0001");
    assertTrue(Timekeeper.setCompany("XYZ"));
    ui.companyChanged();
    assertEquals("TK_Entry.M4L", library(summary));
  }

  @Test
  public void summaryShowsTheClickedWeekByCustomerProjectAndActivity() throws Exception {
    start("E0002");
    item(ui.getJMenuBar().getMenu(2), "Summary").doClick();
    week(11, 19);
    JTable list = summaryList();
    assertEquals(3, list.getRowCount());
    // Columns are customer, project, activity, Sunday to Saturday, then amount: 04:00 falls on
    // Monday and 08:00 on Tuesday.
    assertEquals("ACME|WEBSITE|CONSULT||04:00|08:00|||||1800.00|", row(list, 0));
    assertEquals("ACME|WEBSITE|MILES|||24.36|||||24.36|", row(list, 1));
    assertEquals("BLUESKY|AUDIT|CONSULT||||01:40||||262.50|", row(list, 2));
    JTable totals = (JTable) named(summary.getContentPane(), "TOTALSLIST");
    assertEquals("Sun 11/15", totals.getColumnModel().getColumn(1).getHeaderValue());
    // The label comes first and the days start at column 1; 04:00 + 08:00 + 01:40 = 13:40, and the
    // 24.36 on the MILES row is not counted as hours.
    assertEquals("Hours||04:00|08:00|01:40||||13:40|", row(totals, 0));
    assertEquals("13:40", ((NMultiLine) named(summary.getContentPane(), "TOTHRS")).getText());
    // An employee record without a billing rate access shows no bill amounts
    Timekeeper.loggedInEmployeeOptions.setColumnData("BillingRateAccess", null);
    summary.windowOpened(null);
    // Only the last cell empties; the hours stay.
    assertEquals("ACME|WEBSITE|CONSULT||04:00|08:00||||||", row(list, 0));
  }

  @Test
  public void weekRunsSundayToSaturdayAndFiltersNarrowBothLists() throws Exception {
    start("E0002");
    // The 21st is the Saturday of the week of the 15th, so it gives that week's three rows; the
    // 22nd starts the next week, whose Sunday heads column 3.
    week(11, 21);
    assertEquals(3, summaryList().getRowCount());
    week(11, 22);
    assertEquals("11/22", summaryList().getColumnModel().getColumn(3).getHeaderValue());
    assertEquals(3, summaryList().getRowCount());
    // The status filter also narrows the totals; the type filter only the list.
    NDropBox status = (NDropBox) named(summary.getContentPane(), "SEL_STATUS");
    status.setStringValue("H");
    summary.onSEL_STATUS(status);
    assertEquals(1, summaryList().getRowCount());
    assertEquals("ACME|SUPPORT|CONSULT|||04:00|||||600.00|", row(summaryList(), 0));
    assertEquals("04:00", ((NMultiLine) named(summary.getContentPane(), "TOTHRS")).getText());
    // Each filter is set back to A after its check, so the next step sees every entry again.
    status.setStringValue("A");
    summary.onSEL_STATUS(status);
    week(11, 16);
    NDropBox type = (NDropBox) named(summary.getContentPane(), "SEL_TYPE");
    type.setStringValue("E");
    summary.onSEL_TYPE(type);
    assertEquals(1, summaryList().getRowCount());
    assertEquals("13:40", ((NMultiLine) named(summary.getContentPane(), "TOTHRS")).getText());
    type.setStringValue("A");
    summary.onSEL_TYPE(type);
    // The code filters match the beginning of the code, in any case, on both lists.
    range(11, 16, 18);
    assertEquals(4, entryList().getRowCount());
    ui.filterCust = "blue";
    summary.displayEntryList();
    detail.displayEntryList();
    assertEquals(1, summaryList().getRowCount());
    assertEquals("BLUESKY", summaryList().getValueAt(0, 0));
    assertEquals(1, entryList().getRowCount());
    assertEquals("BLUESKY", entryList().getValueAt(0, 1));
  }

  @Test
  public void managerMovesBetweenTheDepartmentsEmployees() throws Exception {
    start("E0001");
    week(11, 19);
    AbstractButton next = null;
    // Only the menu bar's direct components are scanned, and the last button with that tooltip is
    // kept; with none, next stays null and the next line throws.
    for (Component c : ui.getJMenuBar().getComponents()) {
      if (c instanceof AbstractButton && "Next Employee".equals(((AbstractButton) c).getToolTipText())) {
        next = (AbstractButton) c;
      }
    }
    assertTrue(next.isVisible());
    next.doClick();
    assertEquals("Timekeeper (ABC) Tom Baker", ui.getTitle());
    assertEquals("ACME", summaryList().getValueAt(0, 0));
    assertEquals(3, summaryList().getRowCount());
    // The reloaded Detail panel keeps its dates, so its list loads the new employee's entries.
    assertFalse("".equals(((NDateField) named(detail.getContentPane(), "STARTDATE")).getStringValue()));
    range(11, 16, 18);
    assertEquals(4, entryList().getRowCount());
    // File > Change Employee: the code behind its lookup.
    ChangeEmployeeDialog change = new ChangeEmployeeDialog(ui, DatabaseBroker.getBroker(), Timekeeper.tkResource, null);
    ((NMultiLine) named(change.getContentPane(), "EMPLOYEE")).setText("E0003");
    assertTrue(change.onEMPLOYEE(null));
    change.onACCEPT(null);
    assertEquals("Timekeeper (ABC) Ann Lee", ui.getTitle());
    assertEquals("E0003", Timekeeper.activeEmployee);
    assertEquals("BLUESKY", summaryList().getValueAt(0, 0));
  }
}
