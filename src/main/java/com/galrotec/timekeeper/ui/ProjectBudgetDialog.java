/*
 * Shows a modal 5-by-3 grid of hours and amounts for one customer project, in the rows Budget,
 * WIP, Billed and Available. The constructor stores the broker, the codes and the formatters. It
 * then calls loadData to fill the data array and only after that builds the GridTable over the
 * array. loadData reads the budget from TK_Project and sums hours and amounts from TK_Detail for
 * WIP and from TK_ProjectHistory for Billed. It then writes the labels and the formatted values
 * into data. Row 0 and column 0 hold labels, and GridTable paints them in the background of the
 * table's parent so they look like headings.
 */
package com.galrotec.timekeeper.ui;

import com.brunchboy.util.swing.relativelayout.AttributeConstraint;
import com.brunchboy.util.swing.relativelayout.AttributeType;
import com.brunchboy.util.swing.relativelayout.RelativeLayout;
import com.galrotec.db.Criteria;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.db.Entity;
import com.galrotec.nomads.util.NumericFieldFormatter;
import com.galrotec.nomads.util.TimeFieldFormatter;
import com.galrotec.timekeeper.Timekeeper;
import com.galrotec.timekeeper.TimekeeperResource;
import com.galrotec.util.StringUtils;
import com.galrotec.util.UIUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Simple dialog, which presents the budget and totals for a project
 */
public class ProjectBudgetDialog extends JDialog {
	private JButton okButton;
	private GridTable grid;
	/**
	 * Rows are [headings, Budget, WIP, Billed, Available] and columns are [label, hours, amount].
	 * Cell [0][0] is never set and stays empty.
	 */
	private String[][] data;
	/**
	 * Both formatters are created in the constructor and used only by loadData.
	 */
	private NumericFieldFormatter unitsFormatter = null;
	private TimeFieldFormatter timeFormatter = null;
	private TimekeeperResource tkRes;
	/**
	 * These fields are set before loadData runs, because loadData reads them.
	 */
	private DatabaseBroker dbBroker;
	private String customerCode;
	private String projectCode;

	/**
	 * Paints the label row and column differently from the value cells. The table is disabled, so
	 * it cannot be selected or edited.
	 */
	private class GridTable extends JTable {
		private Color defaultForeground = null;
		private Color defaultBackground = null;

		private GridTable(String[][] data, String[] colNames) {
			super(data, colNames);
			setEnabled(false);
			defaultForeground = getForeground();
			defaultBackground = getBackground();
		}

		public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int colIndex) {
			Component c = super.prepareRenderer(renderer, rowIndex, colIndex);
			// Every cell gets black text, including in a disabled table.
			c.setForeground(Color.BLACK);

			// Cell (2,1) is painted white, while (0,1) and (2,0) take the background of the
			// table's parent.
			if ((rowIndex != 0) && (colIndex != 0))
				c.setBackground(Color.WHITE);
			else
				c.setBackground(getParent().getBackground());

			return c;
		}
	}

	// Constructor builds the GUI.

	public ProjectBudgetDialog(Frame owner, DatabaseBroker broker, String customer, String project) {
		super(owner, true);
		RelativeLayout ourLayout = new RelativeLayout();
		tkRes = Timekeeper.tkResource;
		getContentPane().setLayout(ourLayout);
		setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 12));
		setSize(new Dimension(400, 200));
		setLocationRelativeTo(owner);
		setResizable(false);
		setTitle(tkRes.getString("Project History Summary"));

		dbBroker = broker;
		customerCode = customer;
		projectCode = project;
		unitsFormatter = new NumericFieldFormatter("-###,###,##0.00");
		timeFormatter = new TimeFieldFormatter(Timekeeper.timeFormatMask);
		// This is 5 rows by 3 columns, matching the cells that loadData fills.
		data = new String[5][3];
		String[] columns = {"1","2","3"};
		// This must come after the formatter and field setup, since loadData uses them. It also
		// fills data before the grid is built from it.
		loadData();

		ourLayout.addConstraint("okButton", AttributeType.BOTTOM, new AttributeConstraint("_container",
				AttributeType.BOTTOM, -10));
		ourLayout.addConstraint("okButton", AttributeType.TOP, new AttributeConstraint("okButton",
				AttributeType.BOTTOM, -25));
		ourLayout.addConstraint("okButton", AttributeType.RIGHT, new AttributeConstraint("_container",
				AttributeType.RIGHT, -10));
		ourLayout.addConstraint("okButton", AttributeType.LEFT, new AttributeConstraint("okButton", AttributeType.RIGHT,
				-75));
		// The grid is pinned 10 in from the top, left and right edges. No bottom constraint is
		// given.
		ourLayout.addConstraint("grid", AttributeType.TOP, new AttributeConstraint("_container", AttributeType.TOP, 10));
		ourLayout.addConstraint("grid", AttributeType.LEFT, new AttributeConstraint("_container", AttributeType.LEFT, 10));
		ourLayout.addConstraint("grid", AttributeType.RIGHT, new AttributeConstraint("_container", AttributeType.RIGHT, -10));

		// The table is added without a scroll pane, so the column names "1", "2" and "3" do not
		// show as a header. Row 0 of data acts as the header instead.
		grid = new GridTable(data, columns);
		DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
		rightRenderer.setHorizontalAlignment(JLabel.RIGHT);
		// The hours and amount columns are right-aligned, and the label column keeps the default
		// renderer.
		grid.getColumnModel().getColumn(1).setCellRenderer(rightRenderer);
		grid.getColumnModel().getColumn(2).setCellRenderer(rightRenderer);
		// Color.decode reads the decimal string of this number as an RGB value.
		grid.setGridColor(Color.decode(String.valueOf(8363449)));
		getContentPane().add(grid, "grid");

		okButton = new JButton(tkRes.getString("OK"));
		okButton.setMnemonic(KeyEvent.VK_O);
		getContentPane().add(okButton, "okButton");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ProjectBudgetDialog.this.setVisible(false);
				ProjectBudgetDialog.this.dispose();
			}
		});
	}

	/**
	 * Get the budget and totals data, put it in the grid.
	 */
	private void loadData() {
		// Totals start at zero. A failure part way through leaves every total not yet read at
		// zero; the user is told so, and the grid is still filled.
		double budgetHrs = 0.0;
		double budgetAmt = 0.0;
		double wipHrs = 0.0;
		double wipAmt = 0.0;
		double billedHrs = 0.0;
		double billedAmt = 0.0;

		try {
			dbBroker.setDatabase(Timekeeper.m90Database);
			Criteria c = dbBroker.newCriteria("TK_Project");
			c.setIndex("kPrimary");
			c.addEqualTo("CustomerCode", customerCode);
			c.addEqualTo("ProjectCode", projectCode);
			// This is an exact lookup on the primary index. If no project is found, both budget
			// totals stay at zero.
			Entity proj = dbBroker.findByCriteria(c);
			if (proj != null) {
				// parseDouble throws on null or non-numeric text. The catch below then skips all
				// the remaining queries and reports it.
				budgetHrs = Double.parseDouble(proj.getColumnData("BudgetedHours"));
				budgetAmt = Double.parseDouble(proj.getColumnData("BudgetedAmount"));
			}

			dbBroker.setDatabase(Timekeeper.m90Database);
			// WIP comes from detail rows of Type "T" and BillingOption "B", filtered by the two
			// PostingStatus conditions.
			c = dbBroker.newCriteria("TK_Detail");
			c.setIndex("kProject");
			c.addEqualTo("CustomerCode", customerCode);
			c.addEqualTo("ProjectCode", projectCode);
			c.addEqualTo("Type", "T");
			c.addEqualTo("BillingOption", "B");
			c.addEqualTo("PostingStatus", "U", true);
			c.addEqualTo("PostingStatus", "P", true);
			// The start and end keys limit the kProject scan to keys that begin with the customer
			// and project codes, each passed to padString with '\0' and a width of 30.
			c.setStartKey(StringUtils.padString(customerCode, '\0', true, 30) +
					StringUtils.padString(projectCode, '\0', true, 30));
			c.setEndKey(StringUtils.padString(customerCode, '\0', true, 30) +
					StringUtils.padString(projectCode, '\0', true, 30) + "\uffff");
			Vector<Entity> wip = dbBroker.queryByCriteria(c);
			for (Entity entity : wip) {
				// A row whose value cannot be parsed throws, and no further rows or queries are
				// read.
				wipHrs += Double.parseDouble(entity.getColumnData("AdjustedUnits"));
				wipAmt += Double.parseDouble(entity.getColumnData("BillAmount"));
			}

			dbBroker.setDatabase(Timekeeper.m90Database);
			c = dbBroker.newCriteria("TK_ProjectHistory");
			c.setIndex("kPrimary");
			c.addEqualTo("CustomerCode", customerCode);
			c.addEqualTo("ProjectCode", projectCode);
			// Billed totals are the sums over every history row that matches both codes.
			Vector<Entity> hist = dbBroker.queryByCriteria(c);
			for (Entity entity : hist) {
				billedHrs += Double.parseDouble(entity.getColumnData("ActualBillableTime"));
				billedAmt += Double.parseDouble(entity.getColumnData("BilledAmount"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			UIUtils.showMsg("The budget and totals of project " + projectCode + " could not be read.", "Timekeeper");
		}

		try {
			data[0][1] = tkRes.getString("Hours");
			data[0][2] = tkRes.getString("Amount");

			data[1][0] = tkRes.getString("Budget");
			// Budget hours are multiplied by 60 before formatting, while the WIP and billed values
			// are passed as summed. For example, 7.5 budget hours passes 450.0.
			data[1][1] = timeFormatter.valueToString(budgetHrs * 60.0);
			data[1][2] = unitsFormatter.valueToString(budgetAmt);

			data[2][0] = tkRes.getString("WIP");
			data[2][1] = timeFormatter.valueToString(wipHrs);
			data[2][2] = unitsFormatter.valueToString(wipAmt);

			data[3][0] = tkRes.getString("Billed");
			data[3][1] = timeFormatter.valueToString(billedHrs);
			data[3][2] = unitsFormatter.valueToString(billedAmt);

			data[4][0] = tkRes.getString("Available");
			// The budget less what is used, in WIP and billed: for example, a budget of 300 hours,
			// WIP 14 hours and billed 10 hours gives 276.
			data[4][1] = timeFormatter.valueToString(budgetHrs * 60.0 - wipHrs - billedHrs);
			// Amounts are not scaled: a budget of 1000.00 with WIP 150.00 and billed 200.00 gives
			// 650.00.
			data[4][2] = unitsFormatter.valueToString(budgetAmt - wipAmt - billedAmt);
		}
		catch (ParseException e) {
			// If a formatter throws, filling stops there, and the cells not yet reached stay null
			// and show empty.
			e.printStackTrace();
		}
	}

	/**
	 * Display the project budget dialog until the user pushes OK.
	 *
	 * @param owner The main UI
	 */
	public static void showDialog(Frame owner, DatabaseBroker broker, String customer, String project) {
		ProjectBudgetDialog d = new ProjectBudgetDialog(owner, broker, customer, project);
		// The dialog is modal, so this call returns only after OK hides and disposes it.
		d.setVisible(true);
	}
}
