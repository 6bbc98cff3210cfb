/*
 * Starts the time-entry desktop application and holds its session state in public static fields
 * that the rest of the program reads. main checks the Java version, detects the platform and a
 * JNLP launch, and parses the command-line option sets. It then either hands off to
 * TimekeeperServer, or shows a splash window, runs doSetup and schedules launch on the Swing event
 * thread. doSetup chooses a connection path, then runs loadOptions, loadEmployeeInfo and
 * loadResources in that order: the time mask needs precisionQty and the labels need
 * employeeLanguage. One shared DatabaseBroker is switched with setDatabase before each query, and
 * employee, company, login and offline switches reload the same statics.
 */
package com.galrotec.timekeeper;

import com.galrotec.db.DatabaseBroker;
import com.galrotec.db.DatabaseBroker.DatabaseMode;
import com.galrotec.db.DatabaseException;
import com.galrotec.jvkio.Jvkio32;
import com.galrotec.timekeeper.auth.TimekeeperLoginService;
import com.galrotec.timekeeper.ui.ChangeCompanyDialog;
import com.galrotec.timekeeper.ui.EntryUI;
import com.galrotec.timekeeper.ui.PreferencesDialog;
import com.galrotec.timekeeper.ui.RemoteDeviceDialog;
import com.galrotec.timekeeper.ui.SyncDialog;
import com.galrotec.timekeeper.ui.TimekeeperUI;
import com.galrotec.util.FileUtils;
import com.galrotec.util.SplashWindow;
import com.galrotec.util.UIUtils;
import com.l2fprod.common.swing.plaf.wrap.Wrapper;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import ml.options.OptionSet;
import ml.options.Options;
import ml.options.Options.Multiplicity;
import ml.options.Options.Separator;

import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;
import java.util.logging.Level;
import org.jdesktop.swingx.JXLoginPanel;

/**
 * The <CODE>Timekeeper</CODE> class is the "main" class for the Timekeeper application.
 * It manages all global Timekeeper options, employee information, and language requirements.
 * This class is also responsible for setting UI properties and loading the application's
 * main menu.
 * 
 */
public class Timekeeper {
    private static String debugVersion = "440_09142010";
    /**
     * Gates the console output of the one-argument msg method; the two-argument msg shows its
     * dialog regardless.
     */
    private static boolean debugOn = false;
    /**
     * Frame returned by SplashWindow.splash in main; launch disposes it once the main window is
     * built, and it stays null when no splash was shown.
     */
    private static Frame splashOwner = null;
    private static boolean isWindows = false;
    private static boolean isMacOS = false;
    /**
     * Set by the -server option set; main then passes serverArgs (port, path, optional bsize) to
     * TimekeeperServer.main and never builds the UI.
     */
    private static boolean launchServer = false;
    private static String[] serverArgs;
    /**
     * Exception from the last failed testDatabaseConnection attempt, or null when the last attempt
     * reached the test query without throwing; launchedViaJAR reads its cause message to tell an
     * already-open local database from other failures.
     */
    private static Exception lastException = null;
    /**
     * Set by the -last option set, which main also supplies when no arguments are given.
     */
    public static boolean launchedViaJAR = false;
    /**
     * Set in main when the JNLP BasicService lookup succeeds; doSetup checks it before
     * launchedViaJAR, so it wins when both are true.
     */
    public static boolean launchedViaJNLP = false;
    public static boolean restrictedJNLP = false; // Indicates that access to the filesystem or network is not
                                                  // allowed.
    public static boolean offlineJNLP = false;
    /**
     * True while the broker works against the local database; set by launchedViaJAR for a saved
     * local mode and flipped by changeOnlineMode after a successful sync.
     */
    public static boolean modeOffline = false;
    public static boolean debugMode = false;
    public static String remoteUserID = ""; // currently logged in remote user
    /**
     * Overwritten from the remote_device_id preference in changeRemoteUser unless restrictedJNLP
     * is set.
     */
    public static String remoteDeviceID = "INTERNET";
    /**
     * Loaded in doSetup from the retain_info preference; true only when that text equals "true" in
     * any letter case.
     */
    public static boolean retainInfo = true;
    public static String sysUserName = "";
    public static String sysUserHome = ""; // the user's home directory
    public static String sysFileSeparator = "/";
    /**
     * Created first in doSetup; loadResources fills its terminology and labels, and launch hands
     * it to the window it builds.
     */
    public static TimekeeperResource tkResource = null;
    /**
     * In-process file database URL relative to the working directory; launchedViaJAR strips the
     * "jdbc:hsqldb:file:" prefix and appends ".lck" to get the lock file path
     * "./data/timekeeper.lck".
     */
    public static String JDBC_HSQLDB_FILE_DATA = "jdbc:hsqldb:file:./data/timekeeper";
    /**
     * Out-of-process server URL, used in place of the file URL when the -h switch clears
     * HSQL_USE_INTERNAL.
     */
    public static String JDBC_HSQLDB_HSQL_LOCALHOST = "jdbc:hsqldb:hsql://localhost/timekeeper";
    public static String JDBC_HSQL_USER = "sa";
    public static String JDBC_HSQL_PASSWORD = "";
    public static boolean HSQL_USE_INTERNAL = true;
    /**
     * The TK_Options row with module code "T/K" for the current company, found by loadOptions,
     * which derives the posting and rate fields below from it.
     */
    public static com.galrotec.db.Entity tkOptions = null;
    /**
     * Row of the employee whose entries are being viewed; a management user can move it away from
     * loggedInEmployee with movePrevEmployee and moveNextEmployee.
     */
    public static com.galrotec.db.Entity activeEmployeeOptions = null;
    /**
     * An empty string tells loadEmployeeInfo to treat the call as a first pass, resetting this to
     * loggedInEmployee and rebuilding myEmployees.
     */
    public static String activeEmployee = "";
    public static com.galrotec.db.Entity loggedInEmployeeOptions = null;
    public static String loggedInEmployee = null;
    /**
     * Taken from -entryid; when non-null, launch opens EntryUI for this entry instead of the main
     * TimekeeperUI.
     */
    public static String editEntryID = null;
    public static String detailTable = "TK_Detail";
    public static boolean activeLoadChildren = true;
    public static String employeeLanguage = "EN"; // will be changed to logged in user's language
    /**
     * Company code to company name for companies the remote user may open; filled by setupOffline
     * or from the login service in changeRemoteUser.
     */
    public static HashMap<String, String> validCompanyMap = null;
    /**
     * Company code to the remote user's employee code in that company; setCompany and
     * changeRemoteUser read loggedInEmployee from it.
     */
    public static HashMap<String, String> companyEmployeeMap = null;
    /**
     * When non-null, changeRemoteUser tries this company code before checking the remembered one.
     */
    public static String defaultCompany = null;
    public static String m90Path = "";
    /**
     * Current company database name in the form "MAS_" plus a company code, e.g. "MAS_ABC", from
     * which substring(4) yields "ABC"; changeRemoteUser accepts only seven-character names.
     */
    public static String m90Database = "";
    public static String m200Address = "";
    public static String m200Port = "";
    /**
     * Numeric display masks built by loadOptions (units, rate) and loadEmployeeInfo (time) from
     * the loaded precision values.
     */
    public static String timeFormatMask = "";
    public static String unitsFormatMask = "";
    public static String rateFormatMask = "";
    /**
     * Holiday descriptions keyed by the epoch milliseconds of the parsed yyyyMMdd date at midnight
     * in the default time zone; rebuilt on every loadOptions call.
     */
    public static Hashtable<Long, String> holidays;
    public static String moduleCode = "T/K";
    public static boolean managementUser = false;
    /**
     * Decimal places for prices and quantities, recomputed by loadOptions from the posting flags
     * and module records.
     */
    public static int precisionPrice = 3;
    public static int precisionQty = 2;
    public static Image holidayImage;
    /**
     * SimpleDateFormat instances are not thread-safe, so these shared formats must be used from
     * one thread at a time.
     */
    public static SimpleDateFormat m90DateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Time pattern with a dot between hours and the minutes-plus-seconds digits, e.g. 14:05:30
     * formats as "14.0530".
     */
    public static SimpleDateFormat m90TimeFormat = new SimpleDateFormat("HH.mmss");
    public static SimpleDateFormat mdyDateFormat = new SimpleDateFormat("MM/dd");
    /**
     * Used for the version text, e.g. 4.5 formats as "4.50" in the login banner and the data level
     * message.
     */
    public static DecimalFormat decimalFormat = new DecimalFormat("######0.00");
    /**
     * Iterator over the employees a management user may view, left positioned just after the
     * logged-in employee; stays null for other users.
     */
    public static ListIterator<com.galrotec.db.Entity> myEmployees = null;
    /**
     * Posting targets read from TK_Options; each is true only when its column holds exactly "Y".
     */
    public static boolean postToAR = false;
    public static boolean postToSO = false;
    public static boolean postToJC = false;
    public static boolean postToTB = false;
    public static boolean postToT2 = false;
    public static boolean postToPR = false;
    public static boolean projectRequired = false;
    public static boolean requireApproval = false;
    public static boolean lockApproved = false;
    public static boolean allowHold = false;
    public static boolean allowMemos = false;
    public static String billingRateSource = "E";
    /**
     * Pipe-separated display lists paired with one-letter codes at the same positions, e.g.
     * "Open|Hold|" with "OH"; loadOptions builds all six.
     */
    public static String postingStatusEntries = "";
    public static String postingStatusTrans = "";
    public static String timeRateSource = "";
    public static String timeRateSourceTrans = "";
    public static String expenseRateSource = "";
    public static String expenseRateSourceTrans = "";
    /**
     * The version the stored DataVersion must equal; loadOptions exits when they differ.
     */
    public static final double moduleLevel = 4.5;
    public static double dataLevel = 0;
    public static Date postingCycleStart = null;
    public static Date postingCycleEnd = null;
    public static boolean warnOutOfPeriod = false;
    public static Color SelectedForegroungColor = Color.WHITE;
    public static Color SelectedBackgroungColor = Color.decode("" + 0x3D80DF); // blue
    public static Color HighlightForegroundColor = Color.BLACK;
    public static Color HighlightBackgroundColor = Color.decode("" + 0xD9DFE8); // gray
    public static Color AlternateForegroundColor = Color.BLACK;
    public static Color AlternateBackgroundColor = Color.decode("" + 0xE7EDF6); // very
                                                                                // light
                                                                                // blue/gray
    public static Color OfflineBackgroundColor = null;

    /*
     * Handles the setup for the application. It loads the preferences, sets the UI properties, prepares the database
     * connection for the way the application was launched and loads the options, employee information and resources.
     */
    private static void doSetup() throws Exception {
        System.out.println("Setup is Loading Properties");
        tkResource = new TimekeeperResource();
        // Properties must be loaded before the getProperty calls below and before any launch path
        // reads or writes them.
        TimekeeperPreferences.loadProperties();
        remoteUserID = TimekeeperPreferences.getProperty("last_remoteuser");
        retainInfo = TimekeeperPreferences.getProperty("retain_info").equalsIgnoreCase("true");
        try {
            // getBroker hands back the broker that every method in this class also fetches, so
            // connection and database changes made anywhere are seen here.
            DatabaseBroker dbBroker = DatabaseBroker.getBroker();
            // Runs before the launch paths so their dialogs already use the chosen look and feel.
            setUIProperties();

            // Exactly one launch path runs; the JAR path additionally rebuilds the company and
            // employee maps through setupOffline when it ends up in offline mode.
            if (launchedViaJNLP) {
                // Via JNLP
                launchedViaJNLP();
            } else if (launchedViaJAR) {
                // Via JAR
                launchedViaJAR();
                if (modeOffline) {
                    setupOffline();
                }
            } else {
                // Via MAS 90 or MAS 200
                launchedViaMAS90();
            }
            // Toolkit.getImage returns at once and loads the image lazily, so a missing resource
            // does not fail here.
            holidayImage = Toolkit.getDefaultToolkit().getImage(
                Timekeeper.class.getClassLoader().getResource("images/holiday.png"));
            // Order matters: loadOptions sets m90Database and precisionQty used by
            // loadEmployeeInfo, which in turn sets employeeLanguage used by loadResources.
            loadOptions();
            loadEmployeeInfo();
            msg("Setup is Loading Resources");
            loadResources(dbBroker);

            if (modeOffline) {
                UIUtils.showMsg("You are working Offline.", "Timekeeper", JOptionPane.INFORMATION_MESSAGE);
            }

        } catch (Exception e) {
            // Failures are shown and not rethrown, so main still schedules launch after a failed
            // setup.
            JXErrorPane.showDialog(null, new ErrorInfo("Application Error", e.toString(), null, null, e, Level.SEVERE, null));
        }
    } // End of doSetup

    /**
     * Builds a default-to-custom terminology map for employeeLanguage from TK_Terminology in the
     * current company, keeping only rows whose custom term differs ignoring case: "Project" to
     * "Job" is kept, "Project" to "project" is dropped, and a null custom term is kept as a null
     * mapping. It then loads labels from the HT and TK language tables, leaving the broker on
     * "TK".
     */
    private static void loadResources(DatabaseBroker dbBroker) throws DatabaseException, Exception {
        dbBroker.setDatabase(Timekeeper.m90Database);
        com.galrotec.db.Criteria c = dbBroker.newCriteria("TK_Terminology");
        c.setIndex("kPrimary");
        c.addEqualTo("TerminologyLanguage", employeeLanguage);
        Vector<com.galrotec.db.Entity> terminologyEntities = dbBroker.queryByCriteria(c);
        Map<String, String> terminology = new HashMap<String, String>();
        if (terminologyEntities != null) {
            for (com.galrotec.db.Entity e : terminologyEntities) {
                String defaultTerm = e.getColumnData("DefaultTerminology");
                String customTerm = e.getColumnData("CustomTerminology");
                if (defaultTerm != null && !defaultTerm.equalsIgnoreCase(customTerm)) {
                    terminology.put(defaultTerm, customTerm);
                }
            }
        }
        tkResource.setTerminology(terminology);
        // Each loadLabels call needs its own database selected first; the table name carries the
        // language code, e.g. "TK_Language.EN".
        dbBroker.setDatabase("HT");
        tkResource.loadLabels(dbBroker, "HT_Language." + employeeLanguage);

        dbBroker.setDatabase("TK");
        tkResource.loadLabels(dbBroker, "TK_Language." + employeeLanguage);
    }

    /**
     * Offline counterpart of the login step: in local mode it builds validCompanyMap and
     * companyEmployeeMap from the local copy and sets loggedInEmployee for the remembered company;
     * in any other mode it restores the database and throws.
     */
    private static void setupOffline() throws DatabaseException {
        msg("setupOffline");
        // need the setup the employeeCodeforCompany map
        DatabaseBroker dbBroker = DatabaseBroker.getBroker();
        // Kept so the broker can be put back on the same database once the per-company loop has
        // switched it.
        String currentCompany = dbBroker.getDatabase();
        // Upper-cased so it matches the "MAS_" plus company code name compared below.
        m90Database = TimekeeperPreferences.getProperty("last_company").toUpperCase();
        if (dbBroker.getMode() == DatabaseMode.MODE_LOCAL) {
            msg("dbBroker.setDatabase(MAS_SYSTEM)");
            dbBroker.setDatabase("MAS_SYSTEM");
            // Each SY_ACTIVATION row supplies a CompanyKey that is looked up in SY_COMPANY to get
            // the company code and name.
            Vector<com.galrotec.db.Entity> companies = dbBroker.queryAll("SY_ACTIVATION");
            validCompanyMap = new HashMap<String, String>();
            companyEmployeeMap = new HashMap<String, String>();
            msg("for (Entity e : companies)");
            for (com.galrotec.db.Entity e : companies) {
                // The database is reset on every pass because setDatabase(db) below switches the broker into
                // each company's own database.
                dbBroker.setDatabase("MAS_SYSTEM");
                String companyKey = e.getColumnData("CompanyKey");
                com.galrotec.db.Criteria companyRecordCriteria = dbBroker.newCriteria("SY_COMPANY");
                companyRecordCriteria.setIndex("KPRIMARY");
                companyRecordCriteria.addEqualTo("CompanyKey", companyKey);
                com.galrotec.db.Entity company = dbBroker.findByCriteria(companyRecordCriteria);
                String companyCode = company.getColumnData("CompanyCode");
                // e.g. company code "ABC" gives the database name "MAS_ABC".
                String db = "MAS_" + companyCode;
                validCompanyMap.put(companyCode, company.getColumnData("COMPANYNAME"));
                dbBroker.setDatabase(db);
                // find the active employee for each company
                com.galrotec.db.Criteria c = dbBroker.newCriteria("TK_EMPLOYEE");
                // The remote user comes from the last_remoteuser preference loaded in doSetup and
                // is matched in upper case.
                c.addEqualTo("RemoteUser", remoteUserID.toUpperCase());
                com.galrotec.db.Entity employee = dbBroker.findByCriteria(c);
                // A company where the remote user is no employee is not offered
                if (employee == null) {
                    validCompanyMap.remove(companyCode);
                    continue;
                }
                companyEmployeeMap.put(companyCode, employee.getColumnData("EMPLOYEECODE"));
                // m90Database was upper-cased above and is compared case-insensitively
                // against "MAS_" plus the company code. Only the remembered company sets
                // loggedInEmployee.
                if (db.equalsIgnoreCase(m90Database)) {
                    loggedInEmployee = employee.getColumnData("EMPLOYEECODE");
                }
            }
            msg("dbBroker.setDatabase(" + currentCompany + ")");
            dbBroker.setDatabase(currentCompany);
            msg("finished setup");
        } else {
            dbBroker.setDatabase(currentCompany); // back to what is was before this method fails
            throw new DatabaseException("Wrong database mode!");
        }

    }

    /* Launches the TimekeeperUI class and displays the main menu. */
    private static void launch() throws Exception {
        // Runs on the Swing event thread through invokeLater in main, after doSetup has filled the
        // static state the windows read.
        try {
            System.out.println("Loading TimekeeperUI.");
            DatabaseBroker dbBroker = DatabaseBroker.getBroker();
            JFrame tkui = null;
            // EntryUI opens a single entry given by -entryid; otherwise the main menu window is
            // built.
            if (editEntryID == null) {
                tkui = new TimekeeperUI(dbBroker, tkResource);
            } else {
                tkui = new EntryUI(dbBroker, tkResource, editEntryID);
            }
            System.out.println("Dropping Splash Screen.");
            // Disposed only after the window is constructed, so the splash stays up while the
            // window loads.
            if (splashOwner != null) {
                splashOwner.dispose();
            }
            tkui.setVisible(true);
            // The shutdown hook closes the broker's connections at JVM exit; it is not registered
            // when restrictedJNLP is set.
            if (restrictedJNLP == false) {
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override
                    public void run() {
                        DatabaseBroker dbBroker = DatabaseBroker.getBroker();
                        dbBroker.closeConnections();
                    }
                });
            }
        } catch (Exception e) {
            JXErrorPane.showDialog(null, new ErrorInfo("Application Error", e.toString(), null, null, e, Level.SEVERE, null));
            // Any failure building or showing the window ends the application with status 0 after
            // the error dialog.
            System.exit(0);
        }
    } // End of launch

    private static void setUIProperties() throws ClassNotFoundException, IllegalAccessException,
            UnsupportedLookAndFeelException, InstantiationException {
        System.out.println("Setting UI Properties");
        // The platform's own look and feel is set first; Mac builds then get the Apple system
        // properties, other platforms call Wrapper.wrap.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        if (isMacOS == true) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("com.apple.mrj.application.growbox.intrudes", "false");
            System.setProperty("apple.awt.brushMetalLook", "true");
            System.setProperty("apple.awt.antialiasing", "true");
            System.setProperty("apple.awt.window.position.forceSafeCreation", "true");
            System.setProperty("apple.awt.window.position.forceSafeUserPositioning", "true");
        } else {
            Wrapper.wrap();
        }
    }

    /**
     * Derives the Internet connection from the javaws.rpcserver property, stores it in
     * preferences, tests it and then requires a remote login; a bad URL, failed connection,
     * cancelled login or missing employee each end the application.
     */
    private static void launchedViaJNLP() throws Exception {
        msg("Launching via JNLP");
        DatabaseBroker dbBroker = DatabaseBroker.getBroker();
        // All connections use Internet mode.

        // The default server url that was used to launch timekeeper
        String jwsHost = TimekeeperPreferences.getProperty("javaws.rpcserver");
        URL jwsURL = null;
        try {
            jwsURL = new URL(jwsHost);
        } catch (MalformedURLException e) {
            String msg = "The URL (" + jwsHost + ") for Timekeeper Server is invalid.\n"
                + "Please notify your system administrator.";
            UIUtils.showMsg(msg, "Timekeeper");
            System.exit(1);
        }
        // The path is kept with the host, e.g. a URL with host h, path /tk and port 8080 gives
        // host "h/tk" and port 8080.
        String host = jwsURL.getHost() + jwsURL.getPath();
        int port = jwsURL.getPort();
        // URL.getPort returns -1 when the URL names no port.
        if (port == -1) {
            port = 80;
        } // If a port was not specified in the URL, set it to default port 80
        // testDatabaseConnection re-reads these internet_* properties, so they must be set before
        // the test below.
        TimekeeperPreferences.setProperty("internet_url", host);
        TimekeeperPreferences.setProperty("internet_port", Integer.toString(port));
        TimekeeperPreferences.setProperty("internet_user", "");
        TimekeeperPreferences.setProperty("internet_password", "");
        TimekeeperPreferences.saveProperties();
        dbBroker.setInternetConnection(host, port, "", "");
        dbBroker.setMode(DatabaseMode.MODE_INTERNET);
        // A failed test clears the mode so the NOT_SET check below reports it and exits.
        if (testDatabaseConnection() == false) {
            dbBroker.setMode(DatabaseBroker.DatabaseMode.NOT_SET);
        }
        if (dbBroker.getMode() == DatabaseBroker.DatabaseMode.NOT_SET) {
            String msg = "Timekeeper was unable to connect to Timekeeper Server.\n" + "located at " + jwsHost + ".\n"
                + "Please notify your system administrator.";
            UIUtils.showMsg(msg, "Timekeeper");
            System.exit(0);
        }
        // The login must succeed and yield an employee for the chosen company, or the application
        // exits with status 0.
        if (changeRemoteUser() == false) {
            System.exit(0);
        }
        if (loggedInEmployee == null) {
            System.exit(0);
        }
    }

    private static void msg(String sMsg) {
        if (debugOn) {
            System.out.println(sMsg);
        }
    }

    /**
     * Error dialog shown regardless of debugOn.
     */
    private static void msg(String sMsg, String sTitle) {
        JOptionPane.showMessageDialog(null, sMsg, sTitle, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Restores the connection mode from the last session. Local mode deletes a leftover lock file
     * and tests the local database, exiting on failure; other modes prompt for connection settings
     * until a working one is given or the user gives up, then require a remote login.
     */
    private static void launchedViaJAR() throws Exception {
        msg("Launching via JAR");
        DatabaseBroker dbBroker = DatabaseBroker.getBroker();
        // Cleared so that setupOffline, changeRemoteUser or the last_company fallback in
        // loadOptions supplies the company.
        m90Database = "";
        // In local mode no login runs, so the employee from the last session stays logged in.
        loggedInEmployee = TimekeeperPreferences.getProperty("last_employee");
        DatabaseMode modeAtLastShutdown = TimekeeperPreferences.getLastConnectionMode();
        msg("Setting Database Mode: " + modeAtLastShutdown);
        dbBroker.setMode(modeAtLastShutdown);
        // A mode of NOT_SET means no connection has been saved yet, so a welcome message is shown
        // before the settings dialog below.
        if (modeAtLastShutdown == DatabaseMode.NOT_SET) {
            String msg = "Welcome to Timekeeper.\n"
                + "Please indicate where your MAS 90 or MAS 200 system is located.\n"
                + "These values may need to be provided by your system administrator.";
            UIUtils.showMsg(msg, "Timekeeper", JOptionPane.INFORMATION_MESSAGE);
        }
        msg("Testing Database Connection");

        if (modeAtLastShutdown == DatabaseMode.MODE_LOCAL) {
            // -----------------------------------------------------------------------------------------------
            // If the app crashed for some reason, there maybe a lck file that needs to be clean if
            // so then the program will not run. Timekeeper uses a database engine in the MAS 90
            // data directory. Therefore the file will not belong to Timekeeper. However, a corrupt
            // database can only occur if you run Timekeeper with your Work Offline option. You should
            // get pass all of this if you are not running in Works Offline mode.
            // -----------------------------------------------------------------------------------------------
            try {
                // -----------------------------------------------------------------------------------------------
                // delete the lck file is one exists
                // -----------------------------------------------------------------------------------------------
                FileUtils.deleteFile(JDBC_HSQLDB_FILE_DATA.substring("jdbc:hsqldb:file:".length()) + ".lck");
            } catch (Exception e) {
            }
        }
        boolean connOK = testDatabaseConnection();
        if (modeAtLastShutdown == DatabaseMode.MODE_LOCAL) {
            if (connOK == false) {
                // A cause message containing "is already in use" is taken as the local database
                // being held by another running copy.
                if (lastException != null && lastException.getCause() != null
                    && lastException.getCause().getMessage().contains("is already in use")) {
                    UIUtils.showMsg("Timekeeper has already been started in offline mode.", "Timekeeper");
                } else {
                    // Answering yes stores NOT_SET as last_connection, so the next launch takes
                    // the welcome path and asks for connection settings.
                    boolean resetConn = UIUtils.showYesNo("An error occured connecting to your Offline Database.\n"
                        + "The database may have been corrupted or deleted from your system.\n"
                        + "The connection can be reset to MAS90 on the next launch of Timekeeper.\n"
                        + "NOTE: If you reset the connection all Offline data will be lost!\n\n"
                        + "Do you wish to reset the connection?", "Timekeeper", JOptionPane.WARNING_MESSAGE, 1);

                    if (resetConn == true) {
                        TimekeeperPreferences.setProperty("last_connection", DatabaseMode.NOT_SET.toString());
                        TimekeeperPreferences.saveProperties();
                    }
                }
                // Either message ends the application with status 1 without a connection.
                System.exit(1);
            }
            // An empty activeEmployee makes loadEmployeeInfo treat the first load as a first pass.
            activeEmployee = "";
            modeOffline = true;
            OfflineBackgroundColor = Color.decode("" + 0xFFEBA6); // lite yellow
        }
        // Covers every non-local mode, including NOT_SET from a first run.
        if (modeAtLastShutdown != DatabaseMode.MODE_LOCAL) {
            if (connOK == false) {
                // For NOT_SET the welcome message has already been shown, so the error text is
                // only shown for a mode that was saved before.
                if (modeAtLastShutdown != DatabaseBroker.DatabaseMode.NOT_SET) {
                    String msg = "Error connecting to the Database.\n"
                        + "Please indicate where your MAS 90 or MAS 200 system is located.\n"
                        + "These values may need to be provided by your system administrator.";
                    UIUtils.showMsg(msg, "Timekeeper");
                }
                // The dialog sets the broker's mode; if it is still NOT_SET afterwards the user
                // gave no usable settings and the application exits.
                PreferencesDialog.showDialog(null, dbBroker);
                if (dbBroker.getMode() == DatabaseBroker.DatabaseMode.NOT_SET) {
                    System.exit(0);
                }
            }
            if (changeRemoteUser() == false) {
                System.exit(0);
            }
            if (loggedInEmployee == null) {
                System.exit(0);
            }
        }
    }

    /**
     * Applies the connection given by -direct or -remote: a non-empty path selects direct mode and
     * wins over an address, a non-empty address selects remote mode, and with neither a local
     * connection is set up from the preferences. Only the remote branch saves properties here; the
     * direct branch's values are written when a later saveProperties call runs, such as the one in
     * loadEmployeeInfo.
     */
    private static void launchedViaMAS90() throws Exception {
        DatabaseBroker dbBroker = DatabaseBroker.getBroker();
        if (m90Path.length() != 0) {
            TimekeeperPreferences.setProperty("last_company", m90Database);
            TimekeeperPreferences.setProperty("direct_url", m90Path);
            TimekeeperPreferences.setProperty("direct_user", "");
            TimekeeperPreferences.setProperty("direct_password", "");
            TimekeeperPreferences.setProperty("last_connection", DatabaseBroker.DatabaseMode.MODE_DIRECT.toString());
            dbBroker.setDirectConnection(m90Path, "", "");
            dbBroker.setMode(DatabaseMode.MODE_DIRECT);
        } else if (m200Address.length() != 0) {
            TimekeeperPreferences.setProperty("last_company", m90Database);
            TimekeeperPreferences.setProperty("remote_url", m200Address);
            TimekeeperPreferences.setProperty("remote_port", m200Port);
            TimekeeperPreferences.setProperty("remote_user", "");
            TimekeeperPreferences.setProperty("remote_password", "");
            TimekeeperPreferences.setProperty("last_connection", DatabaseBroker.DatabaseMode.MODE_REMOTE.toString());
            // A non-numeric -port value throws NumberFormatException here, which doSetup reports.
            dbBroker.setRemoteConnection(m200Address, Integer.parseInt(m200Port), "", "");
            dbBroker.setMode(DatabaseMode.MODE_REMOTE);
            TimekeeperPreferences.saveProperties();
        } else {
            // -h clears HSQL_USE_INTERNAL and selects the out-of-process server instead of the
            // file database.
            if (HSQL_USE_INTERNAL) {
                dbBroker.setLocalConnection(JDBC_HSQLDB_FILE_DATA, JDBC_HSQL_USER, JDBC_HSQL_PASSWORD);
            } else {
                dbBroker.setLocalConnection(JDBC_HSQLDB_HSQL_LOCALHOST, JDBC_HSQL_USER, JDBC_HSQL_PASSWORD);
            }
            m90Database = TimekeeperPreferences.getProperty("last_company");
            activeEmployee = TimekeeperPreferences.getProperty("last_employee");
        }
    }

    /*
     * Utility method used to validate database connection information. True is returned if the connection is able to
     * execute a test query false otherwise.
     * 
     * @return true if the currently set connection information is able to execute a test query false otherwise.
     */
    public static boolean testDatabaseConnection() {
        // Re-applies the saved connection settings for the current mode from preferences, then
        // checks that MAS_SYSTEM holds a SY_COMPANY table. What gets tested is what is stored in
        // preferences, not whatever was last passed to the broker. A bad port number or a failed
        // connection is caught, recorded in lastException and reported as false.
        boolean result = false;
        DatabaseBroker dbBroker = DatabaseBroker.getBroker();
        if (dbBroker.getMode() == DatabaseMode.NOT_SET) {
            return false;
        }
        try {
            if (dbBroker.getMode() == DatabaseMode.MODE_DIRECT)
                dbBroker.setDirectConnection(TimekeeperPreferences.getProperty("direct_url"),
                    TimekeeperPreferences.getProperty("direct_user"), TimekeeperPreferences.getProperty("direct_password"));
            if (dbBroker.getMode() == DatabaseMode.MODE_REMOTE)
                dbBroker.setRemoteConnection(TimekeeperPreferences.getProperty("remote_url"),
                Integer.parseInt(TimekeeperPreferences.getProperty("remote_port")),
                TimekeeperPreferences.getProperty("remote_user"), TimekeeperPreferences.getProperty("remote_password"));
            if (dbBroker.getMode() == DatabaseMode.MODE_INTERNET) {
                dbBroker.setInternetConnection(TimekeeperPreferences.getProperty("internet_url"),
                    Integer.parseInt(TimekeeperPreferences.getProperty("internet_port")),
                    TimekeeperPreferences.getProperty("internet_user"),
                    TimekeeperPreferences.getProperty("internet_password"));
            }
            if (dbBroker.getMode() == DatabaseMode.MODE_LOCAL)
                dbBroker.setLocalConnection(TimekeeperPreferences.getProperty("local_url"),
                    TimekeeperPreferences.getProperty("local_user"),
                    TimekeeperPreferences.getProperty("local_password"));
            // Cleared before the query so that lastException describes only this attempt; a throw
            // from tableExists sets it again in the catch.
            lastException = null;
            result = dbBroker.tableExists("MAS_SYSTEM", "SY_COMPANY");
        } catch (Exception e) {
            lastException = e;
        }
        return result;
    } // End of testDatabaseConnection

    /**
     * Loads the company's TK_Options row and derives the posting flags, rate source lists, posting
     * status lists, memo setting, price and quantity precision, format masks and holidays from it
     * and from related module records. It then checks the stored data version. m90Database falls
     * back to the last_company preference when null or empty.
     */
    public static void loadOptions() throws DatabaseException, ParseException {
        com.galrotec.db.Entity tempEntity;
        DatabaseBroker dbBroker = DatabaseBroker.getBroker();
        if (m90Database == null || m90Database.length() == 0) {
            m90Database = TimekeeperPreferences.getProperty("last_company");
        }
        dbBroker.setDatabase(m90Database);
        tempEntity = dbBroker.newEntity("TK_Options");
        tempEntity.setColumnData("ModuleCode", "T/K");
        tkOptions = dbBroker.findByExample(tempEntity);
        tkOptions.getColumnData("TimeEntryFormat");
        postToAR = tkOptions.getColumnData("PostToAR").equals("Y");
        postToSO = tkOptions.getColumnData("PostToSO").equals("Y");
        postToJC = tkOptions.getColumnData("PostToJC").equals("Y");
        postToTB = tkOptions.getColumnData("PostToTB").equals("Y");
        postToT2 = tkOptions.getColumnData("PostToT2").equals("Y");
        postToPR = tkOptions.getColumnData("PostToPR").equals("Y");
        projectRequired = tkOptions.getColumnData("RequireProject").equals("Y");
        requireApproval = tkOptions.getColumnData("ManagementApproval").equals("Y");
        lockApproved = tkOptions.getColumnData("LockApprovedWIP").equals("Y");
        allowHold = tkOptions.getColumnData("AllowOnHoldWIP").equals("Y");
        billingRateSource = tkOptions.getColumnData("BillingRateSource");
        // Worked cases: no flags give "Activity|Project|Customer|Employee|" with "APCE"; AR alone
        // gives "Activity|Project|Customer|Division|Employee|Application|" with "APCDEX"; TB alone
        // gives "Activity|Project|Customer|Employee|Application|" with "APCEX".
        timeRateSource = "Activity|Project|Customer|Employee|";
        timeRateSourceTrans = "APCE";
        if (postToAR || postToSO || postToJC || postToT2) {
            timeRateSource = "Activity|Project|Customer|Division|Employee|";
            timeRateSourceTrans = "APCDE";
        }

        expenseRateSource = "Activity|";
        expenseRateSourceTrans = "A";
        if (postToAR || postToSO || postToJC || postToTB || postToT2) {
            timeRateSource += "Application|";
            timeRateSourceTrans += "X";
            expenseRateSource += "Application|";
            expenseRateSourceTrans += "X";
        }
        postingStatusEntries = "Open|";
        postingStatusTrans = "O";
        // Hold is offered only when on-hold WIP is allowed, giving "Open|Hold|" with codes "OH".
        if (tkOptions.getColumnData("AllowOnHoldWIP").equals("Y")) {
            postingStatusEntries = "Open|Hold|";
            postingStatusTrans = "OH";
        }
        // If a date fails to parse, the rest of this block is skipped, so the earlier posting
        // cycle values and warnOutOfPeriod stay as they were.
        try {
            postingCycleStart = m90DateFormat.parse(tkOptions.getColumnData("PostingCycleStartDate"));
            postingCycleEnd = m90DateFormat.parse(tkOptions.getColumnData("PostingCycleEndDate"));
            warnOutOfPeriod = tkOptions.getColumnData("WarnOutOfPeriod").equals("Y");
        } catch (Exception e) {
        }

        allowMemos = false;
        if (postToAR || postToSO) {
            dbBroker.setDatabase(Timekeeper.m90Database);
            // The memo setting is looked up only when that table exists in the company; a missing
            // row leaves allowMemos false.
            if (dbBroker.tableExists(Timekeeper.m90Database, "GL_CompanyMemoManagerSettings")) {
                tempEntity = dbBroker.newEntity("GL_CompanyMemoManagerSettings");
                tempEntity.setColumnData("ModuleCode", "A/R");
                tempEntity.setColumnData("MemoType", "01");
                tempEntity.setColumnData("Role", "0000000001");
                tempEntity.setColumnData("MemoFunction", "TK_ENTRY_UI");
                tempEntity = dbBroker.findByExample(tempEntity);
                if (tempEntity != null) {
                    allowMemos = !tempEntity.getColumnData("MemoOption").equals("N");
                }
            }
        }

        // Later blocks override earlier ones: the default is 3 and 3, TB or T2 gives 3 and 2, SO
        // reads CI_Options, and JC without AR or SO starts from 3 and 2 and then reads the JC
        // module record. Read failures in the last two are ignored and keep the values set before
        // them.
        precisionPrice = 3;
        precisionQty = 3;
        if (postToTB || postToT2) {
            precisionPrice = 3;
            precisionQty = 2;
        }
        if (postToSO) {
            try {
                dbBroker.setDatabase(Timekeeper.m90Database);
                com.galrotec.db.Entity CI_options = dbBroker.newEntity("CI_Options");
                CI_options.setColumnData("ModuleCode", "C/I");
                CI_options = dbBroker.findByExample(CI_options);
                if (CI_options != null) {
                    precisionPrice = Integer.parseInt(CI_options.getColumnData("NumberOfDecimalPlacesInPrice"));
                    precisionQty = Integer.parseInt(CI_options.getColumnData("NumberOfDecimalPlacesInQty"));
                }
            } catch (Exception e) {
            }
        }
        if (postToJC && !postToAR && !postToSO) {
            precisionPrice = 3;
            precisionQty = 2;
            try {
                dbBroker.setDatabase(Timekeeper.m90Database);
                // substring(4) drops the "MAS_" prefix, e.g. "MAS_ABC" gives "ABC", which names
                // both the JC table and its key.
                String company = Timekeeper.m90Database.substring(4).toUpperCase();
                com.galrotec.db.Entity jco = dbBroker.newEntity("JC0" + company + ".SOA");
                jco.setColumnData(1, "J/C" + company);
                jco = dbBroker.findByExample(jco);
                if (jco != null) {
                    String im0Record = jco.getColumnData(2);
                    // The digits at offsets 17 and 19 of the record's second column are taken as
                    // the price and quantity precision.
                    precisionPrice = Integer.parseInt(im0Record.substring(17, 18));
                    precisionQty = Integer.parseInt(im0Record.substring(19, 20));
                }
            } catch (Exception e) {
            }
        }

        // ".0000" has five characters, so precisionQty may range from 0 to 4: 2 gives
        // "-###,###,##0.00", 0 gives "-###,###,##0".
        unitsFormatMask = "-###,###,##0" + (precisionQty > 0 ? ".0000".substring(0, 1 + precisionQty) : "");
        // The pattern has 14 characters, so precisionPrice may range from 0 to 4: 3 gives
        // "#,###,##0.000".
        rateFormatMask = "#,###,##0.0000".substring(0, 10 + precisionPrice);

        // TB and then T2 settings override the memo flag from the A/R settings; an "N" at offset 8
        // (TB) or 9 (T2) of the record's second column turns memos off.
        if (postToTB) {
            dbBroker.setDatabase(Timekeeper.m90Database);
            tempEntity = dbBroker.newEntity("TB0" + Timekeeper.m90Database.substring(4) + ".SOA");
            tempEntity.setColumnData(1, "T/B" + Timekeeper.m90Database.substring(4) + "9");
            tempEntity = dbBroker.findByExample(tempEntity);
            if (tempEntity != null) {
                allowMemos = !(tempEntity.getColumnData(2).substring(8, 9).equals("N"));
            }
        }
        if (postToT2) {
            dbBroker.setDatabase(Timekeeper.m90Database);
            tempEntity = dbBroker.newEntity("T20" + Timekeeper.m90Database.substring(4) + ".SOA");
            tempEntity.setColumnData(1, "T/2" + Timekeeper.m90Database.substring(4) + "9");
            tempEntity = dbBroker.findByExample(tempEntity);
            if (tempEntity != null) {
                allowMemos = !(tempEntity.getColumnData(2).substring(9, 10).equals("N"));
            }
        }
        dbBroker.setDatabase(Timekeeper.m90Database);

        // A holiday date that fails to parse throws ParseException out of loadOptions.
        Vector<com.galrotec.db.Entity> temp = dbBroker.queryAll("TK_Holiday");

        holidays = new Hashtable<Long, String>();
        for (com.galrotec.db.Entity holiday : temp) {
            Long holidayDate = m90DateFormat.parse(holiday.getColumnData("Date")).getTime();
            String desc = holiday.getColumnData("Description");
            holidays.put(holidayDate, desc);
        }

        try {
            // A missing or non-numeric DataVersion falls back to 0.0.
            dataLevel = Double.valueOf(tkOptions.getColumnData("DataVersion"));
        } catch (Exception e) {
            dataLevel = 0.0;
        }
        // The stored data version must equal moduleLevel exactly. A missing or unparseable
        // DataVersion becomes 0.0 above, so it always fails this check and ends the
        // application through exit().
        if (dataLevel != moduleLevel) {
            UIUtils
                .showMsg(
                    "Timekeeper data levels are out of sync. Expected " + decimalFormat.format(moduleLevel)
                        + ", but data level is " + decimalFormat.format(dataLevel), "Timekeeper");
            exit(0);
        }
    } // End of loadOptions

    /*
     * This method loads all necessary employee information for the logged in employee and any other employees
     * authorized by him/her.
     */
    public static void loadEmployeeInfo() throws DatabaseException {
        // Loads the logged-in employee's row, sets managementUser, the time mask and the language,
        // builds myEmployees on a first pass, loads the active employee's row and saves the
        // logged-in employee as last_employee. Depends on m90Database and precisionQty from
        // loadOptions.
        DatabaseBroker dbBroker = DatabaseBroker.getBroker();
        dbBroker.setDatabase(Timekeeper.m90Database);
        com.galrotec.db.Entity tempEntity = dbBroker.newEntity("TK_Employee");
        tempEntity.setColumnData("EmployeeCode", loggedInEmployee);
        loggedInEmployeeOptions = dbBroker.findByExample(tempEntity);
        if (loggedInEmployeeOptions.getColumnData("DepartmentManager").equals("Y")
            || loggedInEmployeeOptions.getColumnData("CorporateAdministrator").equals("Y")) {
            managementUser = true;
        }
        // e.g. precisionQty 2 gives "-#0.00"; the "C" entry format replaces it with the clock mask
        // "-00:00".
        timeFormatMask = "-#0" + (precisionQty > 0 ? ".0000".substring(0, 1 + precisionQty) : "");
        if (loggedInEmployeeOptions.getColumnData("TimeEntryFormat").equals("C")) {
            timeFormatMask = "-00:00";
        }
        String tmpLang = loggedInEmployeeOptions.getColumnData("Language");
        // An empty or null language keeps the current employeeLanguage.
        if (tmpLang != null && tmpLang.length() > 0) {
            employeeLanguage = tmpLang;
        }
        // First pass also happens after setCompany or changeRemoteUser, both of which clear
        // activeEmployee.
        if (activeEmployee.length() == 0) { // first time thru
            myEmployees = null;
            if (managementUser) {
                try {
                    dbBroker.setDatabase(Timekeeper.m90Database);
                    // Active employees only, limited to the manager's own department unless the
                    // user is a corporate administrator.
                    com.galrotec.db.Criteria c = dbBroker.newCriteria("TK_Employee");
                    c.setIndex("kPrimary");
                    c.addEqualTo("Status", "A");
                    if (!loggedInEmployeeOptions.getColumnData("CorporateAdministrator").equals("Y")) {
                        c.addEqualTo("DepartmentCode", loggedInEmployeeOptions.getColumnData("DepartmentCode"));
                    }
                    Vector<com.galrotec.db.Entity> temp = dbBroker.queryByCriteria(c);
                    myEmployees = temp.listIterator();
                    // Advances the iterator until it has just passed the logged-in employee, so
                    // the move methods step away from that row; if no row matches, the iterator
                    // ends up at the end of the list.
                    while (myEmployees.hasNext() && !myEmployees.next().getColumnData("EmployeeCode")
                        .equalsIgnoreCase(Timekeeper.loggedInEmployee)) {
                    }
                } catch (Exception e) {
                }
            }
            activeEmployee = loggedInEmployee;
        }
        // Reuses the same example entity with the active employee's code to load that employee's
        // row.
        tempEntity.setColumnData("EmployeeCode", activeEmployee);
        activeEmployeeOptions = dbBroker.findByExample(tempEntity);
        TimekeeperPreferences.setProperty("last_employee", loggedInEmployee);
        TimekeeperPreferences.saveProperties();
    } // End of loadEmployeeInfo

    /*
     * This method moves the active employee to the previous employee in the list of authorized employees.
     */
    public static void movePrevEmployee() {
        try {
            String newEmpl = myEmployees.previous().getColumnData("EmployeeCode");
            if (newEmpl.equalsIgnoreCase(activeEmployee)) {
                newEmpl = myEmployees.previous().getColumnData("EmployeeCode");
            }
            activeEmployee = newEmpl;
            loadEmployeeInfo();
        } catch (Exception e) {
        }
    } // End of movePrevEmployee

    /*
     * This method moves the active employee to the next employee in the list of authorized employees.
     */
    public static void moveNextEmployee() {
        try {
            String newEmpl = myEmployees.next().getColumnData("EmployeeCode");
            if (newEmpl.equalsIgnoreCase(activeEmployee)) {
                newEmpl = myEmployees.next().getColumnData("EmployeeCode");
            }
            activeEmployee = newEmpl;
            loadEmployeeInfo();
        } catch (Exception e) {
        }
    } // End of moveNextEmployee

    /*
     * This method attempts to create a database connection to the Local data file for disconnected computing.
     */
    public static void connectToLocal() throws DatabaseException {
        DatabaseBroker dbBroker = DatabaseBroker.getBroker();
        String database = dbBroker.getDatabase();
        if (HSQL_USE_INTERNAL == false)
            dbBroker.setLocalConnection(JDBC_HSQLDB_HSQL_LOCALHOST, JDBC_HSQL_USER, JDBC_HSQL_PASSWORD);
        else
            dbBroker.setLocalConnection(JDBC_HSQLDB_FILE_DATA, JDBC_HSQL_USER, JDBC_HSQL_PASSWORD);
        dbBroker.setDatabase(database);
    } // End of connectToLocal

    /*
     * This method synchronizes and then switches between network mode and disconnected mode.
     */
    public static boolean changeOnlineMode(TimekeeperUI tkui, DatabaseBroker dbBroker) {
        DatabaseMode preSyncMode = dbBroker.getMode();
        DatabaseBroker.DatabaseMode syncMode = TimekeeperPreferences.getSyncMode();
        if (modeOffline == false) {
            TimekeeperPreferences.setProperty("sync_mode", TimekeeperPreferences.getLastConnectionMode().toString());
        }
        if (manualSynchronize(tkui, dbBroker)) {
            if (preSyncMode == DatabaseMode.MODE_LOCAL) {
                modeOffline = false;
                dbBroker.setMode(syncMode);
                TimekeeperPreferences.setProperty("last_connection", syncMode.toString());
            } else {
                // setup offline mode
                modeOffline = true;
                dbBroker.setMode(DatabaseMode.MODE_LOCAL);
                TimekeeperPreferences.setProperty("last_connection", DatabaseMode.MODE_LOCAL.toString());
            }
            TimekeeperPreferences.saveProperties();
            return true;
        }
        return false;
    } // End of changeOnlineMode

    /*
     * This method synchronizes the local data with the network database and restores the previous mode.
     */
    public static boolean manualSynchronize(TimekeeperUI tkui, DatabaseBroker dbBroker) {
        boolean result = false;
        DatabaseMode preSyncMode = dbBroker.getMode();
        DatabaseBroker.DatabaseMode syncMode = TimekeeperPreferences.getSyncMode();
        dbBroker.setMode(syncMode);
        if (syncMode == DatabaseMode.NOT_SET) {
            UIUtils.showMsg("Please indicate where your MAS 90 or MAS 200 system is located.", "Timekeeper",
                JOptionPane.INFORMATION_MESSAGE);
        }
        if (!testDatabaseConnection()) {
            if (syncMode != DatabaseMode.NOT_SET) {
                String msg = "Error connecting to the Database.\n"
                    + "Please indicate where your MAS 90 or MAS 200 system is located.\n"
                    + "These values may need to be provided by your system administrator.";
                UIUtils.showMsg(msg, "Timekeeper");
            }
            if (PreferencesDialog.showDialog(null, dbBroker) == false) {
                dbBroker.setMode(preSyncMode);
                UIUtils.showMsg("Synch has been cancelled.", "Timekeeper", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        result = SyncDialog.executeSync(tkui, dbBroker);
        dbBroker.setMode(preSyncMode);
        return result;
    }

    /**
     * Makes sure a remote device is chosen, shows the login dialog and acts on the result. A
     * "*SETUP*" error opens the settings and retries the whole login; an invalid device clears the
     * device ID, lets the user pick one and exits. On success it stores the user and company maps,
     * picks a company and loads its employee. Any exception is shown and reported as false.
     */
    public static boolean changeRemoteUser() {
        try {
            DatabaseBroker dbBroker = DatabaseBroker.getBroker();
            msg("Logging in as Remote User");
            if (restrictedJNLP == false) {
                remoteDeviceID = TimekeeperPreferences.getProperty("remote_device_id");
                // JNLP launches skip the device prompt even when no device ID is stored.
                if (launchedViaJNLP == false && (remoteDeviceID == null || remoteDeviceID.length() == 0)) {
                    UIUtils
                        .showMsg(
                            "This workstation has yet to be associated with a Remote Device.\n"
                                + "Please select the Remote Device that has been set up for this workstation.",
                            "Timekeeper", JOptionPane.INFORMATION_MESSAGE);
                    if (!RemoteDeviceDialog.showDialog(null, dbBroker)) {
                        // exit saves preferences before ending with status 1.
                        exit(1);
                    }
                    remoteDeviceID = TimekeeperPreferences.getProperty("remote_device_id");
                }
            }
            TimekeeperLoginService svc = new TimekeeperLoginService(dbBroker.getDBURL(), dbBroker.getMode());
            JXLoginPanel jxlp = new JXLoginPanel(svc);
            svc.setJXLoginPanel(jxlp);
            jxlp.setBannerText("Timekeeper " + decimalFormat.format(moduleLevel));
            jxlp.setMessage("Please enter your Remote User Login information");
            JXLoginPanel.Status status = JXLoginPanel.showLoginDialog(null, jxlp);
            // Upper-casing lets the checks below match the error text in any letter case.
            String msg = jxlp.getErrorMessage().toUpperCase();
            if (msg.indexOf("*SETUP*") != -1) {
                PreferencesDialog.showDialog(null, dbBroker);
                if (dbBroker.getMode() == DatabaseBroker.DatabaseMode.NOT_SET) {
                    System.exit(0);
                }
                // Each "*SETUP*" answer repeats the whole login after the settings dialog.
                return Timekeeper.changeRemoteUser();
            } else if (status != JXLoginPanel.Status.SUCCEEDED) {
                if (msg.indexOf("REMOTE DEVICE") != -1) {
                    TimekeeperPreferences.setProperty("remote_device_id", "");
                    UIUtils
                        .showMsg(
                            "This workstation has an invalid Remote Device ID.\n"
                                + "Please select the correct Remote Device and login again.", "Timekeeper",
                            JOptionPane.INFORMATION_MESSAGE);
                    RemoteDeviceDialog.showDialog(null, dbBroker);
                    // After the device is chosen again the application ends, so the new device
                    // takes effect on the next start.
                    exit(0);
                }
                return false;
            } else {
                remoteUserID = jxlp.getUserName();
                TimekeeperPreferences.setProperty("last_remoteuser", remoteUserID);
                validCompanyMap = svc.getValidCompanyMap();
                companyEmployeeMap = svc.getCompanyEmployeeMap();
                // A failure to load the default company's employee clears m90Database so the
                // company chooser below is shown.
                if (defaultCompany != null) {
                    try {
                        m90Database = "MAS_" + defaultCompany;
                        loggedInEmployee = companyEmployeeMap.get(defaultCompany);
                        activeEmployee = "";
                        TimekeeperPreferences.setProperty("last_company", m90Database);
                        loadEmployeeInfo();
                    } catch (DatabaseException e) {
                        m90Database = null;
                    }
                }
                // The company must be "MAS_" plus a three-character code known to validCompanyMap:
                // "MAS_ABC" with key "ABC" passes, while null, "MAS_AB" or an unknown code opens
                // the company chooser.
                if ((m90Database == null) || (m90Database.length() != 7)
                    || !validCompanyMap.containsKey(m90Database.substring(4))) {
                    if (changeCompany(null) == false) {
                        return false;
                    }
                }
                // Takes the employee for the company now selected, whether remembered, defaulted
                // or chosen in the dialog.
                loggedInEmployee = companyEmployeeMap.get(m90Database.substring(4));
                activeEmployee = "";
                loadEmployeeInfo();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            JXErrorPane.showDialog(null, new ErrorInfo("Application Error", e.toString(), null, null, e, Level.SEVERE, null));
        }
        return false;
    }

    public static boolean changeCompany(Frame frame) {
        String newCompany = ChangeCompanyDialog.getCompany(frame);
        String oldCompany = m90Database;
        // Returns false when the dialog is cancelled or the current company is chosen again. In
        // changeRemoteUser that false ends the login. A company that fails to load is reported and
        // the one before is loaded again; the result then tells whether that worked.
        if (newCompany != null && !("MAS_" + newCompany).equals(Timekeeper.m90Database)) {
            if (setCompany(newCompany)) {
                return true;
            }
            UIUtils.showMsg("The options or the employee of company " + newCompany + " could not be loaded.", "Timekeeper");
            // "MAS_ABC" gives back the code "ABC" for reloading the previous company.
            return oldCompany != null && oldCompany.length() == 7 && setCompany(oldCompany.substring(4));
        }
        return false;
    }

    /**
     * Sets the company statics before loading, so after a failure they hold the new company's
     * values until changeCompany loads the old one again. Returns false after printing the stack
     * trace if loading fails. loadOptions can still end the application on a data level mismatch.
     */
    public static boolean setCompany(String newCompany) {
        m90Database = "MAS_" + newCompany;
        // null when the remote user has no employee in that company.
        loggedInEmployee = companyEmployeeMap.get(newCompany);
        activeEmployee = "";
        TimekeeperPreferences.setProperty("last_company", m90Database);
        try {
            loadOptions();
            loadEmployeeInfo();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Defines six option sets and takes the first one, in the order server, direct, remote, local,
     * last, help, whose check passes; with none, help is printed and the application exits.
     * -redirect, -h and -debug are accepted in every set and applied afterwards.
     */
    private static void getCommandLineOptions(String[] args) {
        msg("Parsing Command Line Options.");
        Options opt = new Options(args, 1);
        // Server set: -server with optional -port, -path and -bsize values, each after a blank.
        opt.addSet("server", 0).addOption("server").addOption("port", Separator.BLANK, Multiplicity.ZERO_OR_ONE).addOption(
            "path", Separator.BLANK, Multiplicity.ZERO_OR_ONE).addOption("bsize", Separator.BLANK, Multiplicity.ZERO_OR_ONE);
        opt.addSet("direct", 0).addOption("direct").addOption("path", Separator.BLANK, Multiplicity.ZERO_OR_ONE).addOption(
            "db", Separator.BLANK, Multiplicity.ZERO_OR_ONE).addOption("emp", Separator.BLANK, Multiplicity.ZERO_OR_ONE).addOption(
            "entryid", Separator.BLANK, Multiplicity.ZERO_OR_ONE);
        opt.addSet("remote", 0).addOption("remote").addOption("url", Separator.BLANK, Multiplicity.ZERO_OR_ONE).addOption(
            "port", Separator.BLANK, Multiplicity.ZERO_OR_ONE).addOption("db", Separator.BLANK, Multiplicity.ZERO_OR_ONE).addOption(
            "emp", Separator.BLANK, Multiplicity.ZERO_OR_ONE).addOption("entryid", Separator.BLANK, Multiplicity.ZERO_OR_ONE);
        opt.addSet("local", 0).addOption("local");
        opt.addSet("last", 0).addOption("last");
        opt.addSet("help", 0).addOption("help");
        opt.addOptionAllSets("redirect", Multiplicity.ZERO_OR_ONE);
        opt.addOptionAllSets("h", Multiplicity.ZERO_OR_ONE);
        opt.addOptionAllSets("debug", Multiplicity.ZERO_OR_ONE);
        OptionSet selectedSet = null;
        if (opt.check("server", false, false)) {
            selectedSet = opt.getSet("server");
            // serverArgs[2] stays null when -bsize is absent.
            serverArgs = new String[3];
            serverArgs[0] = selectedSet.getOption("port").getResultValue(0);
            serverArgs[1] = selectedSet.getOption("path").getResultValue(0);
            if (selectedSet.isSet("bsize"))
                serverArgs[2] = selectedSet.getOption("bsize").getResultValue(0);
            launchServer = true;
            return;
        } else if (opt.check("direct", false, false)) {
            // Direct mode needs JVKIO support; without it the message goes to a dialog or, when
            // headless, to the console, and the application exits.
            if (DatabaseBroker.isJvkioSupported() == false) {
                String os = System.getProperty("os.name");
                String smsg = "This connection mode is not supported on " + os + "." + "\nPlease restart "
                    + "with a LOCAL or REMOTE connection mode.";
                if (GraphicsEnvironment.isHeadless() == false) {
                    JOptionPane.showMessageDialog(null, smsg, "Timekeeper", JOptionPane.ERROR_MESSAGE);
                } else {
                    System.out.println(smsg);
                }
                System.exit(0);
            }
            selectedSet = opt.getSet("direct");
            m90Path = selectedSet.getOption("path").getResultValue(0);
            // The database and employee codes are upper-cased so they match the stored upper-case
            // names.
            m90Database = selectedSet.getOption("db").getResultValue(0).toUpperCase();
            loggedInEmployee = selectedSet.getOption("emp").getResultValue(0).toUpperCase();
            if (selectedSet.isSet("entryid"))
                editEntryID = selectedSet.getOption("entryid").getResultValue(0);
        } else if (opt.check("remote", false, false)) {
            selectedSet = opt.getSet("remote");
            m200Address = selectedSet.getOption("url").getResultValue(0);
            m200Port = selectedSet.getOption("port").getResultValue(0);
            m90Database = selectedSet.getOption("db").getResultValue(0).toUpperCase();
            loggedInEmployee = selectedSet.getOption("emp").getResultValue(0).toUpperCase();
            if (selectedSet.isSet("entryid"))
                editEntryID = selectedSet.getOption("entryid").getResultValue(0);
        } else if (opt.check("local", false, false)) {
            System.out.println("LOCAL Startup via command line not implemented yet!");
            System.exit(0);
        } else if (opt.check("last", false, false)) {
            selectedSet = opt.getSet("last");
            // Sets launchedViaJAR, so doSetup restores the connection mode saved at the last
            // shutdown.
            launchedViaJAR = true;
        } else if (opt.check("help", false, false)) {
            printHelp();
            System.exit(0);
        } else {
            printHelp();
            System.exit(0);
        }
        // Only the local and help branches leave selectedSet null, and both exit before reaching
        // here.
        if (selectedSet != null) {
            if (selectedSet.isSet("debug")) {
                debugMode = true;
            }
            if (selectedSet.isSet("redirect")) {
                try {
                    // Standard error is redirected first, so a failure to redirect standard output
                    // is still printed on the original console. A PrintStream on a File creates
                    // the file or truncates an existing one.
                    File stderr = new File("./stderr.txt");
                    System.setErr(new PrintStream(stderr));
                } catch (Exception e) {
                    System.out.println("Standard error could not be redirected.");
                }
                try {
                    File stdout = new File("./stdout.txt");
                    System.setOut(new PrintStream(stdout));
                } catch (Exception e) {
                    System.out.println("Standard out could not be redirected.");
                }
            }
            if (selectedSet.isSet("h")) {
                HSQL_USE_INTERNAL = false;
            }
        }
    }

    private static void printHelp() {
        // Builds the usage text together with the OS name and whether JVKIO is supported on this
        // machine.
        String os = System.getProperty("os.name");
        String supportedString = DatabaseBroker.isJvkioSupported() ? "supported" : "not supported";
        String help = "Usage: java -jar Timekeeper.jar [-last | -local | -help ] [-redirect] [-h] \n"
            + "Timekeeper supports options for manually connecting from the command line.\n\n"
            + "-last\tUses the connection mode at the time Timekeeper was last used. If no connection\n"
            + "\twas previously made, then a dialog asking for database location and login information\n"
            + "\twill be presented. This is also the mode used if no switch is specified.\n\n"
            + "-local\n"
            + "\tUses the local database upon startup. If Timekeeper has never run on this machine,\n"
            + "\tthis setting may not be used.\n\n"
            + "-help\n"
            + "\tPrints this message.\n\n"
            + "The following switches are to be used to aid in troubleshooting installations:\n\n"
            + "-redirect\n"
            + "\tRedirects stderr and stdout to ./stderr.txt and ./stdout.txt respectively. This switch\n"
            + "should only be used under the direction of a support representative.\n\n"
            + "-h\n"
            + "\tUse an out-of-process local hsqldb running on this machine. This switch\n"
            + "\tshould only be used under the direction of a support representative.\n\n" + "Timekeeper is running on "
            + os + ". JVK is " + supportedString + " on this machine.\n";
        System.out.println(help);
    }

    /*
     * Main method serves as the "starting point" for the application. Reads command line args, displays the splash
     * screen, performs app setup, and displays the TimekeeperUI.
     */
    public static void main(String[] args) throws Exception {
        // Runs in order: version check, platform and JNLP detection, JVKIO set-up, option parsing,
        // then either the server or splash, doSetup and launch.
        UIUtils.ApplicationName = "Timekeeper";
        System.out.println("Launching Timekeeper...");
        String javaVersion = System.getProperty("java.version");
        // At most the first three characters are compared as text. "1.4.2" gives "1.4", which is
        // below "1.5" and exits, while "1.6.0" and "17" pass.
        if (javaVersion.substring(0, Math.min(3, javaVersion.length())).compareTo("1.5") < 0) {
            String msg = "Timekeeper requires java 1.5 or greater.\n"
                + "Please go to the following link for the latest version.\n" + "\n"
                + "www.vendor-site.example/downloads/\n" + "\n";
            System.out.println(msg);
            UIUtils.showMsg(msg);
            System.exit(1);
        }
        isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
        isMacOS = System.getProperty("os.name").toLowerCase().contains("mac os");
        // The BasicService lookup succeeds only under a JNLP launcher; UnavailableServiceException
        // leaves launchedViaJNLP false.
        try {
            ServiceManager.lookup("javax.jnlp.BasicService");
            launchedViaJNLP = true;
        } catch (UnavailableServiceException e) {
        }
        System.out.println("Initializing Database.");
        // JVKIO support is initialised only outside JNLP, and registration below runs only when
        // support is present.
        if (launchedViaJNLP == false) {
            DatabaseBroker.initJvkioSupport();
        }
        if (DatabaseBroker.isJvkioSupported()) {
            Jvkio32.pvkRegister("JVKIO-LICENSE-PLACEHOLDER", 0);
        }
        // No arguments behave like -last, so a plain start restores the last connection mode.
        if (args.length == 0) {
            args = new String[1];
            args[0] = "-last";
        }
        getCommandLineOptions(args);
        if (launchServer) {
            System.out.println("Launching as Server.");
            TimekeeperServer.main(serverArgs);
            return;
        }
        // -last shows the splash only on Windows or Mac; the direct and remote paths show the
        // second splash image on every platform.
        if (launchedViaJAR && (isWindows || isMacOS)) {
            Image splashImage = Toolkit.getDefaultToolkit().getImage(
                Timekeeper.class.getClassLoader().getResource("images/splash.png"));
            splashOwner = SplashWindow.splash(splashImage);
        }
        if (!launchedViaJAR) {
            Image splashImage = Toolkit.getDefaultToolkit().getImage(
                Timekeeper.class.getClassLoader().getResource("images/splash2.png"));
            splashOwner = SplashWindow.splash(splashImage);
        }
        // doSetup runs on the main thread, including its dialogs, before launch is queued on the
        // event thread.
        doSetup();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    launch();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    } // End of Main

    /**
     * Saves preferences before ending the JVM; a RuntimeException while saving is ignored so the
     * exit still happens.
     */
    public static void exit(int exitValue) {
        try {
            TimekeeperPreferences.saveProperties();
        } catch (RuntimeException e) {
        }
        System.exit(exitValue);
    }
} // End of Timekeeper
