/*
 * Makes a SolrClient usable wherever the older SolrServer type is expected, by forwarding every
 * overridden call to one client held in a final field. Instances come only from create, which
 * returns null instead of throwing when given no client, so callers must check the result. Each
 * override passes its arguments through unchanged and returns the client's result as it is, and
 * checked exceptions propagate untouched. Closing, through either close or shutdown, closes the
 * wrapped client itself, so no further calls should be made on any holder of that client
 * afterwards.
 */
package com.elnovio.solr.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.StreamingResponseCallback;
import org.apache.solr.client.solrj.beans.DocumentObjectBinder;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.SolrPingResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;

/**
 * This is a bridge class designed to give us access to the new
 * {@link SolrClient} instance using the old {@link SolrServer} API.
 * <p>
 * This is useful when we have a technical need for a {@link SolrClient}
 * instance but the code that we are using it with still expects a {@link SolrServer}
 * instance.
 */
@SuppressWarnings("deprecation")
@Deprecated
public class LegacySolrServer extends SolrServer
{
  /**
   * The only state of the wrapper; it holds the caller's client reference rather than a copy, so
   * closing through this wrapper also closes the client for any other code holding it.
   */
  private final SolrClient _solrClient;

  /**
   * Constructor is private; instances are obtained through {@link #create(SolrClient)}.
   *
   * @param solrClient non-null SolrClient instance
   */
  private LegacySolrServer(SolrClient solrClient)
  {
    // No null check is done here; the constructor relies on create having already rejected a null
    // client.
    _solrClient = solrClient;
  }

  /**
   * Create a new instance.
   *
   * @param solrClient non-null SolrClient instance to wrap
   * @return new SolrServer instance wrapping the given SolrClient instance,
   * null if {@code solrClient} is null
   */
  public static SolrServer create(SolrClient solrClient)
  {
    // For example, create(null) returns null rather than a wrapper that would fail on its first
    // call, so a missing client shows up at the call site that checks the result.
    return (solrClient != null) ? new LegacySolrServer(solrClient) : null;
  }



  /**
   * The add overloads come in pairs, with and without a collection name; the versions without one
   * leave the choice of target collection entirely to the wrapped client.
   */
  @Override
  public UpdateResponse add(String collection, Collection<SolrInputDocument> docs) throws SolrServerException, IOException
  {
    return _solrClient.add(collection, docs);
  }

  @Override
  public UpdateResponse add(Collection<SolrInputDocument> docs) throws SolrServerException, IOException
  {
    return _solrClient.add(docs);
  }

  /**
   * The commitWithinMs value is not checked or adjusted here, so whatever number the caller gives,
   * including zero or a negative value, reaches the client exactly as it was passed.
   */
  @Override
  public UpdateResponse add(String collection, Collection<SolrInputDocument> docs, int commitWithinMs) throws SolrServerException, IOException
  {
    return _solrClient.add(collection, docs, commitWithinMs);
  }

  @Override
  public UpdateResponse add(Collection<SolrInputDocument> docs, int commitWithinMs) throws SolrServerException, IOException
  {
    return _solrClient.add(docs, commitWithinMs);
  }

  @Override
  public UpdateResponse add(String collection, SolrInputDocument doc) throws SolrServerException, IOException
  {
    return _solrClient.add(collection, doc);
  }

  @Override
  public UpdateResponse add(SolrInputDocument doc) throws SolrServerException, IOException
  {
    return _solrClient.add(doc);
  }

  @Override
  public UpdateResponse add(String collection, SolrInputDocument doc, int commitWithinMs) throws SolrServerException, IOException
  {
    return _solrClient.add(collection, doc, commitWithinMs);
  }

  @Override
  public UpdateResponse add(SolrInputDocument doc, int commitWithinMs) throws SolrServerException, IOException
  {
    return _solrClient.add(doc, commitWithinMs);
  }

  /**
   * The iterator is handed over without being read or copied, so it is consumed by the wrapped
   * client and cannot be reused by the caller after this call.
   */
  @Override
  public UpdateResponse add(String collection, Iterator<SolrInputDocument> docIterator) throws SolrServerException, IOException
  {
    return _solrClient.add(collection, docIterator);
  }

  @Override
  public UpdateResponse add(Iterator<SolrInputDocument> docIterator) throws SolrServerException, IOException
  {
    return _solrClient.add(docIterator);
  }



  /**
   * Bean conversion happens in the wrapped client, which uses the same binder that getBinder
   * exposes, so beans added here are converted consistently with that binder.
   */
  @Override
  public UpdateResponse addBean(String collection, Object obj) throws IOException, SolrServerException
  {
    return _solrClient.addBean(collection, obj);
  }

  @Override
  public UpdateResponse addBean(Object obj) throws IOException, SolrServerException
  {
    return _solrClient.addBean(obj);
  }

  @Override
  public UpdateResponse addBean(String collection, Object obj, int commitWithinMs) throws IOException, SolrServerException
  {
    return _solrClient.addBean(collection, obj, commitWithinMs);
  }

  @Override
  public UpdateResponse addBean(Object obj, int commitWithinMs) throws IOException, SolrServerException
  {
    return _solrClient.addBean(obj, commitWithinMs);
  }

  @Override
  public UpdateResponse addBeans(String collection, Collection<?> beans) throws SolrServerException, IOException
  {
    return _solrClient.addBeans(collection, beans);
  }

  @Override
  public UpdateResponse addBeans(Collection<?> beans) throws SolrServerException, IOException
  {
    return _solrClient.addBeans(beans);
  }

  @Override
  public UpdateResponse addBeans(String collection, Collection<?> beans, int commitWithinMs) throws SolrServerException, IOException
  {
    return _solrClient.addBeans(collection, beans, commitWithinMs);
  }

  @Override
  public UpdateResponse addBeans(Collection<?> beans, int commitWithinMs) throws SolrServerException, IOException
  {
    return _solrClient.addBeans(beans, commitWithinMs);
  }

  /**
   * Like the document iterator overloads, the bean iterator is passed straight through and
   * consumed only by the wrapped client.
   */
  @Override
  public UpdateResponse addBeans(String collection, Iterator<?> beanIterator) throws SolrServerException, IOException
  {
    return _solrClient.addBeans(collection, beanIterator);
  }

  @Override
  public UpdateResponse addBeans(Iterator<?> beanIterator) throws SolrServerException, IOException
  {
    return _solrClient.addBeans(beanIterator);
  }



  /**
   * Nothing in this wrapper batches, buffers or reorders calls, so an add followed by a commit
   * reaches the client in exactly the order the caller issued them.
   */
  @Override
  public UpdateResponse commit(String collection) throws SolrServerException, IOException
  {
    return _solrClient.commit(collection);
  }

  @Override
  public UpdateResponse commit() throws SolrServerException, IOException
  {
    return _solrClient.commit();
  }

  @Override
  public UpdateResponse commit(String collection, boolean waitFlush, boolean waitSearcher) throws SolrServerException, IOException
  {
    return _solrClient.commit(collection, waitFlush, waitSearcher);
  }

  @Override
  public UpdateResponse commit(boolean waitFlush, boolean waitSearcher) throws SolrServerException, IOException
  {
    return _solrClient.commit(waitFlush, waitSearcher);
  }

  /**
   * All three flags, including softCommit, are forwarded as given; the shorter overloads rely on
   * the client's own defaults for any flag they do not take.
   */
  @Override
  public UpdateResponse commit(String collection, boolean waitFlush, boolean waitSearcher, boolean softCommit) throws SolrServerException, IOException
  {
    return _solrClient.commit(collection, waitFlush, waitSearcher, softCommit);
  }

  @Override
  public UpdateResponse commit(boolean waitFlush, boolean waitSearcher, boolean softCommit) throws SolrServerException, IOException
  {
    return _solrClient.commit(waitFlush, waitSearcher, softCommit);
  }



  @Override
  public UpdateResponse optimize(String collection) throws SolrServerException, IOException
  {
    return _solrClient.optimize(collection);
  }

  @Override
  public UpdateResponse optimize() throws SolrServerException, IOException
  {
    return _solrClient.optimize();
  }

  @Override
  public UpdateResponse optimize(String collection, boolean waitFlush, boolean waitSearcher) throws SolrServerException, IOException
  {
    return _solrClient.optimize(collection, waitFlush, waitSearcher);
  }

  @Override
  public UpdateResponse optimize(boolean waitFlush, boolean waitSearcher) throws SolrServerException, IOException
  {
    return _solrClient.optimize(waitFlush, waitSearcher);
  }

  /**
   * The maxSegments count is passed on unchanged; this wrapper does not enforce any lower or upper
   * bound on it.
   */
  @Override
  public UpdateResponse optimize(String collection, boolean waitFlush, boolean waitSearcher, int maxSegments) throws SolrServerException, IOException
  {
    return _solrClient.optimize(collection, waitFlush, waitSearcher, maxSegments);
  }

  @Override
  public UpdateResponse optimize(boolean waitFlush, boolean waitSearcher, int maxSegments) throws SolrServerException, IOException
  {
    return _solrClient.optimize(waitFlush, waitSearcher, maxSegments);
  }



  /**
   * Rollback is forwarded like every other update; the wrapper keeps no record of pending adds or
   * deletes, so it has nothing of its own to undo.
   */
  @Override
  public UpdateResponse rollback(String collection) throws SolrServerException, IOException
  {
    return _solrClient.rollback(collection);
  }

  @Override
  public UpdateResponse rollback() throws SolrServerException, IOException
  {
    return _solrClient.rollback();
  }

  /**
   * Single id deletes may carry a collection and a commitWithinMs, forwarded in the same
   * combinations as the add overloads.
   */
  @Override
  public UpdateResponse deleteById(String collection, String id) throws SolrServerException, IOException
  {
    return _solrClient.deleteById(collection, id);
  }

  @Override
  public UpdateResponse deleteById(String id) throws SolrServerException, IOException
  {
    return _solrClient.deleteById(id);
  }

  @Override
  public UpdateResponse deleteById(String collection, String id, int commitWithinMs) throws SolrServerException, IOException
  {
    return _solrClient.deleteById(collection, id, commitWithinMs);
  }

  @Override
  public UpdateResponse deleteById(String id, int commitWithinMs) throws SolrServerException, IOException
  {
    return _solrClient.deleteById(id, commitWithinMs);
  }

  /**
   * The id list is passed without copying, so changing the list during the call would affect what
   * the client sends.
   */
  @Override
  public UpdateResponse deleteById(String collection, List<String> ids) throws SolrServerException, IOException
  {
    return _solrClient.deleteById(collection, ids);
  }

  @Override
  public UpdateResponse deleteById(List<String> ids) throws SolrServerException, IOException
  {
    return _solrClient.deleteById(ids);
  }

  @Override
  public UpdateResponse deleteById(String collection, List<String> ids, int commitWithinMs) throws SolrServerException, IOException
  {
    return _solrClient.deleteById(collection, ids, commitWithinMs);
  }

  @Override
  public UpdateResponse deleteById(List<String> ids, int commitWithinMs) throws SolrServerException, IOException
  {
    return _solrClient.deleteById(ids, commitWithinMs);
  }

  /**
   * The query string is forwarded verbatim; no escaping or validation is done on it before it
   * reaches the client.
   */
  @Override
  public UpdateResponse deleteByQuery(String collection, String query) throws SolrServerException, IOException
  {
    return _solrClient.deleteByQuery(collection, query);
  }

  @Override
  public UpdateResponse deleteByQuery(String query) throws SolrServerException, IOException
  {
    return _solrClient.deleteByQuery(query);
  }

  @Override
  public UpdateResponse deleteByQuery(String collection, String query, int commitWithinMs) throws SolrServerException, IOException
  {
    return _solrClient.deleteByQuery(collection, query, commitWithinMs);
  }

  @Override
  public UpdateResponse deleteByQuery(String query, int commitWithinMs) throws SolrServerException, IOException
  {
    return _solrClient.deleteByQuery(query, commitWithinMs);
  }



  /**
   * Only the no-argument ping is overridden, so it checks whatever default target the wrapped
   * client was built with.
   */
  @Override
  public SolrPingResponse ping() throws SolrServerException, IOException
  {
    return _solrClient.ping();
  }



  @Override
  public QueryResponse query(String collection, SolrParams params) throws SolrServerException, IOException
  {
    return _solrClient.query(collection, params);
  }

  @Override
  public QueryResponse query(SolrParams params) throws SolrServerException, IOException
  {
    return _solrClient.query(params);
  }

  /**
   * The HTTP method choice is forwarded with the query parameters, letting callers pick the
   * request method through the old API.
   */
  @Override
  public QueryResponse query(String collection, SolrParams params, SolrRequest.METHOD method) throws SolrServerException, IOException
  {
    return _solrClient.query(collection, params, method);
  }

  @Override
  public QueryResponse query(SolrParams params, SolrRequest.METHOD method) throws SolrServerException, IOException
  {
    return _solrClient.query(params, method);
  }

  /**
   * The callback is invoked by the wrapped client as documents stream in; this wrapper does not
   * intercept or count them.
   */
  @Override
  public QueryResponse queryAndStreamResponse(String collection, SolrParams params, StreamingResponseCallback callback) throws SolrServerException, IOException
  {
    return _solrClient.queryAndStreamResponse(collection, params, callback);
  }

  @Override
  public QueryResponse queryAndStreamResponse(SolrParams params, StreamingResponseCallback callback) throws SolrServerException, IOException
  {
    return _solrClient.queryAndStreamResponse(params, callback);
  }


  /**
   * Single id lookups return the client's SolrDocument result directly, with no extra handling of
   * the case where the id is not found.
   */
  @Override
  public SolrDocument getById(String collection, String id) throws SolrServerException, IOException
  {
    return _solrClient.getById(collection, id);
  }

  @Override
  public SolrDocument getById(String id) throws SolrServerException, IOException
  {
    return _solrClient.getById(id);
  }

  @Override
  public SolrDocument getById(String collection, String id, SolrParams params) throws SolrServerException, IOException
  {
    return _solrClient.getById(collection, id, params);
  }

  @Override
  public SolrDocument getById(String id, SolrParams params) throws SolrServerException, IOException
  {
    return _solrClient.getById(id, params);
  }

  /**
   * Lookups by a collection of ids return a SolrDocumentList instead, forwarded in the same
   * collection and params combinations as the single id form.
   */
  @Override
  public SolrDocumentList getById(String collection, Collection<String> ids) throws SolrServerException, IOException
  {
    return _solrClient.getById(collection, ids);
  }

  @Override
  public SolrDocumentList getById(Collection<String> ids) throws SolrServerException, IOException
  {
    return _solrClient.getById(ids);
  }

  @Override
  public SolrDocumentList getById(String collection, Collection<String> ids, SolrParams params) throws SolrServerException, IOException
  {
    return _solrClient.getById(collection, ids, params);
  }

  @Override
  public SolrDocumentList getById(Collection<String> ids, SolrParams params) throws SolrServerException, IOException
  {
    return _solrClient.getById(ids, params);
  }



  /**
   * This general request path lets any SolrRequest be sent through the old type while still
   * reaching the same wrapped client as the typed methods.
   */
  @Override
  public NamedList<Object> request(SolrRequest request, String collection) throws SolrServerException, IOException
  {
    return _solrClient.request(request, collection);
  }


  /**
   * Returning the client's binder rather than a new one keeps bean mapping identical for callers
   * using either API.
   */
  @Override
  public DocumentObjectBinder getBinder()
  {
    return _solrClient.getBinder();
  }


  /**
   * Closes the wrapped SolrClient, rethrowing an IOException as an UncheckedIOException.
   */
  @Deprecated
  public void shutdown()
  {
    // Routing through close keeps a single closing path, so an override of close also governs
    // shutdown.
    try
    {
      close();
    }
    catch (IOException ex)
    {
      // The original IOException is kept as the cause, so callers of this no-throws method can
      // still inspect the underlying failure.
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * This method is delegated to the contained SolrClient object.
   */
  @Override
  public void close() throws IOException
  {
    // Closing is delegated directly; calling close more than once relies on how the wrapped client
    // handles repeated closing.
    _solrClient.close();
  }
}
