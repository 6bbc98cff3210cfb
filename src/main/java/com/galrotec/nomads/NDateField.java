package com.galrotec.nomads;

import com.galrotec.nomads.util.NDateFormat;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.help.CSH;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Date entry field. The value is a "yyyyMMdd" string; the field shows and reads "MM/dd/yyyy"
 * (a two-digit year is accepted). A date the user enters reaches the panel's on+NAME handler
 * when the field loses focus (Enter moves the focus on, as in NMultiLine); dates set from code
 * fire nothing.
 */
public class NDateField extends JTextField implements NControl, FocusListener
{
  private NDefinition      nd                  = null;
  private NPanel           panel               = null;
  private SimpleDateFormat m90Format           = new SimpleDateFormat("yyyyMMdd");
  private NDateFormat      displayFormat       = new NDateFormat("MM/dd/yyyy");
  private Date             date                = null;
  private Date             previousDate        = null;
  private Color            highlightForeground = null;
  private Color            highlightBackground = null;
  private Color            defaultForeground   = null;
  private Color            defaultBackground   = null;
  private boolean          enabled             = true;
  private boolean          locked              = false;
  private boolean          required            = false;

  /**
   * Creates the date field from its definition and adds it to the container
   */
  public NDateField( NPanel container, NDefinition definition )
  {
    Insets insets = getInsets();
    nd    = definition;
    panel = container;

    defaultForeground   = getForeground();
    defaultBackground   = getBackground();
    highlightForeground = panel.getHighlightForeground();
    highlightBackground = panel.getHighlightBackground();

    setName( nd.name.toUpperCase() );
    setBounds( nd.px, nd.py, nd.pw, nd.ph + insets.top + insets.bottom );

    initialize();
    addFocusListener(this);

    // Enter and Tab move the focus forward, which commits the entered date
    Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(2);
    newForwardKeys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_ENTER, 0));
    newForwardKeys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, 0));
    setFocusTraversalKeys( KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                           Collections.unmodifiableSet(newForwardKeys) );

    if ( nd.help != null && !nd.help.equals("") )
      CSH.setHelpIDString(this, nd.help);
    if ( NOptions.showTooltips && nd.toolTip != null && !nd.toolTip.equals("") )
      setToolTipText( nd.toolTip );

    container.add(this);
  }

  /**
   * Sets the initial value and applies the status letters: B no border, H hidden, D disabled,
   * L locked
   */
  public void initialize()
  {
    setStringValue( nd.initialValue );
    if ( nd.status.toUpperCase().indexOf("B") != -1 )
      setBorder( null );
    if ( nd.status.toUpperCase().indexOf("H") != -1 )
      setVisible( false );
    if ( nd.status.toUpperCase().indexOf("D") != -1 )
      setEnabled( false );
    if ( nd.status.toUpperCase().indexOf("L") != -1 )
      setLocked( true );
  }

  /**
   * Returns the date as "yyyyMMdd", or "" when the field is empty
   */
  public String getStringValue()
  {
    return ( date == null ) ? "" : m90Format.format(date);
  }

  /**
   * Sets the date from "yyyyMMdd"; text that is not a date (an entry not yet dated) leaves the
   * shown date, so a date picked before the codes survives the panel's refresh
   */
  public void setStringValue( String value )
  {
    try
    {
      setM90Date( value );
    }
    catch ( ParseException pe )
    {
    }
  }

  /**
   * Sets the date from "yyyyMMdd"
   */
  public void setM90Date( String value ) throws ParseException
  {
    setDate( m90Format.parse(value) );
  }

  public Date getDate()
  {
    return date;
  }

  /**
   * Sets and shows the date (null empties the field)
   */
  public void setDate( Date newDate )
  {
    date         = newDate;
    previousDate = newDate;
    setText( ( newDate == null ) ? "" : displayFormat.format(newDate) );
  }

  /**
   * Reverts the date the user last entered, for handlers that reject it
   */
  public void resetDate()
  {
    setDate( previousDate );
  }

  public void setLocked( boolean isLocked )
  {
    locked = isLocked;
    setEnabled( !isLocked );
    setFocusable( !isLocked );
  }

  /**
   * Makes the field editable or read-only, with the panel background when read-only
   */
  public void setEnabled( boolean isEnabled )
  {
    enabled = isEnabled;
    setEditable( isEnabled );
    if ( !isEnabled )
    {
      setForeground( Color.BLACK );
      setBackground( panel.getBackground() );
    }
    else
    {
      setForeground( defaultForeground );
      setBackground( defaultBackground );
    }
  }

  public void setRequired( boolean isRequired )
  {
    required = isRequired;
  }

  public boolean isRequired()
  {
    return required;
  }

  public NDefinition getDefinition()
  {
    return nd;
  }

  /**
   * Highlights the field and selects its text
   */
  public void focusGained( FocusEvent fe )
  {
    if ( enabled && !locked )
    {
      if ( highlightForeground != null )
        setForeground( highlightForeground );
      if ( highlightBackground != null )
        setBackground( highlightBackground );
      SwingUtilities.invokeLater(new Runnable() { public void run() { selectAll(); } });
    }
  }

  /**
   * Takes the entered date and tells the panel when it differs from the previous one; text
   * that is not a date reverts to the previous date
   */
  public void focusLost( FocusEvent fe )
  {
    if ( fe.isTemporary() || !enabled || locked )
      return;
    setForeground( defaultForeground );
    setBackground( defaultBackground );
    Date oldDate = date;
    try
    {
      setDate( displayFormat.parse(getText()) );
    }
    catch ( ParseException pe )
    {
      setDate( oldDate );
    }
    previousDate = oldDate;
    if ( date != null && !date.equals(oldDate) )
      panel.actionPerformed( new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "") );
  }
}
