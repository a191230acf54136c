package com.elnovio.solr.batchload.solrj;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.params.ModifiableSolrParams;

/**
 * Indicate to Solr we need to run a data import.
 */
public class DataImportRequest implements Request
{
    //
    // Private Instance Data
    //
    private final ModifiableSolrParams modifiableSolrParams;

    {
        // Instance initializer: every request targets the /dataimport handler through the "qt"
        // parameter.
        this.modifiableSolrParams = new ModifiableSolrParams();
        this.modifiableSolrParams.set("qt", "/dataimport");
    }

    /**
     * Get the query parameters for this request.
     *
     * @return A {@link ModifiableSolrParams} instance containing the query parameters for this request.
     */
    public ModifiableSolrParams getSolrParams()
    {
        return this.modifiableSolrParams;
    }

    @Override
    public QueryResponse process(SolrClient solrClient) throws SolrServerException
    {
        try {
            return solrClient.query(this.modifiableSolrParams);
        } catch (IOException ex) {
            // IOException is wrapped unchecked because the interface declares only
            // SolrServerException.
            throw new UncheckedIOException(ex);
        }
    }
}
