package com.galrotec.timekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.galrotec.HostData;
import com.galrotec.db.DatabaseBroker;

/** A -direct start loads the company's options, the employee and the labels from the host data. */
public class DirectStartTest {

  @Test
  public void setupLoadsOptionsEmployeeAndLabels() throws Exception {
    HostData.directStart("MAS_XYZ", "X0002");
    assertEquals(DatabaseBroker.DatabaseMode.MODE_DIRECT, DatabaseBroker.getBroker().getMode());
    assertTrue(Timekeeper.postToAR);
    assertFalse(Timekeeper.managementUser);
    assertEquals("X0002", Timekeeper.activeEmployee);
    assertEquals("Tom Baker", Timekeeper.activeEmployeeOptions.getColumnData("Name"));
    assertEquals("MAS_XYZ", TimekeeperPreferences.getProperty("last_company"));
    // A key the language tables hold is translated; others show as themselves.
    assertFalse("TK_EntryAbout".equals(Timekeeper.tkResource.getString("TK_EntryAbout")));
    assertEquals("Plain words", Timekeeper.tkResource.getString("Plain words"));
  }

  @Test
  public void managerSeesTheDepartmentsEmployees() throws Exception {
    HostData.directStart("MAS_ABC", "E0001");
    assertTrue(Timekeeper.managementUser);
    assertEquals("E0001", Timekeeper.loggedInEmployee);
    assertTrue(Timekeeper.myEmployees.hasNext());
    assertEquals("E0002", Timekeeper.myEmployees.next().getColumnData("EmployeeCode"));
  }
}
