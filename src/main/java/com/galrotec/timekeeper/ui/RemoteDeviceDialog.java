package com.galrotec.timekeeper.ui;

import com.galrotec.db.Criteria;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.db.DatabaseException;
import com.galrotec.db.Entity;
import com.galrotec.nomads.NButton;
import com.galrotec.nomads.NMultiLine;
import com.galrotec.nomads.NPanel;
import com.galrotec.timekeeper.Timekeeper;
import com.galrotec.timekeeper.TimekeeperPreferences;
import com.galrotec.timekeeper.TimekeeperResource;
import com.galrotec.util.UIUtils;

import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.UUID;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

/**
 * Dialog panel that lets the user pick a client remote device (DeviceType "C") and binds this PC
 * to it. It does this by writing a new UUID both into the device record's DeviceID and into the
 * remote_device_id preference.
 */
public class RemoteDeviceDialog extends NPanel {

public RemoteDeviceDialog(Window frame, DatabaseBroker broker)
{
	this.owner = frame;
	this.dbBroker = broker;
	this.tkRes = Timekeeper.tkResource;
	this.libraryFile = "TK_Entry.M4L";
	this.panelName = "Ddeviceid";
	this.iconFile = "images/timekeeper.gif";
	this.panelFont = new Font("Microsoft Sans Serif", Font.PLAIN, 12);
	// The window only closes through the Cancel or Accept handlers, which dispose the owner.
	setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	currentDevID = TimekeeperPreferences.getProperty("remote_device_id"); //$NON-NLS-1$
	try {
		loadPanel();
	} catch (Exception e) {
		e.printStackTrace();
	} 
}


public void loadPanel() throws Exception {
		super.loadPanel();
		remoteDevice = (NMultiLine) controlMap.get("REMOTEDEVICE");
	}
/**
 * The "setVisible" method.
 * 
 * @see java.awt.Component#setVisible(boolean)
 */
public void setVisible(boolean visible) {
	super.setVisible(visible);
}

/**
 * The user has closed the window. We'll intercept this event, so we can
 * show the owner window again.
 * 
 * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
 */
public void windowClosing(WindowEvent e) {
	owner.setVisible(true);
}

public void windowLostFocus(WindowEvent e) {
	this.requestFocus();
}


/**
 * Shows a lookup of client remote devices and validates the chosen one.
 */
public boolean lookupREMOTEDEVICE(NMultiLine ml) {
	try {
		String value = remoteDevice.getText();
		dbBroker.setDatabase("MAS_SYSTEM"); //$NON-NLS-1$
		Criteria c = dbBroker.newCriteria("HT_RemoteDevice"); //$NON-NLS-1$
		c.setIndex("kPrimary"); //$NON-NLS-1$
		// The typed text is matched as a prefix of RemoteDevice.
		c.addBeginsWith("RemoteDevice", value); //$NON-NLS-1$
		c.addEqualTo("DeviceType", "C");//$NON-NLS-1$ //$NON-NLS-2$
		String[] ret = LookupDialog.doLookup(this, "Remote Devices", dbBroker, c, "RemoteDevice,DeviceID"); //$NON-NLS-1$ //$NON-NLS-2$
		// A null result means the lookup was dismissed, and the field keeps its text.
		if (ret == null) return false;
		remoteDevice.setText(ret[0]);
		return onREMOTEDEVICE(ml);
	} catch (DatabaseException e) {
		e.printStackTrace();
		return false;
	}
	
}

/**
 * Method to validate the entered remote device.
 */
public boolean onREMOTEDEVICE(NMultiLine ml) {
	boolean retval = false;
	Entity ret;
	try {
		String value = remoteDevice.getText();
		dbBroker.setDatabase("MAS_SYSTEM"); //$NON-NLS-1$
		Criteria c = dbBroker.newCriteria("HT_RemoteDevice"); //$NON-NLS-1$
		c.setIndex("kPrimary");	 //$NON-NLS-1$
		c.addBeginsWith("RemoteDevice", value); //$NON-NLS-1$
		c.addEqualTo("DeviceType", "C");//$NON-NLS-1$ //$NON-NLS-2$
		// Takes the client device the broker finds for the prefix. When nothing matches, the field
		// is cleared and the selection is reset, so Accept refuses.
		ret = dbBroker.findByCriteria(c);
		if (ret == null) {
			UIUtils.showMsg(tkRes.getString("HT_InvalidRemoteDevice"), "Timekeeper");//$NON-NLS-1$ //$NON-NLS-2$
			remoteDevice.setText("");//$NON-NLS-1$
			validDevice = false;
			selectedDevice = null;
		} else {
			selectedDevice = ret;
			validDevice = true;
			retval = true;
		}
	} catch (DatabaseException e) {
		e.printStackTrace();
	}
	return retval;
}

/**
 * The "onCANCEL" method was generated to handle the
 * event caused by the user clicking on the CANCEL button.
 * @param cancelButton The button that the user clicked.
 */
public void onCANCEL(NButton cancelButton) {
	validDevice = false;
	owner.dispose();
}

/**
 * The "onACCEPT" method handles the
 * event caused by the user clicking on the ACCEPT button.
 * @param acceptButton The button that the user clicked.
 */
public void onACCEPT(NButton acceptButton) {
	if (validDevice) {
		// A fresh UUID is made on every accept, so it replaces whatever DeviceID the record held.
		// The preference saved below gets the same value.
		String uuid = UUID.randomUUID().toString();
		// setup the new device entity with a permanent ID for this PC
		selectedDevice.setColumnData("DeviceID", uuid); //$NON-NLS-1$
		// save the entity, and set the remote_device_id property
		try {
			dbBroker.updateEntity(selectedDevice);
		} catch (DatabaseException e) {
			// The PC is bound only to an ID that the device record holds; the dialog stays open.
			e.printStackTrace();
			UIUtils.showMsg(e.getMessage(), "Timekeeper");//$NON-NLS-1$
			return;
		}
		TimekeeperPreferences.setProperty("remote_device_id", uuid); //$NON-NLS-1$
		TimekeeperPreferences.saveProperties();
		setVisible(false);
		owner.dispose();
	} else {
		//show error
		UIUtils.showMsg(tkRes.getString("HT_InvalidRemoteDevice"), "Timekeeper");//$NON-NLS-1$ //$NON-NLS-2$
	}
}

public static boolean showDialog(Frame owner, DatabaseBroker broker) {
	JDialog jd = new JDialog(owner, "Remote Device", true); //$NON-NLS-1$
	RemoteDeviceDialog rd = new RemoteDeviceDialog(jd, broker);
	// The dialog takes the size laid out by the loaded panel.
	jd.setBounds(rd.getBounds());
    jd.setLocationRelativeTo(owner);
	jd.setContentPane(rd.getContentPane());
	// The window's close button answers as Cancel does.
	jd.addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) { rd.onCANCEL(null); }
	});
    jd.setVisible(true);
	// The modal setVisible above blocks until the dialog closes. The static flag carries the
	// result out after the instance is gone.
	return validDevice;
}
private NMultiLine remoteDevice = null;
private Window owner = null;
private Entity selectedDevice = null;
private String currentDevID;
private TimekeeperResource tkRes;
private static boolean validDevice = false;
}
