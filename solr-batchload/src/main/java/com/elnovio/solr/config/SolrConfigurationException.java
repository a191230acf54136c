/*
 * Unchecked error for invalid Solr configuration; as a subclass of IllegalArgumentException, it is
 * also caught by handlers for that type.
 */
package com.elnovio.solr.config;

public class SolrConfigurationException extends IllegalArgumentException {

  public SolrConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }

  public SolrConfigurationException(String message) {
    super(message);
  }

  public SolrConfigurationException(Throwable cause) {
    super(cause);
  }
}
