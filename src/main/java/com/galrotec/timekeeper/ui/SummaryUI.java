/*
 * Shows one week of the active employee's time and expense entries, grouped per customer, project
 * and activity, with daily and weekly totals. A calendar pick in onCALENDAR snaps startDate and
 * endDate to a seven-day week. loadEntryList then queries that week into currentEntries, and
 * displayEntryList turns the cached list into rows and totals. The drop-box handlers only change a
 * filter code and redraw from the cache. companyChanged picks the library again, reloads,
 * requeries and redraws. The panel must be loaded before any handler runs, because bindControls
 * looks up every control field from controlMap after each load or reload.
 */
package com.galrotec.timekeeper.ui;

import com.galrotec.db.Criteria;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.db.DatabaseException;
import com.galrotec.db.Entity;
import com.galrotec.nomads.NDropBox;
import com.galrotec.nomads.NListBox;
import com.galrotec.nomads.NMonthView;
import com.galrotec.nomads.NMultiLine;
import com.galrotec.nomads.NPanel;
import com.galrotec.nomads.util.NumericFieldFormatter;
import com.galrotec.nomads.util.TimeFieldFormatter;
import com.galrotec.timekeeper.Timekeeper;
import com.galrotec.util.StringUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.TreeMap;
import java.util.Vector;

import org.jdesktop.swingx.calendar.DateSpan;
import org.jdesktop.swingx.calendar.DateUtils;

/**
 * Weekly summary panel for the time and expense entries.
 */
public class SummaryUI extends NPanel {
	
	private TimekeeperUI tkui;

	private String currentDataBase = ""; //$NON-NLS-1$
	private NumericFieldFormatter unitsFormatter = null;
	private TimeFieldFormatter timeFormatter = null;
	private String billRateAccess = ""; //$NON-NLS-1$
	/**
	 * Makes the eight-digit year-month-day strings that loadEntryList compares against WipDate and
	 * appends to the index keys.
	 */
	private SimpleDateFormat m90Format = new SimpleDateFormat("yyyyMMdd"); //$NON-NLS-1$
	/**
	 * onCALENDAR changes these two dates in place with setTime. displayEntryList measures each
	 * entry's day column from startDate, so both methods must see the same week.
	 */
	private Date startDate = new Date();
	private Date endDate = new Date();

	private NMonthView calendar = null;
	private NDropBox sel_Type = null;
	private NDropBox sel_BillingOption = null;
	private NDropBox sel_Status = null;
	private NListBox totalsListBox = null;
	private NListBox summaryListBox = null;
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

	/**
	 * Filter codes where "A" lets everything through. selType "T" keeps only time entries and "E"
	 * keeps only non-time entries.
	 */
	private String selType = "A"; //$NON-NLS-1$
	private String selBillingOption = "A"; //$NON-NLS-1$
	private String selStatus = "A"; //$NON-NLS-1$

	/**
	 * Stays null until a query succeeds. displayEntryList draws nothing while it is null.
	 */
	Vector<Entity> currentEntries = null;
	
	/**
	 * Sets up only the library, panel name and formatters. Controls stay null until loadPanel runs
	 * bindControls.
	 */
	public SummaryUI(TimekeeperUI owner, DatabaseBroker broker) {
		super();
		this.tkui = owner;
		dbBroker = broker;
		libraryFile = "TK_Entry.M4L"; //$NON-NLS-1$
		panelName = "DSUMMARY"; //$NON-NLS-1$
		iconFile = "images/timekeeper.gif"; //$NON-NLS-1$
		panelFont = new Font("Microsoft Sans Serif", Font.PLAIN, 12); //$NON-NLS-1$
		unitsFormatter = new NumericFieldFormatter("-#0.00"); //$NON-NLS-1$
		timeFormatter = new TimeFieldFormatter(Timekeeper.timeFormatMask);
	}

	private void getLibraryFile() {
		// Prefers a .M4C library over the .M4L one when it exists in TK. A company-specific one is
		// checked last, so it wins. For example, m90Database "MAS_ABC" gives "TK_Entry_ABC.M4C".
		// Each company starts again from the plain name.
		libraryFile = "TK_Entry.M4L"; //$NON-NLS-1$
		String tmpLib = libraryFile.substring(0, libraryFile.lastIndexOf('.')) + ".M4C"; //$NON-NLS-1$
		if (dbBroker.tableExists("TK", tmpLib)) { //$NON-NLS-1$
			libraryFile = tmpLib;
		}
		// substring(4) drops the first four characters of the company database name, so that name
		// needs at least four characters.
		String compLib = libraryFile.substring(0, libraryFile.lastIndexOf('.')) 
		+ "_" + Timekeeper.m90Database.substring(4).toUpperCase() + ".M4C"; //$NON-NLS-1$ //$NON-NLS-2$
		if (dbBroker.tableExists("TK", compLib)) { //$NON-NLS-1$
			libraryFile = compLib;
		}
	}

	/**
	 * Loads the panel and binds its controls.
	 * @exception java.lang.Exception If the panel cannot be loaded.
	 */
	public void loadPanel() throws Exception {
		// The library is chosen before the superclass load, so the load reads the chosen file.
		getLibraryFile();
		super.loadPanel();
		bindControls();
	}

	public void reloadPanel() throws Exception {
		getLibraryFile();
		super.reloadPanel();
		bindControls();
	}

	/**
	 * Looks up the controls again after every load or reload. Only the five hour fields get the
	 * time formatter. Both list boxes turn off row selection, so they only display data.
	 */
	private void bindControls() {
		calendar = (NMonthView)controlMap.get("CALENDAR"); //$NON-NLS-1$
		sel_Type = (NDropBox)controlMap.get("SEL_TYPE"); //$NON-NLS-1$
		sel_BillingOption = (NDropBox)controlMap.get("SEL_BILLINGOPTION"); //$NON-NLS-1$
		sel_Status = (NDropBox)controlMap.get("SEL_STATUS"); //$NON-NLS-1$
		totalsListBox = (NListBox)controlMap.get("TOTALSLIST"); //$NON-NLS-1$
		summaryListBox = (NListBox)controlMap.get("SUMMARYLIST"); //$NON-NLS-1$
		totalHrs = (NMultiLine)controlMap.get("TOTHRS"); //$NON-NLS-1$
		totalAdj = (NMultiLine)controlMap.get("TOTADJ"); //$NON-NLS-1$
		billableHrs = (NMultiLine)controlMap.get("BILLABLEHRS"); //$NON-NLS-1$
		noChargeHrs = (NMultiLine)controlMap.get("NOCHARGEHRS"); //$NON-NLS-1$
		doNotBillHrs = (NMultiLine)controlMap.get("DONOTBILLHRS"); //$NON-NLS-1$
		totalBillable = (NMultiLine)controlMap.get("TOTBILLABLE"); //$NON-NLS-1$
		totalNoCharge = (NMultiLine)controlMap.get("TOTNOCHARGE"); //$NON-NLS-1$
		totalDoNotBill = (NMultiLine)controlMap.get("TOTDONOTBILL"); //$NON-NLS-1$
		totalExp = (NMultiLine)controlMap.get("TOTEXP"); //$NON-NLS-1$
		totalReimburse = (NMultiLine)controlMap.get("TOTREIMBURSE"); //$NON-NLS-1$
		billableExp = (NMultiLine)controlMap.get("BILLABLEEXP"); //$NON-NLS-1$
		noChargeExp = (NMultiLine)controlMap.get("NOCHARGEEXP"); //$NON-NLS-1$
		doNotBillExp = (NMultiLine)controlMap.get("DONOTBILLEXP"); //$NON-NLS-1$

		totalHrs.setFieldFormatter(timeFormatter);
		totalAdj.setFieldFormatter(timeFormatter);
		billableHrs.setFieldFormatter(timeFormatter);
		noChargeHrs.setFieldFormatter(timeFormatter);
		doNotBillHrs.setFieldFormatter(timeFormatter);

		totalsListBox.setColumnControlVisible(false);
		totalsListBox.setAlternateRowHighlight(true);
		totalsListBox.setShowGrid(false);
		totalsListBox.setSelectionForeground(Timekeeper.SelectedForegroungColor); 
		totalsListBox.setSelectionBackground(Timekeeper.SelectedBackgroungColor); 
		totalsListBox.setAlternateRowBackground(Timekeeper.AlternateBackgroundColor);	
		totalsListBox.setRowSelectionAllowed(false);

		summaryListBox.setAlternateRowHighlight(true);
		summaryListBox.setShowGrid(false);
		summaryListBox.setColumnControlVisible(true);
		summaryListBox.setSelectionForeground(Timekeeper.SelectedForegroungColor); 
		summaryListBox.setSelectionBackground(Timekeeper.SelectedBackgroungColor); 
		summaryListBox.setAlternateRowBackground(Timekeeper.AlternateBackgroundColor);	
		summaryListBox.setRowSelectionAllowed(false);
		calendar.setDateToolTips(Timekeeper.holidays);
		calendar.setDateRange(new Date(), new Date());
	}
	/**
	 * Observer notifications are ignored by this panel.
	 */
	public void update(Observable controller, Object param) {
	}


public void onCALENDAR(NMonthView cal) throws DatabaseException {
	DateSpan ds = cal.getSelectedDateSpan();
	if (ds != null) {
		Date dt = cal.getSelectedDateSpan().getStartAsDate();
		// Moves back to the first day of the week. getDay counts Sunday as 0. For a Wednesday (3)
		// with a first-day value of 1, the offset is -3 + 1 - 1 = -3, which is the Sunday before.
		startDate.setTime(DateUtils.addDays(dt.getTime(), -dt.getDay() + cal.getFirstDayOfWeek() - 1));
		// Six days after the start, so the span covers seven days including both ends.
		endDate.setTime(DateUtils.addDays(startDate.getTime(), 6));
		// Selects the whole snapped week, so the calendar highlights all seven days and not only
		// the clicked one.
		cal.setSelectedDateSpan(new DateSpan(startDate, endDate));
		cal.updateUI();
		cal.setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 10)); //$NON-NLS-1$
		// The database is queried only here and in companyChanged. The filter handlers reuse the
		// loaded entries.
		loadEntryList();
		displayEntryList();
	}
}

public void onSEL_TYPE(NDropBox db) {
	// Redraws from the cached entries without querying the database again.
	selType = db.getStringValue();
	displayEntryList();
}

public void onSEL_BILLINGOPTION(NDropBox db) {
	selBillingOption = db.getStringValue();
	displayEntryList();
}

public void onSEL_STATUS(NDropBox db) {
	selStatus = db.getStringValue();
	displayEntryList();
}

/**
 * The library and layout can differ per company, so the panel is reloaded before the data is
 * requeried. Any failure is only printed.
 */
public void companyChanged() {
	try {
		reloadPanel();
		loadEntryList();
		displayEntryList();
	} catch (Exception e) {
		e.printStackTrace();
	}
}

private void loadEntryList() throws DatabaseException {
	// Read again on each load, so displayEntryList uses the current bill-rate access code.
	billRateAccess = Timekeeper.loggedInEmployeeOptions.getColumnData("BillingRateAccess");  //$NON-NLS-1$
	//load the entries of the selected week
	String selStartDate = m90Format.format(startDate);
	String selEndDate = m90Format.format(endDate);
	// One day past endDate. It is used only in the index end key, while the LessOrEqual condition
	// on WipDate still limits results to endDate.
	String selEndDate2 = m90Format.format(DateUtils.addDays(startDate.getTime(), 7));

	// Empties both lists before the query. displayEntryList clears them again before it fills
	// them.
	summaryListBox.clear();
	totalsListBox.clear();
	try {
		dbBroker.setDatabase(Timekeeper.m90Database);
		Criteria c = dbBroker.newCriteria(Timekeeper.detailTable);
		c.setIndex("kEmployee"); //$NON-NLS-1$
		c.addEqualTo("EmployeeCode", Timekeeper.activeEmployee); //$NON-NLS-1$
		c.addGreaterOrEqual("WipDate", selStartDate); //$NON-NLS-1$
		c.addLessOrEqual("WipDate", selEndDate); //$NON-NLS-1$
		// Index keys are the employee code padded with NUL characters to 30, followed by the date
		// string. This scans the kEmployee index for just this employee and week.
		c.setStartKey(StringUtils.padString(Timekeeper.activeEmployee, '\000', true, 30) + selStartDate);
		c.setEndKey(StringUtils.padString(Timekeeper.activeEmployee, '\000', true, 30) + selEndDate2);
		// When the query throws, currentEntries keeps the previous week's list.
		currentEntries = dbBroker.queryByCriteria(c);
	} catch (Exception e) {
		e.printStackTrace();		
	}
}

protected void displayEntryList() {
	// totals slots: 0 is hours, 1 is adjusted hours, 2–4 are adjusted hours for B, D and N, and
	// 5–7 are their time bill amounts. Slot 8 is expense amount, 9 is reimbursable amount, and
	// 10–12 are expense bill amounts for B, D and N. In timeTotals and expTotals, slots 0–6 are
	// days and 7 is the week total.
	double [] totals = new double[15];
	double [] expTotals = new double[8];
	double [] timeTotals = new double[8];
	totalsListBox.clear();
	summaryListBox.clear();
	double billTotal = 0;
	if (currentEntries == null) return;
	try {
		TreeMap<String, String[]> tm = new TreeMap<String, String[]>();
		for (Entity entity : currentEntries) {
			String type = entity.getColumnData("Type"); //$NON-NLS-1$
			String billingOption = entity.getColumnData("BillingOption"); //$NON-NLS-1$
			String postingStatus = entity.getColumnData("PostingStatus"); //$NON-NLS-1$
			// Only the status filter runs before the totals. The type, billing and code filters
			// further down affect rows but not the summary fields.
			if (!selStatus.equals("A") && !selStatus.equals(postingStatus)) continue; //$NON-NLS-1$
			String id = entity.getColumnData("EntryID"); //$NON-NLS-1$
			String cust = entity.getColumnData("CustomerCode"); //$NON-NLS-1$
			String proj = entity.getColumnData("ProjectCode"); //$NON-NLS-1$
			String actv = entity.getColumnData("ActivityCode"); //$NON-NLS-1$
			String wipDate = entity.getColumnData("WipDate"); //$NON-NLS-1$
			String units = entity.getColumnData("Units"); //$NON-NLS-1$
			String billAmount = entity.getColumnData("BillAmount"); //$NON-NLS-1$
			String reimbursable = entity.getColumnData("Reimbursable"); //$NON-NLS-1$
			// Any Type other than "T" is treated as an expense. A non-numeric Units,
			// AdjustedUnits, Amount or BillAmount throws, and the outer catch abandons the rest of
			// the display.
			double hrs = (type.equals("T")) ? Double.parseDouble(units) : 0; //$NON-NLS-1$
			double adj = (type.equals("T")) ? Double.parseDouble(entity.getColumnData("AdjustedUnits")) : 0; //$NON-NLS-1$ //$NON-NLS-2$
			double exp = (type.equals("T")) ? 0 : Double.parseDouble(entity.getColumnData("Amount")); //$NON-NLS-1$ //$NON-NLS-2$
			double billAmt = Double.parseDouble(billAmount);
			billTotal += billAmt;
			if (type.equals("T")) { //$NON-NLS-1$
				totals[0] += hrs;
				totals[1] += adj;
				// Billing options other than B, D and N add to the overall hours but to none of
				// the split totals.
				if (billingOption.equals("B")) { //$NON-NLS-1$
					totals[2] += adj;
					totals[5] += billAmt;
				}
				if (billingOption.equals("D")) { //$NON-NLS-1$
					totals[3] += adj;
					totals[6] += billAmt;
				}
				if (billingOption.equals("N")) { //$NON-NLS-1$
					totals[4] += adj;
					totals[7] += billAmt;
				}
			} else {
				totals[8] += exp;
				if (reimbursable.equals("Y")) totals[9] += exp; //$NON-NLS-1$
				if (billingOption.equals("B")) totals[10] += billAmt; //$NON-NLS-1$
				if (billingOption.equals("D")) totals[11] += billAmt; //$NON-NLS-1$
				if (billingOption.equals("N")) totals[12] += billAmt; //$NON-NLS-1$
			}
			//eliminate entries not matching the filters
			if ((selType.equals("T") && !type.equals("T"))  //$NON-NLS-1$ //$NON-NLS-2$
				|| (selType.equals("E") && type.equals("T")) //$NON-NLS-1$ //$NON-NLS-2$
				|| (!selBillingOption.equals("A") && !selBillingOption.equals(billingOption))  //$NON-NLS-1$
				|| ((cust.length() < tkui.filterCust.length()) || (!cust.toUpperCase().substring(0, tkui.filterCust.length()).equals(tkui.filterCust.toUpperCase()))) 
				|| ((proj.length() < tkui.filterProj.length()) || (!proj.toUpperCase().substring(0, tkui.filterProj.length()).equals(tkui.filterProj.toUpperCase()))) 
				|| ((actv.length() < tkui.filterActv.length()) || (!actv.toUpperCase().substring(0, tkui.filterActv.length()).equals(tkui.filterActv.toUpperCase()))) 
				) {	
				// Reached when any filter fails. Customer, project and activity filters are
				// case-insensitive prefix tests. An empty filter passes every code, and a code
				// shorter than its filter fails.
				continue;
			}
			//update the entry detail total
			String key = StringUtils.padString(cust, ' ', true, 30) + StringUtils.padString(proj, ' ', true, 30) + StringUtils.padString(actv, ' ', true, 30);
			// Row layout: 0 is the comma list of entry ids, 1–3 are the codes, 4–10 are the seven
			// days and 11 is the bill amount. Each code in the key is padded to 30 with spaces, so
			// the TreeMap sorts by customer, then project, then activity.
			String[] rowData = new String[12];
			rowData[0] = ""; //id list //$NON-NLS-1$
			rowData[1] = cust;
			rowData[2] = proj;
			rowData[3] = actv;
			for (int i = 4; i < 12; i++) {
				rowData[i] = ""; //$NON-NLS-1$
			}
			// if we already have a row for this entry, then
			// update it with the new data
			if (tm.containsKey(key)) {
				// Reuses the existing row, so this entry's values add to the same cells and the
				// fresh array is dropped.
				rowData = tm.get(key);
			}
			// The bill amount column is filled only for an access code found in "VMO". Otherwise,
			// or with none, it stays blank.
			if (billRateAccess != null && "VMO".indexOf(billRateAccess) != -1) { //$NON-NLS-1$
				Double temp = (Double)unitsFormatter.stringToValue(rowData[11]);
				temp = temp + Double.valueOf(billAmt);
				rowData[11] = unitsFormatter.valueToString(temp);
			} else {
				rowData[11] = ""; //$NON-NLS-1$
			}
			// add the entry id to the field
			rowData[0] += id + ",";  //$NON-NLS-1$
			// update the day fields
			int day = DateUtils.getDaysDiff(startDate.getTime(), Timekeeper.m90DateFormat.parse(wipDate).getTime());
			if (type.equals("T")) { //$NON-NLS-1$
				Double temp = (Double)timeFormatter.stringToValue(rowData[4+day]);
				temp = temp + Double.valueOf(hrs);
				timeTotals[day] += hrs;
				timeTotals[7] += hrs;
				rowData[4+day] = timeFormatter.valueToString(temp);
			} else {
				// Expense cells and expense day totals add the bill amount, not the Amount column
				// used in totals slot 8.
				Double temp = (Double)unitsFormatter.stringToValue(rowData[4+day]);
				temp = temp + Double.valueOf(billAmt);
				expTotals[day] += billAmt;
				expTotals[7] += billAmt;
				rowData[4+day] = unitsFormatter.valueToString(temp);
			}
			tm.put(key, rowData);
		}
		// Rows are added in TreeMap key order, so they are sorted by customer, project and
		// activity.
		for (String[] row : tm.values()) summaryListBox.addRow(row, ""); //$NON-NLS-1$
		
		// Both totals rows share this array. Slot 0 is left unset, 1 is the label, 2–8 are the
		// days and 9 is the week total.
		String[] rowData = new String[10];
		rowData[1] = "Hours"; //$NON-NLS-1$
		for (int day = 0; day < 8; day++) {
			// A zero total shows as a blank cell, not a formatted zero.
			if (timeTotals[day] != 0) {
				rowData[2+day] = timeFormatter.valueToString(timeTotals[day]);
			} else {
				rowData[2+day] = ""; //$NON-NLS-1$
			}
		}
		totalsListBox.addRow(rowData, ""); //$NON-NLS-1$
		
		rowData[1] = "Expenses"; //$NON-NLS-1$
		for (int day = 0; day < 8; day++) {
			if (expTotals[day] != 0) {
				rowData[2+day] = unitsFormatter.valueToString(expTotals[day]);
			} else {
				rowData[2+day] = ""; //$NON-NLS-1$
			}
		}
		totalsListBox.addRow(rowData, ""); //$NON-NLS-1$
			
		//update the column headers
		Date displayDate = new Date();
		for (int day = 0; day < 7; day++) {
			displayDate.setTime(DateUtils.addDays(startDate.getTime(), day));
			// Takes three characters at a time, so day 2 gives "Tue", followed by the formatted
			// date.
			String dateString1 = "SunMonTueWedThrFriSat".substring(day * 3, (day + 1) * 3) + " " + Timekeeper.mdyDateFormat.format(displayDate); //$NON-NLS-1$
			String dateString2 = Timekeeper.mdyDateFormat.format(displayDate);
			// The totals list has one leading column before the days and the summary list has
			// three, hence the offsets day + 1 and day + 3.
			totalsListBox.getColumnModel().getColumn(day + 1).setHeaderValue(dateString1);
			totalsListBox.getTableHeader().repaint();
			summaryListBox.getColumnModel().getColumn(day + 3).setHeaderValue(dateString2);
			summaryListBox.getTableHeader().resizeAndRepaint();
		}
	
		//update the totals display
		totalHrs.setValue(totals[0]);
		totalAdj.setValue(totals[1]);
		billableHrs.setValue(totals[2]);
		doNotBillHrs.setValue(totals[3]);
		noChargeHrs.setValue(totals[4]);
		totalBillable.setValue(totals[5]);
		totalDoNotBill.setValue(totals[6]);
		totalNoCharge.setValue(totals[7]);
		totalExp.setValue(totals[8]);
		totalReimburse.setValue(totals[9]);
		billableExp.setValue(totals[10]);
		doNotBillExp.setValue(totals[11]);
		noChargeExp.setValue(totals[12]);
	} catch (Exception e) {
		e.printStackTrace();
	}
}

	/**
	 * Draws a 7 by 7 holiday image in the cell's top-left area only when the cell's date exactly
	 * equals a holiday key.
	 */
	protected void paintNMonthViewBackground(Graphics g, int x, int y, int width, int height, long date) {
	for (long holiday : Timekeeper.holidays.keySet()) { 
		if (date == holiday) {
			g.drawImage(Timekeeper.holidayImage,x+3,y+1,7,7,Color.WHITE, null);
		}
	}
}

/**
 * On opening, shows the bill-rate group according to the access code and loads the week from the
 * calendar's current selection.
 */
public void windowOpened(WindowEvent e) {
	try {
		billRateAccess = Timekeeper.loggedInEmployeeOptions.getColumnData("BillingRateAccess");  //$NON-NLS-1$
		// The bill rate group is hidden only when access is "N" or missing. The current calendar
		// selection is then loaded, and nothing loads if there is none.
		setGroupVisible("BILLRATEVIEW", billRateAccess != null && !(billRateAccess.equals("N")));  //$NON-NLS-1$ //$NON-NLS-2$
		onCALENDAR(calendar);
	} catch (DatabaseException e1) {
		e1.printStackTrace();
	}
}
	

}
