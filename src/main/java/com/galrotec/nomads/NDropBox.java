package com.galrotec.nomads;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.help.CSH;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Extends the SWING JComboBox class with custom methods.
 */
public class NDropBox extends JComboBox implements NControl
{
  private NDefinition              nd                  = null;
  private NPanel                   panel               = null;
  private Method                   panelMethod         = null;
  private Color                    highlightForeground = null;
  private Color                    highlightBackground = null;
  private Color                    defaultForeground   = null;
  private Color                    defaultBackground   = null;
  private String                   selections          = "";
  private HashMap<String, String>  getValueTranslation = null;
  private HashMap<String, String>  setValueTranslation = null;
  private HashMap<String, Icon>    iconMap             = null;
  private String[]                 elements            = null;
  private int                      numberOfElements    =  0;
  private int                      defaultSelection    =  0;
  private boolean                  required            = false;

  /**
   * Creates the drop box from its definition and adds it to the container
   */
  public NDropBox( NPanel container, NDefinition definition )
  {
    Insets insets = getInsets();
    this.nd       = definition;
    this.panel    = container;
    
    // Store default colors of combobox
    defaultForeground = this.getForeground();
    defaultBackground = this.getBackground();
    
    // Find out what color highlighting to use
    highlightForeground = container.getHighlightForeground();
    highlightBackground = container.getHighlightBackground();
    
    // Set basic parameters
    this.setName (nd.name.toUpperCase());
    // The box is taller than the defined height by its top and bottom insets plus 3 pixels.
    this.setBounds( nd.px, nd.py, nd.pw, nd.ph + insets.top + insets.bottom + 3 );
    
    // Set selection text data; the first two maps translate between keys and display text
    getValueTranslation = new HashMap<>();
    setValueTranslation = new HashMap<>();
    iconMap             = new HashMap<>();
    this.setSelections( nd.text, nd.translationTable );
    
    // Determine the default selected item, falling back to the first one
    this.defaultSelection = nd.translationTable.indexOf(nd.initialValue);
    if ( this.defaultSelection == -1 ) defaultSelection = 0;
    
    // Set miscellaneous states
    initialize();
    
    container.add(this);
    if ( nd.help != null && !nd.help.equals("") )
     CSH.setHelpIDString(this, nd.help);
    if ( NOptions.showTooltips && nd.toolTip != null && !nd.toolTip.equals("") )
     this.setToolTipText( nd.toolTip );
    this.setRenderer( new DropBoxRenderer() );
  }
  
  /**
   * Make initialization on demand
   */
  public void initialize()
  {
    // Status letters act independently and ignore case: B removes the border, H hides, D disables
    // and L locks.
    if ( this.nd.status.toUpperCase().indexOf("B") != -1 )
     this.setBorder(   null  );
    if ( this.nd.status.toUpperCase().indexOf("H") != -1 )
     this.setVisible(  false );
    if ( this.nd.status.toUpperCase().indexOf("D") != -1 )
     this.setEnabled(  false );
    if ( this.nd.status.toUpperCase().indexOf("L") != -1 )
     this.setLocked(   true  );
    // The default index is applied only when the list holds that many items, so a shorter list
    // keeps its current selection.
    if ( this.getItemCount() > defaultSelection )
     this.setSelectedIndex( defaultSelection );
  }
  
  /**
   * Force a resetting of the selections to the base definition
   */
  public void resetDefaultSelections()
  {
    setSelections( this.nd.text, this.nd.translationTable );
  }

  /**
   * Sets list of selectable options in combobox
   */
  public void setSelections( String newSelections, String newTranslation )
  {
    // Calls return early when the text matches the current one ignoring case. A new translation
    // table with the same text is then not applied.
    int  len = 0;
    int  p1  = 0, p2  = 0;
    char sep = ' ';
    
    // Do not repeat if already set
    if ( this.selections.equalsIgnoreCase(newSelections) )
     return;
    
    // Clear maps for new reset
    try
    {
      getValueTranslation.clear();
      setValueTranslation.clear();
      removeAllItems();
    }
    catch ( RuntimeException re )
    {
      // Do nothing, probably hasn't been called yet
    }
    // The last character of this text is the separator, and every item must end with it. "Yes;No;"
    // gives the items "Yes" and "No". Two separators in a row add an empty item, and an empty text
    // throws StringIndexOutOfBoundsException.
    selections = newSelections;
    
    // Load JComboBox model from the selections; the last character is the separator
    sep = selections.charAt(selections.length()-1);
    numberOfElements = 0;
    p1 = 0;
    p2 = 0;
    while(p1<selections.length())
    {
      p2 = selections.substring(p1).indexOf(sep);
      if (p2 != -1)
      {
        String element = selections.substring(p1,p1+p2);
        String key     = "";
        // Get the translation text if needed
        if ( element != null && panel != null && panel.getResourceBundle() != null )
          element = panel.getResourceBundle().getString(element);
        this.addItem(element);
        numberOfElements++;
        p1+=p2+1;
        // The key is the matching character of the translation table, or the element itself
        if ( newTranslation.length() >= numberOfElements )
         key = newTranslation.substring( numberOfElements-1, numberOfElements );
        else
         key = element;
        // Each key is the single character at the item's position in the translation table, so
        // "YN" maps "Yes" to "Y" and "No" to "N". Items past the end of the table use their own
        // text as the key. Both maps use the text after the resource bundle lookup.
        getValueTranslation.put( element, key );
        setValueTranslation.put( key,     element );
      }
      else
        break;
    }
  }
  
  /**
   * alternative, translation, based add method
   */
  public void addItem( String selection )
  {
    String text = "";
    if ( panel.getResourceBundle() != null )
      text = panel.getResourceBundle().getString( selection );
    if ( text.length() == 0 )
      text = selection;
    super.addItem( text );
  }
  
  /**
   * Gets the text that is the key to the text that is displayed
   */
  public String getStringValue()
  {
    // Returns the key of the shown item. It returns an empty string when nothing is selected or
    // the shown text has no key.
    String selected = (String)this.getSelectedItem();
    String value    = getValueTranslation.get(selected);
    if ( value == null ) value = "";
    return value;
  }
  
  /**
   * Actually sets the text that is displayed
   */
  public void setStringValue(String value)
  {
    // If blank, set to default value here
    if ( value == null || value.length() == 0 )
      value = nd.defaultOption;
    // A blank value has already been replaced by the default option. If that is also empty, the
    // current selection is left unchanged.
    String selected = setValueTranslation.get(value);
    // Only select when there is a value
    if ( value.length() > 0 )
     this.setSelectedItem(selected);
  }
  
  /**
   * Returns the definition object for this element
   *
   * @return  NDefinition definition
   */
  public NDefinition getDefinition()
  {
    return this.nd;
  }

  /**
   * Over-ride method to make it lock/unlock.
   *
   * @param  isLocked  true to lock/disable element
   */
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
    // A disabled box shows black text on the panel background. Enabling restores the colours
    // captured in the constructor.
    if ( !isEnabled )
    {
      this.setForeground(Color.BLACK);
      this.setBackground(panel.getBackground());
    }
    else
    {
      this.setForeground(defaultForeground);
      this.setBackground(defaultBackground);
    }
  }

  /**
   * Returns whether this field is required to have a value in order to save
   * 
   * @return  true if required
   */
  public boolean isRequired()
  {
    return required;
  }

  /**
   * Sets whether this field is required to have data entered
   * 
   * @param  isRequired  true to set field ot required
   */
  public void setRequired(boolean isRequired)
  {
    required = isRequired;
  }

  /**
   * Add an optional icon to display for an associated selection
   * 
   * @param  key   text item selection key
   * @param  icon  icon to display for given selection
   */
  public void setIcon( String key, Icon icon )
  {
    iconMap.put( key, icon );
  }

  /**
   * Extension of the default renderer to include logic for displaying icons
   */
  public class DropBoxRenderer extends JLabel implements ListCellRenderer
  {

    /**
     * Basic constructor sets some default values
     */
    public DropBoxRenderer()
    {
      setOpaque(true);
      setHorizontalAlignment(LEFT);
      setVerticalAlignment(CENTER);
      setHorizontalTextPosition(RIGHT);
    }
  
    /**
     * Returns a renderer component with added image icon capabilities
     * 
     * @param   list          list of components
     * @param   value         cell value
     * @param   index         cell row index
     * @param   isSelected    true if selected
     * @param   cellHasFocus  true if this cell has the focus
     * 
     * @return  component for rendering
     * 
     */
    public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
    {
      if ( isSelected )
      {
        this.setBackground( list.getSelectionBackground() );
        this.setForeground( list.getSelectionForeground() );
      }
      else
      {
        this.setBackground( list.getBackground() );
        this.setForeground( list.getForeground() );
      }
 
      if ( value != null )
      {
        this.setText( value.toString() );
        // The icon is looked up by the item's key, not its display text. Items without an icon get
        // null, which clears the icon left from the previous cell this renderer drew.
        String trans = NDropBox.this.getValueTranslation.get((String)value);
        this.setIcon( NDropBox.this.iconMap.get(trans) );
      }

      return this;
    }
  }

}
