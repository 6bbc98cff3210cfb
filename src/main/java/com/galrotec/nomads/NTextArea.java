package com.galrotec.nomads;

import com.galrotec.nomads.util.StringDocument;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.help.CSH;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * <code>NTextArea</code> is based on <code>javax.swing.JTextArea</code>.
 * It is built from an NDefinition and placed inside a scroll pane on its panel.
 */
public class NTextArea extends JTextArea implements NControl, FocusListener {

	private NPanel panel;

	private NDefinition nd;

	private JScrollPane scrollPane;

	private Color highlightForeground = null;
	private Color highlightBackground = null;

	private Color defaultForeground = null;
	private Color defaultBackground = null;

	private boolean enabled = true;

	/**
	 * Enable locking (preventing changes).
	 */
	private boolean locked = false;
	/**
	 * A trip-var used to ensure that the gainFocus/focusLost calls operate as a
	 * unit.
	 */
	private boolean focusIndicated = false;
	/**
	 * NTextArea numeric-only setting;
	 */
	private boolean numeric = false;
	/**
	 * NTextArea upper-case only setting.
	 */
	private boolean upperCase = false;
	/**
	 * NTextArea required-value setting;
	 */
	private boolean required = false;

	private int maxLength = 0;

	/**
	 * The original text of this NTextArea prior to the focusGained(), and used
	 * to determine if the text was altered prior to the focusLost().
	 */
	private String originalText = "";

	/**
	 * Creates an <code>NTextArea</code> based on the definitions provided.
	 *
	 * @param definition The NDefintion describing the control to construct.
	 * @param container  The panel that will contain the text area.
	 */
	public NTextArea(NPanel container, NDefinition definition) {
		super();
		nd = definition;
		panel = container;

		defaultForeground = getForeground();
		defaultBackground = getBackground();

		highlightForeground = container.getHighlightForeground();
		highlightBackground = container.getHighlightBackground();
		// The name must be set before container.add below, because NPanel.add builds handler names
		// from it.
		setName(nd.name.toUpperCase());

		setFont(container.getFont());
		setLineWrap(true);
		setWrapStyleWord(true);
		// The scroll pane, not the text area, is positioned and added to the panel. NPanel.add
		// finds this control through the pane's view.
		scrollPane = new JScrollPane(this);

		scrollPane.setBounds(nd.px, nd.py, nd.pw, nd.ph);
		container.add(scrollPane);

		addFocusListener(this);

		maxLength = 0;
		// controlIndex holds the maximum length and may carry decimals, e.g. "40.0" gives 40.
		// Empty or 0 means no limit, and non-numeric text throws NumberFormatException.
		if (!nd.controlIndex.equals("")) {
			float fieldLength = Float.parseFloat(nd.controlIndex);
			maxLength = Math.round(fieldLength);
		}

		if (maxLength > 0) {
			setDocument(new StringDocument(maxLength, false));
		}

		// Tab and Shift+Tab move focus instead of inserting a tab, as a JTextArea would otherwise
		// do.
		Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(1);
		newForwardKeys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, 0));
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections
				.unmodifiableSet(newForwardKeys));
		Set<AWTKeyStroke> newBackwardKeys = new HashSet<AWTKeyStroke>(1);
		newBackwardKeys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB,
				InputEvent.SHIFT_DOWN_MASK | InputEvent.SHIFT_MASK));
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections
				.unmodifiableSet(newBackwardKeys));

		if (nd.help != null && !nd.help.equals("")) {
			CSH.setHelpIDString(this, nd.help);
		}
		if (NOptions.showTooltips && nd.toolTip != null && !nd.toolTip.equals("")) {
			setToolTipText(nd.toolTip);
		}
	}

	/**
	 * The scroll pane on the panel shows and hides with the text area.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (scrollPane != null) {
			scrollPane.setVisible(visible);
		}
	}

	public void initialize() {
		// Status letters are matched regardless of case.
		if (nd.status.toUpperCase().indexOf("B") != -1) { // Borderless
			setBorder(null);
		}
		if (nd.status.toUpperCase().indexOf("H") != -1) { // Hidden
			setVisible(false);
		}
		if (nd.status.toUpperCase().indexOf("D") != -1) { // Disabled
			setEnabled(false);
		}
		if (nd.status.toUpperCase().indexOf("L") != -1) { // Locked
			setLocked(true);
		}
	}

	/**
	 * Marks this component as locked. Locked controls are not editable and
	 * cannot receive focus.
	 *
	 * @param isLocked The state of the lock.
	 */
	public void setLocked(boolean isLocked) {
		// Locking also disables, so a locked control looks the same as a disabled one.
		locked = isLocked;
		setEnabled(!isLocked);
		setFocusable(!isLocked);
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		// Disabled means read-only with black text on the panel background. Enabling restores the
		// colours captured at construction.
		enabled = isEnabled;
		setEditable(isEnabled);
		if (!isEnabled) {
			setForeground(Color.BLACK);
			setBackground(panel.getBackground());
		} else {
			setForeground(defaultForeground);
			setBackground(defaultBackground);
		}
	}

	/**
	 * Left empty because changes are reported through focusLost, which calls the panel directly.
	 */
	public void addActionListener(ActionListener lis) {
	}

	public void focusGained(FocusEvent fe) {
		// Only the first gain before a loss records the text, so the comparison covers the whole
		// edit.
		if (!focusIndicated && enabled && !locked) {
			originalText = getText();
			focusIndicated = true;
		}
	}

	public void focusLost(FocusEvent fe) {
		if (enabled && !locked) {
			// Reports only when the text differs from that at focus gain. The panel's
			// autoPerformActions check still applies.
			if (!originalText.equals(getText())) {
				ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");
				panel.actionPerformed(ae);
			}
			focusIndicated = false;
		}
		// Reset on every loss, even when disabled or locked.
		originalText = "";
	}

	/**
	 * Line breaks are handed out as "\n\r" and taken back in setText as "\n".
	 */
	@Override
	public String getText() {
		String text = super.getText();
		text = text.replaceAll("\n", "\n\r");
		return text;
	}

	@Override
	public void setText(String text) {
		if (text != null) {
			text = text.replaceAll("\n\r", "\n");
		}
		super.setText(text);
	}

	/**
	 * Returns whatever string is inside this control.
	 *
	 * @return The text currently in the control.
	 */
	public String getStringValue() {
		return getText();
	}

	/**
	 * Sets the string value of this control.
	 *
	 * @param value The string to set.
	 */
	public void setStringValue(String value) {
		setText(value);
	}

	/**
	 * Returns the NDefinition for this control.
	 *
	 * @return The definition of the control.
	 */
	public NDefinition getDefinition() {
		return nd;
	}

	/**
	 * Returns whether this control is marked as required.
	 *
	 * @return True if the control is required, false otherwise.
	 */
	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean isRequired) {
		required = isRequired;
	}
}
