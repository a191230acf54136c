package com.elnovio.solr.db;

import java.sql.Connection;

/**
 * Annotates JDBC connections with information about the work being done on them. Connections are
 * updated using a call to setContextInfo(), which modifies the JDBC connection to indicate
 * the type of work that is about to be done on that connection.
 * 
 * Subclasses should focus on implementing the setContextInfo() method of their ContextManager. They can read
 * information from the SolrBatchLoader if necessary to augment their context information.
 *
 */
public interface ContextManager {
	
	/**
	 * The default URL is unaltered. Implementations may override this to adjust connection
	 * parameters that are incompatible with the SolrBatchLoader.
	 * @param jdbcUrl
	 * @return the input url or a modified url may be returned
	 */
	default public String adjustJDBCUrl(String jdbcUrl) {
		// Returning the URL unchanged is the default; only implementations that need different
		// connection parameters override this.
		return jdbcUrl;
	}
	
	/**
	 * You may want to pass certain params from your database to identify the jdbcConnection.
	 * You can use any mechanism you want to do it as longs as it can be stored in the jdbcConnection
	 * @param conn
	 * @param threadName
	 */
	public void setContextInfo(Connection conn, String threadName) throws Exception;
}
