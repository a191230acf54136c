package com.elnovio.solr.db;

import com.elnovio.solr.batchload.SolrBatchLoader;

import java.sql.CallableStatement;
import java.sql.Connection;

/**
 * A class that can be instantiated to annotate every JDBC connections used by the SolrBatchLoad. 
 * Annotation is done to help DBAs know which threads are associated with which batch jobs. To do
 * this, we modify the CONTEXT_INFO associated with every connection, just after the connection is
 * created.
 *
 */
public class SQLServerContextManager extends AbstractContextManagerBase {

	public SQLServerContextManager(SolrBatchLoader solrBatchLoader) {
		super(solrBatchLoader);
	}

	public void setContextInfo(Connection conn, String threadName) throws Exception {
		// CONTEXT_INFO holds at most 128 bytes, so the label is converted to VARBINARY(128) first;
		// a longer label is cut to that size by the conversion.
		CallableStatement cs = conn.prepareCall(
				"DECLARE @BinVar varbinary(128); SET @BinVar = CONVERT(VARBINARY(128), ?); SET CONTEXT_INFO @BinVar;"); 
		// Label example: ClaimCenter_SolrBatchLoad_ followed by the thread name; getAppName()
		// throws for an unknown app before anything runs.
		cs.setString(1, getAppName() + "_SolrBatchLoad_" + threadName);
		// The statement is closed only when execute succeeds; an exception here leaves it open.
		cs.execute();
		cs.close();
	}
}
