package com.galrotec.nomads;

import java.awt.Insets;

import javax.help.CSH;
import javax.swing.JCheckBox;

/**
 * Check box built from its definition. Its value is "Y" when checked and "N" when not.
 */
public class NCheckBox extends JCheckBox implements NControl
{
  private NDefinition nd = null;

  /**
   * Creates the check box from its definition and adds it to the container
   */
  public NCheckBox( NPanel container, NDefinition definition )
  {
    Insets insets = getInsets();
    this.nd       = definition;

    // The definition text is the caption, translated when the panel has a resource bundle
    String text = nd.text;
    if ( text != null && container.getResourceBundle() != null )
      text = container.getResourceBundle().getString(text);
    this.setText( text );

    this.setName( nd.name.toUpperCase() );
    this.setBounds( nd.px, nd.py, nd.pw, nd.ph + insets.top + insets.bottom );

    initialize();

    if ( nd.help != null && !nd.help.equals("") )
      CSH.setHelpIDString(this, nd.help);
    if ( NOptions.showTooltips && nd.toolTip != null && !nd.toolTip.equals("") )
      this.setToolTipText( nd.toolTip );

    container.add(this);
  }

  /**
   * Sets the initial value ("Y" checks the box) and applies the status letters
   */
  public void initialize()
  {
    setStringValue( nd.initialValue );
    if ( nd.status.toUpperCase().indexOf("B") != -1 )
      this.setBorder( null );
    if ( nd.status.toUpperCase().indexOf("H") != -1 )
      this.setVisible( false );
    if ( nd.status.toUpperCase().indexOf("D") != -1 )
      this.setEnabled( false );
    if ( nd.status.toUpperCase().indexOf("L") != -1 )
      this.setLocked( true );
  }

  public void setLocked( boolean isLocked )
  {
    this.setEnabled( !isLocked );
    this.setFocusable( !isLocked );
  }

  public String getStringValue()
  {
    return isSelected() ? "Y" : "N";
  }

  /**
   * Checks the box for "Y" and clears it for anything else; fires no ActionEvent
   */
  public void setStringValue( String value )
  {
    setSelected( "Y".equals(value) );
  }

  public NDefinition getDefinition()
  {
    return nd;
  }
}
