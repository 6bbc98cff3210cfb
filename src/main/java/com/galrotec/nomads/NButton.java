package com.galrotec.nomads;

import java.awt.Insets;

import javax.help.CSH;
import javax.swing.AbstractButton;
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
    this.nd = definition;
    define( this, container, nd );
  }

  /**
   * Sets up a button or check box from its definition and adds it to the container: the
   * caption (translated when the panel has a resource bundle), name, bounds, status, help id and
   * tooltip
   */
  static void define( AbstractButton b, NPanel container, NDefinition nd )
  {
    Insets insets = b.getInsets();
    String text = nd.text;
    if ( text != null && container.getResourceBundle() != null )
      text = container.getResourceBundle().getString(text);
    b.setText( text );

    b.setName( nd.name.toUpperCase() );
    b.setBounds( nd.px, nd.py, nd.pw, nd.ph + insets.top + insets.bottom );

    ((NControl) b).initialize();

    if ( nd.help != null && !nd.help.equals("") )
      CSH.setHelpIDString(b, nd.help);
    if ( NOptions.showTooltips && nd.toolTip != null && !nd.toolTip.equals("") )
      b.setToolTipText( nd.toolTip );

    container.add(b);
  }

  /**
   * Applies the status letters: B no border, H hidden, D disabled, L locked
   */
  public void initialize()
  {
    applyStatus( this, nd );
  }

  /**
   * Applies the status letters to a button or check box: B no border, H hidden, D disabled,
   * L locked
   */
  static void applyStatus( AbstractButton b, NDefinition nd )
  {
    if ( nd.status.toUpperCase().indexOf("B") != -1 )
      b.setBorder( null );
    if ( nd.status.toUpperCase().indexOf("H") != -1 )
      b.setVisible( false );
    if ( nd.status.toUpperCase().indexOf("D") != -1 )
      b.setEnabled( false );
    if ( nd.status.toUpperCase().indexOf("L") != -1 )
      ((NControl) b).setLocked( true );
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
