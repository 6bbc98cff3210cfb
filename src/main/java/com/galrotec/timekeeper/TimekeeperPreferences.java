/*
 * Keeps the program's settings in one static Properties table, filled by loadProperties from JVM
 * system properties, fixed defaults and the per-user java.util.prefs node, and written back to
 * that node by saveProperties. Callers read and change settings through getProperty and
 * setProperty, while getUserPreference and setUserPreference reach the stored node directly and
 * bypass the table. loadProperties also sets several static fields on Timekeeper: restrictedJNLP,
 * the OS user name, home and file separator, and the embedded HSQLDB file URL. loadProperties must
 * run before any other method, since both static fields are null until then. The two mode getters
 * turn stored strings back into DatabaseMode values and fall back to NOT_SET.
 */
package com.galrotec.timekeeper;

import com.galrotec.db.DatabaseBroker;

import java.util.Properties;
import java.util.prefs.Preferences;

public class TimekeeperPreferences
{
	/**
	 * Per-user preference node; stays null when opening it fails under a web start launch, and
	 * saveProperties then writes nothing.
	 */
	private static Preferences userPrefs;
	/**
	 * Working copy of all settings; created afresh by each loadProperties call, so values put in
	 * earlier through setProperty are dropped.
	 */
	private static Properties properties;
	
	/**
	 * Stored under STARTUP_PANEL as the constant's toString() text; getStartupPanel reads it back.
	 */
	public enum StartupPanel { DETAIL, SUMMARY }
	
	/**
	 * Key names used both in the table and in the preference node; loadProperties and
	 * saveProperties copy the same set, apart from SYNC_TIME, which neither copies, and the LOCAL_
	 * keys, which are rebuilt on each load and not stored by saveProperties.
	 */
	public static final String DIRECT_URL = "direct_url";
	public static final String DIRECT_USER = "direct_user";
	public static final String DIRECT_PASSWORD = "direct_password";
	
	public static final String REMOTE_URL = "remote_url";
	public static final String REMOTE_USER = "remote_user";
	public static final String REMOTE_PORT = "remote_port";
	public static final String REMOTE_PASSWORD = "remote_password";
	
	public static final String INTERNET_URL = "internet_url";
	public static final String INTERNET_USER = "internet_user";
	public static final String INTERNET_PORT = "internet_port";
	public static final String INTERNET_PASSWORD = "internet_password";
	
	public static final String LOCAL_URL = "local_url";
	public static final String LOCAL_USER = "local_user";
	public static final String LOCAL_PASSWORD = "local_password";
	
	public static final String STARTUP_PANEL = "startup_panel";
	public static final String RETAIN_INFO = "retain_info";
	public static final String LAST_CONNECTION = "last_connection";
	public static final String LAST_COMPANY = "last_company";
	public static final String LAST_EMPLOYEE = "last_employee";
	public static final String LAST_REMOTEUSER = "last_remoteuser";
	
	public static final String SYNC_REMOTEUSER = "sync_remoteuser";
	public static final String SYNC_SYSTEMID = "sync_systemid";
	public static final String SYNC_MODE = "sync_mode";
	public static final String SYNC_TIME = "sync_time";
	public static final String REMOTE_DEVICE_ID = "remote_device_id";
	
	private TimekeeperPreferences()
	{
		//Prevent instantiation
	}
	
	public static void loadProperties()
	{
		// The entries set before the preference read stand as defaults if that read fails part
		// way.
		properties = new Properties();
		//Set by a web start launcher only
		String javawsProtocol = System.getProperty("javawebstart.version");
		
		//Retrieve static values
		properties.setProperty("os.name", System.getProperty("os.name"));
		properties.setProperty("os.version", System.getProperty("os.version"));
		properties.setProperty("java.version", System.getProperty("java.version"));
		// Properties rejects null values, so keys that may be absent from the JVM get an empty or
		// "false" default instead.
		properties.setProperty("javawebstart.version", System.getProperty("javawebstart.version", ""));
		properties.setProperty("javaws.rpcserver", System.getProperty("javaws.rpcserver", ""));
		properties.setProperty("javaws.synchable", System.getProperty("javaws.synchable", "false"));
		// Set before the preference read so these defaults remain when the second try block is cut
		// short.
		properties.setProperty(STARTUP_PANEL, StartupPanel.DETAIL.toString());
		properties.setProperty(RETAIN_INFO, "true");
		
		//Retrieve stored preferences
		try
		{
			// An absolute node path, so the same node is found whichever class calls this.
			userPrefs = Preferences.userRoot().node("/com/galrotec/timekeeper/preferences");
		}
		catch (RuntimeException re)
		{
	           //This is triggered when we are not being run as a webstart app and
	           //we are not on windows
	           if (javawsProtocol == null)
	           {
	               // Outside web start the failure goes to the caller; under web start it is
	               // swallowed and userPrefs keeps its previous value, null on a first call.
	               throw re;
	           }
		}
		
		//If we were launched via webstart and the session isn't synchable,
		//run in restricted mode
		if ((!properties.getProperty("javaws.synchable").equalsIgnoreCase("true")) 
			&& (Timekeeper.launchedViaJNLP))
		{
			// This method only sets the flag, never clears it; javaws.synchable defaults to
			// "false" above, so a JNLP launch without that property counts as restricted.
			Timekeeper.restrictedJNLP = true;
		}
		
		// Any RuntimeException, including a NullPointerException when userPrefs is null, ends this
		// block at that step. Keys not yet reached stay unset, except STARTUP_PANEL and
		// RETAIN_INFO, which keep the defaults above. The Timekeeper fields keep their old values.
		try
		{
			//Get database settings
			properties.setProperty(REMOTE_DEVICE_ID, userPrefs.get(REMOTE_DEVICE_ID,""));
			properties.setProperty(DIRECT_URL, userPrefs.get(DIRECT_URL,""));
			properties.setProperty(DIRECT_USER, userPrefs.get(DIRECT_USER,""));
			properties.setProperty(DIRECT_PASSWORD, userPrefs.get(DIRECT_PASSWORD,""));
			properties.setProperty(REMOTE_URL, userPrefs.get(REMOTE_URL,""));
			properties.setProperty(REMOTE_PORT, userPrefs.get(REMOTE_PORT,""));
			properties.setProperty(REMOTE_USER, userPrefs.get(REMOTE_USER,""));
			properties.setProperty(REMOTE_PASSWORD, userPrefs.get(REMOTE_PASSWORD,""));
			properties.setProperty(INTERNET_URL, userPrefs.get(INTERNET_URL,""));
			properties.setProperty(INTERNET_PORT, userPrefs.get(INTERNET_PORT,""));
			properties.setProperty(INTERNET_USER, userPrefs.get(INTERNET_USER,""));
			properties.setProperty(INTERNET_PASSWORD, userPrefs.get(INTERNET_PASSWORD,""));
			// Falls back to NOT_SET's text so getLastConnectionMode maps a missing value to
			// NOT_SET.
			properties.setProperty(LAST_CONNECTION, userPrefs.get(LAST_CONNECTION, DatabaseBroker.DatabaseMode.NOT_SET.toString()));
			properties.setProperty(LAST_COMPANY, userPrefs.get(LAST_COMPANY,""));
			properties.setProperty(LAST_EMPLOYEE, userPrefs.get(LAST_EMPLOYEE,""));
			properties.setProperty(LAST_REMOTEUSER, userPrefs.get(LAST_REMOTEUSER,""));
			properties.setProperty(SYNC_REMOTEUSER, userPrefs.get(SYNC_REMOTEUSER,""));
			properties.setProperty(SYNC_SYSTEMID, userPrefs.get(SYNC_SYSTEMID,""));
			properties.setProperty(SYNC_MODE, userPrefs.get(SYNC_MODE,""));
			properties.setProperty(STARTUP_PANEL, userPrefs.get(STARTUP_PANEL, StartupPanel.DETAIL.toString()));
			properties.setProperty(RETAIN_INFO, userPrefs.get(RETAIN_INFO,"true"));
		
			//Local database setup for stand-alone application
			Timekeeper.sysUserName = System.getProperty("user.name");
			Timekeeper.sysUserHome = System.getProperty("user.home");
			Timekeeper.sysFileSeparator = System.getProperty("file.separator");
			// Example: home /home/u with separator / gives
			// jdbc:hsqldb:file:/home/u/.timekeeper/data/timekeeper.
			Timekeeper.JDBC_HSQLDB_FILE_DATA = 
				new StringBuilder()
				.append("jdbc:hsqldb:file:")
				.append(Timekeeper.sysUserHome).append(Timekeeper.sysFileSeparator)
				.append(".timekeeper").append(Timekeeper.sysFileSeparator)
				.append("data").append(Timekeeper.sysFileSeparator)
				.append("timekeeper").toString();
			
			//Settings for local database if needed
			properties.setProperty(LOCAL_USER, "sa");
			properties.setProperty(LOCAL_PASSWORD,"");
			// Uses the localhost server URL when HSQL_USE_INTERNAL is false and the file URL built
			// above when it is true.
			properties.setProperty(LOCAL_URL,
				(!Timekeeper.HSQL_USE_INTERNAL ? Timekeeper.JDBC_HSQLDB_HSQL_LOCALHOST
					:Timekeeper.JDBC_HSQLDB_FILE_DATA));
		}
		catch (RuntimeException e)
		{
			//If we are running from a restricted JNLP session, then we won't 
			//have permission to access the Windows Registry 
	    }
	}
	
	/**
	 * Copies the table back into the node key by key. Preferences.put throws NullPointerException
	 * for a null value, so every listed key must hold a value in the table.
	 */
	public static void saveProperties()
	{
		//only save preferences if this application has access to a user library
		if (userPrefs!=null)
		{
			userPrefs.put(DIRECT_URL, properties.getProperty(DIRECT_URL));
			userPrefs.put(DIRECT_USER, properties.getProperty(DIRECT_USER));
			userPrefs.put(DIRECT_PASSWORD, properties.getProperty(DIRECT_PASSWORD));
			userPrefs.put(REMOTE_URL, properties.getProperty(REMOTE_URL));
			userPrefs.put(REMOTE_PORT, properties.getProperty(REMOTE_PORT));
			userPrefs.put(REMOTE_USER, properties.getProperty(REMOTE_USER));
			userPrefs.put(REMOTE_PASSWORD, properties.getProperty(REMOTE_PASSWORD));
			userPrefs.put(INTERNET_URL, properties.getProperty(INTERNET_URL));
			userPrefs.put(INTERNET_PORT, properties.getProperty(INTERNET_PORT));
			userPrefs.put(INTERNET_USER, properties.getProperty(INTERNET_USER));
			userPrefs.put(INTERNET_PASSWORD, properties.getProperty(INTERNET_PASSWORD));
			userPrefs.put(LAST_CONNECTION, properties.getProperty(LAST_CONNECTION));
			userPrefs.put(LAST_COMPANY, properties.getProperty(LAST_COMPANY));
			userPrefs.put(LAST_EMPLOYEE, properties.getProperty(LAST_EMPLOYEE));
			userPrefs.put(LAST_REMOTEUSER, properties.getProperty(LAST_REMOTEUSER));
			userPrefs.put(SYNC_REMOTEUSER, properties.getProperty(SYNC_REMOTEUSER));
			userPrefs.put(SYNC_SYSTEMID, properties.getProperty(SYNC_SYSTEMID));
			userPrefs.put(SYNC_MODE, properties.getProperty(SYNC_MODE));
			userPrefs.put(STARTUP_PANEL, properties.getProperty(STARTUP_PANEL));
			userPrefs.put(RETAIN_INFO, properties.getProperty(RETAIN_INFO));
			userPrefs.put(REMOTE_DEVICE_ID, properties.getProperty(REMOTE_DEVICE_ID));
		}
	}
	
	public static String getUserPreference(String preference)
	{
		// Reads the stored node, not the table, so a value changed by setProperty shows here only
		// after saveProperties; a missing key gives an empty string. Needs userPrefs to be set.
		return userPrefs.get(preference, "");
	}
	
	public static void setUserPreference(String preference, String value)
	{
		// Writes the node only; the table keeps its old value, and a later saveProperties
		// overwrites this key if it is one of those it copies.
		userPrefs.put(preference, value);
	}
	
	public static String getProperty(String property)
	{
		// Returns null for a key never put in the table.
		return properties.getProperty(property);
	}
	
	public static void setProperty(String property, String value)
	{
		properties.setProperty(property, value);
	}
	
	public static StartupPanel getStartupPanel()
	{
		// Only an exact, case-sensitive match of DETAIL's text gives DETAIL; any other string,
		// such as detail in lowercase, gives SUMMARY.
		return (getProperty(STARTUP_PANEL).equals(StartupPanel.DETAIL.toString()) ?
					StartupPanel.DETAIL : StartupPanel.SUMMARY);
	}
	
	public static DatabaseBroker.DatabaseMode getLastConnectionMode()
	{
		// Compares with each mode's toString() text, case-sensitively; null and any unrecognised
		// text both give NOT_SET.
		String syncModeString = getProperty(LAST_CONNECTION);
		if(syncModeString == null)
			return DatabaseBroker.DatabaseMode.NOT_SET;
		else if(syncModeString.equals(DatabaseBroker.DatabaseMode.NOT_SET.toString()))
			return DatabaseBroker.DatabaseMode.NOT_SET;
		else if(syncModeString.equals(DatabaseBroker.DatabaseMode.MODE_LOCAL.toString()))
			return DatabaseBroker.DatabaseMode.MODE_LOCAL;
		else if(syncModeString.equals(DatabaseBroker.DatabaseMode.MODE_DIRECT.toString()))
			return DatabaseBroker.DatabaseMode.MODE_DIRECT;
		else if(syncModeString.equals(DatabaseBroker.DatabaseMode.MODE_REMOTE.toString()))
			return DatabaseBroker.DatabaseMode.MODE_REMOTE;
		else if(syncModeString.equals(DatabaseBroker.DatabaseMode.MODE_INTERNET.toString()))
			return DatabaseBroker.DatabaseMode.MODE_INTERNET;
		//If value isn't recognized, indicate that we don't know the last connection mode
		else
			return DatabaseBroker.DatabaseMode.NOT_SET;
	}
	
	public static DatabaseBroker.DatabaseMode getSyncMode()
	{
		// Same mapping applied to SYNC_MODE. When nothing is saved, loadProperties stores an empty
		// string, which falls through to NOT_SET.
		String syncModeString = getProperty(SYNC_MODE);
		if(syncModeString == null)
			return DatabaseBroker.DatabaseMode.NOT_SET;
		else if(syncModeString.equals(DatabaseBroker.DatabaseMode.NOT_SET.toString()))
			return DatabaseBroker.DatabaseMode.NOT_SET;
		else if(syncModeString.equals(DatabaseBroker.DatabaseMode.MODE_LOCAL.toString()))
			return DatabaseBroker.DatabaseMode.MODE_LOCAL;
		else if(syncModeString.equals(DatabaseBroker.DatabaseMode.MODE_DIRECT.toString()))
			return DatabaseBroker.DatabaseMode.MODE_DIRECT;
		else if(syncModeString.equals(DatabaseBroker.DatabaseMode.MODE_REMOTE.toString()))
			return DatabaseBroker.DatabaseMode.MODE_REMOTE;
		else if(syncModeString.equals(DatabaseBroker.DatabaseMode.MODE_INTERNET.toString()))
			return DatabaseBroker.DatabaseMode.MODE_INTERNET;
		//If value isn't recognized, indicate that we don't know the last sync mode
		else
			return DatabaseBroker.DatabaseMode.NOT_SET;
	}
}
