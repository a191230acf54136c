package com.elnovio.solr.db;

import com.elnovio.solr.batchload.SolrBatchLoader;

/**
 * This class implements the 'factory design pattern' to create instances of different types of ContextManagers
 * based on the driver used during this solr batch load
 *
 */
public class ContextManagerFactory {

    /**
     * Matching is exact and case-sensitive on the driver class name; any other driver, including a
     * subclass or alias, throws. A null driver throws NullPointerException.
     */
    public static ContextManager newInstance(SolrBatchLoader solrBatchLoader, String driver) throws Exception {
        if (driver.equals("oracle.jdbc.OracleDriver"))
            return new OracleContextManager(solrBatchLoader);
        else if (driver.equals("com.microsoft.sqlserver.jdbc.SQLServerDriver"))
            return new SQLServerContextManager(solrBatchLoader);
        else if (driver.equals("org.h2.Driver"))
            return new H2ContextManager(solrBatchLoader);
        else if (driver.equals("org.postgresql.Driver"))
            return new PostgreSQLContextManager(solrBatchLoader);
        else if (driver.equals("com.ibm.db2.jcc.DB2Driver"))
            return new DB2ContextManager(solrBatchLoader);
        else
            throw new Exception("SolrBatchLoad encountered unsupported driver type: " + driver);
    }

}
