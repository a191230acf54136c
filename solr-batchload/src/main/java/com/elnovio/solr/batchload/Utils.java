package com.elnovio.solr.batchload;

import com.elnovio.solr.batchload.solrj.DataImportRequest;
import com.elnovio.solr.config.DataSourceNode;
import com.elnovio.solr.config.SolrCredentialsNode;
import com.elnovio.solr.server.SolrServerMgr;
import com.elnovio.solr.util.SolrLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.common.util.NamedList;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Shared settings, config validation and helpers of the batch loader.
 */
public class Utils
{
  public enum GWApp { px, cc, pc, bc, ab }

  public enum SortType { numeric, lexicographic }

  public enum SortFieldArgStyle { traditional, posix }

  /**
   * Separates the comma-terminated keys of a pipeline line from its XML value. XML text cannot
   * hold this character, and it is no regex metacharacter, so callers can split on it.
   */
  public static final String KEY_VALUE_DELIM = "\u0001";

  public static final boolean USE_LEGACY_WINDOWS_SORTER = "Windows 7".equals(System.getProperty("os.name"));

  public static final boolean USE_NON_BLOCKING_STREAM_HANDLER = isWindows();

  public static GWApp validateAppPrefix(String value) throws Exception
  {
    return validateEnum("appPrefix", value, GWApp.class, null);
  }

  /**
   * An absent value is false.
   */
  public static boolean validateBoolean(String name, String value) throws Exception
  {
    if (isEmpty(value))
      value = "false";
    if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
      throw new Exception(String.format("Parameter '%s' has the value '%s'; it must be true or false", name, value));
    logParamValue(name, value);
    return Boolean.parseBoolean(value);
  }

  /**
   * Either "internalSort" or an executable file.
   */
  public static String validateSortExe(String value) throws Exception
  {
    String name = "absolutePathToSortExe";
    if (isEmpty(value))
      throw new Exception(String.format("Parameter '%s' is required", name));
    if (!value.equalsIgnoreCase("internalSort"))
      value = validateExecutable(name, value);
    logParamValue(name, value);
    return value;
  }

  public static SortType validateSortType(String value) throws Exception
  {
    return validateEnum("sortType", value, SortType.class, SortType.lexicographic);
  }

  public static SortFieldArgStyle validateSortFieldArgStyle(String value) throws Exception
  {
    return validateEnum("sortFieldArgStyle", value, SortFieldArgStyle.class, SortFieldArgStyle.posix);
  }

  /**
   * A size as the sort command's -S option takes it: digits, then an optional % or unit letter.
   */
  public static String validateEntitySortMemSize(String value) throws Exception
  {
    String name = "entitySortMemSize";
    if (isEmpty(value))
      value = "1G";
    if (!value.matches("\\d+[%bKMGTPEZY]?"))
      throw new Exception(String.format("Parameter '%s' has the value '%s'; it must be a number with an optional unit such as 512M or 2G", name, value));
    logParamValue(name, value);
    return value;
  }

  public static int validateNumTransformThreads(String value) throws Exception
  {
    String name = "numTransformThreads";
    int result = 0;
    try
    {
      result = isEmpty(value) ? 1 : Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e)
    {
    }
    if (result < 1)
      throw new Exception(String.format("Parameter '%s' has the value '%s'; it must be a positive whole number", name, value));
    logParamValue(name, String.valueOf(result));
    return result;
  }

  /**
   * Creates the folder when it is missing.
   */
  public static String validateWorkDir(String value) throws Exception
  {
    return validateDirectory("absolutePathToWorkDir", value);
  }

  /**
   * An absent value is the system's temporary folder.
   */
  public static String validateAbsolutePathToSortTmpDir(String value) throws Exception
  {
    return validateDirectory("absolutePathToSortTmpDir", isEmpty(value) ? System.getProperty("java.io.tmpdir") : value);
  }

  /**
   * Starts the batch load's own server manager, which is never a production server.
   */
  public static SolrServerMgr validateSolrServerMgr(String solrServerConfigFile, SolrCredentialsNode solrCredentialsNode) throws Exception
  {
    String name = "solrServerConfigFile";
    if (isEmpty(solrServerConfigFile))
      throw new Exception(String.format("Parameter '%s' is required", name));
    File file = new File(solrServerConfigFile);
    if (!file.isFile())
      throw new Exception(String.format("Parameter '%s' names %s, which is not a file", name, file.getAbsolutePath()));
    logParamValue(name, file.getAbsolutePath());
    BatchLoadSolrServerMgr solrServerMgr = new BatchLoadSolrServerMgr(solrCredentialsNode);
    solrServerMgr.start(file, false);
    return solrServerMgr;
  }

  /**
   * The override, when given, replaces the config's dataSource element.
   */
  public static DataSource validateDataSource(SolrBatchLoader loader, DataSourceNode dataSourceNode, DataSource dataSourceOverride) throws Exception
  {
    DataSource dataSource = dataSourceOverride;
    if (dataSource == null)
    {
      if (dataSourceNode == null)
        throw new Exception("The configuration has no dataSource element");
      dataSource = new BatchLoadDataSource(loader, dataSourceNode);
    }
    dataSource.validate();
    dataSource.logConfig();
    return dataSource;
  }

  public static String validatePostprocessorExe(String path) throws Exception
  {
    if (isEmpty(path))
      throw new Exception("The \"path\" attribute is required");
    return validateExecutable("path", path);
  }

  public static void logParamValue(String name, String value)
  {
    SolrLogger.info(String.format("%s: %s", name, value));
  }

  public static Document readConfigFile(String configFile) throws Exception
  {
    logParamValue("configFile", new File(configFile).getAbsolutePath());
    return parseAndValidateXml(new File(configFile));
  }

  public static Document parseAndValidateXml(File file) throws IOException, SAXException
  {
    try (InputStream in = new FileInputStream(file))
    {
      return parseAndValidateXml(file.getPath(), in);
    }
  }

  public static Document parseAndValidateXml(String contentLabel, InputStream inputStream) throws IOException, SAXException
  {
    try
    {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
    }
    catch (ParserConfigurationException e)
    {
      throw new IllegalStateException(e);
    }
    catch (SAXException e)
    {
      throw new SAXException("Could not parse " + contentLabel + ": " + e.getMessage(), e);
    }
  }

  public static Document parseAndValidateXml(String contentLabel, String content) throws IOException, SAXException
  {
    return parseAndValidateXml(contentLabel, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
  }

  public static NodeList getElements(String xpath, Node node) throws XPathExpressionException
  {
    return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODESET);
  }

  /**
   * Runs the entity's full import through Solr's /dataimport handler and returns once it is done;
   * throws when the handler reports no finished import.
   */
  public static void performDataImport(SolrClient solrClient, String entityName) throws Exception
  {
    if (solrClient == null)
      throw new Exception("No Solr server is configured for entity " + entityName);
    DataImportRequest request = new DataImportRequest();
    request.getSolrParams().set("command", "full-import");
    request.getSolrParams().set("entity", entityName);
    request.getSolrParams().set("synchronous", "true");
    // A NamedList from an embedded Solr, a Map over HTTP.
    Object status = request.process(solrClient).getResponse().get("statusMessages");
    Map<?, ?> statusMessages = status instanceof NamedList ? ((NamedList<?>) status).asShallowMap() : (Map<?, ?>) status;
    SolrLogger.info("Solr data import: " + statusMessages);
    if (statusMessages == null || statusMessages.containsKey("Full Import failed"))
      throw new Exception("Solr data import of entity " + entityName + " failed: " + statusMessages);
  }

  public static void getSQLExceptions(SQLException e, StringBuilder sb)
  {
    for (SQLException se = e; se != null; se = se.getNextException())
    {
      sb.append("  State  : ").append(se.getSQLState()).append("\n");
      sb.append("  Message: ").append(se.getMessage()).append("\n");
      sb.append("  Error  : ").append(se.getErrorCode()).append("\n");
    }
  }

  /**
   * The message of the throwable and of each cause that adds to it.
   */
  public static String getThrowableMessage(Throwable t)
  {
    StringBuilder sb = new StringBuilder();
    for (Throwable cause = t; cause != null; cause = cause.getCause())
    {
      String message = cause.getMessage() != null ? cause.getMessage() : cause.toString();
      if (sb.indexOf(message) < 0)
        sb.append(sb.length() > 0 ? ": " : "").append(message);
    }
    return sb.toString();
  }

  public static long getSecsFromStart(Date startTime)
  {
    return (Calendar.getInstance().getTimeInMillis() - startTime.getTime()) / 1000;
  }

  public static String join(List<String> list, String delim)
  {
    return String.join(delim, list);
  }

  public static boolean isWindows()
  {
    return System.getProperty("os.name").startsWith("Windows");
  }

  public static boolean isAIX()
  {
    return System.getProperty("os.name").equals("AIX");
  }

  public static String appendScriptSuffix(String fileBaseName)
  {
    return fileBaseName + (isWindows() ? ".bat" : ".sh");
  }

  /**
   * A variable that the commands after it in the same script, and their children, see.
   */
  public static String buildShellVarDecl(String name, String value)
  {
    return isWindows() ? "set " + name + "=" + value : "export " + name + "=" + value;
  }

  private static boolean isEmpty(String value)
  {
    return value == null || value.trim().isEmpty();
  }

  private static <E extends Enum<E>> E validateEnum(String name, String value, Class<E> type, E defaultValue) throws Exception
  {
    E result = defaultValue;
    if (!isEmpty(value))
    {
      try
      {
        result = Enum.valueOf(type, value.trim());
      }
      catch (IllegalArgumentException e)
      {
        throw new Exception(String.format("Parameter '%s' has the value '%s'; it must be one of %s", name, value, Arrays.toString(type.getEnumConstants())));
      }
    }
    else if (result == null)
    {
      throw new Exception(String.format("Parameter '%s' is required", name));
    }
    logParamValue(name, result.toString());
    return result;
  }

  private static String validateExecutable(String name, String path) throws Exception
  {
    File file = new File(path);
    if (!file.isFile())
      throw new Exception(String.format("'%s' has the value %s, which is not an existing file", name, path));
    if (!file.canExecute())
      throw new Exception(String.format("'%s' has the value %s, which is not executable", name, path));
    return file.getAbsolutePath();
  }

  private static String validateDirectory(String name, String path) throws Exception
  {
    if (isEmpty(path))
      throw new Exception(String.format("Parameter '%s' is required", name));
    File dir = new File(path);
    dir.mkdirs();
    if (!dir.isDirectory() || !dir.canWrite())
      throw new Exception(String.format("Parameter '%s' has the value %s, which is not a writable folder", name, path));
    String result = dir.getCanonicalPath();
    logParamValue(name, result);
    return result;
  }
}
