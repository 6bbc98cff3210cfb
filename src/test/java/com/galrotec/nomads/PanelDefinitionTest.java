/*
 * Builds the main window and the entry window from the host data of one direct start, and checks
 * each screen by reflection. Every public handler that takes a control must find that control in
 * the screen's controlMap, and the control must have exactly the parameter's class. The entry test
 * also moves the detail table's file aside. It expects the constructor to fail with the database
 * error, then puts the file back whatever the outcome.
 */
package com.galrotec.nomads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import com.galrotec.HostData;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.db.DatabaseException;
import com.galrotec.timekeeper.Timekeeper;
import com.galrotec.timekeeper.ui.EntryUI;
import com.galrotec.timekeeper.ui.TimekeeperUI;

/** The screens of a -direct start build every control their classes bind from the panel library. */
public class PanelDefinitionTest {

  @BeforeClass
  public static void start() throws Exception {
    // Runs once before all tests, so both windows read the same company and employee.
    HostData.directStart("MAS_ABC", "E0001");
  }

  /** Each public on/lookup handler of a screen has its control, of the exact class it takes. */
  private static void assertHandlersBound(NPanel panel) {
    int handlers = 0;
    for (Method m : panel.getClass().getMethods()) {
      String name = m.getName();
      if ((name.startsWith("on") || name.startsWith("lookup")) && m.getParameterTypes().length == 1
          && NControl.class.isAssignableFrom(m.getParameterTypes()[0])) {
        // The key is the method name without its prefix: onX is looked up as X (substring from 2)
        // and lookupX as X (substring from 6).
        NControl control = panel.controlMap.get(name.substring(name.startsWith("on") ? 2 : 6));
        assertNotNull(panel.getClass().getSimpleName() + " has no control for " + name, control);
        // The classes are compared for equality, so a control that is a subclass of the handler's
        // parameter type fails.
        assertEquals(name, m.getParameterTypes()[0], control.getClass());
        handlers++;
      }
    }
    // A screen on which no handler matched fails, so an empty scan cannot pass.
    assertTrue(handlers > 0);
  }

  private static NPanel screen(Object owner, String field) throws Exception {
    Field f = owner.getClass().getDeclaredField(field);
    // The screens are private fields of the window, hence setAccessible.
    f.setAccessible(true);
    return (NPanel) f.get(owner);
  }

  @Test
  public void mainWindowScreensBuildTheirControls() throws Exception {
    TimekeeperUI ui = new TimekeeperUI(DatabaseBroker.getBroker(), Timekeeper.tkResource);
    NPanel detail = screen(ui, "detailFrame");
    NPanel summary = screen(ui, "summaryFrame");
    assertHandlersBound(detail);
    assertHandlersBound(summary);
    assertTrue(detail.controlMap.get("ENTRYLIST") instanceof NListBox);
    assertTrue(summary.controlMap.get("SUMMARYLIST") instanceof NListBox);
    ui.dispose();
  }

  @Test
  public void entryWindowShowsTheEntry() throws Exception {
    EntryUI entry = new EntryUI(DatabaseBroker.getBroker(), Timekeeper.tkResource, "000106");
    assertHandlersBound(entry);
    assertEquals("ACME", entry.controlMap.get("CUSTOMERCODE").getStringValue());
    assertEquals("20261119", entry.controlMap.get("WIPDATE").getStringValue());
    entry.dispose();
    // an entry that cannot be read opens no window; the start reports the error
    File file = new File(Timekeeper.m90Path + "MAS_ABC/TKABC/TK_DETAIL.M4T");
    File away = new File(file + ".away");
    // The rename must succeed; otherwise the constructor below would still find the file and the
    // missing-file case would not be tested.
    assertTrue(file.renameTo(away));
    try {
      new EntryUI(DatabaseBroker.getBroker(), Timekeeper.tkResource, "000106");
      fail("built on an entry that could not be read");
    } catch (DatabaseException e) {
      assertEquals("Could not open physical file for table TK_Detail (database: MAS_ABC).", e.getMessage());
    } finally {
      // Restored in finally, so later tests find the table whether the assertions held or not.
      away.renameTo(file);
    }
  }
}
