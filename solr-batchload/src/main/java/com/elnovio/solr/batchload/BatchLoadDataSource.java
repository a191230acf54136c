/*
 * Provides JDBC connections for the batch load, built either from a DataSourceNode or from an
 * explicit name, driver and URL. A ContextManager chosen by the driver name rewrites the URL once
 * at construction and tags each new connection with the calling thread's name. validate checks
 * only that the driver class loads. getConnection turns any SQLException into a single Exception
 * whose message names this data source and lists the collected SQL errors.
 */
package com.elnovio.solr.batchload;

import com.elnovio.solr.config.DataSourceNode;
import com.elnovio.solr.db.ContextManager;
import com.elnovio.solr.db.ContextManagerFactory;
import com.elnovio.solr.util.SolrLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Data source class for batchload
 */
public class BatchLoadDataSource implements DataSource
{
  private final ContextManager _contextManager; 
  private final String _name;
  private final String _driver;
  private final String _url;

  /**
   * Constructor
   * 
   * @param dataSourceNode a DataSourceNode instance
   * @throws Exception
   */
  BatchLoadDataSource(SolrBatchLoader loader, DataSourceNode dataSourceNode) throws Exception
  {
    this(loader, dataSourceNode.getName(), dataSourceNode.getDriver(), dataSourceNode.getUrl());
  }

  /**
   * Constructor
   * 
   * @param name the data source name
   * @param driver the JDBC driver class name
   * @param url the JDBC url
   * @throws Exception
   */
  public BatchLoadDataSource(SolrBatchLoader loader, String name, String driver, String url) throws Exception
  {
    _name = name;
    _driver = driver;
    _contextManager = ContextManagerFactory.newInstance(loader, driver);
    // The stored URL is the adjusted one, so getUrl, logConfig and toString all show the rewritten
    // form, not the configured text.
    _url = _contextManager.adjustJDBCUrl(url);
  }

  @Override
  public Connection getConnection() throws Exception 
  {
    Connection conn = null;

    try
    {
      conn = DriverManager.getConnection(getUrl());
      
      // Connections opened on different pipeline threads therefore carry different context names.
      _contextManager.setContextInfo(conn, Thread.currentThread().getName());
      
      return conn;
    }
    catch (SQLException e)
    {
      StringBuilder sb = new StringBuilder();

      sb.append("Could not obtain database connection because the following SQL Exceptions were encountered:\n");
      sb.append("  Data source  : " + toString() + "\n");

      Utils.getSQLExceptions(e, sb);

      // conn is non-null here only when the connection opened but setContextInfo failed; closing
      // it keeps the half-initialised connection from leaking.
      if (conn != null) // Close the connection because initialization failed
      {
        try
        {
          conn.close();
        }
        catch (SQLException ex)
        {
          SolrLogger.warn("Problem closing connection after failed initialization.", e);
        }
      }

      // The thrown Exception carries only this text, with no cause attached.
      throw new Exception(sb.toString());
    }
  }

  @Override
  public void logConfig()
  {
    SolrLogger.debug(String.format("Data source name: %s", _name));
    SolrLogger.debug(String.format("Data source driver: %s", _driver));
    SolrLogger.debug(String.format("Data source url: %s", _url));
  }

  @Override
  public void validate() throws Exception
  {
    try
    {
      // Loading the class is the whole check; a missing driver becomes an Exception naming the
      // class.
      Class.forName(_driver);
    }
    catch (ClassNotFoundException e)
    {
      throw new Exception(String.format("Could not find database driver class: %s", _driver));
    }
  }

  @Override
  public String toString()
  {
    return String.format("<dataSource name=\"%s\" driver=\"%s\" url=\"%s\"/>", _name, _driver, _url);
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
