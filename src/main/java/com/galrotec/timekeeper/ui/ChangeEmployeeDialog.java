package com.galrotec.timekeeper.ui;

import com.galrotec.db.Criteria;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.db.DatabaseException;
import com.galrotec.db.Entity;
import com.galrotec.nomads.NButton;
import com.galrotec.nomads.NMultiLine;
import com.galrotec.nomads.NPanel;
import com.galrotec.timekeeper.Timekeeper;
import com.galrotec.util.UIUtils;

import java.awt.Font;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JDialog;

/**
 * Shown as the content of a modal JDialog built by showDialog. The owner field is that dialog, and
 * it is disposed on cancel or on a successful accept.
 */
public class ChangeEmployeeDialog extends NPanel
{
	private Window owner;
	private NMultiLine employee = null;
	private TimekeeperUI tkui = null;
	private boolean validEmployee = false;
	private Entity selectedEmployee = null;
	
	
	
	/**
	 * Method to setup the dialog when the application is running.
	 */
	public ChangeEmployeeDialog(TimekeeperUI frame,DatabaseBroker broker,ResourceBundle tkResource,Window owner)
	{
		this.dbBroker = broker;
		this.tkui = frame;
		this.owner = owner;
		
		libraryFile = "TK_Entry.M4L";
		panelName = "Dchangeemp";
		iconFile = "images/timekeeper.gif";
		panelFont = new Font("Microsoft Sans Serif",Font.PLAIN,12);
		
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
				
		setResourceBundle(tkResource);
			
		try
		{
			broker.setDatabase(Timekeeper.m90Database);
			
			loadPanel();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Method to load this particular panel.
	 */
	public void loadPanel() throws Exception
	{
		super.loadPanel();
		employee = (NMultiLine) controlMap.get("EMPLOYEE");
	}
	
	/**
	 * When the user click the lookup button.
	 * 
	 * @param ml The employee field.
	 */
	public boolean lookupEMPLOYEE(NMultiLine ml)
	{
		try
		{
			String value = employee.getText();
			dbBroker.setDatabase(Timekeeper.m90Database);
			Criteria c = dbBroker.newCriteria("TK_Employee");
			
			c.setIndex("kPrimary");
			c.addBeginsWith("EmployeeCode",value);
			// The lookup lists only active employees. Anyone who is not a corporate administrator
			// is also limited to their own department.
			c.addEqualTo("Status","A");
			if(!Timekeeper.loggedInEmployeeOptions.getColumnData("CorporateAdministrator").equals("Y"))
			{
				c.addEqualTo("DepartmentCode",Timekeeper.loggedInEmployeeOptions.getColumnData("DepartmentCode"));
			}
			
			String title = Timekeeper.tkResource.getString("Employee Lookup");
			String []ret = LookupDialog.doLookup(this,title,dbBroker,c,"EmployeeCode,Name");
			
			if(ret == null)
			{
				return false;
			}
			
			// Column 0 of the lookup result is EmployeeCode, because the columns passed are
			// "EmployeeCode,Name". The code is then revalidated through onEMPLOYEE so both paths
			// set the flags the same way.
			employee.setText(ret[0]);
			
			return onEMPLOYEE(ml);
		}
		catch(DatabaseException e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * When the user enters an employee code or tabs off of it.
	 * 
	 * @param ml The employee field.
	 */
	public boolean onEMPLOYEE(NMultiLine ml)
	{
		boolean retval = false;
		
		try
		{
			Entity ret;
			String value = employee.getText();
			
			dbBroker.setDatabase(Timekeeper.m90Database);
			Criteria c = dbBroker.newCriteria("TK_Employee");
			
			c.setIndex("kPrimary");
			c.addEqualTo("EmployeeCode",value);
			// A typed code is held to the lookup's rule: active, and in the user's own department
			// unless the user is a corporate administrator.
			c.addEqualTo("Status","A");
			if(!Timekeeper.loggedInEmployeeOptions.getColumnData("CorporateAdministrator").equals("Y"))
			{
				c.addEqualTo("DepartmentCode",Timekeeper.loggedInEmployeeOptions.getColumnData("DepartmentCode"));
			}
			
			ret = dbBroker.findByCriteria(c);
			
			// On a miss (or an employee the user may not pick) the field and both flags are cleared,
			// so onACCEPT cannot accept an earlier selection.
			if(ret == null)
			{
				UIUtils.showMsg("Invalid employee.","Timekeeper");
				employee.setText("");
				validEmployee = false;
				selectedEmployee = null;
			}
			else
			{
				selectedEmployee = ret;
				validEmployee = true;
				retval = true;
			}
		}
		catch(DatabaseException e)
		{
			e.printStackTrace();
		}
		
		return retval;
	}
	
	/**
	 * When the user clicks on the cancel button.
	 * 
	 * @param cancelButton Reference to the button pressed.
	 */
	public void onCANCEL(NButton cancelButton)
	{
		owner.dispose();
	}
	
	/**
	 * When the user clicks on the accept button.
	 * 
	 * @param acceptButton Reference to the button pressed.
	 */
	public void onACCEPT(NButton acceptButton)
	{
		if(validEmployee)
		{
			try
			{
				// The active employee is set before the employee info is reloaded and the UI
				// refreshed. The dialog closes only if none of these throws a DatabaseException.
				Timekeeper.activeEmployee = selectedEmployee.getColumnData("EmployeeCode");
				Timekeeper.loadEmployeeInfo();
				tkui.companyChanged();
				tkui.updateTitleBar();
				
				if(owner != null)
				{
					owner.dispose();
				}
			}
			catch(DatabaseException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			UIUtils.showMsg("Please enter a valid employee.","Timekeeper");
		}
		
	}
	
	
	/**
	 * Method to show the modal dialog.
	 */
	public static void showDialog(TimekeeperUI owner,DatabaseBroker broker,ResourceBundle tkResource)
	{
		JDialog jd = new JDialog(owner,"Change Employee",true);
		ChangeEmployeeDialog d = new ChangeEmployeeDialog(owner,broker,tkResource,jd);
		
		jd.setBounds(d.getBounds());
		jd.setLocationRelativeTo(owner);
		jd.setContentPane(d.getContentPane());
		
		// This blocks until cancel or accept disposes the dialog.
		jd.setVisible(true);
	}
}
