/*
 * Parses dates with a SimpleDateFormat pattern and moves any parsed year below 100 into a century:
 * years 0–29 become 2000–2029 and 30–99 become 1930–1999.
 */
package com.galrotec.nomads.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NDateFormat extends SimpleDateFormat{
	public NDateFormat(final String format){
		super(format);
	}
	public Date parse(final String text, final ParsePosition pos) {
		Date temp = super.parse(text, pos);
		if(temp != null){
			@SuppressWarnings("deprecation")
			int yr = temp.getYear()+1900;
			if(yr < 100)
				temp.setYear(yr < 30 ? yr + 100 : yr);
		}
		return temp;
	}
}
