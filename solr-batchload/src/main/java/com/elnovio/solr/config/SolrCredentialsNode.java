/*
 * Holds a username and password read from an element's attributes, each passed through the
 * Evaluator to resolve parameter references without a blank check. It turns that pair into a
 * credentials provider only when a username is present.
 */
package com.elnovio.solr.config;

import com.elnovio.solr.auth.AuthCredentials;
import com.elnovio.solr.server.SolrCredentialsProvider;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class SolrCredentialsNode {
  
  public static SolrCredentialsNode create(Element element, Evaluator evaluator) {
  
    String username = evaluator.resolveIndependentValue("solrCredentials#username", element.getAttribute("username"));
    String password = evaluator.resolveIndependentValue("solrCredentials#password", element.getAttribute("password"));
  
    return new SolrCredentialsNode(username, password);
  
  }
  
  /*
   * Returns null when no username is configured, meaning no authentication.
   */
  public static SolrCredentialsProvider toCredentialsProvider(SolrCredentialsNode node) {
    
    // Stays null for a null node or for a username that is empty or whitespace only; a blank
    // password alone does not prevent a provider.
    SolrCredentialsProvider provider = null;
    if (node != null && StringUtils.isNotBlank(node.getUsername()) ) {
      provider = () -> {
        return AuthCredentials.createBasicAuthCredentials(node.getUsername(), node.getPassword());
      };
    }
    return provider;
    
  }
  
  private SolrCredentialsNode(String username, String password) {
    this._username = username;
    this._password = password;
  }
  
  private final String _username;
  private final String _password;

  public String getUsername() {
    return _username;
  }

  public String getPassword() {
    return _password;
  }

}
