package com.elnovio.solr.config;

import org.w3c.dom.Element;

public class PropertyFileNode {
  /**
   * Both attributes are kept raw: the path is resolved by BatchLoadConfig once the properties it
   * may reference are known.
   */
  public static PropertyFileNode create(Element element) {
    // Missing attributes come back from getAttribute as empty strings, so neither field is null.
    return new PropertyFileNode(element.getAttribute("name"), element.getAttribute("path"));
  }

  private PropertyFileNode(String name, String path) {
    this._name = name;
    this._path = path;
  }

  private final String _name;
  private final String _path;

  public String getName() {
    return _name;
  }

  public String getPath() {
    return _path;
  }
}
