package com.galrotec.db;

import com.galrotec.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Vector;

/**
 * Broker to outside databases.
 * The default constructor is private so that only one instance of {@code DatabaseBroker} can be created.
 */
public class DatabaseBroker {
	/* Connection Mode */
	private DatabaseMode	connmode		= DatabaseMode.NOT_SET;
	/* Local db open operations */
	private HsqlBroker		localBroker;
	/* Remote direct db open operations */
	private JvkBroker		directBroker;
	/* Remote db client operations */
	private JvkBrokerClient	remoteBroker;
	/* Internet db client operations */
	private JvkBrokerClient	internetBroker;

	/* Singleton to force single broker */
	private static DatabaseBroker	_instance		= null;

	/* Windows operations for Jvkio32 */
	private static boolean			jvkioSupported	= false;

	/**
	 * Needs to be private so only one instance of broker is created.
	 * Call {@link #getBroker} to get the instance of the broker.
	 */
	private DatabaseBroker() {}

	/**
	 * Gets the DatabaseBroker instance.
	 * 
	 * @return Initialized DatabaseBroker
	 */
	public static DatabaseBroker getBroker() {
		if (_instance == null) {
			_instance = new DatabaseBroker();
		}
		return _instance;
	}

	/**
	 * Initializes support for Jvkio32 by extracting the required DLLs on Windows.
	 *
	 */
	public static void initJvkioSupport() {
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			try {
				File f1 = new File("pvkio32.dll");
				File f2 = new File("Jvkio32.dll");
				if (!f1.exists()) FileUtils.copyJarFile("pvkio32.dll", "pvkio32.dll");
				if (!f2.exists()) FileUtils.copyJarFile("Jvkio32.dll", "Jvkio32.dll");
				if (f1.exists() && f2.exists()) {
					jvkioSupported = true;
				}
			} catch (Exception e) {
				/* Support stays disabled if the DLLs could not be provided. */
			}
		} else {
			// Elsewhere the pure-Java Jvkio32 stand-in serves the keyed files.
			jvkioSupported = true;
		}
	}
	
	/**
	 * Closes any active connections.
	 * 
	 */
	public void closeConnections() {
		if (localBroker != null) localBroker.closeConnections();
		if (directBroker != null) directBroker.closeConnections();
		if (remoteBroker != null) remoteBroker.closeConnections();
		if (internetBroker != null) internetBroker.closeConnections();
	}
	
	/**
	 * Are operations using Jvkio32 supported on the host OS.
	 *
	 * @return true if supported
	 */
	public static boolean isJvkioSupported(){
		return jvkioSupported;
	}
	
	// Mode of operation
	
	/**
	 * Sets the mode to set the database to {@link DatabaseMode#MODE_LOCAL}, {@link DatabaseMode#MODE_DIRECT},
	 * {@link DatabaseMode#MODE_INTERNET} or {@link DatabaseMode#MODE_REMOTE}.
	 * 
	 * @param newMode
	 *            new mode for how the database connection will be made
	 */
	public void setMode(DatabaseMode newMode) {
		connmode = newMode;
	}

	/**
	 * The current operation mode.
	 * 
	 * @return enumerated value for the mode
	 */
	public DatabaseMode getMode() {
		return connmode;
	}

	/**
	 * Sets the url that the database server will connect to.
	 * 
	 * @param dbURL
	 *            url of the database
	 * @param user
	 *            database user
	 * @param password
	 *            user password
	 */
	public void setLocalConnection(String dbURL, String user, String password) throws DatabaseException {
		this.localBroker = new HsqlBroker(dbURL, user, password);
	}


	/**
	 * Sets the path that the Jvkio32 broker will connect to.
	 * 
	 * @param dbPath
	 *            path to the databases
	 * @param user
	 *            database user
	 * @param password
	 *            user password
	 */
	public void setDirectConnection(String dbPath, String user, String password) {
		this.directBroker = new JvkBroker(dbPath, user, password);
	}

	/**
	 * Sets the url for the Remote DB (LAN) server.
	 * The server information includes the hostname and port number
	 * of the server. The user and password are for the server
	 * database we are using and set the database we are deploying to.
	 * 
	 * @param hostname
	 *            database server name
	 * @param port
	 *            database server port
	 * @param user
	 *            database user
	 * @param password
	 *            user password
	 * @throws Exception
	 *             server login exception
	 */
	public void setRemoteConnection(String hostname, int port, String user, String password) throws Exception {
        this.remoteBroker = new JvkBrokerClient(hostname, port, user, password);
	}

	/**
	 * Sets the url for the Internet DB server.
	 * The server information includes the hostname and port number
	 * of the server. The user and password are for the server
	 * database we are using and set the database we are deploying to.
	 * 
	 * @param hostname
	 *            database server name
	 * @param port
	 *            database server port
	 * @param user
	 *            database user
	 * @param password
	 *            user password
	 * @throws Exception
	 *             server login exception
	 */
	public void setInternetConnection(String hostname, int port, String user, String password) throws Exception {
		this.internetBroker = new JvkBrokerClient(hostname, port, user, password);
	}

	/**
	 * Creates a new empty entity using the metadata of the table from the current broker.
	 * 
	 * @param tableName
	 *            name of the table
	 * @return new entity for the table
	 * @throws DatabaseException
	 *             if no metadata is available for {@code tableName}
	 */
	public Entity newEntity(String tableName) throws DatabaseException {
		MetaData md = getMetaData(tableName);

		return new Entity(md);
	}

	/**
	 * Creates a new criteria using the current broker.
	 * 
	 * @param tableName
	 *            name of the table to which we apply the criteria to
	 * @return criteria for the table
	 * @throws DatabaseException
	 *             If {@code tableName} does not exist
	 */
	public Criteria newCriteria(String tableName) throws DatabaseException {
		return getCurrentBroker().newCriteria(tableName);
	}

	/**
	 * Creates a new criteria using the current broker.
	 * 
	 * @param md
	 *            meta data of the table on which the criteria is based
	 * @return criteria for the table
	 * @throws DatabaseException
	 *             if the metadata is null
	 */
	public Criteria newCriteria(MetaData md) throws DatabaseException {
		return getCurrentBroker().newCriteria(md);
	}

	/**
	 * Gets the table's metadata from the current broker.
	 * 
	 * @param tableName
	 *            name of the table
	 * @return table meta data
	 */
	public MetaData getMetaData(String tableName) throws DatabaseException {
		return getCurrentBroker().getMetaData(tableName);
	}

	/**
	 * Retrieves metadata for a table from the current broker.
	 * 
	 * @param tableName
	 *            the table we want to get data for
	 * @param password
	 *            password used to access the metadata
	 * @return returns the table's metadata
	 * @throws DatabaseException
	 *             if the metadata cannot be retrieved
	 */
	public MetaData retrieveMetaData(String tableName, String password) throws DatabaseException {
		return getCurrentBroker().retrieveMetaData(tableName, password);
	}

	/**
	 * Returns all rows for the {@code tableName}.
	 * For big databases this command may run very slowly.
	 * 
	 * @param tableName
	 *            name of the table
	 * @return entity collection
	 * @throws DatabaseException
	 *             if loadEntities fails
	 */
	public Vector<Entity> queryAll(String tableName) throws DatabaseException {
		return getCurrentBroker().queryAll(tableName);
	}

	/**
	 * Returns up to {@code maxNoRecords} rows for the {@code tableName}.
	 * 
	 * @param tableName
	 *            name of the table
	 * @param maxNoRecords
	 *            limit the number of records the query will return
	 * 
	 * @return entity collection
	 * @throws DatabaseException
	 *             Exception from action to retrieve records.
	 */
	public Vector<Entity> queryAll(String tableName, int maxNoRecords) throws DatabaseException {
		return getCurrentBroker().queryAll(tableName, maxNoRecords);
	}

	/**
	 * Returns all rows that meet the {@code criteria} query.
	 * 
	 * @param criteria
	 *            to apply to this query
	 * @return all entities fulfilling criteria
	 * @throws DatabaseException
	 *             if findEntity fails
	 */
	public Vector<Entity> queryByCriteria(Criteria criteria) throws DatabaseException {
		return getCurrentBroker().queryByCriteria(criteria);
	}

	/**
	 * Returns up to {@code maxNoOfRecords} rows that meet the {@code criteria} query.
	 * 
	 * @param criteria
	 *            to apply to this query
	 * @param maxNoOfRecords
	 *            maximum number of records the query will return
	 * @return records that match the criteria
	 * @throws DatabaseException
	 *             if findEntity fails
	 */
	public Vector<Entity> queryByCriteria(Criteria criteria, int maxNoOfRecords) throws DatabaseException {
		return getCurrentBroker().queryByCriteria(criteria, maxNoOfRecords);
	}

	/**
	 * Returns all rows that meet the {@code example} query.
	 * 
	 * @param example
	 *            Entity to apply to this query
	 * @return all entities fulfilling example
	 * @throws DatabaseException
	 *             if findEntity fails
	 */
	public Vector<Entity> queryByExample(Entity example) throws DatabaseException {
		return getCurrentBroker().queryByExample(example);
	}

	/**
	 * Returns up to {@code maxNoRecords} rows that meet the {@code example} query.
	 * 
	 * @param example
	 *            Entity to apply to this query
	 * @param maxNoRecords
	 *            limit the number of records the query will return
	 * @return up to {@code maxNoRecords} records that match the example
	 * @throws DatabaseException
	 *             if findEntity fails
	 */
	public Vector<Entity> queryByExample(Entity example, int maxNoRecords) throws DatabaseException {
		return getCurrentBroker().queryByExample(example, maxNoRecords);
	}

	/**
	 * Returns an entity corresponding to the specified criteria.
	 * 
	 * @param criteria
	 *            Criteria to apply to this query
	 * @return an entity conforming to the criteria
	 * @throws DatabaseException
	 *             if findEntity fails
	 */
	public Entity findByCriteria(Criteria criteria) throws DatabaseException {
		return getCurrentBroker().findByCriteria(criteria);
	}

	/**
	 * Returns the entity corresponding to the specified example.
	 * 
	 * @param example
	 *            to apply to this search.
	 * @return record that matches the example
	 * @throws DatabaseException
	 *             if findEntity fails
	 */
	public Entity findByExample(Entity example) throws DatabaseException {
		return getCurrentBroker().findByExample(example);
	}

	/**
	 * Delete table entries that are fulfilled by the criteria.
	 * 
	 * @param criteria
	 *            filter for records to be deleted from the table.
	 * 
	 * @return the number of rows deleted
	 * @throws DatabaseException
	 *             Exception from delete action
	 */
	public int deleteByCriteria(Criteria criteria) throws DatabaseException {
		return getCurrentBroker().deleteByCriteria(criteria);
	}

	/**
	 * Delete table entries that are fulfilled by the example.
	 * 
	 * @param example
	 *            to apply to this search and delete.
	 * 
	 * @return the number of rows deleted
	 * @throws DatabaseException
	 *             Exception from delete action
	 */
	public int deleteByExample(Entity example) throws DatabaseException {
		return getCurrentBroker().deleteByExample(example);
	}

	/**
	 * Delete entity represented by the row entry for the entity.
	 * 
	 * @param e
	 *            entity to use to reference the table row we are deleting.
	 * @return the number of rows deleted
	 * @throws DatabaseException
	 *             Exception from delete action
	 */
	public int deleteEntity(Entity e) throws DatabaseException {
		return getCurrentBroker().deleteEntity(e);
	}

	/**
	 * Update or insert entity in the corresponding table database.
	 * 
	 * @param e
	 *            entity to update or insert.
	 * @throws DatabaseException
	 *             Exception from update action
	 */
	public void updateEntity(Entity e) throws DatabaseException {
		getCurrentBroker().updateEntity(e);
	}

	// DatabaseManager extension

	/**
	 * Returns the broker for the current mode.
	 * 
	 * @return broker for the current mode, or null if the mode is not set
	 */
	public AbstractBroker getCurrentBroker() {
		AbstractBroker cBroker = null;
		switch (connmode) {
		case MODE_LOCAL:
			cBroker = localBroker;
			break;
		case MODE_DIRECT:
			cBroker = directBroker;
			break;
		case MODE_REMOTE:
			cBroker = remoteBroker;
			break;
		case MODE_INTERNET:
			cBroker = internetBroker;
			break;
		default:
		}
		return cBroker;
	}

	/**
	 * Return direct database broker.
	 * 
	 * @return broker for direct database
	 */
	public JvkBroker getDirectBroker() {
        return directBroker;
    }
	
	/**
	 * Return local database broker.
	 * 
	 * @return broker for local database
	 */
	public HsqlBroker getLocalBroker() {
        return localBroker;
    }
	
	/**
	 * Return remote database broker.
	 * 
	 * @return broker for remote database
	 */
	public JvkBrokerClient getRemoteBroker() {
		return remoteBroker;
	}
	
	/**
	 * Return Internet remote database broker.
	 * 
	 * @return broker for Internet database.
	 */
	public JvkBrokerClient getInternetBroker() {
		return internetBroker;
	}

	/**
	 * @return the dbUser
	 */
	public String getDBUser() {
		return getCurrentBroker().getDBUser();
	}

	/**
	 * @param dbUser
	 *            the dbUser to set
	 */
	public void setDBUser(String dbUser) {
		getCurrentBroker().setDBUser(dbUser);
	}

	/**
	 * @return the dbPassword
	 */
	public String getDBPassword() {
		return getCurrentBroker().getDBPassword();
	}

	/**
	 * @param dbPassword
	 *            the dbPassword to set
	 */
	public void setDBPassword(String dbPassword) {
		getCurrentBroker().setDBPassword(dbPassword);
	}

	/**
	 * @return the dbURL
	 */
	public String getDBURL() {
		return getCurrentBroker().getDBURL();
	}

	/**
	 * @param dbURL
	 *            the dbURL to set
	 */
	public void setDBURL(String dbURL) {
		getCurrentBroker().setDBURL(dbURL);
	}

	/**
	 * @return the port number for the socket server
	 */
	public int getPort() {
		return getCurrentBroker().getPort();
	}
	
	/**
	 * @param newPort
	 *            the port number for the socket server
	 */
	public void setPort(int newPort) {
		getCurrentBroker().setPort(newPort);
	}

	/**
	 * @return the database that the entity loaded
	 */
	public String getDatabase() {
		return getCurrentBroker().getDatabase();
	}

	/**
	 * @param database
	 *            is the database that the entity loads
	 * @throws DatabaseException
	 *             if the database name is not found
	 */
	public void setDatabase(String database) throws DatabaseException {
		getCurrentBroker().setDatabase(database);
	}

	/**
	 * Returns whether or not we are at the end of a cursor for this broker.
	 * 
	 * @return true or false whether we are at end of file
	 */
	public boolean isEOF() {
		return getCurrentBroker().isEOF();
	}

	/**
	 * Returns the number of records in a table.
	 * 
	 * @return total number of records in table
	 * @param tableName
	 *            table for which we want to get record count
	 */
	public int getNumberOfRecords(String tableName) throws DatabaseException {
		return getCurrentBroker().getNumberOfRecords(tableName);
	}

	
	/**
	 * Returns whether or not a table exists.
	 * 
	 * @return true if table exists in the database otherwise false
	 * @param databaseName
	 *            name of the database for which we want to check table existence
	 * @param tableName
	 *            name of the table
	 */
	public boolean tableExists(String databaseName, String tableName) {
		return getCurrentBroker().tableExists(databaseName, tableName);
	}
	
	/**
	 * Synchronize an example query between the two different databases.
	 * The database that plays source and sink is defined by the {@code direction} and the
	 * operation on the rows resulting from the query is defined by the {@code function}.
	 * 
	 * @param example
	 *            Entity to apply to this query
	 * @param direction
	 *            Direction can be from the current database to local, or from local to the current database.
	 * @param function
	 *            Function to perform on a row result, either insert/update or delete.
	 * @throws DatabaseException
	 *             Any issues with the local database or the remote database
	 * @throws FileNotFoundException
	 *             incase the local database is not found
	 */
	public void synchronizeByExample(Entity example, copyDirection direction, copyFunction function)
			throws DatabaseException, FileNotFoundException {
		// Make sure we have a local database
		if (this.localBroker == null) {
			throw new DatabaseException("Local database has not been set!", DatabaseException.dbError.LOCAL_DATABASE_NULL);
		}
		if (this.directBroker == null && this.remoteBroker == null) {
			throw new DatabaseException("Remote database has not been set!", DatabaseException.dbError.REMOTE_DATABASE_NULL);
		}

		// get the result set from the query on the source, destination is the sink depending on the direction
		Vector<Entity> results = (direction == copyDirection.fromLocal ? this.localBroker : getCurrentBroker()).queryByExample(example);
		AbstractBroker destination = null;
		switch (direction) {
			case toLocal:
				destination = this.localBroker;
				break;
			case fromLocal:
				destination = getCurrentBroker();
				break;
		}
		copyRows(results, destination, function);
	}

	/**
	 * Synchronize a criteria query between the two different databases.
	 * The database that plays source and sink is defined by the {@code direction} and the
	 * operation on the rows resulting from the query is defined by the {@code function}.
	 * 
	 * @param c
	 *            Criteria to apply to this query
	 * @param direction
	 *            Direction can be from the current database to local, or from local to the current database.
	 * @param function
	 *            Function to perform on a row result, either insert/update or delete.
	 * @throws DatabaseException
	 *             if the local or remote database has not been set
	 * @throws FileNotFoundException
	 *             Cannot find the local database
	 */
	public void synchronizeByQuery(Criteria c, copyDirection direction, copyFunction function)
			throws DatabaseException, FileNotFoundException {
		// Make sure we have a local database
		if (this.localBroker == null) {
			throw new DatabaseException("Local database has not been set!", DatabaseException.dbError.LOCAL_DATABASE_NULL);
		}

		// Make sure we have a remote database
		if (directBroker == null && remoteBroker == null) {
			throw new DatabaseException("Remote database has not been set!", DatabaseException.dbError.REMOTE_DATABASE_NULL);
		}

		// Get the result set from the query on the source: the local database when copying from it
		Vector<Entity> results = (direction == copyDirection.fromLocal ? this.localBroker : getCurrentBroker()).queryByCriteria(c);

		// destination is the sink depending on the direction
		AbstractBroker destination = null;
		switch (direction) {
			case toLocal:
				destination = this.localBroker;
				break;
			case fromLocal:
				destination = getCurrentBroker();
				break;
		}
		copyRows(results, destination, function);
	}

	/**
	 * Copy row records to the destination broker. When copying records, the record is either
	 * inserted/updated in the destination or deleted from the destination.
	 * 
	 * @param rows
	 *            Vector of rows of data to copy from source to destination
	 * @param dest
	 *            broker on which the operation is performed
	 * @param function
	 *            operation to perform on the records, either insert/update or delete
	 * @throws DatabaseException
	 *             Any errors encountered accessing the destination database
	 */
	private void copyRows(Vector<Entity> rows, AbstractBroker dest, copyFunction function) throws DatabaseException {
		Iterator<Entity> i = rows.iterator();
		while (i.hasNext()) {
			Entity e = i.next();
			MetaData meta = e.getMetaData();
			meta.setDbURL(dest.dbURL);
			switch (function) {
			case update:
				dest.updateEntity(e);
				break;
			case delete:
				dest.deleteEntity(e);
				break;
			}
		}
	}

	public static enum DatabaseMode {
		NOT_SET, MODE_LOCAL, MODE_DIRECT, MODE_REMOTE, MODE_INTERNET
	};

	/**
	 * Synchronization copy to or from the local database, i.e. copy information back and forth between the local and
	 * the current database.
	 *
	 */
	private enum copyDirection {
		toLocal, fromLocal
	}

	/**
	 * Synchronization operation, either an update or a delete.
	 *
	 */
	private enum copyFunction {
		update, delete
	}
}
