package com.galrotec.timekeeper.ui;

import com.brunchboy.util.swing.relativelayout.AttributeConstraint;
import com.brunchboy.util.swing.relativelayout.AttributeType;
import com.brunchboy.util.swing.relativelayout.RelativeLayout;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.timekeeper.Timekeeper;
import com.galrotec.timekeeper.TimekeeperResource;
import com.galrotec.timekeeper.TimekeeperSynchronization;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.java.swingfx.waitwithstyle.PerformanceInfiniteProgressPanel;

/**
 * Synchronization dialog
 *
 */
public class SyncDialog extends JDialog implements ActionListener {

	private TimekeeperUI tkui;
	private DatabaseBroker dbBroker;
	private JButton sync;
	private JButton cancel;
	private JTextField masLocation;
	private JTextArea syncLog;
	private JComboBox cbxSyncType;
	private Font curFont = new Font("Microsoft Sans Serif", Font.PLAIN, 12);
	private JScrollPane scrollSyncLogPane;

	private final PerformanceInfiniteProgressPanel  waitingPane;
	/**
	 * Static, so it is shared by every dialog. executeSync resets it; it holds synchronize()'s
	 * result.
	 */
	private static boolean syncPerformed = false;
	
	private TimekeeperResource tkRes;
		
	/** Create the modal dialog containing the actual GUI and show it */
	public SyncDialog(TimekeeperUI tkui, DatabaseBroker dbBroker) {
		// Modal, so the setVisible(true) call at the end of this constructor blocks until the
		// dialog is closed.
		super(tkui, true);
		
		this.dbBroker = dbBroker;

		tkRes = Timekeeper.tkResource;
		
		// Set relative layout
		RelativeLayout ourLayout = new RelativeLayout();
		getContentPane().setLayout(ourLayout);		
		setFont(curFont);
		
		setSize(new Dimension(450,350));
		
		this.setLocationRelativeTo(tkui);
	    
	    this.setResizable(false);
	    this.setTitle(tkRes.getString("Timekeeper Synchronization"));

		// Set constraints
		ourLayout.addConstraint("label", AttributeType.TOP, new AttributeConstraint("_container", AttributeType.TOP, 10));
		ourLayout.addConstraint("label", AttributeType.LEFT, new AttributeConstraint("_container", AttributeType.LEFT, 10));
		ourLayout.addConstraint("masLocation", AttributeType.TOP, new AttributeConstraint("label", AttributeType.BOTTOM, 5));
		ourLayout.addConstraint("masLocation", AttributeType.LEFT, new AttributeConstraint("_container", AttributeType.LEFT, 10));
		ourLayout.addConstraint("masLocation", AttributeType.RIGHT, new AttributeConstraint("_container", AttributeType.RIGHT, -10));

		ourLayout.addConstraint("cbxSyncType", AttributeType.TOP, new AttributeConstraint("_container", AttributeType.TOP, 5));
		ourLayout.addConstraint("cbxSyncType", AttributeType.RIGHT, new AttributeConstraint("_container", AttributeType.RIGHT, -10));
		ourLayout.addConstraint("SyncType", AttributeType.TOP, new AttributeConstraint("_container", AttributeType.TOP, 10));
		ourLayout.addConstraint("SyncType", AttributeType.RIGHT, new AttributeConstraint("cbxSyncType", AttributeType.LEFT, -5));

		ourLayout.addConstraint("syncLog", AttributeType.TOP, new AttributeConstraint("masLocation", AttributeType.BOTTOM, 5));
		// The log stretches to fill the space between the URL field and the buttons, so it grows
		// with the dialog height.
		ourLayout.addConstraint("syncLog", AttributeType.BOTTOM, new AttributeConstraint("sync", AttributeType.TOP, -5));
		ourLayout.addConstraint("syncLog", AttributeType.LEFT, new AttributeConstraint("_container", AttributeType.LEFT, 10));
		ourLayout.addConstraint("syncLog", AttributeType.RIGHT, new AttributeConstraint("_container", AttributeType.RIGHT, -10));

		ourLayout.addConstraint("cancel", AttributeType.BOTTOM, new AttributeConstraint("_container", AttributeType.BOTTOM, -10));
		ourLayout.addConstraint("cancel", AttributeType.RIGHT, new AttributeConstraint("_container", AttributeType.RIGHT, -10));
		// The left edge is tied to the button's own right edge, which fixes its width at 90
		// pixels.
		ourLayout.addConstraint("cancel", AttributeType.LEFT, new AttributeConstraint("cancel", AttributeType.RIGHT, -90));

		ourLayout.addConstraint("sync", AttributeType.BOTTOM, new AttributeConstraint("_container", AttributeType.BOTTOM, -10));
		ourLayout.addConstraint("sync", AttributeType.RIGHT, new AttributeConstraint("cancel", AttributeType.LEFT, -5));
		// Fixed 90 pixel width, placed 5 pixels left of the cancel button.
		ourLayout.addConstraint("sync", AttributeType.LEFT, new AttributeConstraint("sync", AttributeType.RIGHT, -90));

		// Master location label
		getContentPane().add(new JLabel(tkRes.getString("Timekeeper Server URL")), "label");
		
		// Sync button
		sync = new JButton(tkRes.getString("Sync"));
		getContentPane().add(sync, "sync");
		sync.setMnemonic('S');
		sync.setActionCommand("Sync");
		// Pressing Enter anywhere in the dialog starts a sync.
		this.getRootPane().setDefaultButton(sync);
		sync.addActionListener(this);
		
		// Cancel button
		cancel = new JButton(tkRes.getString("Cancel"));
		getContentPane().add(cancel, "cancel");
		cancel.setMnemonic('C');
		cancel.addActionListener(this);
		
		// Master location
		masLocation = new JTextField();
		getContentPane().add(masLocation, "masLocation");
		masLocation.setEditable(false);
		// Read-only, it shows the URL of the broker's current database.
		masLocation.setText(dbBroker.getCurrentBroker().getDBURL());
		
		// Label: Synchronization type
		getContentPane().add(new JLabel(tkRes.getString("Select sync type")), "SyncType");
		
		// Create sync type combo box
		cbxSyncType = new JComboBox();
		cbxSyncType.addItem(tkRes.getString("Full Sync"));
		cbxSyncType.addItem(tkRes.getString("Update Server"));
		cbxSyncType.addItem(tkRes.getString("Update Computer"));
		getContentPane().add(cbxSyncType, "cbxSyncType");
		
		syncLog = new JTextArea();
	    syncLog.setFont(curFont); 
	    syncLog.setEditable(false);
	    syncLog.setVisible(false);
	    syncLog.setAutoscrolls(true);
	    syncLog.setWrapStyleWord(false);
	    
	    scrollSyncLogPane = new JScrollPane(syncLog, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	    getContentPane().add(scrollSyncLogPane, "syncLog");
	    scrollSyncLogPane.setVisible(true);
		
		waitingPane = new PerformanceInfiniteProgressPanel(true);
	    
		// Blocks here until the user closes the dialog, which lets executeSync read the result
		// right after construction.
		setVisible(true);		
	}
	
	/** Process the action events */
	 public void actionPerformed(ActionEvent ae) {
		 if (ae.getSource() == sync) {
			 synchronize();						
		 }

		 if (ae.getSource() == cancel) {
			 this.setVisible(false);
			 this.dispose();
		 }
	 }
	 
	 /** Perform synchronization */
	 public void synchronize() {
		 TimekeeperSynchronization tksync = new TimekeeperSynchronization(dbBroker, syncLog);
		 try {
			 // The glass pane covers the dialog while the sync runs, so clicks do not reach the
			 // buttons; the Sync button is disabled, so neither do Enter nor its mnemonic.
			 this.setGlassPane(waitingPane);
			 waitingPane.setVisible(true);
			 sync.setEnabled(false);

			Thread oThread = new Thread(){
			     public void run() {
			       synchronized (this) {
						// Start full sync. The dialog's components are changed on the event thread.
						try {
							SwingUtilities.invokeAndWait(new Runnable() { public void run() {
							syncLog.setText("");
							syncLog.setVisible(true);
							// The scroll pane is hidden for the whole run and shown again once the
							// thread finishes.
							scrollSyncLogPane.setVisible(false);
							scrollSyncLogPane.repaint();
							addLogEntry(tkRes.getString("HT_SyncStarted"));
							} });
							syncPerformed = tksync.synchronize(TimekeeperSynchronization.SyncType.full);
							SwingUtilities.invokeAndWait(new Runnable() { public void run() {
							addLogEntry(tkRes.getString("HT_SyncFinished"));
							syncLog.repaint();
							
							// Set the cancel button to "Done" and hide the sync button
							cancel.setText("Done");
							cancel.setMnemonic('D');
							sync.setVisible(false);
							} });
						} catch (Exception e1) {
							// A failure is only printed. The flag stays false and the Sync button
							// stays visible, so the user can try again.
							e1.printStackTrace();
						}			       
			       

			       }
		        // This sits outside the try, so the progress panel is removed and the log shown
		        // again even when the sync throws.
		        SwingUtilities.invokeLater(new Runnable() { public void run() {
		        waitingPane.setVisible(false);
		        scrollSyncLogPane.setVisible(true);			       
		        sync.setEnabled(true);
		        } });
			     }
			    };
			    // The sync runs on its own thread, so actionPerformed returns straight away and
			    // the dialog can keep painting the progress panel.
			    oThread.start();			 
		} catch (Exception e) {			
			e.printStackTrace();
		}
	 }
	 
	 /** Append one line of content to the log area */
	 private void addLogEntry(String logText) {
		 addLogEntry(logText, true);
	 }

	 /** Append content to the log area, as a new time-stamped line if newLine is set */
	 private void addLogEntry(String logText, boolean newLine) {
		 if (newLine) {
			 logText = "[" + new Date() + "] " + logText;
			 // A newline is added only when the area already has text. Logging X and then Y gives
			 // "[date] X\n[date] Y", with no blank first line.
			 if (syncLog.getText().compareTo("") != 0)
				 syncLog.setText(syncLog.getText() + "\n" + logText);
			 else
				 syncLog.setText(logText);			 
		 }
		 else {
			 // Text is appended to the current last line, with no timestamp or line break.
			 syncLog.setText(syncLog.getText() + logText);
		 }
	 }
	 
	 /**
	  *  Get whether a timekeeper synchronization was performed.
	  *  @return true if synchronization was performed, false otherwise
	  */
	 public boolean hasSyncBeenPerformed() {
		 return syncPerformed;
	 }

	 /**
	  * Synchronize the database
	  * @return true if sync was performed false otherwise
	  */
	public static boolean executeSync(TimekeeperUI tkui, DatabaseBroker broker) {
		syncPerformed = false;
		new SyncDialog(tkui, broker);
		
		// Read only after the modal dialog has closed. It reports whether a sync finished in this
		// dialog.
		return syncPerformed;
	}
}
