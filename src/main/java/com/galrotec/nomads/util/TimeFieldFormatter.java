/*
 * Edits a duration held as a Double number of minutes in a JFormattedTextField. A mask containing
 * ':' shows the value as hours:minutes, and any other mask as decimal hours; a '-' in the mask
 * permits negatives. valueToString and stringToValue convert between minutes and text, and
 * validateInput checks typed text, including the 59-minute limit. The private Filter applies each
 * edit to a copy, reformats it, and stores it with setValue only if it validates and fits the mask
 * length. Caret positions are kept as distances from the right end of the text.
 */
package com.galrotec.nomads.util;

import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

public class TimeFieldFormatter
extends JFormattedTextField.AbstractFormatter {

	private DecimalFormat decimalFormat;
	private String formatMask;
	private boolean allowNegative = true;
	/**
	 * Set when the mask contains ':'; the ':' is replaced by '.' for the DecimalFormat, and the
	 * fraction digits then hold minutes rather than a fraction of an hour.
	 */
	private boolean isClock = false;
	private int formatLength = 0;
	private int decimalPos = 0;

	public TimeFieldFormatter(final String format) {
		setFormatMask(format);
	}

	public String valueToString(final Object val) throws ParseException {
		double value = 0.0;
		if(val != null && val instanceof Double){
			value = ((Double) val).doubleValue();
		}
		if(!allowNegative){
			value = Math.abs(value);
		}
		// Clock masks turn minutes into hours plus minutes written as hundredths, so 125 gives
		// 2.05, shown as "2:05"; other masks show decimal hours, so 90 gives 1.5.
		if(isClock){
			double sign = Math.signum(value);
			double min = Math.abs(value) % 60;
			double hrs = (Math.abs(value) - min) / 60.0;
			value = sign * (hrs + min/100.0);
		} else
			value /= 60.0;
		String sValue = decimalFormat.format(value);
		if(isClock)
			sValue = sValue.replace('.',':');
		return sValue;
	}

	public Object stringToValue(String string) throws ParseException {
		double value = 0.0;
		string = string.replaceAll(",","").replaceAll(":", ".");		// remove commas and replace : with .
		if(string.length() > 0)
			value = Double.parseDouble(string);
		if(!allowNegative)
			value = Math.abs(value);
		string = Double.toString(Math.abs(value))+"0";					// ensure two digits after the decimal point
		// Minutes are read as the first two digits after the point, so "2:5" means 2.50 and gives
		// 170, not 125; other masks turn hours into rounded minutes, so "1.50" gives 90.
		if(isClock){
			int p = string.indexOf('.');								// get decimal point
			// Hours and minutes of the magnitude, then the sign: "-2:05" gives -125
			value = (value < 0 ? -1 : 1) * (Double.parseDouble(string.substring(0,p)) * 60 + Double.parseDouble(string.substring(p+1,p+3)));
		} else
			value = Math.round(value*60.0);
		return new Double(value);
	}

	private DocumentFilter filter;
	protected DocumentFilter getDocumentFilter() {
		if(filter == null)
			filter = new Filter();
		return filter;
	}

	public double validateInput(String proposedValue) throws NumberFormatException{
		// Verifies that the user has entered a number
		double newValue;
		String newString;
		proposedValue = proposedValue.replaceAll(",", "").replace(":", ".");
		// Extra minute digits are cut, not rounded: "1:234" is read as 1.23.
		int tempPos = proposedValue.indexOf('.');
		if(isClock && tempPos > 0 && proposedValue.length()-tempPos > 2)				// only 2 digits after decimal point
			proposedValue = proposedValue.substring(0,tempPos+3);
		if(proposedValue.length() > 0){
			try {
				newValue = Double.parseDouble(proposedValue);
				newString = decimalFormat.format(newValue);
				// The check reads the formatted fraction, so with mask "0:00" a single typed digit
				// counts as tens: "1:7" formats as "1.70" and is refused.
				tempPos = newString.indexOf('.');
				if(isClock && Integer.parseInt(newString.substring(tempPos+1)) > 59)	// minutes must be <= 59
					throw new NumberFormatException();
			} catch (NumberFormatException nfe){
				throw nfe;
			}
		} else {
			newValue = 0.0;
		}
		if(!allowNegative){
			newValue = Math.abs(newValue);
		}
		return newValue;
	}

	public String getFormatMask(){
		return formatMask;
	}
	public void setFormatMask(String format){
		isClock = (format.indexOf(":") != -1);
		allowNegative = (format.indexOf("-") != -1);
		formatLength = format.length();
		formatMask = format.replaceAll("-","").replaceAll(":", ".");	// remove minus (negative flag) and : (clock notation)
		decimalFormat = new DecimalFormat(formatMask);
		// Distance of the point from the right, point included: "-#0:00" becomes "#0.00", giving 5
		// - 2 = 3.
		decimalPos = formatMask.indexOf(".");
		if(decimalPos == -1)
			decimalPos = 0;
		else
			decimalPos = formatMask.length() - decimalPos;
	}

	private class Filter
	extends DocumentFilter {
		public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String string, AttributeSet attrs)
		throws BadLocationException {
			if(string == null) {
				super.replace(fb, offset, length, string, attrs);
				return;
			}
			JFormattedTextField ftf = getFormattedTextField();
			Document fbd = fb.getDocument();
			int textLength = fbd.getLength();
			String text = fbd.getText(0, textLength);
			int pastDecimal = 0;
			int selStart = textLength - ftf.getSelectionStart();
			int selEnd = textLength - ftf.getSelectionEnd();
			int caretPos = selEnd;

			// Inserting among the minute or fraction digits shifts the caret right, and the format
			// drops the extra digit, so the key overwrites.
			if(selStart == selEnd && caretPos < decimalPos)
				caretPos += (length-1);		// inserting, shift caretPos
			if(selStart != selEnd && selStart == textLength && selEnd == 0){	// whole field selected
				caretPos = decimalPos;
				if(decimalPos > 0 && (string.equals(".") || (isClock && string.equals(":")))){	// add leading 0
					string = "0";
					pastDecimal = 1;
				} else
					text = "";		// clear selection, value will be replaced below
			}
			if(decimalPos > 0 && caretPos == decimalPos && 
					(string.equals(".") || (isClock && string.equals(":")))){	// at decimal, no more
				ftf.setCaretPosition(textLength-caretPos+1);
				return;
			}

			StringBuffer currentBuffer = new StringBuffer(text);
			// Minus toggles a leading '-' rather than inserting at the caret; without
			// allowNegative it changes nothing.
			if(string.equals("-")){												// insert minus, if allowed
				if(allowNegative){
					if(currentBuffer.length() > 0 && currentBuffer.charAt(0) == '-')
						currentBuffer.delete(0,1);								// remove minus
					else
						currentBuffer.insert(0,"-");							// add minus
				}
				string = "";
				length = 0;				// no replacement
			} else {
				currentBuffer.replace(offset, offset + length, string);			// perform replacement
			}

			try {
				// A failed parse, minutes over 59 or any other exception skips setValue, leaving
				// the text unchanged.
				double tempValue = validateInput(currentBuffer.toString());
				String newText = decimalFormat.format(tempValue);
				if(isClock)
					newText = newText.replace('.',':');
				int newTextLength = newText.length();
				if(newTextLength > formatLength)				// violate maximum length
					return;
				// With negatives allowed, one mask position is kept for the sign: for "-#0:00"
				// (length 6), "-12:30" fits but "123:30" is refused.
				if(allowNegative && newText.indexOf('-') == -1 && newTextLength >= formatLength)
					return;
				ftf.setValue(stringToValue(newText));

				// Converts the distance from the end back to an index in the reformatted text.
				int newCaretPos = Math.max(newTextLength-caretPos+pastDecimal,0);
				ftf.setCaretPosition(newCaretPos);
			} catch (Exception e){
			}
		}

		public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr)
		throws BadLocationException {
			replace(fb, offset, 0, string, attr);
		}

		public void remove(DocumentFilter.FilterBypass fb, int offset, int length)
		throws BadLocationException {
			JFormattedTextField ftf = getFormattedTextField();
			Document fbd = fb.getDocument();
			int textLength = fbd.getLength();
			String text = fbd.getText(0, textLength);
			// Inside the fraction the caret steps left one place, and a selection that spans the
			// point puts the caret just before it.
			int selStart = textLength - ftf.getSelectionStart();
			int selEnd = textLength - ftf.getSelectionEnd();
			int caretPos = selEnd;
			if(selStart < decimalPos)
				caretPos = selStart+1;
			if(selStart != selEnd && selStart > decimalPos && selEnd < decimalPos)
				caretPos = decimalPos;
			// Deleting the point or colon removes the digit to its left instead: deleting the
			// colon in "2:05" leaves ":05", which is shown as "0:05".
			if(text.substring(offset,offset+length).equals("."))
				offset--;						// include numeric
			if(text.substring(offset,offset+length).equals(":"))
				offset--;						// include numeric

			StringBuffer currentBuffer = new StringBuffer(text);
			currentBuffer.replace(offset, offset + length, "");

			try {
				double tempValue = validateInput(currentBuffer.toString());
				String newText = decimalFormat.format(tempValue);
				if(isClock)
					newText = newText.replace('.',':');
				int newTextLength = newText.length();
				ftf.setValue(stringToValue(newText));

				int newCaretPos = Math.max(newTextLength-caretPos,0);
				ftf.setCaretPosition(newCaretPos);
			} catch (Exception e){
			}
		}
	}
}
