/*
 * Filters rows, each held as a vector of column strings, against column constraints and an
 * optional key range, and renders the same constraints as an SQL WHERE/ORDER BY suffix. Each add
 * method rebuilds a constraint array and a parallel array of column numbers looked up in the
 * metadata, and checkConstraints walks those arrays for every row. setIndex reads the index's key
 * definition into three parallel arrays, which generateKey uses to build the key that
 * checkConstraints compares with the start and end keys. toVector and the Vector-taking
 * constructor write and read the same five-element layout. Metadata must be set before setIndex is
 * called or any constraint is added, since both read it.
 */
package com.galrotec.db;

import com.galrotec.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Vector;

public class JvkCriteria extends Criteria {

	/**
	 * Holds the constraints in the order they were added; getWhereClause joins them with AND in
	 * this order.
	 */
	private Vector<Constraint> constraints;

	/**
	 * Column names for ORDER BY, uppercased when added through addOrderBy.
	 */
	private Vector<String> order;

	/**
	 * A copy of constraints as an array, rebuilt on every add so that checkConstraints can index
	 * it directly.
	 */
	private Object[] constraintArray;

	/**
	 * Parallel to constraintArray: entry i is the metadata column number (1-based, since rows are
	 * read at colNumber - 1) of constraint i's column.
	 */
	private int[] columnNumberArray;

	private String index = "";

	private String startKey = "";

	private String endKey = "";

	private MetaData metadata;

	/**
	 * Becomes true only when setEndKey finds both keys non-empty, so the start key must be set
	 * before the end key.
	 */
	private boolean checkKeyRange = false;

	/**
	 * Result of the last key-range test, reset to true at the start of each checkConstraints call.
	 */
	private boolean inKeyRange = true;

	private int numberOfConstraints;

	/**
	 * The key's column numbers (1-based), its per-column lengths and its per-column attribute
	 * strings, all filled by setIndex with one entry per key part.
	 */
	private int[] keyColumns;

	private float[] keyColumnLengths;

	private String[] keyAttributes;

	public JvkCriteria(MetaData md) {
		this();
		metadata = md;
	}

	/**
	 * Reads the layout written by toVector: index, start key, end key, order vector, then one
	 * vector per constraint.
	 */
	protected JvkCriteria(MetaData md, Vector<Object> values) throws DatabaseException {
		this();
		try {
			// Assigned before setIndex, which reads the metadata.
			metadata = md;
			setIndex((String) values.get(0));
			// Start key comes before end key so that setEndKey can turn on the key-range check.
			setStartKey((String) values.get(1));
			setEndKey((String) values.get(2));
			setOrder((Vector) values.get(3));
			Vector constraintVector = (Vector) values.get(4);
			Iterator<Vector> ci = constraintVector.iterator();
			while (ci.hasNext()) {
				constraints.add(new Constraint(ci.next()));
			}
			// Builds the constraint and column-number arrays the same way addColumnConstraint
			// does, because constraints added here bypass it.
			constraintArray = constraints.toArray();
			numberOfConstraints = constraintArray.length;
			columnNumberArray = new int[numberOfConstraints];
			for (int i = 0; i < numberOfConstraints; i++) {
				columnNumberArray[i] = metadata.getColumnNumberByName(((Constraint) constraintArray[i]).getColumn());
			}
		} catch (DatabaseException e) {
			// A criteria that cannot be read back, such as one on an unknown index, is refused
			// rather than used half-built.
			throw e;
		}

	}

	public JvkCriteria() {

		metadata = null;
		// Every collection and array starts empty rather than null, so getWhereClause, toVector
		// and checkConstraints work before anything is added.
		constraints = new Vector<Constraint>(0);
		order = new Vector<String>(0);
		numberOfConstraints = 0;
		constraintArray = new Object[0];
		columnNumberArray = new int[0];
		keyColumns = new int[0];
		keyColumnLengths = new float[0];
		keyAttributes = new String[0];

	}

	public Vector toVector() {
		Vector<Object> v = new Vector<Object>(5);
		v.add(index);
		v.add(startKey);
		v.add(endKey);
		// The order vector is placed as is, so the result shares it with this criteria.
		v.add(order);
		Vector cv = new Vector<Vector>(0);
		Iterator<Constraint> ci = constraints.iterator();
		while (ci.hasNext()) {
			cv.add(ci.next().toVector());
		}
		v.add(cv);
		return v;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) throws DatabaseException {
		this.index = index;
		// With an external key, generateKey uses only the first column and needs no key-column
		// arrays, so the index is not resolved.
		if (metadata.getExternalKeySize() > 0) {
			return;
		}
		// Get the key number associated with the index
		int kno = metadata.getKNO(index);
		if (kno < 1) {
			throw new DatabaseException("Index '" + index + "' does not exist");
		}
		String keyAttr = metadata.getKnoMap().get(new Integer(kno));
		if (null == keyAttr) {
			throw new DatabaseException("Missing Key Definition '" + kno + "'");
		}
		// The definition is split on ':' into parts of the form number/attributes; for example
		// "3/C:5/" gives key columns 3 and 5 with attributes "C" and "".
		String[] keyAtts = keyAttr.split(":");
		this.keyColumns = new int[keyAtts.length];
		this.keyColumnLengths = new float[keyAtts.length];
		this.keyAttributes = new String[keyAtts.length];
		int col;
		for (col = 0; col < keyAtts.length; col++) {
			String keyDef = keyAtts[col];
			int p1 = keyDef.indexOf("/");
			// A part with no '/' or with nothing before it gives -1 or 0 here and is rejected; a
			// non-numeric column number makes the Integer parse throw.
			if (p1 <= 0) {
				throw new DatabaseException("Invalid Key Definition '" + kno + "'");
			}
			keyColumns[col] = new Integer(keyDef.substring(0, p1)).intValue();
			keyAttributes[col] = keyDef.substring(p1 + 1);
			// Get the actual column data from the column metadata
			ColumnMetaData cmd = metadata.getColumn(keyColumns[col]);
			keyColumnLengths[col] = cmd.length;
		}
	}

	/**
	 * Generate a pseudo key for this index from the metadata of this entity.
	 * This method uses the external key or index number to determine how to
	 * generate the key.
	 */
	public String generateKey(Vector<String> entityData) throws DatabaseException {
		// With an external key, the key is the first column passed to padString with the external
		// key size.
		if (metadata.getExternalKeySize() > 0) {
			return StringUtils.padString(entityData.get(0), ' ', true, metadata.getExternalKeySize());
		}

		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int p1;
		for (int i = 0; i < keyColumns.length; i++) {
			int colNumber = keyColumns[i];
			String colValue = entityData.get(colNumber - 1);
			// An attribute containing "C" puts the column in upper case, so keys built from it
			// compare without regard to case.
			if (keyAttributes[i].indexOf("C") != -1) {
				byte[] bytes = colValue.toUpperCase().getBytes();
				buf.write(bytes, 0, bytes.length);
			} else {
				byte[] bytes = colValue.getBytes();
				buf.write(bytes, 0, bytes.length);
			}
			p1 = colValue.length();
			// Pads every key column but the last with zero bytes up to its metadata length; for a
			// length of 6 and the value "AB", p1 runs from 2 to 5 and writes four zero bytes. The
			// last column is left unpadded.
			while ((i + 1 < keyColumns.length) && (p1++ < keyColumnLengths[i])) {
				buf.write(0x00);
			}
		}
		// The bytes are turned back into a String with the platform's default charset.
		return buf.toString();
	}

	public Vector<Constraint> getConstraints() {
		return constraints;
	}

	public void setConstraints(Vector<Constraint> constraints) {
		// Added one by one, so the arrays that checkConstraints reads are built for them.
		this.constraints = new Vector<Constraint>(0);
		for (Constraint c : constraints) {
			addConstraint(c);
		}
	}

	public Vector<String> getOrder() {
		return order;
	}

	public void setOrder(Vector<String> order) {
		// The vector is stored as given, so later changes by the caller show in the ORDER BY
		// clause.
		this.order = order;
	}

	public String getEndKey() {
		return endKey;
	}

	public void setEndKey(String endKey) {
		this.endKey = endKey;
		// Only this setter turns on the key-range check, so setting a start key after the end key
		// leaves it off.
		if (startKey.length() > 0 && endKey.length() > 0) {
			checkKeyRange = true;
		}
	}

	public MetaData getMetadata() {
		return metadata;
	}

	public void setMetadata(MetaData metadata) {
		this.metadata = metadata;
	}

	public String getStartKey() {
		return startKey;
	}

	public void setStartKey(String startKey) {
		this.startKey = startKey;
	}

	public void addConstraint(Constraint c) {
		// The column name is uppercased but not trimmed, unlike the typed add methods below.
		addColumnConstraint(c.getColumn().toUpperCase(), c.getRelation(), c.getValue(), c.getValue2(), c.isNegative());
	}

	public void addEqualTo(String column, String value) {
		addColumnConstraint(column.trim().toUpperCase(), "=", value, false);
	}

	public void addEqualTo(String column, Number value) {
		addColumnConstraint(column.trim().toUpperCase(), "=", value.toString(), false);
	}

	public void addEqualTo(String column, String value, boolean negative) {
		addColumnConstraint(column.trim().toUpperCase(), "=", value, negative);
	}

	public void addEqualTo(String column, Number value, boolean negative) {
		addColumnConstraint(column.trim().toUpperCase(), "=", value.toString(), negative);
	}

	public void addGreaterThan(String column, String value) {
		addColumnConstraint(column.trim().toUpperCase(), ">", value, false);
	}

	public void addGreaterThan(String column, Number value) {
		addColumnConstraint(column.trim().toUpperCase(), ">", value.toString(), false);
	}

	public void addGreaterThan(String column, String value, boolean negative) {
		addColumnConstraint(column.trim().toUpperCase(), ">", value, negative);
	}

	public void addGreaterThan(String column, Number value, boolean negative) {
		addColumnConstraint(column.trim().toUpperCase(), ">", value.toString(), negative);
	}

	public void addGreaterOrEqual(String column, String value) {
		// "}" stands for greater-or-equal and "{" for less-or-equal; "^", "$" and "?" are
		// begins-with, ends-with and contains, and "-" is a range using both values.
		addColumnConstraint(column.trim().toUpperCase(), "}", value, false);
	}

	public void addGreaterOrEqual(String column, Number value) {
		addColumnConstraint(column.trim().toUpperCase(), "}", value.toString(), false);
	}

	public void addGreaterOrEqual(String column, String value, boolean negative) {
		addColumnConstraint(column.trim().toUpperCase(), "}", value, negative);
	}

	public void addGreaterOrEqual(String column, Number value, boolean negative) {
		addColumnConstraint(column.trim().toUpperCase(), "}", value.toString(), negative);
	}

	public void addLessThan(String column, String value) {
		addColumnConstraint(column.trim().toUpperCase(), "<", value, false);
	}

	public void addLessThan(String column, Number value) {
		addColumnConstraint(column.trim().toUpperCase(), "<", value.toString(), false);
	}

	public void addLessThan(String column, String value, boolean negative) {
		addColumnConstraint(column.trim().toUpperCase(), "<", value, negative);
	}

	public void addLessThan(String column, Number value, boolean negative) {
		addColumnConstraint(column.trim().toUpperCase(), "<", value.toString(), negative);
	}

	public void addLessOrEqual(String column, String value) {
		addColumnConstraint(column.trim().toUpperCase(), "{", value, false);
	}

	public void addLessOrEqual(String column, Number value) {
		addColumnConstraint(column.trim().toUpperCase(), "{", value.toString(), false);
	}

	public void addLessOrEqual(String column, String value, boolean negative) {
		addColumnConstraint(column.trim().toUpperCase(), "{", value, negative);
	}

	public void addLessOrEqual(String column, Number value, boolean negative) {
		addColumnConstraint(column.trim().toUpperCase(), "{", value.toString(), negative);
	}

	public void addBeginsWith(String column, String value) {
		addColumnConstraint(column.trim().toUpperCase(), "^", value, false);
	}

	public void addBeginsWith(String column, Number value) {
		addColumnConstraint(column.trim().toUpperCase(), "^", value.toString(), false);
	}

	public void addBeginsWith(String column, String value, boolean negative) {
		addColumnConstraint(column.trim().toUpperCase(), "^", value, negative);
	}

	public void addBeginsWith(String column, Number value, boolean negative) {
		addColumnConstraint(column.trim().toUpperCase(), "^", value.toString(), negative);
	}

	public void addEndsWith(String column, String value) {
		addColumnConstraint(column.trim().toUpperCase(), "$", value, false);
	}

	public void addEndsWith(String column, Number value) {
		addColumnConstraint(column.trim().toUpperCase(), "$", value.toString(), false);
	}

	public void addEndsWith(String column, String value, boolean negative) {
		addColumnConstraint(column.trim().toUpperCase(), "$", value, negative);
	}

	public void addEndsWith(String column, Number value, boolean negative) {
		addColumnConstraint(column.trim().toUpperCase(), "$", value.toString(), negative);
	}

	public void addContains(String column, String value) {
		addColumnConstraint(column.trim().toUpperCase(), "?", value, false);
	}

	public void addContains(String column, Number value) {
		addColumnConstraint(column.trim().toUpperCase(), "?", value.toString(), false);
	}

	public void addContains(String column, String value, boolean negative) {
		addColumnConstraint(column.trim().toUpperCase(), "?", value, negative);
	}

	public void addContains(String column, Number value, boolean negative) {
		addColumnConstraint(column.trim().toUpperCase(), "?", value.toString(), negative);
	}

	public void addRange(String column, String value, String value2) {
		// Range is the only relation that passes a second value; the other adds go through the
		// four-argument form, which sets value2 to "".
		addColumnConstraint(column.trim().toUpperCase(), "-", value, value2, false);
	}

	public void addRange(String column, Number value, Number value2) {
		addColumnConstraint(column.trim().toUpperCase(), "-", value.toString(), value2.toString(), false);
	}

	public void addRange(String column, String value, String value2, boolean negative) {
		addColumnConstraint(column.trim().toUpperCase(), "-", value, value2, negative);
	}

	public void addRange(String column, Number value, Number value2, boolean negative) {
		addColumnConstraint(column.trim().toUpperCase(), "-", value.toString(),
				value2.toString(), negative);
	}

	public void addOrderBy(String column) {
		order.add(column.trim().toUpperCase());
	}

	public String getWhereClause() {
		// Produces "" when there are no constraints and no order, otherwise a string with a
		// leading space, such as " WHERE A = 1 AND B = 2 ORDER BY C, D".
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
			// Each LIKE predicate (begins, ends, contains) is followed by its own escape clause.
			// The Java literal yields a single backslash as the escape character.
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

		return (whereClause.toString());

	}

	private void addColumnConstraint(String column, String relation, String value, boolean negative) {
		addColumnConstraint(column, relation, value, "", negative);
	}

	private void addColumnConstraint(String column, String relation, String value, String value2,
			boolean negative) {
		// Every add rebuilds both arrays from the whole vector, so n adds cost n metadata lookups
		// for the last one alone.
		Constraint con = new Constraint(column, relation, value, value2, negative);
		constraints.add(con);
		constraintArray = constraints.toArray();
		numberOfConstraints = constraintArray.length;
		columnNumberArray = new int[numberOfConstraints];
		for (int i = 0; i < numberOfConstraints; i++) {
			columnNumberArray[i] = metadata.getColumnNumberByName(((Constraint) constraintArray[i]).getColumn());
		}
	}

	public boolean checkConstraints(Vector<String> entityData) throws DatabaseException {
		inKeyRange = true;
		// The key range is inclusive at both ends, compared by String.compareTo on the key from
		// generateKey.
		if (checkKeyRange) {
			String currentKey = generateKey(entityData);

			// Now see if we are within the key range
			inKeyRange = ((startKey.compareTo(currentKey) <= 0) && (endKey.compareTo(currentKey) >= 0));
			// Returning here leaves inKeyRange false, which lets a caller tell through
			// isInKeyRange that the key range, not a column constraint, rejected the row.
			if (!inKeyRange) {
				return false;
			}
		}

		if (numberOfConstraints == 0) {
			return true;
		}

		int numColumns = entityData.size(), i;
		String data;
		int colNumber;
		// Iterate through the constraints. For efficiency this uses the
		// arrays prepared when the constraints were added, not an iterator.

		for (i = 0; i < numberOfConstraints; i++) {
			colNumber = columnNumberArray[i];
			// A row with fewer columns than a constraint's column number fails rather than
			// throwing.
			if (colNumber > numColumns) {
				return false;
			}
			data = entityData.get(colNumber - 1);
			// When the metadata has substrings, the column value comes from an Entity built over
			// the row, not from the raw vector entry.
			if (metadata.hasSubstrings()) {
				Entity e = new Entity(metadata);
				e.setData(entityData);
				data = e.getColumnData(colNumber);
			}
			// Constraints are tested in the order added and the first failure ends the check.
			if (!((Constraint) constraintArray[i]).validate(data)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Meaningful only after checkConstraints, and true for a row rejected by a column constraint.
	 */
	public boolean isInKeyRange() {
		return inKeyRange;
	}

	public int getNumberOfConstraints() {
		return numberOfConstraints;
	}

}
