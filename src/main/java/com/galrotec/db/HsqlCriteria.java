package com.galrotec.db;

/**
 * Class mainly used by HsqlApi to abstract Criteria magic. Outside methods and APIs can use criteria. Currently no HSQL Criteria specific 
 * functionality has been implemented. Criteria parameters are currently sufficiently parsable in Criteria.class and the Critera class's direct
 * relationship with metadata is very useful.  Therefore most of the vanilla Criteria code places the tablename before the column name 
 * (that is not done here). 
 * 
 *
 */
public class HsqlCriteria extends Criteria {


	/**
	 * Main constructor. 
	 * 
	 * @param md MetaData object to associate with this criteria. 
	 */
	public HsqlCriteria(MetaData md) {
		// Hands the metadata straight to Criteria; this class adds no state or behaviour of its
		// own.
		super(md);	
	}		
	

}
