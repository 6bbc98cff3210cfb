/*
 * Starts the timekeeper server in-process on a free port over the path HostData.copy returns, then
 * calls its LoginServer and TimekeeperServer handlers through an XML-RPC client as a remote
 * desktop would. Both tests share the static client. Name order puts loginAnswersAsTheDirectLogin
 * before statusUptimeAndShutdown, so the logins run while the server is still up.
 */
package com.galrotec.timekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.galrotec.HostData;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.util.StringUtils;

/**
 * The "LoginServer" and "TimekeeperServer" handlers of a loopback server started as "-server" does,
 * called as an XML-RPC client calls them. The shutdown test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimekeeperServerTest {

  private static XmlRpcClient client;

  @BeforeClass
  public static void startServer() throws Exception {
    String path = HostData.copy();
    int port = HostData.freePort();
    DatabaseBroker.initJvkioSupport();
    // The port is passed as its decimal text, and the data path as the second argument.
    TimekeeperServer.main(new String[] { "" + port, path, null });
    client = new XmlRpcClient("http://localhost:" + port);
  }

  @AfterClass
  public static void stopServer() {
    // Runs even when the shutdown test failed before stopping the server.
    TimekeeperServer.webserver.shutdown();
  }

  /** LoginServer.login as TimekeeperLoginService.authenticate calls it, from the device LAPTOP-MJ. */
  private static String login(String user, String password) throws Exception {
    // Each string is sent compressed, and the reply comes back as compressed bytes that are
    // decompressed to result text such as FAIL:User.
    Vector params = new Vector();
    params.add(StringUtils.compress(user.getBytes()));
    params.add(StringUtils.compress(password.getBytes()));
    params.add(StringUtils.compress("6f1c2d3e-0000-4000-8000-000000000001".getBytes()));
    params.add(new Double(4.5));
    return new String(StringUtils.decompress((byte[]) client.execute("LoginServer.login", params)));
  }

  @Test
  public void loginAnswersAsTheDirectLogin() throws Exception {
    // Lower-case user and password get as far as the licence check, while a wrong password or an
    // unknown user stops earlier.
    assertEquals("FAIL:NoLic", login("mjones", "tiger"));
    assertEquals("FAIL:Password", login("MJONES", "LION"));
    assertEquals("FAIL:User", login("NOBODY", "TIGER"));
  }

  @Test
  public void statusUptimeAndShutdown() throws Exception {
    Vector none = new Vector();
    Vector foo = new Vector();
    foo.add("");
    assertEquals(Boolean.TRUE, client.execute("TimekeeperServer.isRunning", none));
    assertTrue(((String) client.execute("TimekeeperServer.status", none)).startsWith("Running: Port = "));
    assertTrue(Long.parseLong((String) client.execute("TimekeeperServer.uptime", foo)) >= 0);
    // only a remote user with its password stops the server
    Vector user = new Vector();
    user.add("mjones");
    user.add("LION");
    assertEquals(-1, client.execute("TimekeeperServer.shutdown", user));
    // This wait is longer than the accept timeout of about four seconds, so a shutdown begun by
    // the refused call would already have taken effect.
    Thread.sleep(5000);
    assertEquals(Boolean.TRUE, client.execute("TimekeeperServer.isRunning", none));
    user.set(1, "tiger");
    assertEquals(0, client.execute("TimekeeperServer.shutdown", user));
    // the listener closes its socket within its accept timeout (about 4 seconds)
    try {
      // Polls for up to 50 × 200 ms, ten seconds. Only an IOException from the closed socket ends
      // the loop without failing.
      for (int i = 0; i < 50; i++) {
        client.execute("TimekeeperServer.isRunning", none);
        Thread.sleep(200);
      }
      fail("still serving after shutdown");
    } catch (IOException e) {
    }
  }
}
