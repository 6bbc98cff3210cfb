package com.galrotec.db;

import com.galrotec.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

@SuppressWarnings("unchecked")
public abstract class AbstractBroker
{

    protected HashMap<String, MetaData> metaDataMap = null;

    /**
     * Store the URL as a string. The format is:
     *
     *    protocol://host:port/database
     */
    protected String dbURL;

    protected String dbName;

    protected String dbUser;

    protected String dbPassword;

    protected int dbPort = -1;

    protected boolean EOF; // flag for end of file condition.

    // uses compression when flag is true
    protected boolean useCompression = false;

    // make sure empty constructor works ONLY from subclasses
    protected AbstractBroker()
    {
        this("", "", "");
    }

    /**
     * Constructor requires an URL, username and password. <BR>
     * <BR>
     * The format of the URL must be:<BR>
     * <BR>
     * <B>protocol://host:port/database</B>
     *
     * @param URL
     *            The full URL of the database connection.
     * @param user
     *            The user's id (if required).
     * @param password
     *            The user's password (if required).
     */
    protected AbstractBroker(String URL, String user, String password)
    {
        metaDataMap = new HashMap<String, MetaData>();
        dbURL = URL;
        dbUser = user;
        dbPassword = password;
        dbName = null;
    }

    /**
     * Close all open connections.
     */
    protected void closeConnections()
    {

    }

    /**
     * Return a new <i>default</i> instance of {@link Entity} based on the
     * passed table name.
     *
     * @param tableName
     *            The name of the table that you want an Entity for.
     * @return A reference to the <i>default</i> Entity, or <code>null</code>
     *         if no MetaData is found for the table.
     * @throws DatabaseException
     */
    public Entity newEntity(String tableName) throws DatabaseException
    {
        MetaData md = getMetaData(tableName);
        if (md == null) { return null; }
        return new Entity(md);
    }

    /**
     * Return an empty Criteria object that can be used in queries.
     *
     * @param entityName
     *            The name of the entity that you plan to query with the passed
     *            Criteria.
     * @return a Criteria object.
     * @throws DatabaseException
     */
    public abstract Criteria newCriteria(String entityName)
            throws DatabaseException;

    /**
     * Return an empty Criteria object that can be used in queries.
     *
     * @param md
     *            The metadata of the entity that you plan to query with the
     *            passed Criteria.
     * @return a Criteria object.
     * @throws DatabaseException
     */
    public abstract Criteria newCriteria(MetaData md) throws DatabaseException;

    /**
     * Return the MetaData for the passed table.
     *
     * @param tableName
     *            The table (or view) you want the MetaData for.
     * @return The MetaData for the table or <code>null</code>.
     * @throws DatabaseException
     */
    public MetaData getMetaData(String tableName) throws DatabaseException
    {
        MetaData md;
        if (metaDataMap.containsKey(tableName.toUpperCase()))
        {
            md = metaDataMap.get(tableName.toUpperCase());
        }
        else
        {
            md = retrieveMetaData(tableName, "");
            metaDataMap.put(tableName.toUpperCase(), md);
        }
        return md;
    }

    /**
     * @return Returns the dbUser.
     */
    public String getDBUser()
    {
        return dbUser;
    }

    /**
     * @param dbUser
     *            The dbUser to set.
     */
    public void setDBUser(String dbUser)
    {
        this.dbUser = dbUser;
    }

    /**
     * @return Returns the DB Password.
     */
    public String getDBPassword()
    {
        return dbPassword;
    }

    /**
     * @param dbPassword
     *            The dbPassword to set.
     */
    public void setDBPassword(String dbPassword)
    {
        this.dbPassword = dbPassword;
    }

    /**
     * @return Returns the dbURL.
     */
    public String getDBURL()
    {
        return dbURL;
    }

    /**
     * @param dbURL
     *            The dbURL to set.
     */
    public void setDBURL(String dbURL)
    {
        this.dbURL = dbURL;
    }

    /**
     * Return the name of the current database
     * @return
     */
    public String getDatabase()
    {
        return dbName;
    }

    /**
     * Set the database name for this connection. The new database becomes the
     * current database. If the name differs from the current one, all MetaData
     * is flushed from the buffer.
     *
     * @param database
     *            The current database.
     */
    public void setDatabase(String database) throws DatabaseException
    {
        if (dbName == null || !dbName.equalsIgnoreCase(database))
        {
            metaDataMap = new HashMap<>();
        }
        dbName = database;
    }

    /**
     * Flag that tells if a read operation is at the end of a resultset. Note,
     * this is only set after a read operation, so if you bail out of the
     * Enumeration before the EOF, this won't be true.
     *
     * @return
     */
    public boolean isEOF()
    {
        return EOF;
    }

    /**
     * Port number on which the connection was made
     * @return
     */
    public int getPort()
    {
        return dbPort;
    }

    /**
     * Set the port number on which to make to the connection
     * @param newPort
     */
    public void setPort(int newPort)
    {
        dbPort = newPort;
    }

    /**
     * Return the metadata for the passed table.
     *
     * @param tableName
     *            The table (or view) to get the metadata for.
     * @param owner
     *            The name of the table owner.
     * @return The metadata for the table or <code>null</code>.
     * @throws DatabaseException
     */
    public abstract MetaData retrieveMetaData(String tableName, String owner)
            throws DatabaseException;

    /**
     * Return all rows from the passed table (or view).
     *
     * @param tableName
     *            The table (or view) you want all the rows for.
     * @return A Vector of Entities for the passed table name.
     */
    public abstract Vector<Entity> queryAll(String tableName)
            throws DatabaseException;

    /**
     * Return all rows from the passed table (or view).
     *
     * @param tableName
     *            The table (or view) you want all the rows for.
     * @param maxRows
     *            The maximum number of rows to retrieve.
     * @return A Vector of Entities for the passed table name.
     */
    public abstract Vector<Entity> queryAll(String tableName, int maxRows)
            throws DatabaseException;

    /**
     * Return Entities from the database using the <code>Criteria</code> object
     * as the selection algorithm.
     *
     * @param criteria
     *            A Criteria object that contains all the selction criteria.
     * @return A Vector of Entities that match the Criteria.
     */
    public abstract Vector<Entity> queryByCriteria(Criteria criteria)
            throws DatabaseException;

    /**
     * Return Entities from the database using the <code>Criteria</code> object
     * as the selection algorithm. The method will stop after Max items.
     *
     * @param criteria
     *            A Criteria object that contains all the selection criteria.
     * @param maxRows
     *            The maximum number of rows to retrieve.
     * @return A Vector of Entities that match the Criteria.
     */
    public abstract Vector<Entity> queryByCriteria(Criteria criteria,
            int maxRows) throws DatabaseException;

    /**
     * Return Entities from the database using the passed <code>Entity</code>
     * object as the selction algorithm.
     *
     * @param example
     *            A filled in Entity object.
     * @return A Vector of Entities that match the passed example Entity.
     */
    public abstract Vector<Entity> queryByExample(Entity example)
            throws DatabaseException;

    /**
     * Return Entities from the database using the passed <code>Entity</code>
     * object as the selection algorithm. The method will stop after Max items.
     *
     * @param example
     *            A filled in Entity object.
     * @return A Vector of Entities that match the passed example Entity.
     * @param maxRows
     *            The maximum number of rows to retrieve.
     */
    public abstract Vector<Entity> queryByExample(Entity example, int maxRows)
            throws DatabaseException;

    
    public abstract Entity findByCriteria(Criteria criteria) 
            throws DatabaseException;
    /**
     * Return the number of records in the passed table.
     *
     * @param tableName
     * @return
     * @throws DatabaseException
     */
    public abstract int getNumberOfRecords(String tableName)
            throws DatabaseException;

    /**
     * Test to see if a table exists or not.
     *
     * @param tableName
     *            The name of the table you want to check for.
     * @param owner
     *            The owner of the table.
     *
     * @return <code>true</code> if the table exists, <code>false</code> if it
     *         doesn't.
     */

    public abstract boolean tableExists(String tableName, String owner);

    /**
     * Return the FIRST entity that matches the passed example.
     *
     * @param example
     * @return An Entity.
     * @throws DatabaseException
     */
    public abstract Entity findByExample(Entity example)
            throws DatabaseException;

    /**
     * Delete all records from the table that match the given criteria.
     *
     * @param criteria
     *            A Criteria object.
     * @return The number of records deleted.
     */
    public abstract int deleteByCriteria(Criteria criteria)
            throws DatabaseException;

    /**
     * Delete all records from the table that match the passed example.
     *
     * @param example
     *            A filled in Entity object.
     * @return The number of records deleted.
     */
    public abstract int deleteByExample(Entity example)
            throws DatabaseException;

    /**
     * Delete an Entity from the server.
     *
     * @param data
     *            An Entity object.
     * @return An int indicating the success of the call.
     */
    public abstract int deleteEntity(Entity data) throws DatabaseException;

    /**
     * Save an Entity back to the server.
     *
     * @param data
     *            The Entity containing the data to save back to the server.
     */
    public abstract void updateEntity(Entity data)
            throws DatabaseException;

    /**
     * Drop a table.
     *
     * @param tableName
     *            The name of the table to drop.
     * @return The result of the drop.
     */
    public abstract int deleteTable(String tableName) throws DatabaseException;

    /*
     * NON - ABSTRACT STATIC METHODS
     */

    /**
     * Return a key identified by the passed key number for this Entity.
     *
     * @param entity
     *            The Entity to generate the key for.
     * @param kno
     *            The key number to get the key for. KNO's must be continuous.
     * @return An array of bytes that represents the key.
     * @throws DatabaseException
     */
    public static byte[] generateKey(Entity entity, int kno) throws DatabaseException
    {
        MetaData md = entity.getMetaData();
        Vector<String> entityData = entity.getData();
        return generateKey(md, entityData, kno);
    }

    public static byte[] generateKey(MetaData md, Vector<String> entityData, int kno) throws DatabaseException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Hashtable<Integer, String> knoMap = md.getKnoMap();

        // If I store an external key for reference, then just use that instead
        if (md.getExternalKeySize() > 0) { return StringUtils.padString(
                entityData.get(0), ' ', true, md.getExternalKeySize()).getBytes(); }

        // KNO'S must be contiguous and there must be at least one
        if ((knoMap == null) || (kno < 1) || (kno > (md.getMaxKNO() + 1))) { throw new DatabaseException(
                "Key Number '" + kno + "' does not exist"); }

        String keyAttr = knoMap.get(kno);

        if (keyAttr == null) { throw new DatabaseException("Missing Key Definition '"
                + kno + "'"); }

        String keyDef[] = keyAttr.split(":");

        for (int j = 0; j < keyDef.length; j++)
        {
            int colNumber = 0;
            String colAttr = "";

            int sepIndex = keyDef[j].indexOf("/");
            if (sepIndex <= 0) { throw new DatabaseException(
                    "Invalid Key Definition '" + kno + "'"); }

            colNumber = Integer.valueOf(keyDef[j].substring(0, sepIndex));
            colAttr = keyDef[j].substring(sepIndex + 1);

            String colValue = entityData.get(colNumber - 1);

            ColumnMetaData cmd = md.getColumn(colNumber);

            if (colAttr.indexOf("C") != -1)
            {
                byte[] bytes = colValue.toUpperCase().getBytes();
                buf.write(bytes, 0, bytes.length);

            }
            else
            {
                byte[] bytes = colValue.getBytes();
                buf.write(bytes, 0, bytes.length);
            }

            int written = colValue.length();

            // if not last element of key, and not end of column
            while (j + 1 < keyDef.length && written++ < cmd.length)
            {
                buf.write(0);
            }
        }

        return buf.toByteArray();
    }

    /**
     *
     * Compress the passed byte array
     *
     * @param inBytes
     *            The array of bytes to compress.
     */
    public byte[] compress(byte[] inBytes)
    {
        if (useCompression) { return StringUtils.compress(inBytes); }
        return inBytes;
    }

    /**
     *
     * Decompress the passed byte array.
     *
     * @param inBytes
     *            The array of bytes to decompress.
     */
    public byte[] decompress(byte[] inBytes)
    {
        if (useCompression) { return StringUtils.decompress(inBytes); }
        return inBytes;
    }

    /**
     * Construct a compressed key from a random UUID with a checksum of its
     * leading digits embedded at offset 10.
     *
     * @return the compressed key
     */
    protected byte[] encodeKey()
    {

        String uuid = UUID.randomUUID().toString();
        String checksum = getCheckSum(uuid);
        String val = uuid.substring(0, 10)
                + checksum
                + uuid.substring(10 + checksum.length());
        return StringUtils.compress(val.getBytes());
    }

    /**
     * Check to see if the object is to spec
     *
     * @return true if decoded correctly
     */
    protected boolean decodeKey(byte[] inBytes)
    {
        boolean retval = false;
        String val = new String(StringUtils.decompress(inBytes));
        String checksum = getCheckSum(val);
        // the checksum is embedded at offset 10
        if (val.substring(10,
                10 + checksum.length()).equals(checksum))
        {
            retval = true;
        }
        else
        {
            retval = false;
        }
        return retval;
    }

    // Sum of the decimal digits before the first dash
    private String getCheckSum(String inString)
    {
        int x = 0;
        int dash = inString.indexOf('-');
        if (dash < 1)
        {
            return "";
        }
        for (int i = 0; i < dash; i++)
        {
            try
            {
                x += Integer.parseInt(inString.substring(i, i + 1));
            }
            catch (NumberFormatException e)
            {
            }
        }
        return Integer.toString(x);
    }
}
