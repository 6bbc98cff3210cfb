package com.galrotec.timekeeper.auth;

import com.galrotec.db.Criteria;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.db.DatabaseException;
import com.galrotec.db.Entity;
import com.galrotec.timekeeper.Timekeeper;
import com.galrotec.util.StringUtils;

import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.security.auth.login.LoginException;

import org.apache.xmlrpc.XmlRpcClient;
import org.jdesktop.swingx.JXLoginPanel;
import org.jdesktop.swingx.auth.LoginService;

/**
 * A LoginService implementation that works either directly against the database
 * or against our xmlrpc servlet.
 */
public class TimekeeperLoginService extends LoginService {

    private DatabaseBroker		broker					= null;
    private XmlRpcClient		client					= null;
    private String				remoteUser				= null;
    private HashMap<String, String>	validCompanyMap		= null;
    private HashMap<String, String>	companyEmployeeMap	= null;
    private JXLoginPanel		jxlp					= null;
    private String				sep1					= "\t";
    private String				sep2					= "\n";
    
	public TimekeeperLoginService(String url) {
		broker = DatabaseBroker.getBroker();
		broker.setMode(DatabaseBroker.DatabaseMode.MODE_DIRECT);
		broker.setDBURL(url);
	}

	public TimekeeperLoginService(String url, DatabaseBroker.DatabaseMode mode) {
		broker = DatabaseBroker.getBroker();
		broker.setMode(mode);
		broker.setDBURL(url);
	}
	
    public XmlRpcClient getClient() {
		return client;
	}

	public void setConnection(String hostname, int port)
    throws MalformedURLException {
        String serverURL = hostname;
        if (serverURL.toLowerCase().indexOf("http://") != -1) {
            serverURL = serverURL.substring(7);
        }
        
        if (serverURL.indexOf('/') != -1) {
            serverURL = "http://"+serverURL.substring(0, serverURL.indexOf('/'))+":"+Integer.toString(port)+serverURL.substring(serverURL.indexOf('/'));
        } else {
            serverURL = "http://"+serverURL+":"+Integer.toString(port);
        }
        
        client = new XmlRpcClient(serverURL);
    }

    @Override
    public boolean authenticate(String name, char[] password, String server) throws Exception {
        boolean					result	= false;
        String					resultString;
       
        try {
            // First intercept any *SETUP requests
            // format is '*setup'
            String remoteDevice = Timekeeper.remoteDeviceID;
            if (name.equalsIgnoreCase("*setup")) {
                jxlp.setErrorMessage("*SETUP*");
                return true;
            }

            System.out.println(broker.getMode().toString());
            if (broker.getMode() == DatabaseBroker.DatabaseMode.MODE_DIRECT) {
                resultString = loginRemoteUser(name, password, remoteDevice, Timekeeper.moduleLevel);
            } else {
                // Try and connect if we're not already connected
                if (client == null) {
                    setConnection(broker.getDBURL(), broker.getPort());
                }

                // create the login vector
                Vector params = new Vector(0);
                params.add(StringUtils.compress(name.getBytes()));
                params.add(StringUtils.compress(new String(password).getBytes()));
                params.add(StringUtils.compress(new String(remoteDevice).getBytes()));
                params.add(new Double(Timekeeper.moduleLevel));

                try {
                    resultString = new String(StringUtils.decompress((byte[]) client.execute("LoginServer.login", params)));
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }

            System.out.println("Login Result:\n" + resultString);

            // log them in
            if (resultString.indexOf("FAIL:") != 0) {
                if (Timekeeper.debugMode) {
                    System.out.println("Login result string:" + resultString);
                }

                companyEmployeeMap = new HashMap<String, String>(0);
                validCompanyMap = new HashMap<String, String>(0);

                String[] companies = resultString.split(sep2);
                for (String company : companies) {
                    String[] info = company.split(sep1);

                    // Check if only 1 available company
                    if (companies.length == 1) {
                        Timekeeper.defaultCompany = info[0];
                    }
                    // Last used company may be marked for auto-open
                    if (info[0].substring(0, 1).equals("*")) {
                        info[0] = info[0].substring(1);
                        Timekeeper.defaultCompany = info[0];
                    }

                    companyEmployeeMap.put(info[0], info[1]);
                    // the company name may be missing from the entry
                    validCompanyMap.put(info[0], (info.length < 3) ? "" : info[2]);
                }

                remoteUser = name.toUpperCase();
                result = true;

                return result;
            } else {
                String cause = resultString.substring(5);
                
                // Bail out: try again in restricted online mode (if it hasn't already been tried)
                if (Timekeeper.launchedViaJNLP && !Timekeeper.restrictedJNLP) {
                    Timekeeper.remoteDeviceID = "INTERNET";
                    Timekeeper.restrictedJNLP = true;                    
                    if (authenticate(name, password, server)) {
                        return true;
                    }
                }

                // Differentiate the reason for failure, so user can get some helpful feedback for correction
                if (jxlp != null && cause.equalsIgnoreCase("Data")) {
                    jxlp.setErrorMessage("No company found with correct level of Timekeeper.");
                }
                if (jxlp != null && cause.equalsIgnoreCase("Disabled")) {
                    jxlp.setErrorMessage("Remote User has been disabled.");
                }
                if (jxlp != null && cause.equalsIgnoreCase("RemoteDevice")) {
                    jxlp.setErrorMessage("Remote Device not found.");
                }
                if (jxlp != null && cause.equalsIgnoreCase("NoEmployee")) {
                    jxlp.setErrorMessage("No Active TK Employee found for Remote Login.");
                }
            }
            
            return result;
        } catch (Exception e) {
            System.out.println("An uncaught error occurred:");
            e.printStackTrace();
            throw e;
        }
    }

    public byte[] login(byte[] user, byte[] password, byte[] remoteDevice, double clientLevel)
    throws DatabaseException, LoginException {
        String	u	= new String(StringUtils.decompress(user));
        char[]	p	= new String(StringUtils.decompress(password)).toCharArray();
        String	d	= new String(StringUtils.decompress(remoteDevice));

        String company = loginRemoteUser(u, p, d, clientLevel);

        return StringUtils.compress(company.getBytes());
    }

    /**
     * This will generate a string formatted like 
     * this:<br><code>
     * &nbsp;&nbsp;$COMPANY$TAB$EMPLOYEE$TAB$COMPANY_NAME$NEWLINE<br>
     * </code>
     * for every active employee in a company with a matching TK data level.
     * 
     * 
     * @param           user = the user name, password = the password, remoteDevice = the device identifier
     * @return          Returns astring containing descriptions of active employee/companys
     * @throws          DatabaseException
     */
    public String loginRemoteUser(String user, char[] password, String remoteDevice, double clientLevel) throws DatabaseException {
        Criteria	c;
        Entity		employee;
        String		result	= "FAIL:Error";

        if (remoteDevice.length() == 0) {
            return "FAIL:NoDevice";
        }

        // Make sure password is in upper case
        String p = new String(password).toUpperCase();

        // Verify the remote device against the HT_RemoteDevice file, unless logging in via the internet
        broker.setDatabase("MAS_SYSTEM");
        Entity rd = null;
        if (!remoteDevice.equalsIgnoreCase("INTERNET")) {
	        try {
	            rd = broker.newEntity("HT_RemoteDevice");
	            rd.setColumnData("DeviceID", remoteDevice);
	            rd                      = (Entity) broker.queryByExample(rd).get(0);
	            remoteDevice            = rd.getColumnData("RemoteDevice");
	        } catch (Exception e) {
	            rd = null;
	        }
	
	        if (rd == null) {
	            return "FAIL:RemoteDevice";
	        }
        }

        // Verify if user exists in HT_RemoteUser, or return FAIL:User
        broker.setDatabase("MAS_SYSTEM");
        Entity rue = null;
        try {
            rue = broker.newEntity("HT_RemoteUser");
            rue.setColumnData("RemoteUser", user.toUpperCase());
            rue = broker.findByExample(rue);
        } catch (DatabaseException e) {
            rue = null;
        }
        if (rue == null) {
            return "FAIL:User";
        }

        // Check if password in HT_RemoteUser matches, or return FAIL:Password
        if (!rue.getColumnData("Password").equalsIgnoreCase(p)) {
            return "FAIL:Password";
        }

        // These parameters will be needed for last used company a bit further down
        String defaultComp	= rue.getColumnData("DefaultCompany");
        String useDefault	= rue.getColumnData("UseLastCompany");

        // Check if this user is licensed in HT_RemoteLicense, or return FAIL:NoLic
        broker.setDatabase("MAS_SYSTEM");
        Entity rle = null;
        try {
            rle = broker.newEntity("HT_RemoteLicense");
            rle.setColumnData("ModuleCode", "T/K");
            rle.setColumnData("RemoteUser", user.toUpperCase());
            rle.setColumnData("RemoteDevice", remoteDevice);
            rle = broker.findByExample(rle);
        } catch (Exception e) {
            rle = null;
        }
        if (rle == null) {
            return "FAIL:NoLic";
        }

        // Check if this user is disabled in HT_RemoteLicense, or return FAIL:Disabled
        if (rle.getColumnData("Disabled").equals("Y")) {
            return "FAIL:Disabled";
        }

        // Check for activation date, if none set, today -> activation date/time
        if (rle.getColumnData("ActivationDate").equals("")) {
            String	actvDate	= Timekeeper.m90DateFormat.format(new Date());
            String	actvTime	= Timekeeper.m90TimeFormat.format(new Date());
            rle.setColumnData("ActivationDate", actvDate);
            rle.setColumnData("ActivationTime", actvTime);
            broker.updateEntity(rle);
        }

        // Get list of companys and loop through them
        broker.setDatabase("MAS_SYSTEM");
        Vector<Entity> companies = broker.queryAll("SY_Company");

        StringBuffer foundCompanies = new StringBuffer("");
        for (Entity company : companies) {
            boolean badDataLevel = false;

            String companyCode = company.getColumnData("CompanyCode");
            String companyName = company.getColumnData("CompanyName");

            String dbName = "MAS_"+companyCode;
            broker.setDatabase(dbName);

            // Check if company has TK installed, and what level
            if (!broker.tableExists(dbName, "TK_Options")) {
                continue;
            }
            Criteria o = broker.newCriteria("TK_Options");
            o.setIndex("kPrimary");
            o.addEqualTo("ModuleCode", "T/K");

            // Process found module, if any
            Entity options;
            try {
                options = broker.findByCriteria(o);
            } catch (DatabaseException e1) {
                continue;
            }

            // Validate data level match
            double dataLevel = 0;
            if (options == null) {
                badDataLevel = true;
            } else {
                try {
                    dataLevel = Double.valueOf(options.getColumnData("DataVersion"));
                } catch (Exception e) {
                }

                badDataLevel = (clientLevel == dataLevel) ? false : true;
            }
            
            // Skip if company does not have TK installed, or the correct data level
            if (badDataLevel) {
                System.out.println("Skipping company "+companyCode+" due to "+
                    "wrong data level. JAR is expecting data level "+clientLevel+", but found "+dataLevel+".");
                continue;
            }
            
            // Keep track of which companies were validated
            foundCompanies.append(companyCode+"|");
        }

        // check if at least one company with T/K remote level found, continue testing
        if (foundCompanies.length() == 0) {
            return "FAIL:Data";
        }

        for (Entity company : companies) {
            String companyCode = company.getColumnData("CompanyCode");
            String companyName = company.getColumnData("CompanyName");
            String dbName = "MAS_" + companyCode;

            // Skip companies with non-validated data
            if (("|" + foundCompanies).indexOf("|" + companyCode + "|") == -1) {
                continue;
            }
            broker.setDatabase(dbName);

            // Look for this user in the company
            c = broker.newCriteria("TK_Employee");
            c.setIndex("kRemoteUser");
            c.addEqualTo("RemoteUser", user.toUpperCase());
            try {
                employee = broker.findByCriteria(c);

                if (employee == null) {
                    continue;
                }
                
                // Employee found, see if active, add to result
                String status = employee.getColumnData("Status");
                if (!status.equals("A")) {
                    continue;
                }
                // Found user record, remove FAIL:
                if (result.indexOf("FAIL:") == 0) {
                    result = "";
                }

                // Tweak company code when default company login is specified
                if ((!useDefault.equalsIgnoreCase("N")) && (defaultComp.equalsIgnoreCase(companyCode))) {
                    companyCode = "*"+companyCode;
                }
                result += companyCode + sep1 + employee.getColumnData("EmployeeCode") + sep1 + companyName + sep2;
            } catch (Exception e) {
            }
        }

        if (result.indexOf("FAIL:") == 0) {
            result = "FAIL:NoEmployee";
        }

        return result;
    }

    /**
     * @return validCompanyMap
     */
    public HashMap<String, String> getValidCompanyMap() {
        return validCompanyMap;
    }

    /**
     * @return remoteUser
     */
    public String getRemoteUser() {
        return remoteUser;
    }

    /**
     * @return companyEmployeeMap
     */
    public HashMap<String, String> getCompanyEmployeeMap() {
        return companyEmployeeMap;
    }

	public JXLoginPanel getJXLoginPanel() {
		return jxlp;
	}

	public void setJXLoginPanel(JXLoginPanel jxlp) {
		this.jxlp = jxlp;
	}

}
