package com.galrotec.timekeeper.ui;

import com.galrotec.db.Criteria;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.db.DatabaseException;
import com.galrotec.nomads.NButton;
import com.galrotec.nomads.NFontedText;
import com.galrotec.nomads.NMultiLine;
import com.galrotec.nomads.NPanel;
import com.galrotec.timekeeper.Timekeeper;

import java.awt.Font;
import java.util.ResourceBundle;

import javax.swing.JDialog;

public class FilterDialog extends NPanel
{
	private JDialog owner;
	private NMultiLine filterField = null;
	private NFontedText fieldDesc = null;
	private NFontedText fieldText = null;
	private TimekeeperUI tkui = null;
	private String table = "";
	private String type = "";
	private String typeCode = "";
	private String lookupCols = "";
	private String lookupIndex = "";
	private String filterTitle = "";
	private String filterDesc = "";
	private String filterText = "";
	/**
	 * Static so showDialog can read it after the modal dialog closes. showDialog starts it at the
	 * current value, so closing without OK changes nothing.
	 */
	private static String selection = "";
	
	
	
	/**
	 * Method to setup the dialog when the application is running.
	 */
	public FilterDialog(TimekeeperUI frame,DatabaseBroker broker,ResourceBundle tkResource,String table,String currentValue,JDialog owner)
	{
		this.dbBroker = broker;
		this.tkui = frame;
		this.table = table;
		this.owner = owner;
		
		libraryFile = "TK_Entry.M4L";
		panelName = "Dfilter";
		iconFile = "images/timekeeper.gif";
		panelFont = new Font("Microsoft Sans Serif",Font.PLAIN,12);
		
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
				
		setResourceBundle(tkResource);
			
		try
		{
			loadPanel();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Set after loadPanel, which binds filterField.
		filterField.setText(currentValue);
	}
	
	
	/**
	 * Method to load this particular panel.
	 */
	public void loadPanel() throws Exception
	{
		super.loadPanel();
		
		filterField = (NMultiLine) controlMap.get("FILTER");
		fieldDesc = (NFontedText) controlMap.get("FT_DESC");
		fieldText = (NFontedText) controlMap.get("FT_TEXT");
		
		// The type is the table name minus its first three characters. For example, "TK_Customer"
		// gives "Customer" and the key column "CustomerCode". Names shorter than three characters
		// throw here.
		type = table.substring(3);
		typeCode = type + "Code";
		fieldDesc.setText(getResourceBundle().getString(type));
		
		// The resource key is built from the type, e.g. "TK_EntryCustomerFilter".
		String text = "TK_Entry" + type + "Filter";
		
		fieldText.setText(getResourceBundle().getString(text));
		
		// Since this commonly occurs, set up a default.  Some cases it may change.
		lookupCols = typeCode + ",Description";  
		lookupIndex = "kPrimary";
		
		// These are exceptions
		if(type.toUpperCase().equals("CUSTOMER"))
		{
			lookupCols = typeCode + ",Name";
		}
		
		if(type.toUpperCase().equals("PROJECT"))
		{
			lookupIndex = "kProject";
		}
		
		owner.setTitle(getResourceBundle().getString(type) + " Filter");
				
	}
	
	
	/**
	 * When the user click the lookup button.
	 * 
	 * @param ml The filter field.
	 */
	public boolean lookupFILTER(NMultiLine ml)
	{
		try
		{
			String []ret;

			String value = filterField.getText();
			dbBroker.setDatabase(Timekeeper.m90Database);
			Criteria c = dbBroker.newCriteria(table);
			
			c.setIndex(lookupIndex);
			c.addBeginsWith(typeCode,value);
			
			ret = LookupDialog.doLookup(this,type+ " Lookup",dbBroker,c,lookupCols);
			if(ret != null)
			{
				filterField.setText(ret[0]);		
			}
		}
		catch(DatabaseException e)
		{
			e.printStackTrace();
		}
		
		
		// Returns false whether or not a value was picked.
		return false;
	}
	
	
	/**
	 * When the user clicks on the ok button.
	 * 
	 * @param okButton Reference to the button pressed.
	 */
	public void onOK(NButton okButton)
	{
		// Set the selection to what was entered.
		selection = filterField.getText();
		
		owner.dispose();
	}
		
	
	/**
	 * Method to show the modal dialog.
	 */
	public static String showDialog(TimekeeperUI owner,DatabaseBroker broker,ResourceBundle tkResource,String table,String currentValue)
	{
		// Left blank here; loadPanel sets the title from the type.
		JDialog jd = new JDialog(owner,"",true);
		FilterDialog d = new FilterDialog(owner,broker,tkResource,table,currentValue,jd);
		
		jd.setBounds(d.getBounds());
		jd.setLocationRelativeTo(owner);
		jd.setContentPane(d.getContentPane());
		selection = currentValue;
		jd.setVisible(true);
		
		return selection;
	}
}
