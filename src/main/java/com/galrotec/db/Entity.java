package com.galrotec.db;

import java.io.Serializable;
import java.util.Vector;

/**
 * The implementation of the main class that is manipulated by HsqlAPI. 
 * Contains an Entity's metadata and related data. Most Database operations
 * operate on an Entity or a Vector of Entities. 
 * 
 */
public class Entity implements Serializable {

	private MetaData metadata = null;  // Stores the metadata for *this* entity
	private Vector<String> data = null;  // This is the defacto container for an entity, but *when unpacking packed data the data must be unpacked*
	private boolean modified = false; // Flag an application can use to mark this entity as modified. 
	private String tableName = "";  // Stores the tableName for *this* entity instance
	/**
	 * This is a control character, not a regex metacharacter, so String.split in setData matches
	 * it literally.
	 */
	private String separator = "\u001f"; // Separator between packed data elements. 

	/** Basic constructor, generally should not be used
	 */
	public Entity() {
		// metadata stays null, so clear, getColumnData, setColumnData and getDataString need
		// setMetaData first.
		super();
		this.data = new Vector<String>();
	}

	/** Main constructor.  Should attach the metadata to this entity.
	 * Initializes the data Vector to have enough entries for every column
	 * in the table represented by metadata. All entries are set to "". 
	 * 
	 * @param metadata Reference to Metadata for a particular table.
	 * 
	 */
	public Entity(MetaData metadata) {
		super();
		this.metadata = metadata;
		// tableName is cached from the metadata here; only setMetaData and copy refresh it.
		this.tableName = this.metadata.getTableName();
		int recs = metadata.getColumnCount();
		this.data = new Vector<String>(recs);
		clear();
	}

	/** Main Constructor for packed data.  Should attach the metadata to this entity.
	 * The Vector passed in is expected to hold all the parsed "sub" values for the data 
	 * fields (missing all the header data). 
	 * 
	 * @param md Reference to metadata for a particular table.
	 * @param v Vector of Strings, such as those unpacked from Entity packed data.
	 * 
	 */
	public Entity(MetaData md, Vector<String> v) {
		super();
		this.metadata = md;
		this.tableName = this.metadata.getTableName();
		// Shallow copy: later changes to the caller's Vector do not reach this entity.
		this.data = (Vector<String>) v.clone();
	}

	/**
	 * Constructor to initialize an Entity with some (essentially) default 
	 * data. 
	 * 
	 * @param md Reference to metadata for a particular table.
	 * @param recData Default (or any other) data to be put into an entity.
	 */
	public Entity(MetaData md, String recData) {
		super();
		this.metadata = md;
		this.tableName = this.metadata.getTableName();
		this.data = new Vector<String>();
		this.setData(recData);
	}

	/**
	 * Set all the data columns for this entity to "".
	 * If the entity or its metadata object were properly initialized, then entity.clear() and entity.initDefaults()
	 * should return the same entity values. 
	 */
	public void clear() {
		int i = 0;
		int dataRecs = this.data.size();
		// This never shrinks the data. Existing entries are blanked, then the Vector is padded up
		// to the column count. Example: 2 entries and 4 columns give four empty strings.
		int numberOfRecs = Math.max(this.metadata.getColumnCount(), dataRecs);
		for (i = 0; i < dataRecs; i++) {
			this.data.set(i, "");
		}
		while (numberOfRecs > dataRecs++) {
			this.data.add("");
		}
	}

	/**
	 * Initialize the entity columns according to the "initialValue" (DefaultValue in the entity metadata). 
	 * Generally not used by the API base methods.
	 */
	public void initDefaults() {
		clear();
		int numberOfRecs = this.metadata.getColumnCount();
		for (int i = 0; i < numberOfRecs; i++) {
			// Column numbers are 1-based and data indexes 0-based; clear() guarantees that index i
			// exists.
			ColumnMetaData cmd = this.metadata.getColumn(i + 1);
			if (cmd != null) {
				this.data.set(i, cmd.initialValue);
			}
		}
	}

	/**
	 * Copies an entity into *this*. 
	 * 
	 * @param entity Entity to be cloned.
	 */
	public void copy(Entity entity) {
		this.metadata = entity.getMetaData();
		this.tableName = this.metadata.getTableName();
		// The metadata object is shared and the data Vector is copied; the modified flag is not
		// copied.
		this.data = (Vector<String>) entity.getData().clone();
	}

	/** Get the metadata object for this entity.
	 * 
	 * @return A reference to the metadata object of this entity.
	 */
	public MetaData getMetaData() {
		return this.metadata;
	}

	/**
	 * Set the metadata object for this entity.
	 * 
	 * @param md MetaData object that this entity wil use.
	 */
	public void setMetaData(MetaData md) {
		this.metadata = md;
		this.tableName = md.getTableName();
	}

	/**
	 * Get the data container for this entity. Contains getDataColumnCount() elements. Useful in
	 * conjunction getDataColumnCount() for a clever hack to get all the data from the database
	 * without using metadata.  
	 * 
	 * @return The Vector<String> data container for this entity.
	 */
	public Vector<String> getData() {
		// Returns the live Vector, not a copy, so changes go straight into this entity.
		return this.data;
	}
	
	/**
	 * Number of data fields manged by Entity. Generally not equal to the number of columns in a
	 * table when Entity.getData() is used. 
	 * @return Number of elements in the data container.
	 */
	public int getDataColumnCount() {
		return this.data.size();
	}
	

	/**
	 * Return the TableName of *this* entity instance.
	 * 
	 * @return TableName of *this* table instance.
	 */
	public String getTableName() {
		return this.tableName;
	}
	
	/**
	 * Access the modified flag for this entity. This flag, is not used by the HsqlAPI base methods.
	 * @return Current state of modified flag.
	 */
	public boolean isModified() {
		return modified;
	}

	/**
	 * Set the modified flag for this entity, generally by a user space object.
	 * @param modified  New state of modified flag.
	 */
	public void setModified(boolean modified) {
		this.modified = modified;
	}	

	/** Retrieve column data using the column name. Routine is used primarily (solely) as a
	 * convenience routine for programmers to write more human readable code.
	 * 
	 * @param columnName String Name of the column as found in the database.
	 * @return String data for this entity.
	 * @throws DatabaseException Unexpected at this point in time.
	 */
	public String getColumnData(String columnName) throws DatabaseException {
		String fieldVal = null;
		int columnNumber = this.metadata.getColumnNumberByName(columnName);
		if (columnNumber != -1) {
			fieldVal = getColumnData(columnNumber);
		} else {
			fieldVal = null;
		}
		return fieldVal;
	}
	
	/** Retrieve column data using the column number. Primary routine for this class. Performance tweak
	 * was made to this method so that it will handle multiple substrings in a single field at the expensive of more complicated code.
	 *  
	 * @param columnNumber Integer for the column being requested.
	 * @return String the column data.
	 * @throws DatabaseException Very unexpected might be caught if a very awkward abuse of entity is occurring.
	 */
	public String getColumnData(int columnNumber) throws DatabaseException {

		// Column numbers are 1-based; zero or negative gives null rather than an exception.
		if (columnNumber < 1) {
			return null;
		}

		// Special case. Generally only used for packed system data
		// This is a very tricky performance optimization. Getting column data via this case can be *very* confusing

		if (this.metadata.hasSubstrings()) {

			if (columnNumber > this.metadata.getColumnCount()) {
				return null;
			}

			int dataElement = 2; // Skip the record length and number of substrings.
			int substring = 0;

			// ColumnNumber is beoing used to determine where substrings start and where the elements start.  
			for (int col = 1; col < columnNumber; col++) {
				ColumnMetaData cmd = this.metadata.getColumn(col);
				if (cmd.isSubstring) {
					substring += Math.round(cmd.length);
				} else {
					dataElement++;
					substring = 0;
				}
			}

			// Data shorter than the layout, for example after setData dropped trailing empty
			// fields, gives null.
			if (this.data.size() < dataElement) {
				return null;
			}
		
			String retval = this.data.get(dataElement-1);

			// An offset past the end gives null, but a substring that starts inside the element
			// and runs past its end throws below.
			if (retval.length() < substring) {
				return null;
			}

			ColumnMetaData cmd = this.metadata.getColumn(columnNumber);
			if (cmd.isSubstring) {
				int length = Math.round(cmd.length);
				if (substring + length > retval.length()) {
					throw new DatabaseException("Packed data information is invalid. Attempting to extract column "+cmd.getName()+"("+columnNumber+") at starting position "+substring+" to stop position "+(substring+length)+", length of packad data is "+ retval.length());
				}
				retval = retval.substring(substring, (substring + length));
			} else {
				// A non-substring column takes everything from the offset to the end of the
				// element.
				retval = retval.substring(substring);
			}

			return retval;
		}

		// Plain layout: column n is element n-1, and columns beyond the data give null.
		if (this.data.size() < columnNumber) {
			return null;
		} else {
			String retval = this.data.get(columnNumber-1);
			return retval;
		}

	}

	/** Set the column data for a particular entity field using the name.  Routine is used primarily as a
	 * convenience routine for programmers to write more human readable code.
	 * 
	 * @param columnName
	 * @param value
	 */
	public void setColumnData(String columnName, String value) {
		int columnNumber = this.metadata.getColumnNumberByName(columnName);
		if (columnNumber != -1) {
			setColumnData(columnNumber, value);
		}
	}

	/** Set the column data for an entity field using a column number. Routine is used primarily as a
	 * convenience routine for programmers to write more human readable code.
	 * 
	 * @param columnNumber
	 * @param value
	 */
	public void setColumnData(int columnNumber, String value) {

		// Examine metadata...
		int noc = this.metadata.getColumnCount();
		// Out-of-range numbers are ignored silently, as are unknown names in the overload above.
		if ((columnNumber <= 0) || (noc <= 0) || (noc < columnNumber)) {
			// column number does not fit in metadata range
			return;
		}

		// Padding with empty strings lets a column past the current data size be set without an
		// index error.
		while (data.size() < columnNumber) {
			data.add("");
		}

		data.set(columnNumber - 1, value);
	}

	/**
	 *  
	 * @param data Set the data container for this Entity.
	 */
	public void setData(Vector<String> data) {
		// Stores the caller's Vector itself, unlike the Vector constructor, which copies it.
		this.data = data;
	}

	/** Parses and sets the user data, but does not add the user data to metadata.
	 * 
	 * @param recData
	 */
	public void setData(String recData) {

		// Limit -1 keeps trailing empty columns (a remote row keeps the fields a direct read gives);
		// the empty piece after the closing separator is no column. An empty recData gives one
		// empty element.
		String[] dataElements = recData.split(this.separator, -1);

		this.data.clear();
		for (int i = 0; i < dataElements.length - (recData.endsWith(this.separator) ? 1 : 0); i++) {
			this.data.add(dataElements [i]);
		}

	}

	/**
	 * Join all data columns, each followed by the separator.
	 * 
	 * @return The separator-joined data string.
	 */
	public String getDataString() {

		StringBuffer sb = new StringBuffer();
		int numberOfRecs = Math.max(this.metadata.getColumnCount(), this.data.size());

		// Every column, the last included, is followed by the separator, and columns beyond the
		// data are written empty. Example: 3 columns with data [a, b] give a, b and an empty
		// column, each followed by the separator.
		for (int i = 0; i < numberOfRecs; i++) {
			if (i < this.data.size()) {
				sb.append(this.data.get(i));
			}
			sb.append(separator);
		}
		return sb.toString();
	}

	public String toString() {
		return this.data.toString();
	}

}
