/*
 * Checks the direct-mode broker on the sample host data. setUp gives each test a fresh copy of
 * that data through HostData.direct and selects MAS_ABC. The tests read TK_Detail by index range,
 * by constraints and by example, then insert, update and delete a row and read each change back.
 */
package com.galrotec.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import com.galrotec.HostData;
import com.galrotec.util.StringUtils;

/** The direct broker over the sample host data, as the screens call it. */
public class DirectBrokerTest {

  private DatabaseBroker broker;

  @Before
  public void setUp() throws Exception {
    // A fresh copy for each test keeps the insert and delete in one test from changing the rows
    // another test counts.
    HostData.direct();
    broker = DatabaseBroker.getBroker();
    broker.setDatabase("MAS_ABC");
  }

  private Vector<Entity> week(String employee, String start, String end) throws Exception {
    Criteria c = broker.newCriteria("TK_Detail");
    c.setIndex("kEmployee");
    // kEmployee keys are the employee code padded with NUL characters to 30, then the date. For
    // example, "E0002" gets 25 NULs before "20261116".
    c.setStartKey(StringUtils.padString(employee, '\0', true, 30) + start);
    c.setEndKey(StringUtils.padString(employee, '\0', true, 30) + end + '\uFFFF');
    return broker.queryByCriteria(c);
  }

  @Test
  public void rangeOnAnIndexReadsTheEmployeesEntriesInKeyOrder() throws Exception {
    Vector<Entity> rows = week("E0002", "20261116", "20261122");
    assertEquals(4, rows.size());
    assertEquals("000101", rows.get(0).getColumnData("EntryID"));
    assertEquals("20261118", rows.get(3).getColumnData("WipDate"));
    for (Entity e : rows) {
      assertEquals("E0002", e.getColumnData("EmployeeCode"));
    }
    // An employee with no entries gives an empty result, not null.
    assertEquals(0, week("E0009", "20261116", "20261231").size());
  }

  @Test
  public void constraintsFilterAWholeIndex() throws Exception {
    Criteria c = broker.newCriteria("TK_Detail");
    c.setIndex("kPrimary");
    c.addEqualTo("EmployeeCode", "E0003");
    c.addEqualTo("Type", "E");
    for (Entity e : broker.queryByCriteria(c)) {
      assertEquals("E0003", e.getColumnData("EmployeeCode"));
      assertEquals("E", e.getColumnData("Type"));
    }
    assertEquals(1, broker.queryByCriteria(c).size());
  }

  @Test
  public void insertUpdateAndDeleteAreReadBack() throws Exception {
    Entity e = broker.newEntity("TK_Detail");
    e.initDefaults();
    // The EntryID is left empty, and the test expects the stored row to carry "000124".
    e.setColumnData("EntryID", "");
    e.setColumnData("EmployeeCode", "E0002");
    e.setColumnData("WipDate", "20261119");
    e.setColumnData("CustomerCode", "ACME");
    e.setColumnData("Units", "90");
    broker.updateEntity(e);

    Vector<Entity> rows = week("E0002", "20261119", "20261119");
    assertEquals(1, rows.size());
    Entity stored = rows.get(0);
    String id = stored.getColumnData("EntryID");
    assertEquals("000124", id);

    stored.setColumnData("Units", "120");
    broker.updateEntity(stored);
    Entity example = broker.newEntity("TK_Detail");
    example.setColumnData("EntryID", id);
    Entity found = broker.findByExample(example);
    assertNotNull(found);
    assertEquals("120", found.getColumnData("Units"));
    // Updating the stored entity keeps a single row for that day rather than adding a second one.
    assertEquals(1, week("E0002", "20261119", "20261119").size());

    broker.deleteEntity(found);
    assertNull(broker.findByExample(example));
    assertEquals(0, week("E0002", "20261119", "20261119").size());
  }
}
