/*
 * Copies or removes table rows one way, from a source broker to a destination broker. Each
 * synchronize method first queries the source (all rows of a table, rows matching an example
 * entity, or rows matching criteria), then passes the results to updateDestination or
 * deleteDestination according to the SyncAction, and returns the number of rows handled. An
 * optional SynchronizerWriteCallback can refuse each row before an update and is notified after
 * each write. The cross-database method instead looks up, for each source row, a matching row of
 * another table through a column mapping and writes that row to the destination.
 */
package com.galrotec.db;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Synchronizes tables in one schema with tables in another.  The
 * Synchronizer copies "one-way" only, ie source to destination.
 */
public class Synchronizer {
	
	private final AbstractBroker source;
	private final AbstractBroker destination;
	
	public Synchronizer(AbstractBroker source, AbstractBroker destination) {
		this.source = source;
		this.destination = destination;
	}
	

    /**
     * Uses the source passed in, not the field, to read the table's metadata, then has the
     * HsqlBroker create a table from it.
     */
    public void createTable(String table, HsqlBroker hb, AbstractBroker source) throws  DatabaseException, SQLException {
        MetaData sourceMd = source.getMetaData(table);
        hb.createTableFromMetaData(sourceMd);
        
    }

    public int synchronizeAll(final String table, final SyncAction action) 
		throws DatabaseException {
    	return synchronizeAll(table,action,null);
    }
	
    public int synchronizeAll(final String table, final SyncAction action, SynchronizerWriteCallback callback) 
		throws DatabaseException {

   	    // Switching on a null action throws NullPointerException; delete ignores the callback.
   	    final Vector<Entity> results = source.queryAll(table);
    	
    	int retCount = 0;
    	switch(action) {
    	case update:
            retCount = updateDestination(results,callback);
    		break;
    	case delete:
    		retCount = deleteDestination(results);
    		break;
    	default:
    		break;
    	}
    	return retCount;
    }
    
    
    public int synchronizeByExample(Entity recordsToAdd, SyncAction action)
    throws DatabaseException{
    	return synchronizeByExample(recordsToAdd,action,null);
    }
    
    
    public int synchronizeByExample(Entity recordsToAdd, SyncAction action, SynchronizerWriteCallback callback)
    throws DatabaseException{
        final Vector<Entity>results = source.queryByExample(recordsToAdd);
        int retCount = 0;
        if (results.size()>0) {
            Entity exampleEntity = null;
            try {
                exampleEntity = destination.newEntity(results.get(0).getTableName());
            } catch (DatabaseException ex) {
            }
        }
        
        // An empty result passes through the switch and returns 0.
        if (results !=null) {
            switch(action) {
            case update:
                retCount = updateDestination(results,callback);
                break;
            case delete:
                retCount = deleteDestination(results);
                break;
            default:
                break;
            }
        }
        return retCount;
    }

    
    public int synchronizeByCriteria(Criteria recordsToAdd, SyncAction action) throws DatabaseException {
    	return synchronizeByCriteria(recordsToAdd,action,null);
    }
    
    
    public int synchronizeByCriteria(Criteria recordsToAdd, SyncAction action, SynchronizerWriteCallback callback) 
    throws DatabaseException {
        // Same dispatch as synchronizeAll, applied to the rows that match the criteria.
        final Vector<Entity> results = source.queryByCriteria(recordsToAdd);
        int retCount = 0;
        switch(action) {
        case update:
            retCount = updateDestination(results,callback);
            break;
        case delete:
            retCount = deleteDestination(results);
            break;
        default:
            break;
    }
    return retCount;
    }
    
    /**
     * Null entries are skipped and not counted. Example: five rows, one null and one refused by
     * the callback, give 3. If updateEntity throws, the loop stops there and rows already written
     * stay written.
     */
    private int updateDestination(Vector<Entity>results, SynchronizerWriteCallback callback) throws DatabaseException {
    	int retCount = 0;
    	for (Entity e : results) {
    		if (e==null) continue;
    		
    		boolean ok = true;
    		if (callback != null)
    			ok = callback.isRecordOk(e);
    		
    		if (ok) {
    			destination.updateEntity(e);
    			if (callback != null)
    				callback.postUpdate(e);
    			retCount++;
    		}
    	}
    	return retCount;
    }

    /**
     * Every entity, null included, is passed to deleteEntity and counted.
     */
    private int deleteDestination(Vector<Entity>results) throws DatabaseException {
    	int retCount = 0;
    	for (Entity e : results) {
    		destination.deleteEntity(e);
    		retCount++;
    	}
    	return retCount;
    }
    
    public int synchronizeByCriteriaFromAnotherDatabase(Criteria sourceCriteria, Criteria compareCriteria, String copyFromTable, String copyToTable, HashMap<String, String> mapping, String index)
    throws DatabaseException{
        int retCount = 0;
        // A table name containing "SOA" in any case takes its metadata from LegacyDataDictionary,
        // split into characters 0-2 and 3-5, so "SOACUS" gives "SOA" and "CUS"; names shorter than
        // six characters throw StringIndexOutOfBoundsException.
        if(copyFromTable.toUpperCase().contains("SOA")){
            LegacyDataDictionary dd = new LegacyDataDictionary(source);
            MetaData md = dd.getMetaData(copyFromTable.substring(0, 3), 1, copyFromTable.substring(3, 6));
            sourceCriteria.setMetadata(md);
        }
        final Vector<Entity> sourceResults = source.queryByCriteria(sourceCriteria);
        Vector<Constraint> constraints = compareCriteria.getConstraints();
        for (Entity e : sourceResults) {
             if (e==null) continue;
             Criteria tempCriteria = null;
             if(copyFromTable.toUpperCase().contains("SOA")){
                 LegacyDataDictionary dd = new LegacyDataDictionary(source);
                 MetaData md = dd.getMetaData(copyFromTable.substring(0, 3), 1, copyFromTable.substring(3, 6));
                 tempCriteria= new JvkCriteria(md);
             }else{
                 tempCriteria = source.newCriteria(copyFromTable);
             }
             tempCriteria.setIndex(index);
             for(Constraint f : constraints){
                 if (f==null) continue;
                 tempCriteria.addConstraint(f);
             }
             if (e!=null) {
                 // The lookup of the target row goes through the source broker; only the final
                 // write reaches the destination.
                 Criteria c = source.newCriteria(copyToTable);
                 Entity tkEntity = source.newEntity(copyToTable);
                 c.setIndex(index);
                 // Match on the mapped columns: source column name -> target column name
                 for (String s : mapping.keySet()) {
                     // Example: mapping {"CUSTNO": "KUNDNR"} with a source value of "  42 " adds
                     // the condition KUNDNR = "42".
                     c.addEqualTo(mapping.get(s), e.getColumnData(s).trim());
                 }
                 tkEntity = source.findByCriteria(c);
                 if(tkEntity!=null){
                     destination.updateEntity(tkEntity);
                 }
                 // Counted even when no matching row was found and nothing was written.
                 retCount++;
             } 
        }         
        return retCount;
    }
	
	public static enum SyncAction {
		update, delete;
	}

}
