/*
 * Tags each DB2 connection with the application name and calling thread so the loader's sessions
 * can be identified on the server.
 */
package com.elnovio.solr.db;

import com.elnovio.solr.batchload.SolrBatchLoader;

import java.sql.Connection;

public class DB2ContextManager extends AbstractContextManagerBase {
    public DB2ContextManager(final SolrBatchLoader solrBatchLoader) {
        super(solrBatchLoader);
    }

    public void setContextInfo(final Connection conn, final String threadName) throws Exception {
        // Failures from setClientInfo propagate to the caller rather than being swallowed.
        conn.setClientInfo("ClientAccountingInformation", getAppName() + "_SolrBatchLoader");
        conn.setClientInfo("ClientUser", threadName);
    }

}
