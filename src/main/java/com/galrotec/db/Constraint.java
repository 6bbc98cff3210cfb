package com.galrotec.db;

import com.galrotec.util.StringUtils;

import java.util.Vector;

/**
 *
 *
 * This simple class lets you maintain constraint like information for searches,
 * etc... Each instance holds a single constraint on one column.
 *
 */
@SuppressWarnings("unchecked")
public class Constraint
{

    /**
     * The constraint column
     */
    private String column = "";

    /**
     * The &quot;relation&quot; of the column. One of:
     * <LI>&lt;</LI>
     * <LI>{</LI>
     * <LI>&gt;</LI>
     * <LI>}</LI>
     * <LI>=</LI>
     * <LI>^</LI>
     * <LI>$</LI>
     * <LI>?</LI>
     * <LI>-</LI>
     */
    private String relation = "";

    /**
     * The constraint data.
     */
    private String value = "";

    /**
     * Constraint data (only used for &quot;-&quot; operator).
     */
    private String value2 = "";

    /**
     * Should we negate the result?
     */
    private boolean negative = false;

    /**
     * Create a new Constraint.
     *
     * @param column
     *            The column to constrain.
     * @param operator
     *            The operator to use (one of &lt;, {, &gt;, }, =, ^, $, ?, -).
     * @param value
     *            The value to compare.
     * @param negate
     *            Set this to <code>true</code> to negate the comparison.
     */
    public Constraint(final String column, final String operator,
            final String value, final boolean negate)
    {
        this.column = column;
        relation = operator;
        this.value = value;
        negative = negate;
    }

    /**
     * Create a new Constraint.
     *
     * @param column
     *            The column to constrain.
     * @param operator
     *            The operator to use (one of &lt;, {, &gt;, }, =, ^, $, ?, -).
     * @param value
     *            The &quot;from&quot; value for the comparison.
     * @param value2
     *            The &quot;to&quot; value for the comparison.
     * @param negate
     *            Set this to <code>true</code> to negate the comparison.
     */
    public Constraint(final String column, final String operator,
            final String value, final String value2, final boolean negate)
    {
        this.column = column;
        relation = operator;
        this.value = value;
        this.value2 = value2;
        negative = negate;
    }

    /**
     * Create a constraint from a Vector.
     *
     * @param v
     *            The vector to create from.
     */
    public Constraint(final Vector<String> v)
    {
        column = v.get(0);
        relation = v.get(1);
        value = v.get(2);
        value2 = v.get(3);
        negative = Boolean.parseBoolean(v.get(4));
    }

    /**
     * Convert the object to a Vector.
     *
     * @return a self filled-in vector.
     */
    public Vector toVector()
    {
        Vector<String> v = new Vector<String>(4);

        v.add(column);
        v.add(relation);
        v.add(value);
        v.add(value2);
        v.add(Boolean.toString(negative));

        return v;
    }

    /**
     * @return Returns the column.
     */
    public String getColumn()
    {
        return column;
    }

    /**
     * @param column
     *            The column to set.
     */
    public void setColumn(final String column)
    {
        this.column = column;
    }

    /**
     * @return Returns the operaor.
     */
    public String getRelation()
    {
        return relation;
    }

    /**
     * @param operator
     *            The operaor to set.
     */
    public void setRelation(final String operator)
    {
        relation = operator;
    }

    /**
     * @return Returns the value.
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @param value
     *            The value to set.
     */
    public void setValue(final String value)
    {
        this.value = value;
    }

    /**
     * @return Returns the upper bound of a range.
     */
    public String getValue2()
    {
        return value2;
    }

    /**
     * Should we negate the comparison operator?
     *
     * @return.
     */
    public boolean isNegative()
    {
        return negative;
    }

    /**
     * @param negative
     *            The negative to set.
     */
    public void setNegative(final boolean negative)
    {
        this.negative = negative;
    }

    /**
     * Validate the passed string against the constraints.
     *
     * @param data
     *            The data to validate.
     * @return <code>true</code> if it's valid or <code>false</code> if it
     *         isn't.
     */
    public boolean validate(final String data)
    {
        if (data == null) { return false; }

        // These are the relational operators
        if ("<{}>=".indexOf(relation) != -1)
        {
            int compare = data.compareTo(value);

            if (compare < 0)
            { // data is less than value
                return negative != ("<{".indexOf(relation) != -1);
            }
            else if (compare > 0)
            { // data is greater than value
                return negative != ("}>".indexOf(relation) != -1);
            }
            else
            { // they are equal, which only the non-strict relations accept
                return negative != ("{}=".indexOf(relation) != -1);
            }
        }

        // These are the strings matching operators

        if (relation.equals("^"))
        { // starts with
            return negative != (data.indexOf(value) == 0);
        }
        else if (relation.equals("$"))
        { // ends with
            return negative != data.endsWith(value);
        }
        else if (relation.equals("?"))
        { // contains
            return negative != (data.indexOf(value) != -1);
        }
        else if ("-".indexOf(relation) != -1)
        { // between value and value2, inclusive
            boolean inRange = data.compareTo(value) >= 0 && data.compareTo(value2) <= 0;
            return negative != inRange;
        }

        // some other operator besides the ones I've defined
        return true;
    }

    /**
     * Present the constraint as a stiing.
     */
    public String toString()
    {
        return "\"" + column + "\"" + relation + "\"" + value + "\""
                + "[Negate=" + negative + "]";
    }

    /**
     * This method will govert the constraint into a SQL where clause value for
     * this relation.
     *
     * @return The SQL relating to this constraint
     */
    public String toSQLString()
    {
        String sqlRelation = "";
        String sqlValue = "";

        if (relation.equals("<"))
        {
            if (negative)
            {
                sqlRelation = ">=";
            }
            else
            {
                sqlRelation = "<";
            }
            sqlValue = value;
        }

        if (relation.equals("{"))
        {
            if (negative)
            {
                sqlRelation = ">";
            }
            else
            {
                sqlRelation = "<=";
            }
            sqlValue = value;
        }

        if (relation.equals(">"))
        {
            if (negative)
            {
                sqlRelation = "<=";
            }
            else
            {
                sqlRelation = ">";
            }
            sqlValue = value;
        }

        if (relation.equals("}"))
        {
            if (negative)
            {
                sqlRelation = "<";
            }
            else
            {
                sqlRelation = ">=";
            }
            sqlValue = value;
        }

        if (relation.equals("="))
        {
            if (negative)
            {
                sqlRelation = "!=";
            }
            else
            {
                sqlRelation = "=";
            }
            sqlValue = value;
        }

        if (relation.equals("^"))
        {
            if (negative)
            {
                sqlRelation = " NOT LIKE ";
            }
            else
            {
                sqlRelation = " LIKE ";
            }
            sqlValue = StringUtils.escape(value, true) + "%";
        }

        if (relation.equals("$"))
        {
            if (negative)
            {
                sqlRelation = " NOT LIKE ";
            }
            else
            {
                sqlRelation = " LIKE ";
            }
            sqlValue = "%" + StringUtils.escape(value, true);
        }

        if (relation.equals("?"))
        {
            if (negative)
            {
                sqlRelation = " NOT LIKE ";
            }
            else
            {
                sqlRelation = " LIKE ";
            }
            sqlValue = "%" + StringUtils.escape(value, true) + "%";
        }

        if (relation.equals("-"))
        {
            String retval = "";
            if (negative)
            {
                retval = "(" + column + "<'" + StringUtils.escape(value)
                        + "' OR " + column + ">'"
                        + StringUtils.escape(value2) + "')";
            }
            else
            {
                retval = column + ">='" + StringUtils.escape(value)
                        + "' AND " + column + "<='"
                        + StringUtils.escape(value2) + "'";
            }
            return retval;
        }

        return column + sqlRelation + "'" + StringUtils.escape(sqlValue) + "'";

    }

}
