/*
 * Builds a batch-load configuration from a parsed XML document: parameters, property files,
 * credentials, pre-queries, a data source, an entity element and the mvField, transformer and
 * postprocessor elements. Parameters come first, with appPrefix read before the rest, because its
 * environment is handed to the helper before any env-filtered finder runs. Property files are then
 * loaded one at a time, each path resolved against the parameters known so far, and the whole set
 * is re-evaluated after every file. The final Evaluator is stored and used by the node factories
 * so their attributes can hold ${name} and ${osenv.NAME} references. Inside the evaluator, a
 * depth-first walk over a dependency graph orders resolvable parameters so each is substituted
 * after the values it uses.
 */
package com.elnovio.solr.config;

import com.elnovio.solr.util.SolrLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BatchLoadConfig
{
  /**
   * Colours for the depth-first walk in processEntry: a key with no entry is unvisited, GRAY is on
   * the current path, BLACK is resolvable, and RED depends, directly or through other keys, on a
   * name with no value. WHITE itself is never stored.
   */
  private enum State {WHITE,GRAY,RED,BLACK}

  /**
   * Matches a whole property-file line: group 1 is a name starting with a letter or underscore,
   * then letters, digits, dots or underscores; group 2 is everything after the '=' and the spaces
   * around it. For example "db.host = localhost" gives "db.host" and "localhost".
   */
  private final Pattern PROP_ASSIGN_PATTERN = Pattern.compile("((?:\\p{Alpha}|_)(?:\\p{Alnum}|\\.|_)*)\\p{Space}*=\\p{Space}*(.*)");
  private final Pattern PROP_NAME_PATTERN = Pattern.compile("((?:\\p{Alpha}|_)(?:\\p{Alnum}|\\.|_)*)");
  private final Pattern PROP_REF_REPLACE_PATTERN = Pattern.compile("\\$\\{((?:\\p{Alpha}|_)(?:\\p{Alnum}|\\.|_)*)\\}");
  /**
   * The replace pattern only finds non-empty names and drives substitution; this one makes the
   * name optional, so ${} is also found, with a null group 1, and can be rejected in
   * computeDependentProperties.
   */
  private final Pattern PROP_REF_VALIDATE_PATTERN = Pattern.compile("\\$\\{((?:\\p{Alpha}|_)(?:\\p{Alnum}|\\.|_)*)?\\}");

  /**
   * Prefix for process-environment references: ${osenv.PATH} reads the PATH variable instead of a
   * parameter.
   */
  private static final String OSENV = "osenv";
  private static final String OSENV_DOT = OSENV + ".";
  private final String _configFilePath;
  /**
   * Assigned once parameters and property files are evaluated; read by getParameterValue and, at
   * call time, by the node-factory lambdas in loadConfig.
   */
  private Evaluator _resolvedProperties;
  private SolrCredentialsNode _solrCredentialsNode;
  private final Map<String, String> _preQueries = new HashMap<>();
  private DataSourceNode _dataSourceNode;
  private Element _entityElem;
  private final List<Element> _mvFieldElements = new ArrayList<>();
  private final List<TransformerNode> _transformerNodes = new ArrayList<>();
  private final List<PostProcessorNode> _postProcessorNodes = new ArrayList<>();

  public BatchLoadConfig(String configName)
  {
    _configFilePath = configName;
  }

  public static BatchLoadConfig create(String configName, Document document)
  {
    return create(new BatchLoadConfig(configName), document);
  }

  public static BatchLoadConfig create(BatchLoadConfig configObj, Document document)
  {
    return configObj.loadConfig(document);
  }


  /**
   * Any failure, including circular or missing references raised by the evaluator, is wrapped in
   * an IllegalArgumentException.
   */
  private BatchLoadConfig loadConfig(Document document)
  {
    try
    {
      EnvAwareConfigHelper helper = new EnvAwareConfigHelper(_configFilePath, true);
      Element docElem = document.getDocumentElement();
      NodeList globalParams = docElem.getElementsByTagName("param");
      Map<String, String> configProperties = new HashMap<>();

      // Extract the appPrefix param first.
      configProperties.putAll(helper.finder(globalParams).withFilter(helper.matchAppCodePredicate("appPrefix"))
        .withDuplicateWarnings().toGroupWithFinisher(oe -> oe.get().getAttribute("value")));

      // Configure the env variable
      validateAppCodeAndConfigureEnv(helper, configProperties.get("appPrefix"));

      // Pick up the rest of the parameters that have valid names.
      configProperties.putAll(helper.finder(globalParams)
          .withFilter(helper.matchParametersExceptAppcodePredicate("appPrefix")).withFilter(helper.validateParameterName(PROP_NAME_PATTERN))
          .withDuplicateWarnings().toGroupWithFinisher(oe -> oe.get().getAttribute("value")));

      // Retrieve the  propertyFiles elements and order them for load
      Collection<PropertyFileNode> propertyFiles = helper.finder(docElem.getElementsByTagName("propertyFile"))
          .withEnvFilter().withDuplicateWarnings().toOrderedGroupWithFinisher(oe -> PropertyFileNode.create(oe.get())).values();

      // Evaluates the parameters alone first so the first property file path can refer to them.
      Evaluator evaluator = evaluateProperties(configProperties);
      for (PropertyFileNode node : propertyFiles)
      {
        String resolvedPath = evaluator.resolveIndependentValue(node.getName(), node.getPath());
        Map<String, String> props = loadProperties(resolvedPath);
        for (Map.Entry<String, String> entry : props.entrySet())
        {
          // putIfAbsent keeps the first definition: an XML param or an earlier file wins over a
          // later file, and the clash is only logged.
          if (configProperties.putIfAbsent(entry.getKey(), entry.getValue()) != null)
          {
            SolrLogger.warn("{}: Property {} is already defined.", resolvedPath, entry.getKey());
          }
        }
        // A fresh evaluator is built from the merged map after each file, so the next file's path
        // can use names this file defined.
        evaluator = evaluateProperties(configProperties);
      }

      // Must be assigned before the factories below run, since their lambdas read this field
      // rather than the local evaluator.
      _resolvedProperties = evaluator;
      _solrCredentialsNode = helper.finder(docElem.getElementsByTagName("solrCredentials")).withEnvFilter().withDuplicateElementErrors()
          .reduceWithFinisher(e -> SolrCredentialsNode.create(e, _resolvedProperties));

      _preQueries.putAll(helper.simpleFinder(docElem.getElementsByTagName("preQuery")).toGroupWithFinisher(oe -> oe.get().getAttribute("query")));
      _dataSourceNode = helper.finder(docElem.getElementsByTagName("dataSource")).withEnvFilter().withDuplicateElementErrors()
          .reduceWithFinisher(e -> DataSourceNode.create(e, _resolvedProperties));
      // Only the first entity element is kept; getSingleElement returns null when there is none.
      _entityElem = this.getSingleElement(docElem.getElementsByTagName("entity"));
      _mvFieldElements.addAll(helper.simpleFinder(docElem.getElementsByTagName("mvField")).toList());
      _transformerNodes.addAll(helper.simpleFinder(docElem.getElementsByTagName("transformer")).toListWithFinisher(e -> TransformerNode.create(e, _resolvedProperties)));
      _postProcessorNodes.addAll(helper.simpleFinder(docElem.getElementsByTagName("postprocessor")).toListWithFinisher(e -> PostProcessorNode.create(e, _resolvedProperties)));

      return this;
    }
    catch (Exception ex)
    {
      throw new IllegalArgumentException("Illegal batchload configuration", ex);
    }
  }

  /**
   * process builds the dependency graph and colours every key, throwing IllegalStateException on a
   * cycle; resolve then substitutes references in dependency order. The order matters because
   * resolve reads the list that process fills.
   */
  private Evaluator evaluateProperties(Map<String, String> configProperties)
  {
    EvaluatorImpl evaluator = new EvaluatorImpl(configProperties);
    evaluator.process();
    evaluator.resolve();
    return evaluator;
  }

  private Element getSingleElement(NodeList nodeList)
  {
    return nodeList.getLength() > 0 ? (Element) nodeList.item(0) : null;
  }

  /**
   * A missing appPrefix is only logged, so loading continues without configuring the helper's
   * environment.
   */
  private void validateAppCodeAndConfigureEnv(EnvAwareConfigHelper helper, String appCode)
  {
    if (appCode != null)
    {
      String systemEnv = this.getEnv(appCode);
      helper.configureEnv(systemEnv);
    }
    else
    {
      SolrLogger.error("Parameter '{}' is required but not found in {}", "appPrefix", _configFilePath);
    }
  }

  /**
   * Overridable by a subclass; resolveValue calls it for every ${osenv.NAME} reference.
   */
  protected String getEnvironmentVariable(String key)
  {
    return System.getenv(key);
  }

  protected String getEnv(String appCode)
  {
    return ConfigUtil.getEnv(appCode);
  }

  /**
   * Comment lines starting with '#' are skipped. Blank lines and lines without a valid name=value
   * form are logged as illegal and skipped. A later line with the same name overwrites an earlier
   * one in the same file, and an I/O error becomes an IllegalArgumentException.
   */
  protected Map<String, String> loadProperties(String propertyFileName)
  {
    try
    {
      Map<String, String> result = new HashMap<>();
      List<String> lines = this.loadPropertyFile(propertyFileName);
      // Starts at -1 and is incremented first, so the logged line index is zero-based.
      int lineCnt = -1;
      for (String line : lines)
      {
        lineCnt++;
        line = line.trim();
        if (line.startsWith("#"))
          continue;

        Matcher matcher = PROP_ASSIGN_PATTERN.matcher(line);
        if (matcher.matches())
        {
          result.put(matcher.group(1), matcher.group(2));
        }
        else
        {
          SolrLogger.error("{}:{}: Illegal content {}", propertyFileName, lineCnt, line);
        }
      }
      return result;
    }
    catch (IOException ex)
    {
      throw new IllegalArgumentException(ex);
    }
  }

  protected List<String> loadPropertyFile(String propertyFileName) throws IOException
  {
    return Files.readAllLines(Paths.get(propertyFileName));
  }

  public String getParameterValue(String paramName)
  {
    return this._resolvedProperties.getResolvedValue(paramName);
  }

  public SolrCredentialsNode getSolrCredentialsNode()
  {
    return _solrCredentialsNode;
  }

  public Map<String, String> getPrequeries()
  {
    return Collections.unmodifiableMap(this._preQueries);
  }

  public DataSourceNode getDataSourceNode()
  {
    return _dataSourceNode;
  }

  public String getEntityName()
  {
    return this._entityElem.getAttribute("name");
  }

  public Element getEntityElement()
  {
    return this._entityElem;
  }

  public List<Element> getMVFieldElements()
  {
    return Collections.unmodifiableList(this._mvFieldElements);
  }

  public List<TransformerNode> getTransformers()
  {
    return Collections.unmodifiableList(this._transformerNodes);
  }

  public List<PostProcessorNode> getPostProcessors()
  {
    return Collections.unmodifiableList(this._postProcessorNodes);
  }

  /**
   * Works on its own copy of the map, so substitutions in resolve leave the caller's
   * configProperties unchanged.
   */
  private class EvaluatorImpl implements Evaluator
  {
    private final Map<String, String> _parameterMap = new HashMap<>();
    /**
     * Maps each parameter to the names its value references, or to null when the value is null; a
     * referenced name with no entry here is undefined.
     */
    private final Map<String, Set<String>> _rawGraph = new HashMap<>();
    private final Map<String, State> _state = new HashMap<>();
    /**
     * Filled in post-order by processEntry, so each key appears after every key it references.
     */
    private List<String> _resolvable = new ArrayList<>();

    public EvaluatorImpl(Map<String, String> parameterMap)
    {
      this._parameterMap.putAll(parameterMap);
    }

    public void process()
    {
      updateDependencyGraph(this._parameterMap);
      for (String key : this._parameterMap.keySet())
      {
        processEntry(null, key);
      }
    }

    public void resolve()
    {
      // Each entry's dependencies were already substituted earlier in this list, so one pass
      // expands chains: with a="x", b="${a}/y", c="${b}/z", the order is a, b, c and c becomes
      // "x/y/z".
      for (String param : this._resolvable)
      {
        String value = this._parameterMap.get(param);
        if (value == null)
          continue;
        Set<String> dependencies = this._rawGraph.get(param);
        if (dependencies == null)
        {
          throw new IllegalStateException("Resolvable parameter '" + param + "' has no dependency mapping");
        }
        // Values with no references are left as they are.
        if (dependencies.size() == 0)
          continue;

        this._parameterMap.put(param, resolveValue(param, value, this._parameterMap));
      }
    }

    @Override
    public String getResolvedValue(String name)
    {
      return this._parameterMap.get(name);
    }

    @Override
    public String resolveIndependentValue(String key, String value)
    {
      return resolveValue(key, value, _parameterMap);
    }

    /**
     * Single pass over the value, so references inside substituted text are not expanded again.
     */
    private String resolveValue(String key, String value, Map<String, String> parameterMap)
    {
      Matcher matcher = PROP_REF_REPLACE_PATTERN.matcher(value);
      StringBuffer sb = new StringBuffer(value.length());
      boolean matched = false;

      while (matcher.find())
      {
        matched = true;
        String depPropName = matcher.group(1);
        String replacement;
        if (depPropName.startsWith(OSENV_DOT))
        {
          String envPropName = depPropName.substring(OSENV_DOT.length());
          // Only reachable through resolveIndependentValue, because computeDependentProperties
          // already rejects ${osenv.} in parameters.
          if (envPropName.length() <= 0)
          {
            throw new IllegalArgumentException("Invalid environment reference when resolving " + key);
          }
          String envPropValue = getEnvironmentVariable(envPropName);
          if (envPropValue == null)
          {
            throw new IllegalArgumentException("No value found for '" + envPropName + "' in process environment when resolving " + key);
          }
          replacement = envPropValue;
        }
        else
        {
          replacement = parameterMap.get(depPropName);
          if (replacement == null)
          {
            throw new IllegalArgumentException("No value found for '" + depPropName + "' when resolving " + key);
          }
        }
        // appendReplacement treats backslash and dollar as escape and group-reference characters,
        // so both are escaped to insert the text literally. Backslashes go first; escaping $ first
        // would double the backslash it adds.
        replacement = replacement.replace("\\", "\\\\");
        replacement = replacement.replace("$", "\\$");
        matcher.appendReplacement(sb, replacement);
      }
      // When nothing matched, the original value is returned unchanged.
      if (matched)
      {
        matcher.appendTail(sb);
        return sb.toString();
      }
      return value;
    }

    /**
     * Returns whether key and every non-osenv key it references has a value. Meeting a GRAY key
     * means a cycle, such as a="${b}" with b="${a}", or a self-reference a="${a}", and throws.
     */
    private boolean processEntry(String referringKey, String key)
    {
      State keyState = _state.get(key);
      if (keyState == State.BLACK)
        return true;

      if (keyState == State.RED)
        return false;

      if (keyState == State.GRAY)
      {
        if (key.equals(referringKey))
        {
          throw new IllegalStateException("Config parameter '" + key + "' cannot reference itself");
        }
        throw new IllegalStateException("Circular reference for parameter '" + key + "' by '" + referringKey + "'");
      }
      // This is not set to black yet.
      boolean resolved = true;
      // A null entry means the key is undefined or its value is null, so it cannot resolve.
      Set<String> subkeys = this._rawGraph.get(key);
      if (subkeys != null)
      {
        _state.put(key, State.GRAY);
        // &= does not short-circuit, so every referenced key is still visited and coloured after
        // one fails.
        for (String subKey : subkeys)
        {
          // Environment references are looked up at substitution time and have no node in the
          // graph.
          if (subKey.startsWith(OSENV_DOT))
            continue;
          resolved &= processEntry(key, subKey);
        }
      }
      else
      {
        resolved = false;
      }
      // A RED key keeps its raw value, references included, and any key referring to it also turns
      // RED.
      if (resolved)
      {
        _state.put(key, State.BLACK);
        _resolvable.add(key);
      }
      else
      {
        _state.put(key, State.RED);
      }
      return resolved;
    }

    private void updateDependencyGraph(Map<String, String> parameterMap)
    {

      for (Map.Entry<String, String> entry : parameterMap.entrySet())
      {
        String param = entry.getKey();
        Set<String> subkeys;
        if (_rawGraph.get(param) != null)
        {
          throw new IllegalStateException("Duplicate parameter '" + param + "'");
        }
        String value = entry.getValue();
        subkeys = value != null ? computeDependentProperties(param, value) : null;
        _rawGraph.put(param, subkeys);
      }
    }

    private Set<String> computeDependentProperties(String param, String value)
    {
      // TreeSet collapses repeated references such as ${a}${a} into one dependency.
      Set<String> dependencies = new TreeSet<>();
      Matcher matcher = PROP_REF_VALIDATE_PATTERN.matcher(value);
      while (matcher.find())
      {
        String depPropName = matcher.group(1);
        // A null group comes from ${}.
        if (depPropName == null)
        {
          throw new IllegalArgumentException("Empty property reference not allowed for parameter '" + param + "'");
        }
        if (depPropName.equals(OSENV))
        {
          throw new IllegalArgumentException("Reserved word 'osenv' not allowed as property reference in parameter '" + param + "'");
        }
        if (depPropName.equals(OSENV_DOT))
        {
          throw new IllegalArgumentException("Empty system environment variable reference not allowed for parameter '" + param + "'");
        }
        dependencies.add(depPropName);
      }
      // An empty set marks a value with no references, which resolve skips.
      return dependencies.size() > 0 ? dependencies : Collections.emptySet();
    }
  }
}
