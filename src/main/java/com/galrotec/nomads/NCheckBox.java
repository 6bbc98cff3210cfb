package com.galrotec.nomads;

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
    this.nd = definition;
    NButton.define( this, container, nd );
  }

  /**
   * Sets the initial value ("Y" checks the box) and applies the status letters
   */
  public void initialize()
  {
    setStringValue( nd.initialValue );
    NButton.applyStatus( this, nd );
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
