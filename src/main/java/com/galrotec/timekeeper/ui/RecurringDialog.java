package com.galrotec.timekeeper.ui;

import com.galrotec.db.DatabaseBroker;
import com.galrotec.nomads.NButton;
import com.galrotec.nomads.NCheckBox;
import com.galrotec.nomads.NDateField;
import com.galrotec.nomads.NPanel;
import com.galrotec.timekeeper.Timekeeper;

import java.awt.Font;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

/**
 * Dialog box that opens up when you want to repeat an event on a recurring
 * basis.
 *
 */
public class RecurringDialog extends NPanel {
	/**
	 * Cleared by showDialog and CANCEL, set by ACCEPT. Being static, one value is shared by every
	 * instance and read by showDialog after the dialog closes.
	 */
	private static String[] retval = null;
	private JDialog owner;
	private NDateField startDate = null;
	private NDateField endDate = null;
	private NCheckBox skipWeekends = null;
	private NCheckBox skipHolidays = null;
	@SuppressWarnings("unused")
	private TimekeeperUI tkui = null;

    /**
     * Create the recurring entry panel inside the given dialog.
     * @param frame The main TimekeeperUI.
     * @param broker Database broker to handle database access
     * @param tkResource Resource bundle for the panel's strings.
     * @param owner Dialog that hosts this panel.
     * @param date Initial value for date controls.
     */
    public RecurringDialog(TimekeeperUI frame, DatabaseBroker broker, ResourceBundle tkResource, JDialog owner, String date) {
        
        // Let NPanel handle the details of loading the panel file and populating it with data.
        dbBroker = broker;
        tkui = frame;
		this.owner = owner;
		owner.setTitle("Recurring Entry");
        
        // Initialize the file and panel names.
        libraryFile     = "TK_Entry.M4L";
        panelName       = "DRecurring";
        iconFile        = "images/timekeeper.gif";
        panelFont       = new java.awt.Font("Microsoft Sans Serif", Font.PLAIN, 12);              
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // Set up the resource bundle, in case there are resource strings to be substituted.
        // We MUST do this before calling loadPanel() below.
        setResourceBundle (tkResource);
        
        try
        {
          // The database must be selected before loadPanel reads the panel library.
          broker.setDatabase (Timekeeper.m90Database);
          
          // Load and construct the panel.
          loadPanel();
          // These fields are assigned inside loadPanel, so they must be used only after it
          // returns.
          startDate.setStringValue(date);
          endDate.setStringValue(date);
          skipWeekends.setStringValue("Y");
          skipHolidays.setStringValue("Y");
        }
        catch(Exception e){ e.printStackTrace(); }
    }
    
    
    /**
     * Load and construct the panel. After we load the panel, we capture the Gui widgets for later use.
     * @exception Exception Thrown if anything goes wrong.
     */
    public void loadPanel()
    throws Exception
    {
            // Fills controlMap, so the lookups below must follow it. A name missing from the panel
            // yields null, and the constructor's later calls on it throw into its catch.
            super.loadPanel();

            // Capture some of the controls we will need to access later.
            // Casts are required because controlMap does not know the actual widget types.
			startDate = (NDateField) this.controlMap.get("STARTDATE");
			endDate   = (NDateField) this.controlMap.get("ENDDATE");
			skipWeekends = (NCheckBox) this.controlMap.get("SKIPWEEKENDS");
			skipHolidays = (NCheckBox) this.controlMap.get("SKIPHOLIDAYS");
    }

	
// The following section is comprised of event handlers.

	/**
	 * Starting date cannot be after the ending date.
	 */
	public void onSTARTDATE(NDateField nd) {
		// Compares strings, so the order is right only when the date string sorts chronologically.
		// This keeps start <= end.
		String temp = nd.getStringValue();
		if (temp.compareTo(endDate.getStringValue()) > 0)
			endDate.setStringValue(temp);
	}

	/**
	 * Ending date cannot be prior to the starting date.
	 */
	public void onENDDATE(NDateField nd) {
		String temp = nd.getStringValue();
		if (temp.compareTo(startDate.getStringValue()) < 0)
			startDate.setStringValue(temp);
	}

	/** Nope, no recurring days */
	public void onCANCEL(NButton cancelButton) {
		retval = null;
		owner.dispose();
	}

	/** Yup, it's a recurring whatsit */
	public void onACCEPT(NButton acceptButton) {
		// Order: start date, end date, skip weekends, skip holidays.
		retval = new String[4];
		retval[0] = startDate.getStringValue();
		retval[1] = endDate.getStringValue();
		retval[2] = skipWeekends.getStringValue();
		retval[3] = skipHolidays.getStringValue();
		owner.dispose();
	}

	/**
	 * Display the dialog
	 *
	 * @param owner The main TimekeeperUI.
	 *
	 * @return The string array containing the beginning and ending dates for
	 * the recurring event as well as whether or not weekends and holidays should
	 * be skipped.  If the array is null, then just a single transaction should
	 * be created.
	 */
	public static String[] showDialog(TimekeeperUI owner, DatabaseBroker broker, ResourceBundle tkResource, String date) {
		// Modal, so setVisible(true) blocks until ACCEPT or CANCEL disposes it. retval is then
		// read; it is cleared first, so a close with the window's button answers as Cancel.
		retval = null;
		JDialog jd = new JDialog(owner, "", true);
		RecurringDialog d = new RecurringDialog(owner, broker, tkResource, jd, date);
		// The dialog takes the panel's bounds and content pane. The panel itself is never shown as
		// a window.
		jd.setBounds(d.getBounds());
		jd.setLocationRelativeTo(owner);
		jd.setContentPane(d.getContentPane());
		jd.setVisible(true);
		return retval;
	}
}
