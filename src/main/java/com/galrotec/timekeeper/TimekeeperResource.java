/*
 * Resource bundle whose labels come from database records, rewritten through an optional
 * terminology map as they load, so setTerminology must come before loadLabels for the rewrite to
 * apply. Lookups ignore key case and fall back to the key itself.
 */
package com.galrotec.timekeeper;

import com.galrotec.db.DatabaseBroker;
import com.galrotec.db.Entity;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

public class TimekeeperResource extends ResourceBundle
{
	private Map<String, String> keys = new HashMap<String, String>(0);
	private Map<String, String> terminology;
	
	TimekeeperResource()
	{
	}
	
	protected Object handleGetObject(String key)
	{
		// Keys are stored upper-cased, so any casing finds them.
		String tmp = key.toUpperCase();
		if(keys.containsKey(tmp))
			return keys.get(tmp);
		else
			return key;
	}
	
	public Enumeration<String> getKeys()
	{
		return null;
	}
	
	public void addLabel(String key, String value)
	{
		keys.put(key.toUpperCase(), value);
	}
	
	public void loadLabels(DatabaseBroker dbBroker, String language) throws Exception
	{
		String key;
		String value;
		int nullPos = 0;
		Vector<Entity> records = dbBroker.queryAll(language);
		
		//Process the language file
		for(int i=0; i<records.size(); i++)
		{
			key = records.get(i).getColumnData(1);
			value = records.get(i).getColumnData(2);
			// indexOf(0) finds the first NUL character, and the key keeps only the text before it.
			nullPos = key.indexOf(0);
			if(nullPos != -1)
				key = key.substring(0,nullPos);
			
			//Process any terminology changes
			if(terminology != null)
			{
				for(String termKey: terminology.keySet())
				{
					String termValue = terminology.get(termKey);
					// A value equal to a term, ignoring case, is replaced whole. Otherwise
					// whole-word matches are replaced case-sensitively, each term working on the
					// previous result: Employee→Worker turns "Employee Name" into "Worker Name".
					if(value.equalsIgnoreCase(termKey))
						value = termValue;
					else
						value = value.replaceAll("\\b(" + termKey + ")\\b", termValue);
				}
			}
			
			keys.put(key.toUpperCase(), value);
		}
		
	}

	public Map<String, String> getTerminology()
	{
		return terminology;
	}

	public void setTerminology(Map<String, String> terminology)
	{
		this.terminology = terminology;
	}
}
