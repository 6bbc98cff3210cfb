/*
 * Drives Entry through setField as the entry screen would, and checks the columns it derives:
 * adjusted units, amounts, rate source, billing option, reimbursement, required-field messages and
 * what update writes. setUp runs a new direct start for employee E0001 of MAS_ABC and creates a
 * fresh entry in edit mode before each test. Amounts are read back as text and parsed to doubles.
 */
package com.galrotec.timekeeper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import com.galrotec.HostData;
import com.galrotec.db.Criteria;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.db.Entity;
import com.galrotec.nomads.util.TimeFieldFormatter;

/** Entry's rules on the sample data of company ABC, for Mary Jones (E0001). */
public class EntryTest {

  private Entry entry;

  @Before
  public void setUp() throws Exception {
    // The broker is pointed at the company database before the Entry is created from it.
    HostData.directStart("MAS_ABC", "E0001");
    DatabaseBroker.getBroker().setDatabase(Timekeeper.m90Database);
    entry = new Entry(DatabaseBroker.getBroker());
    entry.initDefaults();
    entry.setEmployee(Timekeeper.activeEmployeeOptions);
    entry.setEditMode(true);
  }

  /** Sets the codes and the units as the screen does, field by field. */
  private void enter(String customer, String project, String activity, String units) throws Exception {
    entry.setField("CustomerCode", customer, true);
    entry.setField("ProjectCode", project, true);
    entry.setField("ActivityCode", activity, true);
    // Units are set last, after the activity whose minimum, increment and rate the expected values
    // assume.
    entry.setField("Units", units, true);
  }

  private double amount(String column) throws Exception {
    // Columns hold text; parseDouble throws on a non-numeric value such as an empty string.
    return Double.parseDouble(entry.getColumnData(column));
  }

  @Test
  public void timeIsRaisedToTheMinimumAndTheIncrement() throws Exception {
    // CONSULT: minimum 15, increment 15, 150.00 an hour
    enter("ACME", "SUPPORT", "CONSULT", "50");
    // 50 minutes is raised to the next multiple of the 15-minute increment, 60, and 60 minutes at
    // 150.00 an hour gives 150.
    assertEquals(60, amount("AdjustedUnits"), 0);
    assertEquals(150, amount("Amount"), 0);
    entry.setField("Units", "10", true);
    // 10 is below the minimum, so it becomes 15.
    assertEquals(15, amount("AdjustedUnits"), 0);
    // Adjusted units typed by hand are priced as typed
    entry.setField("AdjustedUnits", "90", true);
    // 90 / 60 × 150 = 225.
    assertEquals(225, amount("Amount"), 0);
    entry.setField("Units", "-50", true);
    // Negative units are rounded away from zero: -50 becomes -60 and bills -150.
    assertEquals(-60, amount("AdjustedUnits"), 0);
    assertEquals(-150, amount("BillAmount"), 0);
    entry.setField("AdjustedUnits", "-90", true);
    assertEquals(-225, amount("Amount"), 0);
    assertEquals(-225, amount("BillAmount"), 0);
    // TRAVEL: minimum 30, increment 15, 75.00 an hour
    entry.setField("ActivityCode", "TRAVEL", true);
    entry.setField("Units", "20", true);
    assertEquals(30, amount("AdjustedUnits"), 0);
    // 20 is raised to the 30-minute minimum, and 30 / 60 × 75 = 37.5.
    assertEquals(37.5, amount("Amount"), 0);
  }

  @Test
  public void aClockTimeKeepsItsSign() throws Exception {
    // Tom Baker enters hours:minutes
    HostData.directStart("MAS_ABC", "E0002");
    TimeFieldFormatter clock = new TimeFieldFormatter(Timekeeper.timeFormatMask);
    assertEquals(-125.0, clock.stringToValue("-2:05"));
    assertEquals(-30.0, clock.stringToValue("-0:30"));
    assertEquals("-02:05", clock.valueToString(-125.0));
  }

  @Test
  public void rateComesFromItsSourceUntilTyped() throws Exception {
    enter("ACME", "SUPPORT", "CONSULT", "60");
    // Source A gives the 150.00 CONSULT rate; source E then prices the 60 minutes at 175.00, so
    // Amount is 175.
    assertEquals("A", entry.getColumnData("BillingRateSource"));
    assertEquals(150, amount("BillingRate"), 0);
    entry.setField("BillingRateSource", "E", true);
    assertEquals(175, amount("Amount"), 0);
    // A typed rate is kept through later changes, until the activity changes
    entry.setField("BillingRate", "200", true);
    entry.setField("Units", "30", true);
    assertEquals("Y", entry.getColumnData("RateOverridden"));
    // 30 minutes at the typed 200.00 gives 100, because the typed rate was kept through the change
    // of units.
    assertEquals(100, amount("Amount"), 0);
    entry.setField("ActivityCode", "ADMIN", true);
    assertEquals("N", entry.getColumnData("RateOverridden"));
    // Changing the activity clears the override flag and the typed rate; ADMIN itself gives a rate
    // of 0.
    assertEquals(0, amount("BillingRate"), 0);
    // Z takes the first rate that is not zero: ADMIN, SUPPORT and ACME have none, Mary has 175.00
    entry.setField("BillingRateSource", "Z", true);
    // The stored source is the one the rate came from, not Z.
    assertEquals("E", entry.getColumnData("BillingRateSource"));
    assertEquals(175, amount("BillingRate"), 0);
  }

  @Test
  public void expensesUseTheActivityRateAndTheMarkup() throws Exception {
    enter("ACME", "WEBSITE", "MILES", "35");
    entry.setField("BillingRateSource", "E", true);
    assertEquals("A", entry.getColumnData("BillingRateSource"));
    // Asking for source E is turned back to A for this expense activity; 20.3 for 35 units is 0.58
    // a unit.
    assertEquals(20.3, amount("Amount"), 0.001);
    entry.setField("MarkupCode", "STD10", true);
    // 22.33 is 20.3 × 1.1. With FLAT5 below, 25.3 is 20.3 + 5, while Amount stays the unmarked
    // 20.3.
    assertEquals(22.33, amount("BillAmount"), 0.001);
    entry.setField("MarkupCode", "FLAT5", true);
    assertEquals(25.3, amount("BillAmount"), 0.001);
    assertEquals(20.3, amount("Amount"), 0.001);
    // reimbursable by the activity's default for Mary's link A, and not for an employee with none
    assertEquals("Y", entry.getColumnData("Reimbursable"));
    // Cleared on the object passed to setEmployee in setUp, before the activity change that
    // derives Reimbursable again.
    Timekeeper.activeEmployeeOptions.setColumnData("ReimbursementLink", "");
    entry.setField("ActivityCode", "MEALS", true);
    assertEquals("N", entry.getColumnData("Reimbursable"));
  }

  @Test
  public void aNoChargeCustomerIsNeverBilled() throws Exception {
    enter("INTERNAL", "ADMIN", "CONSULT", "60");
    assertEquals("N", entry.getColumnData("BillingOption"));
    entry.setField("CustomerCode", "ACME", true);
    entry.setField("ProjectCode", "SUPPORT", true);
    entry.setField("ActivityCode", "TRAVEL", true);
    assertEquals("B", entry.getColumnData("BillingOption"));
  }

  @Test
  public void missingFieldsAreNamed() throws Exception {
    // A new entry gives these four messages in this order; a complete entry gives null rather than
    // an empty array.
    assertArrayEquals(new String[] { "Date is a required field.", "Customer is a required field.",
        "Activity is a required field.", "Units is a required field." }, entry.checkRequiredFields());
    entry.setEntryField("WipDate", "20261201");
    enter("ACME", "WEBSITE", "MILES", "35");
    assertNull(entry.checkRequiredFields());
    entry.setField("Units", "", true);
    assertArrayEquals(new String[] { "Units is a required field." }, entry.checkRequiredFields());
    entry.setField("Units", "35", true);
    entry.setField("BillingRate", "0", true);
    // A rate of 0 counts as missing.
    assertArrayEquals(new String[] { "Rate is a required field." }, entry.checkRequiredFields());
  }

  @Test
  public void updateRoundsTheUnitsAndStampsTheApproval() throws Exception {
    entry.setEntryField("WipDate", "20261201");
    // 95.6 is saved rounded to 96, and 96 raised to the next multiple of 15 is 105.
    enter("ACME", "SUPPORT", "CONSULT", "95.6");
    // On update, an approved entry gets the logged-in employee's code as its approval code.
    entry.setEntryField("Approved", "Y");
    assertTrue(entry.update());
    Criteria c = DatabaseBroker.getBroker().newCriteria(Timekeeper.detailTable);
    c.setIndex("kPrimary");
    c.addEqualTo("EmployeeCode", "E0001");
    c.addEqualTo("WipDate", "20261201");
    // The lookup uses only the employee and the date, so exactly one saved row is expected for
    // that day.
    Vector<Entity> saved = DatabaseBroker.getBroker().queryByCriteria(c);
    assertEquals(1, saved.size());
    assertEquals("96", saved.get(0).getColumnData("Units"));
    assertEquals("105", saved.get(0).getColumnData("AdjustedUnits"));
    assertEquals("E0001", saved.get(0).getColumnData("ManagementApprovalCode"));
    assertEquals("E0001", saved.get(0).getColumnData("CreatedBy"));
  }
}
