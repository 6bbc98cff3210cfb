package com.galrotec.db;

import java.util.Vector;

/**
 * Serves as a representation for database columns (fields). It's very generic
 * and lets you keep track of everything you might need to.
 */
public class ColumnMetaData
{

    /**
     * The name of the table that the column belongs to.
     */
    protected String tableName;

    /**
     * The sequence number of the field in the table.
     */
    protected int columnNumber;

    /**
     * The name of the column.
     */
    protected String name;

    /**
     * The default label for the column. This may be used, for example, when
     * displaying the column's label in a Gui.
     */
    protected String label;

    /**
     * The type (as defined by java.sql.Types) of this column.
     */
    protected int type;

    /**
     * The name of the data type.
     */
    protected String typeName;

    /**
     * The precision of the column (if any). Precision only applies to, for
     * example, fields of type number, date, time, etc...
     */
    protected int precision;

    /**
     * The scale of the column (if any). Scale only applies to, for example,
     * fields of type number, date, time, etc...
     */
    protected int scale;

    /**
     * The maximum length of data for the column.
     */
    protected float length;

    /**
     * Does the column auto increment?
     */
    protected boolean autoIncrement;

    /**
     * Is the field case sensitive or not?
     */
    protected boolean caseSensitive;

    /**
     * Set <code>currency</code> to true if the column's value represents
     * money.
     */
    protected boolean currency;

    /**
     * Can I put a null in it?
     */
    protected int nullable;

    /**
     * Is the field read only?
     */
    protected boolean readOnly;

    /**
     * Can I write to this field?
     */
    protected boolean writable;

    /**
     * Is this a substring field? A substring is simply a part of another
     * pre-existing column. This is handy in situations where the pre-existing
     * column is an aggregation of various tockens, but I (for some reason or
     * another) can't normalize the column into smaller mini columns.
     */
    protected boolean isSubstring = false;

    /**
     * The initial value to set for the field when it is added to a new record.
     */
    protected String initialValue;

    /**
     * empty constructor
     */
    public ColumnMetaData()
    {
    }

    /**
     * Construct a ColmnMetaData object from a Vector.
     * 
     * @param v
     *            the vector to load from.
     */
    protected ColumnMetaData(Vector<String> v)
    {

        tableName = v.get(0);
        columnNumber = Integer.parseInt(v.get(1));
        name = v.get(2);
        label = v.get(3);
        type = Integer.parseInt(v.get(4));
        typeName = v.get(5);
        precision = Integer.parseInt(v.get(6));
        scale = Integer.parseInt(v.get(7));
        length = Float.parseFloat(v.get(8));
        autoIncrement = Boolean.parseBoolean(v.get(9));
        caseSensitive = Boolean.parseBoolean(v.get(10));
        currency = Boolean.parseBoolean(v.get(11));
        nullable = Integer.parseInt(v.get(12));
        readOnly = Boolean.parseBoolean(v.get(13));
        writable = Boolean.parseBoolean(v.get(14));
        isSubstring = Boolean.parseBoolean(v.get(15));
        initialValue = v.get(16);
    }

    /**
     * @return Returns the autoIncrement.
     */
    public boolean isAutoIncrement()
    {
        return autoIncrement;
    }

    /**
     * @param autoIncrement
     *            The autoIncrement to set.
     */
    public void setAutoIncrement(boolean autoIncrement)
    {
        this.autoIncrement = autoIncrement;
    }

    /**
     * @return Returns the caseSensitive.
     */
    public boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    /**
     * @param caseSensitive
     *            The caseSensitive to set.
     */
    public void setCaseSensitive(boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
    }

    /**
     * @return Returns the columnNumber.
     */
    public int getColumnNumber()
    {
        return columnNumber;
    }

    /**
     * @param columnNumber
     *            The columnNumber to set.
     */
    public void setColumnNumber(int columnNumber)
    {
        this.columnNumber = columnNumber;
    }

    /**
     * @return Returns the currency.
     */
    public boolean isCurrency()
    {
        return currency;
    }

    /**
     * @param currency
     *            The currency to set.
     */
    public void setCurrency(boolean currency)
    {
        this.currency = currency;
    }

    /**
     * @return Returns the label.
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * @param label
     *            The label to set.
     */
    public void setLabel(String label)
    {
        this.label = label;
    }

    /**
     * @return Returns the length.
     */
    public float getLength()
    {
        return length;
    }

    /**
     * @param length
     *            The length to set.
     */
    public void setLength(float length)
    {
        this.length = length;
    }

    /**
     * @return Returns the name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name
     *            The name to set.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return Returns the nullable.
     */
    public int getNullable()
    {
        return nullable;
    }

    /**
     * @param nullable
     *            The nullable to set.
     */
    public void setNullable(int nullable)
    {
        this.nullable = nullable;
    }

    /**
     * @return Returns the precision.
     */
    public int getPrecision()
    {
        return precision;
    }

    /**
     * @param precision
     *            The precision to set.
     */
    public void setPrecision(int precision)
    {
        this.precision = precision;
    }

    /**
     * @return Returns the readOnly.
     */
    public boolean isReadOnly()
    {
        return readOnly;
    }

    /**
     * @param readOnly
     *            The readOnly to set.
     */
    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    /**
     * @return Returns the scale.
     */
    public int getScale()
    {
        return scale;
    }

    /**
     * @param scale
     *            The scale to set.
     */
    public void setScale(int scale)
    {
        this.scale = scale;
    }

    /**
     * @return Returns the tableName.
     */
    public String getTableName()
    {
        return tableName;
    }

    /**
     * @param tableName
     *            The tableName to set.
     */
    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    /**
     * @return Returns the type.
     */
    public int getType()
    {
        return type;
    }

    /**
     * @param type
     *            The type to set.
     */
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * @return Returns the typeName.
     */
    public String getTypeName()
    {
        return typeName;
    }

    /**
     * @param typeName
     *            The typeName to set.
     */
    public void setTypeName(String typeName)
    {
        this.typeName = typeName;
    }

    /**
     * @return Returns the writable.
     */
    public boolean isWritable()
    {
        return writable;
    }

    /**
     * @param writable
     *            The writable to set.
     */
    public void setWritable(boolean writable)
    {
        this.writable = writable;
    }

    /**
     * @return Returns the isSubstring.
     */
    public boolean isSubstring()
    {
        return isSubstring;
    }

    /**
     * @param isSubstring
     *            The isSubstring to set.
     */
    public void setSubstring(boolean isSubstring)
    {
        this.isSubstring = isSubstring;
    }

    /**
     * @return Returns the initialValue.
     */
    public String getInitialValue()
    {
        return initialValue;
    }

    /**
     * @param initialValue
     *            The initialValue to set.
     */
    public void setInitialValue(String initialValue)
    {
        this.initialValue = initialValue;
    }

    /**
     * Generate a Vector that we can use to persist the object.
     */
    public Vector toVector()
    {
        Vector cmdv = new Vector();

        cmdv.add(tableName);
        cmdv.add(Integer.toString(columnNumber));
        cmdv.add(name);
        cmdv.add(label);
        cmdv.add(Integer.toString(type));
        cmdv.add(typeName);
        cmdv.add(Integer.toString(precision));
        cmdv.add(Integer.toString(scale));
        cmdv.add(Float.toString(length));
        cmdv.add(Boolean.toString(autoIncrement));
        cmdv.add(Boolean.toString(caseSensitive));
        cmdv.add(Boolean.toString(currency));
        cmdv.add(Integer.toString(nullable));
        cmdv.add(Boolean.toString(readOnly));
        cmdv.add(Boolean.toString(writable));
        cmdv.add(Boolean.toString(isSubstring));
        cmdv.add(initialValue);

        return cmdv;
    }

    /**
     * Present the value as a String for debugging purposes.
     */
    public String toString()
    {
        StringBuffer retval = new StringBuffer();
        retval.append("TableName=\"" + tableName + "\", ");
        retval.append("name=\"" + name + "\", ");
        retval.append("type=\"" + type + "\", ");
        retval.append("typeName=\"" + typeName + "\", ");
        retval.append("precision=\"" + precision + "\", ");
        retval.append("scale=\"" + scale + "\", ");
        retval.append("length=\"" + length + "\", ");
        retval.append("caseSensitive=\"" + caseSensitive + "\", ");
        retval.append("currency=\"" + currency + "\", ");
        retval.append("nullable=\"" + nullable + "\", ");
        retval.append("readOnly=\"" + readOnly + "\", ");
        retval.append("writable=\"" + writable + "\", ");
        retval.append("isSubstring=\"" + isSubstring + "\", ");
        retval.append("initialValue=\"" + initialValue + "\".");

        return retval.toString();
    }
}
