/*
 * Builds the Timekeeper preferences form, where the user picks one of up to three database
 * connection modes (direct, remote or internet) with its path and port, a startup view and a
 * retain-info flag. The constructor lays out the named components, fills them from
 * TimekeeperPreferences through loadSettings, and takes a snapshot of the connection settings and
 * the broker's mode. showDialog moves the content pane into a modal dialog and blocks until OK or
 * Cancel disposes it. OK writes the chosen values, tests the connection and saves only on success.
 * Cancel puts the snapshot back when a failed test changed the mode, and the static exitOK carries
 * the result back to showDialog.
 */
package com.galrotec.timekeeper.ui;

import com.brunchboy.util.swing.relativelayout.AttributeConstraint;
import com.brunchboy.util.swing.relativelayout.AttributeType;
import com.brunchboy.util.swing.relativelayout.RelativeLayout;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.nomads.util.NumericFieldFormatter;
import com.galrotec.timekeeper.Timekeeper;
import com.galrotec.timekeeper.TimekeeperPreferences;
import com.galrotec.timekeeper.TimekeeperPreferences.StartupPanel;
import com.galrotec.timekeeper.TimekeeperResource;
import com.galrotec.util.FileUtils;
import com.galrotec.util.UIUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.text.DefaultFormatterFactory;

/**
 * Acts as a listener for its own OK and Cancel buttons and for the Escape key. Its own window is
 * never shown: showDialog takes only its content pane and bounds.
 */
public class PreferencesDialog extends JDialog implements ActionListener, KeyListener {
	/**
	 * May be null; saveSettings checks for null before telling it that the company changed.
	 */
	private TimekeeperUI tkui;
	/**
	 * The modal dialog that really shows the content; OK and Cancel dispose it, which ends the
	 * blocking setVisible call in showDialog.
	 */
	private final Window owner;
	private JButton ok;
	private JButton cancel;
	private JButton browse;
	private JTextField directPath;
	private JTextField remotePath;
	private JTextField internetPath;
	private JFormattedTextField remotePort;
	private JFormattedTextField internetPort;
	private JRadioButton directRadio;
	private JRadioButton remoteRadio;
	private JRadioButton internetRadio;
	private JCheckBox retainCB;
	/**
	 * Added under the name "jta" and made read-only, but given no text here.
	 */
	private JTextArea jta;
	private JLabel tkIcon;
	private JComboBox startupCB;
	private DatabaseBroker dbBroker;
	private TimekeeperResource tkRes;
	/**
	 * Static, so it is shared by every instance; each OK or Cancel click overwrites it, and
	 * showDialog reads it once the modal dialog closes.
	 */
	private static boolean exitOK = false;
	/** The settings saveSettings writes; Cancel puts back those it found, with the mode. */
	private static final String[] SETTINGS = { "direct_url", "direct_user", "direct_password", "remote_url",
			"remote_port", "remote_user", "remote_password", "internet_url", "internet_port", "internet_user",
			"internet_password" };
	/**
	 * Values read in the constructor, in the same order as SETTINGS, before the user can change
	 * anything; Cancel writes them back.
	 */
	private final String[] foundSettings = new String[SETTINGS.length];
	/**
	 * The broker's mode when the dialog opened; Cancel compares the current mode against it.
	 */
	private final DatabaseBroker.DatabaseMode foundMode;
	/**
	 * These texts are static but are reloaded from resources on every construction, so the latest
	 * dialog's lookup is what all instances share.
	 */
	private static String MAS90 = "";
	private static String MAS200 = "";
	private static String INTERNET = "";
	private static String STARTUP = "";
	private static String RETAIN = "";

	/**
	 * Constructor
	 */
	public PreferencesDialog(final Window owner, TimekeeperUI tkui,
			DatabaseBroker theBroker) {
		this.owner = owner;
		this.tkui = tkui;
		dbBroker = theBroker;
		// Both snapshots must be taken here, before loadSettings and before any saveSettings call
		// can change the mode or the properties.
		foundMode = dbBroker.getMode();
		// For example, SETTINGS[4] is "remote_port", so foundSettings[4] keeps the stored remote
		// port.
		for (int i = 0; i < SETTINGS.length; i++)
			foundSettings[i] = TimekeeperPreferences.getProperty(SETTINGS[i]);
		tkRes = Timekeeper.tkResource;
		MAS90 = tkRes.getString("TK_EntryPrefsMAS90");
		MAS200 = tkRes.getString("TK_EntryPrefsMAS200");
		INTERNET = tkRes.getString("TK_EntryPrefsINTERNET");
		STARTUP = tkRes.getString("TK_EntryPrefsSTARTUP");
		RETAIN = tkRes.getString("TK_EntryPrefsRETAIN");
		// RelativeLayout places each component by the name it was added under; "_container" in the
		// constraints stands for the content pane. A constraint and its component must use exactly
		// the same name string.
		RelativeLayout ourLayout = new RelativeLayout();
		getContentPane().setLayout(ourLayout);
		setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 12)); // NOTRANS
		setSize(new Dimension(640, 450));
		setLocationRelativeTo(owner);
		// Uses the 640 x 450 size set above; showDialog copies these bounds onto the modal dialog.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// Constraints
		ourLayout.addConstraint("jta", AttributeType.TOP, new AttributeConstraint("_container", AttributeType.TOP, 1)); // NOTRANS
		// The description area spans the width 1 pixel in from each side; its bottom sits 60
		// pixels below the top, so it is about 59 pixels tall.
		ourLayout.addConstraint("jta", AttributeType.LEFT, new AttributeConstraint("_container", AttributeType.LEFT, 1)); // NOTRANS
		ourLayout.addConstraint("jta", AttributeType.RIGHT, new AttributeConstraint("_container", AttributeType.RIGHT, -1)); // NOTRANS
		// The logo's top-left corner sits just inside the container; the direct-connection row is
		// placed 15 pixels below the logo's bottom.
		ourLayout.addConstraint("jta", AttributeType.BOTTOM, new AttributeConstraint("_container", AttributeType.TOP,	60)); // NOTRANS
		ourLayout.addConstraint("tkIcon", AttributeType.TOP, new AttributeConstraint("_container", AttributeType.TOP, 1)); // NOTRANS
		ourLayout.addConstraint("tkIcon", AttributeType.LEFT, new AttributeConstraint("_container", AttributeType.LEFT, 10)); // NOTRANS
		ourLayout.addConstraint("directlabel", AttributeType.TOP, new AttributeConstraint("tkIcon", AttributeType.BOTTOM, 15)); // NOTRANS
		ourLayout.addConstraint("directlabel", AttributeType.LEFT, new AttributeConstraint("_container", AttributeType.LEFT, 10)); // NOTRANS
		ourLayout.addConstraint("directpath", AttributeType.TOP, new AttributeConstraint("directlabel", AttributeType.TOP)); // NOTRANS
		// The direct path's left edge follows the remote path's left edge, so the path fields line
		// up in one column whatever width the direct label has.
		ourLayout.addConstraint("directpath", AttributeType.LEFT, new AttributeConstraint("mas200Path", AttributeType.LEFT)); // NOTRANS
		ourLayout.addConstraint("directpath", AttributeType.RIGHT, new AttributeConstraint("directBrowseButton", AttributeType.LEFT, -5)); // NOTRANS
		ourLayout.addConstraint("directpathdesc", AttributeType.LEFT, new AttributeConstraint("mas200pathdesc",	AttributeType.LEFT)); // NOTRANS
		ourLayout.addConstraint("directpathdesc", AttributeType.RIGHT, new AttributeConstraint("directpath", AttributeType.RIGHT)); // NOTRANS
		ourLayout.addConstraint("directpathdesc", AttributeType.TOP, new AttributeConstraint("directpath", AttributeType.BOTTOM,	5)); // NOTRANS
		ourLayout.addConstraint("directBrowseButton", AttributeType.TOP, new AttributeConstraint("directpath", AttributeType.TOP, -2)); // NOTRANS
		ourLayout.addConstraint("directBrowseButton", AttributeType.RIGHT, new AttributeConstraint("_container", AttributeType.RIGHT,	-10)); // NOTRANS
		// A component tied to one of its own edges gets a fixed size: here the browse button is
		// 100 pixels wide, pinned 10 pixels from the right.
		ourLayout.addConstraint("directBrowseButton", AttributeType.LEFT, new AttributeConstraint("directBrowseButton", AttributeType.RIGHT,	-100)); // NOTRANS
		ourLayout.addConstraint("m200label", AttributeType.TOP, new AttributeConstraint("directpathdesc", AttributeType.BOTTOM, 15)); // NOTRANS
		ourLayout.addConstraint("m200label", AttributeType.LEFT, new AttributeConstraint("_container", AttributeType.LEFT, 10)); // NOTRANS
		ourLayout.addConstraint("mas200Path", AttributeType.TOP, new AttributeConstraint("m200label", AttributeType.TOP)); // NOTRANS
		// The remote path starts 10 pixels after its radio button and ends 5 pixels before the
		// port label, so it takes up whatever width is left.
		ourLayout.addConstraint("mas200Path", AttributeType.LEFT, new AttributeConstraint("m200label", AttributeType.RIGHT, 10)); // NOTRANS
		ourLayout.addConstraint("mas200Path", AttributeType.RIGHT, new AttributeConstraint("mas200PortLabel", AttributeType.LEFT, -5)); // NOTRANS
		ourLayout.addConstraint("mas200Port", AttributeType.TOP, new AttributeConstraint("m200label", AttributeType.TOP)); // NOTRANS
		ourLayout.addConstraint("mas200Port", AttributeType.RIGHT, new AttributeConstraint("_container", AttributeType.RIGHT,	-10)); // NOTRANS
		// Port fields are 70 pixels wide against the right margin, and each port label begins 30
		// pixels to the left of its field.
		ourLayout.addConstraint("mas200Port", AttributeType.LEFT, new AttributeConstraint("mas200Port", AttributeType.RIGHT,	-70)); // NOTRANS
		ourLayout.addConstraint("mas200PortLabel", AttributeType.TOP, new AttributeConstraint("m200label", AttributeType.TOP, 2)); // NOTRANS
		ourLayout.addConstraint("mas200PortLabel", AttributeType.LEFT, new AttributeConstraint("mas200Port", AttributeType.LEFT, -30)); // NOTRANS
		ourLayout.addConstraint("mas200pathdesc", AttributeType.LEFT, new AttributeConstraint("mas200Path", AttributeType.LEFT)); // NOTRANS
		ourLayout.addConstraint("mas200pathdesc", AttributeType.RIGHT, new AttributeConstraint("mas200Path", AttributeType.RIGHT)); // NOTRANS
		ourLayout.addConstraint("mas200pathdesc", AttributeType.TOP, new AttributeConstraint("mas200Path", AttributeType.BOTTOM,	5)); // NOTRANS
		ourLayout.addConstraint("internetlabel", AttributeType.TOP, new AttributeConstraint("mas200pathdesc", AttributeType.BOTTOM, 15)); // NOTRANS
		ourLayout.addConstraint("internetlabel", AttributeType.LEFT, new AttributeConstraint("_container", AttributeType.LEFT, 10)); // NOTRANS
		ourLayout.addConstraint("internetPath", AttributeType.TOP, new AttributeConstraint("internetlabel", AttributeType.TOP)); // NOTRANS
		ourLayout.addConstraint("internetPath", AttributeType.LEFT, new AttributeConstraint("internetlabel", AttributeType.RIGHT, 10)); // NOTRANS
		ourLayout.addConstraint("internetPath", AttributeType.RIGHT, new AttributeConstraint("internetPortLabel", AttributeType.LEFT, -5)); // NOTRANS
		ourLayout.addConstraint("internetPort", AttributeType.TOP, new AttributeConstraint("internetlabel", AttributeType.TOP)); // NOTRANS
		ourLayout.addConstraint("internetPort", AttributeType.RIGHT, new AttributeConstraint("_container", AttributeType.RIGHT,	-10)); // NOTRANS
		ourLayout.addConstraint("internetPort", AttributeType.LEFT, new AttributeConstraint("internetPort", AttributeType.RIGHT,	-70)); // NOTRANS
		ourLayout.addConstraint("internetPortLabel", AttributeType.TOP, new AttributeConstraint("internetlabel", AttributeType.TOP, 2)); // NOTRANS
		ourLayout.addConstraint("internetPortLabel", AttributeType.LEFT, new AttributeConstraint("internetPort", AttributeType.LEFT,	-30)); // NOTRANS
		ourLayout.addConstraint("internetpathdesc", AttributeType.LEFT, new AttributeConstraint("mas200pathdesc",	AttributeType.LEFT)); // NOTRANS
		ourLayout.addConstraint("internetpathdesc", AttributeType.RIGHT, new AttributeConstraint("internetPath", AttributeType.RIGHT)); // NOTRANS
		ourLayout.addConstraint("internetpathdesc", AttributeType.TOP, new AttributeConstraint("internetPath", AttributeType.BOTTOM,	5)); // NOTRANS
		ourLayout.addConstraint("startupviewdesc", AttributeType.TOP, new AttributeConstraint("internetpathdesc", AttributeType.BOTTOM, 15)); // NOTRANS
		ourLayout.addConstraint("startupviewdesc", AttributeType.LEFT, new AttributeConstraint("mas200pathdesc", AttributeType.LEFT)); // NOTRANS
		ourLayout.addConstraint("startupviewdesc", AttributeType.RIGHT, new AttributeConstraint("mas200pathdesc", AttributeType.RIGHT)); // NOTRANS
		ourLayout.addConstraint("startupviewlabel", AttributeType.TOP, new AttributeConstraint("internetpathdesc", AttributeType.BOTTOM, 15)); // NOTRANS
		ourLayout.addConstraint("startupviewlabel", AttributeType.LEFT, new AttributeConstraint("_container", AttributeType.LEFT, 30)); // NOTRANS
		ourLayout.addConstraint("startupcombobox", AttributeType.LEFT, new AttributeConstraint("_container", AttributeType.LEFT, 10)); // NOTRANS
		// The combo box and the retain checkbox are each 100 pixels wide from the 10-pixel left
		// margin.
		ourLayout.addConstraint("startupcombobox", AttributeType.RIGHT, new AttributeConstraint("startupcombobox", AttributeType.LEFT, 100)); // NOTRANS
		ourLayout.addConstraint("startupcombobox", AttributeType.TOP, new AttributeConstraint("startupviewlabel", AttributeType.TOP)); // NOTRANS
		ourLayout.addConstraint("retaindesc", AttributeType.TOP, new AttributeConstraint("startupviewdesc", AttributeType.BOTTOM, 15)); // NOTRANS
		ourLayout.addConstraint("retaindesc", AttributeType.LEFT, new AttributeConstraint("mas200pathdesc", AttributeType.LEFT)); // NOTRANS
		ourLayout.addConstraint("retaindesc", AttributeType.RIGHT, new AttributeConstraint("mas200pathdesc", AttributeType.RIGHT)); // NOTRANS
		ourLayout.addConstraint("retaincheckbox", AttributeType.LEFT, new AttributeConstraint("_container", AttributeType.LEFT,	10)); // NOTRANS
		ourLayout.addConstraint("retaincheckbox", AttributeType.RIGHT, new AttributeConstraint("retaincheckbox", AttributeType.LEFT,	100)); // NOTRANS
		ourLayout.addConstraint("retaincheckbox", AttributeType.TOP, new AttributeConstraint("retaindesc", AttributeType.TOP)); // NOTRANS
		// OK and Cancel are each 75 pixels wide and 20 pixels above the bottom; OK's right edge is
		// 1 pixel left of Cancel's left edge.
		ourLayout.addConstraint("ok", AttributeType.RIGHT, new AttributeConstraint("cancel", AttributeType.LEFT, -1)); // NOTRANS
		ourLayout.addConstraint("ok", AttributeType.LEFT, new AttributeConstraint("ok", AttributeType.RIGHT, -75)); // NOTRANS
		ourLayout.addConstraint("ok", AttributeType.BOTTOM, new AttributeConstraint("_container", AttributeType.BOTTOM, -20)); // NOTRANS
		ourLayout.addConstraint("cancel", AttributeType.RIGHT, new AttributeConstraint("_container", AttributeType.RIGHT,	-10)); // NOTRANS
		ourLayout.addConstraint("cancel", AttributeType.LEFT, new AttributeConstraint("cancel", AttributeType.RIGHT, -75)); // NOTRANS
		ourLayout.addConstraint("cancel", AttributeType.BOTTOM, new AttributeConstraint("_container", AttributeType.BOTTOM,	-20)); // NOTRANS

		// Icon
		// Load the Timekeeper Logo
		tkIcon = new JLabel(FileUtils.createImageIcon(
						"images/TimekeeperLogo.png", "timekeeper")); // NOTRANS
		// The constraint name "tkIcon" ties this label to the logo constraints above.
		getContentPane().add(tkIcon, "tkIcon"); // NOTRANS
		tkIcon.setVisible(true);

		// Description
		jta = new JTextArea();
		jta.setEditable(false);
		getContentPane().add(jta, "jta"); // NOTRANS
		jta.setVisible(true);

		// MAS 90 direct connection
		directPath = new JTextField();
		// The direct radio button, its description, the browse button and their listeners exist
		// only when Jvkio is supported; otherwise directRadio and browse stay null and later code
		// checks for that.
		if (DatabaseBroker.isJvkioSupported()) {
			// The key is looked up, and the text found is then looked up again as a key.
			directRadio = new JRadioButton(tkRes.getString(tkRes
					.getString("MAS 90 location")));
			getContentPane().add(directRadio, "directlabel"); // NOTRANS

			// Description
			JTextArea t1 = getTextArea(PreferencesDialog.MAS90);
			getContentPane().add(t1, "directpathdesc"); // NOTRANS

			// MAS 90 Path and browse button
			directPath.setEnabled(false);
			getContentPane().add(directPath, "directpath"); // NOTRANS

			Icon folder = FileUtils.createImageIcon("images/folder.gif"); // NOTRANS
			if (folder != null) {
				// The button gets the folder icon only if the image loaded; otherwise it shows
				// just the text.
				browse = new JButton(tkRes.getString("Locate"), folder);
			} else {
				browse = new JButton(tkRes.getString("Locate"));
			}
			browse.setEnabled(false);
			getContentPane().add(browse, "directBrowseButton"); // NOTRANS
			browse.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Only directories can be chosen, and the chooser starts at the path already
					// in the text field.
					JFileChooser fc = new JFileChooser();
					fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					fc.setSelectedFile(new File(directPath.getText()));
					int returnVal = fc.showOpenDialog(PreferencesDialog.this);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						// The stored path ends in the system's separator, matching what
						// saveSettings enforces.
						String filePath = fc.getSelectedFile().getPath()
								+ File.separator;
						boolean mas90Exists = false;
						try {
							// The chosen folder is accepted only if it holds
							// MAS_SYSTEM/SY_SYSTEM.M4T. A SecurityException while checking counts
							// as not found and leads to the invalid-directory message.
							File checkFile = new File(
									filePath
											+ "MAS_SYSTEM" + File.separator + "SY_SYSTEM.M4T");
							if (checkFile.exists()) {
								mas90Exists = true;
							}
						} catch (SecurityException se) {
							se.printStackTrace();
						}
						if (mas90Exists) {
							// Only a folder that passed the check replaces the field text; after a
							// rejected choice the field keeps its old value.
							directPath.setText(filePath);
						} else {
							UIUtils.showMsg(tkRes.getString(
									"Invalid directory. Please select a MAS 90 directory."));
						}
					}
				}
			});
			// Choosing the direct mode enables its path field and, only when launched from the
			// JAR, the browse button.
			directRadio.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					enableTextField(directRadio);
				}
			});
		}
		// MAS 200
		remoteRadio = new JRadioButton(tkRes.getString("MAS 200 location"));
		getContentPane().add(remoteRadio, "m200label"); // NOTRANS
		// MAS 200 Description
		JTextArea t2 = getTextArea(PreferencesDialog.MAS200);
		getContentPane().add(t2, "mas200pathdesc"); // NOTRANS

		// MAS 200 URL and port
		remotePath = new JTextField();
		remotePath.setEnabled(false);
		getContentPane().add(remotePath, "mas200Path"); // NOTRANS
		getContentPane().add(new JLabel(tkRes.getString("Port")), "mas200PortLabel"); // NOTRANS
		remotePort = new JFormattedTextField();
		remotePort.setEnabled(false);
		getContentPane().add(remotePort, "mas200Port"); // NOTRANS
		// Both port fields use the numeric formatter with pattern "####0" and start with the value
		// 0, which loadSettings then replaces with the stored port text.
		remotePort.setFormatterFactory(new DefaultFormatterFactory(new NumericFieldFormatter("####0"))); // NO VISIBLE STRING
		remotePort.setHorizontalAlignment(JFormattedTextField.RIGHT);
		remotePort.setValue(new Double(0));
		remoteRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableTextField(remoteRadio);
			}
		});

		// Internet
		internetRadio = new JRadioButton(tkRes
				.getString("Internet location"));
		getContentPane().add(internetRadio, "internetlabel"); // NOTRANS
		// Internet Description
		JTextArea t3 = getTextArea(PreferencesDialog.INTERNET);
		getContentPane().add(t3, "internetpathdesc"); // NOTRANS
		// Internet URL and Port
		internetPath = new JTextField();
		internetPath.setEnabled(false);
		getContentPane().add(internetPath, "internetPath"); // NOTRANS
		getContentPane().add(new JLabel(tkRes.getString("Port")),
				"internetPortLabel"); // NOTRANS
		internetPort = new JFormattedTextField();
		internetPort.setEnabled(false);
		getContentPane().add(internetPort, "internetPort"); // NOTRANS
		internetPort.setFormatterFactory(new DefaultFormatterFactory(		
						new NumericFieldFormatter("####0"))); // NO VISIBLE STRING
		internetPort.setHorizontalAlignment(JFormattedTextField.RIGHT);
		internetPort.setValue(new Double(0));
		internetRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableTextField(internetRadio);
			}
		});

		// Group the Radio Buttons
		ButtonGroup group = new ButtonGroup();
		group.add(directRadio);
		group.add(remoteRadio);
		group.add(internetRadio);

		ok = new JButton("OK");
		getContentPane().add(ok, "ok"); // NOTRANS
		ok.setMnemonic(KeyEvent.VK_O);
		ok.addActionListener(this);
		cancel = new JButton("Cancel");
		getContentPane().add(cancel, "cancel"); // NOTRANS
		cancel.setMnemonic(KeyEvent.VK_C);
		cancel.addActionListener(this);

		// Escape is caught when either the form itself or the Cancel button has the keyboard
		// focus.
		addKeyListener(this);
		cancel.addKeyListener(this);
		
		//Startup View
		getContentPane().add(getTextArea(PreferencesDialog.STARTUP), "startupviewdesc");
		String[] options = new String[] { tkRes.getString("Detail"), tkRes.getString("Summary") };
		startupCB = new JComboBox(options);
		getContentPane().add(startupCB, "startupcombobox"); //NOTRANS
		// Index 0 stands for DETAIL and index 1 for SUMMARY; saveSettings maps the index back in
		// the same order, so the two places must change together.
		if(TimekeeperPreferences.getStartupPanel() == StartupPanel.DETAIL) {
			startupCB.setSelectedIndex(0);
		} else {
			startupCB.setSelectedIndex(1);			
		}
		
		//Retain
		getContentPane().add(getTextArea(PreferencesDialog.RETAIN), "retaindesc");
		retainCB = new JCheckBox(tkRes.getString("Retain Info"));
		getContentPane().add(retainCB, "retaincheckbox"); //NOTRANS
		// The box is ticked only when the stored text is "true" in any letter case, so "TRUE"
		// ticks it while "yes" does not.
		if(TimekeeperPreferences.getProperty("retain_info").equalsIgnoreCase("true")) {
			retainCB.setSelected(true);
		} else {
			retainCB.setSelected(false);
		}
		
		// Enter in the form acts as a click on OK.
		getRootPane().setDefaultButton(ok);

		// Loading must come after every field and radio button exists, since loadSettings writes
		// into them and selects a radio button.
		loadSettings();
		// Outside a JAR launch every connection field is read-only and every mode button is
		// disabled, so only the startup view and retain options can change.
		if (!Timekeeper.launchedViaJAR) {
			directPath.setEditable(false);
			remotePath.setEditable(false);
			internetPath.setEditable(false);
			remotePort.setEditable(false);
			internetPort.setEditable(false);
			// The direct controls only exist when Jvkio is supported
			if (directRadio != null) {
				directRadio.setEnabled(false);
			}
			remoteRadio.setEnabled(false);
			internetRadio.setEnabled(false);
			if (browse != null) {
				browse.setEnabled(false);
			}
		}
		// A JNLP launch locks the remote and internet settings, but the direct controls keep the
		// state set above.
		if (Timekeeper.launchedViaJNLP) {
			remoteRadio.setEnabled(false);
			remotePath.setEditable(false);
			remotePort.setEditable(false);
			internetRadio.setEnabled(false);
			internetPath.setEditable(false);
			internetPort.setEditable(false);
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see ActionListener#actionPerformed(ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		// The dialog closes only when saveSettings returns true; after a failed test it stays open
		// so the user can correct the settings or cancel.
		if (e.getSource() == ok) {
			if (saveSettings()) {
				exitOK = true;
				setVisible(false);
				owner.dispose();
			}
		}
		// For example, if the dialog opened in remote mode and an internet test failed, the mode
		// is now NOT_SET and the internet properties hold the new values; Cancel writes back all
		// eleven snapshot values, sets remote mode again and runs the connection test again.
		if (e.getSource() == cancel) {
			exitOK = false;
			// Only a failed test leaves another mode; the connection is then rebuilt as it was.
			if (dbBroker.getMode() != foundMode) {
				for (int i = 0; i < SETTINGS.length; i++)
					TimekeeperPreferences.setProperty(SETTINGS[i], foundSettings[i]);
				dbBroker.setMode(foundMode);
				Timekeeper.testDatabaseConnection();
			}
			// Hiding this never-shown window has no visible effect; disposing the owner is what
			// closes the modal dialog and returns control to showDialog.
			setVisible(false);
			owner.dispose();
		}
	}

	/**
	 * Creates a read-only, word-wrapping text area showing the given text.
	 */
	public JTextArea getTextArea(String text) {
		// Each description gets its own new area, so the same text area is never added to the
		// container twice.
		JTextArea t1 = new JTextArea(); 
		t1.setText(text);
		t1.setLineWrap(true);
		t1.setWrapStyleWord(true);
		// A null background and font make the area use its parent's colour and font, so the text
		// looks like a label and not like an input box.
		t1.setBackground(null);
		t1.setEditable(false);
		// Two rows set the preferred height; longer text wraps at word boundaries within the width
		// set by the constraints.
		t1.setRows(2);		
		t1.setFont(null);		
		t1.setEditable(false);
		return t1;
	}	

	/**
	 * (non-Javadoc)
	 * 
	 * @see KeyListener#keyPressed(KeyEvent)
	 */
	public void keyPressed(KeyEvent ke) {
		// Every key other than Escape is ignored.
		if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
			// Escape answers as Cancel, which closes the shown dialog.
			cancel.doClick();
			return;
		}
	}

	/**
	 * Enables the Text boxes and the browse button based on the users database choice.
	 * 
	 * @param button
	 *            The button to use as a reference.
	 */
	private void enableTextField(JRadioButton button) {
		// This method only enables controls; it never disables the fields of a mode that was
		// chosen before.
		if (button == internetRadio) {
			internetPath.setEnabled(true);
			internetPort.setEnabled(true);
		}
		// When the direct button is the one chosen, browse exists, since both are created only
		// under Jvkio support.
		if (button == directRadio) {
			directPath.setEnabled(true);
			if (Timekeeper.launchedViaJAR) {
				browse.setEnabled(true);
			} else {
				browse.setEnabled(false);
			}
		} else {
			// When Jvkio is not supported, browse is null, so it is touched only under this check.
			if (DatabaseBroker.isJvkioSupported()) {
				browse.setEnabled(false);
			}
		}
		if (button == remoteRadio) {
			remotePath.setEnabled(true);
			remotePort.setEnabled(true);
		}
	}

	/**
	 * Store the chosen connection settings in TimekeeperPreferences and test the connection.
	 * If it succeeds, save the preferences.
	 */
	private boolean saveSettings() {
		// The mode is reset first, so with no radio button selected the test runs with NOT_SET.
		dbBroker.setMode(DatabaseBroker.DatabaseMode.NOT_SET);
		try {
			// Each mode writes only its own URL and port and blanks its user and password; the
			// stored values of the other modes stay unchanged.
			if (directRadio != null && directRadio.isSelected()) {
				dbBroker.setMode(DatabaseBroker.DatabaseMode.MODE_DIRECT);
				String path = directPath.getText();
				// Makes the path end with the system's separator, so "/srv/mas90" becomes
				// "/srv/mas90/". An empty path stays empty, because lastIndexOf returns -1 and
				// length() - 1 is also -1.
				if (path.lastIndexOf(File.separator) != path.length() - 1) {
					path = path + File.separator;
				}
				directPath.setText(path);
				TimekeeperPreferences.setProperty("direct_url", path); //NON-NLS-1
				TimekeeperPreferences.setProperty("direct_user", ""); //NON-NLS-1
				TimekeeperPreferences.setProperty("direct_password", ""); //NON-NLS-1
			}
			// For example, choosing remote with host "db.local" and port text "8080" stores
			// remote_url "db.local" and remote_port "8080", and sets the mode to MODE_REMOTE.
			if (remoteRadio != null && remoteRadio.isSelected()) {
				dbBroker.setMode(DatabaseBroker.DatabaseMode.MODE_REMOTE);
				TimekeeperPreferences.setProperty("remote_url", remotePath.getText());
				TimekeeperPreferences.setProperty("remote_port", remotePort.getText());
				TimekeeperPreferences.setProperty("remote_user", ""); //NON-NLS-1
				TimekeeperPreferences.setProperty("remote_password", ""); //NON-NLS-1
			}
			if (internetRadio != null && internetRadio.isSelected()) {
				dbBroker.setMode(DatabaseBroker.DatabaseMode.MODE_INTERNET);
				TimekeeperPreferences.setProperty("internet_url", internetPath.getText());
				TimekeeperPreferences.setProperty("internet_port", internetPort.getText());
				TimekeeperPreferences.setProperty("internet_user", ""); //NON-NLS-1
				TimekeeperPreferences.setProperty("internet_password", ""); //NON-NLS-1
			}
		} catch (Exception e1) {
			// An exception while writing properties is only printed, and the connection test below
			// still runs with whatever mode was set.
			e1.printStackTrace();
		}

		// The connection test takes no arguments and runs after the mode and properties have been
		// set. If it fails, the message is shown, the mode goes back to NOT_SET and nothing is
		// saved to disk.
		if (!Timekeeper.testDatabaseConnection()) {
			String msg = tkRes.getString("Error connecting to the Database.") + "\n" 
				+ tkRes.getString("Please correct your setting.");
			UIUtils.showMsg(msg, "Timekeeper"); // NON-NLS-1
			dbBroker.setMode(DatabaseBroker.DatabaseMode.NOT_SET);
			return false;
		}
		// Only after a successful test are the mode name, startup view and retain flag recorded,
		// and all properties are then saved together.
		TimekeeperPreferences.setProperty("last_connection", dbBroker.getMode().toString());
		StartupPanel startup;
		// Index 0 gives DETAIL and any other index gives SUMMARY, matching how the constructor
		// selected the entry.
		if(startupCB.getSelectedIndex() == 0) {
			startup = StartupPanel.DETAIL;
		} else {
			startup = StartupPanel.SUMMARY;
		}
		TimekeeperPreferences.setProperty("startup_panel", startup.toString());
		TimekeeperPreferences.setProperty("retain_info", Boolean.toString(retainCB.isSelected()));
		// The running application's flag is updated at the same time as the stored property, so
		// both agree without a restart.
		Timekeeper.retainInfo = retainCB.isSelected();
		// The properties are saved before the UI is told about the change, so the stored file
		// already holds the new connection at that point.
		TimekeeperPreferences.saveProperties();
		if(tkui != null) {
			tkui.companyChanged();
		}		
		return true;
	}


	/**
	 * Load previously set preferences into the dialog.
	 */
	private void loadSettings() {	
		// Every stored path and port is shown, including those of modes that are not selected, so
		// switching the radio button reveals the earlier values.
		directPath.setText(TimekeeperPreferences.getProperty("direct_url"));
		remotePath.setText(TimekeeperPreferences.getProperty("remote_url"));
		remotePort.setText(TimekeeperPreferences.getProperty("remote_port"));
		internetPath.setText(TimekeeperPreferences.getProperty("internet_url"));
		internetPort.setText(TimekeeperPreferences.getProperty("internet_port"));
		// The radio button is chosen from the broker's current mode and its fields are enabled;
		// with NOT_SET no button is selected and every field stays disabled.
		if (dbBroker.getMode() == DatabaseBroker.DatabaseMode.MODE_DIRECT) {
			directRadio.setSelected(true);
			enableTextField(directRadio);
		}
		if (dbBroker.getMode() == DatabaseBroker.DatabaseMode.MODE_REMOTE) {
			remoteRadio.setSelected(true);
			enableTextField(remoteRadio);
		}
		if (dbBroker.getMode() == DatabaseBroker.DatabaseMode.MODE_INTERNET) {
			internetRadio.setSelected(true);
			enableTextField(internetRadio);
		}
	}

	/**
	 * Display the Preferences Dialog.
	 * 
	 * @param tkui
	 *            The owning TimekeeperUI.
	 * @return Whether the changes were actually saved.
	 */
	public static boolean showDialog(final TimekeeperUI tkui,
			DatabaseBroker broker) {
		// The modal dialog is owned by the main UI, so it blocks input to that UI while it is
		// open.
		JDialog jd = new JDialog(tkui, "Timekeeper Preferences", true);
		// Build the preferences content, then show it in the modal dialog
		PreferencesDialog d = new PreferencesDialog(jd, tkui, broker);
		// The bounds come from the 640 x 450 size set in the constructor; centring on tkui then
		// replaces their position.
		jd.setBounds(d.getBounds());
		jd.setLocationRelativeTo(tkui);
		// Moving the content pane carries along every component, together with its listeners and
		// layout constraints, so the buttons still call back into d.
		jd.setContentPane(d.getContentPane());
		// The window's close button answers as Cancel does.
		jd.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				d.cancel.doClick();
			}
		});
		// This call blocks, because the dialog is modal, until OK or Cancel disposes jd.
		jd.setVisible(true);
		// Returns true only if the last click was OK with a working connection; any Cancel, window
		// close or Escape leaves it false.
		return exitOK;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see KeyListener#keyTyped(KeyEvent)
	 */
	public void keyTyped(KeyEvent arg0) {
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see KeyListener#keyReleased(KeyEvent)
	 */
	public void keyReleased(KeyEvent arg0) {
	}
}
