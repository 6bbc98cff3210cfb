package com.galrotec.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galrotec.HostData;
import com.galrotec.timekeeper.TimekeeperServer;
import com.galrotec.util.StringUtils;

/**
 * JvkBrokerClient against a loopback server started as "-server -bsize 2" does (pages of 2 rows),
 * compared with a JvkBroker on the same host data.
 */
public class RemoteBrokerTest {

  private static JvkBroker direct;
  private static JvkBrokerClient remote;
  private static int port;

  @BeforeClass
  public static void startServer() throws Exception {
    String path = HostData.copy();
    port = HostData.freePort();
    DatabaseBroker.initJvkioSupport();
    // the path as a Windows shell may hand it over: no trailing separator, a stray quote
    TimekeeperServer.main(new String[] { "" + port, path.substring(0, path.length() - 1) + "\"", "2" });
    direct = new JvkBroker(path, "", "");
    direct.setDatabase("MAS_ABC");
    remote = new JvkBrokerClient("localhost", port, "", "");
    remote.setDatabase("MAS_ABC");
  }

  @AfterClass
  public static void stopServer() {
    TimekeeperServer.webserver.shutdown();
  }

  private static List<Vector<String>> rows(Vector<Entity> entities) {
    List<Vector<String>> l = new ArrayList<Vector<String>>();
    for (Entity e : entities) {
      l.add(e.getData());
    }
    return l;
  }

  /** The same criteria through both brokers give the same rows, every column as read; returns them. */
  private static List<Vector<String>> both(String table, String index, String start, String end, String column, String value)
      throws Exception {
    List<Vector<String>> result = null;
    for (AbstractBroker b : new AbstractBroker[] { direct, remote }) {
      Criteria c = b.newCriteria(table);
      c.setIndex(index);
      c.setStartKey(start);
      c.setEndKey(end);
      if (column != null) {
        c.addBeginsWith(column, value);
      }
      List<Vector<String>> r = rows(b.queryByCriteria(c));
      if (result != null) {
        assertEquals(result, r);
      }
      result = r;
    }
    return result;
  }

  @Test
  public void queriesMatchDirectAcrossBlocks() throws Exception {
    String e2 = StringUtils.padString("E0002", '\0', true, 30);
    // the Detail view's query: employee E0002 from Nov 17 to Dec 9 (a start key between stored keys)
    assertEquals(11, both("TK_Detail", "kEmployee", e2 + "20261117", e2 + "20261209\uFFFF", "EmployeeCode", "E0002").size());
    // a start key equal to a stored key keeps that row; constraints skip rows inside the range
    assertEquals(5, both("TK_Detail", "kPrimary", "000101", "000109", "EmployeeCode", "E0002").size());
    both("TK_Detail", "kPrimary", "", "", null, null);
    assertEquals(rows(direct.queryAll("TK_Detail")), rows(remote.queryAll("TK_Detail")));
    Entity example = direct.newEntity("TK_Detail");
    example.setColumnData("EmployeeCode", "E000[13]");
    assertEquals(rows(direct.queryByExample(example)), rows(remote.queryByExample(example)));
    assertEquals(direct.getNumberOfRecords("TK_Detail"), remote.getNumberOfRecords("TK_Detail"));
    // a panel as NPanel loads it: library rows (external key, no dictionary) keep their empty last columns
    direct.setDatabase("TK");
    remote.setDatabase("TK");
    assertTrue(both("TK_Entry.M4L", "", "DDETAIL     ", "", "ExternalKey", "DDETAIL     ").size() > 2);
    direct.setDatabase("MAS_ABC");
    remote.setDatabase("MAS_ABC");
  }

  @Test
  public void updateAndDeleteThroughClient() throws Exception {
    Entity e = remote.newEntity("TK_Detail");
    e.setColumnData("EntryID", "000118");
    e = remote.findByExample(e);
    e.setColumnData("Notes", "changed remotely");
    remote.updateEntity(e);
    Entity key = direct.newEntity("TK_Detail");
    key.setColumnData("EntryID", "000118");
    assertEquals("changed remotely", direct.findByExample(key).getColumnData("Notes"));
    remote.deleteEntity(e);
    assertNull(direct.findByExample(key));
    assertEquals(direct.getNumberOfRecords("TK_Holiday"), remote.getNumberOfRecords("TK_Holiday"));
    remote.deleteTable("TK_Holiday");
    assertFalse(direct.tableExists("MAS_ABC", "TK_Holiday"));
    // a count the server cannot give is no empty table
    try {
      remote.getNumberOfRecords("TK_Holiday");
      fail();
    } catch (DatabaseException expected) {
    }
  }

  @Test
  public void clientsOfTwoCompaniesAtOnceReadTheirOwn() throws Exception {
    List<Thread> threads = new ArrayList<Thread>();
    final List<String> wrong = Collections.synchronizedList(new ArrayList<String>());
    for (final String company : new String[] { "MAS_ABC", "MAS_XYZ", "MAS_ABC", "MAS_XYZ" }) {
      final JvkBrokerClient client = new JvkBrokerClient("localhost", port, "", "");
      client.setDatabase(company);
      final int customers = company.equals("MAS_ABC") ? 3 : 4;
      Thread t = new Thread() {
        public void run() {
          for (int i = 0; i < 20; i++) {
            try {
              int n = client.queryAll("TK_Customer").size();
              if (n != customers) {
                wrong.add(company + " read " + n);
              }
            } catch (Exception e) {
              wrong.add(company + ": " + e);
            }
          }
        }
      };
      threads.add(t);
      t.start();
    }
    for (Thread t : threads) {
      t.join();
    }
    assertEquals("[]", wrong.toString());
  }
}
