/*
 * Solr server manager whose credentials come from a SolrCredentialsNode, converted once at
 * construction and handed back unchanged by each getCredentialsProvider call.
 */
package com.elnovio.solr.batchload;

import com.elnovio.solr.config.SolrCredentialsNode;
import com.elnovio.solr.server.SolrCredentialsProvider;
import com.elnovio.solr.server.SolrServerMgr;

public class BatchLoadSolrServerMgr extends SolrServerMgr
{
  private final SolrCredentialsProvider _credentialsProvider;

  BatchLoadSolrServerMgr(SolrCredentialsNode node)
  {
    _credentialsProvider = SolrCredentialsNode.toCredentialsProvider(node);
  }

  @Override
  protected SolrCredentialsProvider getCredentialsProvider()
  {
    return _credentialsProvider;
  }
}
