package com.galrotec.nomads;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;

/**
 * Text display control for the Nomads GUI applications.
 * This may be a label, or a text area, based on layout specs
 * in the control file.
 */
public class NFontedText implements NControl
{
  private NPanel panel = null;
  private NDefinition nd = null;
  private String text = "";
  private JComponent jc = null;
  private JLabel  jl = null;
  private JTextArea jta = null;
  
  /**
   * Constructor creates new text control
   */
  public NFontedText( NPanel container, NDefinition definition )
  {
    this.nd    = definition;
    this.panel = container;
    this.text  = nd.text;
    
    // Create either a textarea (more than one line) or a label (one line) 
    if ( Float.parseFloat(nd.height) > 1.0 )
    {
      // Heights above one line get a read-only, word-wrapping text area; anything else gets a
      // label. setText and setFont repeat this test to pick the cast, so nd.height must not change
      // after construction.
      jc = new JTextArea();
      ((JTextArea)jc).setEditable(false);
      ((JTextArea)jc).setLineWrap(true);
      ((JTextArea)jc).setWrapStyleWord(true);
    }
    else
      jc = new JLabel();
      
    jc.setName(nd.name.toUpperCase());
    jc.setBounds( nd.px, nd.py, nd.pw, nd.ph );
    jc.setBackground(container.getBackground());
    setText(text);
 
    container.add(jc);
  }

  /**
   * Sets the definition text to this element
   */
  public void initialize()
  {
    // Re-applying the stored definition text also repeats the resource bundle lookup.
    this.setText(text);
  }
  
  /**
   * Sets the specified text to this element
   */
  public void setText(String value)
  {
    // Get the translation text if needed
    if ( value != null && panel != null && panel.getResourceBundle() != null )
     value = panel.getResourceBundle().getString(value);
    // Display the value in the correct way then
    if ( Float.parseFloat(nd.height) > 1.0 )
     ((JTextArea)jc).setText(value);
    else
     ((JLabel)jc).setText(value);
  }

  /**
   * Gets the text that is the key to the text that is displayed
   */
  public String getText()
  {
    // Returns the definition text. When a resource bundle is set, this is the lookup key, not the
    // text on screen.
    return this.text;
  }
  
  /*
   *  Method stubs to emulate base SWING text field
   */
  
  public void addActionListener(ActionListener listener)
  {

  }
  
  /**
   * This control holds no value: it always reports an empty string and ignores value, lock,
   * required and listener calls. Only enable, visibility, font and focus calls reach the
   * component.
   */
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
    return;
  }
  
  public boolean isRequired()
  {
    return false;
  }
  
  public void setRequired(boolean isRequired)
  {
    return;
  }
  
  public void setEnabled(boolean isEnabled)
  {
    this.jc.setEnabled(isEnabled);
  }

  public void setVisible( boolean vis )
  {
    jc.setVisible(vis);
  }

  /**
   * Returns the GUI name of this variable
   */
  public String getName()
  {
    return jc.getName();
  }

  /**
   * Sets the font of the displayed component
   */
  public void setFont( Font f )
  {
    // Must use the same height test as the constructor, or the cast throws ClassCastException.
    if ( Float.parseFloat(nd.height) > 1.0 )
     ((JTextArea)jc).setFont(f);
    else
     ((JLabel)jc).setFont(f);
  }

  /**
   * Set the next focusable component for tab movement
   */
  public void setNextFocusableComponent( Component c )
  {
    jc.setNextFocusableComponent(c);
  }
  
  /**
   * Try to mimic JTextfield's requestFocus()
   */
  public void requestFocus( )
  {
    jc.requestFocus();
  }
  
  public void addFocusListener( FocusListener fl )                    { ; }
  public void addComponentListener(ComponentListener listener)        { ; }
  public void addKeyListener( KeyListener listener )                  { ; }
  public void addMouseListener( MouseListener listener )              { ; }
  public void addMouseMotionListener( MouseMotionListener listener )  { ; }
  public void addMouseWheelListener( MouseWheelListener listener )    { ; }

}
