/*
 * Builds Apache HttpClient instances for Solr requests from two string property maps, where a
 * request-level value overrides a global one. getHttpClient reads the timeouts into a
 * RequestConfig and sizes a pooling connection manager. It takes a credentials provider either
 * from an AuthCredentials object or from username and password properties. When a provider exists,
 * a PreemptiveAuth interceptor with a basic scheme is put first in the request chain. Every
 * setting is read through getPropertyValue, so keys are matched exactly, values are trimmed and
 * blank values count as absent.
 */
package com.elnovio.solr.server;

import com.elnovio.solr.auth.AuthCredentials;
import com.elnovio.solr.util.SolrLogger;

import java.util.Map;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.solr.client.solrj.impl.PreemptiveAuth;

public class SolrServerUtil
{
    /**
     * Overload with no global defaults, so every setting comes from requestProperties alone;
     * getPropertyValue skips the null global map.
     */
    public static CloseableHttpClient getHttpClient(Map<String, String> requestProperties, AuthCredentials authCredentials)
    {
        return getHttpClient(requestProperties, null, authCredentials);
    }

    /**
     * The pool's limits come from maxtotalconnections and defaultmaxtotalconnectionsperhost. An
     * absent key or an unparsable number keeps the pool's built-in default, and a bad value is
     * only logged.
     */
    private static HttpClientConnectionManager initConnectionManager(Map<String, String> requestProperties, Map<String, String> globalProperties)
    {
        PoolingHttpClientConnectionManager poolingClientConnectionManager = new PoolingHttpClientConnectionManager();
        String maxConnections = getPropertyValue("maxtotalconnections", requestProperties, globalProperties);
        if (maxConnections != null)
        {
            try
            {
                poolingClientConnectionManager.setMaxTotal(Integer.parseInt(maxConnections));
            }
            catch (NumberFormatException ex)
            {
                SolrLogger.error("Invalid number format for max total connections : " + maxConnections);
            }
        }

        String maxConnectionsPerHost = getPropertyValue("defaultmaxtotalconnectionsperhost", requestProperties, globalProperties);
        if (maxConnectionsPerHost != null)
        {
            try
            {
                // The per-host setting becomes the default limit per route, so it caps connections
                // to each route rather than to the whole pool.
                poolingClientConnectionManager.setDefaultMaxPerRoute(Integer.parseInt(maxConnectionsPerHost));
            }
            catch (NumberFormatException ex)
            {
                SolrLogger.error("Invalid number format for max connections per host : " + maxConnectionsPerHost);
            }
        }

        return poolingClientConnectionManager;
    }

    public static CloseableHttpClient getHttpClient(Map<String, String> requestProperties, Map<String, String> globalProperties,
        AuthCredentials authCredentials)
    {
        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();

        // Both timeouts are parsed as int milliseconds, as RequestConfig expects. For example, a
        // readtimeout of " 30000 " is trimmed and sets a 30 second socket timeout, while "30s" is
        // logged and ignored.
        String connectionTimeout = getPropertyValue("connectiontimeout", requestProperties, globalProperties);
        if (connectionTimeout != null)
        {
            try
            {
                requestConfigBuilder.setConnectTimeout(Integer.parseInt(connectionTimeout));
            }
            catch (NumberFormatException ex)
            {
                SolrLogger.error("Invalid number format for connection timeout : " + connectionTimeout);
            }
        }

        String readTimeout = getPropertyValue("readtimeout", requestProperties, globalProperties);
        if (readTimeout != null)
        {
            try
            {
                requestConfigBuilder.setSocketTimeout(Integer.parseInt(readTimeout));
            }
            catch (NumberFormatException ex)
            {
                SolrLogger.error("Invalid number format for http read timeout : " + readTimeout);
            }
        }

        // An explicit AuthCredentials object wins over the username and password properties; the
        // property route may return null, which means no authentication.
        CredentialsProvider credentialsProvider = (authCredentials != null) ? createCredentialsProvider(authCredentials) :
                createCredentialsProvider(requestProperties, globalProperties);

        // useSystemProperties also lets standard JVM networking properties, such as proxy
        // settings, shape the client.
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create()
            .setConnectionManager(initConnectionManager(requestProperties, globalProperties))
            .setDefaultRequestConfig(requestConfigBuilder.build())
            .setDefaultCredentialsProvider(credentialsProvider)
            .useSystemProperties();

        // The preemptive interceptor is added only when some credentials provider was built, so
        // clients without credentials get no extra interceptor.
        if (credentialsProvider != null)
        {
            httpClientBuilder.addInterceptorFirst(new PreemptiveAuth(new BasicScheme()));
        }

        return httpClientBuilder.build();
    }

    /**
     * A fresh provider is handed to the credentials object, which fills it itself.
     */
    public static CredentialsProvider createCredentialsProvider(AuthCredentials authCredentials)
    {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        authCredentials.applyToCredentialsProvider(credentialsProvider);
        return credentialsProvider;
    }

    /**
     * Yields null unless a non-blank username is found. A missing password is passed on as null.
     * The credentials are bound to AuthScope.ANY, so they apply to every host and realm.
     */
    public static CredentialsProvider createCredentialsProvider(Map<String, String> requestProperties, Map<String, String> globalProperties)
    {
        String username = getPropertyValue("username", requestProperties, globalProperties);
        String password = getPropertyValue("password", requestProperties, globalProperties);

        CredentialsProvider credentialsProvider = null;

        if (username != null && username.length() > 0)
        {
            credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
        }

        return credentialsProvider;
    }

    /**
     * The request map must not be null, but the global map may be. A global value is used only
     * when the request map holds no value for the key. A request value of "  " therefore becomes
     * null after trimming instead of falling back: request {readtimeout="  "} with global
     * {readtimeout="5000"} returns null.
     */
    public static String getPropertyValue(String propertyName, Map<String, String> properties, Map<String, String> globalProperties)
    {
        String value = properties.get(propertyName);
        if (value == null && globalProperties != null)
        {
            value = globalProperties.get(propertyName);
        }

        if (value != null)
        {
            value = value.trim();
            if (value.length() == 0)
            {
                value = null;
            }
        }

        return value;
    }
}
