/*
 * Adapts PostgreSQL connections for the batch loader. It rewrites a JDBC URL with no user
 * parameter so that the user defaults to the database name, and it labels each connection with a
 * per-thread application name. To do this, adjustJDBCUrl drops the "jdbc:" prefix, parses the rest
 * as a URI, checks the query for a user parameter and appends one built from the path.
 * Non-PostgreSQL or unparseable URLs come back unchanged.
 */
package com.elnovio.solr.db;

import com.elnovio.solr.batchload.SolrBatchLoader;
import com.elnovio.solr.util.SolrLogger;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;

import org.apache.commons.lang3.StringUtils;

public class PostgreSQLContextManager extends AbstractContextManagerBase {
  private static final String JDBC_PREFIX = "jdbc:";
  private static final String URL_PREFIX = JDBC_PREFIX + "postgresql://";

  public PostgreSQLContextManager(SolrBatchLoader solrBatchLoader) {
    super(solrBatchLoader);
  }

  @Override
  public String adjustJDBCUrl(String jdbcUrl) {
    String result = jdbcUrl;
    if (jdbcUrl.startsWith(URL_PREFIX)) {
      try {
        URI uri = new URI(jdbcUrl.substring(JDBC_PREFIX.length()));
        if (!isUserDefined(uri.getQuery())) {
          String dbName = extractDBName(uri.getPath());
          // Default the user to the database name; start a query string if there is none yet
          result = jdbcUrl + (uri.getQuery() == null ? "?" : "&") + "user=" + dbName;
          SolrLogger.trace("Added user to jdbcUrl: {}", result);
        }
      } catch (URISyntaxException e) {
        SolrLogger.trace("Unable to parse jdbcUrl: {}", jdbcUrl, e);
      }
    }
    return result;
  }

  private boolean isUserDefined(String paramStr) {
    if (StringUtils.isNotEmpty(paramStr)) {
      String[] parts = paramStr.split("&");
      for (String param : parts) {
        // Only an exact "user=" prefix counts, so "username=x" or "USER=x" does not stop the
        // default from being added.
        if (param.startsWith("user=")) {
          return true;
        }
      }
    }
    return false;
  }

  private String extractDBName(String path) {
    if (StringUtils.isEmpty(path)) {
      return "";
    }
    // Only one leading slash is stripped. An empty path yields an empty name, which appends
    // "user=".
    return path.charAt(0) == '/' ? path.substring(1) : path;
  }

  @Override
  public void setContextInfo(Connection conn, String threadName) throws Exception {
    // Dynamically set ApplicationName for Postgres
    String clientID = getAppName() + "-SolrBatchLoad-" + threadName;
    // Including the thread name gives each worker's connection a distinct ApplicationName.
    conn.setClientInfo("ApplicationName", clientID);
  }
}
