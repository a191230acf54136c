/*
 * Builds Solr server settings from XML DOM elements. The static load reads a server element's
 * name, type, host/port and param children, then passes each request child to RequestConfig.load
 * and indexes the result under every path it declares. RequestConfig resolves its named
 * sub-servers against a master map shared by the whole load, and parses inline server elements
 * recursively when the map lacks them. Public getters return unmodifiable views, while package
 * code can still write properties through getWritableProperties. DocumentConfig pairs a document
 * id and server name with an array copy of its type list.
 */
package com.elnovio.solr.server;

import com.elnovio.solr.batchload.Utils;
import com.elnovio.solr.util.SolrLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A bean for tracking solr server configuration information,
 * used for runtime materialization of solr servers.
 */
public class SolrServerConfig
{
  /**
   * Type names in the XML are matched to these constants after upper-casing, so "cloud" selects
   * CLOUD.
   */
  public static enum SolrServerType { HTTP, EMBEDDED, CLOUD }

  private String _name;
  private SolrServerType _solrServerType;

  public String getName() { return _name; }

  public SolrServerType getSolrServerType() { return _solrServerType; }

  public Map<String, String> getProperties() { return Collections.unmodifiableMap(_properties); }

  public RequestConfig getRequestConfig(String path) { return _requestMap.get(path); }

  public List<RequestConfig> getRequestConfigs() { return Collections.unmodifiableList(_requestConfigs); }

  public Map<String, SolrServerConfig.RequestConfig> getRequestConfigMap() { return Collections.unmodifiableMap(_requestMap); }

  ////// for internal load use only

  Map<String, String> getWritableProperties() { return _properties; }

  /**
   * Keys are lower-cased parameter names; the host and port attributes are stored here too.
   */
  private final Map<String, String> _properties;
  private final List<RequestConfig> _requestConfigs;
  /**
   * Indexes the entries of _requestConfigs by each of their request paths.
   */
  private final Map<String, RequestConfig> _requestMap;

  public SolrServerConfig()
  {
    _properties = new HashMap<String, String>();
    _requestConfigs = new ArrayList<RequestConfig>();
    _requestMap = new HashMap<String, RequestConfig>();
  }

  static SolrServerConfig load(Element serverNode, Map<String, SolrServerConfig> masterServerMap)
    throws XPathExpressionException
  {
    SolrServerConfig config = new SolrServerConfig();
    // DOM getAttribute gives an empty string when the attribute is absent, so trim never sees
    // null; " Main " is stored as "main".
    config._name = serverNode.getAttribute("name").trim().toLowerCase();

    String serverTypeStr = serverNode.getAttribute("type").trim();
    if (serverTypeStr != null && serverTypeStr.length() > 0)
    {
      // valueOf throws IllegalArgumentException for a name outside the enum, which ends the load
      // of this server.
      config._solrServerType = SolrServerType.valueOf(serverTypeStr.toUpperCase());
    }

    // A host attribute forces HTTP whatever the type attribute says, and port is stored even when
    // absent, as an empty string.
    String hostAttrStr = serverNode.getAttribute("host").trim();
    if (hostAttrStr != null && hostAttrStr.length() > 0)
    {
      config._properties.put("host", hostAttrStr);
      config._properties.put("port", serverNode.getAttribute("port").trim());
      config._solrServerType = SolrServerType.HTTP;
    }
    else
    {
      // With neither type nor host the problem is only logged, and the config is returned with a
      // null type.
      if (config._solrServerType == null)
      {
        SolrLogger.error("Must specify either server type or host/port for inline http configuration");
      }
    }

    // Params are read after the attributes, so a param named "host" or "port" replaces the
    // attribute value, and a repeated name keeps its last value.
    NodeList nodeList = Utils.getElements("param", serverNode);
    for (int i = 0; i < nodeList.getLength(); i++)
    {
      Element elem = (Element) nodeList.item(i);
      config._properties.put(elem.getAttribute("name").trim().toLowerCase(), elem.getAttribute("value").trim());
    }

    nodeList = Utils.getElements("request", serverNode);
    for (int i = 0; i < nodeList.getLength(); i++)
    {
      // The server name is passed only to label error messages about this request.
      RequestConfig requestConfig = RequestConfig.load((Element) nodeList.item(i), config.getName(), masterServerMap);
      config._requestConfigs.add(requestConfig);
      for (String requestPath : requestConfig.getRequestPaths())
      {
        // When two requests list the same path the map keeps the later one, while _requestConfigs
        // keeps both.
        config._requestMap.put(requestPath, requestConfig);
      }
    }
    return config;
  }

  public static class RequestConfig
  {
    private final List<String> _requestPaths;
    private final Map<String, SolrServerConfig> _subServers;
    private final Map<String, String> _properties;
    private String _handlerType;

    public RequestConfig()
    {
      _requestPaths = new ArrayList<String>();
      _subServers = new HashMap<String, SolrServerConfig>();
      _properties = new HashMap<String, String>();
    }

    public List<String> getRequestPaths() { return Collections.unmodifiableList(_requestPaths); }

    public Map<String, SolrServerConfig> getSubServers() { return Collections.unmodifiableMap(_subServers); }

    public Map<String, String> getProperties() { return Collections.unmodifiableMap(_properties); }

    public String getHandlerType() { return _handlerType; }

    static RequestConfig load(Element requestNode, String owner, Map<String, SolrServerConfig> masterServerMap)
      throws XPathExpressionException
    {
      RequestConfig requestConfig = new RequestConfig();
      // The handler is an empty string when the attribute is missing.
      requestConfig._handlerType = requestNode.getAttribute("handler").trim();
      NodeList pathNodeList = Utils.getElements("path", requestNode);
      for (int i = 0; i < pathNodeList.getLength(); i++)
      {
        Element pathNode = (Element) pathNodeList.item(i);
        // Each path element carries its path in the "type" attribute; blank ones are logged and
        // left out.
        String pathStr = pathNode.getAttribute("type").trim();
        if (pathStr.length() > 0)
        {
          requestConfig._requestPaths.add(pathStr);
        }
        else
        {
          SolrLogger.error("empty request path for " + owner);
        }
      }

      NodeList serverRefNodeList = Utils.getElements("solrserverref", requestNode);
      for (int i = 0; i < serverRefNodeList.getLength(); i++)
      {
        Element serverRefNode = (Element) serverRefNodeList.item(i);
        String serverRefName = serverRefNode.getAttribute("name").trim();
        if (serverRefName != null && serverRefName.length() > 0)
        {
          // An unknown name stores a null value under that name rather than being skipped.
          SolrServerConfig subServerConfig = masterServerMap.get(serverRefName);
          requestConfig._subServers.put(serverRefName, subServerConfig);
        }
        else
        {
          SolrLogger.error("solrserverref[name] cannot be empty in server " + owner);
        }
      }

      NodeList serverNodeList = Utils.getElements("solrserver", requestNode);
      for (int i = 0; i < serverNodeList.getLength(); i++)
      {
        Element subServerNode = (Element) serverNodeList.item(i);
        String subServerName = subServerNode.getAttribute("name").trim();
        if (subServerName != null && subServerName.length() > 0)
        {
          // A server already in the master map wins, so the inline element's own body is not read
          // in that case.
          SolrServerConfig subServerConfig = masterServerMap.get(subServerName);
          if (subServerConfig == null)
          {
            // An inline server not in the master map is loaded against the same map, so a
            // solrserverref inside it is looked up like one at this level.
            subServerConfig = SolrServerConfig.load(subServerNode, masterServerMap);
          }
          requestConfig._subServers.put(subServerName, subServerConfig);
        }
        else
        {
          SolrLogger.error("solrserver[name] cannot be empty in server " + owner);
        }
      }

      NodeList nodeList = Utils.getElements("param", requestNode);
      for (int i = 0; i < nodeList.getLength(); i++)
      {
        Element elem = (Element) nodeList.item(i);
        // Same rule as server params: names lower-cased, the last duplicate wins.
        requestConfig._properties.put(elem.getAttribute("name").trim().toLowerCase(), elem.getAttribute("value").trim());
      }

      return requestConfig;
    }
  }

  public static class DocumentConfig
  {
    private final String _documentId;
    private final String[] _documentTypes;
    private final String _serverName;

    public DocumentConfig(String documentId, String serverName, List<String> documentTypes)
    {
      _documentId = documentId;
      _serverName = serverName;
      // The list is copied into a new array, so later changes to the caller's list do not reach
      // this config.
      _documentTypes = documentTypes.toArray(new String[documentTypes.size()]);
    }

    public String getDocumentId() { return _documentId; }

    public String[] getDocumentTypes() { return _documentTypes; }

    public String getServerName() { return _serverName; }
  }
}
