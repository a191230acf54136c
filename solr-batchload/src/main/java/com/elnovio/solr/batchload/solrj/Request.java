package com.elnovio.solr.batchload.solrj;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;

/**
 * Abstraction over a request sent to Solr through a client.
 */
public interface Request
{
    /**
     * Sends this request to Solr.
     * @param solrClient the client we're going to send this request through.
     * @return The Solr server's response to this query.
     * @throws SolrServerException if a Solr error occurs.
     */

    QueryResponse process(SolrClient solrClient) throws SolrServerException;
}
