package com.galrotec.nomads;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.help.CSH;
import javax.swing.BorderFactory;

import org.jdesktop.swingx.calendar.DateSpan;
import org.jdesktop.swingx.calendar.JXMonthView;
import org.jdesktop.swingx.plaf.basic.BasicMonthViewUI;

/**
 * Implementation of the JXMonthView component
 * 
 */
public class NMonthView extends JXMonthView implements NControl, MouseMotionListener
{
	// Class members
	private NPanel panel = null;
	private NDefinition nd = null;
	private SimpleDateFormat dateFormat = null;
	private Method panelMethod = null;
	private Color defaultForeground = null;
	private Color defaultBackground = null;
	private Color highlightBackground = null;
	private long firstDisplayedDate = 0L;
	private int x, y, w, h;
	private Hashtable<Long, String> tooltips = null;
	
	/**
	 * Creates a new instance of NMonthView
	 */
	public NMonthView(NPanel container, NDefinition definition)
	{
		// Save the member variables
		nd = definition;
		panel = container;
		
		// Set up the numeric date formatter
		dateFormat = new SimpleDateFormat("yyyyMMdd");
		
		// Set the component name
		setName(nd.name.toUpperCase());
		
		// Set the location and size of the calendar
		setBounds(nd.px - 1, nd.py - 1, nd.pw + 2, nd.ph + 1);
		setFocusable(false);
		// Color.decode reads the decimal string as a packed RGB value for the one-pixel border.
		setBorder(BorderFactory.createLineBorder(Color.decode(String.valueOf(8363449))));
		setBoxPaddingX(1);
		setBoxPaddingY(1);
		setTraversable(true);
		setAntialiased(true);
		
		// See if the user has selected single or multiple date selection mode
		// (2 = multiple date selection, 1 = single date selection)
		if (nd.initialValue.equals("M"))
			setSelectionMode(SelectionMode.SINGLE_INTERVAL_SELECTION);
		else
			setSelectionMode(SelectionMode.SINGLE_SELECTION);
		
		// Save the default colors
		defaultForeground = getForeground();
		// Captured before any enable or lock change, so setEnabled(true) can restore the
		// look-and-feel colors.
		defaultBackground = getBackground(); 
		
		// Add the control to the panel
		container.add(this);
		
		// Set the font and size
		setFont(new java.awt.Font("Microsoft Sans Serif", Font.PLAIN, 10));
		
		// Add this component as a mouse motion listener
		addMouseMotionListener(this);
		
		// A help ID is registered only for a non-empty help string.
		if ((nd.help != null) && (!nd.help.equals("")))
			CSH.setHelpIDString(this, nd.help);
		if ((NOptions.showTooltips) && (nd.toolTip != null) && !nd.toolTip.equals(""))
			setToolTipText(nd.toolTip);
	}
	
	/**
	 * Unused function
	 */
	public void initialize()
	{
		
	}
	
	/**
	 * Remember the highlight background and use it for all selected dates
	 */
	public void setHighlightBackground(Color color)
	{
		// Stored first so later setSelectedBackground calls and the re-applies after updateUI,
		// setEnabled, setLocked and mouseMoved keep this color.
		highlightBackground = color;
		super.setSelectedBackground(highlightBackground);
	}

	/**
	 * Uses the remembered highlight background, if set, for all selected dates
	 */
	public void setSelectedBackground(Color color)
	{
		// Once a highlight is set, whatever color a caller passes here is ignored.
		if (highlightBackground != null)
			color = highlightBackground;
		super.setSelectedBackground(color);
	}

	/**
	 * Sets the initial date range for this calendar
	 */
	public void setDateRange(Date startDate, Date endDate)
	{
		setSelectedDateSpan(new DateSpan(startDate, endDate));
		// updateUI reinstalls the UI delegate, so the font and the highlight background are set
		// again after it.
		updateUI();
		setFont(new java.awt.Font("Microsoft Sans Serif", Font.PLAIN, 10));

		// Set the highlight background again
		if (highlightBackground != null)
			super.setSelectedBackground(highlightBackground);
	}
	
	/**
	 * Gets the numerical representation of the date range selected in the calendar
	 */
	public String getStringValue()
	{
		String start, end;
		// Get the selected dates and reformat the string
		java.util.SortedSet<Date> ds = getSelection();
		if (ds.isEmpty())
			return "";
		// The result is "yyyyMMdd-yyyyMMdd", or a single eight-digit value when both ends fall on
		// the same day.
		start = dateFormat.format(ds.first());
		end = dateFormat.format(ds.last());
		
		// See if single date selection was made
		if (start.equals(end))
			return start;
		else
			return start + "-" + end;
	}

	/**
	 * Sets a hashtable of tooltip descriptions for dates in the calendar
	 */
	public void setDateToolTips(Hashtable<Long, String> tooltips)
	{
		// Keys must equal the day values getDayAt returns. The table is kept by reference.
		this.tooltips = tooltips;
	}
	
	/**
	 * This component does not support setting the value using this method
	 */
	public void setStringValue(String value)
	{
	}
	
	/**
	 * Returns the controls definition
	 */
	public NDefinition getDefinition()
	{
		return nd;
	}

	/**
	 * Locks or unlocks the calendar or its date range from modification
	 */
	public void setLocked(boolean isLocked)
	{
		// Set the value
		setEnabled(!isLocked);
		// Locking changes only enabled and focusable state; the selected span itself is left as it
		// is.
		setFocusable(!isLocked);

		// Set the highlight background again
		if (highlightBackground != null)
			super.setSelectedBackground(highlightBackground);
	}
	
	/**
	 * Sets the calendar and its date range enabled or disabled
	 */
	public void setEnabled(boolean isEnabled)
	{
		super.setEnabled(isEnabled);
		if (!isEnabled)
		{
			this.setForeground(Color.BLACK);
			// Disabled days take the panel background so the calendar blends into the panel.
			this.setBackground(panel.getBackground());
		}
		else
		{
			this.setForeground(defaultForeground);
			this.setBackground(defaultBackground);
		}
		
		// Set the highlight background again
		if (highlightBackground != null)
			super.setSelectedBackground(highlightBackground);
	}
	
	/**
	 * Unused function
	 */
    public boolean isRequired()
    {
    	return false;
    }

    /**
	 * Unused function
	 */
	public void setRequired(boolean isRequired)
	{
		
	}

	/**
	 * Installs a UI delegate that implements the custom paint command
	 */
	public void updateUI()
	{
		setUI(new BasicMonthViewUI() {
			protected void paintDayBackground(Graphics g, int x, int y, int width,
					int height, long date)
			{
				super.paintDayBackground(g, x, y, width, height, date);
				// The panel paints after the default background, so its drawing lies on top. The
				// super constructor installs the UI before the panel is set.
				if (panel != null)
					panel.paintNMonthViewBackground(g, x, y, width, height, date);
			}
		});
	}

	/**
	 * Dragging is not supported
	 */
	public void mouseDragged(MouseEvent e)
	{
	}

	/**
	 * Shows the tooltip for the date that this mouse is hovering over
	 */
	public void mouseMoved(MouseEvent e)
	{
		// Without a tooltip table, the tooltip from the definition stays in place.
		if (tooltips == null)
			return;
		
		// Get the cursor position
		int x = e.getX();
		int y = e.getY();
		
		// Get the date below the cursor and see if it has a tooltip
		long date = getDayAt(x, y);
		// A day with no entry clears the tooltip, including any tooltip set from the definition.
		String desc = tooltips.get(new Long(date));
		
		// Change the component tooltip
		if (desc != null)
			setToolTipText(desc);
		else
			setToolTipText(null);

		// Set the highlight background again
		if (highlightBackground != null)
			super.setSelectedBackground(highlightBackground);
	}
	
}
