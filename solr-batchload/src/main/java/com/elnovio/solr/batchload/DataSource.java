/*
 * Supplies JDBC connections, with methods to validate and log its configuration.
 */
package com.elnovio.solr.batchload;

import java.sql.Connection;

public interface DataSource {
  Connection getConnection() throws Exception;

  void validate() throws Exception;

  void logConfig();
}
