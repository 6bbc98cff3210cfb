/*
 * Formats and edits a Double in a JFormattedTextField according to a DecimalFormat mask, where a
 * '-' in the mask permits negatives. setFormatMask derives the format, the length limit and the
 * decimal-point position. The private Filter applies each edit to a copy of the text, then
 * validates and reformats it, and stores the result with setValue only if that succeeds. Caret
 * positions are kept as distances from the right end, so they survive commas appearing or
 * vanishing.
 */
package com.galrotec.nomads.util;

import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

public class NumericFieldFormatter
extends JFormattedTextField.AbstractFormatter {

	private DecimalFormat decimalFormat;
	private String formatMask;
	private boolean allowNegative = true;
	/**
	 * Raw mask length including its '-', and the limit for formatted text: with "-#,##0.00" it is
	 * 9, so "-1,234.56" fits and "-12,345.67" is refused on insertion.
	 */
	private int formatLength = 0;
	/**
	 * Counts the point plus the fraction digits from the right, or is 0 without a point:
	 * "#,##0.00" gives 8 - 5 = 3.
	 */
	private int decimalPos = 0;

	public NumericFieldFormatter(final String df) {
		setFormatMask(df);
	}

	public String valueToString(final Object o) throws ParseException {
		double value = 0.0;
		if(o != null && o instanceof Double){
			value = ((Double) o).doubleValue();
		}
		if(!allowNegative){
			value = Math.abs(value);
		}
		return decimalFormat.format(value);
	}

	/**
	 * Empty text gives 0.0; non-numeric text throws NumberFormatException from Double.parseDouble.
	 */
	public Object stringToValue(final String str) throws ParseException {
		double value = 0.0;
		String s1 = str.replaceAll(",", "");								// remove comma
		if(s1.length() > 0){
			value = Double.parseDouble(s1);
		}
		if(!allowNegative){
			value = Math.abs(value);
		}
		return new Double(value);
	}

	private DocumentFilter filter;
	protected DocumentFilter getDocumentFilter() {
		if(filter == null)
			filter = new Filter();
		return filter;
	}

	// Verifies that the user has entered a number
	public double validateInput(final String str) throws NumberFormatException{
		double value;
		String newString;
		String s1 = str.replaceAll(",", "");								// remove comma
		if(s1.length() > 0){
			try{
				value = Double.parseDouble(s1);
				newString = decimalFormat.format(value);
			} catch (NumberFormatException nfe){
				throw nfe;
			}
		} else {
			value = 0.0;
		}
		if(!allowNegative){
			value = Math.abs(value);
		}
		return value;
	}

	public String getFormatMask(){
		return formatMask;
	}
	public void setFormatMask(final String mask){
		allowNegative = (mask.indexOf("-") != -1);
		formatLength = mask.length();
		formatMask = mask.replaceAll("-","");
		decimalFormat = new DecimalFormat(formatMask);
		decimalPos = formatMask.indexOf('.');
		if(decimalPos == -1)
			decimalPos = 0;
		else
			decimalPos = formatMask.length() - decimalPos;
	}

	private class Filter		// number field filter
	extends DocumentFilter {
		public void replace(
				final DocumentFilter.FilterBypass fb, final int offset, int length,
				String string, final AttributeSet attrs)
		throws BadLocationException {
			// Encountering value changes due to:
			//		+ deleting selection
			//		+ inserting/typing character under cursor
			//		+ entering value symbol: -
			//		+ entering decimal symbol: .
			//		+ entering numeric symbol: 0-9

			if(string == null) {
				super.replace(fb, offset, length, string, attrs);
				return;
			}
			JFormattedTextField ftf = getFormattedTextField();
			Document fbd = fb.getDocument();
			int textLength = fbd.getLength();
			String text = fbd.getText(0, textLength);
			int pastDecimal = 0;
			int selStart = textLength - ftf.getSelectionStart();				// get selection data
			int selEnd = textLength - ftf.getSelectionEnd();
			int caretPos = selEnd;

			// Typing among the fraction digits shifts the caret right and the format cuts the
			// extra digit, so the key overwrites: typing 5 before the 4 in "12.34" gives "12.35".
			if(selStart == selEnd && caretPos < decimalPos && !string.equals("-"))
				caretPos += (length-1);		// inserting, shift caretPos, but not if -

			// Typing '.' over a fully selected field yields 0 with the caret just after the point;
			// any other key starts from empty text.
			if(selStart != selEnd && selStart == textLength && selEnd == 0){	// whole field selected
				caretPos = decimalPos;
				if(decimalPos > 0 && string.equals(".")){
					string = "0";
					pastDecimal = 1;
				} else
					text = "";			// clear selection
			}
			if(decimalPos > 0 && caretPos == decimalPos && string.equals(".")){	// at decimal, no more
				ftf.setCaretPosition(textLength-caretPos+1);
				return;
			}

			// perform change
			StringBuffer currentBuffer = new StringBuffer(text);
			// Minus toggles a leading '-' rather than inserting at the caret, and a lone '-' gets
			// a 0 so that it parses.
			if(string.equals("-")){												// insert minus, if allowed
				if(allowNegative){
					if(currentBuffer.length() > 0 && currentBuffer.charAt(0) == '-')
						currentBuffer.delete(0,1);								// remove minus
					else {
						currentBuffer.insert(0,"-");							// add minus
						if(currentBuffer.length() == 1){
							currentBuffer.append("0");							// append value
						}
					}
				}
				string = "";
				length = 0;
			} else {
				currentBuffer.replace(offset, offset+length, string);			// perform change
			}

			// Any exception, such as one from a typed letter, skips setValue, so the edit is
			// dropped and the text stays unchanged.
			try {
				double tempValue = validateInput(currentBuffer.toString());
				String newText = decimalFormat.format(tempValue);
				int newTextLength = newText.length();
				if(newTextLength > formatLength){
					return;
				}
				ftf.setValue(stringToValue(newText));

				// Converts the distance back to an index: with mask "#,##0.00", "999.00" and the
				// caret before the point (distance 3), typing 9 gives "9,999.00" and index 8 - 3 =
				// 5, still before the point.
				int newCaretPos = Math.max(newTextLength-caretPos+pastDecimal,0);
				ftf.setCaretPosition(newCaretPos);
			} catch (Exception e){
			}
		}

		public void insertString(
				final DocumentFilter.FilterBypass fb, final int offset, final String string,
				final AttributeSet attr) throws BadLocationException {
			replace(fb, offset, 0, string, attr);
		}

		public void remove(final DocumentFilter.FilterBypass fb, int offset, final int length)
		throws BadLocationException {
			// Encountering value changes due to:
			//		- removing selection
			//		- removing character at cursor
			//		- removing decimal point

			JFormattedTextField ftf = getFormattedTextField();
			Document fbd = fb.getDocument();
			int textLength = fbd.getLength();
			String text = fbd.getText(0, textLength);
			int selStart = textLength - ftf.getSelectionStart();		// get selection data
			int selEnd = textLength - ftf.getSelectionEnd();
			int caretPos = selEnd;
			// Deleting among the fraction digits steps the caret left: backspace after the 3 in
			// "12.34" gives "12.40" with the caret at 5 - 2 = 3, after the point.
			if(selStart < decimalPos)
				caretPos = selStart + 1;

			if(selStart != selEnd && selStart > decimalPos && selEnd < decimalPos){
				caretPos = decimalPos;
			}
			// Deleting the point removes the digit to its left instead, so "12.34" becomes "1.34".
			if(text.substring(offset,offset+length).equals("."))
				offset--;												// adjust selection, include numeric

			StringBuffer currentBuffer = new StringBuffer(text);
			currentBuffer.replace(offset, offset + length, "");			// perform change

			try {
				double tempValue = validateInput(currentBuffer.toString());
				String newText = decimalFormat.format(tempValue);
				int newTextLength = newText.length();
				ftf.setValue(stringToValue(newText));

				int newCaretPos = Math.max(newTextLength-caretPos,0);
				ftf.setCaretPosition(newCaretPos);
			} catch (Exception e){
			}
		}
	}
}
