/*
 * Holds a data source's name, driver and URL from a dataSource element; driver and URL pass
 * through the evaluator so they may hold ${name} or ${osenv.NAME} references, while the name is
 * kept as written.
 */
package com.elnovio.solr.config;

import org.w3c.dom.Element;

public class DataSourceNode
{
  private final String _name;
  private final String _driver;
  private final String _url;

  public static DataSourceNode create(Element element, Evaluator evaluator)
  {
    String driver = evaluator.resolveIndependentValue("dataSource#driver", element.getAttribute("driver"));
    String url = evaluator.resolveIndependentValue("dataSource#url", element.getAttribute("url"));
    return new DataSourceNode(element.getAttribute("name"), driver, url);
  }

  private DataSourceNode(String name, String driver, String url) {
    _name = name;
    _driver = driver;
    _url = url;
  }

  public String getName()
  {
    return _name;
  }

  public String getDriver()
  {
    return _driver;
  }

  public String getUrl()
  {
    return _url;
  }
}
