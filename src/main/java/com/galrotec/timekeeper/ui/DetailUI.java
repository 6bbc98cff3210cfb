/*
 * Drives a time-and-expense entry panel with two sides: a date range and filters that list the
 * active employee's detail records, and a form that edits the single Entry held in currentEntry.
 * loadPanel builds the panel, binds the named controls from controlMap and attaches formatters and
 * popup menus, and windowOpened then calls initEntry, loadEntryList and displayEntryList. Handlers
 * named after controls, such as onCUSTOMERCODE and lookupCUSTOMERCODE, push typed values into
 * currentEntry through setField and then refresh the form with setUIFields and checkEnabled. The
 * inEditMode and newEntry flags decide which groups and buttons are usable, and onACCEPT writes
 * one record per day of the chosen range before reloading the list.
 */
package com.galrotec.timekeeper.ui;

import com.galrotec.db.Criteria;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.db.DatabaseException;
import com.galrotec.db.Entity;
import com.galrotec.db.MetaData;
import com.galrotec.nomads.NButton;
import com.galrotec.nomads.NCheckBox;
import com.galrotec.nomads.NControl;
import com.galrotec.nomads.NDateField;
import com.galrotec.nomads.NDropBox;
import com.galrotec.nomads.NFontedText;
import com.galrotec.nomads.NListBox;
import com.galrotec.nomads.NMonthView;
import com.galrotec.nomads.NMultiLine;
import com.galrotec.nomads.NPanel;
import com.galrotec.nomads.util.NumericFieldFormatter;
import com.galrotec.nomads.util.TimeFieldFormatter;
import com.galrotec.timekeeper.Entry;
import com.galrotec.timekeeper.Timekeeper;
import com.galrotec.util.StringUtils;
import com.galrotec.util.UIUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.jdesktop.swingx.calendar.DateUtils;

public class DetailUI extends NPanel
{
	
	private TimekeeperUI tkui = null;
	/**
	 * Records fetched by the last loadEntryList for the active employee and date range;
	 * displayEntryList filters this cached list, so changing the type, billing or status filter
	 * needs no new query.
	 */
	private Vector<Entity> entryList = null;
	/**
	 * The one Entry reused for every entry shown or edited; initCurrentEntry creates it only when
	 * null, and selectENTRYLIST clears it and copies a list row into it rather than replacing it.
	 */
	private Entry currentEntry = null;
	private SimpleDateFormat defaultDateFormat = new SimpleDateFormat("MM/dd/yyyy");
	/**
	 * Produces fixed-width yyyyMMdd digit strings for the selection and WIP dates, which is why
	 * onSTARTDATE and onENDDATE can order dates with String.compareTo.
	 */
	private SimpleDateFormat m90Format = new SimpleDateFormat("yyyyMMdd");
	private NumericFieldFormatter unitsFormatter = null;
	private NumericFieldFormatter rateFormatter = null;
	private TimeFieldFormatter timeFormatter =  null;
	/**
	 * Turns a one-letter posting status into tooltip text; both P and U read as Posted.
	 */
	private HashMap<String, String> postingDesc = null;
	/**
	 * Recomputed by checkEnabled; false only for expense entries whose unit of measure is empty or
	 * NONE, and onACTIVITYCODE then moves focus to the billing rate instead of units.
	 */
	private boolean hasUOM = true;
	/**
	 * True while the form is being edited; setUIFields clears it for the time it writes control
	 * values and restores it afterwards, and actionPerformed does the same while refreshing
	 * amounts.
	 */
	private boolean inEditMode = false;
	/**
	 * True after initCurrentEntry and false once a list row is selected; it decides whether the
	 * recurring box shows and whether onACCEPT blanks EntryID so that each saved day becomes a new
	 * record.
	 */
	private boolean newEntry = true;
	private JMenuItem memoItem;
	private JMenuItem budgetItem;
	/**
	 * Label for the units field, also substituted for the word Units in required-field errors by
	 * setEntryFields.
	 */
	private String unitsDesc = "Hours";
	private boolean isClock = false;
	private NMonthView calendar = null;
	private NDateField sel_StartDate = null;
	private NDateField sel_EndDate = null;
	private NDropBox sel_Type = null;
	private NDropBox sel_BillingOption = null;
	private NDropBox sel_Status = null;
	private NListBox entryListBox = null;
	private NDateField wipDate = null;
	private NDropBox postingStatus = null;
	private NMultiLine customer = null;
	private NMultiLine customerName = null;
	private NMultiLine project = null;
	private NMultiLine projectDesc = null;
	private NMultiLine activity = null;
	private NMultiLine activityDesc = null;
	private NFontedText	ftUnits = null;
	private NDropBox billingOption = null;
	private NMultiLine units = null;
	private NMultiLine adjustedUnits = null;
	private NMultiLine billingRate = null;
	private NDropBox billingRateSource = null;
	private NMultiLine markupCode = null;
	private NMultiLine markupPercent = null;
	private NMultiLine markupAmount = null;
	private NCheckBox recurring = null;
	private NCheckBox approved = null;
	private NCheckBox reimbursable = null;
	private NButton cancelButton = null;
	private NButton editButton = null;
	private NDropBox totalsOption = null;
	private NMultiLine totalHrs = null;
	private NMultiLine totalAdj = null;
	private NMultiLine billableHrs = null;
	private NMultiLine noChargeHrs = null;
	private NMultiLine doNotBillHrs = null;
	private NMultiLine totalBillable = null;
	private NMultiLine totalNoCharge = null;
	private NMultiLine totalDoNotBill = null;
	private NMultiLine totalExp = null;
	private NMultiLine totalReimburse = null;
	private NMultiLine billableExp = null;
	private NMultiLine noChargeExp = null;
	private NMultiLine doNotBillExp = null;
	private JPopupMenu calendarPopup;
	private JMenuItem gotoToday;
	private JMenuItem postCycle;
	private JMenuItem allDates;
	private JPopupMenu approvalPopup;
	private JMenuItem approveAll;
	private JMenuItem unApproveAll;
	private ImageIcon approvedIcon;
	private ImageIcon unApprovedIcon;
	private ImageIcon holdIcon;
	private ImageIcon selectedIcon;
	private ImageIcon postedIcon;
	/**
	 * yyyyMMdd bounds of the listed range, read by loadEntryList; they are kept apart from the
	 * date fields because onSTARTDATE and onENDDATE reject a value before copying it here.
	 */
	private String selStartDate = "";
	private String selEndDate = "";
	/**
	 * Type filter: A passes every entry, T keeps only T entries and E keeps every entry whose type
	 * is not T.
	 */
	private String selType = "A";
	/**
	 * A passes every billing option; any other value must equal the entry's BillingOption exactly.
	 */
	private String selBillingOption = "A";
	/**
	 * Status filter for displayEntryList: A shows all, P shows both P and U, any other value must
	 * match exactly; the approve menu items act only under A or O.
	 */
	private String selStatus = "O";
	/**
	 * Both flags are read from tkOptions in initControls: ManagementApproval must be Y in any
	 * case, and SecondaryApproval must be a single C or S after upper-casing.
	 */
	private boolean managerApprovalRequired = false;
	private boolean secondApprovalRequired = false;
	
	
	
	/**
	 * Only stores collaborators and settings; the controls do not exist until loadPanel, so
	 * nothing here reads controlMap. dbBroker, panelName, iconFile and panelFont are fields of the
	 * NPanel base.
	 */
	public DetailUI( TimekeeperUI ownerFrame, DatabaseBroker broker )
	{
		
		tkui = ownerFrame;
		dbBroker = broker;
		panelName = "DDETAIL";
		iconFile = "images/timekeeper.gif";
		panelFont = new Font( "Microsoft Sans Serif", Font.PLAIN, 12 );
	
		// Both P and U map to the same Posted text, matching the P filter in displayEntryList,
		// which accepts either letter.
		postingDesc = new HashMap<String, String>();
		postingDesc.put( "O", "Open" );
		postingDesc.put( "H", "Hold" );
		postingDesc.put( "S", "Selected" );
		postingDesc.put( "P", "Posted" );
		postingDesc.put( "U", "Posted" );
		
		// Kept so checkEnabled can enable the owner frame's memo and budget menu items for the
		// current entry.
		memoItem = tkui.getMemoItem();
		budgetItem = tkui.getBudgetItem();
		
		// Each icon is loaded through the class loader of Timekeeper; a resource that is not found
		// leaves that icon null instead of throwing.
		URL tmpURL = Timekeeper.class.getClassLoader().getResource( "images/approved.png" );
		approvedIcon = tmpURL != null ? new ImageIcon( tmpURL ) : null;
		tmpURL = Timekeeper.class.getClassLoader().getResource( "images/unapproved.png" );
		unApprovedIcon = tmpURL != null ? new ImageIcon( tmpURL ) : null;
		tmpURL = Timekeeper.class.getClassLoader().getResource( "images/hold.png" );
		holdIcon = tmpURL != null ? new ImageIcon( tmpURL ) : null;
		tmpURL = Timekeeper.class.getClassLoader().getResource( "images/selected.png" );
		selectedIcon = tmpURL != null ? new ImageIcon( tmpURL ) : null;
		tmpURL = Timekeeper.class.getClassLoader().getResource( "images/posted.png" );
		postedIcon = tmpURL != null ? new ImageIcon( tmpURL ) : null;
		
	}
	
	
	
	// Show a message
	private static void msg( String sMsg, String sTitle )
	{
		JOptionPane.showMessageDialog( null, sMsg, sTitle, JOptionPane.ERROR_MESSAGE );
	}
	
	/**
	 * Writes to standard output rather than showing a dialog; displayEntryList calls it once for
	 * every expense row it lists.
	 */
	private static void msg( String sMsg )
	{
		System.out.println( sMsg );
	}

	
	
	/**
	 * Chooses the layout library name, with later matches taking precedence: TK_Entry.M4L, then
	 * TK_Entry.M4C if a table by that name exists under TK, then TK_Entry_<suffix>.M4C, where
	 * suffix is m90Database from its fifth character on, upper-cased. For an m90Database of
	 * MAS_ABC the last candidate is TK_Entry_ABC.M4C. Both load paths call it before the base
	 * class load.
	 */
	private void getLibraryFile()
	{
		
		libraryFile = "TK_Entry.M4L";
		String tmpLib = libraryFile.substring( 0, libraryFile.lastIndexOf( '.' ) ) + ".M4C";
		if ( dbBroker.tableExists( "TK", tmpLib ) )
		{
			libraryFile = tmpLib;
		}
		// Built from the current base name, so the result is the same whether or not the M4C step
		// above matched, since only the text before the last dot is kept.
		String compLib = libraryFile.substring( 0, libraryFile.lastIndexOf( '.' ) ) + "_" + Timekeeper.m90Database.substring( 4 ).toUpperCase() + ".M4C";
		if ( dbBroker.tableExists( "TK", compLib ) )
		{
			libraryFile = compLib;
		}
		
	}

	
	
	/**
	 * Order matters: bindControls needs the controls that super.loadPanel registered in
	 * controlMap, and setFormatters and initControls use the bound fields. Both date fields then
	 * start at today, and selStartDate and selEndDate are copied from them so the first list
	 * covers a single day.
	 */
	public void loadPanel() throws Exception
	{
		
		getLibraryFile();
		super.loadPanel();
		bindControls();
		setFormatters();
		initControls();
		
		Date tmpDate = new Date();
		sel_StartDate.setStringValue( m90Format.format( tmpDate ) );
		sel_EndDate.setStringValue( m90Format.format( tmpDate ) );
		selStartDate = sel_StartDate.getStringValue();
		selEndDate = sel_EndDate.getStringValue();
	
	}
	
	
	
	/**
	 * Same steps as loadPanel except that the date fields are not reset; initControls copies
	 * whatever the fields hold into selStartDate and selEndDate.
	 */
	public void reloadPanel() throws Exception
	{
		
		getLibraryFile();
		super.reloadPanel();
		bindControls();
		setFormatters();
		initControls();
	
	}
	

	
	/**
	 * Sets defaults, required flags and list styling, and builds the two popup menus whose items
	 * are routed to actionPerformed through this panel as listener.
	 */
	private void initControls() throws DatabaseException
	{
		
		initAll();

		totalsOption.setStringValue( "H" );
		selStartDate = sel_StartDate.getStringValue();
		selEndDate = sel_EndDate.getStringValue();
		// Index 1 of the status drop box is selected here, while selStatus starts as O;
		// onSEL_STATUS overwrites selStatus when the user changes the box.
		sel_Status.setSelectedIndex( 1 );
		adjustedUnits.setFieldFormatter( timeFormatter );
		wipDate.setRequired( true );
		customer.setRequired( true );
		// Project is required only when Timekeeper.projectRequired is set; onPROJECTCODE and
		// checkEnabled follow the same flag.
		project.setRequired( Timekeeper.projectRequired );
		activity.setRequired( true );
		units.setRequired( true );
		billingRate.setRequired( true );
		entryListBox.setAlternateRowHighlight( true );
		entryListBox.setShowGrid( false );
		entryListBox.setColumnControlVisible( true );
		entryListBox.setSelectionForeground( Timekeeper.SelectedForegroungColor );
		entryListBox.setSelectionBackground( Timekeeper.SelectedBackgroungColor );
		entryListBox.setAlternateRowBackground( Timekeeper.AlternateBackgroundColor );
		calendar.setDateToolTips( Timekeeper.holidays );

		calendarPopup = new JPopupMenu();
		gotoToday = new JMenuItem( "Goto Today" );
		gotoToday.addActionListener( this );
		calendarPopup.add(gotoToday);
		// The posting cycle item exists only when a cycle start is configured; otherwise postCycle
		// stays null and its branch in actionPerformed never matches an event source.
		if ( Timekeeper.postingCycleStart != null )
		{
			postCycle = new JMenuItem( "Select Posting Cycle" );
			postCycle.addActionListener( this );
			calendarPopup.add( postCycle );
		}
		allDates = new JMenuItem( "Select All Dates" );
		allDates.addActionListener( this );
		calendarPopup.add( allDates );
		// The popup is checked on both press and release because Swing reports the popup trigger
		// on different events depending on the platform.
		calendar.addMouseListener( new MouseAdapter()
		{
			public void mousePressed( MouseEvent e )
			{
				showPopup(e);
			}
			public void mouseReleased( MouseEvent e )
			{
				showPopup(e);
			}
			private void showPopup( MouseEvent e )
			{
				if (e.isPopupTrigger())
				{
					calendarPopup.show( e.getComponent(), e.getX(), e.getY() );
				}
			}
		});

		// getColumnData must return non-null for both options here, since equalsIgnoreCase and
		// toUpperCase are called on the results directly.
		managerApprovalRequired = ( Timekeeper.tkOptions.getColumnData( "ManagementApproval" ).equalsIgnoreCase( "Y" ) );
		// matches requires the whole string to be one character, so c or S qualify while CS or an
		// empty value do not.
		secondApprovalRequired = Timekeeper.tkOptions.getColumnData( "SecondaryApproval" ).toUpperCase().matches( "[CS]" );
		// The approve and unapprove menu is attached only for management users when manager
		// approval is on; otherwise approveAll and unApproveAll stay null and their
		// actionPerformed branches never run.
		if ( managerApprovalRequired && Timekeeper.managementUser )
		{
			approvalPopup = new JPopupMenu();
			approveAll = new JMenuItem( "Approve All" );
			approveAll.addActionListener( this );
			approvalPopup.add( approveAll );
			unApproveAll = new JMenuItem( "Unapprove All" );
			unApproveAll.addActionListener( this );
			approvalPopup.add( unApproveAll );
			entryListBox.addMouseListener( new MouseAdapter()
			{
				public void mousePressed( MouseEvent e )
				{
					showPopup(e);
				}
				public void mouseReleased( MouseEvent e )
				{
					showPopup(e);
				}
				private void showPopup( MouseEvent e )
				{
					if (e.isPopupTrigger())
					{
						approvalPopup.show( e.getComponent(), e.getX(), e.getY() );
					}
				}
			});

		}
		
		// Icons for the status filter values; a null icon from a missing resource is passed
		// through as is.
		sel_Status.setIcon( "O", unApprovedIcon );
		sel_Status.setIcon( "H", holdIcon );
		sel_Status.setIcon( "S", selectedIcon );
		sel_Status.setIcon( "P", postedIcon );
		
	}
	
	
	
	/**
	 * Looks up each control by its layout name and casts it; a name absent from the layout leaves
	 * the field null, and a control of another class throws ClassCastException. Runs after each
	 * base load so the fields point at the current controls.
	 */
	private void bindControls()
	{

		calendar = (NMonthView) controlMap.get( "CALENDAR" );
		sel_StartDate = (NDateField ) controlMap.get( "STARTDATE" );
		sel_EndDate = (NDateField ) controlMap.get( "ENDDATE" );
		sel_Type = (NDropBox ) controlMap.get( "SEL_TYPE" );
		sel_BillingOption = (NDropBox ) controlMap.get( "SEL_BILLINGOPTION" );
		sel_Status = (NDropBox ) controlMap.get( "SEL_STATUS" );
		entryListBox = (NListBox) controlMap.get( "ENTRYLIST" );
		wipDate = (NDateField ) controlMap.get( "WIPDATE" );
		postingStatus = (NDropBox ) controlMap.get( "POSTINGSTATUS" );
		customer = (NMultiLine) controlMap.get( "CUSTOMERCODE" );
		customerName = (NMultiLine) controlMap.get( "CUSTOMERNAME" );
		project = (NMultiLine) controlMap.get( "PROJECTCODE" );
		projectDesc = (NMultiLine) controlMap.get( "PROJECTDESCRIPTION" );
		activity = (NMultiLine) controlMap.get( "ACTIVITYCODE" );
		activityDesc = (NMultiLine) controlMap.get( "ACTIVITYDESCRIPTION" );
		ftUnits = (NFontedText) controlMap.get( "FT_UNITS" );
		billingOption = (NDropBox ) controlMap.get( "BILLINGOPTION" );
		units = (NMultiLine) controlMap.get( "UNITS" );
		adjustedUnits = (NMultiLine) controlMap.get( "ADJUSTEDUNITS" );
		billingRate = (NMultiLine) controlMap.get( "BILLINGRATE" );
		billingRateSource = (NDropBox ) controlMap.get( "BILLINGRATESOURCE" );
		markupCode = (NMultiLine) controlMap.get( "MARKUPCODE" );
		markupPercent = (NMultiLine) controlMap.get( "MARKUPPERCENT" );
		markupAmount = (NMultiLine) controlMap.get( "MARKUPAMOUNT" );
		recurring = (NCheckBox) controlMap.get( "RECURRING" );
		approved = (NCheckBox) controlMap.get( "APPROVED" );
		reimbursable = (NCheckBox) controlMap.get( "REIMBURSABLE" );
		cancelButton = (NButton) controlMap.get( "CANCEL" );
		editButton = (NButton) controlMap.get( "EDIT" );
		totalsOption = (NDropBox ) controlMap.get( "TOTALSOPTION" );
		totalHrs = (NMultiLine) controlMap.get( "TOTHRS" );
		totalAdj = (NMultiLine) controlMap.get( "TOTADJ" );
		billableHrs = (NMultiLine) controlMap.get( "BILLABLEHRS" );
		noChargeHrs = (NMultiLine) controlMap.get( "NOCHARGEHRS" );
		doNotBillHrs = (NMultiLine) controlMap.get( "DONOTBILLHRS" );
		totalBillable = (NMultiLine) controlMap.get( "TOTBILLABLE" );
		totalNoCharge = (NMultiLine) controlMap.get( "TOTNOCHARGE" );
		totalDoNotBill = (NMultiLine) controlMap.get( "TOTDONOTBILL" );
		totalExp = (NMultiLine) controlMap.get( "TOTEXP" );
		totalReimburse = (NMultiLine) controlMap.get( "TOTREIMBURSE" );
		billableExp = (NMultiLine) controlMap.get( "BILLABLEEXP" );
		noChargeExp = (NMultiLine) controlMap.get( "NOCHARGEEXP" );
		doNotBillExp = (NMultiLine) controlMap.get( "DONOTBILLEXP" );
		
	}
	
	
	
	/**
	 * Builds the number and time formatters from the masks in Timekeeper and applies them to the
	 * adjusted-units, totals and rate fields; the units field gets its formatter per entry type in
	 * checkEnabled.
	 */
	public void setFormatters()
	{
		
		unitsFormatter = new NumericFieldFormatter( Timekeeper.unitsFormatMask );
		rateFormatter = new NumericFieldFormatter( Timekeeper.rateFormatMask );
		// True when the time mask contains a colon.
		isClock = ( Timekeeper.timeFormatMask.indexOf( ":" ) != -1 );
		timeFormatter = new TimeFieldFormatter( Timekeeper.timeFormatMask );

		adjustedUnits.setFieldFormatter( timeFormatter );
		totalHrs.setFieldFormatter( timeFormatter );
		totalAdj.setFieldFormatter( timeFormatter );
		billableHrs.setFieldFormatter( timeFormatter );
		noChargeHrs.setFieldFormatter( timeFormatter );
		doNotBillHrs.setFieldFormatter( timeFormatter );

		billingRate.setFieldFormatter( rateFormatter );
		
	}
	
	
	
	/**
	 * Prepares a blank entry and the first list when the window opens; a DatabaseException is only
	 * printed, leaving the panel as far as it got.
	 */
	public void windowOpened( WindowEvent e )
	{

		try
		{
			initEntry();
			loadEntryList();
			displayEntryList();
		}
		catch ( DatabaseException e1 )
		{
			e1.printStackTrace();
		}
			
	}
	
	
	
	/**
	 * currentEntry is nulled first so initCurrentEntry builds a fresh Entry after pointing the
	 * broker at Timekeeper.m90Database, instead of reusing the previous object; the panel is then
	 * reloaded and the list requeried. Any exception is printed only.
	 */
	public void companyChanged()
	{
		
		try
		{
			currentEntry = null;
			reloadPanel();
			initEntry();
			loadEntryList();
			displayEntryList();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	
	}
	
	
	
	/**
	 * Refuses to close with a warning while inEditMode is set and allows it in every other state.
	 */
	public boolean attemptClose()
	{
		
		boolean retval = true;
		if ( inEditMode )
		{
			JOptionPane.showMessageDialog( tkui, "Entry is in progress.", "Timekeeper", JOptionPane.WARNING_MESSAGE );
			retval = false;
		}
		
		return retval;
		
	}
	
	
	
	/**
	 * Resets the form to a blank new entry in browse state, optionally carrying the customer and
	 * project over from the entry just handled.
	 */
	public void initEntry() throws DatabaseException
	{
		
		setAutoPerformActions( false );
		
		String tmpCust = null;
		String tmpProj = null;
		String tmpActv = null;
		// The codes are read before initCurrentEntry wipes the entry, and only when an entry
		// exists and retainInfo is on.
		if ( currentEntry != null )
		{
			if ( Timekeeper.retainInfo )
			{
				tmpCust = currentEntry.getField( "CustomerCode" );
				tmpProj = currentEntry.getField( "ProjectCode" );
				tmpActv = currentEntry.getField( "ActivityCode" );
			}
		}
		
		// True when a management user launched this way is working as an employee other than the
		// logged-in one; customer and project are then locked for the new entry.
		boolean subEntry = ( Timekeeper.managementUser && Timekeeper.launchedViaJAR && !( Timekeeper.activeEmployee.equalsIgnoreCase( Timekeeper.loggedInEmployee ) ) );
		// Groups are applied in order, so DETAIL, ALL_UDF, ACTIVITY and BUTTONENTRY end disabled
		// even if they are also members of ALL.
		setGroupEnabled( "ALL", true );
		setGroupEnabled( "DETAIL", false );
		setGroupEnabled( "ALL_UDF", false );
		setGroupEnabled( "ACTIVITY", false );
		setGroupEnabled( "BUTTONENTRY", false );
		if ( subEntry )
		{
			customer.setEnabled( false );
	 		project.setEnabled( false );
		}
		setGroupVisible( "BUTTONVIEW", false );
		setGroupVisible( "BUTTONENTRY", true );
		initCurrentEntry();
		// Carry-over happens only while inEditMode is still set: onACCEPT calls this during an
		// edit, whereas onCANCEL clears the flag first, so a cancel never retains codes.
		if ( inEditMode )
		{
			if ( tmpCust != null )
			{
				if ( tmpCust.length() > 0 )
				{
					currentEntry.setField( "CustomerCode", tmpCust, Timekeeper.activeLoadChildren );
					currentEntry.setField( "ProjectCode", tmpProj, Timekeeper.activeLoadChildren );
					setGroupEnabled( "ACTIVITY", true );
				}
			}
		}
		inEditMode = false;
		// The entry is put in edit mode before setUIFields and checkEnabled read its fields, while
		// the panel's own inEditMode is cleared just above.
		currentEntry.setEditMode ( true );
		setUIFields( currentEntry );
		checkEnabled();
		entryListBox.clearSelection();
		customer.requestFocus();
		setAutoPerformActions( true );

	}
	
	
	
	/**
	 * Recomputes what is visible and enabled from currentEntry, inEditMode, the logged-in user's
	 * options and the global posting flags; nearly every handler calls it after changing the
	 * entry. It expects getField and getColumnData to return non-null strings, since it calls
	 * length and equals on them.
	 */
	public void checkEnabled() throws DatabaseException
	{

		String tmpCust = currentEntry.getField( "CustomerCode" );
		String tmpProj = currentEntry.getField( "ProjectCode" );
		String tmpActv = currentEntry.getField( "ActivityCode" );
		String tmpReimbursed = currentEntry.getField( "ReimburseStatus" );
		String posting = currentEntry.getColumnData( "PostingStatus" );
		String approval1 = currentEntry.getColumnData( "ManagementApprovalCode" );
		String approval2 = currentEntry.getColumnData( "SecondaryApprovalCode" );
		
		// The recurring box only shows for a new entry being edited, as onACCEPT offers recurrence
		// only when newEntry is set.
		recurring.setVisible( ( newEntry && inEditMode ) );
		recurring.setEnabled( inEditMode );

		// Memo is allowed with a customer when postToAR or postToSO is set, or when postToT2 or
		// postToTB is set and a project is present or not required.
		boolean memoOK = false;
		if ( ( Timekeeper.postToAR || Timekeeper.postToSO ) && tmpCust.length() > 0 )
		{
			memoOK = true;
		}
		if ( ( Timekeeper.postToT2 || Timekeeper.postToTB ) && tmpCust.length() > 0 )
		{
			if (  Timekeeper.projectRequired ? ( tmpProj.length() > 0 ) : true  )
			{
				memoOK = true;
			}
		}
		memoItem.setEnabled( memoOK );
		budgetItem.setEnabled( (tmpCust.length() > 0) && (tmpProj.length() > 0) );
		
		// Detail fields and their user fields open only in edit mode and only after an activity
		// code is present.
		setGroupEnabled( "DETAIL", inEditMode && tmpActv.length() > 0  );
		setGroupEnabled( "UDF_TK_DETAIL", inEditMode && tmpActv.length() > 0  );

		String type = currentEntry.getColumnData( "Type" );
		if ( type.equals( "T" ) )
		{
			setGroupVisible( "EXPENSE", false );
			setGroupVisible( "ADJUSTED", true );
		}
		
		// H shows the hours totals, picking the CYCLE or NONCYCLE group by whether a posting cycle
		// is configured; any other value shows the expense totals. The opposite totals group is
		// hidden further down.
		String totalsOpt = totalsOption.getStringValue();
		if ( totalsOpt.equals( "H" ) )
		{
			setGroupVisible( "TOTHRS", true );
			setGroupVisible( "CYCLE", Timekeeper.postingCycleStart != null );
			setGroupVisible( "NONCYCLE", Timekeeper.postingCycleStart == null);
		}
		else
		{
			setGroupVisible( "TOTEXP", true );
			setGroupVisible( "CYCLE", false);
			setGroupVisible( "NONCYCLE", true);
		}

		// BillingRateAccess N or missing hides rates; M or O enables BILLRATEEDIT in edit mode.
		// For time entries the rate and adjusted units stay editable only with O, and a locked
		// rate blocks the rate field in every case. These per-field calls run after the group
		// call.
		String access = Timekeeper.loggedInEmployeeOptions.getColumnData( "BillingRateAccess" );
		setGroupVisible( "BILLRATEVIEW", access != null && !access.equals( "N" ) );
		setGroupEnabled( "BILLRATEEDIT", ( inEditMode && access != null && ( access.equals( "M" ) || access.equals( "O" ) ) ) );	
		if ( type.equals( "T" ) )
		{
			billingRate.setEnabled( inEditMode && access != null && access.equals( "O" ) && !currentEntry.isBillingRateLocked() );
			adjustedUnits.setEnabled( inEditMode && access != null && access.equals( "O" ) );
		}
		else
		{
			billingRate.setEnabled( inEditMode && !currentEntry.isBillingRateLocked() );
		}

		if ( totalsOpt.equals( "E" ) )
		{
			setGroupVisible( "TOTHRS", false );
		}
		else
		{
			setGroupVisible( "TOTEXP", false );
		}
		
		// The approved box is shown when either approval applies; this method only ever disables
		// it, for users who are not management or when manager approval is off, and for held
		// entries unless the user may override holds.
		boolean overideOnHold = Timekeeper.loggedInEmployeeOptions.getColumnData( "OverrideOnHoldWIP" ).equalsIgnoreCase( "Y" );			
		approved.setVisible( managerApprovalRequired || secondApprovalRequired );
		if ( !managerApprovalRequired || !Timekeeper.managementUser )
		{
			approved.setEnabled( false );
		}
		if ( posting.equalsIgnoreCase( "H" ) && !overideOnHold )
		{
			approved.setEnabled( false );
		}
		
		if ( !type.equals( "T" ) )
		{
			setGroupVisible( "EXPENSE", true );
			setGroupVisible( "ADJUSTED", false );
		}

		// Example: a reimbursable entry whose ReimburseStatus is O, for an employee whose
		// ReimbursementLink is G, opens the box in edit mode; a link that is empty or not a
		// substring of AGP keeps it disabled.
		boolean enableReimburse = false;
		if ( currentEntry.isReimbursable() )
		{
			String reimbursementLink = Timekeeper.activeEmployeeOptions.getColumnData( "ReimbursementLink" );
			enableReimburse = ( reimbursementLink.length() > 0 ) && ( "AGP".indexOf( reimbursementLink ) != -1 ) && ( "O".equals( tmpReimbursed ) ) && inEditMode;
		}
		reimbursable.setEnabled( enableReimburse );

		if ( currentEntry.isNoChargeCustomer() || currentEntry.isBillingOptionLocked() )
		{
			billingOption.setEnabled( false );
		}
		
		// Edit is offered outside edit mode for status O or H, and an empty status also passes
		// because indexOf of an empty string is 0. Example: a non-management user with
		// lockApproved set cannot edit an entry whose ManagementApprovalCode is not empty.
		boolean editOK = false;
		boolean approvedOK = (Timekeeper.managementUser) || !(Timekeeper.lockApproved) || (approval1.length() + approval2.length() == 0);
		if ( !inEditMode && ( "OH".indexOf( posting ) != -1 ) && approvedOK )
		{
			editOK = true;
		}
		editButton.setEnabled( editOK );
			
		// Cancel is only switched on here, once a customer code is typed; it is never switched off
		// in this method.
		if ( customer.getText().length() > 0 )
		{
			cancelButton.setEnabled( true );
		}

		// Expense entries take their units label from UnitOfMeasure and use the numeric mask; a
		// missing or NONE unit labels the field Units and disables it. Time entries always read
		// Hours with the time mask.
		hasUOM = true;
		if ( type.equals( "E" ) )
		{
			units.setFieldFormatter( unitsFormatter );
			String uom = currentEntry.getField( "UnitOfMeasure" );
			hasUOM = uom.length() > 0 && !uom.toUpperCase().equals( "NONE" );
			if ( hasUOM )
			{
				unitsDesc = uom;
			}
			else
			{
				unitsDesc = "Units";
				units.setEnabled( false );
			}
		}
		else
		{
			unitsDesc = "Hours";
			units.setFieldFormatter( timeFormatter );
		}
		ftUnits.setText( unitsDesc );

		// The markup amount is locked whenever postToT2 or postToTB is set, regardless of edit
		// mode.
		if ( Timekeeper.postToT2 || Timekeeper.postToTB )
		{
			markupAmount.setEnabled(  false );
		}
		
	}


	
	/**
	 * Fills the posting status and rate source lists before selecting the entry's values in them,
	 * so each value can be found in its list.
	 */
	public void setDropBoxes() throws DatabaseException
	{
		
		String type = currentEntry.getColumnData( "Type" );
		String posting = currentEntry.getColumnData( "PostingStatus" );
		String rateSource = currentEntry.getColumnData( "BillingRateSource" );

		// Open or held entries get the full choice of posting statuses; others fall back to the
		// default list so their current status can still be shown. An empty status counts as open
		// here, as in checkEnabled.
		if ( "OH".indexOf( posting ) != -1 )
		{
			postingStatus.setSelections( Timekeeper.postingStatusEntries, Timekeeper.postingStatusTrans );
		}
		else
		{
			postingStatus.resetDefaultSelections();
		}
		if ( type.equals( "T" ) )
		{
			billingRateSource.setSelections( Timekeeper.timeRateSource, Timekeeper.timeRateSourceTrans );
		}
		else
		{
			billingRateSource.setSelections( Timekeeper.expenseRateSource, Timekeeper.expenseRateSourceTrans );
		}
		
		postingStatus.setStringValue( posting );
		billingRateSource.setStringValue( rateSource );
		
	}
	
	
	
	/**
	 * Creates the Entry on first use, after selecting the database on the broker, then restores
	 * defaults for the active employee and blanks the looked-up descriptions so no earlier names
	 * show.
	 */
	public void initCurrentEntry() throws DatabaseException
	{
		
		if ( currentEntry == null )
		{
			dbBroker.setDatabase( Timekeeper.m90Database );
			currentEntry = new Entry( dbBroker );
		}
		currentEntry.initDefaults();	
		currentEntry.setEmployee( Timekeeper.activeEmployeeOptions );
		currentEntry.setEntryField( "CustomerName", ""  );
		currentEntry.setEntryField( "ProjectDescription", ""  );
		currentEntry.setEntryField( "ActivityDescription", ""  );
		recurring.setStringValue( "N" );
		newEntry = true;
		
	}
	
	
	
	/**
	 * Lets the base class handle the event first, then serves the calendar and approval menu
	 * items; after any action in edit mode it copies the entry's units, rates, markup and computed
	 * amounts back into their controls and shows any warning once.
	 */
	public void actionPerformed( ActionEvent ae )
	{
				
		try
		{
			super.actionPerformed( ae ) ;

			Object source = ae.getSource();
			// Sets both date fields to today, reloads the list, and makes today the WIP date for
			// the next entry.
			if ( source == gotoToday )
			{
				Date tmpDate = new Date();
				sel_StartDate.setStringValue( m90Format.format( tmpDate ) );
				sel_EndDate.setStringValue( m90Format.format( tmpDate ) );
				selStartDate = sel_StartDate.getStringValue();
				selEndDate = sel_EndDate.getStringValue();	
				loadEntryList();
				displayEntryList();
				wipDate.setStringValue( selStartDate );
			}
			if ( source == postCycle )
			{
				sel_StartDate.setDate( Timekeeper.postingCycleStart );
				selStartDate = sel_StartDate.getStringValue();
				sel_EndDate.setDate( Timekeeper.postingCycleEnd );
				selEndDate = sel_EndDate.getStringValue();	
				loadEntryList();
				displayEntryList();
				wipDate.setStringValue( selStartDate );
			}
			// Selects a fixed wide range; if parsing fails, the previous range and selection dates
			// are kept and the list is simply reloaded.
			if ( source == allDates )
			{
				try
				{
					Date tmpDate1 = defaultDateFormat.parse( "01/01/1970" );
					Date tmpDate2 = defaultDateFormat.parse( "01/01/2100" );
					sel_StartDate.setDate( tmpDate1 );
					selStartDate = sel_StartDate.getStringValue();
					sel_EndDate.setDate( tmpDate2 );
					selEndDate = sel_EndDate.getStringValue();	
				}
				catch ( ParseException e )
				{
				}
				loadEntryList();
				displayEntryList();
				wipDate.setStringValue( selStartDate );
			}
			if ( source == approveAll )
			{
				try
				{
					// Acts only when the status filter is A or O, and applies only the type and
					// billing option filters; the tkui customer, project and activity prefixes are
					// not checked here.
					if ( ( entryList != null ) && ( "AO".indexOf( selStatus ) != -1 ) )
					{
						for ( Entity entity : entryList )
						{
							String type = entity.getColumnData( "Type" );
							if ( ( selType.equals( "T" ) && !type.equals( "T" ) ) || ( selType.equals( "E" ) && type.equals( "T" ) ) )
							{
								continue;
							}
							String billOption = entity.getColumnData( "BillingOption" );
							if ( !( selBillingOption.equals( "A" ) ) )
							{
								if ( !( selBillingOption.equals( billOption ) ) )
								{
									continue;
								}
							}
							String status = entity.getColumnData( "PostingStatus" );
							String approvalCode = entity.getColumnData( "ManagementApprovalCode" );
							// Only open entries without a manager approval get the logged-in
							// employee as approver; each entity is written on its own, so rows
							// handled before a failure stay saved.
							if ( status.equalsIgnoreCase( "O" ) && ( approvalCode.length() == 0 ) )
							{
								entity.setColumnData( "ManagementApprovalCode" , Timekeeper.loggedInEmployee );
								dbBroker.updateEntity( entity );
							}
							
						}
					}
				}
				catch ( Exception e )
				{
					// What was not stored is read back, so the list shows what the database holds.
					UIUtils.showMsg( "The approvals could not be saved: " + e.getMessage(), "Timekeeper" );
					loadEntryList();
				}
				displayEntryList();
			}
			if ( source == unApproveAll )
			{
				try
				{
					if ( ( entryList != null ) && ( "AO".indexOf( selStatus ) != -1 ) )
					{
						for ( Entity entity : entryList )
						{
							String type = entity.getColumnData( "Type" );
							if ( ( selType.equals( "T" ) && !type.equals( "T" ) ) || ( selType.equals( "E" ) && type.equals( "T" ) ) )
							{
								continue;
							}
							String billOption = entity.getColumnData( "BillingOption" );
							if ( !( selBillingOption.equals( "A" ) ) )
							{
								if ( !( selBillingOption.equals( billOption ) ) )
								{
									continue;
								}
							}
							String status = entity.getColumnData( "PostingStatus" );
							String approvalCode = entity.getColumnData( "ManagementApprovalCode" );
							// Clears the approval on open entries that have one; as with approval,
							// each entity is written separately.
							if ( status.equalsIgnoreCase( "O" ) && ( approvalCode.length() != 0 ) )
							{
								entity.setColumnData( "ManagementApprovalCode" , "" );
								dbBroker.updateEntity( entity );
							}
							
						}
					}
				}
				catch ( Exception e )
				{
					// What was not stored is read back, so the list shows what the database holds.
					UIUtils.showMsg( "The approvals could not be saved: " + e.getMessage(), "Timekeeper" );
					loadEntryList();
				}
				displayEntryList();
			}
			// The flag and auto actions are switched off while the controls are refilled and back
			// on afterwards, the same pattern setUIFields uses.
			if ( inEditMode )
			{
				inEditMode = false;
				setAutoPerformActions( false );
				units.setStringValue( currentEntry.getField( "UNITS" ) );
				adjustedUnits.setStringValue( currentEntry.getField( "ADJUSTEDUNITS" ) );
				billingRate.setStringValue( currentEntry.getField( "BILLINGRATE" ) );
				billingRateSource.setStringValue( currentEntry.getField( "BILLINGRATESOURCE" ) );
				markupCode.setStringValue( currentEntry.getField( "MARKUPCODE" ) );
				markupPercent.setStringValue( currentEntry.getField( "MARKUPPERCENT" ) );
				markupAmount.setStringValue( currentEntry.getField( "MARKUPAMOUNT" ) );
				controlMap.get( "AMOUNT" ).setStringValue( currentEntry.getField( "AMOUNT" ) );
				controlMap.get( "BILLAMOUNT" ).setStringValue( currentEntry.getField( "BILLAMOUNT" ) );
				inEditMode = true;
				setAutoPerformActions( true );
				if ( currentEntry.hasWarning() )
				{
					UIUtils.showMsg( currentEntry.getWarning(), UIUtils.ApplicationName, JOptionPane.WARNING_MESSAGE );
				}
				currentEntry.clearWarning();
			}
		}
		catch ( DatabaseException e )
		{
			e.printStackTrace();
		}
		
	}


	
	/**
	 * First cancels any edit or view through onOKVIEW, then takes the calendar selection as the
	 * new range and reloads.
	 */
	public void onCALENDAR( NMonthView cal ) throws DatabaseException
	{
		
		onOKVIEW( null );
		selStartDate = cal.getStringValue();
		selEndDate = selStartDate;
		// A range comes back as start-end, two eight-digit yyyyMMdd values around a dash:
		// characters 0 to 7 are the start and 9 to 16 the end. A single day has no dash, so start
		// and end are equal.
		if ( selStartDate.indexOf( "-" ) != -1 )
		{
			selEndDate = selStartDate.substring( 9, 17 );
			selStartDate = selStartDate.substring( 0, 8 );
		}
		// A parse failure leaves the date fields unchanged while selStartDate and selEndDate
		// already hold the new values, and the list is loaded from those.
		try
		{
			sel_StartDate.setM90Date( selStartDate );
			sel_EndDate.setM90Date( selEndDate );
		}
		catch ( ParseException e )
		{
		}
		loadEntryList();
		displayEntryList();
		wipDate.setStringValue( selStartDate );
		// The synthetic event matches none of the menu branches, and inEditMode is false after
		// onOKVIEW, so only the base class handling runs.
		actionPerformed( new ActionEvent(customer, ActionEvent.ACTION_PERFORMED, "") );

	}


	
	/**
	 * A start later than the current end is rejected and the field reset; the comparison is plain
	 * string order, which matches date order for yyyyMMdd.
	 */
	public void onSTARTDATE( NDateField sd ) throws DatabaseException
	{
		
		String temp = sd.getStringValue();
		if ( temp.compareTo( selEndDate ) <= 0 )
		{
			selStartDate = temp;
			loadEntryList();
			displayEntryList();
		}
		else
		{
			sd.resetDate();
		}
		
	}


	
	/**
	 * Mirror of onSTARTDATE: an end earlier than the current start is rejected and the field
	 * reset.
	 */
	public void onENDDATE( NDateField ed ) throws DatabaseException
	{
		
		String temp = ed.getStringValue();
		if ( temp.compareTo( selStartDate ) >= 0 )
		{
			selEndDate = temp;
			loadEntryList();
			displayEntryList();
		}
		else
		{
			ed.resetDate();
		}
		
	}


	
	/**
	 * The type, billing and status filters only redisplay the cached list; no query is run.
	 */
	public void onSEL_TYPE( NDropBox db ) throws DatabaseException
	{
		
		selType = db.getStringValue();
		displayEntryList();
		
	}

	
	
	public void onSEL_BILLINGOPTION( NDropBox db ) throws DatabaseException
	{
		
		selBillingOption = db.getStringValue();
		displayEntryList();
		
	}


	
	public void onSEL_STATUS( NDropBox db ) throws DatabaseException
	{
		
		selStatus = db.getStringValue();
		displayEntryList();
		
	}
	
	
	
	/**
	 * Totals visibility is decided in checkEnabled, which reads totalsOption directly.
	 */
	public void onTOTALSOPTION( NDropBox db ) throws DatabaseException
	{
		
		checkEnabled();
		customer.requestFocus();
		
	}


	
	/**
	 * Shows the clicked record read-only: the view row is converted to the model row because
	 * sorting can reorder rows, and the row key is the Entity that displayEntryList placed in the
	 * first column.
	 */
	public void selectENTRYLIST( NListBox lb, Boolean doubleClick ) throws DatabaseException
	{
		
		int row = lb.convertRowIndexToModel( lb.getSelectedRow() );
		Entity ent = (Entity) lb.getRowKey( row );
		inEditMode = false;
		newEntry = false;
		currentEntry.clear();
		currentEntry.copy( ent, true );
		currentEntry.setEditMode( true );
		String posting = currentEntry.getColumnData( "PostingStatus" );
		setUIFields( currentEntry );
		setGroupEnabled( "ALL", false );
		setGroupEnabled( "SELECT", true );
		setGroupVisible( "BUTTONENTRY", false );
		setGroupVisible( "BUTTONVIEW", true );
		setGroupEnabled( "BUTTONVIEW", true );
		checkEnabled();
		// A double click applies the same status and approval rule as the Edit button in
		// checkEnabled and then sends an action from editButton through actionPerformed, as a
		// click on Edit would.
		if ( doubleClick )
		{
			String approval1 = currentEntry.getColumnData( "ManagementApprovalCode" );
			String approval2 = currentEntry.getColumnData( "SecondaryApprovalCode" );
			boolean approvedOK = (Timekeeper.managementUser) || !(Timekeeper.lockApproved) || (approval1.length() + approval2.length() == 0);
			if ( !inEditMode && ( "OH".indexOf( posting ) != -1 ) && approvedOK )
			{
				actionPerformed( new ActionEvent( editButton, ActionEvent.ACTION_PERFORMED,""));
			}		
		}
		else
		{
			lb.requestFocus();
		}
	
	}
	
	

	/**
	 * Validates the typed customer through setField; a warning on a valid value asks the user,
	 * defaulting to No, while a warning on an invalid value is only shown. A valid customer
	 * revalidates the project against it and clears the project code if that fails; an invalid one
	 * blanks the name and resets the field.
	 */
	public boolean onCUSTOMERCODE( NMultiLine ml ) throws DatabaseException
	{
		
		String value = customer.getText();
		boolean isValid = currentEntry.setField( "CustomerCode", value, true );
    	if ( currentEntry.hasWarning() )
    	{
       		if ( isValid )
       		{
           		isValid = UIUtils.showYesNo( currentEntry.getWarning() + "\nDo you wish to Continue?", "Timekeeper", JOptionPane.WARNING_MESSAGE, JOptionPane.NO_OPTION );
       		}
       		else
       		{
           		UIUtils.showMsg( currentEntry.getWarning() );
       		}
       		currentEntry.clearWarning();
    	}
       	if ( isValid )
       	{
       		customerName.setText( currentEntry.getField( "CustomerName" ) );
       		if ( !onPROJECTCODE( project ) )
			{
       			currentEntry.setEntryField( "PROJECTCODE", "" );
    			currentEntry.setField( "PROJECTCODE", "", true );
			}
       		setGroupEnabled( "ACTIVITY", true );
       		setUIFields( currentEntry, true );
    	}
       	else
       	{
       		customerName.setText( "" );
       		customer.resetText();
       		customer.requestFocus();
       	}
    	checkEnabled();
    	return isValid;

 	}

	
	
	/**
	 * Opens a customer lookup; the typed text narrows it to codes starting with that text unless
	 * the whole text is selected, which lists every customer. Example: AB with nothing selected
	 * searches keys from AB up to AB followed by U+FFFF. A picked code is then validated by
	 * onCUSTOMERCODE.
	 */
	public boolean lookupCUSTOMERCODE( NMultiLine ml )
	{
		
		try
		{
			String value = customer.getText();
			int selectedLen = ml.getSelectionEnd() - ml.getSelectionStart();
			dbBroker.setDatabase( Timekeeper.m90Database );
			Criteria c = dbBroker.newCriteria( "TK_Customer" );
			c.setIndex( "kPrimary" );
			if ( value.length() > 0 && value.length() != selectedLen )
			{
				c.addBeginsWith( "CustomerCode", value );
				c.setStartKey( value );
				c.setEndKey( value + '\uFFFF' );
			}
			String title = Timekeeper.tkResource.getString( "Customer Lookup" );
			String[] ret = LookupDialog.doLookup( tkui, title, dbBroker, c, "CustomerCode,Name" );
			if ( ret == null )
				return false;
			customer.setText( ret[ 0 ] );
			return onCUSTOMERCODE( ml );
		}
		catch ( DatabaseException e )
		{
			e.printStackTrace();
			return false;
		}
		
	}
	
	
	
	/**
	 * Validates the project through setField with the same warning handling as the customer. On
	 * success the customer and descriptions are taken from the entry, the activity is revalidated,
	 * and an activity billing option other than X, with null treated as X, is copied into the
	 * billing option box. A blank project is accepted when not required.
	 */
	public boolean onPROJECTCODE( NMultiLine ml ) throws DatabaseException
	{
		
		String value = project.getText();
		String overrideActivityBillOption = "";
		boolean isValid = currentEntry.setField( "ProjectCode", value, true );
    	if ( currentEntry.hasWarning() )
    	{
       		if ( isValid )
       		{
           		isValid = UIUtils.showYesNo( currentEntry.getWarning() + "\nDo you wish to Continue?", "Timekeeper", JOptionPane.WARNING_MESSAGE, JOptionPane.NO_OPTION );
       		}
       		else
       		{
           		UIUtils.showMsg( currentEntry.getWarning() );
       		}
       		currentEntry.clearWarning();
    	}
       	if ( isValid )
       	{
    		customer.setText( currentEntry.getField( "CustomerCode" ) );
    		customerName.setText( currentEntry.getField( "CustomerName" ) );
    		projectDesc.setText( currentEntry.getField( "ProjectDescription" ) );
       		setUIFields( currentEntry, true );
    		setGroupEnabled( "ACTIVITY", true );
    		// Posting an action on the activity field reruns activity validation against the new
    		// project.
    		activity.postActionEvent();
    		overrideActivityBillOption = currentEntry.getEntryField( "BillingOption" );
    		if ( overrideActivityBillOption == null )
    		{
    			overrideActivityBillOption = "X";
    		}
    		if ( overrideActivityBillOption.compareToIgnoreCase( "X" ) != 0 )
    		{
    			billingOption.setStringValue( overrideActivityBillOption );
    		}
    	}
       	else
       	{
       		projectDesc.setText( "" );
       		if ( ( !( Timekeeper.projectRequired ) ) && ( value.length() == 0 ) )
       		{
       			currentEntry.setField( "ProjectCode", value , false );
       			setUIFields( currentEntry, true );
       			activity.postActionEvent();
       			isValid = true;
       		}
       		else
       		{
       			project.resetText();
       			project.requestFocus();
       		}
       	}
    	checkEnabled();
    	if ( isValid )
    	{
    		activity.requestFocus();
    	}
    	return isValid;
		
	}

	
	
	/**
	 * Project lookup: the typed text narrows by prefix unless it is fully selected. When a
	 * customer is typed, the index switches to kPrimary and the start and end keys are replaced by
	 * the customer's, while the project prefix condition stays.
	 */
	public boolean lookupPROJECTCODE( NMultiLine ml )
	{
		
		try
		{
			String value = project.getText();
			int selectedLen = ml.getSelectionEnd() - ml.getSelectionStart();
			dbBroker.setDatabase( Timekeeper.m90Database );
			Criteria crit = dbBroker.newCriteria( "TK_Project" );
			crit.setIndex( "kProject" );
			crit.addEqualTo( "Status", "C", true );
			if ( value.length() > 0 && value.length() != selectedLen )
			{
				crit.addBeginsWith( "ProjectCode", project.getText().trim() );
				crit.setStartKey( project.getText().trim() );
				crit.setEndKey( project.getText().trim() + '\uFFFF' );
			}
			String cust = customer.getText();
			if ( cust.length() > 0 )
			{
				crit.setIndex( "kPrimary" );
				crit.addEqualTo( "CustomerCode" , cust );
				crit.setStartKey( cust );
				crit.setEndKey( cust + '\uFFFF' );	
			}
			String title = Timekeeper.tkResource.getString( "Project Lookup" );
			String[] ret = LookupDialog.doLookup( tkui, title, dbBroker, crit, "ProjectCode,CustomerCode,Description," );
			if ( ret == null )
			{
				return false;
			}
			project.setText( ret[ 0 ] );
			// With no customer typed, the customer from the picked row goes through
			// onCUSTOMERCODE, which in turn runs onPROJECTCODE on the picked project.
			if ( cust.length() == 0 )
			{
				customer.setText( ret[ 1 ] );
				return onCUSTOMERCODE( customer );
			}

			return onPROJECTCODE( ml );
		}
		catch ( DatabaseException e )
		{
			return false;
		}

	}

	
	
	/**
	 * Validates the activity with the usual warning handling. A changed activity brings in the
	 * activity's markup code, validated only when non-empty. The first valid activity moves the
	 * panel into edit mode and disables the selection controls; focus then goes to units, or to
	 * the rate when the entry has no unit of measure.
	 */
	public boolean onACTIVITYCODE( NMultiLine ml ) throws DatabaseException
	{

		String oldValue = currentEntry.getField( "ActivityCode" );
		String value = activity.getText();
		boolean isValid = currentEntry.setField( "ActivityCode", value, true );
    	if ( currentEntry.hasWarning() )
    	{
       		if ( isValid )
       		{
           		isValid = UIUtils.showYesNo( currentEntry.getWarning() + "\nDo you wish to Continue?", "Timekeeper", JOptionPane.WARNING_MESSAGE, JOptionPane.NO_OPTION );
       		}
       		else
       		{
           		UIUtils.showMsg( currentEntry.getWarning() );
       		}
       		currentEntry.clearWarning();
    	}
       	if ( isValid )
       	{
       		activityDesc.setText( currentEntry.getField( "ActivityDescription" ) );
       		if ( !value.equals( oldValue ) )
       		{
       			String markup = currentEntry.getActivity().getColumnData( "MarkupCode" );
       			currentEntry.setField( "MarkupCode", markup , (markup.length() > 0) );
				setUIFields( currentEntry );
       		}
        	if ( !inEditMode) 
        	{
        		setGroupEnabled( "SELECT", false );
        		setUIFields(currentEntry);
        	}
    		inEditMode = true;
    		checkEnabled();
    		setGroupEnabled( "BUTTONNEW", true );
    		if ( hasUOM )
    		{
    			units.requestFocus();
    		}
    		else
    		{
    			billingRate.requestFocus();
    		}
      	}
       	else
       	{
       		setGroupEnabled( "BUTTONNEW", false );
       		activityDesc.setText( "" );
       		activity.resetText();
       		activity.requestFocus();
    		checkEnabled();	
       	}
    	return isValid;

	}

	
	
	/**
	 * Activity lookup with the same prefix rule; the picked code is validated by onACTIVITYCODE.
	 */
	public boolean lookupACTIVITYCODE( NMultiLine ml )
	{
		
		try
		{
			String value = activity.getText();
			int selectedLen = ml.getSelectionEnd() - ml.getSelectionStart();
			dbBroker.setDatabase( Timekeeper.m90Database );
			Criteria c = dbBroker.newCriteria( "TK_Activity" );
			c.setIndex( "kPrimary" );
			c.addEqualTo( "DataEntryDisabled", "Y", true );
			if ( value.length() > 0 && value.length() != selectedLen )
			{
				c.addBeginsWith( "ActivityCode", value );
				c.setStartKey( value );
				c.setEndKey( value + '\uFFFF' );
			}
			String title = Timekeeper.tkResource.getString( "Activity Lookup" );
			String[] ret = LookupDialog.doLookup( tkui, title, dbBroker, c, "ActivityCode,Description,Type" );
			if ( ret == null )
			{
				return false;
			}
			activity.setText( ret[ 0 ] );	
			return onACTIVITYCODE( ml );
		}
		catch ( DatabaseException e )
		{
			return false;
		}

	}


	
	/**
	 * The posting status is stored without validation, and checkEnabled then refreshes what
	 * depends on it.
	 */
	public boolean onPOSTINGSTATUS( NDropBox db ) throws DatabaseException
	{
		
        currentEntry.setField( "PostingStatus", db.getStringValue(), false );
        checkEnabled();
        return true;
  
	}
	
	
	
	/**
	 * Each of these handlers returns true whatever setField reports; the amounts the Entry derives
	 * are copied back into the controls by actionPerformed while in edit mode.
	 */
	public boolean onUNITS( NMultiLine ml ) throws DatabaseException
	{
		
		currentEntry.setField( "Units", ml.getStringValue(), true );
    	return true;
 
	}
	
	
	
	public boolean onADJUSTEDUNITS( NMultiLine ml ) throws DatabaseException
	{
		
		currentEntry.setField( "AdjustedUnits", ml.getStringValue(), true );
    	return true;
 
	}
	


	
	public boolean onBILLINGRATE( NMultiLine ml ) throws DatabaseException
	{
		
		String value = ml.getStringValue();
		currentEntry.setField( "BillingRate", value, true );
    	return true;
 
	}


	
	public boolean onBILLINGRATESOURCE( NDropBox brs ) throws DatabaseException
	{
		
		String value = brs.getStringValue();
		currentEntry.setField( "BillingRateSource", value, true );
    	return true;
 
	}


	
	/**
	 * After a valid markup code the entry's markup amount and percent are shown; an invalid code
	 * resets the field and keeps focus there.
	 */
	public boolean onMARKUPCODE( NMultiLine ml ) throws DatabaseException
	{
		
 		String value = markupCode.getText();
		boolean isValid = currentEntry.setField( "MarkupCode", value, true );
    	if ( currentEntry.hasWarning() )
    	{
       		if ( isValid )
       		{
           		isValid = UIUtils.showYesNo( currentEntry.getWarning() + "\nDo you wish to Continue?", "Timekeeper", JOptionPane.WARNING_MESSAGE, JOptionPane.NO_OPTION );
       		}
       		else
       		{
           		UIUtils.showMsg( currentEntry.getWarning() );
       		}
       		currentEntry.clearWarning();
    	}
       	if ( isValid )
       	{
       		markupAmount.setText( currentEntry.getColumnData( "MarkupAmount" ) );
       		markupPercent.setText( currentEntry.getColumnData( "MarkupPercent" ) );
    	}
       	else
       	{
       		markupCode.resetText();
       		markupCode.requestFocus();
       	}
    	return isValid;
       	

	}


	
	/**
	 * Unlike the other lookups this one posts an action on the field instead of calling
	 * onMARKUPCODE, and it returns true as soon as a code is picked.
	 */
	public boolean lookupMARKUPCODE(NMultiLine mL)
	{
		
		try
		{
			String value = markupCode.getText();
			int selectedLen = mL.getSelectionEnd() - mL.getSelectionStart();
			dbBroker.setDatabase( Timekeeper.m90Database );
			Criteria c = dbBroker.newCriteria( "TK_BillingMarkup" );
			c.setIndex( "kPrimary" );
			if ( value.length() > 0 && value.length() != selectedLen )
			{
				c.addBeginsWith( "MarkupCode", value );
				c.setStartKey( value );
				c.setEndKey( value + '\uFFFF' );
			}
			String title = Timekeeper.tkResource.getString( "Billing Markup Lookup" );
			String[] ret = LookupDialog.doLookup( tkui, title, dbBroker, c, "MarkupCode,Description" );
			if ( ret == null )
				return false;
			markupCode.setText( ret[ 0 ] );
			markupCode.postActionEvent();
			return true;
		}
		catch ( DatabaseException e )
		{
			return false;
		}

	}



	public boolean onMARKUPPERCENT( NMultiLine mp) throws DatabaseException
	{
		
		currentEntry.setField( "MarkupPercent", mp.getStringValue(), true );
    	return true;
    
	}


	
	public boolean onMARKUPAMOUNT( NMultiLine ma) throws DatabaseException
	{
		
		currentEntry.setField( "MarkupAmount", ma.getStringValue(), true );
    	return true;
    
	}


	

	/**
	 * Saves the form. setEntryFields copies control values into currentEntry and stops here if
	 * required fields are missing. For a new recurring entry the dialog supplies start, end and
	 * the weekend and holiday skip flags; cancelling returns without resetting the form. One
	 * record is then written per included day, after which the form and list are reset.
	 */
	public void onACCEPT( NButton acceptButton  ) throws DatabaseException
	{

		boolean updateOK = false;
		if ( setEntryFields( currentEntry ) )
		{
			String entryStart = currentEntry.getColumnData( "WIPDate" );
			String entryEnd = entryStart;
			boolean skipWeekends = false;
			boolean skipHolidays = false;
			Date sDate = null;
			Date eDate = null;
			currentEntry.setEntryField( "ReimbursedAmount", "0" );
			
			if ( newEntry && recurring.getStringValue().equals( "Y" ) )
			{
				String[] recVals = RecurringDialog.showDialog( tkui, dbBroker, Timekeeper.tkResource, entryStart );
				if ( recVals == null )
				{
					return;
				}
				else
				{
					entryStart = recVals[ 0 ];
					entryEnd = recVals[ 1 ];
					skipWeekends = recVals[ 2 ].equals( "Y" );
					skipHolidays = recVals[ 3 ].equals( "Y" );
				}
			}
			try
			{
				sDate = Timekeeper.m90DateFormat.parse( entryStart );
				eDate = Timekeeper.m90DateFormat.parse( entryEnd );

				// The loop is inclusive: a start and end four days apart give days 0 to 4, five
				// records, or three if two of them fall on a weekend and weekends are skipped. An
				// ordinary save uses the same day for both and writes once.
				int numDays = DateUtils.getDaysDiff( sDate.getTime(), eDate.getTime() );
				if ( Timekeeper.warnOutOfPeriod )
				{
					// Needs postingCycleStart and postingCycleEnd set whenever warnOutOfPeriod is
					// on; answering No leaves the form as it is.
					if ( Timekeeper.postingCycleStart.after( sDate ) || Timekeeper.postingCycleEnd.before( eDate ) )
					{
						Object[] options = {"Yes", "No"};
						int n = JOptionPane.showOptionDialog( tkui,
								"This entry is outside the current Posting Cycle.\nDo you want to contine?",
								"Timekeeper",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE,
								null,
								options,
								options[1]);
						if ( n != 0 )
						{
							return;
						}
						
					}
				}

				for ( int day = 0; day <= numDays; day++ )
				{
					long newDate = DateUtils.addDays(  sDate.getTime(), day );
					if ( skipWeekends )
					{
						int dayOfWeek = DateUtils.getDayOfWeek( newDate );
						if ( ( dayOfWeek == Calendar.SUNDAY ) || ( dayOfWeek == Calendar.SATURDAY ) )
						{
							continue;
						}
					}
					if ( skipHolidays )
					{
						// Holidays are keyed by the millisecond value that addDays returns for
						// each day.
						if ( Timekeeper.holidays.containsKey( newDate ) )
						{
							continue;
						}
					}
					
					String newWipDate = m90Format.format( new Date( newDate ) );
					currentEntry.setEntryField( "WIPDate", newWipDate );
					// A blank EntryID makes each day's update create a new record; an edited entry
					// keeps its ID and is updated in place.
					if ( newEntry )
					{
						currentEntry.setEntryField( "EntryID", "" );
					}
					// A failed update stops at once, keeping the days already saved, and skips
					// both the message and the form reset.
					if ( !currentEntry.update() )
					{
						return;
					}
				}
				updateOK = true;
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
	
			if ( !updateOK )
			{
				UIUtils.showMsg( "Your Entry did not update properly. Please review your Detail.", "Timekeeper" );
			}
	       	initEntry();
			loadEntryList();
			displayEntryList();
    	}

	}
	


	
	/**
	 * Clears inEditMode before initEntry so the cancelled entry's customer and project are not
	 * carried over.
	 */
	public void onCANCEL( NButton cancelButton  ) throws DatabaseException
	{
		
		inEditMode = false;
		initEntry();
		
	}




	/**
	 * Asks first with No as the default; the form and list are reset only when the delete
	 * succeeds.
	 */
	public void onDELETE( NButton deleteButton  ) throws DatabaseException
	{
		Object[] options = {"Yes", "No"};
		int n = JOptionPane.showOptionDialog( tkui,
				"Do you want to delete this Entry?",
				"Timekeeper",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,
				options,
				options[1]);
		if ( n != 0 )
		{
			return;
		}

		if ( currentEntry.delete() )
		{
			currentEntry.clear();
			onCANCEL( null );
			loadEntryList();
			displayEntryList();
		}

	}




	/**
	 * Reopens every group except the selection controls and switches to the entry buttons;
	 * checkEnabled then applies the per-field limits for edit mode.
	 */
	public void onEDIT( NButton editButton  ) throws DatabaseException
	{

		setGroupEnabled( "ALL", true );
		setGroupEnabled( "SELECT", false );
		setGroupVisible( "BUTTONVIEW", false );
		setGroupVisible( "BUTTONENTRY", true );
		inEditMode = true;
		checkEnabled();

	}




	public void onOKVIEW( NButton okButton  ) throws DatabaseException
	{

		onCANCEL( null );
		
	}




	public void onPRINT(NButton printButton) throws DatabaseException, ParseException, PrinterException
	{

		// Prints the entry list as shown, after the print dialog.
		entryListBox.print();

   	}




	/**
	 * Queries the active employee's records in the selected range through the kEmployee index,
	 * whose key is the employee code padded with NUL characters to 30 characters followed by the
	 * yyyyMMdd WIP date. Example: employee E1 gives E1, 28 NULs and the start date. A failure is
	 * printed and entryList keeps its previous contents.
	 */
	private void loadEntryList()
	{

		try
		{
			calendar.setDateRange( sel_StartDate.getDate(), sel_EndDate.getDate() );
			dbBroker.setDatabase( Timekeeper.m90Database );
			Criteria c = dbBroker.newCriteria( Timekeeper.detailTable );
			c.setIndex( "kEmployee" );
			c.addEqualTo( "EmployeeCode", Timekeeper.activeEmployee );
			c.addRange( "WipDate", selStartDate, selEndDate );
			c.setStartKey( StringUtils.padString( Timekeeper.activeEmployee, '\0', true, 30 ) + selStartDate );
			c.setEndKey( StringUtils.padString( Timekeeper.activeEmployee, '\0', true, 30 ) + selEndDate + '\uFFFF' );
			entryList = dbBroker.queryByCriteria( c );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

	}




	/**
	 * Rebuilds the list rows and totals from entryList, applying the type, billing and status
	 * filters and the tkui prefix filters. The totals are filled at indexes 0 to 12: time hours,
	 * adjusted hours, adjusted hours for billing options B, D and N, and time bill amounts for B,
	 * D and N; then expense amount, reimbursable amount, and expense bill amounts for B, D and N.
	 */
	protected void displayEntryList() throws DatabaseException
	{

		double[] totals = new double[ 15 ];
		// One array is refilled for each row and passed to addRow: entity as row key, date text,
		// customer, project, activity, units and amount.
		Object[] entityData = { "", "", "", "", "", "", 0.0 };
		
		String access = Timekeeper.loggedInEmployeeOptions.getColumnData( "BillingRateAccess" );
		entryListBox.clear();
		String wipDate = null;
		
		if ( entryList != null )
		{	
			try
			{
				for ( Entity entity : entryList )
				{
					String type = entity.getColumnData( "Type" );
					String billingOption = entity.getColumnData( "BillingOption" );
					String postingStatus = entity.getColumnData( "PostingStatus" );
					String custCode = entity.getColumnData( "CustomerCode" );
					String projCode = entity.getColumnData( "ProjectCode" );
					String actvCode = entity.getColumnData( "ActivityCode" );
					wipDate = entity.getColumnData( "WipDate" );
					String reimburse = entity.getColumnData( "Reimbursable" );
					String approval1 = entity.getColumnData( "ManagementApprovalCode" );
					String approval2 = entity.getColumnData( "SecondaryApprovalCode" );
					if ( ( selType.equals( "T" ) && !type.equals( "T" ) ) || ( selType.equals( "E" ) && type.equals( "T" ) ) )
								continue;
					if ( !( selBillingOption.equals( "A" ) ) )
					{
						if ( !( selBillingOption.equals( billingOption ) ) )
								continue;
					}
					// A and P are the only non-exact status filters: A passes all, and P passes
					// both P and U.
					if ( ( ( "AP".indexOf( selStatus ) == -1 ) && !( selStatus.equals( postingStatus ) ) ) || ( selStatus.equals( "P" ) && ( "PU".indexOf( postingStatus ) == -1 ) ) )
									continue;
					// The tkui filters are case-insensitive prefixes; a code shorter than its
					// filter is skipped before substring is taken, and an empty filter passes
					// everything.
					if ( custCode.length() < tkui.filterCust.length() )
									continue;
					if ( !( custCode.toUpperCase().substring( 0, tkui.filterCust.length() ).equals( tkui.filterCust.toUpperCase() ) ) )
									continue;
					if ( projCode.length() < tkui.filterProj.length() )
									continue;
					if ( !( projCode.toUpperCase().substring( 0, tkui.filterProj.length() ).equals( tkui.filterProj.toUpperCase() ) ) )
									continue;
					if ( actvCode.length() < tkui.filterActv.length() )
									continue;
					if ( !( actvCode.toUpperCase().substring( 0, tkui.filterActv.length() ).equals( tkui.filterActv.toUpperCase() ) ) )
									continue;
					
					// Takes month and day from yyyyMMdd positions 4 to 7 and adds icon markup by
					// posting status, approved or unapproved for open entries.
					String wDate = "  " + wipDate.substring( 4, 6 ) + "/" + wipDate.substring( 6 );
					if ( postingStatus.equals( "O" ) )
					{
						if ( approval1.length() > 0 )
						{
							wDate += "{icon=images/approved.png}";
						}
						else
						{
							wDate += "{icon=images/unapproved.png}";
						}
					}
					if ( "S".indexOf( postingStatus ) != -1 )
					{
						wDate += "{icon=images/selected.png}";
					}
					if ( "UP".indexOf( postingStatus ) != -1 )
					{
						wDate += "{icon=images/posted.png}";
					}
					if ( "H".indexOf( postingStatus ) != -1 )
					{
						wDate += "{icon=images/hold.png}";
					}
					entityData[ 0 ] = entity;
					entityData[ 1 ] = wDate;
					entityData[ 2 ] = custCode;
					entityData[ 3 ] = projCode;	
					entityData[ 4 ] = actvCode;	
					// Time rows show units with the time mask and the bill amount, blanked for
					// users without rate access; expense rows show units with the numeric mask and
					// the expense amount.
					if ( type.equals( "T" ) )
					{
						entityData[ 5 ] = timeFormatter.valueToString( Double.parseDouble( entity.getColumnData( "Units" ) ) );
						// Users with billing rate access "N", or none, see a blank bill amount.
						entityData[ 6 ] = ( access == null || access.equals( "N" ) ) ? "" : Double.parseDouble( entity.getColumnData( "BillAmount" ) );
					}
					else
					{
						entityData[ 5 ] = unitsFormatter.valueToString( Double.parseDouble( entity.getColumnData( "Units" ) ) );
						msg("DisplayEntryList: get Amount : " + Double.toString( Double.parseDouble( entity.getColumnData( "Units" ) ) ) );		
						entityData[ 6 ] = Double.parseDouble( entity.getColumnData( "Amount" ) );
					}
					String ps1 = entity.getColumnData( "PostingStatus" );
					String ps2 = ps1 != null ? postingDesc.get( ps1 ) : "Unkown";
					String desc = entity.getColumnData( "Notes" );
					// Notes longer than 1000 characters are cut and marked, and carriage returns
					// become HTML line breaks in the tooltip.
					if ( desc.length() > 1000 )
					{
						desc = desc.substring( 0, 1000 ) + "\r...";
					}
					String toolTip = "<html><table width=400 border=0 cellspacing=0 cellpadding=2>";
					toolTip += "<tr valign=top><td width=80><b>Wip Date</b></td><td>" + defaultDateFormat.format( Timekeeper.m90DateFormat.parse( wipDate ) ) + "</td></tr>";
					toolTip += "<tr valign=top><td><b>Status</b></td><td>" + ps2 + "</td></tr>";
					toolTip += "<tr valign=top><td><b>Customer</b></td><td>" + entity.getColumnData( "CustomerCode" ) + "<br>" + entity.getColumnData( "CustomerName" ) + "</td></tr>";
					toolTip += "<tr valign=top><td><b>Project</b></td><td>" + entity.getColumnData( "ProjectCode" ) + "<br>" + entity.getColumnData( "ProjectDescription" ) + "</td></tr>";
					toolTip += "<tr valign=top><td><b>Activity</b></td><td>" + entity.getColumnData( "ActivityCode" ) + "<br>" + entity.getColumnData( "ActivityDescription" ) + "</td></tr>";
					toolTip += "<tr valign=top><td><b>Description</b></td><td>" + desc.replaceAll("\r", "<br>") + "</td></tr>";
					toolTip += "</table></html>";
					entryListBox.addRow( entityData, toolTip );
					// Time entries add adjusted hours, not raw hours, to the billing option
					// buckets; bill amounts use the same B, D and N split. A billing option other
					// than these three counts only in the overall totals.
					double hrs = type.equals( "T" ) ? Double.parseDouble( entity.getColumnData( "Units" ) ) : 0;
					double adj = type.equals( "T" ) ? Double.parseDouble( entity.getColumnData( "AdjustedUnits" ) ) : 0;
					double exp = type.equals( "T" ) ? 0 : Double.parseDouble( entity.getColumnData( "Amount" ) );
					double billAmt = Double.parseDouble( entity.getColumnData( "BillAmount" ) );
					if ( type.equals( "T" ) )
					{
						totals[ 0 ] += hrs;
						totals[ 1 ] += adj;
						if ( billingOption.equals( "B" ) )
						{
							totals[ 2 ] += adj;
							totals[ 5 ] += billAmt;
						}
						if ( billingOption.equals( "D" ) )
						{
							totals[ 3 ] += adj;
							totals[ 6 ] += billAmt;
						}
						if ( billingOption.equals( "N" ) )
						{
							totals[ 4 ] += adj;
							totals[ 7 ] += billAmt;
						}
					}
					else
					{
						totals[ 8 ] += exp;
						if ( reimburse.equals( "Y" ) )
						{
							totals[ 9 ] += exp;
						}
						if ( billingOption.equals( "B" ) )
						{
							totals[ 10 ] += billAmt;
						}
						if ( billingOption.equals( "D" ) )
						{
							totals[ 11 ] += billAmt;
						}
						if ( billingOption.equals( "N" ) )
						{
							totals[ 12 ] += billAmt;
						}
					}
				}
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}				
			// wipDate is assigned before any filter, so packAll runs whenever entryList has an
			// entity, even if none was shown; an exception stops the remaining rows, but the
			// totals gathered so far are still displayed.
			if ( wipDate != null )
			{
				entryListBox.packAll();
			}	
		}

		totalHrs.setValue( totals[ 0 ] );
		totalAdj.setValue(  totals[ 1 ] );
		billableHrs.setValue( totals[ 2 ] );
		doNotBillHrs.setValue(totals[ 3 ]);
		noChargeHrs.setValue( totals[ 4 ] );			
		totalBillable.setValue( totals[ 5 ] );
		totalDoNotBill.setValue( totals[ 6 ] );
		totalNoCharge.setValue( totals[ 7 ] );	
		totalExp.setValue( totals[ 8 ] );
		totalReimburse.setValue(  totals[ 9 ] );
		billableExp.setValue( totals[ 10 ] );
		doNotBillExp.setValue(totals[ 11 ]);
		noChargeExp.setValue( totals[ 12 ] );	

	}




	/**
	 * Copies each metadata column, counted from 1, from the control named after it in upper case,
	 * or else TK_DETAIL_ plus that name; controls returning null are skipped. Required-field
	 * errors are shown with Units replaced by the current label, for example Hours on a time
	 * entry, and make the result false.
	 */
	private boolean setEntryFields( Entry entry ) throws DatabaseException
	{
	
    	boolean retOK = true;
    	MetaData md = entry.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++)
		{
			String columnName = md.getColumnName(i).toUpperCase();
			NControl nc = controlMap.get(columnName);
			if (nc == null)
			{
				nc = controlMap.get("TK_DETAIL_" + columnName);
			}
			String stringValue = "";
			if (nc != null)
			{
				if (null != nc.getStringValue())
				{
					stringValue = nc.getStringValue();
					entry.setEntryField(columnName, stringValue);
				}
			}
		}
		String[] errors = entry.checkRequiredFields();
		if (errors != null)
		{
			StringBuffer msg = new StringBuffer("Cannot update due to the following:\n\n");
			for (String error : errors)
			{
				msg.append(error.replaceAll("Units", unitsDesc)).append("\n");
			}
			JOptionPane.showMessageDialog(tkui, msg.toString(), "Required Fields", JOptionPane.WARNING_MESSAGE);
			
			retOK = false;
		}
	
		// The approved checkbox value must be set manually
		NControl nc = controlMap.get( "APPROVED" );
		String stringValue = nc.getStringValue();
		entry.setEntryField( "Approved", stringValue );
		
		return retOK;
		
	}
	
	
	
	private void setUIFields( Entry entry ) throws DatabaseException
	{	
		setUIFields( entry, false );
	}
	
	
	/**
	 * Writes the entry's value into every control whose name the entry knows, skipping null
	 * values; with dependantFieldsOnly only controls whose upper-cased name starts with TK_ are
	 * touched. The edit flag and auto actions are suspended meanwhile, and the drop box lists are
	 * refreshed last.
	 */
	private void setUIFields( Entry entry, boolean dependantFieldsOnly  ) throws DatabaseException
	{	
		boolean tempEditMode = inEditMode;
		inEditMode = false;
		setAutoPerformActions( false );
		for ( String controlName : controlMap.keySet() )
		{
			if ( dependantFieldsOnly && ( controlName.toUpperCase().indexOf( "TK_" ) != 0 ) )
			{
				continue;
			}
			NControl nc = controlMap.get( controlName );
			if ( nc != null )
        	{
				String value = entry.getField( controlName );
				if ( value != null )
				{
					nc.setStringValue( value );
				}
            }
		}
		setDropBoxes();
		inEditMode = tempEditMode;
		setAutoPerformActions( true );	
	}

	
	
	/**
	 * Opens the memo dialog for the current customer and project codes; checkEnabled only enables
	 * its menu item when the needed codes are present.
	 */
	public void showCustomerMemoDialog() throws DatabaseException
	{
		
		String tmpCust = currentEntry.getField( "CustomerCode" );
		String tmpProj = currentEntry.getField( "ProjectCode" );

		MemoDialog.showDialog( tkui, dbBroker, tmpCust, tmpProj );
 
	}

	
	
	public void showProjectBudgetDialog() throws DatabaseException
	{
		
		String tmpCust = currentEntry.getField( "CustomerCode" );
		String tmpProj = currentEntry.getField( "ProjectCode" );

		ProjectBudgetDialog.showDialog( tkui, dbBroker, tmpCust, tmpProj );
 
	}


	
 	/**
 	 * Draws the holiday image, 7 by 7 pixels near the top left of the cell, when the cell's date
 	 * equals any holiday key; every key is compared for each cell.
 	 */
 	protected void paintNMonthViewBackground( Graphics g, int x, int y, int width, int height, long date )
	{

		for ( long holiday : Timekeeper.holidays.keySet() )
		{
			if ( date == holiday )
			{
				g.drawImage( Timekeeper.holidayImage, x + 3, y + 1, 7, 7, Color.WHITE, null );
			}
		}

	}

	
	
 	/**
 	 * True only when the project field holds text; the code is not checked against the database.
 	 */
 	public boolean hasValidProjetCode()
 	{
 		
 		boolean retval = false;
 		if ( project.getText().equals( "" ) )
 		{
 			retval = false;
 		}
 		else
 		{
 			retval = true;
 		}
 		return retval;
 		
 	}
 	


}
