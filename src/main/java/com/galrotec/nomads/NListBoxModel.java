package com.galrotec.nomads;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table model of an NListBox. Each row is stored as
 * [key, column 0 .. column n-1, tooltip]: column -1 is the row key and column n the tooltip.
 */
public class NListBoxModel extends AbstractTableModel
{
  private Vector           columnNames = null;
  private Vector<Object[]> rows        = new Vector<Object[]>();

  public NListBoxModel( Vector columnNames )
  {
    this.columnNames = columnNames;
  }

  public int getColumnCount()
  {
    return columnNames.size();
  }

  public String getColumnName( int column )
  {
    return String.valueOf( columnNames.get(column) );
  }

  public int getRowCount()
  {
    return rows.size();
  }

  /**
   * Returns the value of a column; -1 gives the row key, getColumnCount() the tooltip
   */
  public Object getValueAt( int row, int column )
  {
    return rows.get(row)[column + 1];
  }

  /**
   * Adds a copy of rowData (key first, then the columns; short rows are padded with null)
   */
  public void addRow( Object[] rowData, String toolTip )
  {
    Object[] row = Arrays.copyOf( rowData, getColumnCount() + 2, Object[].class );
    row[getColumnCount() + 1] = toolTip;
    rows.add( row );
    fireTableRowsInserted( rows.size() - 1, rows.size() - 1 );
  }

  public void clear()
  {
    rows.clear();
    fireTableDataChanged();
  }
}
