/*
 * Holds the description of one table in memory: its columns in the order added, with a
 * case-insensitive lookup from name to column number, the key-number (KNO) definitions, the
 * mapping from index name to KNO, and scalar settings such as the URL, the external key size, the
 * maximum record size and the field separator. Columns are numbered from 1, so column n sits at
 * position n-1 of the columns vector, and the getters that take a number return a default outside
 * 1..size. toVector and the protected Vector constructor convert to and from a flat, string-based
 * form, so their slot order must match. Key lookups go from index name through getKNO to a KNO,
 * then through that KNO's definition to column names.
 */
package com.galrotec.db;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 *
 * An in-memory metadata for a single table.
 * 
 */

public class MetaData implements Serializable  {
    
	/**
	 * Columns in the order they were added; position i holds column number i+1.
	 */
	private Vector<ColumnMetaData> columns = null;
	/**
	 * Upper-cased column name mapped to its 1-based column number; a repeated name overwrites the
	 * earlier entry while the vector keeps both columns.
	 */
	private Hashtable<String, Integer> columnNames = null;
    /**
     * KNO mapped to its key definition, whose parts are separated by ':' and each begin with
     * "columnNumber/".
     */
    private Hashtable<Integer, String> knoMap = null;
    /**
     * Index name mapped to KNO; getKNO looks names up upper-cased, so only upper-case keys are
     * found there.
     */
    private Hashtable<String, Integer> indexNameMap = null;
    private String dbURL = "";
    private String tableName = "";
    /**
     * Any non-zero value makes getKNO return 0 for every index name.
     */
    private int externalKeySize = 0;
    private int maxRecordSize = 0;
    private int maxKNO = 0;
    /**
     * Kept apart from columns.size(): addColumn increments it and setColumns resets it, but
     * setColumnNames leaves it unchanged.
     */
    private int columnCount = 0;
    private byte fieldSeparator = 0;
    /**
     * Only addColumn changes it, and only to true, when a substring column is added.
     */
    private boolean hasSubstrings = false;
      
    /**
     * Delegates to the String constructor so that all collections exist, with an empty table name.
     */
    protected MetaData() {
    	this("");
    }

    /**
     * Rebuilds the object from the layout written by toVector: slots 0 to 5 hold the URL, the
     * table name, the external key size, the maximum record size, the maximum KNO and the field
     * separator as strings; slot 6 holds "kno=definition," pairs; slot 7 holds "name=kno," pairs;
     * slot 8 holds a vector of column vectors. A non-numeric value in a numeric slot throws
     * NumberFormatException.
     */
    protected MetaData(Vector<Object> v) {
    	// Must run first so that knoMap, indexNameMap and columns exist before entries are added
    	// below.
    	this("");
    	
    	dbURL = (String)v.get(0);
    	tableName = (String)v.get(1);
    	externalKeySize = Integer.parseInt((String)v.get(2));
    	maxRecordSize = Integer.parseInt((String)v.get(3));
    	maxKNO = Integer.parseInt((String)v.get(4));
    	fieldSeparator = Byte.parseByte((String)v.get(5));
    	
    	String kno = (String)v.get(6);
    	// String.split drops the trailing empty piece left by the final comma; a piece with no '='
    	// or with '=' at position 0 fails p > 0 and is skipped.
    	String[] kvals = kno.split(",");
    	for (String val: kvals) {
    		int p = val.indexOf('=');
    		// Splits at the first '=': "1=3/5:4/2" stores KNO 1 with definition "3/5:4/2".
    		if (p > 0) 
    			knoMap.put(Integer.parseInt(val.substring(0,p)), val.substring(p+1));
    	}
    	
    	String index = (String)v.get(7);
    	String[] ivals = index.split(",");
    	for (String val: ivals) {
    		int p = val.indexOf('=');
    		if (p > 0) 
    			indexNameMap.put(val.substring(0,p), Integer.parseInt(val.substring(p+1)));
    	}
    	
    	// Now the columns in vector format
    	ColumnMetaData cmd = null;
    	// Each inner vector goes to ColumnMetaData's Vector constructor, and addColumn then
    	// assigns numbers, name lookup, count and the substring flag in the stored order.
    	Vector<Vector> cmdv = (Vector<Vector>)v.get(8);
    	Iterator<Vector> i = cmdv.iterator();
    	while (i.hasNext()) {
    		cmd = new ColumnMetaData(i.next());
    		addColumn(cmd);
    	}
    }
    
    /**
     * Constructor.
     * @param tableName The name of the table that this MetaData relates to.
     */
    public MetaData(String tableName) {
    	this.tableName = tableName;
    	columns = new Vector<ColumnMetaData>(0);
    	columnNames = new Hashtable<String, Integer> ( 0);
    	knoMap = new Hashtable<Integer, String> (0);
    	indexNameMap = new Hashtable<String,Integer>(0);
    	columnCount = 0;
    	hasSubstrings = false;
    }
    
    /**
     * Return a table description in a Vector format:
     * the scalar values, the KNO mapping, the index name mapping
     * and the columns, each column as a Vector of its own.
     */

    public Vector toVector() {
        // The order of the adds below must match the reads in the Vector constructor.
        Vector<Object> v = new Vector<Object>();
        
        v.add(dbURL);
        v.add(tableName);
        v.add(Integer.toString(externalKeySize));
        v.add(Integer.toString(maxRecordSize));
        v.add(Integer.toString(maxKNO));
        // The byte is written as a decimal string so that Byte.parseByte can read it back.
        v.add(Integer.toString(fieldSeparator));

        // Every pair ends with a comma, including the last one. Hashtable iteration order is
        // unspecified, so the order of the pairs may differ between calls.
        StringBuffer sb = new StringBuffer();
        for (Integer key: knoMap.keySet()) {
            String keyDef = knoMap.get(key);
            sb.append(String.valueOf(key)+"="+keyDef+",");
        }
        v.add(sb.toString());
        // Clears the reused buffer so the index pairs do not follow the KNO pairs.
        sb.setLength(0);
        for (String indexName: indexNameMap.keySet()) {
            Integer keyNo= indexNameMap.get(indexName);
            sb.append(indexName+"="+String.valueOf(keyNo)+",");
        }
        v.add(sb.toString());
        
        // One nested vector per column from ColumnMetaData.toVector, in column-number order.
        Vector cv = new Vector();
        Iterator<ColumnMetaData> i = columns.iterator();
        while (i.hasNext()) {
            cv.add(i.next().toVector());
        }
        v.add(cv);
        return v;
    }
    
    /**
     * Return a comma-delimited string of column names
     * for the given index name.
     * @param index The name of the index
     * @return A comma-delimited String of column names.
     */
    public String getKeyColumns(String index) {
        // getKNO upper-cases the name; when the name is unknown or an external key size is set, it
        // yields KNO 0.
        return getKeyColumns(getKNO(index));
    }
    
    /**
     * Return a comma-delimited string of column names
     * for the given KNO (relating to an ISAM Index).
     * @param kno The KNO number.
     * @return A comma-delimited String of column names.
     */
    public String getKeyColumns(int kno) {
        StringBuffer sb = new StringBuffer();

        if (knoMap != null && kno >= 1) {
            if (kno> getMaxKNO()) { };
        }
        
        // Key definition: parts separated by ':', each part starting with "columnNumber/"
        String keyAttr = knoMap.get(kno);
        // A key number without a definition (0 with an external key, or unknown) has no columns.
        if (keyAttr == null) {
            return sb.toString();
        }
        // Example: definition "3/5:1/8" splits into "3/5" and "1/8", whose numbers before '/'
        // select columns 3 and 1, giving "NAME3,NAME1," with a trailing comma. Parts without '/'
        // or starting with it are skipped, a non-numeric number throws NumberFormatException, and
        // an out-of-range column adds only ",".
        String[] keyDef = keyAttr.split(":");
        for (int j=0; j < keyDef.length; j++) {
            
            int p1 = keyDef[j].indexOf("/");

            if (p1 > 0) {
                sb.append(getColumnName(Integer.valueOf(keyDef[j].substring(0,p1)).intValue())+",");
            }
        }
        
        return sb.toString();
    }
    
    
	/**
	 * @return Returns the tableName.
	 */
	public String getTableName() {
		return tableName;
	}
	/**
	 * @param tableName The tableName to set.
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	/**
	 * @return Returns the dbURL.
	 */
	public String getDBURL() {
		return dbURL;
	}
	/**
	 * @param dbURL The dbURL to set.
	 */
	public void setDBURL(String dbURL) {
		this.dbURL = dbURL;
	}
	
	public int getExternalKeySize() {
        return externalKeySize;
    }

    public void setExternalKeySize(int externalKeySize) {
        this.externalKeySize = externalKeySize;
    }


    public byte getFieldSeparator() {
        return fieldSeparator;
    }

    public void setFieldSeparator(byte fieldSeparator) {
        this.fieldSeparator = fieldSeparator;
    }

    public boolean hasSubstrings() {
        return hasSubstrings;
    }


	/**
	 * The new column's number is the vector size after the add: a third column named "Amount" is
	 * registered as "AMOUNT" with number 3.
	 */
	public void addColumn(ColumnMetaData cmd) {
        this.columnCount++;
	    this.columns.add(cmd);
	    this.columnNames.put(cmd.name.toUpperCase(), new Integer(this.columns.size()));
        if(cmd.isSubstring) { this.hasSubstrings = true; }
	}
	
	protected boolean hasColumn(String name) {
	   // Case-insensitive, like getColumnNumberByName.
	   return this.columnNames.containsKey(name.toUpperCase()); 
	}
	
	public int getColumnNumberByName(String name) {
	   if(this.columnNames.containsKey(name.toUpperCase())) {
	      return this.columnNames.get(name.toUpperCase()).intValue();
	   }
	   else { return -1; }
	}
	
	protected ColumnMetaData getColumnByName(String name) {
	   ColumnMetaData retval = null;
	   // Uses the name as passed, without upper-casing, while addColumn stores keys in upper case.
	   if(this.columnNames.containsKey(name)) {
	     retval = this.getColumn(this.columnNames.get(name).intValue());
	   }
	   
	   return retval;
	}
	
	protected ColumnMetaData getColumn(int column) {
	   ColumnMetaData retval = null;
	   // Gives null for a number outside 1..size.
	   if(column > 0 && column <= this.columns.size()) {
	     retval = this.columns.get(column-1);
	   }
	   
	   return retval;
	}
	
    public int getColumnCount() {
        return columnCount;
    }

	public String getColumnLabel(String name) {
        // An unknown name resolves to -1, which yields "".
        return this.getColumnLabel(this.getColumnNumberByName(name));
    }
	
	public String getColumnLabel(int column) {
	   String retval = "";
	   if(column > 0 && column <= this.columns.size()) {
	     retval = this.columns.get(column-1).label;
	   }
	   
	   return retval;
	}

    public float getColumnLength(String name) {
        return this.getColumnLength(this.getColumnNumberByName(name));
    }
    
    /**
     * Gives 0 for a column number outside the valid range.
     */
    public float getColumnLength(int column) {
        float retval = 0;
        if(column > 0 && column <= this.columns.size()) {
          retval = this.columns.get(column-1).length;
        }
       
        return retval;
    }

    public String getColumnName(int column) {
	   String retval = "";
	   if(column > 0 && column <= this.columns.size()) {
	     retval = this.columns.get(column-1).name;
	   }
	   
	   return retval;
	}
	  
    public int getColumnType(int column) {
     int retval = 0;
     if(column > 0 && column <= this.columns.size()) {
     	retval = this.columns.get(column-1).type; 
     }
       
     return retval;
    }
    
    public String getColumnTypeName(int column) {
    	String retval = "";
    	if(column > 0 && column <= this.columns.size()) {
    		retval = this.columns.get(column-1).typeName;
    	}
    	
    	return retval;
    }
    
    public int getPrecision(int column) {
     int retval = 0;
     if(column > 0 && column <= this.columns.size()) {
     	retval = this.columns.get(column-1).precision;
     }
       
     return retval;
    }

    public int getScale(int column) {
     int retval = 0;
     if(column > 0 && column <= this.columns.size()) {
     	retval = this.columns.get(column-1).scale;
     }
       
     return retval;
    }

    public boolean isAutoIncrement(int column) {
     boolean retval = false;
     if(column > 0 && column <= this.columns.size()) {
     	retval = this.columns.get(column-1).autoIncrement;
     }
       
     return retval;
    }

    public boolean isCaseSensitive(int column) {
     boolean retval = false;
     if(column > 0 && column <= this.columns.size()) {
     	retval = this.columns.get(column-1).caseSensitive;
     }
       
     return retval;
    }
	
    public boolean isCurrency(int column) {
     boolean retval = false;
     if(column > 0 && column <= this.columns.size()) {
     	retval = this.columns.get(column-1).currency;
     }
       
     return retval;
    }

    /**
     * Returns the column's stored int code, or 0 outside 1..size.
     */
    public int isNullable(int column) {
     int retval = 0;
     if(column > 0 && column <= this.columns.size()) {
     	retval = this.columns.get(column-1).nullable;
     }
       
     return retval;
    }	
    
    public boolean isReadOnly(int column) {
     boolean retval = false;
     if(column > 0 && column <= this.columns.size()) {
     	retval = this.columns.get(column-1).readOnly;
     }
       
     return retval;
    }

    public boolean isWritable(int column) {
     boolean retval = false;
     return retval;
    }

    public int getMaxRecordSize() {
        return maxRecordSize;
    }

    public void setMaxRecordSize(int maxRecordSize) {
        this.maxRecordSize = maxRecordSize;
    }

    public int getMaxKNO() {
        return maxKNO;
    }

    public void setMaxKNO(int maxKNO) {
        this.maxKNO = maxKNO;
    }

    public Hashtable<String, Integer> getIndexNameMap() {
        return indexNameMap;
    }

    public void setIndexNameMap(Hashtable<String, Integer> indexNameMap) {
        // Replaces the map object itself; any later change the caller makes to it is seen here.
        this.indexNameMap = indexNameMap;
    }

    public Hashtable<Integer, String> getKnoMap() {
        // Returns the live table, so changes made by callers affect getKeyColumns and toVector.
        return knoMap;
    }

    public void setKnoMap(Hashtable<Integer, String> knoMap) {
        this.knoMap = knoMap;
    }
    
    /**
     * Example: with externalKeySize 0, "custIdx" is looked up as "CUSTIDX" and returns its KNO
     * when mapped. A null name throws NullPointerException from toUpperCase.
     */
    public int getKNO(String indexName) {
        if (this.externalKeySize==0) {
            Integer retval = this.indexNameMap.get(indexName.toUpperCase());
            // An unknown name gives 0, which callers read as no such index.
            if (retval==null) 
                retval = new Integer(0);
            return retval;
        } else  {
            return 0;
        }
    }

    public Hashtable<String, Integer> getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(Hashtable<String, Integer> columnNames) {
        this.columnNames = columnNames;
    }

    public Vector<ColumnMetaData> getColumns() {
        return columns;
    }

    public void setColumns(Vector<ColumnMetaData> columns) {
        // Re-syncs the count to the new vector; columnNames and hasSubstrings are not rebuilt, so
        // name lookups still use the previous map.
        this.columns = columns;
        this.columnCount = columns.size();
    }


    public String getDbURL() {
        return dbURL;
    }

    public void setDbURL(String dbURL) {
        this.dbURL = dbURL;
    }

    /**
     * Columns are listed as number="NAME" and keys as kno="definition", both in unspecified
     * Hashtable order.
     */
    public String toString() {
        StringBuffer retval = new StringBuffer();
        
        retval.append("dbUrl=\""+this.dbURL+"\", ");
        retval.append("tableName=\""+this.tableName+"\", "); 
        retval.append("externalKeySize=\""+this.externalKeySize+"\", ");   
        retval.append("maxRecordSize=\""+this.maxRecordSize+"\", "); 
        retval.append("maxKNO=\""+this.maxKNO+"\", ");   
        retval.append("columnCount=\""+this.columnCount+"\", "); 
        retval.append("fieldSeparator=\""+this.fieldSeparator+"\", ");
        retval.append("tableName=\""+this.tableName+"\", "); 
        retval.append("\nColumns = [");
        for (String s: this.columnNames.keySet()) {
            retval.append(this.columnNames.get(s)+"=\""+s+"\", ");
        }
        retval.append("],");
        retval.append("\nKeys = [");
        for (Integer i: this.knoMap.keySet()) {
            retval.append(i+"=\""+this.knoMap.get(i)+"\", ");
        }
        retval.append("].");
        
        return retval.toString();
    }

}
