package com.galrotec.nomads;

import com.galrotec.nomads.util.NumericFieldFormatter;
import com.galrotec.nomads.util.StringDocument;
import com.galrotec.util.FileUtils;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.help.CSH;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultFormatterFactory;

/**
 * Implementation of the multi-line text field component
 * 
 * 
 */
public class NMultiLine extends JFormattedTextField implements NControl, FocusListener, ActionListener
{
	// Class members
	private NDefinition nd = null;
	private NPanel panel = null;
	private Method panelMethod = null;
	private AbstractFormatter formatter = null;
	private Color highlightForeground = null;
	private Color highlightBackground = null;
	private Color defaultForeground = null;
	private Color defaultBackground = null;
	private boolean enabled = true;
	private boolean locked = false;
	private boolean focusIndicated = false;
	private boolean numeric = false;
	private boolean upperCase = false;
	private boolean trimSpaces = false;
	private Float fieldLength;
	private int maxLength;
	private Color originalColor;
	private String originalText = "";
	private boolean required = false;
	private JButton lookup = null;
	
	/**
	 * Creates a new NMultiLine control from the annotation definition and places
	 * it in the parent container
	 */
	public NMultiLine(NPanel container, NDefinition definition)
	{
		// Get the insets used to size the field and the lookup button
		Insets insets = getInsets();
		
		// Save the member variables
		nd = definition;
		panel = container;
		
		// Save the default colors
		defaultForeground = this.getForeground();
		defaultBackground = this.getBackground(); 
		
		// Change the highlight colors from the panel, if set
		highlightForeground = panel.getHighlightForeground();
		highlightBackground = panel.getHighlightBackground();
		
		// Set up lookup button, if required
		if (nd.tag.toUpperCase().indexOf("LOOKUP;") != -1)
		{
			// The definition's width is reduced in place to make room for the 20-pixel button,
			// which sits one pixel to the right of the field.
			nd.pw -= 20;
			lookup = new JButton();
			// focusLost matches this "LOOKUP_" name to recognise focus moving to the field's own
			// button.
			lookup.setName("LOOKUP_" + nd.name.toUpperCase());
			lookup.setIcon(FileUtils.createImageIcon("images/search.gif"));
			lookup.setBounds(nd.px + nd.pw + 1, nd.py, 20, nd.ph + insets.top + insets.bottom);
			lookup.addActionListener(this);
			// The field also listens to the button, so focusGained runs its else branch when the
			// button gains focus.
			lookup.addFocusListener(this);
			container.add(lookup);
		}
		
		// Set the component name
		setName(nd.name.toUpperCase());
		
		// Set the location and size of the text field
		setBounds(nd.px, nd.py, nd.pw, nd.ph + insets.top + insets.bottom);
		
		// Create a fixed-size, case sensitive document object
		fieldLength = 0f;
		maxLength = 0;
		if (nd.controlIndex.length() > 0)
		{
			// controlIndex must be numeric when present. The length is rounded, so "12.4" gives 12
			// and "12.5" gives 13.
			fieldLength = Float.parseFloat(nd.controlIndex);
			maxLength = Math.round(fieldLength.floatValue());
		}
		upperCase = (nd.status.indexOf("U") != -1);
		// Always on, so getText strips the padding of fixed-length documents.
		trimSpaces = true;
		
		// See if we need to set the numeric formatter for the control
		numeric = (nd.status.indexOf("#") != -1);
		if (numeric)
		{
			// Create the formatter and formatter factory
			formatter = new NumericFieldFormatter(nd.text);
			setFormatterFactory(new DefaultFormatterFactory(formatter));
			setHorizontalAlignment(RIGHT);
			// Numeric fields never get the StringDocument, so the length and upper-case rules do
			// not apply to them.
			setValue(0.0);
		}
		else
		{
			setDocument(new StringDocument(maxLength, upperCase));
		}
		
		// Initialize the initial field values
		initialize();
		
		// Add self as a focus listener
		addFocusListener(this);
		
		// Set enter and tab keys as forward traversal keys
		Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(1);
		// Enter moves focus forward the same way Tab does.
		newForwardKeys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_ENTER, 0));
		newForwardKeys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, 0));
	    setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
	                          Collections.unmodifiableSet(newForwardKeys));

	    // Set up help and tooltips
		if ((nd.help != null) && (!nd.help.equals("")))
			CSH.setHelpIDString(this, nd.help);
		if ((NOptions.showTooltips) && (nd.toolTip != null) && !nd.toolTip.equals(""))
			setToolTipText(nd.toolTip);
		
		// Add the control to the panel
		container.add(this);
	}
	
	/**
	 * Set initial values for this component
	 */
	public void initialize()
	{
		// Set the initial value; a numeric field that has one takes it as its value
		if (numeric && nd.initialValue.length() > 0)
			setStringValue(nd.initialValue);
		else
			setText(nd.initialValue);
		
		// Remove the control's border, visibility and enabled status
		// if indicated by the controls's status
		if (nd.status.toUpperCase().indexOf("B") != -1)
			setBorder(null);
		if (nd.status.toUpperCase().indexOf("H") != -1)
			setVisible(false);
		if (nd.status.toUpperCase().indexOf("D") != -1)
			setEnabled(false);
		// A locked field also goes through setEnabled(false), so "L" covers what "D" does.
		if (nd.status.toUpperCase().indexOf("L") != -1)
			setLocked(true);
	}
	
	/**
	 * Set the new formatter if later needed to change the formatting of this field
	 */
	public void setFieldFormatter(JFormattedTextField.AbstractFormatter af)
	{
		// Save the member variables
		formatter = af;
		setFormatterFactory(new DefaultFormatterFactory(formatter));
	}
	
	/**
	 * Resets the text in the field to "" or 0
	 */
	public void resetText()
	{
		if (originalText != null)
		{
			if (numeric)
				setValue(0);
			else
				setText("");
			// The value comes back as "0" after this reset, because setValue(0) stores an Integer,
			// while a new field reports "0.0".
			originalText = "";
		}
	}

	/**
	 * Returns the fields text
	 */
	public String getStringValue()
	{
		String sv = getText();
		// Numeric fields report the formatter's value, not the displayed text.
		if (numeric)
			sv = getValue().toString();
		return sv;
	}
	
	/**
	 * Overridden to support the fixed-length document models
	 */
	public String getText()
	{
		// Both ends are trimmed. The change check in focusLost therefore ignores leading and
		// trailing spaces.
		return (trimSpaces ? super.getText().trim() : super.getText());
	}

	/**
	 * Sets the fields text to the new value
	 */
	public void setStringValue(String value)
	{
		if (numeric)
		{
			double tempValue = 0.0d;
			try
			{
				// Text that cannot be parsed becomes 0.0.
				tempValue = Double.parseDouble(value);
			}
			catch (NumberFormatException nex)
			{
				// Just use 0
			}
			setValue(tempValue);
		}
		else
			setText(value);
	}
	
	/**
	 * Locks or unlocks the field from modification
	 */
	public void setLocked(boolean isLocked)
	{
		// setEnabled here changes only editability and colors. The component itself stays enabled.
		locked = isLocked;

		// Set the value
		setEnabled(!isLocked);
		setFocusable(!isLocked);
	}
	
	/**
	 * Sets the field visible or invisible
	 */
	public void setVisible(boolean isVisible)
	{
		super.setVisible(isVisible);
		if (lookup != null)
			lookup.setVisible(isVisible);
	}

	/**
	 * Sets the field enabled or disabled
	 */
	public void setEnabled(boolean isEnabled)
	{
		enabled = isEnabled;
		setEditable(isEnabled);
		if (lookup != null)
			lookup.setEnabled(isEnabled);
		if (!isEnabled)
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
	 * Sets up the action event for lookup buttons
	 */
	public void actionPerformed(ActionEvent ae)
	{
		// A click on the button is passed to the panel as an F2 key press, so both run the same
		// lookup handling.
		KeyEvent ke = new KeyEvent(this, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F2, ' ');
		panel.keyPressed(ke);
	}
	
	/**
	 * Sets the the text to the new highlight session when focus is gained
	 */
	public void focusGained(FocusEvent fe)
	{
		// focusIndicated keeps the original text from being overwritten when focus comes back from
		// the lookup button.
		if (fe.getComponent() == this)
		{
			// Make sure the component is editable and that focus changes just once
			if ((!focusIndicated) && (enabled) && (!locked))
			{
				// Remember the original text and color, then apply the highlight colors
				originalText = getText();
				originalColor = getBackground();
				if (highlightForeground != null)
					setForeground(highlightForeground);
				if (highlightBackground != null)
					setBackground(highlightBackground);
				focusIndicated = true;
				
				// Select the entire text to highlight the field
				final JFormattedTextField comp = (JFormattedTextField)fe.getComponent();
				// Runs after the pending focus processing, which could otherwise reset the
				// selection.
				SwingUtilities.invokeLater(new Runnable () { public void run() { comp.selectAll(); } });
			}
		}
		else
		{
			// Make sure no highlight code is invoked if this field is then losing focuse
			if (fe.getOppositeComponent() != this)
			{
				focusIndicated = false;
				setSelectionStart(0);
				setSelectionEnd(getText().length());
			}
		}
	}
	
	/**
	 * Sets the the text back to the normal color scheme when focus is lost
	 */
	public void focusLost(FocusEvent fe)
	{
		// Focus that went on to the lookup button and then leaves it for another control (not for
		// a lookup window) ends the field's edit too.
		if ((fe.getComponent() == this) || ((fe.getComponent() == lookup) && (fe.getOppositeComponent() != this) && !fe.isTemporary()))
		{
			// If we are losing focus to a lookup button just exit
			if (fe.getOppositeComponent() instanceof JComponent)
			{
				String comp = fe.getOppositeComponent().getName();
				// Focus moving to this field's own button keeps the highlight and originalText for
				// when focus returns.
				if ((comp != null) && (comp.equals("LOOKUP_" + this.getName())))
					return;	
			}
				
			// Make sure the user can change the field
			if ((enabled) && (!locked))
			{
				// Notify the panel if the field's text has changed
				if (!originalText.equals(getText()))
				{
					ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");
					panel.actionPerformed(ae);
				}
				
				// Reset the highlight text color and background
				setForeground(defaultForeground);
				setBackground(defaultBackground);
				focusIndicated = false;
			}
			// Cleared even for locked fields, so a stale value is never compared.
			originalText = "";
		}
	}
	
	/**
	 * Called to see if this is a number field
	 */
	public boolean isNumeric()
	{
		return numeric;
	}
	
	/**
	 * Called to see if this is a highlighted field
	 */
	public boolean isFocusIndicated()
	{
		return focusIndicated;
	}

	/**
	 * Called to see if this is an upper-case field
	 */
	public boolean isUpperCase()
	{
		return upperCase;
	}

	/**
	 * Sets this field as a required field
	 */
	public void setRequired(boolean required)
	{
		this.required = required;
	}
	
	/**
	 * Called to see if this is a required field
	 */
    public boolean isRequired()
    {
    	return required;
    }
    
	public NDefinition getDefinition()
	{
		return nd;
	}
}
