package com.galrotec.timekeeper.ui;

import com.brunchboy.util.swing.relativelayout.AttributeConstraint;
import com.brunchboy.util.swing.relativelayout.AttributeType;
import com.brunchboy.util.swing.relativelayout.RelativeLayout;
import com.galrotec.db.Criteria;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.db.DatabaseException;
import com.galrotec.db.Entity;
import com.galrotec.db.MetaData;
import com.galrotec.nomads.util.TableSorter;
import com.galrotec.timekeeper.Timekeeper;
import com.galrotec.timekeeper.TimekeeperResource;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import net.java.swingfx.waitwithstyle.PerformanceInfiniteProgressPanel;

/**
 * Modal picker. The constructor blocks in setVisible until the dialog closes. The chosen row is
 * passed back through the static retval, which doLookup returns.
 */
public class LookupDialog extends JDialog implements ActionListener,ListSelectionListener,KeyListener
{
	/**
	 * Static and shared by every lookup, so doLookup clears it before each use. It stays null if
	 * the user cancels, presses Escape or closes the window.
	 */
	private static String []retval = null;
	
	private DefaultTableModel gridModel;
	private TableColumnModel colModel;
	private TimekeeperResource tkRes;
	private DatabaseBroker broker;
	private Criteria criteria;
	private String columns;
	private String []colNames;
	private static Vector<Entity> results;
	
	private JTextField search;
	private JComboBox column;
	
	private JButton select;
	private JButton cancel;
	
	private GridTable grid;
	private int numCols;
	
	private JScrollPane scroll;
	
	private LookupDialog(Frame owner,String title,DatabaseBroker _broker,Criteria _criteria,String _columns)
	{
		super(owner,title,true);
		
		setSize(600,500);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		tkRes = Timekeeper.tkResource;
		broker = _broker;
		criteria = _criteria;
		columns = _columns;
		colNames = columns.split(",");
		numCols = colNames.length;
		
		RelativeLayout ourLayout = new RelativeLayout();
        
        // Specify constraints so that the buttons are
        // lined up in the bottom bar.
    
    	// The standard container        
        getContentPane().setLayout(ourLayout);
		
		// The grid
		ourLayout.addConstraint("grid", AttributeType.TOP    , new AttributeConstraint("_container", AttributeType.TOP   ,  8));
        ourLayout.addConstraint("grid", AttributeType.BOTTOM , new AttributeConstraint("column"    , AttributeType.TOP   , -5));
        ourLayout.addConstraint("grid", AttributeType.LEFT   , new AttributeConstraint("_container", AttributeType.LEFT  ,  8));
        ourLayout.addConstraint("grid", AttributeType.RIGHT  , new AttributeConstraint("_container", AttributeType.RIGHT ,  -8));
            
        // The column chooser
        ourLayout.addConstraint("column", AttributeType.TOP   , new AttributeConstraint("cancel"    , AttributeType.TOP    ,  -25));
        ourLayout.addConstraint("column", AttributeType.LEFT  , new AttributeConstraint("_container", AttributeType.LEFT   ,    8));
        ourLayout.addConstraint("column", AttributeType.BOTTOM, new AttributeConstraint("search"    , AttributeType.BOTTOM ,    0));
        
        // The search box
        ourLayout.addConstraint("search", AttributeType.TOP   , new AttributeConstraint("column"    , AttributeType.TOP   ,    0));
        ourLayout.addConstraint("search", AttributeType.LEFT   , new AttributeConstraint("column"   , AttributeType.RIGHT   ,    8));
        ourLayout.addConstraint("search", AttributeType.RIGHT  , new AttributeConstraint("_container", AttributeType.RIGHT   ,   -8));

        // The cancel button
        ourLayout.addConstraint("cancel", AttributeType.BOTTOM  , new AttributeConstraint("_container", AttributeType.BOTTOM ,   -5));
        // Constraining cancel's top to its own bottom fixes its height at 25 px; the left edge
        // does the same for a 75 px width. Select repeats this and sits 5 px left of cancel.
        ourLayout.addConstraint("cancel", AttributeType.TOP     , new AttributeConstraint("cancel"    , AttributeType.BOTTOM ,  -25));
        
        ourLayout.addConstraint("cancel", AttributeType.RIGHT   , new AttributeConstraint("_container", AttributeType.RIGHT  ,   -5));
        ourLayout.addConstraint("cancel", AttributeType.LEFT    , new AttributeConstraint("cancel"    , AttributeType.RIGHT  ,  -75));

        // The select button
        ourLayout.addConstraint("select", AttributeType.BOTTOM  , new AttributeConstraint("_container", AttributeType.BOTTOM ,   -5));
        ourLayout.addConstraint("select", AttributeType.TOP     , new AttributeConstraint("select"    , AttributeType.BOTTOM ,  -25));
        
        ourLayout.addConstraint("select", AttributeType.RIGHT   , new AttributeConstraint("cancel"    , AttributeType.LEFT   ,   -5));
        ourLayout.addConstraint("select", AttributeType.LEFT    , new AttributeConstraint("select"    , AttributeType.RIGHT  ,  -75));

        // Table model with data
        gridModel = new GridModel();
		
		// Rows are sorted through TableSorter. Grid row indexes are view positions, so getValueAt
		// reads in displayed order.
		TableSorter sorter = new TableSorter(gridModel);
		
		grid = new GridTable(sorter);
		
		sorter.setTableHeader(grid.getTableHeader());
		
		colModel = grid.getColumnModel();
		
		// Calculate the width of 'x' in the font that we will be using.
		int charWidth = getFontMetrics(grid.getFont()).charWidth('x');
		
		String []colDesc = new String[numCols];
		
		// Set up columns for the grid and the search combo box.
		try
		{
			MetaData md = criteria.getMetadata();
			
			for(int colIndex = 0 ; colIndex < colNames.length ; colIndex++)
			{
				colDesc[colIndex] = tkRes.getString(colNames[colIndex]);
				gridModel.addColumn(tkRes.getString(colNames[colIndex]));
				
				String column = colNames[colIndex];
				
				// Pad out to minimum column size.  Length of label should never be more than the actual length
				// of field but this eliminates the problem.
				float colWidth = Math.max(md.getColumnLength(column),md.getColumnLabel(column).length() + 5);
				
				// Convert to pixels
				int width = Math.round(colWidth * charWidth);
				
				colModel.getColumn(colIndex).setPreferredWidth(width);
			}
		}
		catch(Exception e){}
		
		grid.setRowSelectionAllowed(true);
		
		grid.setColumnSelectionAllowed(false);
		
		grid.getSelectionModel().setSelectionInterval(0,0);
		grid.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		grid.getSelectionModel().addListSelectionListener(this);
		grid.setShowGrid(true);
		grid.setGridColor(Timekeeper.HighlightBackgroundColor);
		
		// The text entry to search with
        search = new JTextField();
        		
        getContentPane().add(search,"search");
        
        search.addKeyListener(this);

        // The column combo box
		column = new JComboBox(colDesc);
		
		getContentPane().add(column,"column");
		column.addActionListener(this);
	
		// Load focus traversal stuff
		Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(1);
		newForwardKeys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB,0));
		grid.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,Collections.unmodifiableSet(newForwardKeys));
		
		Set<AWTKeyStroke> newBackwardKeys = new HashSet<AWTKeyStroke>(1);
		// Tab and Shift-Tab move focus out of the grid instead of between its cells.
		newBackwardKeys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB,KeyEvent.SHIFT_DOWN_MASK | KeyEvent.SHIFT_MASK));
		grid.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,Collections.unmodifiableSet(newBackwardKeys));

		// The grid
		grid.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e) 
			{
				if(e.getClickCount() == 2)
				{
					// A double click acts like Select.
					actionPerformed(new ActionEvent(select,ActionEvent.ACTION_PERFORMED,""));
				}
			}
		});	
		
		grid.addKeyListener(this);

		// The scroll area that the grid must be in.
		JScrollPane scrollPane = new JScrollPane(grid);
		scroll = scrollPane;
		scrollPane.getViewport().setBackground(Color.WHITE);
		
		getContentPane().add(scrollPane,"grid");

		// The select button
		select = new JButton(tkRes.getString("Select"));
		select.setMnemonic('S');
		select.addActionListener(this);

		getContentPane().add(select,"select");

		// The cancel button
		cancel = new JButton(tkRes.getString("Cancel"));
		cancel.setMnemonic('C');
		cancel.addActionListener(this);

		getContentPane().add(cancel,"cancel");
		
		addKeyListener(this);
		select.addKeyListener(this);
		cancel.addKeyListener(this);

		// The grid stays hidden behind the progress glass pane until the background query
		// finishes.
		scrollPane.setVisible(false);
		
		// Instantiate the rotor panel.
		// Put out a message to the user while we get the data		
		PerformanceInfiniteProgressPanel waitingPane = new PerformanceInfiniteProgressPanel(true);
		setGlassPane(waitingPane);
		waitingPane.setVisible(true);
		
				
		// Setup a thread so we don't get the auto hang on database access
		Thread oThread = new Thread()
		{
			public void run()
			{
				synchronized(this)
				{
					try
					{
						// Get the database information into memory.
						try
						{
							results = broker.queryByCriteria(criteria);
						}
						catch(DatabaseException e)
						{
							e.printStackTrace();
						}
						
						// The rows go into the table on the event thread, where typing in the search
						// box reloads it too.
						SwingUtilities.invokeAndWait(new Runnable() { public void run() { loadGrid(); } });
					}
					catch(Exception e)
					{
						
					}
				}
				
				// Take away the "Please wait" message
				waitingPane.setVisible(false);
								
				// Finally show the data.
				scrollPane.setVisible(true);
				grid.requestFocus();
			}
		};
		
		oThread.start();
		
		// Blocks until the dialog is disposed; the next line runs only after that.
		setVisible(true);
		
		grid.requestFocus();
	}
	
	/**
	 * Method to load the grid
	 */
	private void loadGrid()
	{
		// One array serves every row. DefaultTableModel.addRow copies it into a new Vector, so
		// reuse does not alter earlier rows.
		String rowData[] = new String[numCols];
		int searchColumn = column.getSelectedIndex();
		String searchValue = "";
		
		if(search != null)
		{
			searchValue = search.getText().toUpperCase();
		}
		
		gridModel.setRowCount(0);
		
		if(results != null)
		{
			boolean dataExists = false;
			
			Iterator iterator = results.iterator();
			
			while(iterator.hasNext())
			{
				Entity ent = (Entity) iterator.next();
				
				for(int i = 0 ; i < numCols ; i++)
				{
					try
					{
						rowData[i] = ent.getColumnData(colNames[i]);
					}
					catch(DatabaseException e)
					{
						e.printStackTrace();
					}
				}
				
				// Case-insensitive substring match on the chosen column; an empty search shows
				// every row, and a row without that column matches no search. For example, "ab"
				// matches "CABLE".
				if((searchValue.length() == 0) || (rowData[searchColumn] != null && rowData[searchColumn].toUpperCase().indexOf(searchValue) != -1))
				{
					gridModel.addRow(rowData);
					dataExists = true;
				}
			}
			
			// The first row is selected only when at least one row is shown.
			if(dataExists)
			{
				grid.setRowSelectionInterval(0,0);
			}
		}
	}
	
	/**
	 * Standard action performed event
	 */
	public void actionPerformed(ActionEvent ae)
	{
		if(ae.getSource() == column)
		{
			loadGrid();
			search.requestFocus();
			
			return;
		}
		
		if(ae.getSource() == select)
		{
			try
			{
				// Any RuntimeException here, such as no selected row, leaves retval unset and the
				// dialog open.
				String temp = (String) grid.getValueAt(grid.getSelectedRow(),0);
				
				if(temp != null)					
				{
					retval = new String[numCols];
					
					for(int i = 0 ; i < numCols ; i++)
					{
						retval[i] = (String) grid.getValueAt(grid.getSelectedRow(),i);
					}
					
					// With DISPOSE_ON_CLOSE this disposes the dialog, which ends the modal
					// setVisible and returns control to doLookup.
					dispatchEvent(new WindowEvent(this,WindowEvent.WINDOW_CLOSING));
				}
			}
			catch(RuntimeException e)
			{
				
			}
		}
		
		if(ae.getSource() == cancel)
		{
			retval = null;
			dispatchEvent(new WindowEvent(this,WindowEvent.WINDOW_CLOSING));
		}
	}

	/**
	 * Table selection changed
	 */
	public void valueChanged(ListSelectionEvent lse)
	{
		
	}
	
	/**
	 * Standard key typed handler
	 */
	public void keyTyped(KeyEvent ke)
	{
		
	}
	
	/**
	 * Standard key pressed handler
	 */
	public void keyPressed(KeyEvent ke)
	{
		// Handle cancel
		if(ke.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			// Escape cancels from every component carrying this listener.
			retval = null;
			dispatchEvent(new WindowEvent(this,WindowEvent.WINDOW_CLOSING));
			
			return;
		}
		
		if((ke.getSource() == grid) && (ke.getKeyCode() == KeyEvent.VK_ENTER))
		{
			actionPerformed(new ActionEvent(select,ActionEvent.ACTION_PERFORMED,""));
			return;
		}
		
		// Ignore typed characters when in the search box.
		if(ke.getSource() == search)
		{
			// Keys in the search box refilter on release, not on press.
			return;
		}
		
		Character c = Character.toUpperCase(ke.getKeyChar());
		
		// Scroll to the first match
		for(int row = 0 ; row < grid.getRowCount() ; row++)
		{
			// Jumps to the first row whose first column starts with the typed character, ignoring
			// case.
			String value = (String) grid.getValueAt(row,0);
			
			if(value.toUpperCase().indexOf(c) == 0)
			{
				grid.getSelectionModel().setSelectionInterval(row,row);

				// Adjust the scroll to get the element in view.
				int ext = scroll.getVerticalScrollBar().getMaximum();
				
				// This is an estimate, but could be off if the configuration of the widgets are modified.
				int newValue = Math.round((ext * row) / grid.getRowCount());
				
				scroll.getVerticalScrollBar().setValue(newValue);
				
				grid.requestFocus();
				break;
			}
		}
	}
	
	/**
	 * key released handler
	 */
	public void keyReleased(KeyEvent ke)
	{
		if(ke.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			retval = null;
			dispatchEvent(new WindowEvent(this,WindowEvent.WINDOW_CLOSING));
			return;
		}
		
		if(ke.getSource() == search)
		{
			loadGrid();
			return;
		}
		
	}
	
	/**
	 * Override for JTable to supply table color defaults
	 */
	private class GridTable extends JTable
	{
		private Color defaultForeground = null;
		private Color defaultBackground = null;
		
		private GridTable(AbstractTableModel tb)
		{
			super(tb);
			defaultForeground = getForeground();	// The default
			defaultBackground = getBackground();
		}
		
		/**
		 * Method to dynamically "paint" the rows based on selection and row position.
		 */
		public Component prepareRenderer(TableCellRenderer renderer,int rowIndex,int colIndex)
		{
			Component c = super.prepareRenderer(renderer,rowIndex,colIndex);
	
			// Always highlight the active row
			if(rowIndex == getSelectedRow())
			{
				c.setForeground(Timekeeper.SelectedForegroungColor);
				c.setBackground(Timekeeper.SelectedBackgroungColor);
			}
			else
			{
				if((rowIndex % 2) != 0)
				{
					// Odd rows use the alternate colors
					c.setForeground(Timekeeper.AlternateForegroundColor);		
					c.setBackground(Timekeeper.AlternateBackgroundColor);		
				}
				else
				{
					// Even rows use the table defaults
					c.setBackground(defaultBackground);
					c.setForeground(defaultForeground);
				}
			}
	
			return c;
		}
	}
	
	/**
	 * Read-only data model for the table
	 */
	private class GridModel extends DefaultTableModel
	{
		/**
		 * No cell is editable, so Enter and double click select a row instead of editing it.
		 */
		public boolean isCellEditable(int x,int y)
		{
        	return false;
        }
	}
	
	/**
	 * Method to activate the modal lookup dialog
	 * 
	 * @param owner Reference to the parent frame.  
	 * @param title Title of the window
	 * @param broker Reference to the data broker.
	 * @param criteria Reference to the criteria setup to use.
	 * @param columns Comma separated grid column list.
	 */
	public static String[] doLookup(Frame owner,String title,DatabaseBroker broker,Criteria criteria,String columns)
	{
		// Clear any result left over from an earlier lookup
		retval = null;
		
		new LookupDialog(owner,title,broker,criteria,columns);
		
		return retval;
	}
}
