/*
 * Plain text document that caps its length at maxLength characters, where 0 means no limit, and
 * optionally upper-cases incoming text. Input that would overflow is cut down to the remaining
 * room.
 */
package com.galrotec.nomads.util;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class StringDocument
extends PlainDocument{
	private int maxLength = 0;
	private boolean upperCase = false;
	private Toolkit toolkit = Toolkit.getDefaultToolkit();

	public StringDocument(final int maxLength, final boolean upperCase){
		this.maxLength = maxLength;
		this.upperCase = upperCase;
	}
	@Override
	public void insertString(final int offset, String str, final AttributeSet attr)
	throws BadLocationException{
		int len = getLength();
		// A full document drops the insertion; otherwise, with maxLength 5 and 3 characters
		// present, inserting "abcd" adds "ab".
		if(maxLength == 0 || len < maxLength){
			if(upperCase)
				str = str.toUpperCase();
			if(maxLength > 0 && (len + str.length()) > maxLength){
					super.insertString(offset, str.substring(0, maxLength-len), attr);
			} else
				super.insertString(offset, str, attr);
		}
	}
	@Override
	public void replace(final int offset, final int length, String str, final AttributeSet attr)
	throws BadLocationException{
		int len = getLength();
		if(upperCase && str != null)
			str = str.toUpperCase();
		// The replaced characters free up room: with maxLength 5, a full document replacing 2
		// characters with "xyz" gets "xy".
		if(maxLength > 0 && str != null && (len + str.length()-length) > maxLength){
				super.replace(offset, length, str.substring(0, maxLength-len+length), attr);
		} else
			super.replace(offset, length, str, attr);
	}
}
