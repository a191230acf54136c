/*
 * An SQLException that keeps the text of its query for getQuery; its standard message is left
 * unset.
 */
package com.elnovio.solr.batchload;

import java.sql.SQLException;

public class BatchLoadSQLException extends SQLException {
  private final String query;

  public BatchLoadSQLException(String query) {
    this.query = query;
  }

  public String getQuery() {
    return query;
  }
}
