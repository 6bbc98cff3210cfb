/*
 * The main window stacks a detail panel and a summary panel as cards of one CardLayout, switching
 * between them under one shared menu bar. createAndShowGUI loads help, builds the menu bar, moves
 * each panel's content pane into its card, then sizes, centres and syncs the offline state.
 * actionPerformed tests the event source against every item in turn. Most actions first ask the
 * detail panel to close if it is the visible card, and stop when it refuses. Company, employee,
 * mode and filter changes push both panels to reload or redisplay, and public filter strings hold
 * the current customer, project and activity filters.
 */
package com.galrotec.timekeeper.ui;

import com.galrotec.db.DatabaseBroker;
import com.galrotec.db.DatabaseException;
import com.galrotec.nomads.NOptions;
import com.galrotec.timekeeper.Timekeeper;
import com.galrotec.timekeeper.TimekeeperPreferences;
import com.galrotec.util.FileUtils;
import com.galrotec.util.UIUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.ResourceBundle;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.WindowConstants;

import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;
import java.util.logging.Level;

/**
 * Acts as its own listener for every menu item, both employee arrow buttons and the frame's window
 * events.
 */
public class TimekeeperUI extends JFrame implements ActionListener, WindowListener {
	private Toolkit toolkit = null;
	/**
	 * Passed on to both panels and to the dialogs opened from the menus.
	 */
	private DatabaseBroker dbBroker = null;
	private ResourceBundle tkResource = null;

	protected JPanel windows;			// Container that holds the main windows.
	private CardLayout windowsLayout; 	// Manages the main windows in the app.

	// Sub-panels that display individual windows.
	private DetailUI detailFrame;
	private SummaryUI summaryFrame;
	private Container detailPane;
	private Container summaryPane;
	/**
	 * Holds whichever of detailPane or summaryPane is the visible card; actionPerformed compares
	 * it by identity to decide whether the detail panel must approve leaving first.
	 */
	private Container currentFrame;

	// The menu bar is created once and shared by the sub panels.
	private JMenuBar menuBar;
	private JMenu fileMenu;
	private JMenu editMenu;
	private JMenu windowMenu;
	private JMenu helpMenu;
	private JMenuItem exitItem;
	private JMenuItem modeItem;
	/**
	 * modeItem and syncItem are built only when launched via JAR and not restricted, so they are
	 * null in every other launch.
	 */
	private JMenuItem syncItem;
	private JMenuItem companyItem;
	private JMenuItem userItem,emplItem;
	private JMenuItem devItem;
	private JMenuItem prefsItem;
	private JMenuItem memoItem;
	private JMenuItem budgetItem;
	private JMenuItem aboutItem,helpItem;
	private JMenuItem showTooltipsItem;

	//The customer,Project and activity Filter Menu Items:
	private JMenuItem custItem;
	private JMenuItem projItem;
	private JMenuItem actvItem;

	/**
	 * Arrow buttons sit at the right of the menu bar; they are shown only for a management user
	 * who is online.
	 */
	private JButton prevEmpl,nextEmpl;
	private JRadioButtonMenuItem summaryItem,detailItem;
	private HelpBroker tkHelpBroker;

	//The customer,Project and activity filter String for storing filter value:
	public String filterCust="",filterProj="",filterActv="";

	/**
	 * The broker and bundle are stored before createAndShowGUI runs because the panels and menu
	 * items read them while being built; the title bar needs the active employee's data.
	 */
	public TimekeeperUI(DatabaseBroker dbBroker,ResourceBundle tkResource) throws Exception {
		this.dbBroker = dbBroker;
		this.tkResource = tkResource;
		toolkit = Toolkit.getDefaultToolkit();
		createAndShowGUI();
		updateTitleBar();
	}

	/**
	 * Create the GUI.  For thread safety, this method should be
	 * invoked from the event dispatch thread.
	 */
	private void createAndShowGUI() throws Exception {
		// Grows to the larger width and height of the two panels so either card fits without
		// resizing.
		int width = 0, height = 0;

		// Find the help set.
		String helpHS = "help/timekeeperhelp/timekeeperhelp/hs/main.hs";

		// Help is loaded before createMenuBar so setupHelpMenu can see whether tkHelpBroker was
		// set; if loading fails the broker stays null and the Help item is disabled.
		ClassLoader cl = TimekeeperUI.class.getClassLoader();
		try {
			URL hsURL = HelpSet.findHelpSet(cl, helpHS);
			HelpSet hs = new HelpSet(null, hsURL);
			tkHelpBroker = hs.createHelpBroker();
			JRootPane rootpane=getRootPane();
			// Binds the help key on the root pane so pressing it anywhere in the frame opens the
			// main help window.
			tkHelpBroker.enableHelpKey(rootpane,"top", hs, "javax.help.MainWindow","Timekeeper Help");
		} catch( Exception ee ) {
			UIUtils.showMsg("Could not load Timekeeper help, help will not be available.", "Timekeeper");
			System.out.println("HelpSet " + helpHS + " was not loaded (" + ee.getMessage() + ").");
			if (Timekeeper.debugMode)
				ee.printStackTrace();
		}

		//Create the menu bar.
		createMenuBar();

		//Creating panels.
		Container pane = getContentPane();
		windows = new JPanel(new CardLayout());
		windowsLayout = (CardLayout)windows.getLayout();

		//Add the DETAIL panel.
		detailFrame = new DetailUI(this, dbBroker);
		detailFrame.setResourceBundle(tkResource);
		detailFrame.loadPanel();
		// Only the detail panel is told it opened at startup; the summary panel gets windowOpened
		// only when the user switches to it.
		detailFrame.windowOpened(null);
		detailPane = detailFrame.getContentPane();
		windows.add(detailPane, "DETAIL");
		width = Math.max(width, detailFrame.getWidth());
		height = Math.max(height, detailFrame.getHeight());

		//Add the SUMMARY panel.
		summaryFrame = new SummaryUI(this, dbBroker);
		summaryFrame.setResourceBundle(tkResource);
		summaryFrame.loadPanel();
		summaryPane = summaryFrame.getContentPane();
		// The summary content pane starts hidden; the CardLayout takes over its visibility once
		// cards are shown.
		summaryPane.setVisible(false);
		windows.add(summaryPane, "SUMMARY");
		width = Math.max(width, summaryFrame.getWidth());
		height = Math.max(height, summaryFrame.getHeight());

		//Finish setting up the application.
		Image icon=toolkit.getImage(getClass().getClassLoader().getResource("images/timekeeper.gif"));
		setIconImage(icon);
		setDefaultLookAndFeelDecorated(true);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// With panels of 600 by 400 the frame becomes 608 by 420; the frame is not resizable, so
		// this size is final.
		setSize(width + 8, height + 20);
		setResizable(false);
		addWindowListener(this);

		// Place the application in the center of the screen.
		Dimension screen = toolkit.getScreenSize();
		// Centring uses the panel size without the padding: on a 1920 by 1080 screen with width
		// 600 and height 400, x is 660 and y is 340.
		int x = (screen.width - width) / 2;
		int y = (screen.height - height) / 2;
		setLocation(x, y);

		setJMenuBar(menuBar);

		// Add the work area and show the initial panel.
		pane.add(windows, BorderLayout.CENTER);
		// The startup preference picks the first card; setupWindowMenu reads the same preference
		// to preselect the matching radio item.
		if (TimekeeperPreferences.getStartupPanel() == TimekeeperPreferences.StartupPanel.SUMMARY) {
			windowsLayout.show(windows, "SUMMARY");
			currentFrame = summaryPane;
		} else {
			windowsLayout.show(windows, "DETAIL");
			currentFrame = detailPane;
		}
		// Must run after both panels exist, since setModeOffline tells each panel the company
		// changed.
		setModeOffline(Timekeeper.modeOffline);
	}

	/**
	 * Creates the menu bar at the top of the screen.  This is shared (cleverly) by
	 * the Detail and Summary windows.
	 */
	public void createMenuBar() {
		menuBar = new JMenuBar();

		//Create the File Menu.
		setupFileMenu();
		fileMenu.add(exitItem);
		// Changing employee needs a management user who is online.
		emplItem.setEnabled(Timekeeper.managementUser && !Timekeeper.modeOffline);
		menuBar.add(fileMenu);

		//Create the Edit menu.
		setupEditMenu();
		menuBar.add(editMenu);

		//Setup the View menu.
		setupWindowMenu();
		menuBar.add(windowMenu);

		//Setup the Help menu.
		setupHelpMenu();
		menuBar.add(helpMenu);

		//Add the arrows to quickly swap between employees.
		prevEmpl = new JButton(FileUtils.createImageIcon("images/prev.gif"));
		prevEmpl.setToolTipText(tkResource.getString("Previous Employee"));
		// A preferred height of 0 lets the menu bar set the height while the width stays at 30
		// pixels.
		prevEmpl.setPreferredSize(new Dimension(30, 0));
		prevEmpl.setVisible(Timekeeper.managementUser && !Timekeeper.modeOffline);
		prevEmpl.addActionListener(this);
		nextEmpl = new JButton(FileUtils.createImageIcon("images/next.gif"));
		nextEmpl.setToolTipText(tkResource.getString("Next Employee"));
		nextEmpl.setPreferredSize(new Dimension(30, 0));
		nextEmpl.setVisible(Timekeeper.managementUser && !Timekeeper.modeOffline);
		nextEmpl.addActionListener(this);

		// Glue takes the spare width, pushing both arrow buttons to the right edge.
		menuBar.add(Box.createHorizontalGlue());
		menuBar.add(prevEmpl);
		menuBar.add(nextEmpl);
	}

	private void setupFileMenu() {
		fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);

		// The company, remote user, remote device, offline and sync items exist only when launched via JAR.
		// Otherwise they stay null.
		if (Timekeeper.launchedViaJAR) {
			companyItem = new JMenuItem(Timekeeper.tkResource.getString("Change Company"), KeyEvent.VK_C);
			companyItem.addActionListener(this);
			fileMenu.add(companyItem);
		}

		// The employee item is always created, unlike the JAR-only items around it, so emplItem is
		// never null.
		emplItem = new JMenuItem(Timekeeper.tkResource.getString("Change Employee"), KeyEvent.VK_E);
		emplItem.addActionListener(this);
		fileMenu.add(emplItem);

		if (Timekeeper.launchedViaJAR) {
			userItem = new JMenuItem(Timekeeper.tkResource.getString("Change Remote User"), KeyEvent.VK_U);
			userItem.addActionListener(this);
			fileMenu.add(userItem);
			devItem = new JMenuItem(Timekeeper.tkResource.getString("Remote Device"), KeyEvent.VK_D);
			devItem.addActionListener(this);
			fileMenu.add(devItem);
			if (!Timekeeper.restrictedJNLP) {
				fileMenu.addSeparator();
				modeItem = new JMenuItem(Timekeeper.tkResource.getString("Work Offline"), KeyEvent.VK_O);
				modeItem.addActionListener(this);
				fileMenu.add(modeItem);
				syncItem = new JMenuItem(Timekeeper.tkResource.getString("Synchronize"), KeyEvent.VK_S);
				syncItem.addActionListener(this);
				fileMenu.add(syncItem);
				// Synchronize stays hidden until setModeOffline shows it for offline mode.
				syncItem.setVisible(false);
			}
		}

		fileMenu.addSeparator();
		// exitItem is only created here; createMenuBar appends it to the File menu after this
		// method returns.
		exitItem = new JMenuItem(Timekeeper.tkResource.getString("Exit Timekeeper"), KeyEvent.VK_X);
		exitItem.addActionListener(this);
	}
	
	private void setupEditMenu() {
		editMenu = new JMenu("Edit");
		editMenu.setMnemonic(KeyEvent.VK_E);
		
		custItem=new JMenuItem(Timekeeper.tkResource.getString("Customer Filter"), KeyEvent.VK_C);
		custItem.addActionListener(this);
		editMenu.add(custItem);
		
		projItem=new JMenuItem(Timekeeper.tkResource.getString("Project Filter"), KeyEvent.VK_P);
		projItem.addActionListener(this);
		editMenu.add(projItem);
		
		actvItem=new JMenuItem(Timekeeper.tkResource.getString("Activity Filter"), KeyEvent.VK_A);
		actvItem.addActionListener(this);
		editMenu.add(actvItem);
		
		editMenu.addSeparator();
		
		
		prefsItem = new JMenuItem(Timekeeper.tkResource.getString("Preferences"), KeyEvent.VK_P);
		prefsItem.addActionListener(this);
		editMenu.add(prefsItem);
		// A restricted Web Start launch can open the menu but cannot use Preferences.
		prefsItem.setEnabled(!Timekeeper.restrictedJNLP);
	}

	private void setupWindowMenu() {
		windowMenu = new JMenu("View");
		windowMenu.setMnemonic(KeyEvent.VK_V);
		memoItem = new JMenuItem(Timekeeper.tkResource.getString("Customer Memos"), KeyEvent.VK_M);
		// Memo and budget items start disabled; getMemoItem and getBudgetItem hand them out so
		// their state can be changed elsewhere.
		memoItem.setEnabled(false);
		memoItem.addActionListener(this);
		windowMenu.add(memoItem);
		budgetItem = new JMenuItem(Timekeeper.tkResource.getString("Project History Summary"), KeyEvent.VK_B);
		budgetItem.setEnabled(false);
		budgetItem.addActionListener(this);
		windowMenu.add(budgetItem);
		windowMenu.addSeparator();

		// The group keeps exactly one of Detail and Summary selected, and actionPerformed
		// reselects Detail when leaving it is refused.
		ButtonGroup group = new ButtonGroup();
		detailItem = new JRadioButtonMenuItem(Timekeeper.tkResource.getString("Detail"));
		detailItem.setMnemonic(KeyEvent.VK_D);
		detailItem.addActionListener(this);
		group.add(detailItem);
		windowMenu.add(detailItem);
		summaryItem = new JRadioButtonMenuItem(Timekeeper.tkResource.getString("Summary"));
		summaryItem.setMnemonic(KeyEvent.VK_S);
		summaryItem.addActionListener(this);
		if (TimekeeperPreferences.getStartupPanel() == TimekeeperPreferences.StartupPanel.DETAIL)
			detailItem.setSelected(true);
		else
			summaryItem.setSelected(true);
		group.add(summaryItem);
		windowMenu.add(summaryItem);
		windowMenu.addSeparator();
		// Panels built from now on show the tooltips of their definitions.
		showTooltipsItem = new JCheckBoxMenuItem(Timekeeper.tkResource.getString("Show Tooltips"), NOptions.showTooltips);
		showTooltipsItem.addActionListener(this);
		windowMenu.add(showTooltipsItem);
	}

	private void setupHelpMenu() {
		helpMenu = new JMenu(Timekeeper.tkResource.getString("Help"));
		helpMenu.setMnemonic(KeyEvent.VK_H);
		helpItem = new JMenuItem("Timekeeper Help", KeyEvent.VK_H);
		helpMenu.add(helpItem);
		helpMenu.addSeparator();

		// Help opens through the help broker's own listener rather than through actionPerformed.
		if (tkHelpBroker != null)
			helpItem.addActionListener(new CSH.DisplayHelpFromSource(tkHelpBroker));
		else
			helpItem.setEnabled(false);

		aboutItem = new JMenuItem(Timekeeper.tkResource.getString("About Timekeeper"), KeyEvent.VK_A);
		aboutItem.addActionListener(this);
		helpMenu.add(aboutItem);
	}

	public void updateTitleBar() {
		try {
			// Drops the first four characters of the database name, so a value such as "abcdSales"
			// shows as "Sales"; a DatabaseException from the name lookup is printed and leaves the
			// old title.
			String title = "Timekeeper ("+ Timekeeper.m90Database.substring(4) + ") " + Timekeeper.activeEmployeeOptions.getColumnData("Name");
			if (Timekeeper.modeOffline)
				title += " - [Working Offline]";
			if (Timekeeper.launchedViaJNLP) {
				if (Timekeeper.restrictedJNLP)
					title += " - [Restricted Webstart]";
				else
					title += " - [Webstart]";
			}
			setTitle(title);
		} catch (DatabaseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the mode of the application, either online or offline. Does not
	 * change the mode or trigger a synchronization.
	 * @param isOffline - true if the application is now offline.
	 */
	public void setModeOffline(boolean isOffline) {
		// Online/offline toggling needs the same launch conditions that built syncItem, userItem
		// and modeItem in setupFileMenu, so every other launch skips this block entirely.
		if (Timekeeper.launchedViaJAR && !Timekeeper.restrictedJNLP) {
			syncItem.setVisible(isOffline); // Only visible while offline
			userItem.setVisible(!isOffline); // Not visible while offline
			modeItem.setText(isOffline ? Timekeeper.tkResource.getString("Work Online")
					: Timekeeper.tkResource.getString("Work Offline"));
			
			emplItem.setEnabled(Timekeeper.managementUser && !Timekeeper.modeOffline);
			prevEmpl.setVisible(Timekeeper.managementUser && !Timekeeper.modeOffline);
			nextEmpl.setVisible(Timekeeper.managementUser && !Timekeeper.modeOffline);
			
			// A mode change always returns to the logged-in employee, then reloads employee data
			// before the panels refresh and the title updates.
			Timekeeper.activeEmployee = Timekeeper.loggedInEmployee;
			try {
				Timekeeper.loadEmployeeInfo();
			} catch (DatabaseException e) {
				e.printStackTrace();
			}
			detailFrame.companyChanged();
			summaryFrame.companyChanged();
			updateTitleBar();
		}
	}

	/**
	 * The checks are separate ifs, not else-ifs, so each event is tested against every item. Items
	 * left null never match, because equals with a null argument is false. The pattern
	 * (currentFrame != detailPane) || detailFrame.attemptClose() calls attemptClose only when the
	 * detail card is visible, so the summary card never blocks an action.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource().equals(exitItem))
			if ((currentFrame != detailPane) || detailFrame.attemptClose())
				this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));

		if (ae.getSource().equals(companyItem))
			if ((currentFrame != detailPane) || detailFrame.attemptClose())
				if (Timekeeper.changeCompany(this)) {
					updateTitleBar();
					emplItem.setEnabled(Timekeeper.managementUser && !Timekeeper.modeOffline);
					prevEmpl.setVisible(Timekeeper.managementUser && !Timekeeper.modeOffline);
					nextEmpl.setVisible(Timekeeper.managementUser && !Timekeeper.modeOffline);
					companyChanged();
				}

		if (ae.getSource().equals(userItem))
			if ((currentFrame != detailPane) || detailFrame.attemptClose())
				if (Timekeeper.changeRemoteUser()) {
				updateTitleBar();
				emplItem.setEnabled(Timekeeper.managementUser && !Timekeeper.modeOffline);
				prevEmpl.setVisible(Timekeeper.managementUser && !Timekeeper.modeOffline);
				nextEmpl.setVisible(Timekeeper.managementUser && !Timekeeper.modeOffline);
				companyChanged();
			}

		if (ae.getSource().equals(emplItem))
			if ((currentFrame != detailPane) || detailFrame.attemptClose()) {
				// The dialog is driven in code: the employee lookup runs first, and accept is
				// applied only when it returns true.
				ChangeEmployeeDialog d = new ChangeEmployeeDialog(this, this.dbBroker, tkResource, null);
	
				if(d.lookupEMPLOYEE(null)) {
					d.onACCEPT(null);
				}
			}

		if (ae.getSource().equals(modeItem))
			if ((currentFrame != detailPane) || detailFrame.attemptClose())
				if (Timekeeper.changeOnlineMode(this, dbBroker))
					setModeOffline(Timekeeper.modeOffline);

		if (ae.getSource().equals(syncItem))
			if ((currentFrame != detailPane) || detailFrame.attemptClose()) {
				Timekeeper.manualSynchronize(this, dbBroker);
				companyChanged();
			}

		if (ae.getSource().equals(devItem))
			if ((currentFrame != detailPane) || detailFrame.attemptClose()) {
				// A saved device setting ends the process after the notice, so the user must log
				// in again.
				if (RemoteDeviceDialog.showDialog(this, dbBroker)) {
					UIUtils.showMsg("Timekeeper will shutdown. Please login again to use new settings.", "Remote Device", JOptionPane.INFORMATION_MESSAGE);
					Timekeeper.exit(0);
				}
			}
		
		if (ae.getSource().equals(custItem))
			if ((currentFrame != detailPane) || detailFrame.attemptClose()) {
				try {
					setCustomerFilter();
				} catch (DatabaseException e) {
					e.printStackTrace();
				}
			}
		
		if (ae.getSource().equals(projItem))
			if ((currentFrame != detailPane) || detailFrame.attemptClose()) {
				try {
					setProjectFilter();
				} catch (DatabaseException e) {
					e.printStackTrace();
				}
			}
		
		if (ae.getSource().equals(actvItem))
			if ((currentFrame != detailPane) || detailFrame.attemptClose()) {
				try {
					setActivityFilter();
				} catch (DatabaseException e) {
					e.printStackTrace();
				}
			}
		
		if (ae.getSource().equals(prefsItem))
			if ((currentFrame != detailPane) || detailFrame.attemptClose())
				changePreferences();
		
		// Memo and budget act only while the detail card is showing; from the summary card they do
		// nothing.
		if (ae.getSource().equals(memoItem))
			if (currentFrame == detailPane) {
				try {
					detailFrame.showCustomerMemoDialog();
				} catch (DatabaseException e) {
					e.printStackTrace();
				}
			}
		
		if (ae.getSource().equals(budgetItem))
			if (currentFrame == detailPane) {
				try {
					// A missing or invalid project code gets a message instead of the budget
					// dialog.
					if (detailFrame.hasValidProjetCode()) {
						detailFrame.showProjectBudgetDialog();
					} else {
						UIUtils.showMsg("Please select a valid project first.", "Timekeeper");
					}
				} catch (DatabaseException e) {
					e.printStackTrace();
				}
			}

		if (ae.getSource().equals(summaryItem))
			if (currentFrame != summaryPane) {
				// Switching to summary goes through attemptClose directly; if the detail panel
				// refuses, the Detail radio item is reselected so the menu matches the visible
				// card.
				if (detailFrame.attemptClose()) {
					windowsLayout.show(windows, "SUMMARY");
					summaryFrame.windowOpened(null);
					currentFrame = summaryPane;
				} else {
					detailItem.setSelected(true);
				}
			}

		if (ae.getSource().equals(detailItem))
			if (currentFrame != detailPane) {
				// Leaving the summary card needs no approval, so the detail card is shown and told
				// it opened.
				windowsLayout.show(windows, "DETAIL");
				detailFrame.windowOpened(null);
				currentFrame = detailPane;
			}

		if (ae.getSource().equals(showTooltipsItem)) {
			// Flips the shared option and makes the check mark match the new value.
			NOptions.showTooltips = !NOptions.showTooltips;
			showTooltipsItem.setSelected(NOptions.showTooltips);
		}

		if (ae.getSource().equals(aboutItem))
			AboutDialog.showDialog("Timekeeper", "images/TimekeeperLogo.png", this);

		if (ae.getSource().equals(prevEmpl))
			if ((currentFrame != detailPane) || detailFrame.attemptClose()) {
			// After moving to another employee, both panels reload and the title shows the new
			// name.
			Timekeeper.movePrevEmployee();
			companyChanged();
			updateTitleBar();
		}

		if (ae.getSource().equals(nextEmpl))
			if ((currentFrame != detailPane) || detailFrame.attemptClose()) {
			Timekeeper.moveNextEmployee();
			companyChanged();
			updateTitleBar();
		}
	}

	/**
	 * Shows the PreferencesDialog so the user can update application preferences.
	 */
	public void changePreferences() {
		// Any failure in the dialog, not only database errors, is shown in an error pane instead
		// of propagating to the event thread.
		try {
			PreferencesDialog.showDialog(this, dbBroker);
		} catch (Exception e) {
			JXErrorPane.showDialog(null, new ErrorInfo("Application Error", e.toString(), null, null, e, Level.SEVERE, null));
		}
	}

	/**
	 * The company has been changed, so update both summary and detail.
	 */
	public void companyChanged() {
		// Each panel's exception is caught together, so if the detail panel throws, the summary
		// panel is not refreshed.
		try {
			detailFrame.companyChanged();
			summaryFrame.companyChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * The dialog gets the current filter and returns the new one; the label shows the value, or
	 * the plain name when it is empty, and both panels redisplay.
	 */
	public void setCustomerFilter() throws DatabaseException{
		filterCust=FilterDialog.showDialog(this,dbBroker,Timekeeper.tkResource,"TK_Customer",filterCust);
		JMenuItem custItem=getCustItem();
		if(filterCust.length()==0){
			custItem.setText("Customer Filter");
		}
		else{
			custItem.setText("Customer Filter: "+filterCust);
		}
		summaryFrame.displayEntryList();
		detailFrame.displayEntryList();
	}
	
	
	/**
	 * Same flow as the customer filter, using the project table and filterProj.
	 */
	public void setProjectFilter() throws DatabaseException{
		filterProj=FilterDialog.showDialog(this,dbBroker,Timekeeper.tkResource,"TK_Project",filterProj);
		JMenuItem projItem=getProjItem();
		if(filterProj.length()==0){
			projItem.setText("Project Filter");
		}
		else{
			projItem.setText("Project Filter: "+filterProj);
		}
		summaryFrame.displayEntryList();
		detailFrame.displayEntryList();
	}
	
	
	/**
	 * Same flow again, using the activity table and filterActv.
	 */
	public void setActivityFilter() throws DatabaseException{
		filterActv=FilterDialog.showDialog(this,dbBroker,Timekeeper.tkResource,"TK_Activity",filterActv);
		JMenuItem ActvItem=getActvItem();
		if(filterActv.length()==0){
			ActvItem.setText("Activity Filter");
		}
		else{
			ActvItem.setText("Activity Filter: "+filterActv);
		}
		summaryFrame.displayEntryList();
		detailFrame.displayEntryList();
	}
	
	
	/* Handling: windowClosing */
	public void windowClosing(WindowEvent evt) {
		if (detailFrame.attemptClose())
			Timekeeper.exit(0);
	}
	
	public JMenuItem getMemoItem() {
		return memoItem;
	}
	
	public JMenuItem getBudgetItem() {
		return budgetItem;
	}
	
	/* Handling: windowClosed */
	public void windowClosed(WindowEvent evt) {}
	
	/* Handling: windowOpened */
	public void windowOpened(WindowEvent evt) {}
	
	/* Handling: windowIconified */
	public void windowIconified(WindowEvent evt) {}
	
	/* Handling: windowDeiconified */
	public void windowDeiconified(WindowEvent evt) {}
	
	/* Handling: windowActivated */
	public void windowActivated(WindowEvent evt) {}
	
	/* Handling: windowDeactivated */
	public void windowDeactivated(WindowEvent evt) {}

	public JMenuItem getActvItem() {
		return actvItem;
	}
	
	public JMenuItem getCustItem() {
		return custItem;
	}
	
	public JMenuItem getProjItem() {
		return projItem;
	}
}
