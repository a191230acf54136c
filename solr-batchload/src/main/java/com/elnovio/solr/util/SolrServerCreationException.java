/*
 * Reports a failure to create a Solr server as a SolrServerException subtype, so handlers for that
 * type also catch it.
 */
package com.elnovio.solr.util;

import org.apache.solr.client.solrj.SolrServerException;

public class SolrServerCreationException extends SolrServerException {

	public SolrServerCreationException(String message, Throwable rootCause) {
			super(message, rootCause);
	}

	public SolrServerCreationException(String message) {
			super(message);
	}

	public SolrServerCreationException(Throwable rootCause) {
			super(rootCause);
	}
}
