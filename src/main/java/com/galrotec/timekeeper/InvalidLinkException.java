/*
 * Checked exception that only passes its message on to Exception.
 */
package com.galrotec.timekeeper;

public class InvalidLinkException extends Exception {

	public InvalidLinkException(String msg)
	{
		super(msg);
	}
}
