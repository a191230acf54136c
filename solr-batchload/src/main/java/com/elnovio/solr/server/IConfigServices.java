package com.elnovio.solr.server;

import java.net.MalformedURLException;
import java.util.Map;

/**
 * An interface for providing access to server configuration, properties and utility methods to support
 * instantiation of various server types.
 */
public interface IConfigServices
{
  /**
   * Returns a string configuration value by key.
   */
  String getConfigProperty(String key);

  Object getProperty(String key);

  /**
   * The returned Object comes from the implementation; its meaning is not fixed by this interface.
   */
  Object setProperty(String key, Object value);

  /**
   * Creates server url from config file settings plus docType passed in
   * @param serverProperties server info
   * @param docType service name for the url
   * @return the url
   * @throws MalformedURLException if the url cannot be built
   */
  String createServerUrl(Map<String, String> serverProperties, String docType) throws MalformedURLException;

}
