package com.galrotec.db;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A more typesafe way to do queries.<br>
 * This class also simplifies conversion from Criteria to SQL. It delays the creation of the where clause until it is
 * needed and centralizes all operators in one class.<br>
 * Defines a list of constraints that are combined together using an 'and' function.<br>
 * This class also supports negative criterion.
 */
public abstract class Criteria implements Serializable {
	/** Vector of constraints */
	private Vector<Constraint>	constraints;
	/** Meta data about the table being queried */
	private MetaData			metadata;
	/** Vector of order by columns */
	private Vector<String>		order;
	/** Number of constraints in the query. */
	private int					numberOfConstraints;
	/** Constraints in an array instead of a Vector */
	private Object[]			constraintArray;
	/** Holds column numbers, instead of column names for the constraints */
	private int[]				columnNumberArray;

	/* Criteria for a direct query through Jvkio32 */
	private String				index		= "";
	private String				startKey	= "";
	private String				endKey		= "";

	/**
	 * Create an empty Criteria object without metadata.<br>
	 */
	public Criteria() {
		this.metadata = null;
		this.constraints = new Vector<Constraint>(0);
		this.order = new Vector<String>(0);
		this.numberOfConstraints = 0;
		this.constraintArray = new Object[0];
		this.columnNumberArray = new int[0];
	}

	/**
	 * Create a Criteria object using the passed in metadata.<br>
	 * 
	 * @param md
	 *            MetaData for the table
	 */
	public Criteria(MetaData md) {
		this();
		this.metadata = md;
	}

	/**
	 * Create a Criteria object using a Vector of values.<br>
	 * Used for remote invocation.<br>
	 * It is assumed that both ends are using the same table layout.
	 * 
	 * @param md
	 *            MetaData for the table
	 * @param values
	 *            vector of values
	 */
	@SuppressWarnings("unchecked")
	protected Criteria(MetaData md, Vector<Object> values) {
		this();
		Vector<Vector<String>> constraintVectors;

		this.metadata = md;

		this.index = (String) values.get(0);
		this.startKey = (String) values.get(1);
		this.endKey = (String) values.get(2);
		this.order = (Vector<String>) values.get(3);
	 	constraintVectors = (Vector<Vector<String>>) values.get(4);

		Iterator<Vector<String>> ci = constraintVectors.iterator();
		while (ci.hasNext()) {
			constraints.add(new Constraint(ci.next()));
		}

		this.constraintArray = constraints.toArray();
		this.numberOfConstraints = constraintArray.length;
		this.columnNumberArray = new int[numberOfConstraints];
		for (int i = 0; i < numberOfConstraints; i++) {
			columnNumberArray[i] = metadata.getColumnNumberByName(((Constraint) constraintArray[i]).getColumn());
		}
	}

	/**
	 * Creates a vector of values that can be sent remotely.
	 * 
	 * @return vector of values
	 */
	public Vector toVector() {
		Vector<Object> values = new Vector<Object>(5);
		values.add(index);
		values.add(startKey);
		values.add(endKey);
		values.add(order);

		Vector<Vector<String>> cv = new Vector<Vector<String>>(0);
		Iterator<Constraint> ci = constraints.iterator();
		while (ci.hasNext()) {
			cv.add(ci.next().toVector());
		}

		values.add(cv);

		return values;
	}

	/**
	 * @return the index
	 */
	public String getIndex() {
		return index;
	}

	/**
	 * @param index
	 *            the index to search for in Jvkio32
	 * @throws DatabaseException
	 *             Exception for an invalid key field.
	 */
	public void setIndex(String index) throws DatabaseException {
		this.index = index;
	}

	/**
	 * @return the constraints
	 */
	public Vector<Constraint> getConstraints() {
		return constraints;
	}

	/**
	 * @param constraints
	 *            the constraints to set
	 */
	public void setConstraints(Vector<Constraint> constraints) {
		// Added one by one, so the arrays that checkConstraints reads are built for them.
		this.constraints = new Vector<Constraint>(0);
		for (Constraint c : constraints) {
			addConstraint(c);
		}
	}

	/**
	 * @return the order
	 */
	public Vector<String> getOrder() {
		return order;
	}

	/**
	 * @param order
	 *            the order to set
	 */
	public void setOrder(Vector<String> order) {
		this.order = order;
	}

	/**
	 * @return the endKey
	 */
	public String getEndKey() {
		return endKey;
	}

	/**
	 * @param endKey
	 *            the key value to end the scan at
	 */
	public void setEndKey(String endKey) {
		this.endKey = endKey;
	}

	/**
	 * @return the metadata
	 */
	public MetaData getMetadata() {
		return metadata;
	}

	/**
	 * @param metadata
	 *            the metadata to set
	 */
	public void setMetadata(MetaData metadata) {
		this.metadata = metadata;
	}

	/**
	 * @return the startKey
	 */
	public String getStartKey() {
		return startKey;
	}

	/**
	 * @param startKey
	 *            the startKey to set
	 */
	public void setStartKey(String startKey) {
		this.startKey = startKey;
	}

	/**
	 * Add a constraint to the list of constraints that make up this criteria.
	 * 
	 * @param c
	 *            constraint
	 */
	public void addConstraint(Constraint c) {
		addColumnConstraint(c.getColumn().toUpperCase(), c.getRelation(), c.getValue(), c.getValue2(), c.isNegative());
	}

	/**
	 * Add to the constraints that make up this criteria for a column.
	 * The column can be qualified or unqualified with a table name.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            value to which the column must be equal to.
	 */
	public void addEqualTo(String column, String value) {
		addColumnConstraint(column.trim().toUpperCase(), "=", value, false);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.
	 * The column can be qualified or unqualified with a table name.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            value to which the column must be equal to.
	 */
	public void addEqualTo(String column, Number value) {
		addColumnConstraint(column.trim().toUpperCase(), "=", value.toString(), false);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.
	 * The column can be qualified or unqualified with a table name.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            value to which the column must be equal to.
	 * @param isNegative
	 *            whether or not to negate the constraint
	 */
	public void addEqualTo(String column, String value, boolean isNegative) {
		addColumnConstraint(column.trim().toUpperCase(), "=", value, isNegative);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.
	 * The column can be qualified or unqualified with a table name.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            value to which the column must be equal to.
	 * @param isNegative
	 *            whether or not to negate the constraint
	 */
	public void addEqualTo(String column, Number value, boolean isNegative) {
		addColumnConstraint(column.trim().toUpperCase(), "=", value.toString(), isNegative);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.<br>
	 * The column can be qualified or unqualified with a table name.<br>
	 * This will find values that are greater than the value parameter.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            value which the column must be greater than.
	 */
	public void addGreaterThan(String column, String value) {
		addColumnConstraint(column.trim().toUpperCase(), ">", value, false);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.<br>
	 * The column can be qualified or unqualified with a table name.<br>
	 * This will find values that are greater than the value parameter.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            value which the column must be greater than.
	 */
	public void addGreaterThan(String column, Number value) {
		addColumnConstraint(column.trim().toUpperCase(), ">", value.toString(), false);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.<br>
	 * The column can be qualified or unqualified with a table name.<br>
	 * This will find values that are greater than the value parameter.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            value which the column must be greater than.
	 * @param isNegative
	 *            whether or not to negate the constraint
	 */
	public void addGreaterThan(String column, String value, boolean isNegative) {
		addColumnConstraint(column.trim().toUpperCase(), ">", value, isNegative);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.<br>
	 * The column can be qualified or unqualified with a table name.<br>
	 * This will find values that are greater than the value parameter.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            value which the column must be greater than.
	 * @param isNegative
	 *            whether or not to negate the constraint
	 */
	public void addGreaterThan(String column, Number value, boolean isNegative) {
		addColumnConstraint(column.trim().toUpperCase(), ">", value.toString(), isNegative);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.<br>
	 * The column can be qualified or unqualified with a table name.<br>
	 * This will find values that are greater than or equal to the value parameter.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            value to which the column must be greater than or equal to.
	 */
	public void addGreaterOrEqual(String column, String value) {
		addColumnConstraint(column.trim().toUpperCase(), "}", value, false);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.<br>
	 * The column can be qualified or unqualified with a table name.<br>
	 * This will find values that are greater than or equal to the value parameter.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            value to which the column must be greater than or equal to.
	 */
	public void addGreaterOrEqual(String column, Number value) {
		addColumnConstraint(column.trim().toUpperCase(), "}", value.toString(), false);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.<br>
	 * The column can be qualified or unqualified with a table name.<br>
	 * This will find values that are greater than or equal to the value parameter.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            value to which the column must be greater than or equal to.
	 * @param isNegative
	 *            whether or not to negate the constraint
	 */
	public void addGreaterOrEqual(String column, String value, boolean isNegative) {
		addColumnConstraint(column.trim().toUpperCase(), "}", value, isNegative);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.<br>
	 * The column can be qualified or unqualified with a table name.<br>
	 * This will find values that are greater than or equal to the value parameter.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            value to which the column must be greater than or equal to.
	 * @param isNegative
	 *            whether or not to negate the constraint
	 */
	public void addGreaterOrEqual(String column, Number value, boolean isNegative) {
		addColumnConstraint(column.trim().toUpperCase(), "}", value.toString(), isNegative);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.<br>
	 * The column can be qualified or unqualified with a table name.<br>
	 * This will find values that are less than the value parameter.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            value which the column must be less than.
	 */
	public void addLessThan(String column, String value) {
		addColumnConstraint(column.trim().toUpperCase(), "<", value, false);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.<br>
	 * The column can be qualified or unqualified with a table name.<br>
	 * This will find values that are less than the value parameter.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            value which the column must be less than.
	 */
	public void addLessThan(String column, Number value) {
		addColumnConstraint(column.trim().toUpperCase(), "<", value.toString(), false);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.<br>
	 * The column can be qualified or unqualified with a table name.<br>
	 * This will find values that are less than the value parameter.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            value which the column must be less than.
	 * @param isNegative
	 *            whether or not to negate the constraint
	 */
	public void addLessThan(String column, String value, boolean isNegative) {
		addColumnConstraint(column.trim().toUpperCase(), "<", value, isNegative);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.<br>
	 * The column can be qualified or unqualified with a table name.<br>
	 * This will find values that are less than the value parameter.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            value which the column must be less than.
	 * @param isNegative
	 *            whether or not to negate the constraint
	 */
	public void addLessThan(String column, Number value, boolean isNegative) {
		addColumnConstraint(column.trim().toUpperCase(), "<", value.toString(), isNegative);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.<br>
	 * The column can be qualified or unqualified with a table name.<br>
	 * This will find values that are less than or equal to the value parameter.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            value to which the column must be less than or equal to.
	 */
	public void addLessOrEqual(String column, String value) {
		addColumnConstraint(column.trim().toUpperCase(), "{", value, false);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.<br>
	 * The column can be qualified or unqualified with a table name.<br>
	 * This will find values that are less than or equal to the value parameter.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            value to which the column must be less than or equal to.
	 */
	public void addLessOrEqual(String column, Number value) {
		addColumnConstraint(column.trim().toUpperCase(), "{", value.toString(), false);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.<br>
	 * The column can be qualified or unqualified with a table name.<br>
	 * This will find values that are less than or equal to the value parameter.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            value to which the column must be less than or equal to.
	 * @param isNegative
	 *            whether or not to negate the constraint
	 */
	public void addLessOrEqual(String column, String value, boolean isNegative) {
		addColumnConstraint(column.trim().toUpperCase(), "{", value, isNegative);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.<br>
	 * The column can be qualified or unqualified with a table name.<br>
	 * This will find values that are less than or equal to the value parameter.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            value to which the column must be less than or equal to.
	 * @param isNegative
	 *            whether or not to negate the constraint
	 */
	public void addLessOrEqual(String column, Number value, boolean isNegative) {
		addColumnConstraint(column.trim().toUpperCase(), "{", value.toString(), isNegative);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.
	 * The column can be qualified or unqualified with a table name.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            string value the column must begin with.
	 */
	public void addBeginsWith(String column, String value) {
		addColumnConstraint(column.trim().toUpperCase(), "^", value, false);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.
	 * The column can be qualified or unqualified with a table name.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            numerical value the column must begin with.
	 */
	public void addBeginsWith(String column, Number value) {
		addColumnConstraint(column.trim().toUpperCase(), "^", value.toString(), false);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.
	 * The column can be qualified or unqualified with a table name.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            string value the column must begin with.
	 * @param isNegative
	 *            whether or not to negate the constraint
	 */
	public void addBeginsWith(String column, String value, boolean isNegative) {
		addColumnConstraint(column.trim().toUpperCase(), "^", value, isNegative);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.
	 * The column can be qualified or unqualified with a table name.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            numerical value the column must begin with.
	 * @param isNegative
	 *            whether or not to negate the constraint
	 */
	public void addBeginsWith(String column, Number value, boolean isNegative) {
		addColumnConstraint(column.trim().toUpperCase(), "^", value.toString(), isNegative);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.
	 * The column can be qualified or unqualified with a table name.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            string value the column must end with.
	 */
	public void addEndsWith(String column, String value) {
		addColumnConstraint(column.trim().toUpperCase(), "$", value, false);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.
	 * The column can be qualified or unqualified with a table name.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            numerical value the column must end with.
	 */
	public void addEndsWith(String column, Number value) {
		addColumnConstraint(column.trim().toUpperCase(), "$", value.toString(), false);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.
	 * The column can be qualified or unqualified with a table name.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            string value the column must end with.
	 * @param isNegative
	 *            whether or not to negate the constraint
	 */
	public void addEndsWith(String column, String value, boolean isNegative) {
		addColumnConstraint(column.trim().toUpperCase(), "$", value, isNegative);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.
	 * The column can be qualified or unqualified with a table name.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            numerical value the column must end with.
	 * @param isNegative
	 *            whether or not to negate the constraint
	 */
	public void addEndsWith(String column, Number value, boolean isNegative) {
		addColumnConstraint(column.trim().toUpperCase(), "$", value.toString(), isNegative);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.
	 * The column can be qualified or unqualified with a table name.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            string value the column must contain.
	 */
	public void addContains(String column, String value) {
		addColumnConstraint(column.trim().toUpperCase(), "?", value, false);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.
	 * The column can be qualified or unqualified with a table name.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            numerical value the column must contain.
	 */
	public void addContains(String column, Number value) {
		addColumnConstraint(column.trim().toUpperCase(), "?", value.toString(), false);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.
	 * The column can be qualified or unqualified with a table name.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            string value the column must contain.
	 * @param isNegative
	 *            whether or not to negate the constraint
	 */
	public void addContains(String column, String value, boolean isNegative) {
		addColumnConstraint(column.trim().toUpperCase(), "?", value, isNegative);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.
	 * The column can be qualified or unqualified with a table name.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value
	 *            numerical value the column must contain.
	 * @param isNegative
	 *            whether or not to negate the constraint
	 */
	public void addContains(String column, Number value, boolean isNegative) {
		addColumnConstraint(column.trim().toUpperCase(), "?", value.toString(), isNegative);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.<br>
	 * The column can be qualified or unqualified with a table name.<br>
	 * This will find columns that falls between the values in the two parameters.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value1
	 *            lower bound of the range.
	 * @param value2
	 *            upper bound of the range.
	 */
	public void addRange(String column, String value1, String value2) {
		addColumnConstraint(column.trim().toUpperCase(), "-", value1, value2, false);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.<br>
	 * The column can be qualified or unqualified with a table name.<br>
	 * This will find columns that falls between the values in the two parameters.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value1
	 *            lower bound of the range.
	 * @param value2
	 *            upper bound of the range.
	 */
	public void addRange(String column, Number value1, Number value2) {
		addColumnConstraint(column.trim().toUpperCase(), "-", value1.toString(), value2.toString(), false);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.<br>
	 * The column can be qualified or unqualified with a table name.<br>
	 * This will find columns that falls between the values in the two parameters.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value1
	 *            lower bound of the range.
	 * @param value2
	 *            upper bound of the range.
	 * @param isNegative
	 *            whether or not to negate the constraint
	 */
	public void addRange(String column, String value1, String value2, boolean isNegative) {
		addColumnConstraint(column.trim().toUpperCase(), "-", value1, value2, isNegative);
	}

	/**
	 * Add to the constraints that make up this criteria for a column.<br>
	 * The column can be qualified or unqualified with a table name.<br>
	 * This will find columns that falls between the values in the two parameters.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param value1
	 *            lower bound of the range.
	 * @param value2
	 *            upper bound of the range.
	 * @param isNegative
	 *            whether or not to negate the constraint
	 */
	public void addRange(String column, Number value1, Number value2, boolean isNegative) {
		addColumnConstraint(column.trim().toUpperCase(), "-", value1.toString(), value2.toString(), isNegative);
	}

	/**
	 * Add to the list of columns that will be included in the order by clause of the SQL query.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 */
	public void addOrderBy(String column) {
		order.add(column.trim().toUpperCase());
	}

	/**
	 * Returns the where clause for an SQL statement, including the 'WHERE' and 'ORDER BY' keywords when needed.
	 * 
	 * @return criteria in SQL format or an empty string if no constraints and no order
	 */
	public String getWhereClause() {
		StringBuffer whereClause = new StringBuffer("");

		Iterator<Constraint> ci = constraints.listIterator();
		boolean first = true;
		while (ci.hasNext()) {
			if (first) {
				whereClause.append(" WHERE ");
			}
			if (!first) {
				whereClause.append(" AND ");
			}
			Constraint c = ci.next();
			whereClause.append(c.toSQLString());
			// Each wildcard (LIKE) predicate takes its own escape character
			if ("^$?".indexOf(c.getRelation()) != -1) {
				whereClause.append(" ESCAPE '\\'");
			}
			first = false;
		}

		Iterator<String> oi = order.listIterator();
		first = true;
		while (oi.hasNext()) {
			if (first) {
				whereClause.append(" ORDER BY ");
			}
			if (!first) {
				whereClause.append(", ");
			}
			whereClause.append(oi.next());
			first = false;
		}

		return whereClause.toString();
	}

	/**
	 * Add a constraint to the list of constraints that make up this criteria.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param relation
	 *            comparison operator, i.e. =, >, }, <, {, ^, $, ?, -
	 * @param value
	 *            value to which the column is compared.
	 * @param isNegative
	 *            whether or not to negate the constraint
	 */
	private void addColumnConstraint(String column, String relation, String value, boolean isNegative) {
		addColumnConstraint(column, relation, value, "", isNegative);
	}

	/**
	 * Add a constraint to the list of constraints that make up this criteria.
	 * 
	 * @param column
	 *            name, may be fully qualified
	 * @param relation
	 *            comparison operator, i.e. =, >, }, <, {, ^, $, ?, -
	 * @param value1
	 *            value to which the column is compared, or lower bound of a range.
	 * @param value2
	 *            upper bound of a range.
	 * @param isNegative
	 *            whether or not to negate the constraint
	 */
	private void addColumnConstraint(String column, String relation, String value1, String value2, boolean isNegative) {
		Constraint con = new Constraint(column, relation, value1, value2, isNegative);
		constraints.add(con);

		this.constraintArray = constraints.toArray();
		this.numberOfConstraints = constraintArray.length;
		this.columnNumberArray = new int[numberOfConstraints];
		for (int i = 0; i < numberOfConstraints; i++) {
			columnNumberArray[i] = metadata.getColumnNumberByName(((Constraint) constraintArray[i]).getColumn());
		}
	}

	/**
	 * Check the constraints vector against a Vector of field values.
	 * 
	 * @param entityData
	 *            vector of values for the entity
	 * @return true if the constraints checked out, otherwise false
	 * @throws DatabaseException
	 *             Exception for an invalid column name.
	 */
	public boolean checkConstraints(Vector<String> entityData) throws DatabaseException {
		boolean valid = true;
		String data = "";
		int colNumber;
		int numColumns = entityData.size();
		for (int i = 0; i < numberOfConstraints; i++) {
			// num columns starts at 1.
			colNumber = columnNumberArray[i];
			if (colNumber > numColumns) {
				valid = false;
				break;
			}
			data = entityData.get(colNumber - 1);
			if (!((Constraint) constraintArray[i]).validate(data)) {
				valid = false;
				break;
			}
		}
		return valid;
	}

	/**
	 * Returns a string representation of the constraints.
	 * 
	 * @return a string representation of the object.
	 */
	@Override
	public String toString() {
		return this.constraints.toString();
	}
}
