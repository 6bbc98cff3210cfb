package com.galrotec.db;

import com.galrotec.util.StringUtils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Stores Entity records in HSQLDB, either as one table column per field, or in the packed layout
 * of EXTERNALKEY, FIELDSEP and RECORDDATA when the metadata declares an external key size and no
 * substrings. One connection serves the broker.
 */
public class HsqlBroker extends AbstractBroker {
   
    private Connection conn = null;
    /**
     * The last statement whose results may still be in use. The next call to resetConnection
     * closes it, so a query's ResultSet lives only until the broker's next operation.
     */
    private Statement lastSuccessfulStatement = null;
    private final String EXTERNALKEY = "EXTERNALKEY";
    private String currentDatabase = "";
    
    public HsqlBroker(String URL, String user, String password)
            throws DatabaseException {

        super(URL, user, password);
        if (this.conn == null) {
            try {
                // Loads the HSQLDB JDBC driver before the connection is requested. Any failure is
                // reported together with the URL.
                Class.forName("org.hsqldb.jdbcDriver");
                this.conn = DriverManager.getConnection(this.dbURL, this.dbUser,
                        this.dbPassword);
            } catch (Exception e) {
                throw new DatabaseException(
                        "Was trying to connect to \"" + this.dbURL + "\".", e);
            }
        }
    }

    public void setDatabase(String database) throws DatabaseException {
        super.setDatabase(database);
        this.currentDatabase = database;
       
        Statement stmnt = null;
        try {
            //Check for the right schema
            ResultSet knownSchemii = this.conn.getMetaData()
                    .getSchemas();
            knownSchemii.beforeFirst();
            boolean found = false;
            while (knownSchemii.next()) {
                // The match is exact and case-sensitive. A schema that is missing is created, then
                // made current, so unqualified table names in later SQL resolve inside it.
                if (knownSchemii.getString("TABLE_SCHEM").compareTo(database) == 0) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                String createSchemaSQL = "CREATE SCHEMA " + database + " AUTHORIZATION DBA";
                stmnt = this.conn.createStatement(
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);                    
                stmnt.execute(createSchemaSQL);
                stmnt.close();
                stmnt = null;
            }
            String setSchemaSQL = "SET SCHEMA " + database;
            stmnt = this.conn.createStatement(
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);                    
            stmnt.execute(setSchemaSQL);
            stmnt.close();
            stmnt = null;
        } catch (Exception e) {
            throw new DatabaseException("Could not set hsql schema to "
                    + database, e);
        } finally {
            if (stmnt != null) {
                try {
                    stmnt.close();
                } catch (SQLException e) {
                }
            }
        }
        
    }

    /**
     * Queries the database for the number of records in a table.
     * 
     * @return the number of records in the passed table
     * @throws DatabaseException
     *                    if the table does not exist or there is another,
     *                    database related, problem.
     */
    public int getNumberOfRecords(String tableName) throws DatabaseException {
        int result = 0;
        tableName = getRealTableName(tableName);
        resetConnection();
        String sql = "SELECT COUNT(*) FROM " + tableName;
        Statement stmnt = null;

        try {
            stmnt = this.conn.createStatement(
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            ResultSet s = executeQuery(sql, stmnt);

            // first() needs the scrollable statement type. COUNT(*) always returns exactly one
            // row.
            s.first();
            result = s.getInt(1);
            stmnt.close();
            stmnt = null;
        } catch (Exception e) {
            throw new DatabaseException(
                    "Exception during HsqlBroker::getNumberOfRecords() on table:"
                            + tableName, e);
        } finally {
            if (stmnt != null) {
                try {
                    stmnt.close();
                } catch (SQLException e) {
                }
            }
        }

        return result;
    }

    public boolean tableExists(String database, String tableName) {
        boolean retval = false;
        try {
            tableName = getRealTableName(tableName);
            // This may create the schema as a side effect. Failures are printed and reported as
            // false, not thrown.
            setDatabase(database);
            ResultSet knownTables = this.conn.getMetaData().getTables(null,
                    database, null, null);
            knownTables.beforeFirst();
            
            while (knownTables.next()) {
                if (knownTables.getString("TABLE_NAME").toUpperCase().compareTo(
                        tableName) == 0) {
                    retval = true;
                    break;
                }
            }

        } catch (SQLException e) {
            System.err
                    .println("SQL Error in HsqlBrober::tableExists() for database:"
                            + database + " and table:" + tableName);
            e.printStackTrace();
        } catch (DatabaseException e) {
            System.err.println("Database " + database
                    + " is not in the HSQL schema!");
            e.printStackTrace();
        }

        return retval;
    }

    /**
     * Table names are upper-cased after StringUtils.translate with "." and "_", so every lookup
     * compares against upper-case names.
     */
    private String getRealTableName(String tableName) {
        return StringUtils.translate(tableName, ".", "_").toUpperCase();
    }

    /**
     * Queries the database for all records available and stores them in an
     * instance of Vector. Compare also the note @see queryAll(String, int).
     * 
     * @param tableName
     *                    the name of the table
     * @return an instance of Vector that contains an Entity instance for each
     *        record the query returned.
     * @throws DatabaseException
     *                     if the connection could not be resetted, there was an
     *                     exception during query() or the table specified is
     *                     not a valid table in the current database.
     */
    public Vector<Entity> queryAll(String tableName) throws DatabaseException {
        Vector<Entity> result = null;
        tableName = getRealTableName(tableName);
        resetConnection();
        String sql = "SELECT * FROM " + tableName;
        Statement stmnt = null;

        try {
            stmnt = this.conn.createStatement(
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            ResultSet s = executeQuery(sql, stmnt);
            MetaData md = retrieveMetaData(tableName, "");
            result = loadResultSet(s, md);
            stmnt.close();
            stmnt = null;

        } catch (Exception e) {
            throw new DatabaseException(
                    "Exception during HsqlBroker::queryAll() on table:"
                            + tableName, e);
        } finally {
            if (stmnt != null) {
                try {
                    stmnt.close();
                } catch (SQLException e) {
                }
            }
        }

        return result;
    }

    /**
     * Queries the database for a maximum amount of records available and stores
     * them in an instance of Vector. This rather format is advisable as it
     * allows to query only a subset of the records for performance.
     * 
     * @param tableName
     *                    the name of the table
     * @param maxNoRecords
     *                    the maximum number of records to return from the query
     * 
     * @return an instance of Vector that contains an Entity instance for each
     *        record the query returned.
     * @throws DatabaseException
     *                     if the connection could not be resetted, there was an
     *                     exception during query() or the table specified is
     *                     not a valid table in the current database.
     */
    public Vector<Entity> queryAll(String tableName, int maxNoRecords)
            throws DatabaseException {
        Vector<Entity> result = queryAll(tableName);
        // setSize both truncates and pads: 3 rows with maxNoRecords 5 give 3 entities and 2 nulls,
        // while maxNoRecords 1 keeps only the first. A negative value throws.
        result.setSize(maxNoRecords);
        return result;
    }

    /**
     * @see com.galrotec.db.AbstractBroker#queryByCriteria(Criteria, int)
     */
    public Vector<Entity> queryByCriteria(Criteria criteria)
            throws DatabaseException {
        Vector<Entity> result = new Vector<Entity>();
        resetConnection();

        MetaData md = criteria.getMetadata();

        String sql = criteria.getWhereClause();
        String tableName = getRealTableName(md.getTableName());

        sql = "SELECT * FROM " + tableName + " " + sql;
        Statement stmnt = null;

        try {
            stmnt = this.conn.createStatement(
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            ResultSet s = executeQuery(sql, stmnt);
            result = loadResultSet(s, md);
            // The statement stays open and is closed by the next resetConnection, after the rows
            // have been copied into entities.
            lastSuccessfulStatement = stmnt;

        } catch (Exception e) {
            throw new DatabaseException(
                    "Exception during HsqlBroker::queryByCriteria() on table:"
                            + tableName, e);
        } 

        return result;
    }

    /**
     * @see com.galrotec.db.AbstractBroker#queryByCriteria(Criteria, int)
     */
    public Vector<Entity> queryByCriteria(Criteria criteria, int maxNoRecords)
            throws DatabaseException {
        Vector<Entity> result = queryByCriteria(criteria);
        result.setSize(maxNoRecords);
        return result;
    }

    /**
     * Retrieves a specific number of records which equal the handed over
     * example. It is extremly important to use this funtion only on indexed
     * fields for performance. You have been warned.
     * 
     * @param entity
     *                    an instance of an Entity that contains the needed data
     * @return an instance of Vector that contains an Entity instance for each
     *        record the query returned.
     * @throws DatabaseException
     *                     if the connection could not be resetted, there was an
     *                     exception during query() or the table specified is
     *                     not a valid table in the current database.
     */
    public Vector<Entity> queryByExample(Entity entity) throws DatabaseException {
        Vector<Entity> result = new Vector<Entity>();
        resetConnection();

        MetaData md = entity.getMetaData();
        StringBuffer whereVal = new StringBuffer();
        Vector<String> whereParams = new Vector<String>();

        for (int i = 0; i < entity.getDataColumnCount(); i++) {
            // Null and empty column values leave that column unconstrained. If every value is
            // empty there is no WHERE clause and every row is returned.
            if (entity.getColumnData(i + 1) != null
                    && !entity.getColumnData(i + 1).equals("")) {
                String columnName = md.getColumnName(i + 1);
                if (columnName != null && columnName.compareTo("") != 0) {
                    if (whereVal.length() > 0) {
                        whereVal.append(" AND ");
                    }
                    whereVal.append(columnName).append("=?");
                    whereParams.add(entity.getColumnData(i + 1));
                }
            }
        }

        String tableName = getRealTableName(md.getTableName());
        String sql = "SELECT * FROM " + tableName + " ";
        if (whereVal.toString().compareTo("") != 0) {
            sql += " WHERE " + whereVal.toString();
        }

        PreparedStatement stmnt = null;

        try {
            stmnt = this.conn.prepareStatement(sql,
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            for (int i = 0; i < whereParams.size(); i++) {
                // Every value is bound as a string, in the same order the placeholders were
                // appended.
                stmnt.setString(i + 1, whereParams.get(i));
            }
            ResultSet s = stmnt.executeQuery();
            result = loadResultSet(s, md);
            lastSuccessfulStatement = stmnt;

        } catch (Exception e) {
            throw new DatabaseException("Error reading records", e);
        } 

        return result;
    }

    /**
     * Calls queryByExample(Entity) internally and sizes the result to the
     * passed number of records, padding with <code>null</code> if fewer were
     * found.
     * 
     * @param entity
     *                    an instance populated to be used to locate instances
     * @param maxNoRecords
     *                    the size of the returned Vector
     */
    public Vector<Entity> queryByExample(Entity entity, int maxNoRecords)
            throws DatabaseException {
        Vector<Entity> result = queryByExample(entity);
        result.setSize(maxNoRecords);
        return result;
    }

    /**
     * @see com.galrotec.db.AbstractBroker#findByCriteria(Criteria)
     */
    public Entity findByCriteria(Criteria criteria) throws DatabaseException {
        Entity result = null;
        // setSize(1) pads an empty result with null, so get(0) returns null instead of throwing
        // when nothing matched.
        result = queryByCriteria(criteria, 1).get(0);
        return result;
    }

    /**
     * Calls queryByExample(Entity, int) internally but sets the number of
     * records max returned to 1.
     * 
     * @return an Entity instance populated with data if found. Returns
     *        <code>null</null> if no instance matching the example was
     *        found. Will return the first record found if more than one is
     *        found.
     * @param entity
     *                    an instance populated to be used to locate an instance
     *                    to return
     */
    public Entity findByExample(Entity entity) throws DatabaseException {
        Entity result = null;
        result = queryByExample(entity, 1).get(0);
        return result;
    }

    public int deleteByCriteria(Criteria criteria) throws DatabaseException {
        int entitiesDeleted = 0;
        Vector<Entity> results = queryByCriteria(criteria);
        // All matches are loaded into the Vector before deleting starts. deleteEntity's
        // resetConnection closes the query's statement, but that does not disturb this iteration.
        Iterator<Entity> it = results.iterator();
        Entity e;

        while (it.hasNext()) {
            e = it.next();
            entitiesDeleted += deleteEntity(e);
        }

        return entitiesDeleted;
    }

    /**
     * Finds all records equal to the passed example and deletes them.
     * 
     * @param entity an Entity instance defining a data set to search for
     * @return the number of records deleted.
     * @throws DatabaseException if something goes wrong but to some records
     *        were already deleted
     */
    public int deleteByExample(Entity entity) throws DatabaseException {
        int entitiesDeleted = 0;
        Vector<Entity> results = queryByExample(entity);
        Iterator<Entity> it = results.iterator();
        Entity e;

        while (it.hasNext()) {
            e = it.next();
            entitiesDeleted += deleteEntity(e);
        }

        return entitiesDeleted;
    }

    /*
     * @see com.galrotec.db.AbstractBroker#deleteEntity(com.galrotec.db.Entity)
     */
    public int deleteEntity(Entity entity) throws DatabaseException {
        int entitiesDeleted = 0;
        resetConnection();

        // Check if the the table exists, create exception if it doesn't.
        // Populate the metadata.
        MetaData md = entity.getMetaData();
        String tableName = md.getTableName();
        if (!checkForTable(tableName)) {
            throw new DatabaseException(
                    "Exception during HsqlBroker::deleteEntity() - table does not exist:"
                            + tableName);
        }

        //Create the delete query:
        Vector<ColumnMetaData> colNames = md.getColumns();
        StringBuffer sql = new StringBuffer("DELETE FROM " + getRealTableName(tableName)
                + " WHERE ");
        Vector<String> whereParams = new Vector<String>();
        boolean first = true;
        for (ColumnMetaData column : colNames) {
            String columnName = column.getName();
            if (columnName != null && columnName.compareTo("") != 0) {
                String columnValue = entity.getColumnData(columnName);
                if (columnValue != null && columnValue.compareTo("") != 0) {
                    if (!first) {
                        sql.append(" AND ");
                    } else {
                        first = false;
                    }
                    sql.append(columnName).append("=?");
                    whereParams.add(columnValue);
                }
            }
        }

        // Execute only once the where clause holds all filled columns
        if (!first) {
            PreparedStatement stmnt = null;

            try {
                stmnt = this.conn.prepareStatement(sql.toString(),
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
                for (int i = 0; i < whereParams.size(); i++) {
                    stmnt.setString(i + 1, whereParams.get(i));
                }
                entitiesDeleted = stmnt.executeUpdate();
                stmnt.close();
                stmnt = null;
            } catch (Exception e) {
                throw new DatabaseException(
                        "Exception during HsqlBroker::deleteEntity()",
                        e);
            } finally {
                if (stmnt != null) {
                    try {
                        stmnt.close();
                    } catch (SQLException e) {
                    }
                }
            }
        }

        return entitiesDeleted;
    }

    /**
     * This method either creates a new record or overwrites an existing one.
     * The handed over entity is mandatory to contain all the required fields to
     * locate already existing records (usually the primar keys).
     * 
     * @param data
     *                    an instance of entity with the data to save
     * @throws DatabaseException
     *                     in case of any unrecoverable error throws a
     *                     DatabaseException with the recorded error message
     */
    public void updateEntity(Entity data) throws DatabaseException {
        MetaData md = data.getMetaData();
        resetConnection();

        String tableName = getRealTableName(md.getTableName());
        if (!checkForTable(tableName)) {
            //create the table
            try {
                createTableFromMetaData(md);
            } catch (Exception e) {
                throw new DatabaseException("Exception creating table "
                        + tableName, e);
            }
        }

        //find out whether this exists in the db. In case of existance it wil be 
        //overwritten
        MetaData hsqlMd = getMetaData(tableName);
        Entity keyEntity = new Entity(hsqlMd);
        
        String primaryKeyColumns;
        try {
            primaryKeyColumns = getPrimaryKeyColumns(hsqlMd);
        } catch (SQLException e1) {
            throw new DatabaseException("Error in HsqlBroker::updateEntity: ", e1);
        }
        boolean noKeyFields = true;
        // The table must have a primary key. getPrimaryKeyColumns returns null when it has none,
        // and every key column of data must hold a non-null value, because length() is called on
        // it.
        for (String columnName : primaryKeyColumns.split(",")) {
            //filter out all columns not filled with data 
            String keyData = data.getColumnData(columnName);
            if (keyData.length() > 0) {
                keyEntity.setColumnData(columnName, data.getColumnData(columnName));
                noKeyFields = false;
            }
        }
        
        Entity alreadyExists = findByExample(keyEntity);
       
        // With no key column filled, keyEntity is an empty example that matches every row, so
        // alreadyExists is non-null on any non-empty table; noKeyFields forces an insert in that
        // case.
        if (alreadyExists == null || noKeyFields) {
            //No matching key fields in the passed Entity found in the database, create a new record
            String sql = "INSERT INTO " + tableName;
            StringBuffer values = new StringBuffer("(");
            StringBuffer variables = new StringBuffer("(");
            Vector<String> params = new Vector<String>();
            ColumnMetaData cmd;
            int externalKeySize = md.getExternalKeySize();
            
            if (externalKeySize <= 0 || md.hasSubstrings()) {
                //Add data to the insert statement
                for (int i = 0; i < md.getColumnCount(); i++) {
                    cmd = md.getColumn(i + 1);
                    if (cmd != null
                            && cmd.name.compareTo("") != 0
                            && data.getColumnData(i + 1) != null) {
                        // A comma only after a column already listed, so a skipped first column
                        // leaves none in front.
                        if (variables.length() > 1) {
                            values.append(",");
                            variables.append(",");
                        }
                        variables.append(cmd.name);
                        
                        if (cmd.autoIncrement) {
                            // An IDENTITY column receives a literal null so that HSQLDB assigns
                            // the next value.
                            values.append("null");
                        } else {
                            values.append("?");
                            params.add(data.getColumnData(i + 1));
                        }
                    }
                }
            } else {
                //add the recorddata field
                Vector<String> vData = data.getData();
                byte separator = md.getFieldSeparator();
                int maxRecSize = md.getMaxRecordSize();
                String externalKey = (externalKeySize > 0 && vData.size() > 0) ? (vData.get(0)) : ("");
                // The external key ends at the first NUL character (char 0), e.g. "AB" followed
                // by two NULs is stored as "AB".
                if (externalKey.indexOf(0) != -1) {
                    externalKey = externalKey.substring(0, externalKey.indexOf(0));
                }
                byte[] recData = JvkBroker.marshallEntityData(vData, separator, externalKeySize, maxRecSize);
                
                variables.append(this.EXTERNALKEY).append(","); //the first vector field is always the extkey
                values.append("?,");
                params.add(externalKey);
                variables.append("FIELDSEP").append(",");
                // The separator is written as its decimal byte value inside quotes, e.g. a
                // separator of 9 becomes '9'. loadResultSet reads it back with Byte.parseByte.
                values.append("'").append(separator).append("',");
                variables.append("RECORDDATA");
                values.append("?");
                // The packed bytes become a String one char per byte (ISO-8859-1), so the 0x8A
                // separators survive whatever the default charset; loadResultSet reverses it.
                params.add(new String(recData, StandardCharsets.ISO_8859_1));
            }
            
            values.append(")");
            variables.append(")");
            sql = sql + variables + " VALUES " + values;
            try {
                updateDb(sql, params);
            } catch (Exception e) {
                String msg = "Error updating: " + e.getMessage()
                        + "\nSQL command: \"" + sql + "\"";
                throw new DatabaseException(msg, e);
            }
        } else {
            //Update existing record
            try {
                StringBuffer updateSQL = null;
                Vector<String> updateParams = new Vector<String>();
                int externalKeySize = md.getExternalKeySize();
                
                // The same layouts as the insert: flat unless the external key packs the record
                if (externalKeySize <= 0 || md.hasSubstrings()) {
                    //Create an update statement with all available data where each field is one column in the table
                    for (int i = 0; i < md.getColumnCount(); i++) {
                        ColumnMetaData cmd = md.getColumn(i + 1);
                        if (cmd.name != null && cmd.name.compareTo("") != 0 
                                && data.getColumnData(i + 1) != null) {
                            String value = data.getColumnData(i + 1);
                            if (updateSQL == null) {
                                updateSQL = new StringBuffer("UPDATE " + tableName + " SET ");
                            } else {
                                updateSQL.append(", ");
                            }
                            updateSQL.append(cmd.name).append("=?");
                            // Parameters go in the order SET values, then key values, matching the
                            // order of the placeholders in the statement.
                            updateParams.add(value);
                        }
                    }
        
                    // Add where clause based on the primary key
                    if (updateSQL != null) {
                        updateSQL.append(" WHERE (");
                        boolean first = true;
                        for (String columnName : primaryKeyColumns.split(",")) {
                            if (first) {
                                first = false;
                            } else {
                                updateSQL.append(" AND ");
                            }
                            updateSQL.append(columnName).append("=?");
                            updateParams.add(data.getColumnData(columnName));
                        }
                        updateSQL.append(")");
                    }
                } else {
                    //Create an update statement with all fields in the RECORDDATA column
                    //add the recorddata field
                    Vector<String> vData = data.getData();
                    byte separator = md.getFieldSeparator();
                    int maxRecSize = md.getMaxRecordSize();
                    byte[] externalKey = (externalKeySize > 0 && vData.size() > 0) ? (vData.get(0).getBytes()) : (new byte[0]);
                    byte[] recData = JvkBroker.marshallEntityData(vData, separator, externalKeySize, maxRecSize);
                    updateSQL = new StringBuffer("UPDATE " + tableName + " SET ");
                    updateSQL.append(this.EXTERNALKEY).append("=?, ");
                    updateParams.add(new String(externalKey));
                    updateSQL.append("FIELDSEP").append("='").append(separator).append("', ");
                    updateSQL.append("RECORDDATA").append("=?");
                    updateParams.add(new String(recData, StandardCharsets.ISO_8859_1));
                    // Only this record: its key as the insert stored it, cut at the first NUL
                    String key = new String(externalKey);
                    updateSQL.append(" WHERE ").append(this.EXTERNALKEY).append("=?");
                    updateParams.add(key.indexOf(0) != -1 ? key.substring(0, key.indexOf(0)) : key);
                }
                
                updateDb(updateSQL.toString(), updateParams);
            } catch (Exception e) {
                throw new DatabaseException(
                    "Exception during HsqlBroker::updateEntity()", e);
            }
        }
    }

    /**
     * Extracts the combined primary key from a table. Returns a comma seperted
     * list of all field names that are part of the combined primary key.
     * 
     * @return see above
     * @throws SQLException
     * @throws DatabaseException
     */
    private String getPrimaryKeyColumns(MetaData tableInfo)
            throws SQLException, DatabaseException {
        // Key columns are joined with commas, e.g. "ID,LINE". The result is null when the table
        // has no primary key.
        String retval = null;
        ResultSet s = this.conn.getMetaData().getPrimaryKeys(null,
                getDatabase(), tableInfo.getTableName());

        while (s.next()) {
            if (retval != null) {
                retval += ",";
            } else {
                retval = "";
            }
            retval += s.getString("COLUMN_NAME");
        }

        return retval;
    }

    /**
     * Returns a MetaData instance for a hsql table if found in the db.
     * 
     * @param tableName
     *                    the name of the table to query metadata on
     * @return a MetaData instance with metadata information in it about the
     *        handed over table
     * @throws DatabaseException
     *                     if there is an error during the db connection or
     *                     there is no table with the passed name
     */
    public MetaData retrieveMetaData(String tableName, String password)
            throws DatabaseException {
        MetaData md = null;
        tableSearch: {
            try {

                tableName = getRealTableName(tableName);
                ResultSet knownTables = this.conn.getMetaData().getTables(null,
                        this.dbName, tableName, null);
                knownTables.beforeFirst();
                while (knownTables.next()) {
                    if (knownTables.getString("TABLE_NAME").toUpperCase()
                            .equals(tableName.toUpperCase())) {
                        md = new MetaData(tableName);
                        md.setDbURL(this.dbURL);
                        md.setTableName(tableName);
                        // Columns must be loaded before keys: retrieveKeys rejects any index
                        // column that the metadata does not already know.
                        retrieveColumns(tableName, md);
                        retrieveKeys(tableName, md);
                        // The labelled break leaves both the loop and the block once the table is
                        // found. A swallowed SQLException falls through to the not-located error.
                        break tableSearch;
                    }
                }
            } catch (SQLException e) {
            }
        }
        if (md == null) {
            throw new DatabaseException("Table " + tableName
                    + " could not be located.");
        }
        return md;
    }

    private boolean checkForTable(String tableName) {
        boolean retval = false;

        try {
            tableName = getRealTableName(tableName);
            ResultSet knownTables = this.conn.getMetaData().getTables(null,
                    this.dbName, tableName, null);
            knownTables.beforeFirst();
            while (knownTables.next()) {
                // The match is exact on the translated upper-case name. A metadata error is
                // printed and reported as false.
                if (knownTables.getString("TABLE_NAME").compareTo(tableName) == 0) {
                    retval = true;
                }
            }
        } catch (SQLException e) {

            e.printStackTrace();
        }
        return retval;
    }

    private void retrieveKeys(String tableName, MetaData table)
            throws SQLException, DatabaseException {
        ResultSet meta = this.conn.getMetaData().getIndexInfo(null,
                this.currentDatabase, tableName, false, false);
        int maxKeyNumber = table.getKnoMap().size();
        Hashtable<String, Integer> indexNameMap = table.getIndexNameMap();
        String currentIndexName;
        String currentFieldName;

        while (meta.next()) {
            currentIndexName = getStringHelper(meta, "INDEX_NAME");
            if (indexNameMap.containsKey(currentIndexName) == false) {
                //We do not have such a key yet.
                indexNameMap.put(currentIndexName, new Integer(maxKeyNumber++));
            }
            currentFieldName = getStringHelper(meta, "COLUMN_NAME");
            if (table.hasColumn(currentFieldName) == false) {
                throw new DatabaseException("HSQL says that column "
                        + currentFieldName + " is part of table " + tableName
                        + " in schema " + this.currentDatabase + ", but "
                        + "I do not know about this column.");
            }

        }
    }

    private void retrieveColumns(String tableName, MetaData table)
            throws SQLException, DatabaseException {
        // Only the current schema: a table of the same name in another company's schema may
        // have other columns.
        ResultSet meta = this.conn.getMetaData().getColumns(null, this.currentDatabase,
                tableName.toUpperCase(), "%");
        //iterate through all columns
        ColumnMetaData currentColumn = null;
        while (meta.next()) {
            String tmp = "";
            String colName = "";
            Vector<String> columnData = new Vector<String>(17);
            //the table name is the uppercase real table name
            columnData.add(0, tableName);
                
            columnData.add(1, getStringHelper(meta, "ORDINAL_POSITION"));
            
            colName = getStringHelper(meta, "COLUMN_NAME");
            columnData.add(2, colName);
            columnData.add(3, getStringHelper(meta, "REMARKS"));
            columnData.add(4, getStringHelper(meta, "DATA_TYPE"));
            columnData.add(5, getStringHelper(meta, "TYPE_NAME"));
            if (columnData.get(5) == null) {
                columnData.set(0, "");
            }
            tmp = getStringHelper(meta, "COLUMN_SIZE");
            if (tmp.compareTo("") == 0) {
                tmp = "0";
            }
            columnData.add(6, tmp);
            columnData.add(7, "0");
            tmp = getStringHelper(meta, "COLUMN_SIZE");
            if (tmp.compareTo("") == 0) {
                tmp = "0.0";
            }
            columnData.add(8, tmp);
            // Position 9 is true only for INTEGER columns, and position 11 only for DECIMAL. The
            // other flags are fixed.
            columnData.add(9, (new Boolean(
                    getStringHelper(meta, "TYPE_NAME").equals("INTEGER")).toString()));
            columnData.add(10, (new Boolean(false)
                    .toString()));
            int type = meta.getInt("DATA_TYPE");
            if (type == Types.DECIMAL) {
                columnData.add(11, new Boolean(true)
                        .toString());
            } else {
                columnData.add(11, new Boolean(false)
                        .toString());
            }
            columnData.add(12, getStringHelper(meta, "NULLABLE"));
            columnData.add(13, (new Boolean(false)
                    .toString()));
            columnData.add(14, (new Boolean(true)
                    .toString()));
            columnData.add(15, (new Boolean(false).toString()));
            columnData.add(16, getStringHelper(meta, "COLUMN_DEF"));
            
            currentColumn = new ColumnMetaData(columnData);
            if (table.getColumnByName(colName) == null) {
                //If this is the first time we found the column, add it into the
                //table
                table.addColumn(currentColumn); 
            }
            // A table whose first column is EXTERNALKEY uses the packed layout, and its key width
            // is that column's length. This is re-evaluated for every column row, with the same
            // result each time.
            if (table.getColumn(1).getName().compareTo(this.EXTERNALKEY) == 0) {
                table.setExternalKeySize((int) table.getColumn(1).getLength());
            }
        }
    }

    private String getStringHelper(ResultSet meta, String field)
            throws SQLException {
        String retval = "";
        retval = meta.getString(field);
        // SQL NULL becomes "", so callers compare metadata against "" and never against null.
        if (retval == null) {
            retval = "";
        }
        return retval;
    }

    protected void createTableFromMetaData(MetaData tableInfo)
            throws SQLException, DatabaseException {
        String tableName = getRealTableName(tableInfo.getTableName());
        // CACHED tables keep their rows on disk rather than all in memory.
        String sql = "CREATE CACHED TABLE " + tableName + " (";
        ColumnMetaData column;
        String primaryIndex;
        
        for (int i = 0; i < tableInfo.getColumnCount(); i++) {
            column = tableInfo.getColumn(i + 1);
            // Column numbers are 1-based and contiguous; the first gap ends the column list.
            if (column == null) {
                break;
            }
            if (i > 0) {
                sql += ",";
            }
            sql += column.getName() + " ";
            
            ////////////////////////////////////////
            // 1st consideration: Auto-increment fields
            if (column.autoIncrement) {
                sql += "IDENTITY";
            } else {
                ////////////////////////////////////////
                // 2nd consideration: data type
                if (column.getTypeName() == null) {
                    // A missing type defaults to string and is written back into the column
                    // metadata.
                    column.setTypeName("S");
                }
                if (column.getTypeName().compareTo("N") == 0) {
                    //Numeric & Decimals 
                    sql += "DECIMAL(";
                    int p = 0;
                    float s = 0;
                    // The length packs precision and scale as a decimal, e.g. 10.2 gives
                    // DECIMAL(10,2): the integer part 10 is the precision, and the remainder 0.2
                    // is rounded to 0.20, then times 10 gives 2.00, so the scale is 2. Rounding to
                    // two places absorbs float error, since 10.2f widens to 10.1999998. Only one
                    // scale digit survives: 10.25 gives 2.5, which truncates to 2.
                    BigDecimal temp = new BigDecimal(column.getLength());
                    p = temp.intValue();
                    temp = temp.remainder(new BigDecimal(1.0)).
                            setScale(2, BigDecimal.ROUND_HALF_UP).multiply(
                                    new BigDecimal(10));
                    s = temp.intValue();
                    sql += p + "," + new Float(s).intValue() + ")";
                } else if (column.getTypeName().compareTo("S") == 0) {
                    //Strings:
                    if (tableInfo.getExternalKeySize() > 0 && i == 0) {
                        //Add the EXTERNALKEY field
                        sql += "VARCHAR(" + tableInfo.getExternalKeySize() + ")";
                    } else {
                        sql += "VARCHAR(" + (int)column.getLength() + ")";
                    }
                } else {
                    throw new DatabaseException(
                            "Unknown field type for column "
                                    + column.getName() + ".");
                }

            }
        }

        
        
        // FIELDSEP and RECORDDATA are added to tableInfo as well as to the DDL, so later column
        // loops and loadResultSet see them. The checks keep a column the metadata already declares
        // from appearing twice.
        if (tableInfo.getExternalKeySize() > 0 
                && tableInfo.hasSubstrings() == false) {
            
            // In case FIELDSEP or RECORDDATA is not mentioned in the field list, add it in
            if (!checkForColumnInMetaData(tableInfo, "FIELDSEP")) {
                //Add the FIELDSEP field
                ColumnMetaData columnMd = new ColumnMetaData();
                columnMd.setColumnNumber(2);
                columnMd.setName("FIELDSEP");
                columnMd.setLength(1);
                columnMd.setNullable(0);
                tableInfo.addColumn(columnMd);
                sql += ", FIELDSEP TINYINT";
            }
            if (!checkForColumnInMetaData(tableInfo, "RECORDDATA")) {
                ColumnMetaData columnMd = new ColumnMetaData();
                columnMd.setName("RECORDDATA");
                columnMd.setLength(Integer.MAX_VALUE);
                columnMd.setNullable(0);
                tableInfo.addColumn(columnMd);
                sql += ", RECORDDATA VARCHAR(" + Integer.MAX_VALUE + ") ";
            }
            
        }
        
        primaryIndex = getPrimaryKey(tableInfo);
        // A flat table without a KPRIMARY index gets no key constraint
        if (primaryIndex.length() > 0) {
            sql += ", " + primaryIndex;
        }
        
        sql += ")";
        updateDb(sql);
        // Indexes need the table to exist, so they are created after the CREATE statement has run.
        createIndecesFromMetaData(tableInfo);
    }

    private void createIndecesFromMetaData(MetaData tableInfo)
            throws SQLException, DatabaseException {
        Hashtable<String, Integer> indeces = tableInfo.getIndexNameMap();
        Hashtable<Integer, String> knos = tableInfo.getKnoMap();
        String sql;
        String[] indexFields;
        int startPos = 0;
        int stopPos = 0;
        String col;
        
        for (String strIndex : indeces.keySet()) {
            // KPRIMARY is emitted as a table constraint by getPrimaryKey, so it gets no separate
            // index.
            if (strIndex.compareTo("KPRIMARY") != 0) {
                // The key map holds ":"-separated field specs, where each part up to an optional
                // "/" is a 1-based column number, e.g. "1:3/D" indexes columns 1 and 3.
                indexFields = (knos.get(indeces.get(strIndex))).split(":");
                //Do not add a primary key
                sql = "";
                //CREATE INDEX ON <TABLENAME>(<FIELD>)
                String tableName = getRealTableName(tableInfo.getTableName());
                // Index names are prefixed with schema and table, e.g. schema S, table T and key
                // K1 give S_T_K1, so equal key names on different tables do not clash.
                sql = "CREATE INDEX " + this.getDatabase() + "_" + tableName
                    + "_" + strIndex + " on " + tableName + "(";
                startPos = 0; 
                stopPos = 0;
                for (int i = 0; i < indexFields.length; i++) {
                    //Standard is that there will be one field
                    // 0 [might be / like ASC DESC]
                    startPos = indexFields[i].indexOf(":");
                    if (startPos == -1) {
                        startPos = 0;
                    } else {
                        startPos++;
                    }
                    if (indexFields[i].contains("/")) {    
                        stopPos = indexFields[i].indexOf("/");
                    } else {
                        stopPos = indexFields[i].length();
                    }
                    col = tableInfo.getColumnName(Integer.parseInt(indexFields[i].substring(
                            startPos, stopPos
                    )));
                    if (col.compareTo("") != 0) {
                        if (i > 0) {
                            sql = sql + ", ";
                        }
                        sql = sql + col;
                    }
                }
                sql = sql + ")";
                updateDb(sql);
            }
        }
    }

    private String getPrimaryKey(MetaData tableInfo)
            throws SQLException, DatabaseException {
        Hashtable<String, Integer> indeces = tableInfo.getIndexNameMap();
        Hashtable<Integer, String> knos = tableInfo.getKnoMap();
        
        String[] indexFields;
        int startPos = 0;
        int stopPos = 0;
        String sql = "";
        
        // Returns "" when there is no KPRIMARY entry in the flat layout.
        if (tableInfo.getExternalKeySize() == 0 ||
                tableInfo.hasSubstrings()) {
            //Create a primary key normally
            for (String strIndex : indeces.keySet()) {
                if (strIndex.compareTo("KPRIMARY") == 0) {
                    indexFields = (knos.get(indeces.get(strIndex))).split(":");
                    String tableName = getRealTableName(tableInfo.getTableName());
                    sql = sql + "CONSTRAINT " + this.getDatabase() + "_" + tableName
                        + "_KPRIMARY PRIMARY KEY (";
                    startPos = 0; 
                    stopPos = 0;
                    for (int i = 0; i < indexFields.length; i++) {
                        //Standard is that there will be one field
                        // 0 [might be / like ASC DESC]
                        startPos = indexFields[i].indexOf(":");
                        if (startPos == -1) {
                            startPos = 0;
                        } else {
                            startPos++;
                        }
                        if (indexFields[i].contains("/")) {    
                            stopPos = indexFields[i].indexOf("/");
                        } else {
                            stopPos = indexFields[i].length();
                        }
                        if (i > 0) {
                            sql = sql + ", ";
                        }
                        sql = sql + tableInfo.getColumnName(
                                Integer.parseInt(indexFields[i].substring(
                                    startPos, stopPos
                                )));
                    }
                    sql = sql + ")";
                }
            }      
        } else {
            //Implicitly all strings! based on the external key size
            sql = sql + "CONSTRAINT " + getRealTableName(tableInfo.getTableName()) + "_EXTERNALKEY PRIMARY KEY (";
            sql = sql + this.EXTERNALKEY + ")";
        }
        return sql;
    }

    /**
     * Executes an update using a new statement. This could be
     * replaced with prepared statements one day...
     * 
     * @param expression
     *                    the sql expression
     * @throws SQLException
     *                     in case anything weird happens
     * @throws DatabaseException
     *                     if the update reports -1 as its result
     */
    private synchronized void updateDb(String expression) throws SQLException, DatabaseException {
        Statement stmnt = null;
        stmnt = this.conn.createStatement();
        int i = stmnt.executeUpdate(expression);
      
        // -1 from executeUpdate is treated as failure. A row count of 0 is accepted.
        if (i == -1) {
            throw new DatabaseException("hsqldb error:" + expression);
        }
        // Kept open on purpose; the next resetConnection closes it.
        lastSuccessfulStatement = stmnt;
    }

    private synchronized void updateDb(String expression, Vector<String> params)
            throws SQLException, DatabaseException {
        PreparedStatement stmnt = this.conn.prepareStatement(expression);
        for (int p = 0; p < params.size(); p++) {
            stmnt.setString(p + 1, params.get(p));
        }
        int i = stmnt.executeUpdate();
        if (i == -1) {
            throw new DatabaseException("hsqldb error:" + expression);
        }
        lastSuccessfulStatement = stmnt;
    }

    private ResultSet executeQuery(String expression, Statement stmnt)
            throws SQLException, DatabaseException {
        ResultSet s = stmnt.executeQuery(expression);
        if (s == null) {
            throw new DatabaseException(
                    "[According to JDK javadoc a null like this should never"
                            + " happen.] hsqldb error:" + expression);
        }
        return s;
    }

    private void resetConnection() {
       
        try {
            // Closing the statement kept by the previous query or update. Every public operation
            // calls this before opening a new statement, so at most one statement stays open.
            if (lastSuccessfulStatement != null) {
                lastSuccessfulStatement.close();
            }
        } catch (SQLException e) {
        }
        lastSuccessfulStatement = null;
    }

    protected void closeConnections() {
        try {
            if (this.lastSuccessfulStatement != null) {
                this.lastSuccessfulStatement.close();
            }
            // SHUTDOWN needs the connection still open and closes the whole database, not only
            // this connection. If any step throws, the later ones are skipped, but both fields are
            // still cleared.
            shutdown();
            if (this.conn != null) {
                this.conn.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        this.lastSuccessfulStatement = null;
        this.conn = null;
    }

    private Vector<Entity> loadResultSet(ResultSet s, MetaData md)
            throws SQLException, DatabaseException {
        Vector<Entity> result = new Vector<Entity>();
        String sColumnData = "";
        String columnName;
        Entity e;
        int external;
        while (s.next()) {
            sColumnData = "";
            e = new Entity(md);
            for (int i = 0; i < e.getDataColumnCount(); i++) {
                columnName = md.getColumnName(i + 1);
                if (columnName != null && columnName.compareTo("") != 0) {
                    sColumnData = s.getString(columnName);
                    //set the data with the value from the field with the name of the column
                    e.setColumnData(columnName, sColumnData);
                }
            }
            external = md.getExternalKeySize();
            if (external > 0 && !md.hasSubstrings()) {
                //unpack RECORDDATA (column 3) using FIELDSEP (column 2); a flat table has neither
                e.setData(JvkBroker.parseRecordData(e.getColumnData(3).getBytes(StandardCharsets.ISO_8859_1), 
                                                   Byte.parseByte(e.getColumnData(2)), 
                                                   0));
            }
            result.add(e);
        }
        return result;
    }

    public int deleteTable(String table) throws DatabaseException {

        int result = 0;
        table = getRealTableName(table);
        // A missing table is not an error; 0 is returned without dropping anything.
        if (!checkForTable(table)) {
            return result;
        }
        String sql = "DROP TABLE " + table;
        Statement stmnt = null;

        try {
            stmnt = this.conn.createStatement();
            stmnt.execute(sql);
            stmnt.close();
            stmnt = null;

        } catch (SQLException e) {
            throw new DatabaseException("Delete of " + table + " failed.", e);
        } finally {
            if (stmnt != null) {
                try {
                    stmnt.close();
                } catch (SQLException e) {
                }
            }
        }

        return result;
    }

    private boolean checkForColumnInMetaData(MetaData md, String colName) {
        boolean retval = false;

        for (int i = 0; i < md.getColumnCount(); i++) {
            // The match ignores case.
            if ((md.getColumnName(i + 1).toUpperCase()).compareTo(colName
                    .toUpperCase()) == 0) {
                retval = true;
                break;
            }
        }
        return retval;
    }

    /**
     * Shutsdown hsql. This closes the database cleanly.
     * 
     * @return always false
     * @throws SQLException
     *                     if there is a problem during shutdown
     */
    private boolean shutdown() throws SQLException {
        boolean retval = false;
        String sql = "SHUTDOWN";
        Statement stmnt = null;
        stmnt = this.conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
        stmnt.execute(sql);
        stmnt.close();
        stmnt = null;

        return retval;
    }

    public Criteria newCriteria(String tableName) throws DatabaseException {
        return new HsqlCriteria(getMetaData(tableName));
    }

    public Criteria newCriteria(MetaData md) throws DatabaseException {
        return new HsqlCriteria(md);
    }
}
