/*
 * Holds one timekeeper detail row and keeps its linked employee, customer, project, activity and
 * markup records, plus several accounting-module records, in step with its codes. setField passes
 * a code to setCustomer, setProject, setActivity or setMarkup. Each looks the code up, copies
 * names and default rates into entry fields, loads the linked records that the UDF column labels
 * call for and fills those UDF columns. In edit mode, with an activity loaded, a change then runs
 * calculateAmounts, which takes a rate from getRateFromSource and derives AdjustedUnits, Amount
 * and BillAmount. Values are kept both as column data and in an upper-cased map that getField
 * falls back to, and warnings gather in one string that the caller reads and clears.
 */
package com.galrotec.timekeeper;

import com.galrotec.db.ColumnMetaData;
import com.galrotec.db.Criteria;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.db.DatabaseException;
import com.galrotec.db.Entity;
import com.galrotec.db.MetaData;
import com.galrotec.util.StringUtils;
import com.galrotec.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 *  A single timekeeper detail entry together with its linked customer,
 *  project, activity and accounting module records
 */
public class Entry extends Entity
{
    
    /**
     * Shared broker. Every lookup first calls setDatabase, switching between the database captured
     * below and Timekeeper.m90Database, so the broker's current database depends on the last call
     * made.
     */
    private DatabaseBroker dbBroker = null;
    private SimpleDateFormat defaultDateFormat = new SimpleDateFormat("MM/dd/yyyy");

    /**
     * Captured from the broker at construction and used for the TK_ table lookups of customer,
     * project, activity and markup.
     */
    private String database = "";
    /**
     * Upper-cased copy of every value written through setEntryField, including derived values such
     * as CUSTOMERNAME or PROJECTBILLINGRATE. getField reads it when column data returns null, and
     * clear() empties it.
     */
    private HashMap<String, String> fields = null;
    /**
     * Maps each upper-cased UDF_ column name to its bracketed label definition split on ':', or to
     * null when the label carries none. setEmployee and the three set*UDF methods walk every key.
     */
    private HashMap<String, String[]> UDFFields = null;

    private Entity employee = null;
    /**
     * Linked records set by the code lookups. A lookup that finds nothing sets the record to null,
     * while an empty code or a call without validate leaves the previous record in place until
     * clear().
     */
    private Entity customer = null;
    private Entity project = null;
    private Entity activity = null;
    private Entity markup = null;

    /**
     * Activity type as last read, set by copy and by a valid setActivity and not reset by clear().
     * The value "E" switches on the expense rules in getRateFromSource, getFirstNonZero and
     * getRateFromTB.
     */
    private String type = "";
    /**
     * Value that getField returned before the current setField call; it is compared with the new
     * value to decide RateOverridden.
     */
    private String oldValue = "";
    /**
     * Newline-separated messages. Most writers prepend, so the newest message comes first.
     */
    private String warning = "";

    /**
     * True while EntryID is empty. While it is true, setEmployee and the set*UDF methods copy
     * same-named UDF values from the linked records into the entry.
     */
    private boolean newEntry = true;
    /**
     * setField recalculates amounts only while this is true; clear() turns it off.
     */
    private boolean editMode = false;
    /**
     * Limits the inactive cost-code warning in getRateFromJC to one per entry until clear().
     */
    private boolean jcInactiveWarned = false;

    /**
     * Billing option from the project that replaces the activity's default; "X" means the project
     * sets none.
     */
    private String OverrideActivityBillOption = "X";
    /**
     * When true, setActivity leaves BillingOption at the "N" that setCustomer forced.
     */
    private boolean noChargeCustomer = false;
    private String defaultBillingOption = "";

    /**
     * Powers of ten used for rounding in calculateAmounts; a price precision of 2 gives 100.
     */
    private double pricePow = 0.0;
    private double qtyPow = 0.0;

    /**
     * The options records are cached: readT2Options and readTBOptions query only while they are
     * null, so each loads once per entry until clear().
     */
    private Entity T2Options = null;
    private Entity T21 = null;
    private Entity T22 = null;
    private Entity T24 = null;
    private Entity T25 = null;

    private Entity TBOptions = null;
    private Entity TB1 = null;
    private Entity TB2 = null;
    private Entity TB4 = null;
    private Entity TB5 = null;

    private Entity CIItem = null;
    private Entity ARCustomer = null;
    private Entity SOShipTo = null;

    private Entity JC1 = null;
    private Entity JCC = null;

    /**
     * These flags choose which linked records load when a code is set. checkUDFFields sets them
     * from column labels, and the constructor adds T25, TB5 and JC1 when posting is enabled and
     * the mode is not offline. clear() leaves them as they are.
     */
    private boolean readARCustomer = false;
    private boolean readSOShipTo = false;

    private boolean readT21 = false;
    private boolean readTB1 = false;
    private boolean readJC1 = false;

    private boolean readT22 = false;
    private boolean readTB2 = false;

    private boolean readCIItem = false;
    private boolean readT25 = false;
    private boolean readTB5 = false;
    private boolean readJCC = false;

    /**
     *  Constructor for the Entry object
     *
     *@param  _dbBroker               Broker used for all database access
     *@exception  DatabaseException   Database error
     */
    public Entry(DatabaseBroker _dbBroker)
        throws DatabaseException
    {
        // The detail table's metadata drives both setMetaData and the UDF scan, so the read flags
        // are known before any code is set.
        dbBroker = _dbBroker;
        database = dbBroker.getDatabase();
        fields = new HashMap<String, String>(0);
        UDFFields = new HashMap<String, String[]>(0);
        MetaData md = dbBroker.getMetaData(Timekeeper.detailTable);
        setMetaData(md);
        checkUDFFields(md);
        newEntry = true;
        editMode = false;
        // With precisionPrice 2, pricePow is 100 and a rate of 12.346 rounds to 12.35 in
        // calculateAmounts; qtyPow does the same for quantities.
        pricePow = Math.pow(10.0, Timekeeper.precisionPrice);
        qtyPow = Math.pow(10.0, Timekeeper.precisionQty);
        // Offline mode skips these. Otherwise the posting targets force the T25, TB5 and JC1
        // reads, which the rounding in calculateAmounts and the job warnings rely on, whether or
        // not a UDF asks for them.
        if(!Timekeeper.modeOffline){
            if(Timekeeper.postToT2)readT25 = true;
            if(Timekeeper.postToTB)readTB5 = true;
            if(Timekeeper.postToJC)readJC1 = true;
        }
        
        
    } 
    
    
    
    private static void msgbox(String sMsg, String sTitle) {
        javax.swing.JOptionPane.showMessageDialog(null, sMsg, sTitle, javax.swing.JOptionPane.OK_OPTION);
    }
    private static void msgbox(double dMsg, String sTitle) {
        String sMsg = Double.toString(dMsg);
        javax.swing.JOptionPane.showMessageDialog(null, sMsg, sTitle, javax.swing.JOptionPane.OK_OPTION);
    }
    /*
    The bracketed part of a UDF column label is a ':' separated definition:
    1st: name of the table to read from
    2nd: column to read from
    3rd: Start position of substring
    4th: Number of chars to grab
    */

    /**
     *  Gets the internal fields used for this detail record
     *
     *@param  md  MetaData for the detail table
     */
    private void checkUDFFields(MetaData md)
    {
        // Only columns whose upper-cased name begins with UDF_ are registered. A definition needs
        // an opening bracket after the first label character and a closing bracket after it. A
        // recognized prefix sets the matching read flag, and the text is split on ':' into table,
        // column, 1-based start and length.
        for(ColumnMetaData cmd : md.getColumns()){
            String colName = cmd.getName().toUpperCase();
            if (colName.indexOf("UDF_") == 0) {

                String label = cmd.getLabel().toUpperCase();
                int p1 = label.indexOf('[');
                int p2 = label.indexOf(']');
                String[] tempDef = null;

                if (p1 > 0 && p2 > p1) {
                    //TB5:2:100:6
                    String temp = label.substring(p1 + 1, p2);
                    // Each prefix turns on the read of the matching linked record, so setCustomer,
                    // setProject or setActivity will load that record when its code is set.
                    if (temp.indexOf("AR_CUSTOMER:") == 0)readARCustomer = true;                    
                    if (temp.indexOf("SO_SHIPTOADDRESS:") == 0)readSOShipTo = true;                    
                    if (temp.indexOf("T21:") == 0)readT21 = true;  
                    if (temp.indexOf("TB1:") == 0)readTB1 = true;  
                    if (temp.indexOf("JC1:") == 0)readJC1 = true;  
                    if (temp.indexOf("T22:") == 0)readT22 = true;  
                    if (temp.indexOf("TB2:") == 0)readTB2 = true;  
                    if (temp.indexOf("CI_ITEM:") == 0)readCIItem = true;  
                    if (temp.indexOf("T25:") == 0)readT25 = true;  
                    if (temp.indexOf("TB5:") == 0)readTB5 = true;  
                    if (temp.indexOf("JCC:") == 0)readJCC = true; 
                    if (readARCustomer || readSOShipTo || readT21 || 
                        readTB1|| readJC1|| readT22|| readTB2|| readCIItem || 
                        readT25|| readTB5|| readJCC)tempDef = temp.split(":");
          
                }
                // Every UDF_ column gets a key, even with a null definition, so the loops still
                // copy same-named columns from the employee, customer, project and activity
                // records into new entries.
                UDFFields.put(colName, tempDef);
            }
        }
    }


    /**
     *  Resets to default values
     */
    @Override
    public void clear()
    {

        // Drops every linked and cached record, including both options records, so the next
        // lookups query afresh. UDFFields, the read flags, type and the broker stay as they are.
        super.clear();
        fields.clear();

        editMode = false;
        jcInactiveWarned = false;
        employee = null;
        customer = null;
        project = null;
        activity = null;
        markup = null;
        ARCustomer = null;
        SOShipTo = null;
        CIItem = null;
        T2Options = null;
        T21 = null;
        T22 = null;
        T24 = null;
        T25 = null;
        TBOptions = null;
        TB1 = null;
        TB2 = null;
        TB4 = null;
        TB5 = null;
        JC1 = null;
        JCC = null;
        noChargeCustomer = false;
        defaultBillingOption = "";
        warning = "";
        newEntry = true;
        OverrideActivityBillOption = "X";

    }

    /**
     *  Initializes the default field values for a new record
     */
    @Override
    public void initDefaults()
    {
        // These are written after the base defaults. BillingRateSource starts from the global
        // Timekeeper setting, which setActivity and calculateAmounts also consult.
        super.initDefaults();
        setEntryField("Approved", "N");
        setEntryField("Reimbursable", "N");
        setEntryField("BillingRateSource", Timekeeper.billingRateSource);
        setEntryField("RateOverridden", "N");
        setEntryField("PostingStatus", "O");
        setEntryField("PayrollStatus", "O");
        setEntryField("ReimburseStatus", "O");
        setEntryField("ExpenseReconciled", "N");
    }


    /**
     *  Copies the given entry and reloads its linked records
     *
     *@param  entry     Entry to copy
     *@param  validate  whether the linked codes are looked up
     */
    public void copy(Entity entry, boolean validate)
    {
        // Any exception is only printed, so a failure partway leaves an entry that is only partly
        // set up.
        try {
            //Don't set values for Temp Timekeeper fields. Use getField and setField instead
            copy(entry);

            String temp = getColumnData("EntryID");
            // newEntry is fixed from EntryID before setEmployee runs, because setEmployee copies
            // employee UDF values only into new entries.
            newEntry = (temp == null || temp.length() == 0);
            setEmployee(Timekeeper.activeEmployeeOptions);
            // The lookups run in customer, project, activity order because setProject reads the
            // customer code and setActivity uses the no-charge flag and project override. With
            // validate false they find no records and blank the names and base rates.
            setCustomer(getColumnData("CustomerCode"), validate);
            setProject(getColumnData("ProjectCode"), validate);
            setActivity(getColumnData("ActivityCode"), validate);

            // Type is taken from the copied row here, since setActivity sets it only after a
            // validated lookup.
            type = getColumnData("Type");

            // Approval is derived from whether a ManagementApprovalCode is present; update() turns
            // the flag back into a code.
            temp = getColumnData("ManagementApprovalCode");
            if (temp != null && temp.length() > 0) {
                setEntryField("Approved", "Y");
            }else {
                setEntryField("Approved", "N");
            }

        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  Sets the employee attribute of the Entry object
     *
     *@param  employeeEntity              The new employee value
     *@exception  DatabaseException       Database error
     */
    public void setEmployee(Entity employeeEntity)
        throws DatabaseException
    {

        // copy() passes Timekeeper.activeEmployeeOptions here. EMPLOYEECODE has no lookup in
        // setField, so it is stored as given.
        employee = employeeEntity;

        setField("EMPLOYEECODE", employee.getColumnData("EmployeeCode"), false);

        setEntryField("EMPLOYEENAME", employee.getColumnData("Name"));
        setEntryField("EMPLOYEEBILLINGRATE", employee.getColumnData("BillingRate"));

        // Only new entries take the employee's same-named UDF values, and only non-empty ones, so
        // an existing entry keeps its saved UDFs.
        if(newEntry){
            for (String colName:UDFFields.keySet()) {
                String tempUDF = employee.getColumnData(colName);
                if(tempUDF!=null && tempUDF.length()>0){
                    setField(colName, tempUDF, false);
                }
            }
        }
        
        // TargetHours is HoursPerDay times the weekdays from cycle start to cycle end inclusive,
        // skipping holidays. A cycle from a Monday to the following Sunday with no holidays and
        // HoursPerDay 8 counts five days and stores 40.0.
        if (Timekeeper.postingCycleStart != null && Timekeeper.postingCycleEnd != null) {
            try {
                double targetHours = 0d;
                double hpd = Double.parseDouble(employee.getColumnData("HoursPerDay"));
                Calendar c1 = Calendar.getInstance();
                c1.setTime(Timekeeper.postingCycleStart);
                long endTime = Timekeeper.postingCycleEnd.getTime();
                for(;;) {
                    // The time and weekday are read before the calendar advances, so the checks
                    // apply to the day being counted. Holiday keys must equal that exact
                    // millisecond value, time of day included.
                    long c1Time = c1.getTimeInMillis();
                    int dow = c1.get(Calendar.DAY_OF_WEEK);
                    if(c1Time>endTime)break;
                    c1.add(Calendar.DATE, 1); //increment for next pass
                    if(Timekeeper.holidays.containsKey(c1Time))continue;
                    if(dow==Calendar.SATURDAY || dow==Calendar.SUNDAY)continue;
                    targetHours += hpd;
                }
                employee.setColumnData("TargetHours", Double.toString(targetHours));
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     *  checkRequiredFields
     *
     *@return    messages for the missing required fields, or null if none
     */
   public String[] checkRequiredFields(){
       String[] result = null;
       StringBuffer sb = new StringBuffer();
       try {
           // Empty or non-numeric Units and Rate count as missing. Messages are joined with ~ and
           // split back apart. The result is null when nothing is missing.
           if(getColumnData("WipDate").length()==0)sb.append("Date is a required field.~");
           if(getColumnData("CustomerCode").length()==0)sb.append("Customer is a required field.~");
           if(Timekeeper.projectRequired && getColumnData("ProjectCode").length()==0)sb.append("Project is a required field.~");
           if(getColumnData("ActivityCode").length()==0)sb.append("Activity is a required field.~");
           if(parseDouble(getColumnData("Units"))==0)sb.append("Units is a required field.~");
           // Only expenses require a rate.
           if(getColumnData("Type").equalsIgnoreCase("E")){
                if(parseDouble(getColumnData("BillingRate"))==0)sb.append("Rate is a required field.~");
           }
       }catch(Exception e){

       }
       // split drops the trailing empty piece, so "Date is a required field.~Activity is a
       // required field.~" becomes two messages. A null column makes length() throw, and the catch
       // keeps the messages found so far.
       if(sb.length()>0)result = sb.toString().split("~");
       return result;
   }

    /**
     * convenience method to get rid of repetitive code
     *
     */
   public void roundUnitsForSave(String sField){
       // Rounds half up to a whole number and stores it as text without decimals: "12.5" becomes
       // "13" and "-2.5" becomes "-2". A null or non-numeric value throws from Double.valueOf, and
       // the caller must handle that.
       String sUnits = getEntryField(sField);
       Double dUnits;
       Long lUnits; 
       dUnits = Double.valueOf(sUnits);
       lUnits = Math.round(dUnits);
       sUnits = lUnits.toString();
       setEntryField(sField, sUnits);
   }
    /**
     *  Saves the entry to the database
     *
     *@return  success
     */
    public boolean update()
    {

        try{
            // The creation fields are written only while DateCreated is empty, so a later save
            // changes only the Updated fields.
            String dateStamp = Timekeeper.m90DateFormat.format(new Date());
            String timeStamp = Timekeeper.m90TimeFormat.format(new Date());
    
            if(getColumnData("DateCreated").length()==0){
                setEntryField("CreatedBy", Timekeeper.loggedInEmployee);
                setEntryField("DateCreated", dateStamp);
                setEntryField("TimeCreated", timeStamp);
            }
            setEntryField("UpdatedBy", Timekeeper.loggedInEmployee);
            setEntryField("DateUpdated", dateStamp);
            setEntryField("TimeUpdated", timeStamp);
            //Round off Units and Adjusted Units in the current object
            roundUnitsForSave("Units");
            // An exception from the Units rounding skips this line; the empty catch lets the save
            // go on with the stamps already set.
            roundUnitsForSave("AdjustedUnits");
        }catch(Exception x){

        }
        
        try{
            // An approved entry gets the logged-in employee as approver unless one is already
            // recorded. An unapproved entry has its approver cleared, which removes an earlier
            // approval on save.
            String temp = getField("Approved");
            if(temp!=null && temp.equals("Y")){
                temp = getField("ManagementApprovalCode");
                if(temp!=null && temp.length()==0){
                    setEntryField("ManagementApprovalCode", Timekeeper.loggedInEmployee);
                }
            }else {
                setEntryField("ManagementApprovalCode", "");
            }
            try{
                // The entry is written to Timekeeper.m90Database, not the database captured at
                // construction, and the broker stays switched to it afterwards. The method returns
                // true only when updateEntity completes; failures show a message and fall through
                // to false.
                dbBroker.setDatabase(Timekeeper.m90Database);
                try{
                    dbBroker.updateEntity(this);
                    return true;
                }catch (DatabaseException updatee) {
                    updatee.printStackTrace();
                    UIUtils.showMsg("Your entry was not saved! (DB Update) "+updatee.getMessage());
                }
            }catch (DatabaseException dbe){
                dbe.printStackTrace();
                UIUtils.showMsg("Your entry was not saved! (DB Connection)");
            }
        }catch (DatabaseException e){
        }catch(Exception x){
            x.printStackTrace();
        }
        return false;
    }


    /**
     *  Delete entry
     *
     *@return    success
     */
    public boolean delete()
    {
        try{
            // Like update, this switches the broker to Timekeeper.m90Database first and returns
            // false after showing a message when the delete fails.
            dbBroker.setDatabase(Timekeeper.m90Database);
            dbBroker.deleteEntity(this);
            return true;
        }catch (DatabaseException e) {
            e.printStackTrace();
            UIUtils.showMsg("Your entry was not deleted!");
        } catch(Exception x){
            x.printStackTrace();
        }
        return false;
    }


    /**
     *  Gets the activity attribute of the Entry object
     *
     *@return    The activity value
     */
    public Entity getActivity() { return activity;}


    /**
     *  Gets the customer attribute of the Entry object
     *
     *@return    The customer value
     */
    public Entity getCustomer() { return customer;}


    /**
     *  Gets the database attribute of the Entry object
     *
     *@return    The database value
     */
    public String getDatabase() { return database;}


    /**
     *  Gets the database broker of the Entry object
     *
     *@return    The database broker
     */
    public DatabaseBroker getDbBroker() { return dbBroker;}

    /**
     *  Gets the markup attribute of the Entry object
     *
     *@return    The markup value
     */
    public Entity getMarkup() { return markup; }


    /**
     *  Gets the project attribute of the Entry object
     *
     *@return    The project value
     */
    public Entity getProject() { return project; }


    /**
     *  Gets a value stored in the entry fields
     *
     *@param  columnName  Column name, case insensitive
     *@return             The stored value
     */
    public String getEntryField(String columnName)
    {
        // Reads only the map filled by setEntryField; a name never written that way returns null.
        return fields.get(columnName.toUpperCase());
    }

    /**
     *  Gets a column value, a TK_<OBJECT>_<FIELD> value of a linked record,
     *  or a stored entry field
     *
     *@param  columnName              Column name
     *@return                         The value
     *@exception  DatabaseException   Database error
     */
    public String getField(String columnName)
        throws DatabaseException
    {
        // Lookup order is column data, then a linked record for names starting with TK_, then the
        // map. "TK_CUSTOMER_Name" splits into object CUSTOMER and field Name and reads the
        // customer's Name column, or "" when no customer is loaded. DETAIL reads the entry's own
        // column and gives "" for null. An unknown object leaves null, so the map is tried.
        String columnUpper = columnName.toUpperCase();
        String value = getColumnData(columnName);
        StringBuilder field = new StringBuilder();
        StringBuilder object = new StringBuilder();
        if(value==null && columnName.indexOf("TK_")==0){
            object.append(columnName.substring(3));
            field.append(object.substring(object.indexOf("_")+1));
            object.replace(0,object.length(),object.substring(0,object.indexOf("_")));
            if(object.toString().equals("DETAIL")){
                value = getColumnData(field.toString());
                if(value==null)value = "";
            }
            if(object.toString().equals("EMPLOYEE"))value = ((employee == null) ? "" : employee.getColumnData(field.toString()));
            if(object.toString().equals("CUSTOMER"))value = ((customer == null) ? "" : customer.getColumnData(field.toString()));
            if(object.toString().equals("PROJECT"))value = ((project == null) ? "" : project.getColumnData(field.toString()));
            if(object.toString().equals("ACTIVITY"))value = ((activity == null) ? "" : activity.getColumnData(field.toString()));
        }
        if (value == null && fields.containsKey(columnUpper)) value = fields.get(columnUpper);
        return value;
    }


    /**
     *  Sets a column value and stores it in the entry fields
     *
     *@param  columnName  Column name
     *@param  value       New value
     */
    public void setEntryField(String columnName, String value)
    {
        String columnUpper = columnName.toUpperCase();
        setColumnData(columnName, value);
        fields.put(columnUpper, value);
    }


    /**
     *  Sets a field, validating linked codes and recalculating amounts
     *
     *@param  columnName              Column name
     *@param  value                   New value
     *@param  validate                whether linked codes are looked up
     *@return                         true if the value was accepted
     *@exception  DatabaseException   Database error
     */
    public boolean setField(String columnName, String value, boolean validate)
        throws DatabaseException
    {

        // The linked-code setters run before the value is stored, because they read the old code
        // through getField to tell whether it changed. A rejected code is not stored, and no
        // recalculation happens.
        boolean valid = true;
        boolean getRateSource = false;

        oldValue = getField(columnName);
        String columnUpper = columnName.toUpperCase();

        // Setting EntryID also decides newEntry, which controls whether later UDF copies apply.
        if (columnUpper.equals("ENTRYID")) newEntry = (value == null || value.length() ==0);

        if (columnUpper.equals("CUSTOMERCODE")) {
            valid = setCustomer(value, validate);
            // A changed customer, project or activity lets calculateAmounts re-resolve the rate
            // source when the global source is "Z".
            getRateSource = true;
        }
        if (columnUpper.equals("PROJECTCODE")) {
            valid = setProject(value, validate);
            getRateSource = true;
        }
        if (columnUpper.equals("ACTIVITYCODE")) {
            valid = setActivity(value, validate);
            getRateSource = true;
        }

        if (columnUpper.equals("MARKUPCODE")) valid = setMarkup(value, validate);

        if (valid){
            setEntryField(columnName, value);

            // A typed rate that differs from the previous one marks the rate as overridden, so
            // calculateAmounts keeps it; BillingRate "90" replacing "85" sets RateOverridden to
            // "Y". A new activity or rate source clears the mark so the rate is looked up again.
            if (columnUpper.equals("BILLINGRATE") && !oldValue.equals(value)) {
                setEntryField("RateOverridden", "Y");
            }
            if ((columnUpper.equals("ACTIVITYCODE") || columnUpper.equals("BILLINGRATESOURCE")) && !oldValue.equals(value)) {
                setEntryField("RateOverridden", "N");
            }

            if (editMode && activity != null) {
                // Editing AdjustedUnits itself passes recalcAdjusted as false, so the typed value
                // is kept instead of being rebuilt from Units.
                boolean recalcAdjusted = !(columnUpper.equals("ADJUSTEDUNITS"));
                calculateAmounts(getRateSource, recalcAdjusted);
            }
        }
        return valid;

    }


    /**
     *  setCustomer
     *
     *@param  value       Value to be set to index
     *@return             success
     */
    private boolean setCustomer(String value, boolean validate)
        throws DatabaseException
    {

        // modified compares the stored code with the new one, ignoring case, and decides whether
        // customer-linked UDF columns are refilled. With an empty code or without validate, the
        // result is false and the name and rates are blanked.
        boolean valid = false;
        Entity r;

        String originalValue = getField("CUSTOMERCODE");
        boolean modified = !originalValue.equalsIgnoreCase(value);

        if (value.length() > 0) {
            if (validate) {
                // The flag is reset before the lookup, so a failed lookup leaves it false.
                noChargeCustomer = false;
                dbBroker.setDatabase(database);
                // Column 1 of the TK_Customer example carries the code; a null result from the
                // broker makes the code invalid.
                r = dbBroker.newEntity("TK_Customer");
                r.setColumnData(1, value);

                customer = dbBroker.findByExample(r);
                if(customer != null) {
                    valid = true;
                    setEntryField("CUSTOMERNAME", customer.getColumnData("Name"));
                    setEntryField("CUSTOMERBILLINGRATE", customer.getColumnData("BillingRate"));

                    String noCharge = customer.getColumnData("NoCharge");
                    noChargeCustomer = (noCharge != null && noCharge.equals("Y"));
                    if (noChargeCustomer) setEntryField("BillingOption", "N"); //Force NoCharge for a NoCharge Customer

                    // The division rate is cleared first and then read from TK_DivisionBillRate.
                    // The key is the customer's T2ClientDivision when posting to T2, otherwise its
                    // ARCustomerDivision. The result feeds rate source "D".
                    setEntryField("DIVISIONBILLINGRATE", "");
                    if(Timekeeper.postToAR || Timekeeper.postToSO || Timekeeper.postToT2){
                        dbBroker.setDatabase(Timekeeper.m90Database);
                        Entity division = dbBroker.newEntity("TK_DivisionBillRate");
                        String divSource = Timekeeper.postToT2 ? "T2ClientDivision" : "ARCustomerDivision";
                        division.setColumnData(1, customer.getColumnData(divSource));
                        division = dbBroker.findByExample(division);
                        if(division!=null){
                            setEntryField("DIVISIONBILLINGRATE", division.getColumnData("BillingRate"));
                        }
                    }
                }
            }

            // Linked accounting records and UDF columns load only when
            // Timekeeper.activeLoadChildren is set. They load even when validate is false, using
            // whatever customer is already held.
            if (Timekeeper.activeLoadChildren){
                if(readARCustomer)readARCustomer();
                if(readSOShipTo)readSOShipTo();
                if(readT21)readT21();
                if(readTB1)readTB1();
                setCustomerUDF(modified);
            }

        }
        // The rates are set to "0" rather than "" so that getFirstNonZero and parseDouble read a
        // plain zero.
        if (!valid) {
            setEntryField("CUSTOMERNAME", "");
            setEntryField("CUSTOMERBILLINGRATE", "0");
            setEntryField("DIVISIONBILLINGRATE", "0");
        }
        return valid;
    }

    private void setCustomerUDF(boolean modified)
        throws DatabaseException
    {
        // For new entries, every UDF column takes the customer's same-named value when that value
        // is not null. When the customer code changed, columns whose definition names AR_CUSTOMER,
        // SO_SHIPTOADDRESS, T21 or TB1 are refilled from that record, or emptied when it is
        // missing.
        for (String colName:UDFFields.keySet()) {
            String[] def = UDFFields.get(colName);
            if (newEntry) {
                String tempUDF = (customer == null ? null : customer.getColumnData(colName));
                if (tempUDF != null)setEntryField(colName, tempUDF);
            }

            if (modified && def != null) {
                // This is a substring test against the bar-separated list. The equals checks below
                // pick the record, and a first part that matches none of them writes "".
                if ("|AR_CUSTOMER|SO_SHIPTOADDRESS|T21|TB1|".indexOf(def[0]) != -1) {
                    String colVal = "";

                    // For AR_CUSTOMER and SO_SHIPTOADDRESS, the second part of the definition is
                    // used directly as a column name.
                    if (def[0].equals("AR_CUSTOMER") && ARCustomer != null)colVal = ARCustomer.getColumnData(def[1]);

                    if (def[0].equals("SO_SHIPTOADDRESS") && SOShipTo != null)colVal = SOShipTo.getColumnData(def[1]);

                    if (def[0].equals("T21") && T21 != null) {
                        // For T21 the second part is a number, and column number + 1 is read, so
                        // T21:2 reads column 3. With four parts a 1-based slice is taken: start 3
                        // and length 4 on "ABCDEFGH" give "CDEF". Text shorter than start + length
                        // - 1 characters (6 here), or a start or length that is not positive,
                        // gives "".
                        int colNum = Integer.parseInt(def[1]);
                        colVal = T21.getColumnData(colNum + 1);
                        if (def.length > 3) {
                            int start = Integer.parseInt(def[2]);
                            int len = Integer.parseInt(def[3]);
                            if (start <= 0 || len <= 0 || colVal.length() < start + len - 1)colVal = "";
                            else colVal = colVal.substring(start-1, start + len-1);
                        }
                    }

                    if (def[0].equals("TB1") && TB1 != null) {
                        int colNum = Integer.parseInt(def[1]);
                        colVal = TB1.getColumnData(colNum + 1);
                        if (def.length > 3) {
                            int start = Integer.parseInt(def[2]);
                            int len = Integer.parseInt(def[3]);
                            if (start <= 0 || len <= 0 || colVal.length() < start + len - 1)colVal = "";
                            else colVal = colVal.substring(start-1, start + len-1);
                        }
                    }

                    setEntryField(colName, colVal);
                }
            }
        }
    }

    /**
     *  setProject
     *
     *@param  value       Value to be set to index
     *@return             success
     */
    private boolean setProject(String value, boolean validate)
        throws DatabaseException
    {

        // A new project code resets the bill-option override to "X" before the lookup, so a failed
        // lookup leaves no override.
        boolean valid = false;
        boolean searchByCust = false;

        String originalValue = getField("PROJECTCODE");
        boolean modified = !originalValue.equalsIgnoreCase(value);

        if (value.length() > 0) {
            OverrideActivityBillOption = "X";
            if (validate) {
                // The lookup needs a non-null customer code. With a non-empty customer code it
                // searches by project and customer on kPrimary; otherwise it searches by project
                // alone on kProject.
                String customerCode = getField("CUSTOMERCODE");

                if (customerCode != null) {
                    searchByCust = true;
                    dbBroker.setDatabase(database);
                    Criteria c = dbBroker.newCriteria("TK_Project");
                    c.addEqualTo("ProjectCode", value);
                    c.setIndex("kProject");

                    if (searchByCust && customerCode.length() > 0) {
                        c.addEqualTo("CustomerCode", customerCode);
                        c.setIndex("kPrimary");
                    }

                    project = dbBroker.findByCriteria(c);
                    if (project != null) {
                        try {
                            OverrideActivityBillOption = project.getColumnData("OverRideActivityBillOption").toUpperCase();
                            if (OverrideActivityBillOption == null) OverrideActivityBillOption = "X";
                        } catch (NullPointerException npe) {
                            OverrideActivityBillOption = "X";
                        }

                        valid = true;
                        setEntryField("PROJECTDESCRIPTION", project.getColumnData("Description"));
                        setEntryField("PROJECTBILLINGRATE", project.getColumnData("BillingRate"));

                        // Column 1 of the project is compared with the entry's customer code. When
                        // they differ, it is written as CustomerCode through setField, which
                        // validates it through setCustomer and may recalculate amounts.
                        String projCustomer = project.getColumnData(1);
                        if(!customerCode.equals(projCustomer)){
                            setField("CustomerCode", projCustomer, true);
                        }

                        // A project status of "C" only adds a warning; the code stays valid.
                        String status = project.getColumnData("Status");
                        if(status.equalsIgnoreCase("C")){
                            warning =  "This Project has a status of 'Closed'.\n" + warning;
                        }

                        // An override other than "X" becomes the default billing option and is
                        // applied at once; setActivity also prefers it over the activity's own
                        // option.
                        if(OverrideActivityBillOption.compareTo("X")!= 0){
                            defaultBillingOption = OverrideActivityBillOption;
                            setEntryField("BillingOption", defaultBillingOption);
                        }
                    }
                }
            }

            // These read the project-linked records. JC1 may set a job warning, and T22 and TB2
            // use the customer already loaded.
            if (Timekeeper.activeLoadChildren){
                if(readJC1)readJC1();
                if(readT22)readT22();
                if(readTB2)readTB2();
                setProjectUDF(modified);
            }

        }

        // A rejected project also rewrites every JC1, T22 and TB2 defined UDF column from the
        // records currently held, or empties the column where none is held.
        if (!valid) {
            setEntryField("PROJECTDESCRIPTION", "");
            setEntryField("PROJECTBILLINGRATE", "0");
            setProjectUDF(true);
        }

        return valid;
    }

    private void setProjectUDF(boolean modified)
        throws DatabaseException
    {

        // Same pattern as the customer pass, for project records. JC1, T22 and TB2 definitions use
        // numbered columns, so JC1:4 reads column 5, with the same optional start and length
        // slice.
        for (String colName:UDFFields.keySet()) {
            String[] def = UDFFields.get(colName);
            if (newEntry) {
                String tempUDF = (project == null ? null : project.getColumnData(colName));
                if (tempUDF != null)setEntryField(colName, tempUDF);
            }

            if (modified && def != null) {
                if ("|JC1|T22|TB2|".indexOf(def[0]) != -1) {
                    String colVal = "";

                    if (def[0].equals("JC1") && JC1 != null) {
                        int colNum = Integer.parseInt(def[1]);
                        colVal = JC1.getColumnData(colNum + 1);
                        if (def.length > 3) {
                            int start = Integer.parseInt(def[2]);
                            int len = Integer.parseInt(def[3]);
                            if (start <= 0 || len <= 0 || colVal.length() < start + len - 1)colVal = "";
                            else colVal = colVal.substring(start-1, start + len-1);
                        }
                    }

                    if (def[0].equals("T22") && T22 != null) {
                        int colNum = Integer.parseInt(def[1]);
                        colVal = T22.getColumnData(colNum + 1);
                        if (def.length > 3) {
                            int start = Integer.parseInt(def[2]);
                            int len = Integer.parseInt(def[3]);
                            if (start <= 0 || len <= 0 || colVal.length() < start + len - 1)colVal = "";
                            else colVal = colVal.substring(start-1, start + len-1);
                        }
                    }

                    if (def[0].equals("TB2") && TB2 != null) {
                        int colNum = Integer.parseInt(def[1]);
                        colVal = TB2.getColumnData(colNum + 1);
                        if (def.length > 3) {
                            int start = Integer.parseInt(def[2]);
                            int len = Integer.parseInt(def[3]);
                            if (start <= 0 || len <= 0 || colVal.length() < start + len - 1)colVal = "";
                            else colVal = colVal.substring(start-1, start + len-1);
                        }
                    }

                    setEntryField(colName, colVal);
                }
            }
        }
    }


    /**
     *  setActivity
     *
     *@param  value       Value to be set to index
     *@return             success
     */
    private boolean setActivity(String value, boolean validate)
        throws DatabaseException
    {
        // defaultBillingOption is cleared before the lookup and is refilled only for a valid
        // activity of a customer that is charged.
        boolean valid = false;

        String originalValue = getField("ACTIVITYCODE");
        boolean modified = !originalValue.equalsIgnoreCase(value);

        if (value.length() > 0) {
            if (validate) {
                defaultBillingOption = "";
                dbBroker.setDatabase(database);
                Criteria c = dbBroker.newCriteria("TK_Activity");
                c.setIndex("kPrimary");
                c.addEqualTo("ActivityCode", value);

                activity = dbBroker.findByCriteria(c);
                if (activity != null) {
                    String disabled = activity.getColumnData("DataEntryDisabled");

                    // A disabled activity stays in the activity field, so the lock checks keep
                    // using it. The code is still rejected, and a warning is prepended.
                    if("Y".equalsIgnoreCase(disabled)) {
                        valid = false;
                        warning =  "This Activity has been disabled.\n" + warning;
                    }else {
                        valid = true;
                        setEntryField("ActivityDescription", activity.getColumnData("Description"));

                        String uom = activity.getColumnData("UnitOfMeasure");
                        setEntryField("UnitOfMeasure", uom);
                        setEntryField("ActivityBillingRate", activity.getColumnData("BillingRate"));
                        setEntryField("Type", activity.getColumnData("Type"));

                        // "E" marks an expense, which cannot clear Reimbursable's default from the
                        // activity and has Units forced to 1 when no unit of measure is set.
                        type = activity.getColumnData("Type");
                        if (type.equals("E")) {
                            if (!(activity.getColumnData("Reimbursable").equals("Y"))) {
                                setEntryField("Reimbursable", "N");
                            }
                            //Force expenses without a unit of measure to have a Unit Qty = 1
                            if (uom.length() == 0 || uom.toUpperCase().equals("NONE")) {
                                setEntryField("Units", "1");
                            }
                        }

                        // A changed activity resets the rate source to the global default before
                        // setField's recalculation.
                        if (modified) {
                            setEntryField("BillingRateSource", Timekeeper.billingRateSource);
                        }

                        // For a no-charge customer the billing option stays as setCustomer forced
                        // it. Otherwise the project override beats the activity's option, and it
                        // is written only when the activity changed, so reloading an entry keeps
                        // its saved option.
                        if (!noChargeCustomer) {
                            defaultBillingOption = activity.getColumnData("BillingOption");
                            if (OverrideActivityBillOption != null && OverrideActivityBillOption.compareTo("X") != 0){
                                defaultBillingOption = OverrideActivityBillOption;
                            }
                            //If modified set it to the Default
                            if(modified) setEntryField("BillingOption", defaultBillingOption);
                        }

                        // Reimbursable is recomputed only on a change. It is cleared, then set to
                        // "Y" when the activity defaults to reimbursable and the active employee's
                        // reimbursement link qualifies.
                        if (modified) {
                            setEntryField("Reimbursable", "N");
                            String reimburseDefault = activity.getColumnData("ReimburseDefault");
                            if("Y".equals(reimburseDefault)){
                                String reimbursementLink= Timekeeper.activeEmployeeOptions.getColumnData("ReimbursementLink");
                                // The reimbursement link matches when it is a non-empty
                                // substring of "AGP", for example A, G or P.
                                if(reimbursementLink.length()>0 && "AGP".indexOf(reimbursementLink)!= -1){
                                    setEntryField("Reimbursable", "Y");
                                }
                            }
                        }
                    }
                }
            }

            // These load the activity-linked records; T25 and TB5 also feed the bill rounding in
            // calculateAmounts.
            if (Timekeeper.activeLoadChildren) {
                if(readCIItem)readCIItem();
                if(readT25)readT25();
                if(readTB5)readTB5();
                if(readJCC)readJCC();
                setActivityUDF(modified);
            }
        }

        // A rejected activity falls back to the unit of measure "Hours" and a zero rate.
        if (!valid) {
            setEntryField("ActivityDescription", "");
            setEntryField("UnitOfMeasure", "Hours");
            setEntryField("ActivityBillingRate", "0");
        }

        return valid;
    }

    private void setActivityUDF(boolean modified)
        throws DatabaseException
    {

        // CI_ITEM definitions name a column directly, like the AR ones. T25, TB5 and JCC
        // definitions take numbered columns with the optional slice.
        for (String colName:UDFFields.keySet()) {
            String[] def = UDFFields.get(colName);
            if (newEntry) {
                String tempUDF = (activity == null ? null : activity.getColumnData(colName));
                if (tempUDF != null)setEntryField(colName, tempUDF);
            }

            if (modified && def != null) {
                if ("|CI_ITEM|T25|TB5|JCC|".indexOf(def[0]) != -1) {
                    String colVal = "";

                    if (def[0].equals("CI_ITEM") && CIItem != null)colVal = CIItem.getColumnData(def[1]);

                    if (def[0].equals("T25") && T25 != null) {
                        int colNum = Integer.parseInt(def[1]);
                        colVal = T25.getColumnData(colNum + 1);
                        if (def.length > 3) {
                            int start = Integer.parseInt(def[2]);
                            int len = Integer.parseInt(def[3]);
                            if (start <= 0 || len <= 0 || colVal.length() < start + len - 1)colVal = "";
                            else colVal = colVal.substring(start-1, start + len-1);
                        }
                    }

                    if (def[0].equals("TB5") && TB5 != null) {
                        int colNum = Integer.parseInt(def[1]);
                        colVal = TB5.getColumnData(colNum + 1);
                        if (def.length > 3) {
                            int start = Integer.parseInt(def[2]);
                            int len = Integer.parseInt(def[3]);
                            if (start <= 0 || len <= 0 || colVal.length() < start + len - 1)colVal = "";
                            else colVal = colVal.substring(start-1, start + len-1);
                        }
                    }

                    if (def[0].equals("JCC") && JCC != null) {
                        int colNum = Integer.parseInt(def[1]);
                        colVal = JCC.getColumnData(colNum + 1);
                        if (def.length > 3) {
                            int start = Integer.parseInt(def[2]);
                            int len = Integer.parseInt(def[3]);
                            if (start <= 0 || len <= 0 || colVal.length() < start + len - 1)colVal = "";
                            else colVal = colVal.substring(start-1, start + len-1);
                        }
                    }

                    setEntryField(colName, colVal);
                }
            }
        }
    }


    /**
     *  setMarkup
     *
     *@param  value       Value to be set to index
     *@return             success
     */
    private boolean setMarkup(String value, boolean validate)
        throws DatabaseException
    {

        // An empty code is valid and clears the markup amount and percent. A non-empty code is
        // valid only when a validated lookup finds it in TK_BillingMarkup, whose columns 3 and 4
        // supply the amount and percent.
        boolean valid = true;
        Entity r = null;

        if (value.length() > 0) {
            valid = false;

            if (validate) {
                dbBroker.setDatabase(database);
                r = dbBroker.newEntity("TK_BillingMarkup");
                r.setColumnData(1, value);
                markup = dbBroker.findByExample(r);
                if (markup != null) {
                    valid = true;
                    setEntryField("MARKUPAMOUNT", markup.getColumnData(3));
                    setEntryField("MARKUPPERCENT", markup.getColumnData(4));
                }
            }
        }else {
            setEntryField("MARKUPAMOUNT", "0");
            setEntryField("MARKUPPERCENT", "0");
        }

        // Posting to T2 or TB zeroes the markup amount whatever the code, leaving only the percent
        // in effect.
        if (Timekeeper.postToT2  || Timekeeper.postToTB) setEntryField("MARKUPAMOUNT", "0");

        return valid;
    }

    /**
     *  calculateAmounts
     *
     *@param  getRateSource
     *@param  recalcAdjusted
     *@exception  DatabaseException   Database error
     */

    public void calculateAmounts(boolean getRateSource, boolean recalcAdjusted)
        throws DatabaseException
    {

        double rate;
        double amt;
        double units;
        double minMinutes;
        double incrMinutes;
        boolean isTime;
        double tmpUnits;
        double mp;
        double ma;
        double sgn;


        // Nothing is computed without an activity, since its type, minimum and increment drive the
        // units.
        if (activity == null) return;

        // Unless the rate was overridden, the rate is looked up again. A broken accounting link
        // adds a warning and keeps the current rate, or in offline mode sets the rate to 0.
        String rateOverriden = getColumnData("RateOverridden");
        if (!"Y".equals(rateOverriden)) {
            try {
                String tempRateSource = getColumnData("BillingRateSource");
                if (getRateSource && "Z".equals(Timekeeper.billingRateSource)) tempRateSource = "Z";
                getRateFromSource(tempRateSource);
            }catch(InvalidLinkException e) {
                if(!Timekeeper.modeOffline){
                    warning = "WARNING: An invalid Link has been encountered.\n" + e.getMessage()+"\n"+warning;
                } else {
                    setEntryField("BillingRate", "0");
                }
            }
        }

        isTime = activity.getColumnData("Type").equals("T");
        // Units and both limits are compared directly, and the amount divides time units by 60, so
        // time units count minutes. A non-numeric minimum or increment parses as 0 and turns that
        // rule off.
        minMinutes = parseDouble(activity.getColumnData("MinimumBillingTime"));
        incrMinutes = parseDouble(activity.getColumnData("BillingTimeIncrement"));
        rate = parseDouble(getColumnData("BillingRate"));

        mp = parseDouble(getColumnData("MarkupPercent"));
        ma = parseDouble(getColumnData("MarkupAmount"));


        // The sign is set aside so negative entries round the same way as positive ones; it is put
        // back on AdjustedUnits, Amount and BillAmount.
        units = parseDouble(getColumnData("Units"));
        sgn = Math.signum(units);
        units = Math.abs(units);

        // With minimum 15 and increment 15, 50 passes the minimum, and since 50 % 15 is 5 it rises
        // to (3 + 1) * 15 = 60; 10 rises to 15 through the minimum. Units of -50 store
        // AdjustedUnits -60.0.
        if (isTime) {
            if (recalcAdjusted) {
                //Sub-Round units - sub-rounded units equal entered units
                if (incrMinutes > 0)units = Math.round(units);
                //Rule 1 : Enforce Minimum Hours
                if (minMinutes > 0)units = Math.max(units, minMinutes);
                //Rule 2 : Enforce Time Block Increments
                if (incrMinutes > 0 && units % incrMinutes != 0)units = (Math.floor(Math.abs(units) / incrMinutes) + 1) * incrMinutes;
                setEntryField("AdjustedUnits", Double.toString(sgn * units));
            }else {
                // When AdjustedUnits itself was edited, that value is used as typed and no minimum
                // or increment is applied. Its sign is the one of the units, reapplied below.
                units = Math.abs(parseDouble(getColumnData("AdjustedUnits")));
            }
        }else {
            // Activities that are not time take units unchanged as AdjustedUnits.
            setEntryField("AdjustedUnits", Double.toString(sgn * units));
        }

        // The rate is rounded to precisionPrice decimals, and the quantity to precisionQty
        // decimals after minutes become hours. With qtyPow 100, 60 adjusted minutes give tmpUnits
        // 1.0, and at rate 85.5 the Amount is 85.5, rounded to cents.
        rate = Math.round(rate * pricePow) / pricePow;

        tmpUnits = Math.round((qtyPow * units) / (isTime ? 60 : 1)) / qtyPow;
        amt = Math.round(tmpUnits * rate * 100) / 100.0;
        setEntryField("Amount", Double.toString(sgn * amt));

        // BillAmount adds the percent markup, rounded to cents, and the flat markup amount. 85.5
        // with 10 percent and amount 0 gives 85.5 + 8.55 = 94.05; Amount itself excludes markup.
        amt += Math.round(amt * mp) / 100.0 + ma;

        //imported records are rounded
        if (Timekeeper.postToT2 && T25 != null && getColumnData("BillingRateSource").equals("X")) {
            String wrkCode = T25.getColumnData(2);
            if (wrkCode != null && wrkCode.length() > 38) {
                if (wrkCode.substring(37,38).equalsIgnoreCase("Y"))amt = Math.round(amt);
                if (wrkCode.substring(37,38).equalsIgnoreCase("T"))amt = (Math.round(amt / 10.0)) * 10;
            }
        }
        if (Timekeeper.postToTB && TB5 != null && getColumnData("BillingRateSource").equals("X")) {
            String wrkCode = TB5.getColumnData(2);
            if (wrkCode != null && wrkCode.length() > 38) {
                if (wrkCode.substring(37,38).equalsIgnoreCase("Y"))amt = Math.round(amt);
                if (wrkCode.substring(37,38).equalsIgnoreCase("T"))amt = (Math.round(amt / 10.0)) * 10;
            }
        }
        setEntryField("BillAmount", Double.toString(sgn * amt));
    }


    /**
     *  getRateFromSource
     *
     *@param  billingRateSource
     *@exception  DatabaseException     Database error
     *@exception  InvalidLinkException  Invalid link to an accounting record
     */

    public void getRateFromSource(String billingRateSource)
        throws DatabaseException,InvalidLinkException
    {
        String newRate = null;

        // The override mark is cleared first, and the source actually used is recorded, so "Z" is
        // replaced by the letter chosen.
        setEntryField("RateOverridden", "N");
        if (activity == null){
            setEntryField("BillingRate", "0");
            return;
        }

        if ("Z".equals(billingRateSource)) billingRateSource = getFirstNonZero();
        // Expenses take the activity rate unless the source is "X"; an expense with source "C"
        // ends up with source "A".
        if (type.equals("E") && !billingRateSource.equals("X")) billingRateSource = "A";  //expenses cannot be imported
        setEntryField("BILLINGRATESOURCE", billingRateSource);

        // Source "X" asks the accounting modules, and the later assignments win: with both TB and
        // T2 posting the T2 rate is used. JC is asked only when neither AR nor SO posting is on.
        if (billingRateSource.equals("X")) {
            if (Timekeeper.postToAR || Timekeeper.postToSO) newRate = getRateFromCI();
            if (Timekeeper.postToJC && !Timekeeper.postToAR && !Timekeeper.postToSO) newRate = getRateFromJC();
            if (Timekeeper.postToTB) newRate = getRateFromTB();
            if (Timekeeper.postToT2) newRate = getRateFromT2();
        }

        // The letter sources are: E the active employee, D the division rate saved by setCustomer,
        // C the customer, P the project and A the activity. A missing record or unknown letter
        // leaves newRate null, which is stored as "0".
        if (billingRateSource.equals("E")) newRate = Timekeeper.activeEmployeeOptions.getColumnData("BillingRate");
        if (billingRateSource.equals("D")) newRate = getField("DIVISIONBILLINGRATE");
        if (billingRateSource.equals("C") && customer != null) newRate = customer.getColumnData("BillingRate");
        if (billingRateSource.equals("P") && project != null) newRate = project.getColumnData("BillingRate");
        if (billingRateSource.equals("A") && activity != null) newRate = activity.getColumnData("BillingRate");

        if (newRate == null) newRate = "0";
        setEntryField("BillingRate", newRate);
    }

    /**
     *  getFirstNonZero
     *
     *@return             billing rate source
     *@exception          DatabaseException   Database error
     */
    private String getFirstNonZero()
        throws DatabaseException
    {

        // The activity rate is tried for every type; the project, customer, division and employee
        // rates are tried only for time entries. A time entry with activity 0, project 0 and
        // customer 95 returns "C", and an expense with a zero activity rate returns "X".
        if (parseDouble(getField("ACTIVITYBILLINGRATE")) != 0.0) return "A";
        if (type.equals("T") && parseDouble(getField("PROJECTBILLINGRATE")) != 0.0) return "P";
        if (type.equals("T") && parseDouble(getField("CUSTOMERBILLINGRATE")) != 0.0) return "C";
        if (type.equals("T") && parseDouble(getField("DIVISIONBILLINGRATE")) != 0.0) return "D";
        if (type.equals("T") && parseDouble(getField("EMPLOYEEBILLINGRATE")) != 0.0) return "E";

        return "X";
    }

    /**
     *  getRateFromCI
     *
     *@return             Rate from Activity link
     *@exception          InvalidLinkException   Item not found
     */
    public String getRateFromCI()
        throws InvalidLinkException
    {

        // This reloads the CI item for the current activity. A missing item is reported as an
        // invalid link; any other failure returns null, which getRateFromSource stores as "0".
        String rate = null;

        try {
            readCIItem();
            if(CIItem == null) throw new InvalidLinkException("Item Code");
            rate = CIItem.getColumnData("StandardUnitPrice");
        }catch (InvalidLinkException ile) {
            throw ile;
        } catch (Exception e){
        }
        return rate;
    }

    /**
     *  getRateFromJC
     *
     *@return             Rate from Activity link
     *@exception          InvalidLinkException   Cost code not found
     */
    public String getRateFromJC()
        throws InvalidLinkException
    {

        String rate = null;

        try {
            dbBroker.setDatabase(Timekeeper.m90Database);
            // The company suffix is m90Database from index 4, upper-cased, and is appended to the
            // table names.
            String company = Timekeeper.m90Database.substring(4).toUpperCase();
            // The base rate is column 3 of the JCC record keyed by the cost code (run through
            // StringUtils.padString to width 9), three spaces and the cost type. Not finding it is
            // an invalid link.
            String jcCostCode = StringUtils.padString(activity.getColumnData("JCCostCode"), ' ', true, 9);
            String jcCostType = activity.getColumnData("JCCostType");
            Entity jcTemp;

            jcTemp = dbBroker.newEntity("JCC"+company+".SOA");
            String key = jcCostCode + "   " + jcCostType;
            jcTemp.setColumnData(1, key);
            jcTemp = dbBroker.findByExample(jcTemp);
            if(jcTemp == null) throw new InvalidLinkException("Job Cost Code");

            rate = jcTemp.getColumnData(3);

            // With a project, a JC2 record for the job and cost code replaces the rate with its
            // column 4. When that record is absent, the JC0 options record is checked: any
            // character other than "N" at index 77 of its column 2 adds a one-time inactive
            // warning, and the base rate stays.
            if (project != null) {
                String jcJob = StringUtils.padString(project.getColumnData("JCJobNumber"), ' ', true, 7);

                jcTemp = dbBroker.newEntity("JC2"+company+".SOA");
                key = jcJob + jcCostCode + jcCostType + "         ";
                jcTemp.setColumnData(1, key);
                jcTemp = dbBroker.findByExample(jcTemp);
                if(jcTemp == null){
                    Entity JCOptions = dbBroker.newEntity("JC0"+company+".SOA");
                    JCOptions.setColumnData(1,"J/C"+company);
                    JCOptions = dbBroker.findByExample(JCOptions);
                    String jcOptions = JCOptions.getColumnData(2);
                    if(!jcOptions.substring(77,78).equals("N")){
                        if(!jcInactiveWarned){
                            String tmpWarn= "Cost Code '"+ jcCostCode +"' is inactive for job number '"+jcJob+"'";
                            warning = tmpWarn + "\n" + warning;
                            jcInactiveWarned = true;
                        }
                    }
                }else {
                    rate = jcTemp.getColumnData(4);
                }
            }

        }catch (InvalidLinkException ile) {
             throw ile;
        }catch (Exception e){
            // Other errors are printed, and the rate found so far, possibly null, is returned.
            e.printStackTrace();
        }
        return rate;
    }


    /**
     *  getRateFromTB
     *
     *@return             Rate from Activity link
     *@exception          InvalidLinkException   Linked T/B record not found
     */
    public String getRateFromTB()
        throws InvalidLinkException
    {
        // All four TB records are reloaded for the current customer, project, employee and
        // activity; readTB1 and readTB2 also load the cached options record. Missing records are
        // reported as invalid links in that order.
        String rate = null;

        try {
            dbBroker.setDatabase(Timekeeper.m90Database);
            String company = Timekeeper.m90Database.substring(4).toUpperCase();

            readTB1();
            readTB2();
            readTB4();
            readTB5();

            if(TBOptions == null) throw new InvalidLinkException("T/B Comany Record");
            TBOptions.getColumnData(2);

            if(TB1 == null) throw new InvalidLinkException("T/B Client Code");
            // Fields are cut from fixed positions of column 2: client code characters 0 to 6,
            // engagement code 7 to 10, engagement bill-rate code at 51, employee code 0 to 3 and
            // level at 38.
            String tbClient = TB1.getColumnData(2);
            String clientCode = tbClient.substring(0, 7);

            if(TB2 == null) throw new InvalidLinkException("T/B Engagement Code");
            String tbEngagement = TB2.getColumnData(2);
            String engCode = tbEngagement.substring(7, 11);
            String engBillRateCode = tbEngagement.substring(51, 52);
            String engCustomBillRateFlag = tbEngagement.substring(145, 146);

            if(TB4 == null) throw new InvalidLinkException("T/B Employee Code");
            String tbEmployee = TB4.getColumnData(2);
            String employeeCode = tbEmployee.substring(0, 4);
            String employeeLevel = tbEmployee.substring(38, 39);
            String employeeRateCode = null;

            // A custom rate for this client, engagement and employee is tried first. Its method at
            // index 15 decides: "R" gives its column 3 (expenses use the work code instead), "W"
            // the work code, and "C" the employee table with the code at index 17. Any other
            // method gives null.
            String customBillRate = clientCode + engCode + employeeCode;
            Entity tbTemp = dbBroker.newEntity("TBN"+company+".SOA");
            tbTemp.setColumnData(1, customBillRate);
            tbTemp = dbBroker.findByExample(tbTemp);
            if(tbTemp != null) {
                String tbCustomRate = tbTemp.getColumnData(2);
                String rateMethod = tbCustomRate.substring(15, 16);
                employeeRateCode  = tbCustomRate.substring(17, 18);
                if (rateMethod.equals("R")) {
                    if(type.equals("E")) {
                        return getRateFromTBWorkCode(TB4, engBillRateCode);
                    }else {
                        return tbTemp.getColumnData(3);
                    }
                }
                if (rateMethod.equals("W"))return getRateFromTBWorkCode(TB4, engBillRateCode);
                if (rateMethod.equals("C"))return getRateFromTBEmployee(TB4, employeeRateCode);
                return null;
            }

            // The level key is the client and engagement, "/", the employee level and two spaces.
            // Here "R" returns column 3 for expenses as well, and with no level record the work
            // code decides.
            customBillRate = clientCode + engCode + "/" + employeeLevel + "  ";
            tbTemp = dbBroker.newEntity("TBN"+company+".SOA");
            tbTemp.setColumnData(1, customBillRate);
            tbTemp = dbBroker.findByExample(tbTemp);
            if(tbTemp != null) {
                String tbCustomRate = tbTemp.getColumnData(2);
                String rateMethod = tbCustomRate.substring(15, 16);
                employeeRateCode  = tbCustomRate.substring(17, 18);
                if (rateMethod.equals("R"))return tbTemp.getColumnData(3);
                if (rateMethod.equals("W"))return getRateFromTBWorkCode(TB4, engBillRateCode);
                if (rateMethod.equals("C"))return getRateFromTBEmployee(TB4, employeeRateCode);
                return null;
            }
            
            rate = getRateFromTBWorkCode(TB4, engBillRateCode);

        }catch (InvalidLinkException ile) {
             throw ile;
        }catch (Exception e){
            e.printStackTrace();
        }

        return rate;
    }


    /**
     *  getRateFromTBWorkCode
     *
     *@return             Rate from Activity link
     *@exception          DatabaseException      Database error
     *@exception          InvalidLinkException   Work code not found
     */
    public String getRateFromTBWorkCode(Entity tbEmployeeEntity, String engBillRateCode)
        throws DatabaseException,InvalidLinkException
    {

        String rate = null;

        // The method is at index 38 of the work code's column 2. "R" or "F" return its column 4,
        // and "E" uses the employee rate chosen by the code at index 56. "C" returns column 4 when
        // the engagement code is "W", else the employee rate chosen by the engagement code; any
        // other method yields null.
        if(TB5 == null) throw new InvalidLinkException("T/B WorkCode");
        String tbWorkCode = TB5.getColumnData(2);
        String wcRateMethod = tbWorkCode.substring(38, 39);
        String wcRateCode = tbWorkCode.substring(56, 57);
        String wcBillingAmountRate = TB5.getColumnData(4);

        if(wcRateMethod.equals("R"))return wcBillingAmountRate;
        if(wcRateMethod.equals("F"))return wcBillingAmountRate;
        if(wcRateMethod.equals("E"))return getRateFromTBEmployee(tbEmployeeEntity, wcRateCode);
        if(wcRateMethod.equals("C")){
            if (engBillRateCode.equals("W"))return wcBillingAmountRate;
            return getRateFromTBEmployee(tbEmployeeEntity, engBillRateCode);
        }

        return rate;
    }


    /**
     *  getRateFromTBEmployee
     *
     *@return             Rate from the employee record
     *@exception          DatabaseException   Database error
     */
    public String getRateFromTBEmployee(Entity tbEmployeeEntity, String rateCode)
        throws DatabaseException
    {

        String rate = null;
        // Columns 3 to 13 of the employee record fill slots 0 to 10. "C" takes slot 0, and a digit
        // n takes slot n + 1, so "2" reads column 6. Any other code, or a level out of range,
        // yields null, and a null or "0" result falls back to slot 1, which is column 4.
        String[] employeeRate = new String[11];

        for (int i = 0; i < 11; i++) {
            employeeRate[i] = tbEmployeeEntity.getColumnData(i + 3);
        }

        if(rateCode.equals("C")){
            rate = employeeRate[0];
        }else{
            try {
                int level = Integer.parseInt(rateCode);
                rate = employeeRate[level + 1];
            }catch(Exception e) {
            }
        }

        if (rate == null || "0".equals(rate)){
            rate = employeeRate[1];
        }

        return rate;
    }


    /**
     *  getRateFromT2
     *
     *@return             Rate from Activity link
     *@exception          InvalidLinkException   Linked T/2 record not found
     */
    public String getRateFromT2()
        throws InvalidLinkException
    {

        String rate = null;
        // Client and engagement codes start as twenty zeros. When the option at index 7 is not
        // "Y", no engagement record is needed and the zeros stay in the key.
        String clientCode = "00000000000000000000";
        String engCode = "00000000000000000000";

        String engBillRateCode = " ";
        String engCustomBillRateFlag = " ";

        try {
            dbBroker.setDatabase(Timekeeper.m90Database);
            String company = Timekeeper.m90Database.substring(4).toUpperCase();

            readT21();
            readT22();
            readT24();
            readT25();

            if(T2Options == null) throw new InvalidLinkException("T/2 Comany Record");
            String t2Options = T2Options.getColumnData(2);

            if(T21 == null) throw new InvalidLinkException("T/2 Client Code");
            String t2Client = T21.getColumnData(2);
            // The client division is characters 195 and 196 and the client code 197 to 216 of
            // T21's column 2. The engagement code is 9 to 28 and the bill-rate code 69 of T22's
            // column 2. The employee code is 0 to 3 and the level 38 of T24's.
            String clientDiv = t2Client.substring(195, 197);
            clientCode =t2Client.substring(197, 217);

            if(T22 == null && t2Options.substring(7, 8).equals("Y")) throw new InvalidLinkException("T/2 Engagement Code");
            if(t2Options.substring(7, 8).equals("Y")){
                String t2Engagement = T22.getColumnData(2);
                engCode = t2Engagement.substring(9, 29);
                engBillRateCode = t2Engagement.substring(69, 70);
                engCustomBillRateFlag = t2Engagement.substring(163, 164);
            }

            if(T24 == null) throw new InvalidLinkException("T/2 Employee Code");
            String t2Employee = T24.getColumnData(2);
            String employeeCode = t2Employee.substring(0, 4);
            String employeeLevel = t2Employee.substring(38, 39);
            String employeeRateCode = null;

            // Same lookup order as getRateFromTB, with the division in front of each key and the
            // method and employee rate code at indexes 33 and 35. Here "R" returns column 3 for
            // expenses too.
            String customBillRate = clientDiv + clientCode + engCode + employeeCode;
            Entity t2Temp = dbBroker.newEntity("T2N"+company+".SOA");
            t2Temp.setColumnData(1, customBillRate);
            t2Temp = dbBroker.findByExample(t2Temp);
            if(t2Temp != null) {
                String t2CustomRate = t2Temp.getColumnData(2);
                String rateMethod = t2CustomRate.substring(33, 34);
                employeeRateCode  = t2CustomRate.substring(35, 36);
                if (rateMethod.equals("R"))return t2Temp.getColumnData(3);
                if (rateMethod.equals("W"))return getRateFromT2WorkCode(T24, engBillRateCode);
                if (rateMethod.equals("C"))return getRateFromT2Employee(T24, employeeRateCode);
                return null;
            }

            customBillRate = clientDiv + clientCode + engCode + "/" + employeeLevel + "  ";
            t2Temp = dbBroker.newEntity("T2N"+company+".SOA");
            t2Temp.setColumnData(1, customBillRate);
            t2Temp = dbBroker.findByExample(t2Temp);
            if(t2Temp != null) {
                String t2CustomRate = t2Temp.getColumnData(2);
                String rateMethod = t2CustomRate.substring(33, 34);
                employeeRateCode  = t2CustomRate.substring(35, 36);
                if (rateMethod.equals("R"))return t2Temp.getColumnData(3);
                if (rateMethod.equals("W"))return getRateFromT2WorkCode(T24, engBillRateCode);
                if (rateMethod.equals("C"))return getRateFromT2Employee(T24, employeeRateCode);
                return null;
            }
            
            rate = getRateFromT2WorkCode(T24, engBillRateCode);

        }catch (InvalidLinkException ile) {
             throw ile;
        }catch (Exception e){
            e.printStackTrace();
        }

        return rate;
    }

    /**
     *  getRateFromT2WorkCode
     *
     *@return             Rate from Activity link
     *@exception          DatabaseException      Database error
     *@exception          InvalidLinkException   Work code not found
     */
    public String getRateFromT2WorkCode(Entity t2EmployeeEntity, String engBillRateCode)
        throws DatabaseException,InvalidLinkException
    {

        String rate = null;

        // Same rules and positions as getRateFromTBWorkCode, applied to the T25 record.
        if(T25 == null) throw new InvalidLinkException("T/2 WorkCode");
        String t2WorkCode = T25.getColumnData(2);
        String wcRateMethod = t2WorkCode.substring(38, 39);
        String wcRateCode = t2WorkCode.substring(56, 57);
        String wcBillingAmountRate = T25.getColumnData(4);

        if(wcRateMethod.equals("R"))return wcBillingAmountRate;
        if(wcRateMethod.equals("F"))return wcBillingAmountRate;
        if(wcRateMethod.equals("E"))return getRateFromT2Employee(t2EmployeeEntity, wcRateCode);
        if(wcRateMethod.equals("C")){
            if (engBillRateCode.equals("W"))return wcBillingAmountRate;
            return getRateFromT2Employee(t2EmployeeEntity,engBillRateCode);
        }

        return rate;
    }


    /**
     *  getRateFromT2Employee
     *
     *@return             Rate from the employee record
     *@exception          DatabaseException   Database error
     */
    public String getRateFromT2Employee(Entity t2EmployeeEntity, String rateCode)
        throws DatabaseException
    {

        String rate = null;
        // Same slot mapping as getRateFromTBEmployee: columns 3 to 13, "C" to slot 0, digit n to
        // slot n + 1, and a fallback to slot 1.
        String[] employeeRate = new String[11];

        for (int i = 0; i < 11; i++) {
            employeeRate[i] = t2EmployeeEntity.getColumnData(i + 3);
        }

        if(rateCode.equals("C")){
            rate = employeeRate[0];
        }else{
            try {
                int level = Integer.parseInt(rateCode);
                rate = employeeRate[level + 1];
            }catch(Exception e) {
            }
        }

        if (rate == null || "0".equals(rate)){
            rate = employeeRate[1];
        }

        return rate;
    }

    /**
     *  parseDouble
     *
     *@param  s           text to parse
     *@return             The double, or 0 if not a number
     */
    private double parseDouble(String s)
    {
        // Returns 0 for text that is not numeric. A null argument throws NullPointerException from
        // Double.parseDouble, which is not caught here.
        double result=0.0;
        try {
            result =  Double.parseDouble(s);
        }catch (NumberFormatException e) {
        }
        return result;
    }


    /**
     *  isNoChargeCustomer
     *
     *@return             true if no charge
     */
    public boolean isNoChargeCustomer() { return noChargeCustomer; }

    /**
     *  isReimbursable
     *
     *@return             true if reimbursable
     *@exception          com.galrotec.db.DatabaseException
     */
    public boolean isReimbursable()
        throws DatabaseException
    {
        // Reports the activity's own flag, not the entry's Reimbursable field set by setActivity.
        if (activity != null && activity.getColumnData("Reimbursable").equals("Y")) return true;
        return false;
    }

    /**
     *  isBillingOptionLocked
     *
     *@return             true if the billing option is locked
     */
    public boolean isBillingOptionLocked()
        throws DatabaseException
    {
        // The locks come from the current activity, which may be one rejected as disabled; without
        // an activity nothing is locked.
        if(activity!= null && "Y".equals(activity.getColumnData("LockBillingOption"))){
            return true;
        }
        return false;
    }

    /**
     *  isBillingRateLocked
     *
     *@return             true if the billing rate is locked
     */
    public boolean isBillingRateLocked()
        throws DatabaseException
    {
        if(activity!= null && "Y".equals(activity.getColumnData("LockBillingRate"))){
            return true;
        }
        return false;
    }
    /**
     *  getDefaultBillingOption
     *
     *@return             the default billing option
     */
    public String getDefaultBillingOption()
    {
        // Holds the option last chosen by setProject or setActivity; after a validated activity
        // lookup for a no-charge customer it is "".
        return defaultBillingOption;
    }
    //
    //Load other records called for in the UDF field
    //
    private void readARCustomer()
        throws DatabaseException
    {

        String custCode;
        String custDiv;

        // The record is cleared first, so a failed or skipped read leaves null, which the UDF pass
        // turns into "". It is keyed by the customer's AR division and number.
        ARCustomer = null;
        if (customer != null && (Timekeeper.postToAR || Timekeeper.postToSO)) {
            String company = Timekeeper.m90Database.substring(4).toUpperCase();
            custDiv = customer.getColumnData("ARCustomerDivision");
            custCode = customer.getColumnData("ARCustomerNumber");
            dbBroker.setDatabase(Timekeeper.m90Database);
            Entity temp = dbBroker.newEntity("AR_Customer");
            temp.setColumnData(1, custDiv);
            temp.setColumnData(2, custCode);
            ARCustomer = dbBroker.findByExample(temp);
        }
    }


    private void readSOShipTo()
        throws DatabaseException
    {

        String custCode;
        String custDiv;
        String shiptoCode;

        // Needs SO posting only; it is keyed by division, customer number and ship-to code.
        SOShipTo = null;
        if (customer != null && Timekeeper.postToSO) {
            String company = Timekeeper.m90Database.substring(4).toUpperCase();
            custDiv = customer.getColumnData("ARCustomerDivision");
            custCode = customer.getColumnData("ARCustomerNumber");
            shiptoCode = customer.getColumnData("SOShipToCode");
            dbBroker.setDatabase(Timekeeper.m90Database);
            Entity temp = dbBroker.newEntity("SO_ShipToAddress");
            temp.setColumnData(1, custDiv);
            temp.setColumnData(2, custCode);
            temp.setColumnData(3, shiptoCode);
            SOShipTo = dbBroker.findByExample(temp);
        }
    }

    private void readT2Options()
        throws DatabaseException
    {
        // Loaded once per entry; the key is "T/2" followed by the company suffix.
        if (T2Options == null) {
            dbBroker.setDatabase(Timekeeper.m90Database);
            String company = Timekeeper.m90Database.substring(4).toUpperCase();
            Entity temp = dbBroker.newEntity("T20"+company+".SOA");
            temp.setColumnData(1,"T/2"+company);
            T2Options = dbBroker.findByExample(temp);
        }
    }


    private void readT21()
        throws DatabaseException
    {

        String clientDiv;
        String clientCode;

        // The key is the client division followed by the client code, run through
        // StringUtils.padString to width 20. The options record is loaded first for readT22 and
        // getRateFromT2.
        T21 = null;
        if (customer != null && Timekeeper.postToT2) {
            readT2Options();

            String company = Timekeeper.m90Database.substring(4).toUpperCase();
            clientDiv = customer.getColumnData("T2ClientDivision");
            clientCode = StringUtils.padString(customer.getColumnData("T2ClientCode"), ' ', true, 20);
            dbBroker.setDatabase(Timekeeper.m90Database);
            Entity temp = dbBroker.newEntity("T21"+company+".SOA");
            temp.setColumnData(1, clientDiv+clientCode);
            T21 = dbBroker.findByExample(temp);
        }

    }


    private void readT22()
        throws DatabaseException
    {

        String clientDiv;
        String clientCode;
        String engagement;

        // The engagement part is twenty zeros when the option at index 8 is not "Y", and the
        // project's code when a project is set. The lookup runs only with a project, and errors
        // are shown in a dialog instead of being thrown.
        T22 = null;
        try {
            if (customer != null && Timekeeper.postToT2) {
                readT2Options();
                String t2Options = T2Options.getColumnData(2);

                String company = Timekeeper.m90Database.substring(4).toUpperCase();
                clientDiv = customer.getColumnData("T2ClientDivision");
                clientCode = StringUtils.padString(customer.getColumnData("T2ClientCode"), ' ', true, 20);
                engagement = null;

                if(!t2Options.substring(8,9).equals("Y")){
                    engagement ="00000000000000000000";
                }
                if (project != null) {
                    engagement = StringUtils.padString(project.getColumnData("T2EngagementCode"), ' ', true, 20);
                }
                if (project != null) {
                    dbBroker.setDatabase(Timekeeper.m90Database);
                    Entity temp = dbBroker.newEntity("T22"+company+".SOA");
                    temp.setColumnData(1, clientDiv+clientCode+engagement);
                    T22 = dbBroker.findByExample(temp);
                }
            }
        }catch(Exception x){
            javax.swing.JOptionPane.showMessageDialog(null, "readT22 exception "+x.getMessage(), "readT22 exception", javax.swing.JOptionPane.OK_OPTION);
        }
    }


    private void readT24()
        throws DatabaseException
    {

        String employeeLink;

        // Depends only on the active employee's T2Employee link, not on any code of the entry.
        T24 = null;
        if (Timekeeper.postToT2) {
            String company = Timekeeper.m90Database.substring(4).toUpperCase();

            employeeLink = StringUtils.padString(Timekeeper.activeEmployeeOptions.getColumnData("T2Employee"), ' ', true, 4);
            dbBroker.setDatabase(Timekeeper.m90Database);
            Entity temp = dbBroker.newEntity("T24"+company+".SOA");
            temp.setColumnData(1, employeeLink);
            T24 = dbBroker.findByExample(temp);
        }
    }


    private void readT25()
        throws DatabaseException
    {

        String workCode;

        // Keyed by the activity's T2WorkCode at width 3.
        T25 = null;
        if (activity != null && Timekeeper.postToT2) {
            String company = Timekeeper.m90Database.substring(4).toUpperCase();
            workCode = StringUtils.padString(activity.getColumnData("T2WorkCode"), ' ', true, 3);
            dbBroker.setDatabase(Timekeeper.m90Database);
            Entity temp = dbBroker.newEntity("T25"+company+".SOA");
            temp.setColumnData(1, workCode);
            T25 = dbBroker.findByExample(temp);
        }
    }

    private void readTBOptions()
        throws DatabaseException
    {

        // Loaded once per entry; the key is "T/B" followed by the company suffix.
        if (TBOptions == null) {
            dbBroker.setDatabase(Timekeeper.m90Database);
            String company = Timekeeper.m90Database.substring(4).toUpperCase();
            Entity temp = dbBroker.newEntity("TB0"+company+".SOA");
            temp.setColumnData(1,"T/B"+company);
            TBOptions = dbBroker.findByExample(temp);
        }
    }

    private void readTB1()
        throws DatabaseException
    {

        String clientCode;

        // Keyed by the customer's TBClientCode at width 7; the options record loads first.
        TB1 = null;
        if (customer != null && Timekeeper.postToTB) {
            readTBOptions();

            String company = Timekeeper.m90Database.substring(4).toUpperCase();
            clientCode = StringUtils.padString(customer.getColumnData("TBClientCode"), ' ', true, 7);
            dbBroker.setDatabase(Timekeeper.m90Database);
            Entity temp = dbBroker.newEntity("TB1"+company+".SOA");
            temp.setColumnData(1, clientCode);
            TB1 = dbBroker.findByExample(temp);
        }

    }


    private void readTB2()
        throws DatabaseException
    {

        String clientCode;
        String engagement;

        // Unlike readT22, the lookup runs whenever an engagement is known: "0000" when the option
        // at index 7 is not "Y", or the project's code. With the option "Y" and no project, TB2
        // stays null.
        TB2 = null;
        if (customer != null && Timekeeper.postToTB) {
            readTBOptions();
            String tbOptions = TBOptions.getColumnData(2);

            String company = Timekeeper.m90Database.substring(4).toUpperCase();
            clientCode = StringUtils.padString(customer.getColumnData("TBClientCode"), ' ', true, 7);
            engagement = null;

            if(!tbOptions.substring(7,8).equals("Y")){
                engagement ="0000";
            }
            if (project != null) {
                engagement = StringUtils.padString(project.getColumnData("TBEngagementCode"), ' ', true, 4);
            }
            if (engagement != null) {
                dbBroker.setDatabase(Timekeeper.m90Database);
                Entity temp = dbBroker.newEntity("TB2"+company+".SOA");
                temp.setColumnData(1, clientCode+engagement);
                TB2 = dbBroker.findByExample(temp);
            }
        }
    }


    private void readTB4()
        throws DatabaseException
    {

        String employeeLink;

        // Depends only on the active employee's TBEmployee link at width 4.
        TB4 = null;
        if (Timekeeper.postToTB) {
             String company = Timekeeper.m90Database.substring(4).toUpperCase();

            employeeLink = StringUtils.padString(Timekeeper.activeEmployeeOptions.getColumnData("TBEmployee"), ' ', true, 4);
            dbBroker.setDatabase(Timekeeper.m90Database);
            Entity temp = dbBroker.newEntity("TB4"+company+".SOA");
            temp.setColumnData(1, employeeLink);
            TB4 = dbBroker.findByExample(temp);
        }
    }

    
    private void readTB5()
        throws DatabaseException
    {

        String workCode;

        // Keyed by the activity's TBWorkCode at width 3.
        TB5 = null;
        if (activity != null && Timekeeper.postToTB) {
            String company = Timekeeper.m90Database.substring(4).toUpperCase();

            workCode = StringUtils.padString(activity.getColumnData("TBWorkCode"), ' ', true, 3);
            dbBroker.setDatabase(Timekeeper.m90Database);
            Entity temp = dbBroker.newEntity("TB5"+company+".SOA");
            temp.setColumnData(1, workCode);
            TB5 = dbBroker.findByExample(temp);
        }

    }
    
    
    private void readCIItem()
        throws DatabaseException
    {

        // Keyed by the activity's CIItemCode, and read only when posting to AR or SO.
        CIItem = null;
        if (activity != null && (Timekeeper.postToAR || Timekeeper.postToSO)) {
            dbBroker.setDatabase(Timekeeper.m90Database);
            Entity item = dbBroker.newEntity("CI_Item");
            item.setColumnData(1, activity.getColumnData("CIItemCode"));
            CIItem = dbBroker.findByExample(item);
        }
    }

    private void readJC1()
        throws DatabaseException
    {

        String jobNumber;

        // Besides loading the job, this sets a warning for an undefined link, a job not on file, a
        // null or short column 2, or a status character of "X" or "C" at index 227. These assign
        // warning outright, replacing earlier text, whereas other writers prepend.
        JC1 = null;
        if (project != null && Timekeeper.postToJC) {
            String company = Timekeeper.m90Database.substring(4).toUpperCase();

            jobNumber = StringUtils.padString(project.getColumnData("JCJobNumber"), ' ', true, 7);
            dbBroker.setDatabase(Timekeeper.m90Database);
            Entity temp = dbBroker.newEntity("JC1"+company+".SOA");
            temp.setColumnData(1, jobNumber);
            JC1 = dbBroker.findByExample(temp);

            if(JC1 == null) {
                if(jobNumber.trim().length()==0){
                    warning = "Job Number Link is not defined for this Project.\n";
                } else {
                    warning = "Job Number: "+jobNumber.trim()+" is not on file.\n";
                }
            } else {
                String jobStatus = JC1.getColumnData(2);
                if(jobStatus == null) {
                     warning = "Job Number: "+jobNumber.trim()+" is Invalid.\n";
                } else if(jobStatus.length() < 228) {
                    warning = "Job Number: "+jobNumber.trim()+" is Invalid.\n";
                } else if(jobStatus.substring(227,228).equalsIgnoreCase("X")) {
                    warning = "Job Number: "+jobNumber.trim()+" is Closed.\n";
                } else if(jobStatus.substring(227,228).equalsIgnoreCase("C")) {
                    warning = "Job Number: "+jobNumber.trim()+" is Complete.\n";
                }
            }
        }
    }

    private void readJCC()
        throws DatabaseException
    {

       String jobNumber;
       String jobType;

        // Keyed by the activity's cost code at width 12 followed by the cost type.
        JCC = null;
        if (activity != null && Timekeeper.postToJC) {
            String company = Timekeeper.m90Database.substring(4).toUpperCase();

            jobNumber = StringUtils.padString(activity.getColumnData("JCCostCode"), ' ', true, 12);
            jobType = activity.getColumnData("JCCostType");
            dbBroker.setDatabase(Timekeeper.m90Database);
            Entity temp = dbBroker.newEntity("JCC"+company+".SOA");
            temp.setColumnData(1, jobNumber+jobType);
            JCC = dbBroker.findByExample(temp);
        }
    }

    /**
     *  Tells whether the Entry object has a pending warning
     *
     *@return    true if there is a warning
     */
    public boolean hasWarning()
    {
        // Warnings persist across setField calls until clearWarning or clear() empties them.
        if (warning.length() > 0) return true;
        return false;
    }


    /**
     *  Gets the warning attribute of the Entry object
     *
     *@return    The warning value
     */
    public String getWarning()
    {
        return warning;
    }

    /**
     * clears the warning attribute of the Entry object
     */
    public void clearWarning()
    {
       warning = "";
    }

    /**
     *  Gets the type attribute of the Entry object
     *
     *@return    The type value
     */
    public String getType()
    {
        return type;
    }


    /**
     *  Gets the editMode attribute of the Entry object
     *
     *@return    The editMode value
     */
    public boolean isEditMode()
    {
        return editMode;
    }


    /**
     *  Sets the editMode attribute of the Entry object
     *
     *@param  editMode  The new editMode value
     */
    public void setEditMode(boolean editMode)
    {
        // Turning edit mode on does not recalculate; the next setField does.
        this.editMode = editMode;
    }
}
