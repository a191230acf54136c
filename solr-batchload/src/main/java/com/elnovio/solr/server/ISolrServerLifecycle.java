package com.elnovio.solr.server;

/**
 * Callback interface for lifecycle management methods on the server types
 */
public interface ISolrServerLifecycle
{
  /**
   * Implementations may treat this as a no-op.
   */
  void shutdown() throws Exception;
}
