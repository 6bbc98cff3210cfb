package com.galrotec.timekeeper.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.jdesktop.swingx.JXLoginPanel;
import org.junit.Before;
import org.junit.Test;

import com.galrotec.HostData;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.timekeeper.Timekeeper;

/**
 * The login of a desktop start with a stored direct connection: TimekeeperLoginService as
 * Timekeeper.changeRemoteUser builds it, on a copy of the sample data. HT_RemoteLicense holds no
 * rows, so a right password ends at the licence check.
 */
public class LoginServiceTest {

  private static final String LAPTOP_MJ = "6f1c2d3e-0000-4000-8000-000000000001";

  private TimekeeperLoginService svc;
  private JXLoginPanel panel;

  @Before
  public void connect() throws Exception {
    HostData.direct();
    DatabaseBroker broker = DatabaseBroker.getBroker();
    svc = new TimekeeperLoginService(broker.getDBURL(), broker.getMode());
    panel = new JXLoginPanel(svc);
    svc.setJXLoginPanel(panel);
    Timekeeper.remoteDeviceID = LAPTOP_MJ;
  }

  private String login(String user, String password, String device) throws Exception {
    return svc.loginRemoteUser(user, password.toCharArray(), device, Timekeeper.moduleLevel);
  }

  @Test
  public void userPasswordAndLicence() throws Exception {
    assertEquals("FAIL:User", login("NOBODY", "TIGER", LAPTOP_MJ));
    assertEquals("FAIL:Password", login("MJONES", "LION", LAPTOP_MJ));
    assertEquals("FAIL:NoLic", login("mjones", "tiger", LAPTOP_MJ));
    assertFalse(svc.authenticate("MJONES", "TIGER".toCharArray(), null));
    assertNull(svc.getValidCompanyMap());
  }

  @Test
  public void deviceIsCheckedBeforeTheUser() throws Exception {
    assertEquals("FAIL:NoDevice", login("MJONES", "TIGER", ""));
    assertEquals("FAIL:RemoteDevice", login("NOBODY", "TIGER", "no-such-device"));
    // a Web Start login retries as "INTERNET", which skips the device check
    assertEquals("FAIL:NoLic", login("MJONES", "TIGER", "INTERNET"));
    // the message changeRemoteUser looks for to ask for another device
    Timekeeper.remoteDeviceID = "no-such-device";
    assertFalse(svc.authenticate("MJONES", "TIGER".toCharArray(), null));
    assertEquals("Remote Device not found.", panel.getErrorMessage());
  }

  @Test
  public void setupAsUserNameAsksForTheConnection() throws Exception {
    assertTrue(svc.authenticate("*SETUP", new char[0], null));
    assertEquals("*SETUP*", panel.getErrorMessage());
  }
}
