package com.galrotec.nomads;

/**
 * Container for options that can be set during startup
 * 
 * 
 */
public class NOptions
{
	/**
	 * Static option holder only; never instantiated.
	 */
	private NOptions()
	{
	}
	
	/**
	 * Read only when each control is built. A later change does not affect existing controls.
	 */
	public static boolean showTooltips = false;
}
