package com.galrotec.nomads;

import com.galrotec.nomads.util.NumericFieldFormatter;
import com.galrotec.util.FileUtils;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.help.CSH;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.AlternateRowHighlighter;
import org.jdesktop.swingx.decorator.CompoundHighlighter;

/**
 * Define a list box with one or more columns that may contain hidden attributes.
 * This does an alternate row highlight, and the table selection model is
 * single-select unless the status contains '#'.
 */
public class NListBox extends JXTable implements NControl
{
  private NPanel                      panel               = null;
  private NDefinition                 nd                  = null;
  private NListBoxModel               model               = null;
  private CompoundHighlighter         hp                  = null;
  private AlternateRowHighlighter     arh                 = null;
  private JScrollPane                 scrollPane          = null;
  private Method                      panelMethod         = null;
  private Vector                      columnNames         = null;
  private Vector                      columnDefs          = null;
  private Color                       highlightForeground = null;
  private Color                       highlightBackground = null;
  private Color                       defaultForeground   = null;
  private Color                       defaultBackground   = null;
  private int                         numberOfColumns     =  0;
  private int                         currentSelect       = -1;
  
  /**
   * Constructor creates new list box control
   */
  public NListBox( NPanel container, NDefinition definition )
  {
    this.nd    = definition;
    this.panel = container;
    
    hp  = new CompoundHighlighter();
    arh = new AlternateRowHighlighter();
    hp.addHighlighter(arh);
    
    // Set simple parameters
    this.setName (nd.name.toUpperCase());

    // Store default colors of table
    defaultForeground = this.getForeground();
    defaultBackground = this.getBackground();
    
    // Find out what color highlighting to use
    highlightForeground = container.getHighlightForeground();
    highlightBackground = container.getHighlightBackground();
    
    // Parse the column definitions from the listbox definition
    this.columnNames = new Vector<>();
    this.columnDefs  = new Vector<>();
    // Each comma-separated entry defines one column as "[name]spec" or "[name~...]spec". For
    // example, "[Qty~x]#R8.2" gives the header "Qty" and the spec "#R8.2". Names and specs cannot
    // contain commas.
    String[] tempDefs = nd.nullValue.split(",");
    for( String def : tempDefs )
    {
      // Gather some basic information about this column
      int p1   = def.indexOf(']');
      int p2   = def.indexOf('~');
      String name = def.substring(1,(p2!=-1&&p2<p1)?p2:p1);
      // Get the translation text if needed
      if ( name != null && panel != null && panel.getResourceBundle() != null )
        name = panel.getResourceBundle().getString(name);
      columnNames.add(name);
      columnDefs.add( def.substring(p1+1) );
      this.numberOfColumns++;
    }
    
    model = new NListBoxModel( this.columnNames );
    this.setModel(this.model);
    // Without '#' in the status the table is single-select with the first row preselected. With
    // '#' the default selection mode stays.
    if ( this.nd.status.indexOf("#") == -1 )
    {
      this.getSelectionModel().setSelectionInterval(0,0);
      this.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    }
    for ( int i = 0; i < this.numberOfColumns; i++ )
    {
      String      def  = (String)columnDefs.get(i);
      TableColumn tc   = this.getColumnModel().getColumn(i);
      tc.setCellRenderer( new CellRenderer(def) );
      // Skip the format characters to get the column width
      int p1;
      for ( p1 = 0; "#NMDYCLR".indexOf(def.charAt(p1)) != -1; p1++ );
      // Leading format letters are skipped, and the rest is the width in characters. "#R8.2"
      // leaves "8.2", and 8.2 × 8 rounds to 66 pixels. A spec made only of format letters runs
      // past its end and throws.
      int wide = Math.round(Float.parseFloat(def.substring(p1)) * NDefinition.wPixels);
      tc.setPreferredWidth(wide);
    }
    // Set row and selection behaviour
    this.setRowHeight(15);
    this.setRowSelectionAllowed(true);
    this.setColumnSelectionAllowed(false);
    if ( highlightForeground!= null)
      this.setSelectionForeground(highlightForeground);
    if ( highlightBackground!= null)
      this.setSelectionBackground(highlightBackground);
    
    //  Turn off auto-resizing so that we can set column sizes programmatically.
    this.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
    this.getTableHeader().setReorderingAllowed( false );
    addSelectMethod();
    
    this.addMouseListener(
        new MouseAdapter()
        {
            public void mouseClicked(MouseEvent me)
            {
                if(me.getButton() == MouseEvent.BUTTON1)
                {
                    if(me.getClickCount() == 2)
                    {
                        launchDoubleClick();
                    }
                }
            }
        });

    // Wrap in a scroll pane and set fonts
    scrollPane = new JScrollPane(this);
    scrollPane.setBounds( nd.px, nd.py, nd.pw, nd.ph );
    container.add(scrollPane);
    java.awt.Font f = new java.awt.Font("Microsoft Sans Serif", Font.PLAIN, 10);
    this.setFont(f);
    this.getTableHeader().setFont(f);

    // Create forward and backward tabbing keys
    Set<AWTKeyStroke> newForwardKeys = new HashSet<>(1);
    // Tab and Shift+Tab move focus out of the table instead of between its cells.
    newForwardKeys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, 0));
    this.setFocusTraversalKeys(
      KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, 
      Collections.unmodifiableSet(newForwardKeys));

    Set<AWTKeyStroke> newBackwardKeys = new HashSet<>(1);
    newBackwardKeys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.SHIFT_MASK));
    this.setFocusTraversalKeys(
      KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, 
      Collections.unmodifiableSet(newBackwardKeys));
    
    if ( this.nd.help != null && !this.nd.help.equals("") )
      CSH.setHelpIDString(this, nd.help);
    if ( NOptions.showTooltips && this.nd.toolTip != null && !this.nd.toolTip.equals("") )
      this.setToolTipText( this.nd.toolTip );
  }
  
  /**
   * JXTable method override that uses custom cell rendering in the panel class
   */
  public Component prepareRenderer( TableCellRenderer renderer, int rowIndex, int colIndex )
  {
    Component  c  = super.prepareRenderer(renderer, rowIndex, colIndex);
    if (c instanceof JComponent)
    {
      JComponent jc = (JComponent)c;
      int        i;
      // The model keeps one hidden column after the visible ones, at index numberOfColumns,
      // holding the row's tooltip. It is read by model row so sorted views keep each row's
      // tooltip.
      int        row = convertRowIndexToModel(rowIndex);
      // Hidden column "numberOfColumns" should contain the tooltip information
      String toolTip = (String)this.model.getValueAt(row,this.numberOfColumns);
      if ( toolTip != null && toolTip.length() > 0 )
        for ( i = 0; i < numberOfColumns; i++ )
          jc.setToolTipText(toolTip);
      panel.prepareTableCellRenderer(this, jc, row, colIndex);
    }
    return c;
  }

    /**
     * Make initialization on demand
     */
    public void initialize()
    {
    }
  
  /**
   * Turn alternate row highlighting on or off
   * 
   * @param  b  true to turn it on, false to turn off
   */
  public void setAlternateRowHighlight(boolean b)
  {
    if ( b )
      this.setHighlighters(hp);
    else
      this.setHighlighters();
  }

  /**
   * Change the high-lighted row background color
   * 
   * @param  c  color to use for even numbered rows
   */
  public void setAlternateRowBackground(Color c)
  {
    arh.setEvenRowBackground(
      c
    );
  }

  /**
   * Adds a row of data to the list box table model
   * 
   * @param  rowData  vector of objects that represents row data
   * @param  toolTip  text to display on mouse-over per cell or row
   */
  public void addRow( Object[] rowData, String toolTip )
  {
    this.model.addRow( rowData, toolTip );
  }
  
  /**
   * Clears all the data from the model
   */
  public void clear()
  {
    this.model.clear();
  }  
  
  /**
   * Returns the key data for the given row
   * 
   * @param  row  model row index
   * 
   * @return data object stored in the virtual key column
   */
  public Object getRowKey( int row )
  {
    // Column -1 addresses the key the model stores for each row, outside the visible and tooltip
    // columns.
    return this.model.getValueAt(row, -1);
  }
  
  /*
   *  Method stubs to emulate base SWING text field
   */
  
  public void addActionListener(ActionListener listener)
  {

  }
  
  public String getStringValue()
  {
    return "";
  }

  public void setStringValue(String string)
  {
    return;
  }
  
  public NDefinition getDefinition()
  {
    return this.nd;
  }

  public void setLocked(boolean isLocked)
  {
    this.setEnabled(!isLocked);
    this.setFocusable(!isLocked);
  }
  
  /**
   * Over-ride method to make it lock/unlock.
   *
   * @param  isEnabled  true to enable element
   */
  public void setEnabled(boolean isEnabled)
  {
    super.setEnabled(isEnabled);
    if ( !isEnabled )
    {
      this.setForeground(Color.BLACK);
      this.setBackground(panel.getBackground());
      // The parent is the scroll pane's viewport, so enabling or disabling must only happen after
      // the constructor has wrapped the table.
      this.getParent().setBackground(panel.getBackground());
    }
    else
    {
      this.setForeground(defaultForeground);
      this.setBackground(defaultBackground);
      this.getParent().setBackground(defaultBackground);
    }
  }
  
  public boolean isRequired()
  {
    return false;
  }
  
  public void setRequired(boolean isRequired)
  {
    return;
  }
  
  /**
   * See if a select method has been defined, and patch it in if so
   */
  private void addSelectMethod()
  {
    String[] methods   = panel.getMethods();
    String className  = this.getClass().getName();
    // The panel method is matched as text against panel.getMethods(), using the definition name as
    // written and this runtime class. For the name "Items" an entry must contain
    // "selectItems(com.galrotec.nomads.NListBox,java.lang.Boolean)". The listener is added for
    // each matching entry, even when the reflection lookup below fails.
    String methodName = "select" + nd.name;
    String select     = methodName+"("+className+",java.lang.Boolean)";      
    // Search for a method with this signature
    for ( int i = 0; i < methods.length; i++ )
      if ( methods[i].indexOf(select) != -1 )
      {
        // Add table listener for the select logic
        this.getSelectionModel().addListSelectionListener( this );
        Class c = panel.getClass();
        Class[] parameterTypes = { this.getClass(), Boolean.class };
        // Get the panel method reference if it exists
        try
        {
            this.panelMethod = c.getMethod(methodName,parameterTypes);
        }
        catch( Exception e )
        {
          // Leave the method unset
        }
      }
  }
  
  /**
   * Calls the panel's select method when the selection changes
   */
  public void valueChanged( ListSelectionEvent lse )
  {
    super.valueChanged(lse);
    // The panel method runs only while the table has focus, so selection changes made from code do
    // not call it. Its Boolean argument is false here and true for double clicks. It runs once a
    // selection has settled (not while a drag adjusts it), and only for another row than the last.
    if ( this.hasFocus() && this.panelMethod != null && !lse.getValueIsAdjusting() )
    {
      int select = this.getSelectedRow();
      if ( select != this.currentSelect )
        try
        {
          panelMethod.invoke(panel,this,false);
        }
        catch( Exception e )
        {
          // Ignore failures of the panel method
        }
    }
    // The row selected last, by the user or by code (a list reloaded clears it)
    if ( !lse.getValueIsAdjusting() )
      this.currentSelect = this.getSelectedRow();
  }

  /**
   * Try to trigger a double-click method call via onMouseClick
   */
  private void launchDoubleClick()
  {
    try
    {
      // Without a select method panelMethod is null and the exception is swallowed, so double
      // clicks then do nothing.
      this.panelMethod.invoke(panel,this,true);
    }
    catch( Exception e )
    {
      // Ignore failures of the panel method
    }
    
  }
 
  private class CellRenderer extends DefaultTableCellRenderer
  {
    private String         columnDef;
    private NumericFieldFormatter numFormatter = null;
    /**
     * This format is used for Date values unless the column spec contains D, M or Y.
     */
    private SimpleDateFormat       dateFormat = new SimpleDateFormat("MM/dd");
    private HashMap<String,Icon>   iconMap    = null;

    protected CellRenderer( String definition )
    {
      this.setColumnDef(definition);
      this.iconMap = new HashMap<String,Icon>();
    }

    public String getColumnDef()
    {
      return columnDef;
    }

    public void setColumnDef( String columnDef )
    {
      // Alignment letters are tested L, then C, then R, so when several appear the later one wins.
      this.columnDef = columnDef;
      // set default alignment from defintion
      if ( columnDef.indexOf('L') != -1 )
        this.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
      if ( columnDef.indexOf('C') != -1 )
        this.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
      if ( columnDef.indexOf('R') != -1 )
        this.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
     
      // decompose numeric specifications
      int p1 = 0;
      int p2 = columnDef.indexOf('.');
      for ( ; "#NMDYCLR".indexOf(columnDef.charAt(p1)) != -1; p1++ );
      
      // if p1 != 0, then this is a formatted field
      if ( p1 > 0 )
      {
        // A numeric spec must contain a '.'. For "#R8.2", length 8 and 2 decimals give "-###" plus
        // ".00", that is "-###.00". Length minus decimals minus 2 must lie between 0 and 13, with
        // at most 6 decimals.
        if ( columnDef.indexOf('#') != -1 )
        {
          // create a new formatter for this field based on the definition
          int len = Integer.parseInt( columnDef.substring(p1,p2) );
          int prc = Integer.parseInt( columnDef.substring(p2+1) );
          String format = "-############".substring(0,len-prc-2);
          if ( prc > 0 )
            format += "." + "000000".substring(0,prc);
          this.numFormatter = new NumericFieldFormatter(format);
        }
        // Dates
        if ( columnDef.indexOf('D') != -1 || columnDef.indexOf('M') != -1 || columnDef.indexOf('Y') != -1 )
        {
          // create a date format for this column
          String format = "";
          // Each date letter adds one field in the order written, so "DMY10" gives "dd/MM/yyyy"
          // and "MD5" gives "MM/dd". Without D, M or Y the default "MM/dd" stays.
          for ( int i = 0; i < p1; i++ )
          {
            if ( columnDef.charAt(i) == 'D' ) format += "/dd";
            if ( columnDef.charAt(i) == 'M' ) format += "/MM";
            if ( columnDef.charAt(i) == 'Y' ) format += "/yyyy";
          }
          format = format.substring(1);
          this.dateFormat = new SimpleDateFormat( format );
        }
      }
    }

    /**
     * Internal custom method overrides Table Cell Renderer with formatting,
     * and possible icon graphics extracted from the text field
     */
    @Override
    public void setValue( Object value )
    {
      // A cell starts blank, without the icon of the cell drawn before it; other values show
      // their text
      this.setIcon( null );
      this.setText( value == null ? "" : value.toString() );
      // If this is String data, check for symbols
      if ( value instanceof String )
      {
        String s = (String)value;
        Icon   icon = null;
        // The "{icon=path}" marker is matched in any case, cut from the text, and its path loaded
        // from the class path. For example, "ok{icon=img/ok.png}" shows "ok" with that image.
        // Loaded icons are cached per column renderer; a path that is not found is looked up again
        // on every render.
        int p1 = s.toLowerCase().indexOf("{icon=");
        if ( p1 != -1 )
        {
          int p2 = s.substring(p1).indexOf('}');
          if ( p2 != -1 )
          {
            String img = s.substring(p1+6,p1+p2);
            s = s.substring(0,p1) + s.substring(p2+p1+1);
            icon = this.iconMap.get(img);
            if ( icon == null )
            {
              URL imageURL = FileUtils.class.getClassLoader().getResource(img);
              if ( imageURL != null )
              {
                icon = new ImageIcon(imageURL);
                this.iconMap.put(img,icon);
              }
            }
          }
        }
        // AFTER icon, set text!
        this.setText( s );
        this.setIcon( icon );
      }
      
      // If there is a date specificaiton, format as such
      if ( value instanceof Date )
        this.setText( this.dateFormat.format(value) );
      
      // Numeric fields
      if ( value instanceof java.lang.Number )
      {
        String text = value.toString();
        try
        {
          // Without a '#' in the column definition there is no formatter, and the default stays
          if ( this.numFormatter != null )
            text = this.numFormatter.valueToString(((Number)value).doubleValue());
        }
        catch ( ParseException pe )
        {
          // just use the default format
        }
        this.setText(text);
      }
    }
  }
 
}
