package com.elnovio.solr.server;

import com.elnovio.solr.auth.AuthCredentials;
import com.elnovio.solr.config.SolrServerConfig;
import com.elnovio.solr.util.SolrLogger;
import com.elnovio.solr.util.SolrServerCreationException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.Configurable;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;

/**
 * A Solr client that talks to a single server over HTTP.
 * We use a standard Apache HttpClient instance for communication.
 */
public class SimpleHttpSolrServer extends HttpSolrClient
{
  /**
   * Kept separately because this class owns the HTTP client it was built with and has to release
   * it in close().
   */
  private final CloseableHttpClient _httpClient;

  public static SolrClient createServer(SolrServerConfig serverConfig,
                                        String docType,
                                        IConfigServices configServices,
                                        SolrCredentialsProvider credentialsProvider) throws SolrServerCreationException
  {
    try
    {
      // A malformed server URL built here surfaces as MalformedURLException and is reported as
      // SolrServerCreationException below.
      String serverUrl = configServices.createServerUrl(serverConfig.getProperties(), docType);
      SolrLogger.info("Registering Solr HTTP client for document type " + docType + " -> " + serverUrl);

      // Without a provider, no credentials are passed and the HTTP client is built without
      // authentication.
      AuthCredentials authCredentials = (credentialsProvider != null) ? credentialsProvider.getCredentials() : null;
      CloseableHttpClient httpClient = SolrServerUtil.getHttpClient(serverConfig.getProperties(), authCredentials);

      return new SimpleHttpSolrServer(serverUrl, httpClient);
    }
    catch (MalformedURLException ex)
    {
      throw new SolrServerCreationException("Unable to create SolrServer", ex);
    }
  }



  /**
   * Private so instances come only from createServer, which guarantees the HTTP client is built
   * from the same configuration.
   */
  private SimpleHttpSolrServer(String solrServerUrl, CloseableHttpClient httpClient)
  {
    super(new HttpSolrClient.Builder(solrServerUrl).withHttpClient(httpClient));
    _httpClient = httpClient;
    // HttpSolrClient sets its own timeouts on every request, over the HTTP client's defaults, so
    // the configured ones are handed on to it; -1 means that none is configured.
    RequestConfig requestConfig = ((Configurable) httpClient).getConfig();
    if (requestConfig.getSocketTimeout() >= 0)
      setSoTimeout(requestConfig.getSocketTimeout());
    if (requestConfig.getConnectTimeout() >= 0)
      setConnectionTimeout(requestConfig.getConnectTimeout());
  }



  /**
   * This closes the underlying HttpClient instance.
   */
  @Override
  public void close() throws IOException
  {
    try
    {
      // The finally block makes sure the HTTP client is closed even if closing the Solr client
      // throws.
      super.close();
    }
    finally
    {
      // Guard against a null client; createServer always supplies one, but close() should still
      // tolerate it.
      if (_httpClient != null)
      {
        _httpClient.close();
      }
    }
  }

  /**
   * This closes the underlying HttpClient instance.
   */
  @Deprecated
  public void shutdown()
  {
    try
    {
      // Same contract as close(), with IOException rethrown unchecked to fit the old no-throws
      // signature.
      close();
    }
    catch (IOException ex)
    {
      throw new UncheckedIOException(ex);
    }
  }
}
