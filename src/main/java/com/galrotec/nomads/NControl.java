package com.galrotec.nomads;

import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

/**
 * Common interface of the controls an NPanel builds from its definition records.
 * Values are exchanged as strings; handlers are bound by the control's name.
 */
public interface NControl
{
  /** Upper-cased definition name; NPanel builds the on/lookup handler names from it */
  String getName();

  void addActionListener( ActionListener listener );

  void addKeyListener( KeyListener listener );

  /** Re-applies the definition's initial value and status letters */
  void initialize();

  NDefinition getDefinition();

  void setEnabled( boolean isEnabled );

  void setLocked( boolean isLocked );

  void setVisible( boolean isVisible );

  /** The control's value as text; null leaves the bound entry field untouched */
  String getStringValue();

  /** Sets the value from text without firing the panel's handler */
  void setStringValue( String value );
}
