package com.galrotec.nomads;

import java.awt.Insets;

import javax.help.CSH;
import javax.swing.JButton;

/**
 * Push button built from its definition; a click fires an ActionEvent, which the panel passes
 * to its on+NAME(NButton) handler.
 */
public class NButton extends JButton implements NControl
{
  private NDefinition nd = null;

  /**
   * Creates the button from its definition and adds it to the container
   */
  public NButton( NPanel container, NDefinition definition )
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
   * Applies the status letters: B no border, H hidden, D disabled, L locked
   */
  public void initialize()
  {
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

  /**
   * A button holds no value
   */
  public String getStringValue()
  {
    return "";
  }

  public void setStringValue( String value )
  {
  }

  public NDefinition getDefinition()
  {
    return nd;
  }
}
