package com.galrotec.timekeeper;

import com.galrotec.db.AbstractBroker;
import com.galrotec.db.Criteria;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.db.DatabaseBroker.DatabaseMode;
import com.galrotec.db.DatabaseException;
import com.galrotec.db.Entity;
import com.galrotec.db.LegacyDataDictionary;
import com.galrotec.db.Synchronizer;
import com.galrotec.db.Synchronizer.SyncAction;
import com.galrotec.db.SynchronizerWriteCallback;
import com.galrotec.util.Filter;
import com.galrotec.util.UIUtils;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Moves Timekeeper data between the MAS90 server and the local database. It uploads local entries,
 * and downloads options, libraries, system tables and per-company reference data.
 */
public class TimekeeperSynchronization 
{

	/**
	 * full both uploads and downloads; updateMas90 only uploads; updateLocal only downloads.
	 */
	public enum SyncType
	{
		full,
		updateMas90,
		updateLocal
	};
	
	private DatabaseBroker broker;
	private JTextArea syncLog;
	
	public TimekeeperSynchronization(DatabaseBroker incBroker, JTextArea incSyncLog)
	{
		broker = incBroker;
		syncLog = incSyncLog;
	}
	
	/**
	 * Invoke to synchronize local timekeeper facility with Sage MAS90/MAS200
	 * @throws DatabaseException 
	 * @throws FileNotFoundException 
	 */
	public boolean synchronize(SyncType sync_requested) throws FileNotFoundException, DatabaseException
	{
		
		boolean retval = false;
		
		// The company database name carries a four-character prefix, matching the "MAS_" + code
		// names built below, so "MAS_abc" gives "ABC". It is set back as the current company when
		// synchronize finishes.
		String currentCompany = Timekeeper.m90Database.substring(4).toUpperCase();
		
		final Vector<Entity> companiesToSync = new Vector<Entity>();
	
		/* Use broker defaults */
		DatabaseMode currentMode = broker.getMode();

		/* Confirm with the local system file that the server is the SAME as the one
		 * the PC was originally activated on.
		 */
		
		String syncError = "";
		Entity localSystemID = null;
		Entity serverSystemID = null;
		
		boolean okSystem = false;
		
		//=================== GET CURRENT SERVER'S ID =======================
		
		try
		{
			// syncError is set before each step so the catch reports the step that failed.
			syncError = "Cannot connect to MAS_SYSTEM in MAS90 Database.";
		
			broker.setMode(currentMode);
			broker.setDatabase("MAS_SYSTEM");
			
			syncError = "Cannot Determine System ID in MAS90 Database.";
			
			// An empty SY_SYSTEM makes get(0) throw, which is reported as an undetermined system
			// ID.
			serverSystemID = broker.queryAll("SY_SYSTEM").get(0);

		} catch (Exception e) {
			UIUtils.showMsg(syncError,"Timekeeper");
			return false;
		}		
		
		//=================== Get Local SYSTEM ID ===========================
		
		try
		{
			syncError = "Cannot connect to MAS_SYSTEM on Local Database";
		
			broker.setMode(DatabaseMode.MODE_LOCAL);
			broker.setDatabase("MAS_SYSTEM");
			
			syncError = "Cannot Determine System ID on Local Database";
			
			localSystemID = broker.queryAll("SY_SYSTEM").get(0);

		} catch (Exception e) {
			// Online, a missing local system ID is tolerated and localSystemID stays null. It is
			// only read in the offline check below.
			if (Timekeeper.modeOffline)
			{
				UIUtils.showMsg(syncError,"Timekeeper");
				return false;
			} else {
				//Online: a missing local system ID is not an error, just carry on
			}
		}		
		
		//=================== Verify Local System Serial vs Server System Serial  =========
		
		if (Timekeeper.modeOffline)
		{
			/* If we are in Off Line mode, then we will check the Customer# of the system, to make sure it
			 * is the same as the server machine we are synchronizing to.
			 */
			String localCustomerNumber = "Unknown";
			String localSerialNumber   = "Unknown";
			String localRegKey         = "Unknown";
			String localProdKey        = "Unknown";

			try
			{
				localCustomerNumber = localSystemID.getColumnData("CustomerNumber");
				localSerialNumber   = localSystemID.getColumnData("SerialNumber");
				localRegKey			= localSystemID.getColumnData("UserRegistrationKey");
				localProdKey		= localSystemID.getColumnData("ProductKey");
				
				// Only the customer number decides the match; the serial number is read just for
				// the message. A null localSystemID throws into the empty catch, which leaves
				// okSystem false and rejects the sync.
				if (localCustomerNumber.equals(serverSystemID.getColumnData("CustomerNumber")))
				{
					okSystem = true;
				}
			
			} catch (Exception e) {  /** NO OP */	}
			
			if (okSystem == false)
			{
				UIUtils.showMsg("Attempting to Synchronize with wrong MAS 90 or MAS 200 system.\n" +
						"Local System Settings:      "+
						"Sage Customer Number: "+localCustomerNumber+
						"      Sage Serial Number: "+localSerialNumber+
						"\nPlease check your settings.","Timekeeper");
				return false;
			}
		} // END (modeOffline)
		
		
		//=================== Get Valid Companies to Sync ===================
		
		/*
		 * For each company on the target set of data, find out if that module has been activated.  If
		 * so, that company is on the Sync Team (as long as a remote user with the same name exists in this company).
		 */
		
		broker.setMode(currentMode);
		
		// Companies are read in the starting mode, restored on the line above, not in the local
		// mode left by the previous step.
		Vector<Entity> companies = broker.queryAll("SY_Company");
		
		addLogEntry("Determining Companies to Sync.",true);
		
		try
		{
			// A company joins the sync team only if the module is activated, an active employee
			// matches the uppercased remote user, NewSystem is "N", and DataVersion equals the
			// data level. A DatabaseException ends the loop and keeps the companies already added.
			for (Entity e: companies)
			{
				// Reset each pass because the company check switches to that company's database.
				broker.setDatabase("MAS_SYSTEM");

				Entity company = broker.newEntity("SY_Activation");
				
				company.setColumnData("ModuleCode",Timekeeper.moduleCode);
				company.setColumnData("CompanyKey",e.getColumnData("CompanyKey"));
				company = broker.findByExample(company);
				
				if (company != null)
				{
					broker.setDatabase("MAS_"+e.getColumnData("CompanyCode"));
					
					/* Verify if the employee assigned to remote user exists */
					
					Criteria ec = broker.newCriteria("TK_Employee");
					
					ec.addEqualTo("RemoteUser",Timekeeper.remoteUserID.toUpperCase());
					ec.addEqualTo("Status", "A");
					ec.setIndex("kRemoteUser");
					
					Entity theEmployeeEntity = broker.findByCriteria(ec);
					
					if (theEmployeeEntity == null)	continue;
					
					/* Employee exists and is active. Check the Timekeeper options of this company. */
					
					Entity appSetup = broker.queryAll("TK_Options").get(0);
					
					// Any case of "N" counts as set up; a null value fails equalsIgnoreCase and
					// the company is skipped.
					if ((("N").equalsIgnoreCase(appSetup.getColumnData("NewSystem"))) == false)
					{
						//System is not set up (NewSystem is not N). Can't synchronize
						continue;
					}
					
					// This is an exact double comparison, so "3.0" matches a data level of 3.
					if (Double.parseDouble(appSetup.getColumnData("DataVersion")) != Timekeeper.dataLevel)
					{
						//There is wrong version of Options table, can't sync.
						continue;
					}
					
					/* If made it here, then activated company */
					
					companiesToSync.add(e);
				}
			}
			
			Timekeeper.connectToLocal();

		} catch (DatabaseException e2) {
			e2.printStackTrace();
		}	
		
		if (Timekeeper.modeOffline)
		{
			// Uploading happens only offline, and for full and updateMas90 requests.
			if (sync_requested != SyncType.updateLocal)
			{
				/* For each company that is on the sync team for the this userID, sync local data with server */

				for (Entity e: companiesToSync)
				{
					String companyCode = e.getColumnData("CompanyCode");

					Timekeeper.setCompany(companyCode);		

					addLogEntry("Synchronizing Timekeeper Entries to MAS90 for company "+companyCode+".",true);

					int recordsSynced = 0;

					try
					{
						syncError = "Setting Database to MAS_"+companyCode;
						// Both brokers must point at the same company database, since the
						// Synchronizer copies between them.
						broker.getCurrentBroker().setDatabase("MAS_"+companyCode);

						syncError = "Setting Local Database to MAS_"+companyCode;
						broker.getLocalBroker().setDatabase("MAS_"+companyCode);

						Criteria c = broker.getCurrentBroker().newCriteria("TK_Employee");
						c.addEqualTo("RemoteUser",Timekeeper.remoteUserID.toUpperCase());
						c.addEqualTo("Status", "A");
						c.setIndex("kRemoteUser");
						Entity employee = broker.getCurrentBroker().findByCriteria(c);

						if (employee != null)
						{
							recordsSynced = syncMAS90(e);
						}

						addLogEntry(recordsSynced+" Timekeeper Entries were updated to MAS90 for company "+companyCode+".",true);

					} catch (Exception ex) {
						addLogEntry("An error occurred synchronizing company "+companyCode+".",true);
						if (Timekeeper.debugMode)
						{
							StackTraceElement[] trace = ex.getStackTrace();
							StringBuffer traceMsg = new StringBuffer("Stack trace:\n");
							traceMsg.append("\t\t").append(ex.toString()).append("\n");
							for (int i=0; i<trace.length; i++)
							{
								traceMsg.append("\t\t ").append(trace[i].toString()).append("\n");
							}
							addLogEntry(traceMsg.toString(),true);
						} else {
							addLogEntry(ex.toString(),true);
						}				
					} // EOF
				}
			}
		}
	
		
		// Downloading runs for full and updateLocal in both online and offline mode.
		if (sync_requested != SyncType.updateMas90)
		{
			/* Sync all the library files */
			try
			{
				addLogEntry("Synchronizing user interface libraries.",true);
				// An exception from syncLibraries also skips syncSystem, but the per-company
				// download still runs.
				syncLibraries(companiesToSync);
				addLogEntry("Synchronizing system information.",true);
				syncSystem(companiesToSync);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			/* For each company that is on the sync team for the this userID, fetch data from server to local */
			
			for (Entity e: companiesToSync)
			{
				String companyCode = e.getColumnData("CompanyCode");
				
				Timekeeper.setCompany(companyCode);
				
				addLogEntry("Synchronizing MAS90 data to Local Database for company "+companyCode+".",true);
				
				try
				{
					broker.getCurrentBroker().setDatabase("MAS_"+companyCode);
					broker.getLocalBroker().setDatabase("MAS_"+companyCode);
	
					Criteria c = broker.getCurrentBroker().newCriteria("TK_Employee");
					c.addEqualTo("RemoteUser",Timekeeper.remoteUserID.toUpperCase());
					c.addEqualTo("Status", "A");
					c.setIndex("kRemoteUser");
					Entity employee = broker.getCurrentBroker().findByCriteria(c);
									
					if (employee != null)
					{						
						// syncLocal either returns true or throws, so retval ends true only if at
						// least one company completed the download. An updateMas90 request always
						// returns false.
						retval = syncLocal(e,employee);
					}				
								
				} catch (Exception ex) {
					addLogEntry("An error occurred synchronizing company "+companyCode+".",true);
					if (Timekeeper.debugMode)
					{
						StackTraceElement[] trace = ex.getStackTrace();
						StringBuffer traceMsg = new StringBuffer("Stack trace:\n");
						traceMsg.append("\t\t").append(ex.toString()).append("\n");
						for (int i=0; i<trace.length; i++)
						{
							traceMsg.append("\t\t ").append(trace[i].toString()).append("\n");
						}
						addLogEntry(traceMsg.toString(),true);
					} else {
						addLogEntry(ex.toString(),true);
					}				
				} // EOF
			}
		} // END (updateMas90)
		
		Timekeeper.setCompany(currentCompany);
		
		return retval;
		
	}

	private boolean syncLocal(Entity company, Entity employee) throws Exception 
	{
		// This copies server to local; syncMAS90 builds its Synchronizer the other way round.
		Synchronizer synchronizer = new Synchronizer(broker.getCurrentBroker(),broker.getLocalBroker());
		
		AbstractBroker currentBroker = broker.getCurrentBroker();

		int retCount = 0;
				
		/* Set up variables used often */
		
		String companyKey = company.getColumnData("CompanyKey");
		String companyCode = company.getColumnData("CompanyCode");
		String moduleReference = company.getColumnData("CompanyCode")+Timekeeper.remoteUserID;
		String filterName = employee.getColumnData("EntryFilter");
		
		broker.setDatabase("MAS_"+company.getColumnData("CompanyCode"));
		
		/* ========================= Get Timekeeper/Module Options ====================== */
		
		dropHSQLTable("TK_Options");
		
		// Each local table is dropped first, so the server copy replaces it completely.
		Entity options = currentBroker.newEntity("TK_Options");
		retCount = synchronizer.synchronizeByExample(options, SyncAction.update);
				
		// firstElement throws if TK_Options came back empty.
		options = currentBroker.queryAll("TK_Options").firstElement();
		
		/* ========================= Get sub module options ===========================  */
		
		/* T20 file */
		if (options.getColumnData("PostToT2").equals("Y"))
		{
			dropHSQLTable("T20"+companyCode+".SOA");
			
			// A LegacyDataDictionary is built before each .SOA entity is created; the instance
			// itself is not kept.
			new LegacyDataDictionary(broker.getCurrentBroker());
			Entity entity = currentBroker.newEntity("T20"+companyCode+".SOA");
			retCount = synchronizer.synchronizeByExample(entity, SyncAction.update);
		}
		
		/* TB0 file */
		if (options.getColumnData("PostToTB").equals("Y"))
		{
			dropHSQLTable("TB0"+companyCode+".SOA");
			
			new LegacyDataDictionary(broker.getCurrentBroker());
			Entity entity = currentBroker.newEntity("TB0"+companyCode+".SOA");
			retCount = synchronizer.synchronizeByExample(entity, SyncAction.update);
		}
		
		/* Inventory */
		if (options.getColumnData("PostToSO").equals("Y"))
		{
			dropHSQLTable("IM0"+companyCode+".SOA");
			
			new LegacyDataDictionary(broker.getCurrentBroker());
			Entity im0 = currentBroker.newEntity("IM0"+companyCode+".SOA");
			retCount = synchronizer.synchronizeByExample(im0, SyncAction.update);
		}
		
		/* Job Cost (WIP tables) */
		if (options.getColumnData("PostToJC").equals("Y"))
		{
			dropHSQLTable("JC0"+companyCode+".SOA");
			
			new LegacyDataDictionary(broker.getCurrentBroker());
			Entity jc0 = currentBroker.newEntity("JC0"+companyCode+".SOA");
			retCount = synchronizer.synchronizeByExample(jc0, SyncAction.update);
		}
		
		/* ========================= Get Terminology ===================================== */
		
		dropHSQLTable("TK_Terminology");

		retCount = synchronizer.synchronizeAll("TK_Terminology", SyncAction.update);
		
		/* ========================= Get Customers ====================================== */
		syncCustomers(filterName, currentBroker, synchronizer, companyKey, companyCode, moduleReference);
		
		if (retCount == 0)
		{
			synchronizer.createTable("TK_Terminology",broker.getLocalBroker(),broker.getCurrentBroker());
		}
				
		/* ========================= Get Activities ===================================== */
		
		dropHSQLTable("TK_Activity");
		
		Entity actv = currentBroker.newEntity("TK_Activity");
		
		retCount = synchronizer.synchronizeByExample(actv, SyncAction.update);
		
		if (retCount == 0)
		{
			// createTable is called when nothing was copied, so the local table still exists for
			// later queries.
			synchronizer.createTable("TK_Activity",broker.getLocalBroker(),broker.getCurrentBroker());
		}
		
		/* ========================= Get Projects ======================================= */
		
		dropHSQLTable("TK_Project");
		
		Entity proj = currentBroker.newEntity("TK_Project");
		
		retCount = synchronizer.synchronizeByExample(proj, SyncAction.update);
		
		if (retCount == 0)
		{
			synchronizer.createTable("TK_Project",broker.getLocalBroker(),broker.getCurrentBroker());
		}
		
		/* ========================= Get Employee ====================================== */
		
		dropHSQLTable("TK_Employee");
		
		Entity empl = currentBroker.newEntity("TK_Employee");
		// Only the logged-in employee's record is copied.
		empl.setColumnData("EmployeeCode", Timekeeper.loggedInEmployee);
		
		retCount = synchronizer.synchronizeByExample(empl, SyncAction.update);
		if (retCount == 0)
		{
			synchronizer.createTable("TK_Employee",broker.getLocalBroker(),broker.getCurrentBroker());
		}
		
		/* ======================= Get Markups ========================================= */
		
		dropHSQLTable("TK_BillingMarkup");
		
		Entity markup = currentBroker.newEntity("TK_BillingMarkup");
				
		retCount = synchronizer.synchronizeByExample(markup, SyncAction.update);
		
		if (retCount == 0)
		{
			synchronizer.createTable("TK_BillingMarkup",broker.getLocalBroker(),broker.getCurrentBroker());
		}
		
		/* ====================== Get Division to WO Billing Rates =============------ */
		
		dropHSQLTable("TK_DivisionBillRate");
		
		Entity dbr = currentBroker.newEntity("TK_DivisionBillRate");
				
		retCount = synchronizer.synchronizeByExample(dbr, SyncAction.update);
		
		if (retCount == 0)
		{
			synchronizer.createTable("TK_DivisionBillRate",broker.getLocalBroker(),broker.getCurrentBroker());
		}
		
		/* ========================= Get Holidays ====================================== */
		
		dropHSQLTable("TK_Holiday");
		
		Entity hol = currentBroker.newEntity("TK_Holiday");
		
		retCount = synchronizer.synchronizeByExample(hol, SyncAction.update);
		
		if (retCount == 0)
		{
			synchronizer.createTable("TK_Holiday",broker.getLocalBroker(),broker.getCurrentBroker());
		}
				
		/* ============================================================================= */
		
		/* Synchronize the detail cache. Don't drop the table, just blindly append the structure
		 * If the table doesn't exist, create it.
		 */
		
		try
		{
			// TK_Detail is never dropped here, because it holds entries not yet sent to MAS90.
			// syncMAS90 is the only place it is dropped, after the upload.
			synchronizer.createTable("TK_Detail",broker.getLocalBroker(),broker.getCurrentBroker());
		} catch (Exception e) { /** No op, table exists */ }
		
		/* ============================================================================= */
		
		TimekeeperPreferences.setProperty("sync_time", new Date().toString());

		return true;
	}

	private void syncCustomers(String filterName, AbstractBroker currentBroker, Synchronizer synchronizer,
			String companyKey, String companyCode, String moduleReference) throws FileNotFoundException, Exception 
	{
		dropHSQLTable("TK_Customer");
		
		Entity options = currentBroker.queryAll("TK_Options").get(0);

		/* Determine what customer table we are mapping to */
		
		String filteredTable = "TK_Customer";
		
		// Customer source precedence is AR, then TB, then T2, then TK_Customer itself.
		if (options.getColumnData("PostToAR").equals("Y"))
		{
			filteredTable = "AR_Customer";
		} else if (options.getColumnData("PostToTB").equals("Y"))
		{
			filteredTable = "TB1";
		} else if (options.getColumnData("PostToT2").equals("Y"))
		{
			filteredTable = "T21";
		}
		
		int retCount = 0;
		Entity entity = null;
		
		// A null or blank EntryFilter means every TK_Customer row is synced by example. A filter
		// applies only with a non-blank name.
		if ((filterName != null) && (filterName.compareTo("") != 0))
		{
			HashMap<String,String> mapping = new HashMap<String,String>();

			// A Filter was specified. Use the special criteria types and database 
			// local table causing the sync.
			
    		if  (filteredTable.equals("TK_Customer"))
    		{               
                /* T/K Customer to TK_Customer */

    			Filter filter = new Filter(broker);
    			
    			Criteria criteria = filter.loadSyncConstraintsFromHTFilter(
    									 "TK_Customer", 
    									 companyKey,
    									 "T/K", 
    									 moduleReference, 
    									 filterName);
    			
    			retCount = synchronizer.synchronizeByCriteria(criteria, SyncAction.update);
    		} else if (filteredTable.equals("AR_Customer")) {
    			                
                /* AR_Customer to TK_Customer */

    			Filter filter = new Filter(broker);
    			
    			Criteria criteria = filter.loadSyncConstraintsFromHTFilter(
    									 "AR_Customer", 
    									 companyKey, 
    									 "T/K", 
    									 moduleReference, 
    									 filterName);
    			
                Criteria sample = broker.newCriteria("AR_Customer");
                sample.addEqualTo("ARDivisionNo","foo");
                sample.addEqualTo("CustomerNo","bar");
                
                /* Fill in the mapping */
                
                mapping.put("ARDIVISIONNO","ARCUSTOMERDIVISION");
                // Mapping keys are source column names and values are TK_Customer column names,
                // mostly in upper case.
                mapping.put("CUSTOMERNO","ARCUSTOMERNUMBER");
                
                /* Perform the sync */
                
                retCount = synchronizer.synchronizeByCriteriaFromAnotherDatabase(
	                   criteria,
	                   sample,
	                   "TK_Customer",
	                   "TK_Customer",mapping,"kAR");
    		} else if (filteredTable.equals("TB1")) {

                /* TB1*.SOA to TK_Customer */

    			Filter filter = new Filter(broker);
    			
    			Criteria criteria = filter.loadSyncConstraintsFromHTFilter(
    									 "TB1"+companyCode+".SOA", 
    									 companyKey, 
    									 "T/K", 
    									 moduleReference, 
    									 filterName);
    			
                Criteria sample = broker.newCriteria("TB1"+companyCode+".SOA");

                sample.addEqualTo("ClientCode","foo");                
                /* Fill in the mapping */
                
                mapping.put("ClientCode","TBClientCode");
                
                /* Perform the sync */
                
                retCount = synchronizer.synchronizeByCriteriaFromAnotherDatabase(
	                   criteria,
	                   sample,
	                   "TB1"+companyCode+".SOA",
	                   "TK_Customer",mapping,"KTB");    			
    		} else if (filteredTable.equals("T21")) {
    	           
                /* T21*.SOA to TK_Customer */

    			Filter filter = new Filter(broker);
    			
    			Criteria criteria = filter.loadSyncConstraintsFromHTFilter(
    									 "T21"+companyCode+".SOA", 
    									 companyKey, 
    									 "T/K", 
    									 moduleReference, 
    									 filterName);
    			
                Criteria sample = broker.newCriteria("T21"+companyCode+".SOA");

                /* Fill in the mapping */
                
                mapping.put("Division".toUpperCase(),"T2ClientDivision".toUpperCase());
                mapping.put("ClientCode".toUpperCase(),"T2ClientCode".toUpperCase());

                /* Perform the sync */
                
                retCount = synchronizer.synchronizeByCriteriaFromAnotherDatabase(
	                   criteria,
	                   sample,
	                   "T21"+companyCode+".SOA",
	                   "TK_Customer",mapping,"KT2");
    		}
        } else {
        	entity = currentBroker.newEntity("TK_Customer");
    		retCount = synchronizer.synchronizeByExample(entity, SyncAction.update);	
        }		

		if (retCount == 0)
		{
			// This runs when no customers came over, so an empty TK_Customer still exists.
			synchronizer.createTable("TK_Customer",broker.getLocalBroker(),broker.getCurrentBroker());
		}
	}

	private void dropHSQLTable(String table) throws DatabaseException 
	{
		broker.getLocalBroker().deleteTable(table);
	}
	
	private int syncMAS90(Entity company) throws DatabaseException, SQLException
	{
		// This copies local to server, the reverse of syncLocal.
		Synchronizer synchronizer = new Synchronizer(broker.getLocalBroker(),broker.getCurrentBroker());

		/* criteria by example for unposted detail records */

		Entry entryExample = new Entry(broker);

		int retCount = 0;

		retCount = synchronizer.synchronizeByExample(entryExample, SyncAction.update, 
			new SynchronizerWriteCallback(){

				/* This callback will be invoked before a record is written to the target database,
				 * so the application can preprocess / postprocess the record.
				 */

				private String oldEntryID = "";

				// oldEntryID carries state from isRecordOk to postUpdate, so each record's
				// postUpdate must run before the next record's isRecordOk, or the wrong local row
				// is restored and deleted.
				@Override
				public boolean isRecordOk(Entity e) {
					/* Entry IDs created locally are only unique relative to the local table,
					 * so the entry id is sent blank and the amounts are recalculated.
					 */
					try
					{
						oldEntryID = e.getColumnData("ENTRYID");

						// The entry ID is sent blank because local IDs are only unique in the
						// local table. Units, rate and amounts are then recalculated on a copy and
						// written back onto the outgoing record.
						e.setColumnData("ENTRYID","");

						Entry dtl = new Entry(broker);
						dtl.copy(e,true);
						dtl.setEditMode(true);
						dtl.calculateAmounts(false, false);

						e.setColumnData("AdjustedUnits", dtl.getColumnData("AdjustedUnits"));
						e.setColumnData("BillingRate", dtl.getColumnData("BillingRate"));
						e.setColumnData("Amount", dtl.getColumnData("Amount"));
						e.setColumnData("BillAmount", dtl.getColumnData("BillAmount"));

					} catch (Exception e1) {
						//no op
					}
					// No record is ever refused. If the recalculation throws, the record is still
					// written with its blank ID and whatever columns were already set.
					return true;
				}

				@Override
				public void postUpdate(Entity e) 
				{
					/* Restore the local entry id and remove the synchronized record from the local table */
					try
					{
						// The local ID is put back so the delete hits the local row, not a server
						// ID.
						e.setColumnData("ENTRYID", oldEntryID);
						broker.getLocalBroker().deleteEntity(e);
					} catch (Exception e1) { /** No op */	}
				}
			}
		);


		// Dropping TK_Detail removes every local row still left, including any whose delete above
		// failed. createTable then gives it back its structure, empty.
		dropHSQLTable("TK_Detail");

		synchronizer.createTable("TK_Detail", broker.getLocalBroker(), broker.getCurrentBroker());

		return retCount;
		
	}

	private boolean syncLibraries(Vector<Entity> companiesToSync) throws FileNotFoundException, ClassNotFoundException, DatabaseException 
	{
		Synchronizer synchronizer = new Synchronizer(broker.getCurrentBroker(),broker.getLocalBroker());

		broker.getCurrentBroker().setDatabase("HT");
		broker.getLocalBroker().setDatabase("HT");

		dropHSQLTable("HT_Language.EN");
		synchronizer.synchronizeAll("HT_Language.EN", SyncAction.update);
		
		broker.getCurrentBroker().setDatabase("TK");
		broker.getLocalBroker().setDatabase("TK");
		
		dropHSQLTable("TK_Entry.M4L");

		synchronizer.synchronizeAll("TK_Entry.M4L", SyncAction.update);

		broker.getCurrentBroker().setDatabase("TK");

		dropHSQLTable("TK_Language.EN");
		synchronizer.synchronizeAll("TK_Language.EN", SyncAction.update);

		/* Customized library */
		
		dropHSQLTable("TK_ENTRY.M4C");
		
		// Table names here are given in upper case, unlike the libraries above.
		if (broker.getCurrentBroker().tableExists("TK","TK_ENTRY.M4C"))
		{
			synchronizer.synchronizeAll("TK_ENTRY.M4C", SyncAction.update);	
		}
		
		/* Search for per company libraries: if there is a TK_ENTRY_<company>.M4C, sync it too */
		
		for (Entity e: companiesToSync)
		{
			String thisComp = e.getColumnData("CompanyCode");
			String customizedLib = "TK_ENTRY_"+thisComp+".M4C";
			
			/* possible override */
			if (broker.getCurrentBroker().tableExists("TK",customizedLib))
			{
				dropHSQLTable(customizedLib);
				synchronizer.synchronizeAll(customizedLib, SyncAction.update);	
			}
			
		} 
		
		return true;
	}

	private boolean syncSystem(Vector<Entity> companiesToSync) throws FileNotFoundException, ClassNotFoundException, DatabaseException 
	{
		broker.getCurrentBroker().getDatabase();
		
		broker.getCurrentBroker().setDatabase("MAS_SYSTEM");
		broker.getLocalBroker().setDatabase("MAS_SYSTEM");

		Synchronizer synchronizer = new Synchronizer(broker.getCurrentBroker(),broker.getLocalBroker());
		
		/* for each company that we are syncing, grab SY_Company. Build criteria on the fly.
		 * Once the criteria for EACH company is built, perform the sync for that company ONLY. 
		 */
		
		dropHSQLTable("SY_Company");
		// Both tables are dropped once, before the loop, so each company's rows are appended. The
		// local copy ends up holding only the companies being synced.
		dropHSQLTable("SY_Activation");
		
		for (Entity e: companiesToSync)
		{
			String comKey = e.getColumnData("CompanyKey");

			// The current database is reset to MAS_SYSTEM before each criteria is built.
			broker.getCurrentBroker().setDatabase("MAS_SYSTEM");
			Criteria c1 = broker.newCriteria("SY_Company");
			c1.setIndex("KPRIMARY");
			c1.addEqualTo("CompanyKey", comKey);
			synchronizer.synchronizeByCriteria(c1, SyncAction.update);
			
			broker.getCurrentBroker().setDatabase("MAS_SYSTEM");
			Criteria c2 = broker.newCriteria("SY_ACTIVATION");
			c2.setIndex("KPRIMARY");
			c2.addEqualTo("CompanyKey",comKey);
			c2.addEqualTo("ModuleCode", "T/K");
			synchronizer.synchronizeByCriteria(c2, SyncAction.update);
		}
		
		broker.getCurrentBroker().setDatabase("MAS_SYSTEM");
		dropHSQLTable("SY_System");
		// SY_System is copied whole, and it is the local system ID later compared in offline mode.
		synchronizer.synchronizeAll("SY_System", SyncAction.update);
		
		return true;
	}

	private void addLogEntry(final String entry, final boolean newLine) 
	{
		// The log is a component of the sync dialog, so it is written on the event thread.
		SwingUtilities.invokeLater(new Runnable() { public void run() {
		String logText = entry;
		// With newLine, the entry gets a timestamp and starts on a new line, except as the first
		// entry. Without it, the text is appended as it is.
		if (newLine)
		{
			logText = "["+new Date()+"] "+logText;
			
			if (syncLog.getText().compareTo("") != 0)
			{
				syncLog.setText(syncLog.getText()+"\n"+logText);
			} else {
				syncLog.setText(logText);
			}
		} else {
			syncLog.setText(syncLog.getText()+logText);
		}
		} });
	}
}
