/*
 * Describes one Solr server from its element: a lower-cased name, a type parsed from the required
 * type attribute, and properties built from its param children. All parsing happens in the
 * constructor, which throws SolrConfigurationException for a missing or unknown type or for a
 * failed XPath lookup.
 */
package com.elnovio.solr.config;

import com.elnovio.solr.batchload.Utils;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class SolrServerConfig {

  private final String _name;
  private final SolrServerType _solrServerType;

  public enum SolrServerType {HTTP, EMBEDDED, CLOUD}

  public String getName() {
    return _name;
  }

  public SolrServerType getSolrServerType() {
    return _solrServerType;
  }

  public Map<String, String> getProperties() {
    return Collections.unmodifiableMap(_properties);
  }

  public Map<String, String> getWritableProperties() {
    return _properties;
  }
  private final Map<String, String> _properties = new HashMap<>();
  
  public static SolrServerConfig create(Element serverNode, EnvAwareConfigHelper helper) {
    return new SolrServerConfig(serverNode, helper);
  }
  
  /**
   * The helper is built case-insensitive, so param names are lower-cased before grouping.
   */
  public static SolrServerConfig create(Element serverNode, String systemEnv, String configFilePath) {
    return new SolrServerConfig(
        serverNode, 
        new EnvAwareConfigHelper(systemEnv, configFilePath, false));
  }

  private SolrServerConfig(Element serverNode, EnvAwareConfigHelper helper) {
    _name = serverNode.getAttribute(EnvAwareConfigHelper.NAME).toLowerCase(Locale.ROOT);
    // Trimmed and then upper-cased, so ' cloud ' gives CLOUD; any other text, such as 'solr',
    // fails valueOf.
    String serverTypeStr = serverNode.getAttribute(EnvAwareConfigHelper.TYPE).trim();
    if (StringUtils.isNotEmpty(serverTypeStr)) {
      try {
        _solrServerType = SolrServerType.valueOf(serverTypeStr.toUpperCase());
      } catch (IllegalArgumentException ex) {
        String msg = MessageFormat.format("Unsupported server type attribute {0} for solrserver {1} in {2}",
                serverTypeStr, _name, helper.getConfigFilePath());
        throw new SolrConfigurationException(msg, ex);
      }
    } else {
      String msg = MessageFormat.format("Missing server type attribute for solrserver {0} in {1}",
              _name, helper.getConfigFilePath());
      throw new SolrConfigurationException(msg);
    }

    try {
        // Keeps params whose env is blank or equals the system env, warns on duplicates, and for
        // each name takes the element with the greatest env string. With system env dev, values 10
        // at env '' and 30 at env dev yield 30.
        _properties.putAll(helper
            .simpleFinder(Utils.getElements("param", serverNode))
            .toGroupWithFinisher(oe -> oe.get().getAttribute(EnvAwareConfigHelper.VALUE)));
    } catch (XPathExpressionException ex) {
      throw new SolrConfigurationException(ex);
    }
  }
}
