/*
 * Holds a username and password and installs them into an HttpClient CredentialsProvider as its
 * only credentials, for any host, port and realm.
 */
package com.elnovio.solr.auth;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;

/**
 * A basic username/password credentials struct intended to be used as a 
 * component of encapsulating credentials. 
 */
public class AuthCredentials
{
  public static AuthCredentials createBasicAuthCredentials(String username, String password)
  {
    return new AuthCredentials(username, password);
  }

  private String _username;
  private String _password;

  public AuthCredentials(String username, String password)
  {
    _username = username;
    _password = password;
  }

  public void applyToCredentialsProvider(CredentialsProvider credentialsProvider)
  {
    if (credentialsProvider == null)
      return;
    
    // Clearing first drops credentials set earlier for other scopes, so only this pair remains; a
    // null provider is ignored without error.
    credentialsProvider.clear();
    credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(_username, _password));
  }
}
