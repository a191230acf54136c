package com.elnovio.solr.db;

import com.elnovio.solr.batchload.DataSource;
import com.elnovio.solr.batchload.SolrBatchLoader;
import com.elnovio.solr.batchload.Utils;
import com.elnovio.solr.util.SolrLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs each named pre-query once at construction and keeps its single result, so later queries can
 * have ${name} tokens replaced by that value.
 */
public class PreQueries {
	
	final private Map<String, String> _preQueryValues;
	
	public PreQueries(SolrBatchLoader loader, Map<String, String> preQueries) throws Exception {
		_preQueryValues = loadPrequeries(loader, preQueries);
	}
	
	/**
	 * Create an in-memory map of values from pre-queries
     * @param loader - the SolrBatchLoader we are using
	 * @param preQueries - the map of names to queries provided by the end-user
	 * @return - a map of substitution names to query results
	 * @throws Exception
	 */
	private Map<String, String> loadPrequeries(SolrBatchLoader loader, Map<String, String> preQueries) throws Exception {
		
		// Grab a connection to the database
		Connection conn;
		// One connection serves all pre-queries and is closed in the finally block whether they
		// succeed or fail.
		final DataSource dataSource = loader.getDataSource();
        try {
            conn = dataSource.getConnection();
        } catch (SQLException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Could not obtain database connection because the following SQL Exceptions were encountered:\n");
            sb.append("  Data source  : " + dataSource.toString() + "\n");
            Utils.getSQLExceptions(e, sb);
            throw new Exception(sb.toString());
        }
		
		// Values are kept by name; a query that returns no rows still stores a null entry under
		// its name.
		Map<String, String> preQueryValues = new HashMap<String, String>();		
		
		Statement stmt = null;
		
		String name = null;
		String query = null;
		
		try {
			for (Map.Entry<String, String> entry : preQueries.entrySet()) {
				name = entry.getKey();
				query = entry.getValue();
				
				// A new statement is made per query, but only the last one is closed in the
				// finally block.
				stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(query);
				int rowCount = 0;
				String value = null;
				while (rs.next()) {
					
					// The check runs on the second row, so a query with exactly one row passes and
					// any more fails the whole load.
					if (rowCount != 0) {
						throw new Exception(String.format(
								"In the preQuery element whose \"name\" attribute has the value \"%s,\" " +
								"the query (%s) results in a table with more than one row.", 
								name, query));
					}
					
					ResultSetMetaData rsmd = rs.getMetaData();
					int columnCount = rsmd.getColumnCount();
					// The column count is checked only once a row exists; an empty result is never
					// checked for column count.
					if (columnCount != 1) {
						throw new Exception(String.format(
								"In the preQuery element whose \"name\" attribute has the value \"%s,\" " +
								"the query (%s) does not result in a table with 1 column.", 
								name, query));
					}
					
					value = rs.getString(1);
					// A SQL NULL is allowed and only warned about; the null is still stored under
					// the name.
					if (value == null) {
						SolrLogger.warn(String.format(
								"In the preQuery element whose \"name\" attribute has the value \"%s,\" " +
								"the query (%s) results in a null value.", 
								name, query));
					}
							
					rowCount++;
				}
				
				preQueryValues.put(name,  value);
			}
		} catch (SQLException e) {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("Could not execute prequery whose \"name\" attribute has the value \"%s\" " +
					"because the following SQL Exceptions were encountered:\n", name));
			sb.append("  Query  : " + query + "\n");
            Utils.getSQLExceptions(e, sb);
            throw new Exception(sb.toString());
		} finally {
			// Close the statement (and associated resources) and connection
		     if (stmt != null) {
		    	 try {
					stmt.close();
				} catch (SQLException e) {
					// Close failures are printed, not thrown, so they do not hide an exception
					// already on its way out.
					e.printStackTrace();
				}
		     }
		     
		     try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return preQueryValues;
		
	}
	
	/**
	 * Substitute values from pre-queries, using the map of substitution names to query results
	 * @param query - the query that may include tokens from pre-queries
	 * @return the modified query, with query results loaded into place
	 */
	public String patchQuery(String query) {
		// Every ${key} occurrence is replaced literally, not as a regex. Map order is not fixed,
		// so a value holding another ${...} token may or may not be replaced further. A stored
		// null value (no row, or SQL NULL) is put in as the text null, which SQL reads as NULL.
		for (String key : _preQueryValues.keySet()) {
			query = query.replace(String.format("${%s}", key), String.valueOf(_preQueryValues.get(key)));
		}
		
		return query;
	}

}
