package com.elnovio.solr.server;

import com.elnovio.solr.config.SolrServerConfig;
import com.elnovio.solr.util.SolrLogger;
import com.elnovio.solr.util.SolrServerCreationException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.common.util.NamedList;

/**
 * SolrCloud client wrapper.
 * It is configured with the zookeeper hosts (or the deprecated host and port properties)
 * and delegates to a CloudSolrClient that uses the document type as its default collection.
 */

public class GWCloudSolrServer extends SolrClient implements ISolrServerLifecycle
{
    private static final int NUM_RETRIES = 10;

    private final String zkEndPoint;
    private final String docType;

    private volatile CloudSolrClient cloudSolrServer;

    public static SolrClient createServer(SolrServerConfig serverConfig, String docType, IConfigServices configServices,
            SolrCredentialsProvider credentialsProvider) throws SolrServerCreationException
    {
        try
        {
            Map<String, String> configProperties = serverConfig.getProperties();
            // The zkhosts property wins; host and port are read only when it is absent, and the
            // port is appended as host:port only if set.
            String zkHosts = configProperties.get("zkhosts");
            if (zkHosts == null) {
                zkHosts = configProperties.get("host");
                if (zkHosts == null) {
                    throw new SolrServerCreationException("No zookeeper host configuration found for Solr Cloud.  Zkhost property is not set.");
                }
                SolrLogger.info("Using deprecated cloud configuration format.  Use zkhosts property instead of host and port properties.");
                String zkPort = configProperties.get("port");
                if (zkPort != null) {
                    zkHosts += ":" + zkPort;
                }
            }
            SolrLogger.info("Registering Solr Cloud client for document type " + docType + " -> " + zkHosts);
            return new GWCloudSolrServer(zkHosts, docType);
        } catch (MalformedURLException ex)
        {
            throw new SolrServerCreationException("Unable to create SolrServer", ex);
        }
    }

    private void createCloudSolrServer()
            throws MalformedURLException
    {
        // The zookeeper endpoint string is kept so the delegate can be rebuilt after a failed
        // request.
        cloudSolrServer = new CloudSolrClient.Builder().withZkHost(zkEndPoint).build();
        // Requests that name no collection go to the collection named after the document type.
        cloudSolrServer.setDefaultCollection(docType);
    }

    private GWCloudSolrServer(String zkEndPoint, String docType)
            throws MalformedURLException
    {
        this.zkEndPoint = zkEndPoint;
        this.docType = docType;
        createCloudSolrServer();
    }

    @Override
    public NamedList<Object> request(SolrRequest solrRequest, String collection) throws SolrServerException, IOException {
        if (cloudSolrServer == null) {
            throw new IllegalStateException("CloudSolrClient delegate in GWCloudSolrServer not initialized");
        }
        //simple retry policy - if first try fails, shutdown, wait a sec, recreate the server and retry once.  Fail after that.
        NamedList<Object> namedList = null;
        // Although NUM_RETRIES is 10, at most two attempts run: the first failure recreates the
        // delegate and retries, and any later failure rethrows.
        for (int ii = 0; ii < NUM_RETRIES; ii++)
        {
            CloudSolrClient delegate = cloudSolrServer;
            try
            {
                namedList = delegate.request(solrRequest, collection);
            }
            catch (Exception e)
            {
                // Only the first failure gets a fresh CloudSolrClient, so a persistent fault costs
                // one shutdown, a one-second pause and a second attempt before the exception
                // propagates. Of threads that failed on the same delegate, only the first replaces
                // it; the others retry on its replacement.
                if (ii == 0) {
                    synchronized (this) {
                        if (cloudSolrServer == delegate) {
                            cloudSolrServer.close();
                            try
                            {
                                Thread.sleep(1000);
                            } catch (InterruptedException e1)
                            {
                                // Kept for the caller, which sees the cancellation after the retry.
                                Thread.currentThread().interrupt();
                            }
                            // If recreation throws MalformedURLException, cloudSolrServer still
                            // refers to the delegate shut down above.
                            createCloudSolrServer();
                        }
                    }
                    continue;
                }
                throw e;
            }
            // A successful request leaves the loop; namedList is null only if the delegate
            // returned null.
            break;
        }
        return namedList;
    }

    @Override
    public void close() throws IOException {
        shutdown();
    }

    @Override
    public void shutdown() throws IOException {
        // Calling shutdown twice, or calling it before a delegate exists, throws
        // NullPointerException because the field is cleared here.
        cloudSolrServer.close();
        // Clearing the field makes later request calls fail with IllegalStateException instead of
        // using a closed delegate.
        cloudSolrServer = null;
    }
}
