/*
 * Carries out broker operations by calling a remote XML-RPC handler named JvkBrokerServer rather
 * than reading table files itself. The constructor turns the host string and port into a server
 * URL. Most public methods pack their arguments into a Vector and pass it to myExecute, which puts
 * the encoded client key in front and makes the call. Multi-record queries go through
 * processRequest, which keeps calling until the server's leading end flag is true, each time
 * sending back a key built from the last record received. The EOF field keeps that flag so isEOF
 * reports on the most recent paged query.
 */
package com.galrotec.db;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcClient;

/**
 * The JvkBrokerClient will do all the work one needs to run a
 * database  or dbBroker.
 *
 *
 */
public class JvkBrokerClient extends AbstractBroker {

	/**
	 * Built once in the constructor from the derived URL; later setPort or setDBURL calls change
	 * the stored fields but not the address this client calls.
	 */
	private XmlRpcClient xrc = null;

	/**
	 * Map from table name type String to MetaData, created empty by the constructor; the methods
	 * of this class get metadata through getMetaData instead of reading this map.
	 */
	public Hashtable<String, MetaData> metaData = null;

	private Entity lastEntity;

	private int lastError;

	/**
	 * Set false at the start of each processRequest and true once the server reports its last
	 * page; it stays false when a paged request fails.
	 */
	private boolean EOF;

	/**
	 * Raw reply of the most recent myExecute call.
	 */
	private Object execResult;

	/** Creates a new instance of JvkBrokerClient */
	public JvkBrokerClient(String hostname, int port, String user,
			String password) throws java.net.MalformedURLException {
		super();
		String serverURL = hostname;
		if (serverURL.indexOf("http://") != -1) {
			serverURL = serverURL.substring(7);
		}
		if (serverURL.indexOf('/') != -1) {
			serverURL                        = "http://" + serverURL.substring(0, serverURL.indexOf('/')) + ":" + Integer.toString(port) + serverURL.substring(serverURL.indexOf('/'));
		}
		else {
			serverURL                        = "http://" + serverURL + ":" + Integer.toString(port);
		}
		xrc = new XmlRpcClient(serverURL);

		this.dbPort = port;
		this.dbName = "";
		// The raw hostname, not the derived URL, is kept as dbURL.
		this.dbURL = hostname;
		this.dbUser = user;
		this.dbPassword = password;
		this.EOF = false;
		metaData = new Hashtable<String, MetaData>();
	}

	@Override
	public String getDBUser() {
		return dbUser;
	}

	@Override
	public void setDBUser(String dbUser) {
		this.dbUser = dbUser;
	}

	@Override
	public int getPort() {
		return this.dbPort;
	}

	@Override
	public void setPort(int newPort) {
		this.dbPort = newPort;
	}

	@Override
	public String getDBPassword() {
		return this.dbPassword;
	}

	@Override
	public void setDBPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}

	@Override
	public String getDBURL() {
		return dbURL;
	}

	@Override
	public void setDBURL(String dbURL) {
		this.dbURL = dbURL;
	}

	@Override
	public String getDatabase() {
		return this.dbName;
	}

	@Override
	public void setDatabase(String database) {
		this.dbName = database;
	}

	@Override
	public boolean isEOF() {
		return EOF;
	}

	@Override
	public int getNumberOfRecords(String tableName) throws DatabaseException {
		int result = 0;
		Vector reqParams = new Vector(0);
		// The result is discarded. The request carries only the table name, so the server answers
		// for the database that its previous request set.
		this.getMetaData(tableName);
		reqParams.add(tableName);
		try {
			// Only XML-RPC and I/O failures are wrapped; a reply that is not an Integer raises
			// ClassCastException to the caller.
			result = ((Integer) myExecute("getNumberOfRecords", reqParams))
					.intValue();
		} catch (org.apache.xmlrpc.XmlRpcException | java.io.IOException e) {
			throw new DatabaseException("Number of records of " + tableName + " remotely failed.", e);
		}
		return result;
	}

	@Override
	public boolean tableExists(String dbName, String tableName) {
		boolean result = false;
		Vector reqParams = new Vector();
		reqParams.add(dbName);
		reqParams.add(tableName);
		try {
			result = ((Boolean) myExecute("tableExists", reqParams))
					.booleanValue();
		} catch (java.lang.Exception e) {
			// Every failure, including a non-Boolean reply, is printed and reported as false, so
			// an unreachable server looks the same as a missing table.
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public Vector<Entity> queryAll(String tableName) throws DatabaseException {
		// A limit of 0 is passed on, which the server's queryAll treats as no limit.
		return queryAll(tableName, 0);
	}

	@Override
	public Vector<Entity> queryAll(String tableName, int maxNoRecords)
			throws DatabaseException {
		// The order must match the server's queryAll after the key: database, table, limit, then
		// the resume key in slot 3, which processRequest fills in and builds with key number 1.
		Vector reqParams = new Vector(0);
		MetaData md = this.getMetaData(tableName);
		reqParams.add(dbName);
		reqParams.add(tableName);
		reqParams.add(new Integer(maxNoRecords));
		reqParams.add("");
		return processRequest("queryAll", md, reqParams, 1, 3);
	}

	@Override
	public Vector<Entity> queryByCriteria(Criteria criteria)
			throws DatabaseException {
		return queryByCriteria(criteria, 0);
	}

	@Override
	public Vector<Entity> queryByCriteria(Criteria criteria, int maxNoRecords)
			throws DatabaseException {
		Vector reqParams = new Vector(0);
		MetaData md = criteria.getMetadata();
		// Key number of the criteria's index. processRequest builds each resume key with it, so
		// paging continues along the same index the server seeks on.
		int kno = md.getKNO(criteria.getIndex());
		reqParams.add(dbName);
		reqParams.add(md.getTableName());
		reqParams.add(new Integer(maxNoRecords));
		// The criteria travel as a Vector, and the server rebuilds them against the table's
		// metadata.
		reqParams.add(criteria.toVector());
		reqParams.add("");
		return processRequest("queryByCriteria", md, reqParams, kno, 4);
	}

	@Override
	public Vector<Entity> queryByExample(Entity entity)
			throws DatabaseException {
		return queryByExample(entity, 0);
	}

	@Override
	public Vector<Entity> queryByExample(Entity entity, int maxNoRecords)
			throws DatabaseException {
		MetaData md = entity.getMetaData();
		Vector reqParams = new Vector(0);

		reqParams.add(dbName);
		reqParams.add(md.getTableName());
		reqParams.add(new Integer(maxNoRecords));
		// The example record is sent as the bytes of its data string; the server treats each
		// non-empty field as a regular expression.
		reqParams.add(entity.getDataString().getBytes());
		reqParams.add("");
		return processRequest("queryByExample", md, reqParams, 1, 4);
	}

	/**
	 * Calls the server method repeatedly and writes the resume key into slot indexOfLastElement
	 * before each call, starting with an empty key. Each reply's element 0 is the end flag and the
	 * rest are compressed record strings, which are decompressed and parsed with md. Example: with
	 * a server block size of 100 and 250 matching rows, three calls return 100, 100 and 50
	 * records, only the last carries true, and 250 entities come back. Any failure, including a
	 * wrong reply type, becomes a DatabaseException.
	 */
	private Vector<Entity> processRequest(String methodName, MetaData md,
			Vector reqParams, int kno, int indexOfLastElement)
			throws DatabaseException {
		Vector<Entity> result = new Vector<Entity>();
		Vector retParams;
		String lastKey = "";
		EOF = false;
		try {
			while (!EOF) {
				// Overwrites the placeholder the caller put in this slot; because myExecute adds
				// the client key to a copy, the index does not shift between pages.
				reqParams.set(indexOfLastElement, lastKey);
				retParams = (java.util.Vector) myExecute(methodName, reqParams);
				EOF = ((Boolean) retParams.get(0)).booleanValue();
				retParams.remove(0);
				Iterator entityData = retParams.iterator();
				Entity lastEntity = null;
				while (entityData.hasNext()) {
					byte[] tempData = decompress((byte[]) entityData.next());
					String recData = new String(tempData);
					lastEntity = new Entity(md, recData);
					result.add(lastEntity);
				}
				if (!EOF) {
					// Built only when more pages follow, from this page's last record with key
					// number kno; the server resumes reading from this key.
					lastKey = new String(generateKey(lastEntity, kno));
				}
			}
			return result;
		} catch (Exception e) {
			throw new DatabaseException("Exception during processRequest", e);
		}
	}

	@Override
	public Entity findByCriteria(Criteria criteria) throws DatabaseException {
		Entity result = null;
		// A limit of 1 makes the server stop after the first match and set its end flag, so one
		// call is enough.
		Vector<Entity> results = queryByCriteria(criteria, 1);
		if (results.size() > 0) {
			result = results.get(0);
		}
		return result;
	}

	@Override
	public Entity findByExample(Entity entity) throws DatabaseException {
		Entity result = null;
		MetaData md = entity.getMetaData();
		Vector reqParams = new Vector();
		reqParams.add(dbName);
		reqParams.add(md.getTableName());
		reqParams.add(entity.getDataString().getBytes());
		try {
			byte[] retParams = (byte[]) myExecute("findByExample", reqParams);
			byte[] tempData = decompress(retParams);
			String recData = new String(tempData);
			// The server sends this compressed marker in place of a record when nothing matches,
			// and it becomes null here.
			if (!recData.equals("<<<NOF>>>")) {
				result = new Entity(md, recData);
			}
			return result;
		} catch (Exception e) {
			throw new DatabaseException("Exception during findByExample", e);
		}
	}

	/**
	 * Deleting by criteria is not supported remotely; nothing is deleted.
	 * 
	 * @param criteria -
	 *            the minimal, maximal or exact key values and filter strings.
	 * @return - always 0.
	 */
	@Override
	public int deleteByCriteria(Criteria criteria) throws DatabaseException {
		int entitiesDeleted = 0;
		return entitiesDeleted;
	}

	/**
	 * Delete all entities matching the supplied example Entity.
	 * 
	 * @param entity -
	 *            all non-null values in the entity define the example.
	 * @return - the number of entities deleted.
	 */
	@Override
	public int deleteByExample(Entity entity) throws DatabaseException {
		int entitiesDeleted = 0;
		MetaData md = entity.getMetaData();
		Vector reqParams = new Vector();
		reqParams.add(dbName);
		reqParams.add(md.getTableName());
		reqParams.add(entity.getDataString().getBytes());
		try {
			// The reply must be an Integer count; any failure, a reply of another type included,
			// is wrapped in a DatabaseException.
			entitiesDeleted = ((Integer) myExecute("deleteByExample",
					reqParams)).intValue();
			return entitiesDeleted;
		} catch (Exception e) {
			throw new DatabaseException("Exception during deleteByExample", e);
		}
	}

	/**
	 * Delete the supplied entity on the server.
	 * 
	 * @param entity -
	 *            the entity to delete.
	 * @return - the number of entities deleted.
	 */
	@Override
	public int deleteEntity(Entity entity) throws DatabaseException {
		int entitiesDeleted = 0;
		MetaData md = entity.getMetaData();
		Vector reqParams = new Vector();
		reqParams.add(dbName);
		reqParams.add(md.getTableName());
		reqParams.add(entity.getDataString().getBytes());
		try {
			entitiesDeleted = ((Integer) myExecute("deleteEntity", reqParams))
					.intValue();
			return entitiesDeleted;
		} catch (Exception e) {
			throw new DatabaseException("Exception during deleteEntity", e);
		}
	}

	@Override
	public void updateEntity(Entity entity) throws DatabaseException {
		Vector reqParams = new Vector();
		MetaData md = entity.getMetaData();
		reqParams.add(dbName);
		reqParams.add(md.getTableName());
		reqParams.add(entity.getDataString().getBytes());
		try {
			// The reply is ignored; the server's updateEntity always answers 0.
			myExecute("updateEntity", reqParams);
		} catch (Exception e) {
			throw new DatabaseException("Exception during updateEntity", e);
		}
	}

	@Override
	public MetaData retrieveMetaData(String tableName, String password)
			throws DatabaseException {
		MetaData result = new MetaData();
		Vector retParams = null;
		Vector reqParams = new Vector();
		reqParams.add(dbName);
		reqParams.add(tableName);
		// The password goes to the server as the third call argument, after database and table.
		reqParams.add(password);

		try {
			retParams = (java.util.Vector) myExecute("retrieveMetaData",
					reqParams);
			// The server sends its metadata as the output of toVector, which this constructor
			// turns back into a MetaData.
			result = new MetaData(retParams);
			return result;
		} catch (Exception e) {
			throw new DatabaseException("Exception during retrieveMetaData", e);
		}
	}

	@Override
	public Entity newEntity(String tableName) throws DatabaseException {
		MetaData md = this.getMetaData(tableName);
		return new Entity(md);
	}

	@Override
	public Criteria newCriteria(String tableName) throws DatabaseException {
		MetaData md = this.getMetaData(tableName);
		// The criteria hold the table's metadata, which queryByCriteria later reads for the table
		// name and key number.
		return new JvkCriteria(md);
	}

	@Override
	public Criteria newCriteria(MetaData md) throws DatabaseException {
		return new JvkCriteria(md);
	}

	private Object myExecute(String methodName, Vector params)
			throws org.apache.xmlrpc.XmlRpcException, java.io.IOException {
		// the encoded client key always goes first, on a copy: paging reuses the caller's vector
		params = new Vector(params);
		params.add(0, this.encodeKey());
		// The handler prefix must match the name under which the server's main registers its
		// instance.
		execResult                                          = xrc.execute("JvkBrokerServer." + methodName, params);
		// A server-side fault can arrive as an XmlRpcException object in the reply; it is rethrown
		// so callers see a failure, after the client is printed to standard output.
		if (execResult instanceof org.apache.xmlrpc.XmlRpcException) {
			System.out.println(xrc.toString());
			throw (org.apache.xmlrpc.XmlRpcException) execResult;
		}
		return execResult;
	}

	@Override
	public int deleteTable(String table) throws DatabaseException {
		int result = 0;
		Vector reqParams = new Vector();
		reqParams.add(table);

		try {
			// The server method is deleteFile and receives only the table, so it acts on whatever
			// database the server's previous request set.
			result = ((Integer) myExecute("deleteFile", reqParams)).intValue();
			return result;
		} catch (Exception e) {
			throw new DatabaseException("Delete table " + table
					+ " remotely failed.", e);
		}
	}

}
