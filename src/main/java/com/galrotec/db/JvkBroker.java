package com.galrotec.db;

import com.galrotec.jvkio.Jvkio32;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;

public class JvkBroker extends AbstractBroker {

  public JvkBroker() {
    super();
  }

  public JvkBroker(String dbURL, String user, String password) {
    super(dbURL, user, password);
  }

  /**
   * Retrieves the number of records in a physical table
   *
   * @param tableName The table name.
   *
   * @return The record count
   */
  @Override
  public int getNumberOfRecords(String tableName) throws DatabaseException {

    int result = 0;

    String tablePath = getTableURL(tableName);

    getMetaData(tableName);

    //
    // Open file
    //
    int fileHandle = 0;

    try {
      fileHandle = openTable(tablePath, "", 512);

      result = com.galrotec.jvkio.Jvkio32.pvkGetNumberOfRecords(fileHandle);

    } catch (java.io.FileNotFoundException e) {
      throw new DatabaseException("Could not open physical table " + tablePath + ". (Database: " + dbName + ".", e);

    } finally {
      if (fileHandle > 0) {
        com.galrotec.jvkio.Jvkio32.pvkClose(fileHandle);
      }
    }

    return result;
  }

  /**
   * Returns true if the table specified exists in the requested database.
   *
   * @param database The database where the table resides.
   * @param tableName The table name. This is equivalent to {@link MetaData#getTableName MetaData.getTableName()}.
   *
   * @return True if the table resides in the database, false otherwise.
   */
  @Override
  public boolean tableExists(String database, String tableName) {

    boolean retval = false;

    //
    // Temporarly backup the original database name (dbName property) and
    // set the supplied temportarly to the dbName property.
    // This is a small hack to avoid coding everything twice.
    //
    String tmpDBName = dbName;

    // dbName is swapped so getTableURL resolves against the requested database. It is restored
    // before returning.
    dbName = database;

    //
    // Get the actual physical table name
    //
    String tableURL = getTableURL(tableName);

    //
    // Check whether the physical file exists
    //
    java.io.File f = new java.io.File(tableURL);

    retval = f.exists();

    dbName = tmpDBName;

    return retval;
  }

  /**
   * Queries the named table and returns all records. If the table does not contain any records, a zero-length vector is returned.
   *
   * @param tableName Table name. This is equivalent to {@link MetaData#getTableName MetaData.getTableName()}.
   *
   * @return The result vector (containing zero or more Entities).
   */
  @Override
  public Vector<Entity> queryAll(String tableName) throws DatabaseException {

    checkOS();
    return queryAll(tableName, 0);
  }

  /**
   * Queries the named table and returns all records. If the table does not contain any records, a zero-length vector is returned.
   *
   * @param tableName Table name. This is equivalent to {@link MetaData#getTableName MetaData.getTableName()}.
   * @param maxNoRecords Maximum number of records to return (zero means: return all).
   *
   * @return The result vector (containing zero or more Entities).
   */
  @Override
  public Vector<Entity> queryAll(String tableName, int maxNoRecords) throws DatabaseException {

    checkOS();

    String tablePath = getTableURL(tableName);

    MetaData md = getMetaData(tableName);
    byte separator = md.getFieldSeparator();
    int externalKeySize = md.getExternalKeySize();
    int recSize = md.getMaxRecordSize();

    int numberOfEntities = 0;

    int fileHandle = 0;

    //
    // Open file
    //
    try {

      fileHandle = openTable(tablePath, "", 512);

    } catch (java.io.FileNotFoundException e) {

      throw new DatabaseException("Could not located physical file for database " + tableName, e);
    }

    Vector<Entity> result = new Vector<Entity>(0);

    // EOF is a field, so each scan resets it before reading.
    EOF = false;

    while (EOF == false) {

      byte[] recData = com.galrotec.jvkio.Jvkio32.pvkRead(fileHandle, recSize, 2);

      // A read of 2 bytes or fewer means no further record is available, which ends the scan.
      if (recData.length <= 2) {
        EOF = true;
        break;
      }

      Vector<String> entityData = parseRecordData(recData, separator, externalKeySize);

      result.add(new Entity(md, entityData));

      numberOfEntities++;

      //
      // Reached maximum number of records?
      //
      if (maxNoRecords > 0 && numberOfEntities >= maxNoRecords) {
        break;
      }
    }

    com.galrotec.jvkio.Jvkio32.pvkClose(fileHandle);

    return result;
  }

  /**
   * Retrieves a list of entities according to the selection criterias specified. Note that in most cases, this method can provide much better performance than the {@link #queryByExample }method.
   *
   * @param criteria Criteria specifying a list of selection criterias.
   *
   * @return the result vector
   */
  @Override
  public Vector<Entity> queryByCriteria(Criteria criteria) throws DatabaseException {

    checkOS();
    return queryByCriteria(criteria, 0);
  }

  /**
   * Retrieves a list of entities according to the selection criteria specified. Note that in most cases, this method can provide much better performance than the {@link #queryByExample }method.
   *
   * @param criteria Selection criteria.
   * @param maxNoRecords Maximum number of records to be returned. 0 (zero) means return all.
   *
   * @return The result vector (containing zero or more Entities).
   */
  @Override
  public Vector<Entity> queryByCriteria(Criteria criteria, int maxNoRecords) throws DatabaseException {

    checkOS();

    Vector<Entity> result = null;

    MetaData md = criteria.getMetadata();

    //
    // Get the table path
    //
    String tablePath = getTableURL(md.getTableName());

    String index = criteria.getIndex();
    String startKey = criteria.getStartKey();

    byte separator = md.getFieldSeparator();
    int externalKeySize = md.getExternalKeySize();

    int recSize = md.getMaxRecordSize();

    int numberOfEntities = 0;

    //
    // Open file
    //
    int fileHandle = 0;

    try {

      fileHandle = openTable(tablePath, "", 512);

    } catch (java.io.FileNotFoundException e) {

      throw new DatabaseException("Could not open physical table " + tablePath + ".", e);
    }

    int kno = md.getKNO(index);

    //
    // Seek the specified key
    //
    com.galrotec.jvkio.Jvkio32.pvkSeek(fileHandle, startKey.getBytes(), startKey.length(), kno);

    result = new Vector<Entity>(0);

    try {

      EOF = false;

      // The first record after the seek is read with mode 1. Each following record is read with
      // mode 2 at the bottom of the loop.
      byte[] recData = com.galrotec.jvkio.Jvkio32.pvkRead(fileHandle, recSize, 1);

      while (EOF == false) {

        if (recData.length <= 2) {
          EOF = true;
          break;
        }

        Vector<String> entityData = parseRecordData(recData, separator, externalKeySize);

        if (criteria.getMetadata().hasSubstrings()) {
          md = criteria.getMetadata();
        }

        //
        // Check constraints
        //
        if (criteria.checkConstraints(entityData)) {

          result.add(new Entity(md, entityData));

          numberOfEntities++;

          //
          // Reached maximum number of records?
          //
          if (maxNoRecords > 0 && numberOfEntities >= maxNoRecords) {
            break;
          }

        } else {

          if (criteria instanceof JvkCriteria) {

            // A rejected record ends the scan only when the JvkCriteria reports that the key range
            // has been left. Otherwise scanning continues.
            if (((JvkCriteria) criteria).isInKeyRange() == false) {
              break;
            }

          } else {
            // Other Criteria types are rejected only once a record fails their constraints. The
            // catch below closes the file before rethrowing.
            throw new DatabaseException("Wrong criteria object passed!");
          }
        }

        //
        // Next record.
        //
        recData = com.galrotec.jvkio.Jvkio32.pvkRead(fileHandle, recSize, 2);
      }
    } catch (DatabaseException e) {
      //
      // Close file and re-thow exception
      //
      if (fileHandle > 0) {
        com.galrotec.jvkio.Jvkio32.pvkClose(fileHandle);
      }

      throw e;
    }

    com.galrotec.jvkio.Jvkio32.pvkClose(fileHandle);

    return result;
  }

  /**
   * Query database by example.
   *
   * @param e An example of an entity to select.
   *
   * @return The result vector (containing zero or more Entities).
   */
  @Override
  public Vector<Entity> queryByExample(Entity e) throws DatabaseException {

    checkOS();
    return queryByExample(e, 0);
  }

  /**
   * Queries physical table using the supplied example. All entities matching the example are included in the result list.
   *
   * @param e An example of an entity to select.
   * @param maxNoRecords Maximum number of records to be returned. 0 (zero) means return all.
   *
   * @return The result vector (containing zero or more Entities).
   */
  @Override
  public Vector<Entity> queryByExample(Entity e, int maxNoRecords) throws DatabaseException {

    checkOS();

    String tablePath = getTableURL(e.getTableName());

    MetaData md = e.getMetaData();

    byte separator = md.getFieldSeparator();
    int externalKeySize = md.getExternalKeySize();
    int recSize = md.getMaxRecordSize();
    int exampleCount = e.getDataColumnCount();

    //
    // Open file
    //
    int fileHandle = 0;

    try {

      fileHandle = openTable(tablePath, "", 512);

    } catch (java.io.FileNotFoundException ex) {
      throw new DatabaseException("Could not open physical table " + tablePath + ".", ex);
    }

    //
    // Build vector of regular expressions if example specifies a value other
    // than the empty string.
    //
    Iterator<String> i = e.getData().iterator();
    Vector<Pattern> examples = new Vector<Pattern>(0);

    while (i.hasNext()) {

      String exampleData = i.next();

      // Null or empty example values become null placeholders, so the pattern list stays aligned
      // with column positions.
      if (exampleData != null && exampleData.length() > 0) {

        examples.add(Pattern.compile(exampleData));

      } else {
        examples.add(null);
      }
    }

    int numberOfEntities = 0;

    Vector<Entity> result = new Vector<Entity>(0);

    EOF = false;

    while (EOF == false) {

      byte[] recData = com.galrotec.jvkio.Jvkio32.pvkRead(fileHandle, recSize, 2);

      if (recData.length <= 2) {
        EOF = true;
        break;
      }

      Vector<String> entityData = parseRecordData(recData, separator, externalKeySize);

      //
      // Check if all datafields match
      //
      boolean accept = true;

      // Example columns and data columns are matched by position, and a null pattern places no
      // constraint on its column. matches() must cover the whole field, so "AB" does not match
      // "ABC" but "AB.*" does.
      for (int exampleNo = 0; exampleNo < exampleCount; exampleNo++) {

        Pattern examplePattern = examples.get(exampleNo);

        if (examplePattern != null) {

          String testData = entityData.get(exampleNo);

          if (examplePattern.matcher(testData).matches() == false) {
            accept = false;
            break;
          }
        }
      }

      if (accept) {

        result.add(new Entity(md, entityData));

        numberOfEntities++;

        //
        // Reached maximum number of records?
        //
        if (maxNoRecords != 0 && numberOfEntities >= maxNoRecords) {
          break;
        }
      }
    }

    //
    // Close physical file
    //
    com.galrotec.jvkio.Jvkio32.pvkClose(fileHandle);

    return result;
  }

  /**
   * Retrieves a single entity according to the selection criteria specified. Note that in most cases, this method can provide much better performance than the {@link #findByExample }method.
   *
   * @param criteria Selection criteria.
   *
   * @return The entity matching the crtieria, null if no matching record found.
   */
  @Override
  public Entity findByCriteria(Criteria criteria) throws DatabaseException {

    checkOS();
    Entity result = null;

    // A limit of 1 stops the scan at the first match.
    Vector<Entity> results = queryByCriteria(criteria, 1);

    if (results.size() > 0) {
      result = results.get(0);
    }

    return result;
  }

  /**
   * Queries physical table using the supplied example. Only the first matching record is included in the result value (which would be of primary interest to users using the findByXxx() conventions).
   * Note that in most cases, this method can provide much better performance than the {@link #findByCriteria }method where the findByCriteria()
   * version supports Java indices and substring search.
   *
   * @param e An example of an entity to select.
   *
   * @return The result entity, null if not found.
   */
  @Override
  public Entity findByExample(Entity e) throws DatabaseException {

    checkOS();

    Entity result = null;

    String tablePath = getTableURL(e.getTableName());

    MetaData md = e.getMetaData();

    byte separator = md.getFieldSeparator();
    int externalKeySize = md.getExternalKeySize();
    int recSize = md.getMaxRecordSize();

    //
    // Open file
    //
    int fileHandle = 0;

    try {

      fileHandle = openTable(tablePath, "", 512);

    } catch (java.io.FileNotFoundException ex) {
      throw new DatabaseException("Could not open physical file for table " + tablePath + " (database: " + dbName + ").", ex);
    }

    try {

      //
      // Generate key
      //
      byte[] key = generateKey(e, 1);

      //
      // First seek exact. If that fails, then seek a generic key (useful
      // if searched for value is longer than physical field size)
      //
      int seek = com.galrotec.jvkio.Jvkio32.pvkSeek(fileHandle, key, key.length, 0);

      // The trimmed key is tried only if the exact seek failed and the table has an external key.
      if (seek != 0 && externalKeySize > 0) {
        key = new String(key).trim().getBytes();
        seek = com.galrotec.jvkio.Jvkio32.pvkSeek(fileHandle, key, key.length, 0);
      }

      if (seek == 0) {

        // pvkSeek returns 0 on success. The record it positioned on is read with mode 1.
        byte[] recData = com.galrotec.jvkio.Jvkio32.pvkRead(fileHandle, recSize, 1);

        if (recData.length > 2) {

          //
          // Parse record data
          //
          Vector<String> entityData = parseRecordData(recData, separator, externalKeySize);

          result = new Entity(md, entityData);
        }
      }
    } catch (DatabaseException ex) {
      //
      // Close file and re-thow exception
      //
      if (fileHandle > 0) {
        com.galrotec.jvkio.Jvkio32.pvkClose(fileHandle);
      }

      throw ex;
    }

    //
    // Close physical file
    //
    com.galrotec.jvkio.Jvkio32.pvkClose(fileHandle);

    return result;
  }

  /**
   * Not implemented; always returns 0.
   *
   * @param e selection criteria
   *
   * @return number of deleted entities (always 0)
   */
  @Override
  public int deleteByCriteria(Criteria e) throws DatabaseException {

    checkOS();
    int entitiesDeleted = 0;

    return entitiesDeleted;
  }

  /**
   * Deletes all records matching the supplied example.
   *
   * @param e An example of the entities to delete.
   *
   * @return number of deleted entities
   */
  @Override
  public int deleteByExample(Entity e) throws DatabaseException {

    checkOS();
    int entitiesDeleted = 0;

    String tablePath = getTableURL(e.getTableName());

    MetaData md = e.getMetaData();
    int recSize = md.getMaxRecordSize();

    //
    // Open file
    //
    int fileHandle = 0;

    try {
      // Modifying operations open with flags 0, while read-only ones use 512.
      fileHandle = openTable(tablePath, "", 0);

    } catch (java.io.FileNotFoundException ex) {
      throw new DatabaseException("Could not open physical table " + tablePath + ".", ex);
    }

    //
    // Build vector of regular expressions if example specifies a value other
    // than the empty string.
    //
    Iterator<String> i = e.getData().iterator();
    Vector<Pattern> examples = new Vector<Pattern>(0);

    while (i.hasNext()) {

      String exampleData = i.next();

      if (exampleData != null && exampleData.length() > 0) {

        examples.add(Pattern.compile(exampleData));

      } else {
        examples.add(null);
      }
    }

    int exampleCount = e.getDataColumnCount();
    byte separator = md.getFieldSeparator();
    int externalKeySize = md.getExternalKeySize();

    boolean eof = false;

    try {

      while (eof == false) {

        byte[] recData = com.galrotec.jvkio.Jvkio32.pvkRead(fileHandle, recSize, 2);

        if (recData.length <= 2) {
          eof = true;
          break;
        }

        Vector<String> entityData = parseRecordData(recData, separator, externalKeySize);

        //
        // Check if all datafields match
        //
        boolean accept = true;

        for (int exampleNo = 0; exampleNo < exampleCount; exampleNo++) {

          Pattern examplePattern = examples.get(exampleNo);

          if (examplePattern != null) {

            String testData = entityData.get(exampleNo);

            if (examplePattern.matcher(testData).matches() == false) {
              accept = false;
              break;
            }
          }
        }

        if (accept) {

          // The key is built from the record just read, not from the example, so each matching
          // record is removed by its own key.
          byte[] key = generateKey(md, entityData, 1);

          com.galrotec.jvkio.Jvkio32.pvkRemove(fileHandle, key, key.length);

          entitiesDeleted++;
        }
      }
    } catch (DatabaseException ex) {
      //
      // Close file and re-thow exception
      //
      if (fileHandle > 0) {
        com.galrotec.jvkio.Jvkio32.pvkClose(fileHandle);
      }

      throw ex;
    }

    //
    // Close physical file
    //
    com.galrotec.jvkio.Jvkio32.pvkClose(fileHandle);

    return entitiesDeleted;
  }

  /**
   * Deletes the record identified by the primary key of the supplied entity.
   *
   * @param e the entity to delete
   *
   * @return number of deleted entities
   */
  @Override
  public int deleteEntity(Entity e) throws DatabaseException {

    checkOS();
    int entitiesDeleted = 0;

    String tablePath = getTableURL(e.getTableName());

    //
    // Open file
    //
    int fileHandle = 0;

    try {
      fileHandle = openTable(tablePath, "", 0);

    } catch (java.io.FileNotFoundException ex) {
      throw new DatabaseException("Could not open physical table " + tablePath + ".", ex);
    }

    try {

      byte[] key = generateKey(e, 1);

      com.galrotec.jvkio.Jvkio32.pvkRemove(fileHandle, key, key.length);

      entitiesDeleted++;

    } catch (DatabaseException ex) {

      if (fileHandle > 0) {
        com.galrotec.jvkio.Jvkio32.pvkClose(fileHandle);
      }

      throw ex;
    }

    //
    // Close physical file
    //
    com.galrotec.jvkio.Jvkio32.pvkClose(fileHandle);

    return entitiesDeleted;
  }

  /**
   * Saves the speficied entity to the database. If the entity already resides in the database, a record is updated with new data. Otherwise, changes are inserted as a new record.
   *
   * @param e the entity to be persisted.
   */
  @Override
  public void updateEntity(Entity e) throws DatabaseException {

    checkOS();

    int ret = 0;

    String tablePath = getTableURL(e.getTableName());

    MetaData md = e.getMetaData();

    //
    // Open file
    //
    int fileHandle = 0;

    try {
      fileHandle = openTable(tablePath, "", 0);

    } catch (java.io.FileNotFoundException ex) {
      throw new DatabaseException("Could not open physical table " + tablePath + ".", ex);
    }

    //
    // Marshall data
    //
    Vector<String> vData = e.getData();
    byte separator = md.getFieldSeparator();
    int externalKeySize = md.getExternalKeySize();
    int maxRecSize = md.getMaxRecordSize();

    // With an external key, field 0 is also passed separately as the key bytes. Otherwise an empty
    // key is passed.
    byte[] externalKey = externalKeySize > 0 && vData.size() > 0 ? vData.get(0).getBytes() : new byte[0];

    byte[] recData = marshallEntityData(vData, separator, externalKeySize, maxRecSize);

    //
    // Attempt to update
    //
    ret = com.galrotec.jvkio.Jvkio32.pvkWrite(fileHandle, recData, externalKey, externalKeySize);

    //
    // Was record updated?
    //
    if (ret != 0) {

      ret = com.galrotec.jvkio.Jvkio32.pvkInsert(fileHandle, recData, externalKey, externalKeySize);

      //
      // Was record inserted?
      //
      if (ret != 0) {

        // The error number is read before the file is closed and is used as an index into
        // errorCodes.
        int pvkError = com.galrotec.jvkio.Jvkio32.pvkGetErrno();

        com.galrotec.jvkio.Jvkio32.pvkClose(fileHandle);
        throw new DatabaseException("Update failed!", pvkError, com.galrotec.jvkio.Jvkio32.errorCodes[pvkError]);
      }
    }

    //
    // Close physical file
    //
    com.galrotec.jvkio.Jvkio32.pvkClose(fileHandle);
  }

  /**
   * Retrieve metadata from a physical table.
   *
   * @param tableName Table name (database management system specific way)
   * @param password password for table
   *
   * @return An intance of MetaData containing column information.
   */
  @Override
  public MetaData retrieveMetaData(String tableName, String password) throws DatabaseException {

    checkOS();

    SortedMap<Integer, String> workMap = new TreeMap<Integer, String>();
    Hashtable<Integer, String> knoMap = new Hashtable<Integer, String>(0);
    Hashtable<String, Integer> indexNameMap = new Hashtable<String, Integer>(0);

    byte[] dict = null;

    MetaData md = new MetaData(tableName);

    String tablePath = getTableURL(tableName);

    //
    // Open file
    //
    int fileHandle = 0;

    try {

      fileHandle = openTable(tablePath, password, 512);
    } catch (java.io.FileNotFoundException e) {

      throw new DatabaseException("Could not open physical file for table " + tableName + " (database: " + dbName + ").", e);
    }

    //
    // Get external key size
    //
    int externalKeySize = com.galrotec.jvkio.Jvkio32.pvkGetExternalKeySize(fileHandle);

    md.setExternalKeySize(externalKeySize);

    //
    // Get the actual size of the data portion of the record
    //
    int maxRecordSize = com.galrotec.jvkio.Jvkio32.pvkGetMaxRecordSize(fileHandle);

    //
    // Add room for the external key and one extra byte
    //
    md.setMaxRecordSize(maxRecordSize + externalKeySize + 1);

    //
    // Get Maximum KNO
    //
    int maxKNO = com.galrotec.jvkio.Jvkio32.pvkGetMaxKNO(fileHandle);

    md.setMaxKNO(maxKNO);

    //
    // Now we need to extract the Special key (0) so that we can found out the field separator character
    //
    byte separator = (byte) 0x8A;

    // Special key 0 is read only for the field separator, which is element 10. If the read returns
    // 20 bytes or fewer, or element 10 is empty, the default byte is kept.
    dict = com.galrotec.jvkio.Jvkio32.pvkDict(fileHandle, 0);

    //
    // Was a valid Special key (0) read successfully?
    //
    if (dict.length > 20) {

      ArrayList<String> dictInfo = parseMetaData(dict);
      String tmp = dictInfo.get(10);

      separator = tmp.length() > 0 ? (byte) tmp.charAt(0) : separator;
    }

    md.setFieldSeparator(separator);

    //
    // The next column number will be incremented every time a field defnition is processed
    // The number is NOT the position within the actual record (we're not dividing up the record at all!)
    // The number will match the actual field position when the whole record is filled with data.
    //
    int columnCount = 1;

    //
    // Check for external key
    //
    if (externalKeySize > 0) {

      ColumnMetaData cmd = new ColumnMetaData();
      cmd.tableName = tableName;
      cmd.name = "ExternalKey";
      cmd.label = "External Key";
      cmd.type = -1;
      cmd.typeName = "S";
      cmd.precision = 0;
      cmd.scale = externalKeySize;
      cmd.length = externalKeySize;
      cmd.nullable = 0;
      cmd.caseSensitive = true;
      cmd.autoIncrement = false;
      cmd.currency = false;
      cmd.readOnly = false;
      cmd.writable = true;
      cmd.columnNumber = columnCount;
      cmd.initialValue = "";

      md.addColumn(cmd);

      //
      // Add hardcoded primary key to work map
      //
      workMap.put(new Integer(101), "1:1:1:A");
      indexNameMap.put("KPRIMARY", new Integer(1));

      columnCount++;
    }

    //
    // Process dictionary
    //
    do {

      // The dictionary is read by column number. With an external key in column 1, field
      // definitions are read from entry 2 on. Reading stops at the first entry shorter than 20
      // bytes or whose second byte is non-zero.
      dict = com.galrotec.jvkio.Jvkio32.pvkDict(fileHandle, columnCount);

      //
      // Was dictionary information read successfully?
      //
      if (dict.length >= 20 && dict[1] == 0) {

        ArrayList<String> dictInfo = parseMetaData(dict);

        float tempLength = Float.valueOf(dictInfo.get(4)).floatValue();
        // The dictionary length is converted by adding ten times its fractional part to its whole
        // part. For "12.3" this is 12 + 0.3 * 10 = 15. The float remainder is only close to 0.3,
        // so the sum is rounded.
        long length = Math.round(Math.floor(tempLength) + ((tempLength % 1) * 10));

        ColumnMetaData cmd = new ColumnMetaData();
        cmd.tableName = tableName;
        cmd.name = dictInfo.get(1);
        cmd.label = dictInfo.get(2);
        cmd.type = -1;
        cmd.typeName = dictInfo.get(3);
        cmd.precision = 0;
        cmd.scale = 1;
        cmd.length = length;
        // A field is nullable unless its flags contain "R", and case sensitive unless they contain
        // "U".
        cmd.nullable = dictInfo.get(14).indexOf("R") == -1 ? 1 : 0;
        cmd.caseSensitive = dictInfo.get(14).indexOf("U") == -1;
        cmd.autoIncrement = false;
        cmd.currency = false;
        cmd.readOnly = false;
        cmd.writable = true;
        cmd.columnNumber = columnCount;
        cmd.initialValue = dictInfo.get(15);

        //
        // Check for a key
        //
        String tmpKey = dictInfo.get(11);

        // A '+' anywhere in the key string marks the column as auto-increment.
        if (tmpKey.indexOf('+') != -1) {
          cmd.autoIncrement = true;
        }

        md.addColumn(cmd);

        columnCount++;

        //
        // Now parse the key information string: <Key no>:<Key position>:<Rows>:<Duplicates flag> / <Key name>
        // Each key is separated by comma (,)
        //
        if (tmpKey.indexOf(":") != -1) {

          String[] keyDefs = tmpKey.split(",");

          for (String keyDef : keyDefs) {

            int p1 = 0;
            int p2 = 0;
            int p3 = 0;

            p1 = keyDef.indexOf(":");

            if (p1 > 0) {
              // Without a second colon, indexOf returns -1 and p2 ends up equal to p1. The checks
              // below then skip this definition.
              p2 = keyDef.substring(p1 + 1).indexOf(":") + p1 + 1;
            }

            if (p2 > p1) {
              p3 = keyDef.substring(p2 + 1).indexOf("/") + p2 + 1;
            }

            if (p2 > p1) {
              int keyNo = Integer.parseInt(keyDef.substring(0, p1));
              int posNo = Integer.parseInt(keyDef.substring(p1 + 1, p2));
              // The work map key is keyNo * 100 + posNo, so key 2 position 3 becomes 203. The
              // TreeMap then yields segments grouped by key and ordered by position. Positions of
              // 100 or more would collide with the next key. The value is prefixed with the column
              // number, so column 4 with "2:3:1:A/BYNAME" gives "4:2:3:1:A/BYNAME".
              workMap.put(new Integer((keyNo * 100) + posNo), Integer.toString(cmd.columnNumber) + ":" + keyDef);

              if (p3 > 0) {
                // Index names are stored upper-case, so "2:3:1:A/BYNAME" maps "BYNAME" to key 2.
                indexNameMap.put(keyDef.substring(p3 + 1).toUpperCase(), new Integer(keyNo));
              }
            }
          }
        }

      } else {
        break;
      }
    } while (true);

    // The file is closed once the dictionary has been read. The key maps below are built in memory
    // only.
    com.galrotec.jvkio.Jvkio32.pvkClose(fileHandle);

    //
    // Traverse work map and build final KNO map
    //
    for (Iterator i = workMap.values().iterator(); i.hasNext();) {

      String keyDef = (String) i.next();

      int p1 = 0;
      int p2 = 0;
      int p3 = 0;
      int p4 = 0;

      p1 = keyDef.indexOf(":");

      if (p1 > 0) {
        p2 = keyDef.substring(p1 + 1).indexOf(":") + p1 + 1;
      }

      if (p2 > 0) {
        p3 = keyDef.substring(p2 + 1).indexOf(":") + p2 + 1;
      }

      if (p3 > 0) {
        // Without a "/", indexOf returns -1 and p4 equals p3, so the else branch below takes the
        // rest of the string.
        p4 = keyDef.substring(p3 + 1).indexOf("/") + p3 + 1;
      }

      if (p3 > p2) {

        // Values here read column:keyNo:position:rest, so the key number sits between the first
        // and second colons.
        int kno = Integer.parseInt(keyDef.substring(p1 + 1, p2));

        String def = knoMap.get(kno);

        if (def == null) {
          def = "";
        } else {
          def += ":";
        }

        if (p4 > p3) {
          // Each segment is stored as the column, a "/", and the text after the position up to any
          // "/" name. So "4:2:3:1:A/BYNAME" adds "4/1:A" to key 2. Further segments of the same
          // key are joined with ":", as in "4/1:A:7/1:A".
          def += keyDef.substring(0, p1) + "/" + keyDef.substring(p3 + 1, p4);
        } else {
          def += keyDef.substring(0, p1) + "/" + keyDef.substring(p3 + 1);
        }

        knoMap.put(new Integer(kno), def);
      }
    }

    md.setKnoMap(knoMap);
    md.setIndexNameMap(indexNameMap);

    return md;
  }

  /**
   * Parses MetaData information
   *
   * @param buf Buffer containing Metadata information
   *
   * @return an ArrayList containing Metadata information
   */
  protected ArrayList parseMetaData(byte[] buf) {

    ArrayList<String> elements = new ArrayList<String>(0);

    int elementLength = 0;
    int parsePos = 0;

    while (parsePos < buf.length) {

      int noDefBytes = 1;

      elementLength = (int) buf[parsePos] & 0xFF;

      if (elementLength > 127) {

        noDefBytes = 2;
        // A length byte above 127 starts a two-byte length. Its low seven bits are the high byte
        // and the next byte is the low byte, so 0x81 0x05 gives 256 * 1 + 5 = 261 bytes of data
        // after a 2-byte prefix.
        elementLength = 256 * (elementLength - 128) + ( (int) buf[parsePos + 1] & 0xFF);
      }

      if ( (parsePos + noDefBytes + elementLength) > buf.length) {
        elements.add("");
      } else {
        elements.add(new String(buf, parsePos + noDefBytes, elementLength));
      }

      // Each element takes its prefix plus its data, so the position always moves forward by at
      // least one byte and the loop ends.
      parsePos += (elementLength + noDefBytes);

      // Clamping stops parsePos from jumping past the end when a length runs over the buffer, and
      // the loop then ends.
      if (parsePos > buf.length) {
        parsePos = buf.length;
      }
    }

    return elements;
  }

  /**
   * Builds the physical file path of a table. Assumes the dbURL property has been initialized.
   *
   * @param tableName table name
   *
   * @return physical file path
   */
  protected String getTableURL(String tableName) {

    String result = null;

    //
    // Append default extension if none given
    //
    if (tableName.indexOf('.') == -1) {
      // Names without a dot get the default extension, so "AR_Customer" becomes "AR_Customer.M4T".
      tableName += ".M4T";
    }
    // One case for the table part, so one folder serves every spelling of a table name.
    tableName = tableName.toUpperCase();

    if (dbName == null) {
      // dbURL is concatenated without a separator, so it must already end in one.
      return dbURL + tableName;
    }

    //
    // System database
    //
    if ("MAS_SYSTEM".equals(dbName.toUpperCase())) {
      // The system database name is compared case-insensitively.
      result = dbURL + "MAS_SYSTEM" + File.separator + tableName;
    }

    //
    // Company marker
    //
    else if (dbName.length() == 7 && dbName.toUpperCase().indexOf("MAS_") == 0) {

      // A seven-character name starting with MAS_ (any case) is a company database, and its last
      // three characters form the company code. With dbName "MAS_ABC" and table "AR_Customer.M4T",
      // the path is dbURL + "MAS_ABC/ARABC/AR_CUSTOMER.M4T" (with the system's separator).
      String company = dbName.substring(4);
      result = dbURL + dbName + File.separator + tableName.substring(0, 2) + company + File.separator + tableName;

    } else {
      result = dbURL + dbName + File.separator + tableName;
    }

    return result;
  }

  /**
   * Opens a physical table.
   *
   * @param fileName physical file path
   * @param password table password
   * @param openFlags open flags passed to jvkio
   *
   * @return file handle
   *
   * @exception java.io.FileNotFoundException if the file does not exist or could not be opened
   */
  protected int openTable(String fileName, String password, int openFlags) throws FileNotFoundException {

    int fileHandle = -1;

    File tmpFile = new File(fileName);

    if (tmpFile.exists()) {
      fileHandle = Jvkio32.pvkOpenEx(fileName, password, (short) openFlags);
    }

    // A missing file and a failed pvkOpenEx both yield -1 and both are reported as
    // FileNotFoundException, so a returned handle is never -1.
    if (fileHandle == -1) {
      throw new FileNotFoundException(fileName);
    }

    return fileHandle;
  }

  protected static byte[] marshallEntityData(Vector<String> data, byte fieldSeparator, int externalKeySize, int maxRecSize) {

    ByteArrayOutputStream buf = new ByteArrayOutputStream();

    Iterator i = data.iterator();

    while (i.hasNext()) {

      String next = (String) i.next();

      if (next != null) {

        // String.getBytes() uses the platform default charset, as does new String(...) when
        // records are parsed.
        byte[] bytes = next.getBytes();
        buf.write(bytes, 0, bytes.length);
      }

      // Every field, including the last one and null ones, is followed by the separator, so ["A",
      // null, "C"] with ';' becomes "A;;C;".
      buf.write(fieldSeparator);
    }

    return buf.toByteArray();
  }

  protected static Vector<String> parseRecordData(byte[] recData, byte fieldSeparator, int externalKeySize) {

    Vector<String> result = new Vector<String>(0);

    int p = 0;

    // The first externalKeySize bytes are the external key and have no separator after them. The
    // key field is added only when the record is at least that long.
    if (recData.length >= externalKeySize && externalKeySize > 0) {

      result.add(new String(recData, 0, externalKeySize));

      p = externalKeySize;
    }

    int i = p;

    for (i = p; i < recData.length; i++) {

      if (recData[i] == fieldSeparator) {

        result.add(new String(recData, p, i - p));

        p = i + 1;
      }
    }

    // Text after the last separator becomes a final field, but a trailing separator adds no empty
    // field. With key size 3, "K01A;B;" parses to ["K01", "A", "B"].
    if (p < i) {
      result.add(new String(recData, p, i - p));
    }

    return result;
  }

  @Override
  public int deleteTable(String table) throws DatabaseException {

    checkOS();
    int result = 0;

    com.galrotec.util.FileUtils.deleteFile(this.getTableURL(table));

    return result;
  }

  /**
   * Throws a DatabaseException if jvkio is not supported on this OS.
   */
  private void checkOS() throws DatabaseException {

    if (com.galrotec.db.DatabaseBroker.isJvkioSupported() == false) {
      throw new DatabaseException("JvkBroker: Unsupported OS (" + System.getProperty("os.name") + ").");
    }
  }

  /**
   * Creates a new, empty Criteria object that can be used to query the database.
   *
   * @param tableName name of table to be accessed by the criteria and associated query
   *
   * @return empty instance of criteria
   */
  @Override
  public Criteria newCriteria(String tableName) throws DatabaseException {

    return new JvkCriteria(super.getMetaData(tableName));
  }

  /**
   * Creates a new, empty Criteria object that can be used to query the database.
   *
   * @param md metadata instance to be accessed by the criteria and associated query
   *
   * @return empty instance of criteria
   */
  @Override
  public Criteria newCriteria(MetaData md) throws DatabaseException {

    return new JvkCriteria(md);
  }
}
