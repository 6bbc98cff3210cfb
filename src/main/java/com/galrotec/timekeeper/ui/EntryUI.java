/*
 * Shows one stored timekeeping entry, loaded by its EntryID, in a fixed-size window built from a
 * control library, and lets the user check, change, approve, delete or save it. The constructor
 * picks the library variant, loads the controls and then calls initCurrentEntry, which copies the
 * database row into an Entry, fills the controls and switches on edit mode. Each on<CONTROL>
 * handler pushes one control's value into currentEntry; for code fields it then re-validates
 * dependent codes and calls checkEnabled, which recomputes what is visible and editable. The
 * matching lookup<CONTROL> methods open a filtered LookupDialog and feed the chosen code back
 * through the same handler. onACCEPT copies every control back into the entry before updating it,
 * and the inEditMode flag keeps handlers from firing while the code itself is filling controls.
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
import com.galrotec.nomads.NMultiLine;
import com.galrotec.nomads.NPanel;
import com.galrotec.nomads.util.NumericFieldFormatter;
import com.galrotec.nomads.util.TimeFieldFormatter;
import com.galrotec.timekeeper.Entry;
import com.galrotec.timekeeper.Timekeeper;
import com.galrotec.util.UIUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.WindowConstants;

public class EntryUI extends NPanel {
  private Frame owner = null;
  private Vector<Entity> entryList = null;
  private Entry currentEntry = null;
  private SimpleDateFormat defaultDateFormat = new SimpleDateFormat("MM/dd/yyyy");
  private NumericFieldFormatter unitsFormatter = null;
  private NumericFieldFormatter rateFormatter = null;
  private TimeFieldFormatter timeFormatter = null;
  /**
   * Maps single-letter posting status codes to display words; both "P" and "U" read as "Posted".
   */
  private HashMap<String, String> postingDesc = null;
  /**
   * Whether the current expense entry has a real unit of measure; checkEnabled sets it, and
   * onACTIVITYCODE uses it to choose between the units and billing-rate fields for focus.
   */
  private boolean hasUOM = true;
  /**
   * Guard flag: handlers and the refresh in actionPerformed only do work while it is true;
   * setUIFields and actionPerformed clear it while they write to controls themselves.
   */
  private boolean inEditMode = false;
  /**
   * Label for the units column, also substituted for "Units" in required-field messages; "Hours"
   * for time entries, otherwise the unit of measure or "Units".
   */
  private String unitsDesc = "Hours";

  private NDateField wipDate = null;
  private NDropBox postingStatus = null;
  private NMultiLine customer = null;
  private NMultiLine customerName = null;
  private NMultiLine project = null;
  private NMultiLine projectDesc = null;
  private NMultiLine activity = null;
  private NMultiLine activityDesc = null;
  private NFontedText ftUnits = null;
  private NDropBox billingOption = null;
  private NMultiLine units = null;
  private NMultiLine adjustedUnits = null;
  private NMultiLine billingRate = null;
  private NDropBox billingRateSource = null;
  private NMultiLine markupCode = null;
  private NMultiLine markupPercent = null;
  private NMultiLine markupAmount = null;
  private NCheckBox approved = null;
  private NCheckBox reimbursable = null;
  private NButton cancelButton = null;
  private NButton editButton = null;
  private HelpBroker tkHelpBroker = null;

  public EntryUI(DatabaseBroker broker,
                 ResourceBundle tkResource,
                 String entryID)
               throws Exception {
    // This assignment compiles only because NPanel is a Frame subtype.
    owner = this;
    dbBroker = broker;
    libraryFile = "TK_Entry.M4L";
    // Prefers a customised library over the default: "TK_Entry.M4L" first becomes "TK_Entry.M4C",
    // then "TK_Entry_" plus the database name from its fifth character on, upper-cased, plus
    // ".M4C". Each candidate replaces the previous one only if that table exists, so the
    // database-specific file wins when present.
    String tmpLib = libraryFile.substring(0,libraryFile.lastIndexOf('.')) + ".M4C";
    if (dbBroker.tableExists("TK",tmpLib)) libraryFile = tmpLib;
    tmpLib = libraryFile.substring(0,libraryFile.lastIndexOf('.')) + "_" +
                  Timekeeper.m90Database.substring(4).toUpperCase() + ".M4C";
    if (dbBroker.tableExists("TK",tmpLib)) libraryFile = tmpLib;
    panelName = "DENTRY";
    iconFile = "images/timekeeper.gif";
    panelFont = new Font("Microsoft Sans Serif",Font.PLAIN,12);
    setResourceBundle(tkResource);

    // Filled before loadPanel so the controls and handlers built from the library can already use
    // these descriptions.
    postingDesc = new HashMap<String, String>();
    postingDesc.put("O","Open");
    postingDesc.put("H","Hold");
    postingDesc.put("S","Selected");
    postingDesc.put("P","Posted");
    postingDesc.put("U","Posted");

    loadPanel();

    // Centres the window; for example, a 1920-pixel-wide screen and an 800-pixel-wide panel give x
    // = (1920 - 800) / 2 = 560.
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    int x = (screen.width - getWidth()) / 2;
    int y = (screen.height - getHeight()) / 2;
    setLocation(x,y);
    setResizable(false);

    // The entry is loaded only after the panel exists, because it writes into the controls; a
    // warning raised while loading is shown once and then cleared so later handlers do not repeat
    // it.
    initCurrentEntry(entryID);
    if (currentEntry.hasWarning()) UIUtils.showMsg(currentEntry.getWarning());
    currentEntry.clearWarning();
  }

  @Override
  public void loadPanel() throws Exception {
    // The superclass fills controlMap from the library. Every key read below must exist with the
    // cast type, or the formatter and required-field setup that follows fails.
    super.loadPanel();
    wipDate = (NDateField)controlMap.get("WIPDATE");
    postingStatus = (NDropBox)controlMap.get("POSTINGSTATUS");
    customer = (NMultiLine)controlMap.get("CUSTOMERCODE");
    customerName = (NMultiLine)controlMap.get("CUSTOMERNAME");
    project = (NMultiLine)controlMap.get("PROJECTCODE");
    projectDesc = (NMultiLine)controlMap.get("PROJECTDESCRIPTION");
    activity = (NMultiLine)controlMap.get("ACTIVITYCODE");
    activityDesc = (NMultiLine)controlMap.get("ACTIVITYDESCRIPTION");
    ftUnits = (NFontedText)controlMap.get("FT_UNITS");
    billingOption = (NDropBox)controlMap.get("BILLINGOPTION");
    units = (NMultiLine)controlMap.get("UNITS");
    adjustedUnits = (NMultiLine)controlMap.get("ADJUSTEDUNITS");
    billingRate = (NMultiLine)controlMap.get("BILLINGRATE");
    billingRateSource = (NDropBox)controlMap.get("BILLINGRATESOURCE");
    markupCode = (NMultiLine)controlMap.get("MARKUPCODE");
    markupPercent = (NMultiLine)controlMap.get("MARKUPPERCENT");
    markupAmount = (NMultiLine)controlMap.get("MARKUPAMOUNT");
    approved = (NCheckBox)controlMap.get("APPROVED");
    reimbursable = (NCheckBox)controlMap.get("REIMBURSABLE");
    cancelButton = (NButton)controlMap.get("CANCEL");
    editButton = (NButton)controlMap.get("EDIT");

    unitsFormatter =
      new NumericFieldFormatter(Timekeeper.unitsFormatMask);
    rateFormatter =
      new NumericFieldFormatter(Timekeeper.rateFormatMask);
    timeFormatter =
      new TimeFieldFormatter(Timekeeper.timeFormatMask);
    // Only the billing rate and adjusted units get fixed formatters here; the units field's
    // formatter depends on the entry type and is set in checkEnabled.
    billingRate.setFieldFormatter(rateFormatter);
    adjustedUnits.setFieldFormatter(timeFormatter);

    wipDate.setRequired(true);
    customer.setRequired(true);
    // Project is the one required field controlled by a Timekeeper option; the others are always
    // required.
    project.setRequired(Timekeeper.projectRequired);
    activity.setRequired(true);
    units.setRequired(true);

    initAll();
    // With EXIT_ON_CLOSE, closing this window, including through onCANCEL, ends the application.
    setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

    String helpHS = "help/timekeeperhelp/timekeeperhelp/hs/main.hs";
    ClassLoader cl = EntryUI.class.getClassLoader();
    // Help is optional: if the help set cannot be found or built, the user is told once, the cause
    // is printed, and the window works on with tkHelpBroker left null.
    try {
      URL hsURL = HelpSet.findHelpSet(cl,helpHS);
      HelpSet hs = new HelpSet(null,hsURL);
      tkHelpBroker = hs.createHelpBroker();
      JRootPane rootpane = this.getRootPane();
      tkHelpBroker.enableHelpKey(rootpane,"top",hs,"javax.help.MainWindow",
                                 "Timekeeper Help");
      new CSH.DisplayHelpFromSource(tkHelpBroker);
    } catch (Exception ee) {
      UIUtils.showMsg("Could not load Timekeeper help, help will not be available.",
                      "Timekeeper");
      System.out.println("HelpSet " + helpHS + " was not loaded (" +
                         ee.getMessage() + ").");
      if (Timekeeper.debugMode) ee.printStackTrace();
    }
  }

  /**
   * Reads the detail row by example on EntryID and copies it into a fresh Entry. The global active
   * employee is switched to the entry's owner and reloaded before setEmployee, which takes that
   * employee's options. Edit mode is set only after the controls are filled, so filling them does
   * not trigger handlers; checkEnabled runs last because its editability checks depend on
   * inEditMode.
   */
  public void initCurrentEntry(String entryID) throws DatabaseException {
    try {
      dbBroker.setDatabase(Timekeeper.m90Database);
      currentEntry = new Entry(dbBroker);
      currentEntry.clear();
      Entity ent = dbBroker.newEntity(Timekeeper.detailTable);
      ent.setColumnData("EntryID",entryID);
      ent = dbBroker.findByExample(ent);
      currentEntry.copy(ent,true);
      Timekeeper.activeEmployee = ent.getColumnData("EmployeeCode");
      Timekeeper.loadEmployeeInfo();
      currentEntry.setEmployee(Timekeeper.activeEmployeeOptions);
      setUIFields(currentEntry);
      setGroupEnabled("ALL",true);
      inEditMode = true;
      currentEntry.setEditMode(true);
      checkEnabled();
    } catch (DatabaseException e) {
      // The window is not built on an entry that could not be read; the start reports it.
      throw e;
    }
  }

  /**
   * Recomputes visibility and enabled state from the entry type ("T" time, otherwise expense), the
   * logged-in employee's billing-rate access, approval options and lock flags. It is called after
   * every code change, because the customer, project and activity decide the locks and the
   * reimbursable state.
   */
  public void checkEnabled() throws DatabaseException {
    currentEntry.getField("CustomerCode");
    currentEntry.getField("ProjectCode");
    currentEntry.getField("ActivityCode");
    String tmpReimbursed = currentEntry.getField("ReimburseStatus");

    currentEntry.getColumnData("ManagementApprovalCode");
    currentEntry.getColumnData("SecondaryApprovalCode");

    // Secondary approval counts only when the whole option value is "C" or "S", in either case.
    boolean managerApprovalRequired =
      Timekeeper.tkOptions.getColumnData("ManagementApproval").equalsIgnoreCase("Y");
    boolean secondApprovalRequired =
      Timekeeper.tkOptions.
        getColumnData("SecondaryApproval").toUpperCase().matches("[CS]");
    String posting = currentEntry.getColumnData("PostingStatus");
    // Every edit permission below is ANDed with this, so nothing becomes editable while handlers
    // are suppressed.
    boolean canEdit = inEditMode;

    setGroupEnabled("DETAIL",true);
    setGroupEnabled("UDF_TK_DETAIL",true);
    String type = currentEntry.getColumnData("Type");
    if (type.equals("T")) {
      setGroupVisible("EXPENSE",false);
      setGroupVisible("ADJUSTED",true);
    }
    // Access "N" or a missing value hides the billing-rate group; "M" or "O" makes it editable; on
    // time entries only "O" also unlocks the rate and adjusted units fields.
    String access =
      Timekeeper.loggedInEmployeeOptions.getColumnData("BillingRateAccess");
    setGroupVisible("BILLRATEVIEW",access != null && !access.equals("N"));
    setGroupEnabled("BILLRATEEDIT",access != null &&
                    (access.equals("M") || access.equals("O")));
    if (type.equals("T")) {
      billingRate.setEnabled(canEdit && access != null && access.equals("O") &&
                             !currentEntry.isBillingRateLocked());
      adjustedUnits.setEnabled(canEdit && access != null && access.equals("O"));
    } else {
      billingRate.setEnabled(canEdit && !currentEntry.isBillingRateLocked());
    }
    if (!type.equals("T")) {
      setGroupVisible("EXPENSE",true);
      setGroupVisible("ADJUSTED",false);
    }

    // Reimbursable is editable only for a reimbursable entry whose employee link is a non-empty
    // substring of "AGP" (for example "G", or "AG"), whose reimburse status is "O", and only in
    // edit mode.
    boolean enableReimburse = false;
    if (currentEntry.isReimbursable()) {
      String reimbursementLink =
        Timekeeper.activeEmployeeOptions.getColumnData("ReimbursementLink");
      enableReimburse =
        reimbursementLink.length() > 0 && "AGP".indexOf(reimbursementLink) != -1 &&
        "O".equals(tmpReimbursed) && canEdit;
    }
    reimbursable.setEnabled(enableReimburse);

    // These lines only ever disable controls; billing option and approval are never switched on
    // here, so their enabled state comes from the group settings above.
    if (currentEntry.isNoChargeCustomer() ||
        currentEntry.isBillingOptionLocked()) billingOption.setEnabled(false);
    if (customer.getText().length() > 0) cancelButton.setEnabled(true);

    boolean overideOnHold =
      Timekeeper.loggedInEmployeeOptions.
        getColumnData("OverrideOnHoldWIP").equalsIgnoreCase("Y");
    // Approval is shown when either kind of approval is required, but it is editable only for
    // management users when manager approval is on, and not on held ("H") entries unless the
    // logged-in employee may override holds.
    approved.setVisible(managerApprovalRequired||secondApprovalRequired);
    if (!managerApprovalRequired || !Timekeeper.managementUser)
      approved.setEnabled(false);
    if (posting.equalsIgnoreCase("H") && !overideOnHold)
      approved.setEnabled(false);

    // Expense entries ("E") use the numeric units mask and label the column with their unit of
    // measure; an empty UOM or "NONE" in any case falls back to "Units" and disables entry. For
    // example, a UOM of "Miles" labels the field "Miles".
    hasUOM = true;
    if (type.equals("E")) {
      units.setFieldFormatter(unitsFormatter);
      String uom = currentEntry.getField("UnitOfMeasure");
      hasUOM = uom.length() > 0 && !uom.toUpperCase().equals("NONE");
      if (hasUOM) {
        unitsDesc = uom;
      } else {
        unitsDesc = "Units";
        units.setEnabled(false);
      }
    } else {
      unitsDesc = "Hours";
      units.setFieldFormatter(timeFormatter);
    }
    ftUnits.setText(unitsDesc);

    if (Timekeeper.postToT2 || Timekeeper.postToTB)
      markupAmount.setEnabled(false);
  }

  /**
   * The rate-source choices depend on the entry type, so the entry's stored source is selected
   * again after the choice list is replaced.
   */
  public void setDropBoxes() throws DatabaseException {
    String type = currentEntry.getColumnData("Type");
    String rateSource = currentEntry.getColumnData("BillingRateSource");

    if (type.equals("T")) {
      billingRateSource.setSelections(Timekeeper.timeRateSource,
                                      Timekeeper.timeRateSourceTrans);
    } else {
      billingRateSource.setSelections(Timekeeper.expenseRateSource,
                                      Timekeeper.expenseRateSourceTrans);
    }
    billingRateSource.setStringValue(rateSource);
  }

  /**
   * After the superclass has routed the event to a handler, the derived figures (units, rates,
   * markup, amounts) are re-read from the entry, because changing one field can recompute others.
   * Handlers are suppressed while the controls are written, so this refresh does not start further
   * events.
   */
  @Override
  public void actionPerformed(ActionEvent ae) {
    try {
      super.actionPerformed(ae);
      if (inEditMode) {
        inEditMode = false;
        setAutoPerformActions(false);
        units.setStringValue(currentEntry.getField("UNITS"));
        adjustedUnits.setStringValue(currentEntry.getField("ADJUSTEDUNITS"));
        billingRate.setStringValue(currentEntry.getField("BILLINGRATE"));
        billingRateSource.setStringValue(currentEntry.getField("BILLINGRATESOURCE"));
        markupCode.setStringValue(currentEntry.getField("MARKUPCODE"));
        markupPercent.setStringValue(currentEntry.getField("MARKUPPERCENT"));
        markupAmount.setStringValue(currentEntry.getField("MARKUPAMOUNT"));
        controlMap.get("AMOUNT").setStringValue(
          currentEntry.getField("AMOUNT"));
        controlMap.get("BILLAMOUNT").setStringValue(
          currentEntry.getField("BILLAMOUNT"));
        inEditMode = true;
        setAutoPerformActions(true);
        if (currentEntry.hasWarning()) UIUtils.showMsg(currentEntry.getWarning());
        currentEntry.clearWarning();
      }
    } catch (DatabaseException e) {
      e.printStackTrace();
    }
  }

  /**
   * Validates the customer code. A warning on a valid value lets the user accept or reject it; a
   * warning on an invalid value is only shown. On success the project is re-validated against the
   * new customer and blanked in the entry if it no longer fits; on failure the field is reset and
   * keeps focus.
   */
  public boolean onCUSTOMERCODE(NMultiLine ml) throws DatabaseException {
    String value = customer.getText();
    boolean isValid = currentEntry.setField("CustomerCode",value,true);
    if (currentEntry.hasWarning()) {
      if (isValid)
        isValid = UIUtils.showYesNo(currentEntry.getWarning()+
                               "\nDo you wish to Continue?",
                               "Timekeeper",
                               JOptionPane.WARNING_MESSAGE,
                               1);
      else
        UIUtils.showMsg(currentEntry.getWarning());
      currentEntry.clearWarning();
    }
    if (isValid) {
      customerName.setText(currentEntry.getField("CustomerName"));
      if (!onPROJECTCODE(project)) {
        currentEntry.setEntryField("PROJECTCODE","");
        currentEntry.setField("PROJECTCODE","",true);
      }
      setGroupEnabled("ACTIVITY",true);
      // Refreshes only the user-defined TK_DETAIL_UDF_ controls, which can depend on the customer.
      setUIFields(currentEntry,true);
    } else {
      customerName.setText("");
      customer.resetText();
      customer.requestFocus();
    }
    checkEnabled();
    return isValid;
  }

  public boolean lookupCUSTOMERCODE(NMultiLine ml) {
    try {
      String value = customer.getText();
      int selectedLen = ml.getSelectionEnd()-ml.getSelectionStart();
      dbBroker.setDatabase(Timekeeper.m90Database);
      Criteria c = dbBroker.newCriteria("TK_Customer");
      c.setIndex("kPrimary");
      if (value.length() > 0 && value.length() != selectedLen) {
        c.addBeginsWith("CustomerCode",value);
        c.setStartKey(value);
        c.setEndKey(value+'\uFFFF');
      }
      String title = Timekeeper.tkResource.getString("Customer Lookup");

      String ret[] =
        LookupDialog.doLookup(this,title,dbBroker,
                              c,"CustomerCode,Name");
      if (ret == null) return false;
      customer.setText(ret[0]);
      return onCUSTOMERCODE(ml);
    } catch (DatabaseException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Validates the project against the current customer, using the same warning dialogs as the
   * customer handler. On success it posts an action event on the activity field so the activity is
   * checked again under the new project.
   */
  public boolean onPROJECTCODE(NMultiLine ml) throws DatabaseException {
    String value = project.getText();
    boolean isValid = currentEntry.setField("ProjectCode",value,true);
    if (currentEntry.hasWarning()) {
      if (isValid)
        isValid = UIUtils.showYesNo(currentEntry.getWarning()+
                               "\nDo you wish to Continue?",
                               "Timekeeper",
                               JOptionPane.WARNING_MESSAGE,
                               1);
      else
        UIUtils.showMsg(currentEntry.getWarning());
      currentEntry.clearWarning();
    }
    if (isValid) {
      projectDesc.setText(currentEntry.getField("ProjectDescription"));
      setUIFields(currentEntry,true);
      activity.postActionEvent();
    } else {
      projectDesc.setText("");
      // A blank project is accepted when projects are optional: it is stored without validation
      // and the activity is still re-checked.
      if (!Timekeeper.projectRequired && value.length() == 0) {
        currentEntry.setField("ProjectCode",value,false);
        setUIFields(currentEntry,true);
        activity.postActionEvent();
        isValid = true;
      } else {
        project.resetText();
        project.requestFocus();
      }
    }
    checkEnabled();
    if (isValid) activity.requestFocus();
    return isValid;
  }

  public boolean lookupPROJECTCODE(NMultiLine ml) {
    try {
      String value = project.getText();
      int selectedLen = ml.getSelectionEnd()-ml.getSelectionStart();

      dbBroker.setDatabase(Timekeeper.m90Database);
      Criteria crit = dbBroker.newCriteria("TK_Project");
      crit.setIndex("kProject");
      // Once a customer is filled in, the index and key range switch to that customer's code and
      // replace the project-prefix keys, so the typed project prefix stays only as a begins-with
      // filter.
      crit.addEqualTo("Status","C",true);
      if (value.length() > 0 && value.length() != selectedLen) {
        crit.addBeginsWith("ProjectCode",project.getText().trim());
        crit.setStartKey(project.getText().trim());
        crit.setEndKey(project.getText().trim()+'\uFFFF');
      }
      String cust = customer.getText();
      if (cust.length() > 0) {
        crit.setIndex("kPrimary");
        crit.addEqualTo("CustomerCode",cust);
        crit.setStartKey(cust);
        crit.setEndKey(cust+'\uFFFF');
      }
      String title = Timekeeper.tkResource.getString("Project Lookup");

      String ret[] =
        LookupDialog.doLookup(this,title,dbBroker,
                              crit,"ProjectCode,CustomerCode,Description,");
      if (ret == null) return false;
      project.setText(ret[0]);
      // The second returned column is the project's customer code. When no customer was entered it
      // fills the customer field, and onCUSTOMERCODE then validates the project as part of its own
      // checks.
      if (cust.length() == 0) {
        customer.setText(ret[1]);
        return onCUSTOMERCODE(customer);
      } else return onPROJECTCODE(ml);
    } catch (DatabaseException e) {
      return false;
    }
  }

  /**
   * The old activity code is kept so the markup default is only taken from the activity when the
   * code really changes; an unchanged code keeps any markup the user set.
   */
  public boolean onACTIVITYCODE(NMultiLine ml) throws DatabaseException {
    String oldValue = currentEntry.getField("ActivityCode");
    String value = activity.getText();
    boolean isValid = currentEntry.setField("ActivityCode",value,true);
    if (currentEntry.hasWarning()) {
      if (isValid)
        isValid = UIUtils.showYesNo(currentEntry.getWarning()+
                               "\nDo you wish to Continue?",
                               "Timekeeper",
                               JOptionPane.WARNING_MESSAGE,
                               1);
      else
        UIUtils.showMsg(currentEntry.getWarning());
      currentEntry.clearWarning();
    }
    if (isValid) {
      activityDesc.setText(currentEntry.getField("ActivityDescription"));
      if (!value.equals(oldValue)) {
        String markup = currentEntry.getActivity().getColumnData("MarkupCode");
        // The markup is stored with validation only when the activity supplies a non-empty code,
        // so a blank default clears the markup without validation.
        currentEntry.setField("MarkupCode",markup,markup.length() > 0);
        setUIFields(currentEntry);
      }
      checkEnabled();
      // The BUTTONNEW group is enabled only while the activity is valid.
      setGroupEnabled("BUTTONNEW",true);
      if (hasUOM) units.requestFocus();
      else billingRate.requestFocus();
    } else {
      setGroupEnabled("BUTTONNEW",false);
      activityDesc.setText("");
      activity.resetText();
      activity.requestFocus();
      checkEnabled();
    }
    return isValid;
  }

  public boolean lookupACTIVITYCODE(NMultiLine ml) {
    try {
      String value = activity.getText();
      int selectedLen = ml.getSelectionEnd()-ml.getSelectionStart();
      dbBroker.setDatabase(Timekeeper.m90Database);
      Criteria c = dbBroker.newCriteria("TK_Activity");
      c.setIndex("kPrimary");
      if (value.length() > 0 && value.length() != selectedLen) {
        c.addBeginsWith("ActivityCode",value);
        c.setStartKey(value);
        c.setEndKey(value+'\uFFFF');
      }
      String title = Timekeeper.tkResource.getString("Activity Lookup");

      String ret[] =
        LookupDialog.doLookup(this,title,dbBroker,
                              c,"ActivityCode,Description,Type");
      if (ret == null) return false;
      activity.setText(ret[0]);
      return onACTIVITYCODE(ml);
    } catch (DatabaseException e) {
      return false;
    }
  }

  /**
   * Posting status affects whether approval can be edited, so checkEnabled runs after it is
   * stored.
   */
  public boolean onPOSTINGSTATUS(NDropBox db) throws DatabaseException {
    currentEntry.setField("PostingStatus",db.getStringValue(),false);
    checkEnabled();
    return true;
  }

  /**
   * These plain value handlers store the value with validation on and always return true; any
   * recalculation they cause reaches the controls through the refresh in actionPerformed.
   */
  public boolean onUNITS(NMultiLine ml) throws DatabaseException {
    currentEntry.setField("Units",ml.getStringValue(),true);
    return true;
  }

  public boolean onADJUSTEDUNITS(NMultiLine ml) throws DatabaseException {
    currentEntry.setField("AdjustedUnits",ml.getStringValue(),true);
    return true;
  }

  public boolean onBILLINGRATE(NMultiLine ml) throws DatabaseException {
    String value = ml.getStringValue();
    currentEntry.setField("BillingRate",value,true);
    return true;
  }

  public boolean onBILLINGRATESOURCE(NDropBox brs) throws DatabaseException {
    String value = brs.getStringValue();
    currentEntry.setField("BillingRateSource",value,true);
    return true;
  }

  public boolean onMARKUPCODE(NMultiLine ml) throws DatabaseException {
    String value = markupCode.getText();
    boolean isValid = currentEntry.setField("MarkupCode",value,true);
    if (currentEntry.hasWarning()) {
      if (isValid)
        isValid = UIUtils.showYesNo(currentEntry.getWarning()+
                               "\nDo you wish to Continue?",
                               "Timekeeper",
                               JOptionPane.WARNING_MESSAGE,
                               1);
      else
        UIUtils.showMsg(currentEntry.getWarning());
      currentEntry.clearWarning();
    }
    // A valid markup code brings its percent and amount into the entry, so both fields are
    // refreshed from it.
    if (isValid) {
      markupAmount.setText(currentEntry.getColumnData("MarkupAmount"));
      markupPercent.setText(currentEntry.getColumnData("MarkupPercent"));
    } else {
      markupCode.resetText();
      markupCode.requestFocus();
    }
    return isValid;
  }

  public boolean lookupMARKUPCODE(NMultiLine ml) {
    try {
      String value = markupCode.getText();
      int selectedLen = ml.getSelectionEnd()-ml.getSelectionStart();
      dbBroker.setDatabase(Timekeeper.m90Database);
      Criteria c = dbBroker.newCriteria("TK_BillingMarkup");
      c.setIndex("kPrimary");
      if (value.length() > 0 && value.length() != selectedLen) {
        c.addBeginsWith("MarkupCode",value);
        c.setStartKey(value);
        c.setEndKey(value+'\uFFFF');
      }
      String title = Timekeeper.tkResource.getString("Billing Markup Lookup");

      String ret[] =
        LookupDialog.doLookup(this,title,dbBroker,
                              c,"MarkupCode,Description");
      if (ret == null) return false;
      markupCode.setText(ret[0]);
      // Unlike the other lookups, the chosen markup is validated through a posted action event, so
      // this method returns true whatever that validation decides.
      markupCode.postActionEvent();
      return true;
    } catch (DatabaseException e) {
      return false;
    }
  }

  public boolean onMARKUPPERCENT(NMultiLine mp) throws DatabaseException {
    currentEntry.setField("MarkupPercent",mp.getStringValue(),true);
    return true;
  }

  public boolean onMARKUPAMOUNT(NMultiLine ma) throws DatabaseException {
    currentEntry.setField("MarkupAmount",ma.getStringValue(),true);
    return true;
  }

  /**
   * Saves only when every control copies into the entry and all required fields are present. Then,
   * if out-of-period warnings are on, the user must confirm an entry dated before the posting
   * cycle start or after its end; the dialog's default is "No". The window closes only after a
   * successful update.
   */
  public void onACCEPT(NButton acceptButton) throws DatabaseException {
    if (setEntryFields(currentEntry)) {
      // Warn if the date is outside the current posting cycle
      if (Timekeeper.warnOutOfPeriod) {
        try {
          Date entryDate =
            Timekeeper.m90DateFormat.
              parse(currentEntry.getColumnData("WIPDate"));
          if (Timekeeper.postingCycleStart.after(entryDate) ||
              Timekeeper.postingCycleEnd.before(entryDate)) {
            Object[] options =  {"Yes", "No"};
            int n = JOptionPane.showOptionDialog(this,
              "This entry is outside the current Posting Cycle.\n"
              +"Do you want to contine?","Timekeeper",
              JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE,
              null,options,options[1]);
            if (n != JOptionPane.YES_OPTION) return;
          }
        } catch (Exception e) {}
      }
      if (currentEntry.update()) onCANCEL(null);
    }
  }

  /**
   * Closes by sending a WINDOW_CLOSING event, so the default close operation set in loadPanel
   * applies.
   */
  public void onCANCEL(NButton cancelButton) {
    dispatchEvent(new WindowEvent(this,WindowEvent.WINDOW_CLOSING));
  }

  /**
   * Asks for confirmation, defaulting to "No"; the entry is cleared and the window closed only
   * after a successful delete.
   */
  public void onDELETE(NButton deleteButton) {
    Object[] options =  {"Yes", "No"};
    int n = JOptionPane.showOptionDialog(this,
      "Do you want to delete this Entry?","Timekeeper",
      JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE,
      null,options,options[1]);
    if (n == JOptionPane.YES_OPTION) {
      if (currentEntry.delete()) {
        currentEntry.clear();
        this.onCANCEL(null);
      }
    }
  }

  /**
   * Walks the entry's columns, numbered from 1, and copies each matching control's value into the
   * entry. A column is matched first by its upper-cased name, then with a "TK_DETAIL_" prefix; for
   * example, column "UDF_Color" looks up "UDF_COLOR", then "TK_DETAIL_UDF_COLOR". Columns with no
   * control or a null value are left unchanged.
   */
  private boolean setEntryFields(Entry entry) throws DatabaseException {
    boolean retOK = true;
    String stringValue = null;
    MetaData md = entry.getMetaData();
    for (int i=1; i <= md.getColumnCount(); i++) {
      String columnName = md.getColumnName(i).toUpperCase();
      NControl nc = controlMap.get(columnName);
      if (nc == null)
        nc = controlMap.get("TK_DETAIL_" + columnName);
      stringValue = "";
      if (nc != null && nc.getStringValue() != null) {
        stringValue = nc.getStringValue();
        entry.setEntryField(columnName,stringValue);
      }
    }
    String[] errors = entry.checkRequiredFields();
    if (errors != null) {
      StringBuffer msg =
        new StringBuffer("Cannot update due to the following:\n\n");
      // Messages use the current units label, so on a "Miles" expense a units error reads with
      // "Miles" instead of "Units".
      for (String error : errors) msg.append(error.replaceAll("Units",unitsDesc)).append("\n");
      JOptionPane.showMessageDialog(this,msg.toString(),
                                    "Required Fields",
                                    JOptionPane.WARNING_MESSAGE);
      retOK = false;
    }
    // Approval is copied after the required-field check, even when it fails, and needs an APPROVED
    // control in the library.
    NControl nc = controlMap.get("APPROVED");
    stringValue = nc.getStringValue();
    entry.setEntryField("Approved",stringValue);
    return retOK;
  }

  private void setUIFields(Entry entry) throws DatabaseException {
    setUIFields(entry,false);
  }

  /**
   * Writes entry values into the controls with handlers suppressed and restores the previous edit
   * mode afterwards. With udfOnly, only controls whose names start with "TK_DETAIL_UDF_" in any
   * case are touched. A null field value leaves its control as it was. The rate-source choices are
   * rebuilt last, because they depend on the entry type.
   */
  private void setUIFields(Entry entry,boolean udfOnly)
                    throws DatabaseException {
    boolean tempEditMode = inEditMode;
    inEditMode = false;
    setAutoPerformActions(false);
    NControl nc;
    String value;
    for (String controlName : controlMap.keySet()) {
      if (udfOnly && controlName.toUpperCase().indexOf("TK_DETAIL_UDF_") != 0)
        continue;
      nc = controlMap.get(controlName);
      if (nc != null) {
        value = entry.getField(controlName);
        if (value != null) nc.setStringValue(value);
      }
    }
    setDropBoxes();
    inEditMode = tempEditMode;
    setAutoPerformActions(true);
  }

  /**
   * No message is shown when Timekeeper runs offline.
   */
  public void warnInvalidLink(Exception e) {
    if (!Timekeeper.modeOffline)
      UIUtils.showMsg("WARNING: An invalid Link has occured.\n"+e.getMessage());
  }
}
