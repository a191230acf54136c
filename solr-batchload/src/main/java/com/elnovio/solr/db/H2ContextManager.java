/*
 * Context manager for H2 that leaves connections unchanged, so H2 sessions carry no application or
 * thread labels.
 */
package com.elnovio.solr.db;

import com.elnovio.solr.batchload.SolrBatchLoader;

import java.sql.Connection;

public class H2ContextManager extends AbstractContextManagerBase {
    public H2ContextManager(final SolrBatchLoader solrBatchLoader) {
        super(solrBatchLoader);
    }

    public void setContextInfo(final Connection conn, final String threadName) throws Exception {
        //noop
    }
}
