/*
 * Command-line entry point that starts an Apache XML-RPC web server on a given port, points the
 * shared DatabaseBroker at a data folder, and registers three handlers under fixed names. The
 * static fields record the port, the normalised folder path and the start time, which status,
 * uptime and isRunning report. shutdown checks remote-user credentials against the MAS_SYSTEM
 * database before stopping the shared webserver.
 */
package com.galrotec.timekeeper;

import com.galrotec.db.DatabaseBroker;
import com.galrotec.db.DatabaseException;
import com.galrotec.db.Entity;
import com.galrotec.db.JvkBrokerServer;
import com.galrotec.timekeeper.auth.TimekeeperLoginService;

import java.io.File;
import java.util.Date;

import org.apache.xmlrpc.WebServer;

public class TimekeeperServer
{
    public static WebServer webserver;
    private static String serverPort;
    private static String m90Database;
    /**
     * Milliseconds since the epoch at startup; zero means main has not yet reached start.
     */
    private static long startTime = 0;
    
    public TimekeeperServer()
    {
    }
    
    public static String status()
    {
    	return "Running: Port = " + serverPort + " Database = " + m90Database;
    }
    
    /**
     * Stops the server for a remote user of the host data with its password (the login's rule);
     * anyone else gets -1 and the server goes on.
     */
    public int shutdown(String user, String password) throws DatabaseException
    {
        DatabaseBroker broker = DatabaseBroker.getBroker();
        broker.setDatabase("MAS_SYSTEM");
        Entity rue = broker.newEntity("HT_RemoteUser");
        rue.setColumnData("RemoteUser", user.toUpperCase());
        rue = broker.findByExample(rue);
        // The name is upper-cased before the lookup and the password is compared ignoring case, so
        // bob with SECRET matches a stored BOB with secret.
        if (rue == null || !rue.getColumnData("Password").equalsIgnoreCase(password))
            return -1;

        webserver.shutdown();
        
        return 0;
    }
    
    public static String uptime(String foo)
    {
    	// Elapsed milliseconds as text: started at 1000 and now 4500 gives "3500".
    	if(startTime > 0)
    		return new String((new Long(System.currentTimeMillis() - startTime)).toString());
    	else
    		return "0";
    }
        
    public static boolean isRunning()
    {
        if(startTime > 0)
            return true;
        else
            return false;
    }
    
    public static void main(String[] args) throws Exception
    {
        serverPort = args[0];
        m90Database = args[1];
        // Strips trailing double quotes, then adds a separator if the path does not end with one:
        // data" becomes data, then data/ where the separator is /.
        while(m90Database.charAt(m90Database.length()-1) == '\"')
        	m90Database = m90Database.substring(0,m90Database.length()-1);
        if(m90Database.lastIndexOf(File.separator) != (m90Database.length()-1))
        	m90Database += File.separator;
        // Writes the normalised path back so JvkBrokerServer receives it in its arguments.
        args[1] = m90Database;
        
        webserver = new WebServer(Integer.parseInt(serverPort));
        
        DatabaseBroker dbBroker = DatabaseBroker.getBroker();
        dbBroker.setDirectConnection(m90Database, "", "");

        // XML-RPC calls addressed to these handler names reach the matching object.
        webserver.addHandler("JvkBrokerServer", new JvkBrokerServer(args));
        webserver.addHandler("LoginServer", new TimekeeperLoginService(m90Database, DatabaseBroker.DatabaseMode.MODE_DIRECT));
        webserver.addHandler("TimekeeperServer", new TimekeeperServer());
        
        // Set before start, so isRunning reports true from this point.
        startTime = System.currentTimeMillis();
        webserver.start();
        
        System.out.println("TimekeeperServer start: " +  new Date().toString());
        System.out.println("port = " + serverPort);
        System.out.println("path = " + m90Database);
    }

	public static String getServerPort()
	{
		return serverPort;
	}

	public static String getM90Database()
	{
		return m90Database;
	}

	private static void printHelp()
	{
		String os = System.getProperty("os.name");
		String supported = DatabaseBroker.isJvkioSupported() ? "supported" : "not supported";
		String help = "Usage: java com.galrotec.timekeeper.TimekeeperServer -cp Timekeeper.jar "
			+ "-port <port number> -db <path to MAS90>\nTimekeeper is running on " + os + ". JVK is "
			+ supported + " on this machine.\n";
		
		System.out.println(help);
	}
}
