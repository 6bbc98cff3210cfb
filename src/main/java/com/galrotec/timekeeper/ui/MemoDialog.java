/*
 * Shows a modal, read-only HTML view of the memos for one customer. showDialog builds the dialog
 * and makes it visible. The constructor lays out an OK button and a text pane, calls loadMemos
 * once to build the HTML, and puts the result in the pane. loadMemos reads the customer record
 * from TK_Customer and uses its codes to query the AR, TB and T2 memo tables, each only when its
 * Timekeeper posting flag is on. The broker is shared, so it is pointed at Timekeeper.m90Database
 * again before each lookup.
 */
package com.galrotec.timekeeper.ui;

import com.brunchboy.util.swing.relativelayout.AttributeConstraint;
import com.brunchboy.util.swing.relativelayout.AttributeType;
import com.brunchboy.util.swing.relativelayout.RelativeLayout;
import com.galrotec.db.Criteria;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.db.Entity;
import com.galrotec.timekeeper.Timekeeper;
import com.galrotec.timekeeper.TimekeeperResource;
import com.galrotec.util.StringUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * Very simple dialog, which presents the memo for the current project (or
 * customer if no project is selected).
 */
public class MemoDialog extends JDialog {

	// Constructor builds the GUI.

	public MemoDialog(Frame owner, DatabaseBroker broker, String customer, String project) {
		// The dialog is modal, so the setVisible(true) call in showDialog blocks until OK disposes
		// the dialog.
		super(owner, true);

		RelativeLayout ourLayout = new RelativeLayout();
		TimekeeperResource tkRes = Timekeeper.tkResource;

		getContentPane().setLayout(ourLayout);
		setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 12));
		setSize(new Dimension(600, 500));
		setLocationRelativeTo(owner);
		setResizable(false);
		setTitle(tkRes.getString("Customer Memos"));

		ourLayout.addConstraint("okButton", AttributeType.BOTTOM, new AttributeConstraint("_container",
				AttributeType.BOTTOM, -10));
		// The top is tied to the button's own bottom, and the left to its own right, so the button
		// is 25 high and 75 wide, set 10 in from the bottom-right corner.
		ourLayout.addConstraint("okButton", AttributeType.TOP, new AttributeConstraint("okButton",
				AttributeType.BOTTOM, -25));
		ourLayout.addConstraint("okButton", AttributeType.RIGHT, new AttributeConstraint("_container",
				AttributeType.RIGHT, -10));
		ourLayout.addConstraint("okButton", AttributeType.LEFT, new AttributeConstraint("okButton", AttributeType.RIGHT,
				-75));
		// The memo pane fills the container with a margin of 10 and stops 10 above the OK button.
		ourLayout.addConstraint("memo", AttributeType.TOP, new AttributeConstraint("_container", AttributeType.TOP, 10));
		ourLayout.addConstraint("memo", AttributeType.BOTTOM, new AttributeConstraint("okButton", AttributeType.TOP,
				-10));
		ourLayout.addConstraint("memo", AttributeType.LEFT, new AttributeConstraint("_container", AttributeType.LEFT,
				10));
		ourLayout.addConstraint("memo", AttributeType.RIGHT, new AttributeConstraint("_container", AttributeType.RIGHT,
				-10));

		JButton okButton = new JButton(tkRes.getString("OK"));
		okButton.setMnemonic(KeyEvent.VK_O);
		getContentPane().add(okButton, "okButton");

		// If loadMemos throws, including on a null project code, this empty string stays and the
		// pane shows nothing.
		String memos = "";
		try {
			memos = loadMemos(broker, customer, project);
		} catch (Exception e) {
			// Doesn't matter, the memos just won't show up
		}

		JTextPane memo = new JTextPane();
		// Content type is set before the text, so the tags built by loadMemos show as formatting.
		memo.setContentType("text/html");
		memo.setText(memos);
		memo.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(memo);

		getContentPane().add(scrollPane, "memo");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				MemoDialog.this.setVisible(false);
				MemoDialog.this.dispose();
			}
		});
	}

	/**
	 * Get the memos that are attached to the project or customer.
	 *
	 * @param dbBroker The database connection.
	 *
	 * @return The HTML version of the memos.
	 *
	 * @exception Exception if anything goes wrong.
	 */
	private String loadMemos(DatabaseBroker dbBroker, String customerCode, String projectCode) throws Exception {

		// Memos from every enabled source are appended here in the order AR, TB, T2.
		StringBuffer sb = new StringBuffer();
		dbBroker.setDatabase(Timekeeper.m90Database);

		Entity cust = dbBroker.newEntity("TK_Customer");
		cust.setColumnData(1, customerCode);
		cust = dbBroker.findByExample(cust);
		// The error text is returned in place of memos and is shown in the pane.
		if (cust == null)
			return "*** Error reading TK_Customer";

		// An empty project code means no project is checked, and only the customer's memos are
		// shown.
		if (projectCode.length() > 0) {
			dbBroker.setDatabase(Timekeeper.m90Database);
			Entity proj = dbBroker.newEntity("TK_Project");
			proj.setColumnData(1, customerCode);
			proj.setColumnData(2, projectCode);
			// The project must be the customer's. The AR, TB and T2 codes below are the
			// customer's, which the project record does not carry.
			if (dbBroker.findByExample(proj) == null)
				return "*** Error reading TK_Project";
		}

		// AR
		if ((Timekeeper.postToAR) || (Timekeeper.postToSO)) {

			// Get the AR customer division and number.
			String arCustDiv = cust.getColumnData("ARCustomerDivision");
			String arCustNum = cust.getColumnData("ARCustomerNumber");
			if ((arCustDiv != null) && (arCustNum != null)) {
				dbBroker.setDatabase(Timekeeper.m90Database);
				Criteria c = dbBroker.newCriteria("AR_CustomerMemo");
				String key = arCustDiv + arCustNum;
				c.setIndex("kPrimary");
				c.setStartKey(key);
				c.setEndKey(key + "\uffff");
				Vector<Entity> memos = dbBroker.queryByCriteria(c);
				for (Entity memo : memos) {
					// Each memo record becomes its code, its description, its text, and then a
					// rule.
					sb.append("<b>Memo Code: </b>" + memo.getColumnData("MemoCode") + "<br>");
					sb.append("<b>Memo Desc: </b>" + memo.getColumnData("MemoDesc"));
					sb.append("<p>" + memo.getColumnData("MemoText") + "<p><hr>");
				}
			}
		}

		// TB
		if (Timekeeper.postToTB) {
			String tbClientNum = cust.getColumnData("TBClientCode");
			if (tbClientNum != null) {
				dbBroker.setDatabase(Timekeeper.m90Database);
				// The table name is built from the database name after its first four characters;
				// for example, a name "ABCDXYZ" gives "TB_60XYZ.SOA".
				Criteria c = dbBroker.newCriteria("TB_60" + Timekeeper.m90Database.substring(4) + ".SOA");
				// The key is "1" followed by padString of the client code with a space and a width
				// of 7. The rows are limited both by the ExternalKey prefix and by the key range.
				String key = "1" + StringUtils.padString(tbClientNum, ' ', true, 7);
				c.addBeginsWith ("ExternalKey", key);
				c.setStartKey(key);
				c.setEndKey(key + "\uffff");
				Vector<Entity> memos = dbBroker.queryByCriteria(c);
				for (Entity memo : memos) {
					// Column 2 holds a fixed-layout record, and it is read by character position.
					String memoRec = memo.getColumnData(2);

					// A record with "000" in positions 22 to 24 is written as a heading that
					// carries the memo code. Every other record adds characters 25 to 74 as text.
					if (memoRec.substring(22, 25).equals("000")) {
						sb.append("<b>Memo Code: </b>" + memoRec.substring(25, 55) + "<br>" + "<p>");
					} else {
						String text;
						text = memoRec.substring(25, 75).replaceAll("~;~", "\n");
						sb.append(text);
					}

				}
				// One rule closes the TB group, even when no rows were found.
				sb.append("<p><hr>");
			}
		}

		// T2
		if (Timekeeper.postToT2) {
			String t2ClientDiv = cust.getColumnData("T2ClientDivision");
			String t2ClientNum = cust.getColumnData("T2ClientCode");
			if ((t2ClientDiv != null) && (t2ClientNum != null)) {
				// Unlike the TB key there is no leading "1". The T2 division comes first, then the
				// padded client code.
				String key = t2ClientDiv + StringUtils.padString(t2ClientNum, ' ', true, 7);
				dbBroker.setDatabase(Timekeeper.m90Database);
				Criteria c = dbBroker.newCriteria("T2_60" + Timekeeper.m90Database.substring(4) + ".SOA");
				c.addBeginsWith ("ExternalKey", key);
				c.setStartKey(key);
				c.setEndKey(key + "\uffff");
				Vector<Entity> memos = dbBroker.queryByCriteria(c);
				for (Entity memo : memos) {
					String memoRec = memo.getColumnData(2);

					// This works the same way as the TB records, but the marker is at positions 39
					// to 41.
					if (memoRec.substring(39, 42).equals("000")) {
						sb.append("<b>Memo Code: </b>" + memoRec.substring(42, 72) + "<br>" + "<p>");
					} else {
						String text;
						text = memoRec.substring(44, 94).replaceAll("~;~", "\n");
						sb.append(text);
					}
				}
				sb.append("<p><hr>");
			}
		}

		// Return the data
		return sb.toString();
	}

	/**
	 * Display a memos dialog until the user pushes OK.
	 *
	 * @param owner The main UI
	 */
	public static void showDialog(Frame owner, DatabaseBroker broker, String customer, String project) {
		// Each call builds a new dialog, so the memos are queried again every time.
		MemoDialog d = new MemoDialog(owner, broker, customer, project);
		d.setVisible(true);
	}
}
