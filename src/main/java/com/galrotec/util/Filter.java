package com.galrotec.util;

import com.galrotec.db.AbstractBroker;
import com.galrotec.db.Criteria;
import com.galrotec.db.DatabaseBroker;
import com.galrotec.db.Entity;
import com.galrotec.db.JvkCriteria;
import com.galrotec.db.LegacyDataDictionary;
import com.galrotec.db.MetaData;

import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.Vector;

public class Filter
{
    private DatabaseBroker broker;
    public Filter(DatabaseBroker broker)
    {
        this.broker = broker;
    }
    /**
     * Uses the KPRIMARY index for both the target criteria and the filter query.
     */
    public Criteria loadSyncConstraintsFromHTFilter(String table, String companyKey, String moduleCode, String moduleReference, String filterName) throws FileNotFoundException, Exception
    {
        return loadSyncConstraintsFromHTFilter(table, companyKey, moduleCode, moduleReference, filterName, "KPRIMARY");
    }    
   /**
     * Returns true if all values specified in the filter match the values in the equivalent fields of the entity.
     * This is a one-way check. Does not compare from the entity back to the filter.
     *
     * @param   table name
     * @param   companyKey for this client
     * @param   moduleCode for the application we are running
     * @param   moduleReference module reference the filter belongs to
     * @param   filterName Name of the filter you want to load
     * @param   entityToCheck Entity to compare the filter with
     *
     * @return  true if the entity matches the filter
     * @throws  FileNotFoundException
     * @throws  Exception
     */
    public boolean isMatchingFilter(String table, String companyKey, String moduleCode, String moduleReference, String filterName, Entity entityToCheck) throws FileNotFoundException, Exception
    {
        // Stays true when the filter query returns no rows.
        boolean retval = true;
        Criteria c = loadSyncConstraintsFromHTFilter(table, companyKey, moduleCode, moduleReference, filterName);
        Vector<Entity> results = broker.queryByCriteria(c);
        MetaData mdToCheck = entityToCheck.getMetaData();
        for(Entity e : results)
        {
            MetaData md = e.getMetaData();
            Hashtable columns = md.getColumnNames();
            // Only columns present in both entities are compared. One mismatch against any
            // returned row makes the result false.
            for(int i = 0;i < mdToCheck.getColumnCount();i++)
            {
                String columnToCheck = mdToCheck.getColumnName(i);
                if(columns.containsKey(columnToCheck))
                    if(!e.getColumnData(columnToCheck).equals(entityToCheck.getColumnData(columnToCheck)))
                        retval = false;
                if(!retval)
                    break;
            }
            if(!retval)
                break;
        }
        return retval;
    }
    /**
     * Builds criteria on the given table from the matching HT_Filter rows. Each row adds one
     * condition.
     */
    protected Criteria loadSyncConstraintsFromHTFilter(String table, String companyKey, String moduleCode, String moduleReference, String filterName, String indexName) throws Exception, FileNotFoundException
    {
        AbstractBroker jvkBroker = broker.getCurrentBroker();
        Criteria retval = null;
        if(!table.contains("SOA"))
            retval = jvkBroker.newCriteria(table);
        else
        {
            LegacyDataDictionary dd = new LegacyDataDictionary(broker.getCurrentBroker());
            // Table names containing SOA are split by position, so they need at least six
            // characters. "SOA001" gives "SOA" and "001".
            MetaData tempMd = dd.getMetaData(table.substring(0, 3), 1, table.subSequence(3, 6).toString());
            retval = new JvkCriteria(tempMd);
        }
        retval.setIndex(indexName);
        
        // Without a direct broker, the filter rows are read through the remote broker. The
        // returned criteria was still built from the current broker.
        if(broker.getDirectBroker()==null){
            jvkBroker = broker.getRemoteBroker();
        }
        
        // HT_Filter is read from MAS_SYSTEM. The previous database is kept so it can be set back
        // after the rows are read.
        String existingDb = jvkBroker.getDatabase();
        jvkBroker.setDatabase("MAS_SYSTEM");
        // The database is set back however the rows end: an unknown operator or a range without
        // its comma throws, and so may the query.
        try {
        Criteria filterCriteria = jvkBroker.newCriteria("HT_Filter");
        filterCriteria.addEqualTo("Module", moduleCode);
        filterCriteria.addEqualTo("CompanyKey", companyKey);
        filterCriteria.addEqualTo("ModuleReference",moduleReference);
        // For SOA tables the filter rows are stored under the first three characters only.
        if(table.contains("SOA"))
            table = table.substring(0, 3);
        filterCriteria.addEqualTo("Table", table);
        filterCriteria.addEqualTo("FilterName", filterName);
        filterCriteria.setIndex(indexName);
        Vector<Entity> results = jvkBroker.queryByCriteria(filterCriteria);
        for(Entity e : results)
        {
            String compareType = e.getColumnData("Operator");
            String negate = e.getColumnData("Negate");
            String column = e.getColumnData("Column");
            String data = e.getColumnData("Value");
            // Any Negate value other than "Y", including empty, leaves the condition unnegated.
            boolean negative = negate.compareTo("Y") == 0 ? true : false;
            
            // Operator A adds nothing to the criteria.
            if(compareType.compareTo("A") == 0)
            {
                // Parameter
            }
            else if(compareType.compareTo("B") == 0)
                retval.addBeginsWith(column, data, negative);
            else if(compareType.compareTo("C") == 0)
                retval.addContains(column, data, negative);
            else if(compareType.compareTo("E") == 0)
                retval.addEndsWith(column, data, negative);
            else if(compareType.compareTo("L") == 0)
                retval.addLessThan(column, data, negative);
            else if(compareType.compareTo("G") == 0)
                retval.addGreaterThan(column, data, negative);
            else if(compareType.compareTo("Q") == 0)
                retval.addEqualTo(column, data, negative);
            else if(compareType.compareTo("R") == 0)
            {
                // Value must hold both bounds separated by a comma. "10,20" gives the range 10 to
                // 20.
                String[] data1 = data.split(",");
                retval.addRange(column, data1[0], data1[1], negative);
            }
            else
                throw new Exception("Unknown comparison type.");
        }
        } finally {
        jvkBroker.setDatabase(existingDb);
        }
        return retval;
    }
}
