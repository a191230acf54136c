/*
 * Each override captures the calling thread and its context classloader, installs the classloader
 * given at construction, forwards the call to the wrapped client, and restores the captured loader
 * in a finally block. The swap therefore lasts only for that call on that thread, and it also ends
 * when the delegate throws. The wrapped client and the installed loader are the only state; both
 * are final and set once in the constructor, so nothing changes between calls. Return values and
 * checked exceptions from the delegate pass through unchanged except in close(), which logs and
 * swallows failures; shutdown() just calls close().
 */
package com.elnovio.solr.server;

import com.elnovio.solr.util.SolrLogger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.List;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.beans.DocumentObjectBinder;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.SolrPingResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;

/**
 * A SolrClient that wraps a base SolrClient and delegates out all methods to it.
 * Each of its methods sets the context classloader to the given classloader
 * for the duration of the call and restores the previous one afterwards.
 * 
 * The query() and request() methods also change query requests that use POST
 * into GET requests before delegating them.
 *
 */

@SuppressWarnings("deprecation")
public class DelegatingSolrServer extends SolrClient {
	/**
	 * The wrapped client; every override forwards to it and to nothing else, and it is never
	 * replaced after construction.
	 */
	private final SolrClient _delegate;
	/**
	 * The loader put on the calling thread for the length of each delegated call. The thread's own
	 * loader is captured per call in locals, not kept in a field, so several threads using one
	 * instance do not overwrite each other's saved loader.
	 */
	private final ClassLoader _solrServerCL;
	
	/**
	 * No null checks are made here. A null delegate only fails, with NullPointerException, at the
	 * first forwarded call. A null loader is accepted by setContextClassLoader and means the
	 * system loader during calls.
	 */
	public DelegatingSolrServer(final SolrClient delegate, final ClassLoader solrServerCL) {
		super();
		_delegate = delegate;
		_solrServerCL = solrServerCL;
	}

	@Override
	public UpdateResponse add(Collection<SolrInputDocument> docs) throws SolrServerException, IOException {
        // Thread and loader are read before the try, so the finally block always has the exact
        // loader to put back. Restoring what was found, rather than a fixed value, keeps nested or
        // re-entrant calls correct, since each one puts back its own captured loader.
        final Thread ct = Thread.currentThread(); 
        final ClassLoader currentCL = ct.getContextClassLoader(); 
        try {
        	// This is set inside the try so that, should the call fail, finally still runs and
        	// rewrites the original loader. Every later override repeats this same save, set,
        	// forward, restore sequence.
        	ct.setContextClassLoader(_solrServerCL); 
            return _delegate.add(docs);
        } finally {
        	// Without this restore, the thread would keep resolving classes through the Solr
        	// loader after returning or throwing, which would carry over into unrelated code
        	// running later on a pooled thread.
        	ct.setContextClassLoader(currentCL);
        }
	}

	/**
	 * commitWithinMs is forwarded as given; how zero or negative values are read is left to the
	 * wrapped client and the server.
	 */
	@Override
	public UpdateResponse add(Collection<SolrInputDocument> docs, int commitWithinMs)
			throws SolrServerException, IOException {
		
        final Thread ct = Thread.currentThread(); 
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	return _delegate.add(docs, commitWithinMs);
        } finally {
        	ct.setContextClassLoader(currentCL);
        }
	}

	@Override
	public UpdateResponse add(SolrInputDocument doc) throws SolrServerException, IOException {

        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	return _delegate.add(doc);
        } finally {
        	ct.setContextClassLoader(currentCL);
        }
	}

	@Override
	public UpdateResponse add(SolrInputDocument doc, int commitWithinMs) throws SolrServerException, IOException {
		
        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	return _delegate.add(doc, commitWithinMs);
        } finally {
        	ct.setContextClassLoader(currentCL);
        }
	}

	/**
	 * Bean variants are forwarded too, so the wrapped client converts the bean into a document
	 * while the Solr loader is the context loader.
	 */
	@Override
	public UpdateResponse addBean(Object obj) throws IOException, SolrServerException {
		
        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	return _delegate.addBean(obj);
        } finally {
        	ct.setContextClassLoader(currentCL);
        }
	}

	@Override
	public UpdateResponse addBean(Object obj, int commitWithinMs) throws IOException, SolrServerException {

        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	return _delegate.addBean(obj, commitWithinMs);
        } finally {
        	ct.setContextClassLoader(currentCL);
        }
	}

	@Override
	public UpdateResponse addBeans(Collection<?> beans) throws SolrServerException, IOException {
		
        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	return _delegate.addBeans(beans);
        } finally {
        	ct.setContextClassLoader(currentCL);
        }
	}

	@Override
	public UpdateResponse addBeans(Collection<?> beans, int commitWithinMs)
			throws SolrServerException, IOException {
		
        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	return _delegate.addBeans(beans, commitWithinMs);
        } finally {
        	ct.setContextClassLoader(currentCL);
        }
	}

	/**
	 * Like the add calls, commit runs entirely under the Solr loader. The response object it
	 * returns is created there but is read by the caller afterwards under the caller's own loader.
	 */
	@Override
	public UpdateResponse commit() throws SolrServerException, IOException {

        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	return _delegate.commit();
        } finally {
        	ct.setContextClassLoader(currentCL);
        }
	}

	@Override
	public UpdateResponse commit(boolean waitFlush, boolean waitSearcher) throws SolrServerException, IOException {
		
        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	return _delegate.commit(waitFlush, waitSearcher);
        } finally {
        	ct.setContextClassLoader(currentCL);
        }
	}

	@Override
	public UpdateResponse deleteById(String id) throws SolrServerException, IOException {
		
        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	return _delegate.deleteById(id);
        } finally {
        	ct.setContextClassLoader(currentCL);
        }
	}

	@Override
	public UpdateResponse deleteById(String id, int commitWithinMs) throws SolrServerException, IOException {

        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	return _delegate.deleteById(id, commitWithinMs);
        } finally {
        	ct.setContextClassLoader(currentCL);
        }
	}

	@Override
	public UpdateResponse deleteById(List<String> ids) throws SolrServerException, IOException {
		
        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	return _delegate.deleteById(ids);
        } finally {
        	ct.setContextClassLoader(currentCL);
        }
	}
	
	@Override
	public UpdateResponse deleteById(List<String> ids, int commitWithinMs) throws SolrServerException, IOException {

        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	return _delegate.deleteById(ids, commitWithinMs);
        } finally {
        	ct.setContextClassLoader(currentCL);
        }
		
	}

	@Override
	public UpdateResponse deleteByQuery(String query) throws SolrServerException, IOException {

        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	return _delegate.deleteByQuery(query);
        } finally {
        	ct.setContextClassLoader(currentCL);
        }
	}

	@Override
	public UpdateResponse deleteByQuery(String query, int commitWithinMs) throws SolrServerException, IOException {

        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	return _delegate.deleteByQuery(query, commitWithinMs);
        } finally {
        	ct.setContextClassLoader(currentCL);
        }

	}

	/**
	 * Only fetching the binder happens under the Solr loader; the caller then uses the returned
	 * binder after the restore, under its own context loader.
	 */
	@Override
	public DocumentObjectBinder getBinder() {
		
        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	return _delegate.getBinder();
        } finally {
        	ct.setContextClassLoader(currentCL);
        }
	}

	@Override
	public UpdateResponse optimize() throws SolrServerException, IOException {

        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	return _delegate.optimize();
        } finally {
        	ct.setContextClassLoader(currentCL);
        }

	}

	@Override
	public UpdateResponse optimize(boolean waitFlush, boolean waitSearcher) throws SolrServerException, IOException {

        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	return _delegate.optimize(waitFlush, waitSearcher);
        } finally {
        	ct.setContextClassLoader(currentCL);
        }

	}
	
	/**
	 * maxSegments is forwarded unchanged; any limits on its value are applied by the wrapped
	 * client or server, not here.
	 */
	@Override
	public UpdateResponse optimize(boolean waitFlush, boolean waitSearcher, int maxSegments)
			throws SolrServerException, IOException {

        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	return _delegate.optimize(waitFlush, waitSearcher, maxSegments);
        } finally {
        	ct.setContextClassLoader(currentCL);
        }
	}

	@Override
	public SolrPingResponse ping() throws SolrServerException, IOException {

        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	return _delegate.ping();
        } finally {
        	ct.setContextClassLoader(currentCL);
        }
	}

	/**
	 * This overload forwards straight to the wrapped client's one-argument query, so the
	 * POST-to-GET change made in the next overload and in request() is not applied on this path.
	 */
	@Override
	public QueryResponse query(SolrParams params) throws SolrServerException, IOException {

        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	return _delegate.query(params);
        } finally {
        	ct.setContextClassLoader(currentCL);
        }
	}

	@Override
	public QueryResponse query(SolrParams params, SolrRequest.METHOD method) throws SolrServerException, IOException {
		
        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
    		// method is a local copy, so reassigning it changes only the value forwarded. For
    		// example, a POST call is logged at trace and sent as GET, while a GET call or a null
    		// method goes through unchanged.
    		if (method == SolrRequest.METHOD.POST) {
    			SolrLogger.trace("Query request changed from POST to GET");
    			method = SolrRequest.METHOD.GET;
    		}
        	return _delegate.query(params, method);
        } finally {
        	ct.setContextClassLoader(currentCL);
        }
	}

	@Override
	public NamedList<Object> request(SolrRequest request, String collection) throws SolrServerException, IOException {
        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
            // Only query requests are changed; update and other request types keep POST. Unlike
            // query() above, this calls setMethod on the caller's own request object, so the
            // caller sees GET afterwards, and the request stays GET if it is sent again.
            if ((request instanceof QueryRequest) && (request.getMethod() == SolrRequest.METHOD.POST)) {
            	SolrLogger.trace("Query request changed from POST to GET");
                request.setMethod(SolrRequest.METHOD.GET);
            }
            return _delegate.request(request, collection);
        } finally {
        	ct.setContextClassLoader(currentCL);
        }
	}

	@Override
	public UpdateResponse rollback() throws SolrServerException, IOException {

        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	return _delegate.rollback();
        } finally {
        	ct.setContextClassLoader(currentCL);
        }

	}

	/**
	 * Any Exception thrown while closing the delegate, checked or unchecked, is logged as a
	 * warning and swallowed, so a failed close does not interrupt the caller. Errors still
	 * propagate, and the loader is still restored.
	 */
	@Override
	public void close() throws IOException {

        final Thread ct = Thread.currentThread();
        final ClassLoader currentCL = ct.getContextClassLoader();
        try {
        	ct.setContextClassLoader(_solrServerCL);
        	_delegate.close();
        } catch (final Exception ex) {
        	SolrLogger.warn("Exception while closing SolrClient", ex);
        } finally {
        	ct.setContextClassLoader(currentCL);
        }

	}

	/**
	 * This is deprecated, and should no longer be used.
	 * Just call close() instead.
	 */
	@Deprecated
	public void shutdown() {
		// This calls close() on this wrapper, so the loader swap and the logging of close failures
		// both apply. An IOException, should one arise, is wrapped in UncheckedIOException because
		// this method declares no checked exceptions.
		try {
			close();
		} catch (final IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

}
