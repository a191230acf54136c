package com.elnovio.solr.server;

import com.elnovio.solr.auth.AuthCredentials;

/**
 * A call-back interface to provide credentials to authenticate against the Solr server.
 */
public interface SolrCredentialsProvider
{
  /**
   * @return authentication credentials
   */
  public AuthCredentials getCredentials();
}
