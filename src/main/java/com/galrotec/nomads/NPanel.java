package com.galrotec.nomads;

import com.galrotec.db.Criteria;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.db.DatabaseException;
import com.galrotec.db.Entity;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

public abstract class NPanel extends JFrame implements FocusListener, KeyListener, ActionListener, WindowListener,
		WindowFocusListener, WindowStateListener {

	private ResourceBundle resourceBundle = null;

	/**
	 * A string array of all the methods declared by the runtime class of this
	 * panel.
	 */
	private String[] methods = null;
	/**
	 * A switch used to prevent recursive calls to actionPerformed.
	 */
	private boolean autoPerformActions = true;

	private int defaultWidth;
	private int defaultHeight;
	private int fontWidth;
	private int fontHeight;


	protected DatabaseBroker dbBroker = null;
	/**
	 * The map of controls and their corresponding methods, which are
	 * automatically called via actionPerformed when the control fires an
	 * ActionEvent.
	 */
	protected Map<NControl, Method> methodMap = null;
	/**
	 * The map of controls and their corresponding methods, which are
	 * automatically called when the user presses the lookup key with that
	 * control in focus.
	 */
	protected Map<NControl, Method> lookupMap = null;
	/**
	 * The map of upper-case control names to their controls.
	 */
	protected Map<String, NControl> controlMap = null;
	/**
	 * The map of controls to their upper-case names.
	 */
	protected Map<NControl, String> nameMap = null;
	protected Map<String, JComponent> tabSequenceMap = null;
	/**
	 * The panel definition fetched from the database.
	 */
	protected NDefinition nd = null;

	protected Font panelFont = null;
	/**
	 * The library and panel file names for the panel definition.
	 */
	protected String libraryFile = "";
	protected String panelName = "";
	protected String iconFile = "";

	protected Color highlightForeground = null;
	protected Color highlightBackground = null;

	/**
	 * Constructs a new, empty NPanel.
	 */
	public NPanel() {
		super();
		controlMap = new HashMap<String, NControl>(0);
		nameMap = new HashMap<NControl, String>(0);
		tabSequenceMap = new HashMap<String, JComponent>(0);

		// Signatures of methods declared by the concrete subclass, taken once at construction and
		// returned by getMethods.
		Method[] methodArray = this.getClass().getDeclaredMethods();
		methods = new String[methodArray.length];
		for (int i = 0; i < methodArray.length; i++) {
			methods[i] = methodArray[i].toString();
		}
		methodMap = new HashMap<NControl, Method>(0);
		lookupMap = new HashMap<NControl, Method>(0);
	}

	/**
	 * Initializes the panel.
	 */
	public void loadPanel() throws Exception {
		// Cleared so a reload does not keep controls from the previous definition. methodMap and
		// lookupMap are not cleared here.
		controlMap.clear();
		nameMap.clear();
		tabSequenceMap.clear();
		if (panelFont != null) {
			setFont(panelFont);
		}
		getMetrics();
		loadPanelDefinition();
		setSize(nd.pw, nd.ph + 40);
		setResizable(false);
		setLayout(null);
		int x = nd.px;
		int y = nd.py;
		// A "+" in the status centres the window on the screen instead of using the stored
		// position, e.g. a 1920-wide screen and an 800-wide panel give x = 560.
		if (nd.status.indexOf("+") != -1) {
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Dimension screen = toolkit.getScreenSize();
			x = (screen.width - nd.pw) / 2;
			y = (screen.height - nd.ph) / 2;
		}
		setLocation(x, y);
		addWindowListener(this);
		addWindowFocusListener(this);
		addWindowStateListener(this);
		this.getContentPane().addFocusListener(this);
		// This static setting affects frames created afterwards, not this one.
		setDefaultLookAndFeelDecorated(true);
	}

	/**
	 * Loads the panel definition from the database.
	 */
	protected void loadPanelDefinition() throws DatabaseException {
		// The first two characters of libraryFile choose the database, so libraryFile must be at
		// least two characters long.
		String libLoc = libraryFile.substring(0, 2);
		dbBroker.setDatabase(libLoc);
		// Pads the name with spaces to exactly 12 characters and upper-cases it to match the
		// fixed-width key prefix, e.g. "Orders" becomes "ORDERS      ". A name longer than 12
		// characters makes substring throw.
		panelName = (panelName
				+ "            ".substring(0, 12 - panelName.length())).toUpperCase();
		Criteria crit = dbBroker.newCriteria(libraryFile);
		crit.addBeginsWith("ExternalKey", panelName);
		crit.setStartKey(panelName);
		Vector<Entity> panelDef = dbBroker.queryByCriteria(crit);
		// Record 0 is the panel itself and the rest describe its controls. An empty result throws
		// here.
		nd = new NDefinition(panelDef.get(0));
		setTitle(nd.text);

		if (iconFile.length() > 0) {
			Image myIcon = this.getToolkit().createImage((this.getClass().getClassLoader().getResource(iconFile)));
			setIconImage(myIcon);
		}

		// Starts at 1 because record 0 is the panel definition. This local nd hides the field of
		// the same name.
		for (int i = 1; i < panelDef.size(); i++) {
			NDefinition nd = new NDefinition(panelDef.get(i));
			NControl nc = NControlFactory.createControl(this, nd);
			if (nc != null) {
				controlMap.put(nd.name.toUpperCase(), nc);
				nameMap.put(nc, nd.name.toUpperCase());
				// A tab stop of "0" keeps the control out of the tab order. The key is the tab
				// stop text, so a repeated number replaces the earlier control.
				if (!nd.tabStop.equals("0")) {
					tabSequenceMap.put(nd.tabStop, (JComponent) nc);
				}
			}
		}

		// Links controls "1", "2", ... into a ring that ends back at the first. Missing numbers
		// are skipped, but numbers above the map size are never reached: stops 1, 2 and 5 give a
		// size of 3, so only 1 and 2 are linked.
		JComponent firstControl = tabSequenceMap.get("1");
		if (firstControl != null) {
			JComponent prevControl = firstControl;
			for (int i = 2; i <= tabSequenceMap.size(); i++) {
				JComponent nextControl = tabSequenceMap.get(String.valueOf(i));
				if (nextControl != null) {
					prevControl.setNextFocusableComponent(nextControl);
					prevControl = nextControl;
				}
			}
			prevControl.setNextFocusableComponent(firstControl);
		}
	}

	/**
	 * Refreshes the panel.
	 */
	public void reloadPanel() throws Exception {
		for (Component c : this.getContentPane().getComponents()) {
			this.remove(c);
		}
		System.gc();
		loadPanel();
		repaint();
	}

	/**
	 * Adds components to the panel. Assumes they have a <em>name</em>, and
	 * the Method exists and is associated in our methods map with his name.
	 *
	 * @param c The component to add.
	 * @return The component that was added.
	 */
	@Override
	public Component add(Component c) {
		Font font = this.getFont();
		if (font != null) {
			c.setFont(font);
		}

		// If it's a scroll pane, inspect the inner control
		if (c instanceof JScrollPane) {
			// The view inside the scroll pane must be an NControl. Otherwise the cast fails and
			// the pane is added without a handler.
			try {
				NControl nc = (NControl) ((JScrollPane) c).getViewport().getComponent(0);
				// super.getClass() still returns the runtime subclass, so handlers are looked up
				// there.
				Class clazz = super.getClass();
				Class[] parameterTypes = {nc.getClass()};

				String controlName = nc.getName().toUpperCase();
				String methodName = "on" + controlName;
				// Handler rule: a public method "on" plus the upper-cased control name, taking the
				// control's exact class, e.g. a control "qty" of class NTextArea needs
				// onQTY(NTextArea). If no such method exists, the control simply gets no handler.
				Method panelMethod = clazz.getMethod(methodName, parameterTypes);
				methodMap.put(nc, panelMethod);
				nc.addActionListener(this);
			} catch (Exception e) { }
		}

		if (c instanceof NControl) {
			NControl nc = (NControl) c;
			Class clazz = super.getClass();
			Class[] parameterTypes = {nc.getClass()};

			String controlName = nc.getName().toUpperCase();
			String methodName = "on" + controlName;
			try {
				Method panelMethod = clazz.getMethod(methodName, parameterTypes);
				methodMap.put(nc, panelMethod);
				nc.addActionListener(this);
			} catch (Exception e) { }

			// Same rule with the "lookup" prefix. These methods run on F2 from keyPressed and must
			// return Boolean.
			methodName = "lookup" + controlName;
			try {
				Method panelMethod = clazz.getMethod(methodName, parameterTypes);
				lookupMap.put(nc, panelMethod);
				nc.addKeyListener(this);
			} catch (Exception e) { }
		}

		return super.add(c);
	}

	/**
	 * Called when a control needs to fire an onXXXX event.
	 *
	 * @param ae The ActionEvent that needs to be delivered to an onXXXX method
	 */
	public void actionPerformed(ActionEvent ae) {
		// The flag blocks re-entry. An action fired while a handler runs, e.g. by the handler
		// changing another control, is dropped rather than queued. Handler exceptions are
		// swallowed and the flag is restored.
		if (autoPerformActions) {
			autoPerformActions = false;
			try {
				Object source = ae.getSource();
				Method panelMethod = methodMap.get(source);
				if (panelMethod != null) {
					panelMethod.invoke(this, source);
				}
			} catch (Exception e) { }
			autoPerformActions = true;
		}
	}

	/**
	 * Does nothing by default.
	 *
	 * @param handler the handler object
	 */
	public void addDefaultActionHandler(Object handler) { }

	/**
	 * Called when a table cell is rendered. Does nothing by default.
	 *
	 * @param nlb      The NListBox being rendered
	 * @param jc       The JComponent being rendered
	 * @param rowIndex The row being rendered
	 * @param colIndex The column being rendered
	 */
	public void prepareTableCellRenderer(NListBox nlb, JComponent jc, int rowIndex, int colIndex) { }

	public void keyTyped(KeyEvent ke) {
	}

	/**
	 * Invoked when a key has been pressed.
	 * <p>
	 * When F2 is pressed, invokes the lookupXXXXX method registered for the
	 * source control. If that method returns false, focus is returned to the
	 * control.
	 * </p>
	 *
	 * @param ke The KeyEvent that was fired.
	 */
	public void keyPressed(KeyEvent ke) {
		if (ke.getKeyCode() == KeyEvent.VK_F2) {
			try {
				JComponent source = (JComponent) ke.getSource();
				Method panelMethod = lookupMap.get(source);
				if (panelMethod != null) {
					// The result is cast to Boolean. False puts focus back on the control and, for
					// an NMultiLine, selects its text.
					boolean returnOK = ((Boolean) panelMethod.invoke(this,
							source)).booleanValue();
					if (returnOK == false) {
						source.requestFocus();
						if (source instanceof NMultiLine) {
							((NMultiLine) source).selectAll();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void keyReleased(KeyEvent ke) {
	}

	public void windowClosing(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	/**
	 * Invoked when the Window is set to be the focused Window, which means
	 * that the Window, or one of its subcomponents, will receive keyboard
	 * events.
	 *
	 * @param e an event which indicates that the Window was focused
	 */
	public void windowGainedFocus(WindowEvent e) {
	}

	/**
	 * Invoked when the Window is no longer the focused Window, which means that
	 * keyboard events will no longer be delivered to the Window or any of its
	 * subcomponents.
	 *
	 * @param e an event which indicates that the Window is no longer focused
	 */
	public void windowLostFocus(WindowEvent e) {
	}

	public void windowStateChanged(WindowEvent e) {
	}

	/**
	 * Invoked when a component gains the keyboard focus. Does nothing.
	 *
	 * @param e The FocusEvent the JVM fired at us.
	 */
	public void focusGained(FocusEvent e) {
	}

	/**
	 * Invoked when a component loses the keyboard focus. Does nothing.
	 *
	 * @param e The FocusEvent the JVM fired at us.
	 */
	public void focusLost(FocusEvent e) {
	}

	/**
	 * Shortcut method to reset all visual controls on a panel.
	 */
	public void initAll() {
		for (Map.Entry<String, NControl> e : controlMap.entrySet()) {
			NControl nc = e.getValue();
			nc.initialize();
		}
	}

	/**
	 * Shortcut method to reset the visual controls belonging to a group.
	 *
	 * @param groupName The group to process
	 */
	public void initGroup(String groupName) {
		for (Map.Entry<String, NControl> e : controlMap.entrySet()) {
			NControl nc = e.getValue();
			NDefinition nd = nc.getDefinition();
			// groups must hold upper-case names each wrapped in commas, e.g. ",HEADER,TOTALS,", so
			// one name cannot match inside another.
			if (nd.groups.indexOf("," + groupName.toUpperCase() + ",") != -1) {
				nc.initialize();
			}
		}
	}

	/**
	 * Uses the same group match as initGroup.
	 */
	public void setGroupEnabled(String groupName, boolean isEnabled) {
		for (Map.Entry<String, NControl> e : controlMap.entrySet()) {
			NControl nc = e.getValue();
			NDefinition nd = nc.getDefinition();
			if (nd.groups.indexOf("," + groupName.toUpperCase() + ",") != -1) {
				nc.setEnabled(isEnabled);
			}
		}
	}

	/**
	 * Uses the same group match as initGroup.
	 */
	public void setGroupLocked(String groupName, boolean isLocked) {
		for (Map.Entry<String, NControl> e : controlMap.entrySet()) {
			NControl nc = e.getValue();
			NDefinition nd = nc.getDefinition();
			if (nd.groups.indexOf("," + groupName.toUpperCase() + ",") != -1) {
				nc.setLocked(isLocked);
			}
		}
	}

	/**
	 * Uses the same group match as initGroup.
	 */
	public void setGroupVisible(String groupName, boolean isVisible) {
		for (Map.Entry<String, NControl> e : controlMap.entrySet()) {
			NControl nc = e.getValue();
			NDefinition nd = nc.getDefinition();
			if (nd.groups.indexOf("," + groupName.toUpperCase() + ",") != -1) {
				nc.setVisible(isVisible);
			}
		}
	}

	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}

	public void setResourceBundle(ResourceBundle myResources) {
		resourceBundle = myResources;
	}

	private void getMetrics() {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		FontMetrics fm = toolkit.getFontMetrics(this.getFont());
		// The default size uses the widest glyph. fontWidth below uses the width of 'm'.
		defaultWidth = fm.getMaxAdvance();
		defaultHeight = fm.getHeight();
		fm = toolkit.getFontMetrics(this.getFont());
		fontWidth = fm.charWidth('m');
		fontHeight = fm.getHeight();
	}

	public void update(Observable controller, Object o) {
	}

	public int getFontWidth() {
		return fontWidth;
	}

	public int getFontHeight() {
		return fontHeight;
	}

	public int getDefaultWidth() {
		return defaultWidth;
	}

	public int getDefaultHeight() {
		return defaultHeight;
	}

	public String[] getMethods() {
		return methods;
	}

	public Color getHighlightForeground() {
		return highlightForeground;
	}

	public void setHighlightForeground(Color focusColor) {
		this.highlightForeground = focusColor;
	}

	public Color getHighlightBackground() {
		return highlightBackground;
	}

	public void setHighlightBackground(Color highlightBackground) {
		this.highlightBackground = highlightBackground;
	}

	public boolean isAutoPerformActions() {
		return autoPerformActions;
	}

	public void setAutoPerformActions(boolean autoPerformActions) {
		this.autoPerformActions = autoPerformActions;
	}

	protected void paintNMonthViewBackground(Graphics g, int x, int y, int width, int height, long date) { }
}
