package com.galrotec.db;

import com.galrotec.util.StringUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Helper class adds the ability to read the legacy MAS 90/200 dictionary information
 * for arbitrary tables.
 */
public class LegacyDataDictionary {

	private final AbstractBroker broker;

	public LegacyDataDictionary(AbstractBroker broker) {
		super();
		this.broker = broker;
	}

	/**
	 * Get a HashMap of column number by alias name, as read from the dictionary definition.
	 * 
	 * @param tableName
	 *            the tableName (e.g., AR1CUS)
	 * @param recordType
	 *            the 1-based record type within the dictionary definition
	 * @return the column numbers keyed by column name
	 */
	public HashMap<String, Integer> getNumberMap(String tableName, int recordType) throws DatabaseException {
		HashMap<String, Integer> retval = new HashMap<String, Integer>();
		// Get the dictionary information for this table
		String schemaTable = "SY1QDD";
		String database = "SOA";
		String alias = tableName;
		// Dictionary rows are keyed by the table name space-padded to 30 characters, followed by
		// the definition letter "G".
		String fullKey = StringUtils.padString(alias, ' ', true, 30) + "G";

		String currentDatabase = this.broker.getDatabase();
		// The broker is switched to SOA for the lookup and set back to the caller's database
		// before returning.
		this.broker.setDatabase(database);

		Entity dd = broker.newEntity(schemaTable + "." + database);
		dd.setColumnData(1, fullKey);
		dd = broker.findByExample(dd);

		// Column 3 holds the definition. Record types are separated by ';' and fields by "),", and
		// a prefix up to ':' comes before the first field. For "X:CODE(S,5),QTY(NUM)", record type
		// 1 yields "CODE(S,5" and "QTY(NUM)", so CODE maps to 0 and QTY to 1.
		String definition = dd.getColumnData(3);
		String[] recordTypes = definition.split(";");
		// recordType is 1-based. A value past the number of record types throws.
		String[] record = recordTypes[recordType - 1].split("\\),");
		record[0] = record[0].substring(record[0].indexOf(":") + 1);

		for (int i = 0; i < record.length; i++) {
			// The map values are 0-based field positions, not the 1-based column numbers used by
			// Entity.
			retval.put(record[i].substring(0, record[i].indexOf("(")), new Integer(i));
		}

		this.broker.setDatabase(currentDatabase);
		return retval;
	}

	/**
	 * Get a HashMap of alias name by column number, as read from the dictionary definition.
	 * 
	 * @param tableName
	 *            the tableName (e.g., AR1CUS)
	 * @param recordType
	 *            the 1-based record type within the dictionary definition
	 * @return the column names keyed by column number
	 */
	public HashMap<Integer, String> getNameMap(String tableName, int recordType) throws DatabaseException {
		HashMap<Integer, String> retval = new HashMap<Integer, String>();
		// Get the dictionary information for this table
		String schemaTable = "SY1QDD";
		String database = "SOA";
		String alias = tableName;
		String fullKey = StringUtils.padString(alias, ' ', true, 30) + "G";

		String currentDatabase = this.broker.getDatabase();
		this.broker.setDatabase(database);

		Entity dd = broker.newEntity(schemaTable + "." + database);
		dd.setColumnData(1, fullKey);
		dd = broker.findByExample(dd);

		String definition = dd.getColumnData(3);
		String[] recordTypes = definition.split(";");
		String[] record = recordTypes[recordType - 1].split("\\),");
		record[0] = record[0].substring(record[0].indexOf(":") + 1);

		for (int i = 0; i < record.length; i++) {
			// Same parsing as getNumberMap, with key and value swapped.
			retval.put(new Integer(i), record[i].substring(0, record[i].indexOf("(")));
		}

		this.broker.setDatabase(currentDatabase);
		return retval;
	}

	public MetaData getMetaData(String tableName, int recordType, String companyCode)
			throws DatabaseException {
		String fullTableName = tableName + companyCode + ".SOA";
		MetaData retval = new MetaData(fullTableName);
		retval.setDbURL(broker.getDBURL());
		// -118 is the signed byte form of 0x8A, the separator named in unpackIntoEntity.
		retval.setFieldSeparator(Byte.parseByte("-118"));

		// Get the dictionary information for this table
		String schemaTable = "SY1QDD";
		String database = "SOA";
		String alias = tableName;
		String fullKey = StringUtils.padString(alias, ' ', true, 30) + "G";

		String currentDatabase = this.broker.getDatabase();
		this.broker.setDatabase(database);

		Entity dd = broker.newEntity(schemaTable + "." + database);
		dd.setColumnData(1, fullKey);
		dd = broker.findByExample(dd);

		String definition = dd.getColumnData(3);
		String[] recordTypes = definition.split(";");
		String[] record = recordTypes[recordType - 1].split("\\),");
		record[0] = record[0].substring(record[0].indexOf(":") + 1);
		Vector<ColumnMetaData> cmds = new Vector<ColumnMetaData>();
		Hashtable<String, Integer> columnNumberTable = new Hashtable<String, Integer>();
		ColumnMetaData cmd;
		int recordSize = 0;
		for (int i = 0; i < record.length; i++) {
			cmd = getNewCmd(tableName, i);
			String colName = record[i].substring(0, record[i].indexOf("("));
			cmd.setName(colName);
			int commaPos = -1;
			int size = 0;
			// A comma after position 0 marks a sized field whose size follows the comma, as 5 in
			// "CODE(S,5".
			if ((commaPos = record[i].indexOf(",")) > 0) {
				int starPos = record[i].indexOf("*");
				// Without a '*', the field is marked as a substring. With one, the size text ends
				// one character before the '*'.
				if (starPos == -1) {
					// The last field keeps the ')' that the split leaves, as in "CODE(S,5)".
					size = Integer.parseInt(record[i].substring(commaPos + 1).replace(")", ""));
                    cmd.setSubstring(true);
				} else {
					size = Integer.parseInt(record[i].substring(commaPos + 1, starPos - 1));
				}
				cmd.setLength(size);
			} else if (record[i].contains("NUM")) {
				cmd.setType(0);
				cmd.setTypeName("N");
                size += 10;
				cmd.setLength(size + (float) 0.5);
			} else {
				throw new DatabaseException("Unknown MAS 90 / MAS 200 datatype.");
			}

			recordSize += size;
			// The scale is set to the size for both kinds of field.
			cmd.setScale(size);
			retval.addColumn(cmd);
		}
		this.broker.setDatabase(currentDatabase);
		retval.setMaxRecordSize(recordSize);

		return retval;
	}

	/**
	 * Some legacy tables have multiple record types where only a portion of the record is
	 * different. In reality for processing purposes we need to be able to have a single version
	 * that contains all possible values. This method takes a recordType "G" metadata record, and
	 * converts it into a "F" file definition and packs the appropriate responses. If a field is a
	 * substring, it is trimmed to the appropriate length.
	 * 
	 * @param md
	 *            metadata for the source (version "G") definition
	 * @param e
	 *            the source entity to pack
	 * @return
	 */
	public Vector<String> packMetaData(MetaData md, Entity e) throws DatabaseException {
		Vector<String> retval = new Vector<String>();
		int lastType = -9999;
		StringBuffer currentVal = new StringBuffer();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			// Consecutive type -1 columns are joined into one value, and any other column starts a
			// new one. Because lastType starts at -9999, the first element added is always empty.
			if (md.getColumnType(i) != lastType || md.getColumnType(i) != -1) {
				retval.add(currentVal.toString());
				currentVal = new StringBuffer();
			}
			lastType = md.getColumnType(i);

			// Each column is space-padded to its length, truncated to an int.
			currentVal.append(StringUtils.padString(e.getColumnData(i), ' ', true, (int) md
					.getColumnLength(i)));
		}
		retval.add(currentVal.toString());
		return retval;
	}

	/**
	 * Packs the given entity, using its own metadata, into a new entity of the named table
	 * in the given database.
	 * 
	 * @param tableName
	 *            the target table
	 * @param database
	 *            the database of the target table
	 * @param e
	 *            the source entity to pack
	 * @return
	 */
	public Entity packIntoEntity(String tableName, String database, Entity e) throws DatabaseException {
		String existingDb = broker.getDatabase();
		broker.setDatabase(database);
		Entity retval = broker.newEntity(tableName);
		Vector<String> packed = packMetaData(e.getMetaData(), e);
		retval.setData(packed);
		broker.setDatabase(existingDb);
		return retval;
	}

	/**
	 * Some legacy tables have multiple record types where only a portion of the record is
	 * different. Use this method to take a single variable length format entity containing the
	 * packed data, and make it usable.
	 * 
	 * @param original
	 *            the original data in 0x8A -separated single column format
	 * @param md
	 *            the proper metadata (version "G") description of the table
	 * @return an Entity record packed from the original data and matched to the metadata
	 */
	public Entity unpackIntoEntity(Vector<String> original, MetaData md) {
		// Each element is cut into type-0 columns of their int length, and any other column takes
		// the rest of the element. With a type-0 column of length 10.5 followed by a type -1
		// column, "0000000012ABC" gives "0000000012" and "ABC". An empty element adds no column,
		// and an element shorter than a type-0 length throws.
		Entity retval = new Entity(md);
		String colData;
		int currentColumn = 1;
		for (Iterator<String> iter = original.iterator(); iter.hasNext();) {
			colData = iter.next();
			while (colData.length() > 0) {
				if (md.getColumnType(currentColumn) == 0) {
					retval.setColumnData(currentColumn, colData.substring(0, (int) md
							.getColumnLength(currentColumn)));
					colData = colData.substring((int) md.getColumnLength(currentColumn));
				} else {
					retval.setColumnData(currentColumn, colData);
					colData = "";
				}
				currentColumn++;
			}
		}
		return retval;
	}

	/**
	 * The defaults describe a writable string column (type -1, "S"). getMetaData replaces the name
	 * "ExternalKey".
	 */
	private ColumnMetaData getNewCmd(String tableName, int columnNumber) {
		ColumnMetaData cmd;
		cmd = new ColumnMetaData();
		cmd.setTableName(tableName);
		cmd.setName("ExternalKey");
		cmd.setLabel("External Key");

		cmd.setType(-1);
		cmd.setTypeName("S");
		cmd.setPrecision(0);
		cmd.setScale(0);
		cmd.setLength(0);
		cmd.setNullable(0);
		cmd.setCaseSensitive(true);
		cmd.setAutoIncrement(false);
		cmd.setCurrency(false);
		cmd.setReadOnly(false);
		cmd.setWritable(true);
		cmd.setColumnNumber(columnNumber);
		cmd.setInitialValue("");
		return cmd;
	}

	private int getExternalKeySize(MetaData md) throws DatabaseException {
		int retval = 0;

		String origDatabase = broker.getDatabase();
		broker.setDatabase("SOA");
		// Reads the "F" definition filed under the first three characters of the table name.
		String fullKey = StringUtils.padString(md.getTableName().substring(0, 3), ' ', true, 30)
				+ "F";
		String keyZero = "KEY(0)=";
		String primaryKeyDef = "";

		Entity dd = broker.newEntity("SY1QDD.SOA");
		dd.setColumnData(1, fullKey);
		dd = broker.findByExample(dd);
		fullKey = dd.getColumnData(3);
		// The primary key spec is the text after "KEY(0)=" up to the next ';', with its fields
		// joined by '+'.
		int keyZeroPos = fullKey.indexOf(keyZero) + keyZero.length();
		int semicolon = fullKey.indexOf(';', keyZeroPos + 1);
		primaryKeyDef = fullKey.substring(keyZeroPos, semicolon);

		String[] keyFields = null;

		if (primaryKeyDef.contains("+")) {
			keyFields = primaryKeyDef.split("\\+");
		} else {
			keyFields = new String[1];
			keyFields[0] = primaryKeyDef;
		}

		Hashtable<String, Integer> indexNameMap = new Hashtable<String, Integer>();
		Hashtable<Integer, String> knoMap = new Hashtable<Integer, String>();
		indexNameMap.put("KPRIMARY", new Integer(0));

		String primaryKey = "";

		for (int i = 0; i < keyFields.length; i++) {
			retval += md.getColumnLength(keyFields[i]);
			if (!primaryKey.equals("")) {
				primaryKey += ":";
			}
			primaryKey += ((new Integer(md.getColumnNumberByName(keyFields[i].toUpperCase())))
					.toString());
		}

		md.setExternalKeySize(retval);
		// Key number 0 gets colon-joined column numbers without "/attributes".
		// JvkCriteria.setIndex skips parsing key definitions when the external key size is
		// positive.
		knoMap.put(new Integer(0), primaryKey);
		md.setKnoMap(knoMap);
		md.setIndexNameMap(indexNameMap);

		broker.setDatabase(origDatabase);

		return retval;
	}
}
