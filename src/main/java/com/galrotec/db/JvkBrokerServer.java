/*
 * Exposes broker operations over XML-RPC: main starts a web server on the port in args[0] and
 * registers one instance under the handler name that clients put before their method names. Every
 * handler first runs init, which rejects a client key that does not decode and switches the
 * inherited database. It then either delegates to the inherited single-record, delete and metadata
 * operations, or, for the three query kinds, opens the table file and reads records itself through
 * Jvkio32. Query replies are a Vector with a Boolean end flag first, followed by compressed record
 * strings, at most blockSize per call, and a position key lets the client ask for the next page.
 */
package com.galrotec.db;

import com.galrotec.jvkio.Jvkio32;

import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.xmlrpc.WebServer;

/**
 *
 * self-hosting server for the broker. One instance serves every client, and each request sets the
 * database it works on, so the handlers run one at a time.
 */
public class JvkBrokerServer extends JvkBroker {

  /**
   * Compressed not-found marker, built once in the constructor; findByExample returns it in place
   * of a record.
   */
  private byte[] NOF;

  /**
   * Records per query reply, from args[2]; 0 lets one reply run on until the limit or the end of
   * the table.
   */
  private int blockSize = 0;

  /**
     * Creates a new instance of JvkBrokerServer
     */
  public JvkBrokerServer(String[] args) {
    super();
    // args[1] is the database location; args[0] is the port and is read only by main.
    this.dbURL = args[1];
    if (args.length > 2) {
      if (args[2] != null) {
        // A non-numeric value throws NumberFormatException and stops construction.
        blockSize = Integer.parseInt(args[2]);
      }
    }
    NOF = compress("<<<NOF>>>".getBytes());
  }

  public synchronized Vector queryAll(byte[] inKey, String database, String tableName, int maxNoRecords) throws DatabaseException {
    return queryAll(inKey, database, tableName, maxNoRecords, "");
  }

  public synchronized Vector queryAll(byte[] inKey, String database, String tableName, int maxNoRecords, String posKey) throws DatabaseException {
    Vector result = new Vector();
    init(inKey, database);
    MetaData md = this.getMetaData(tableName);
    String tablePath = getTableURL(tableName);

    int recSize = md.getMaxRecordSize();
    int numberOfEntities = 0;

    int kno = 0;

    int fileHandle = 0;
    try {
      fileHandle = openTable(tablePath, "", 512);
    } catch (java.io.FileNotFoundException e) {
      throw new DatabaseException("Could not located physical file for database " + tableName, e);
    }

    // Positions on key number 0 at the client's resume key before any row is read.
    Jvkio32.pvkSeek(fileHandle, posKey.getBytes(), posKey.length(), kno);
    Entity tempEntity = new Entity(md);
    byte[] recData;
    byte separator = md.getFieldSeparator();
    int externalKeySize = md.getExternalKeySize();

    Vector<String> entityData;
    boolean eof = false;
    while (eof == false) {
      // Each read uses mode 2, and a result of two bytes or fewer counts as end of table.
      recData = Jvkio32.pvkRead(fileHandle, recSize, 2);
      if (recData.length <= 2) {
        eof = true;
        break;
      }

      entityData = parseRecordData(recData, separator, externalKeySize);
      // One Entity is reused for every row; its data string is compressed at once, so later rows
      // do not alter earlier results.
      tempEntity.setData(entityData);
      result.add(compress(tempEntity.getDataString().getBytes()));

      numberOfEntities++;
      // Reaching the limit also sets the end flag so the client stops asking; reaching blockSize
      // leaves it false so the client requests another page. Example: limit 30 with blockSize 100
      // gives one reply of 30 rows marked true.
      if ((maxNoRecords > 0) && (numberOfEntities >= maxNoRecords)) {
        eof = true;
        break;
      }
      else {
        if ((blockSize > 0) && (numberOfEntities >= blockSize)) {
          break;
        }
      }
    }
    // The flag is inserted at the front after the loop, so the client always finds it in element
    // 0.
    result.add(0, new Boolean(eof));
    Jvkio32.pvkClose(fileHandle);
    return result;
  }

  public synchronized Vector queryByCriteria(byte[] inKey, String database, String tableName, int maxNoRecords, Vector cv) throws DatabaseException {
    return queryByCriteria(inKey, database, tableName, maxNoRecords, cv, "");
  }

  public synchronized Vector queryByCriteria(byte[] inKey, String database, String tableName, int maxNoRecords, Vector cv, String posKey) throws DatabaseException {
    Vector result = new Vector();
    init(inKey, database);
    MetaData md = this.getMetaData(tableName);
    JvkCriteria criteria = new JvkCriteria(md, cv);
    criteria.setMetadata(md);
    String tablePath = getTableURL(md.getTableName());
    String index = criteria.getIndex();
    // The criteria's own start key serves the first page; a non-empty posKey from the client takes
    // over for later pages.
    String startKey = criteria.getStartKey();

    if (posKey.length() > 0) {
      startKey = posKey;
    }

    byte separator = md.getFieldSeparator();

    int externalKeySize = md.getExternalKeySize();
    int recSize = md.getMaxRecordSize();
    byte[] recData;

    int numberOfEntities = 0;

    int fileHandle = 0;
    try {
      fileHandle = openTable(tablePath, "", 512);
    } catch (java.io.FileNotFoundException e) {
      throw new DatabaseException("Could not located physical file for database " + tableName, e);
    }
    int kno = md.getKNO(index);
    // Seeks on the key number of the criteria's index, the same kno the client uses to build
    // posKey.
    Jvkio32.pvkSeek(fileHandle, startKey.getBytes(), startKey.length(), kno);
    Entity tempEntity = new Entity(md);
    Vector<String> entityData;
    boolean eof = false;
    // as JvkBroker: the first page reads the seek target itself (mode 1), a later one the row after posKey
    int mode = posKey.length() > 0 ? 2 : 1;
    while (eof == false) {
      recData = Jvkio32.pvkRead(fileHandle, recSize, mode);
      mode = 2;
      if (recData.length <= 2) {
        eof = true;
        break;
      }

      entityData = parseRecordData(recData, separator, externalKeySize);
      // Matching rows are kept. For a row that fails, isInKeyRange decides between skipping it and
      // ending the scan with the end flag set, because rows are read along the seek index.
      if (criteria.checkConstraints(entityData)) {
        tempEntity.setData(entityData);
        result.add(compress(tempEntity.getDataString().getBytes()));
        numberOfEntities++;
        if ((maxNoRecords != 0) && (numberOfEntities >= maxNoRecords)) {
          eof = true;
          break;
        }
        else {
          if ((blockSize > 0) && (numberOfEntities >= blockSize)) {
            break;
          }
        }
      }
      else if (criteria instanceof JvkCriteria) {
        //check whether key is further processed or not
        if (criteria.isInKeyRange() == true) {
          continue;
        }
        eof = true;
        break;
      }
      else {
        throw new DatabaseException("Wrong criteria object passed!");
      }

    }
    result.add(0, new Boolean(eof));
    Jvkio32.pvkClose(fileHandle);
    return result;
  }

  public synchronized Vector queryByExample(byte[] inKey, String database, String tableName, int maxNoRecords, byte[] exampleData) throws DatabaseException {
    return queryByExample(inKey, database, tableName, maxNoRecords, exampleData, "");
  }

  public synchronized Vector queryByExample(byte[] inKey, String database, String tableName, int maxNoRecords, byte[] exampleData, String posKey) throws DatabaseException {
    Vector result = new Vector();
    init(inKey, database);
    MetaData md = this.getMetaData(tableName);
    Entity exampleEntity = new Entity(md);
    String exampleDataString = new String(exampleData);
    exampleEntity.setData(exampleDataString);
    String tablePath = getTableURL(tableName);

    byte separator = md.getFieldSeparator();

    int externalKeySize = md.getExternalKeySize();
    int recSize = md.getMaxRecordSize();
    byte[] recData;

    int numberOfEntities = 0;

    int kno = 0;
    int fileHandle = 0;
    try {
      fileHandle = openTable(tablePath, "", 512);
    } catch (java.io.FileNotFoundException e) {
      throw new DatabaseException("Could not located physical file for database " + tableName, e);
    }

    Jvkio32.pvkSeek(fileHandle, posKey.getBytes(), posKey.length(), kno);

    // Builds one pattern per example field, with null for an empty or null field, so each position
    // in examples lines up with the same field of every row.
    Iterator<String> i = exampleEntity.getData().iterator();
    Vector<Pattern> examples = new Vector<Pattern>();
    while (i.hasNext()) {
      String exampleString = i.next();
      if ((exampleString != null) && (exampleString.length() > 0)) {
        // An invalid expression raises PatternSyntaxException here, before any row is read.
        examples.add(Pattern.compile(exampleString));
      }
      else {
        examples.add(null);
      }
    }
    int exampleCount = exampleEntity.getDataColumnCount();
    Entity tempEntity = new Entity(md);

    boolean eof = false;
    Pattern examplePattern;

    Vector<String> entityData;
    while (eof == false) {
      recData = Jvkio32.pvkRead(fileHandle, recSize, 2);
      if (recData.length <= 2) {
        eof = true;
        break;
      }

      entityData = parseRecordData(recData, separator, externalKeySize);

      // check the record against every non-empty example pattern
      boolean accept = true;
      for (int exampleNo = 0; exampleNo < exampleCount; exampleNo++) {
        examplePattern = examples.get(exampleNo);
        if (examplePattern != null) {
          // matches() requires the whole field to match: the example "A.*" accepts "Apple" but not
          // "BA", and a null pattern places no condition on its field.
          if (!examplePattern.matcher(entityData.get(exampleNo)).matches()) {
            accept = false;
            break;
          }
        }
      }
      if (accept) {
        tempEntity.setData(entityData);
        result.add(compress(tempEntity.getDataString().getBytes()));
        numberOfEntities++;
        if ((maxNoRecords != 0) && (numberOfEntities >= maxNoRecords)) {
          eof = true;
          break;
        }
        else {
          if ((blockSize > 0) && (numberOfEntities >= blockSize)) {
            break;
          }
        }
      }
    }
    result.add(0, new Boolean(eof));
    Jvkio32.pvkClose(fileHandle);
    return result;
  }

  public synchronized byte[] findByExample(byte[] inKey, String database, String tableName, byte[] exampleData) throws DatabaseException {
    // Starts as the not-found marker and is replaced only when the inherited findByExample returns
    // an entity.
    byte[] result = NOF;
    init(inKey, database);
    MetaData md = this.getMetaData(tableName);
    Entity exampleEntity = new Entity(md);
    exampleEntity.setData(new String(exampleData));

    Entity tempEntity = findByExample(exampleEntity);
    if (tempEntity != null) {
      result = compress(tempEntity.getDataString().getBytes());
    }
    return result;
  }

  public synchronized int updateEntity(byte[] inKey, String database, String tableName, byte[] exampleData) throws DatabaseException {
    init(inKey, database);
    MetaData md = this.getMetaData(tableName);
    Entity entity = new Entity(md);
    entity.setData(new String(exampleData));
    updateEntity(entity);
    // Fixed reply; the client ignores it.
    return 0;
  }

  public synchronized Vector retrieveMetaData(byte[] inKey, String database, String tableName, String password) throws DatabaseException {
    Vector retParams;
    init(inKey, database);
    MetaData result = this.retrieveMetaData(tableName, password);
    // Metadata crosses the wire as a Vector, which the client passes to its MetaData constructor.
    retParams = result.toVector();
    return retParams;
  }

  public synchronized int deleteByExample(byte[] inKey, String database, String tableName, byte[] exampleData) throws DatabaseException {
    int result = 0;
    init(inKey, database);
    MetaData md = this.getMetaData(tableName);
    Entity exampleEntity = new Entity(md);
    exampleEntity.setData(new String(exampleData));

    result = deleteByExample(exampleEntity);
    return result;
  }

  public synchronized int deleteEntity(byte[] inKey, String database, String tableName, byte[] exampleData) throws DatabaseException {
    int result = 0;
    init(inKey, database);
    MetaData md = this.getMetaData(tableName);
    Entity exampleEntity = new Entity(md);
    exampleEntity.setData(new String(exampleData));

    result = this.deleteEntity(exampleEntity);
    return result;
  }

  /**
   * Every handler calls this first. A key that decodeKey rejects stops the request before any
   * table is touched; otherwise the database is set on the one shared instance for the rest of the
   * call.
   */
  private void init(byte[] inKey, String database) throws DatabaseException {
    if (!decodeKey(inKey)) {
      throw new DatabaseException("Invalid Client");
    }
    setDatabase(database);
  }

  public synchronized boolean tableExists(byte[] inKey, String database, String tableName) throws DatabaseException {
    init(inKey, database);
    return super.tableExists(database, tableName);
  }

  /** The client sends no database here: the one of its last call (its metadata request) stays. */
  public synchronized int getNumberOfRecords(byte[] inKey, String tableName) throws DatabaseException {
    init(inKey, dbName);
    return getNumberOfRecords(tableName);
  }

  public synchronized int deleteFile(byte[] inKey, String tableName) throws DatabaseException {
    // As in getNumberOfRecords, no database is sent; this deletes the table in the database that
    // the previous request set.
    init(inKey, dbName);
    return deleteTable(tableName);
  }

  /**
     * @param args the command line arguments
     */
  public static void main(String[] args) throws Exception {
    // Sets up native I/O support before the handler is built and the server starts.
    DatabaseBroker.initJvkioSupport();
    WebServer webserver = new WebServer(Integer.parseInt(args[0]));
    // This name must match the prefix that clients put before each method name.
    webserver.addHandler("JvkBrokerServer", new JvkBrokerServer(args));
    webserver.start();
  }
}
