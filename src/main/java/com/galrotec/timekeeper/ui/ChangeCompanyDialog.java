/*
 * Asks the user to pick one of the companies in Timekeeper.validCompanyMap from a modal dialog and
 * returns its code. getCompany clears the shared static result and then constructs the dialog,
 * whose constructor ends with setVisible(true) and so blocks until the window closes. Accept
 * stores the chosen code in the static field, while Cancel stores null. Both buttons close the
 * window by dispatching a closing event, and getCompany then returns whatever the field holds.
 */
package com.galrotec.timekeeper.ui;

import com.brunchboy.util.swing.relativelayout.AttributeConstraint;
import com.brunchboy.util.swing.relativelayout.AttributeType;
import com.brunchboy.util.swing.relativelayout.RelativeLayout;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.timekeeper.Timekeeper;
import com.galrotec.timekeeper.TimekeeperResource;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

public class ChangeCompanyDialog extends JDialog implements ActionListener {

	// Screen objects
	private JLabel label;
	private JLabel desc;
	private JComboBox company;
	private JButton accept;
	private JButton cancel;

	// internal variables
	private TimekeeperResource tkRes;
	private static String title;
	/**
	 * Static so the result outlives the dialog, which getCompany never keeps a reference to; it is
	 * read right after the constructor returns.
	 */
	private static String retval = null;

	private ChangeCompanyDialog(Frame owner) {
		// On first use the title is still null here; setTitle below supplies the resource text,
		// and later dialogs start from the value left by the previous one.
		super(owner, ChangeCompanyDialog.title, true);
		setSize(400, 155);
		// A null argument centers the dialog on the screen rather than on the owner.
		setLocationRelativeTo(null);
		// actionPerformed relies on this: the WINDOW_CLOSING event it dispatches disposes the
		// dialog and ends the modal wait.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// Retrieve the resource bundle
		tkRes = Timekeeper.tkResource;
		ChangeCompanyDialog.title = tkRes.getString("Change Company");
		setTitle(ChangeCompanyDialog.title);

		// Set our layout manager
		RelativeLayout ourLayout = new RelativeLayout();
		getContentPane().setLayout(ourLayout);

		// The constraints
		ourLayout.addConstraint("label", AttributeType.TOP, new AttributeConstraint("_container", AttributeType.TOP, 10));
		ourLayout.addConstraint("label", AttributeType.LEFT, new AttributeConstraint("_container", AttributeType.LEFT, 15));

	    ourLayout.addConstraint("desc", AttributeType.TOP, new AttributeConstraint("label", AttributeType.BOTTOM, 10));
	    ourLayout.addConstraint("desc", AttributeType.LEFT, new AttributeConstraint("_container", AttributeType.LEFT, 15));
	    
	    ourLayout.addConstraint("company", AttributeType.TOP, new AttributeConstraint("label", AttributeType.BOTTOM, 10));
		ourLayout.addConstraint("company", AttributeType.LEFT, new AttributeConstraint("desc", AttributeType.RIGHT, 10));
		ourLayout.addConstraint("company", AttributeType.RIGHT, new AttributeConstraint("_container", AttributeType.RIGHT, -15));

	    ourLayout.addConstraint("cancel", AttributeType.TOP, new AttributeConstraint("company", AttributeType.BOTTOM, 10));
	    // Cancel is fixed at 25 pixels tall and 75 wide at the right edge, and Accept gets the
	    // same size 2 pixels to its left.
	    ourLayout.addConstraint("cancel", AttributeType.BOTTOM, new AttributeConstraint("cancel", AttributeType.TOP, 25));
	    ourLayout.addConstraint("cancel", AttributeType.RIGHT, new AttributeConstraint("_container", AttributeType.RIGHT, -10));
	    ourLayout.addConstraint("cancel", AttributeType.LEFT, new AttributeConstraint("cancel", AttributeType.RIGHT, -75));
	    
	    ourLayout.addConstraint("accept", AttributeType.TOP, new AttributeConstraint("company", AttributeType.BOTTOM, 10));
	    ourLayout.addConstraint("accept", AttributeType.BOTTOM, new AttributeConstraint("accept", AttributeType.TOP, 25));
	    ourLayout.addConstraint("accept", AttributeType.RIGHT, new AttributeConstraint("cancel", AttributeType.LEFT, -2));
	    ourLayout.addConstraint("accept", AttributeType.LEFT, new AttributeConstraint("accept", AttributeType.RIGHT, -75));

	    //instantiate the label
	    label 										= new JLabel(tkRes.getString("Please select the Company"));
	    getContentPane().add(label, "label");

	    // instantiate the description
	    desc 										= new JLabel(tkRes.getString("Company"));
	    getContentPane().add(desc, "desc");

	    // instantiate the combo
	    company 									= new JComboBox();
	    // Items follow the key set's iteration order and read as code, " - ", name, for example
	    // "ABC - " plus the name; a company stored with an empty name still shows its code and the
	    // dash.
	    Set<String> comps							= Timekeeper.validCompanyMap.keySet();
	    DatabaseBroker dbBroker						= DatabaseBroker.getBroker();
	    String brokerDB								= dbBroker.getDatabase();
	    Iterator<String> it							= comps.iterator(); 
	    while (it.hasNext()) {
	        String comp 							= it.next();
	        String compName							= Timekeeper.validCompanyMap.get(comp);
	        String companyItem						= comp+" - "+compName;
	        company.addItem(companyItem);
	        // Preselect the company the broker is currently connected to
	        if (brokerDB != null && brokerDB.length() > 4 && comp.equals(brokerDB.substring(4))) {
	            company.setSelectedItem(companyItem);
	        }
	    }
	    getContentPane().add(company, "company");

	    // instantiate the okButton
	    accept 										= new JButton(tkRes.getString("Accept"));
	    accept.setMnemonic(KeyEvent.VK_A);
	    accept.addActionListener(this);
	    getContentPane().add(accept, "accept");

	    // instantiate the cancelButton
	    cancel 										= new JButton(tkRes.getString("Cancel"));
	    cancel.setMnemonic(KeyEvent.VK_C);
	    cancel.addActionListener(this);
	    getContentPane().add(cancel, "cancel");

	    // Because the dialog is modal, this blocks inside the constructor until the window closes,
	    // which is why getCompany can read retval right after new.
	    setVisible(true);
	}

	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == accept) {
			String comp = (String) company.getSelectedItem();
			// With an empty list there is no selection, so Accept does nothing and the dialog
			// stays open.
			if (comp != null) {
				// The code is taken as the first three characters of the item, so "ABC - " plus a
				// name yields "ABC".
				ChangeCompanyDialog.retval = comp.substring(0, 3);
				this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
			}
		}

		if (ae.getSource() == cancel) {
			ChangeCompanyDialog.retval = null;
			this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
		}
	}

	public static String getCompany(Frame owner) {
		// Accept sets it; Cancel and a close leave null.
		retval = null;
		new ChangeCompanyDialog(owner);
		
		return retval;
	}

}
