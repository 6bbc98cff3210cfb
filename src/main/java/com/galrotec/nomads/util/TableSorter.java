package com.galrotec.nomads.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Sorted view of another table model. A click on a column header sorts by that column, a
 * second click reverses the order. Rows are answered in view order; the model's events are
 * passed on (a structure change also drops the sorting).
 */
public class TableSorter extends AbstractTableModel implements TableModelListener
{
  private TableModel model        = null;
  private int        sortColumn   = -1;
  private boolean    ascending    = true;
  private Integer[]  viewToModel  = null;

  public TableSorter( TableModel model )
  {
    this.model = model;
    model.addTableModelListener(this);
  }

  /**
   * Sorts by the clicked column of this header, keeping the table's selected row selected
   */
  public void setTableHeader( final JTableHeader header )
  {
    header.addMouseListener(new MouseAdapter() {
      public void mouseClicked( MouseEvent me )
      {
        int viewColumn = header.columnAtPoint(me.getPoint());
        if ( viewColumn == -1 )
          return;
        JTable table = header.getTable();
        int selected = ( table == null ) ? -1 : table.getSelectedRow();
        if ( selected != -1 )
          selected = modelIndex(selected);
        int column = header.getColumnModel().getColumn(viewColumn).getModelIndex();
        ascending  = ( column != sortColumn ) || !ascending;
        sortColumn = column;
        viewToModel = null;
        fireTableDataChanged();
        if ( selected != -1 )
        {
          int row = Arrays.asList(viewToModel()).indexOf(selected);
          table.setRowSelectionInterval(row, row);
        }
      }
    });
  }

  /**
   * Passes the model's event on; while sorted, any data change re-sorts the whole view
   */
  public void tableChanged( TableModelEvent e )
  {
    viewToModel = null;
    if ( e.getFirstRow() == TableModelEvent.HEADER_ROW )
    {
      sortColumn = -1;
      fireTableStructureChanged();
    }
    else if ( sortColumn == -1 )
      fireTableChanged( new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()) );
    else
      fireTableDataChanged();
  }

  public int getRowCount()
  {
    return model.getRowCount();
  }

  public int getColumnCount()
  {
    return model.getColumnCount();
  }

  public String getColumnName( int column )
  {
    return model.getColumnName(column);
  }

  public Object getValueAt( int row, int column )
  {
    return model.getValueAt( modelIndex(row), column );
  }

  private int modelIndex( int viewRow )
  {
    return ( sortColumn == -1 ) ? viewRow : viewToModel()[viewRow];
  }

  /**
   * The model rows in view order, sorted again when the model has changed
   */
  private Integer[] viewToModel()
  {
    Integer[] order = viewToModel;
    if ( order == null || order.length != model.getRowCount() )
    {
      order = new Integer[model.getRowCount()];
      for ( int i = 0; i < order.length; i++ )
        order[i] = i;
      Arrays.sort(order, new Comparator<Integer>() {
        public int compare( Integer r1, Integer r2 )
        {
          int c = compareValues( model.getValueAt(r1, sortColumn), model.getValueAt(r2, sortColumn) );
          return ascending ? c : -c;
        }
      });
      viewToModel = order;
    }
    return order;
  }

  /**
   * Nulls first, text ignoring case, other values by their natural order or their text
   */
  @SuppressWarnings("unchecked")
  private static int compareValues( Object a, Object b )
  {
    if ( a == null || b == null )
      return ( a == null ? 0 : 1 ) - ( b == null ? 0 : 1 );
    if ( a instanceof String )
      return ((String) a).compareToIgnoreCase( b.toString() );
    if ( a instanceof Comparable && a.getClass() == b.getClass() )
      return ((Comparable<Object>) a).compareTo(b);
    return a.toString().compareTo( b.toString() );
  }
}
