package com.elnovio.solr.config;

import com.elnovio.solr.util.SolrLogger;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helper class to perform common chores needed when parsing Solr configuration
 * XML files that expect to treat certain elements as being valid only for
 * a particular value of the "env" attribute. This class performs the following
 * operations:
 * 
 * <ul>
 * <li>Reports warnings or errors on finding duplicate elements</li>
 * <li>Provides predicates that match elements by their "name" attribute
 * and by their "env" attribute compared to the configured system env.</li>
 * <li>Provides utility functions that make it straightforward to read the
 * XML into grouped collections of either the raw elements or of values
 * extracted by "finisher" functions</li>
 * </ul> 
 */
public class EnvAwareConfigHelper {

  /**
   * Attribute names read from config elements; getAttribute returns "" rather than null when an
   * attribute is absent, which the env checks below rely on.
   */
  public static final String NAME = "name";
  public static final String VALUE = "value";
  public static final String PATH = "path";
  public static final String ENV = "env";
  public static final String TYPE = "type";
  public static final String ARCHIVE = "archive";
  public static final String SERVERNAME = "servername";

  private final String _configFilePath;
  /**
   * Not final: configureEnv may change it later, but predicates and builders already created keep
   * the value they captured.
   */
  private String _systemEnv;
  private Function<Element,String> _nameAttrGetter;

  /**
   * Creates an EnvAwareConfigHelper.  Usually you'll want to
   * use the other constructor and supply the systemEnv value
   * as well.
   * 
   * @param configFilePath
   *    The name to use to refer to the configuration file
   *    in logged messages
   *    
   * @param caseSensitiveAttributeNames
   *    True if the "name" attributes are used as they are;
   *    otherwise they are lower-cased
   */
  public EnvAwareConfigHelper(String configFilePath, boolean caseSensitiveAttributeNames) {
    _configFilePath = configFilePath;
    if (caseSensitiveAttributeNames) {
      _nameAttrGetter = (Element element) -> element.getAttribute(NAME);
    } else {
      // Lower-casing uses Locale.ROOT so names compare the same under any default locale.
      // Grouping, duplicate checks and name predicates all use this getter.
      _nameAttrGetter = (Element element) -> element.getAttribute(NAME).toLowerCase(Locale.ROOT);
    }
  }
  
  /**
   * Creates an EnvAwareConfigHelper that configures itself for
   * the supplied systemEnv.  Values in the configuration make
   * be more readily be filtered by supplied functions that compare
   * the "env" attribute for a match based on this helper's
   * configured value.
   * 
   * @param systemEnv
   *    The value to use when comparing an element's "env" attribute.
   *    
   * @param configFilePath
   *    The name to use to refer to the configuration file
   *    in logged messages
   *    
   * @param caseSensitiveAttributeNames
   *    True if the "name" attributes are used as they are;
   *    otherwise they are lower-cased
   */
  public EnvAwareConfigHelper(String systemEnv, String configFilePath, boolean caseSensitiveAttributeNames) {
    // Chains to the two-argument constructor so the name getter is built in one place, then sets
    // the env.
    this(configFilePath, caseSensitiveAttributeNames);
    _systemEnv = systemEnv;
  }
  
  public String getConfigFilePath() {
    return _configFilePath;
  }
  
  /**
   * Sets the env that the helper will use for comparing environments
   */
  public void configureEnv(String systemEnv) {
    _systemEnv = systemEnv;
  }

  /**
   * Makes things a little easier for when you expect the list of returned
   * elements to be unique for environments once you've filtered out entries
   * where config#env != system env.
   * 
   * @param nodeList
   *    The NodeList of elements e.g. as returned from an XPath query
   *    
   * @return The created StreamBuilder
   */
  public StreamBuilder simpleFinder(NodeList nodeList) {
    // The env filter runs before the duplicate monitor, so only elements kept for the current env
    // are counted as duplicates.
    return finder(nodeList)
        .withEnvFilter()
        .withDuplicateWarnings();
  }
  
  /**
   * Wraps the supplied NodeList in a StreamBuilder that can be used to
   * filter and read the XML elements it contains.  At the end of the chain
   * of calls one of the toXXX finisher methods will terminate the 
   * Stream and return results.  You can choose from the following, 
   * depending on what data structure is needed.
   * 
   * <ul>
   * <li>toList()</li>
   * <li>toListWithFinisher(Function&lt;Element,V&gt;)</li>
   * <li>toOrderedGroupWithFinisher(Function&lt;Optional&lt;Element&gt;,V&gt;)</li>
   * <li>toGroupWithFinisher(Function&lt;Optional&lt;Element&gt;,V&gt;)</li>
   * <li>reduceWithFinisher(Function&lt;Element,V&gt;)</li>
   * </ul>
   * 
   * @param nodeList
   *    The NodeList of elements e.g. as returned from an XPath query
   *    
   * @return The created StreamBuilder
   */
  public StreamBuilder finder(NodeList nodeList) {
    return new StreamBuilder(NodeListSpliterator.stream(nodeList));
  }
  
  /**
   * Predicate that matches on the "name" attribute value that matches
   * the supplied parameterName and whose "env" attribute is blank.
   * An error will be logged for elements whose "env" attribute is set.
   * 
   * @param appCodeParameterName
   *    Name of appcode parameter to match e.g. "appcode", "exim.queue"
   *    
   * @return predicate matching supplied name
   */
  public Predicate<Element> matchAppCodePredicate(String appCodeParameterName) {
    // Passing a null target env means only blank-env elements match; a set env fails and, with
    // warnFailures true, logs an error.
    return ((Predicate<Element>) (Element element) -> appCodeParameterName.equals(_nameAttrGetter.apply(element)))
        .and(matchEnvPredicate(null, true));
  }

  /**
   * Predicate that matches elements whose "name" attribute differs from
   * the supplied parameterName and whose "env" attribute either matches
   * the helper's configured system env value or is blank.
   * 
   * @param appCodeParameterName
   *    Name of appcode parameter to exclude e.g. "appcode", "exim.queue"
   *    
   * @return predicate matching all other names
   */
  public Predicate<Element> matchParametersExceptAppcodePredicate(String appCodeParameterName) {
    // Elements whose env differs from the system env are dropped without logging.
    return ((Predicate<Element>) (Element element) -> !appCodeParameterName.equals(_nameAttrGetter.apply(element)))
        .and(matchEnvPredicate(_systemEnv, false));
  }

  /**
   * Predicate which validates that the element's name matches the 
   * supplied pattern, throwing an exception if it does not.
   * 
   * @param pattern
   *       Regex pattern for names of parameters
   *      
   * @return A predicate which is true if check succeeds.
   */
  public Predicate<Element> validateParameterName(Pattern pattern) {
    // Never returns false: a bad name throws IllegalArgumentException instead, which aborts the
    // terminal stream operation.
    return (Element element) -> {
      String name = _nameAttrGetter.apply(element);
      if (!pattern.matcher(name).matches())
        throw new IllegalArgumentException("Invalid parameter name '" + name + "'");
      return true;
    };
  }
  
  /**
   * Creates a predicate for determining whether the "env" 
   * attribute passed to an element matches the supplied
   * target env based on the following criteria:
   * 
   * <ul>
   * <li>A target env that is blank will match if the element's
   * "env" value is also missing or blank.</li>
   * <li>A target env that is not blank will match an element 
   * "env" value that either exactly matches or is blank</li>
   * <li>An "env" value which is not blank will never
   * match a target env which is null or blank</li>
   * <li>For the purpose of matching, "not specified" and
   * "" are treated as equivalent</li>
   * </ul>
   * 
   * Example values that match
   * 
   * <ul>
   * <li>targetenv='', elementenv=''</li>
   * <li>targetenv='dev', elementenv=''</li>
   * <li>targetenv='dev', elementenv='dev'</li>
   * </ul>
   * 
   * Example values that don't match
   * 
   * <ul>
   * <li>targetenv='', elementenv='prod'</li> 
   * <li>targetenv='dev', elementenv='test'</li>
   * <li>targetenv='dev', elementenv='prod'</li>
   * </ul>
   * 
   * @param targetEnv
   *    The target env to compare the value against
   *    
   * @param warnFailures
   *    If true, an error will be logged if the test fails
   *      
   * @return predicate which is true if the element should be included in the results
   */
  private Predicate<Element> matchEnvPredicate(String targetEnv, boolean warnFailures) {
    return (Element element) -> {
      // A missing "env" attribute comes back as "", so it is handled the same as env="".
      boolean result = matches(targetEnv, element.getAttribute(ENV));
      if (!result && warnFailures)
        SolrLogger.error("'env' attribute not allowed for parameter '{}' in {}", 
            element.getAttribute(NAME), _configFilePath);
      return result;
    };
  }
  
  /**
   * Package-private so the nested monitor classes share the same case handling as the helper.
   */
  Function<Element, String> getNameAttrGetter() {
    return _nameAttrGetter;
  }

  private static boolean matches(String systemEnv, String env) {
    boolean result;
    // isEmpty treats null and "" alike, so an unset system env behaves like a blank one.
    if (StringUtils.isEmpty(systemEnv)) {
      result = StringUtils.isEmpty(env);
    } else {
      result = systemEnv.equals(env) || StringUtils.isEmpty(env);
    }
    return result;
  }
  
  /**
   * Class to use as a consumer on a stream of elements 
   * to log duplicate element warnings for files 
   * where only one instance of a particular structure 
   * with matching name and env attributes is expected.
   */
  public static class DuplicateWarning implements Consumer<Element> {
    private final String _configFilePath;
    private final Function<Element, String> _nameAttrGetter;
    /**
     * Only the key set matters; the Boolean values are always true and are used as a seen-set.
     */
    private final Map<String,Boolean> _duplicate = new HashMap<>();
    private final Map<String,Boolean> _duplicateForEnv = new HashMap<>();
    
    public DuplicateWarning(EnvAwareConfigHelper helper) {
      _configFilePath = helper.getConfigFilePath();
      _nameAttrGetter = helper.getNameAttrGetter();
    }
    @Override
    public void accept(Element element) {
      String name = _nameAttrGetter.apply(element);
      String env = element.getAttribute(ENV);
      Map<String,Boolean> relatedMap =
          env.length() > 0 ? _duplicateForEnv : _duplicate;
      // putIfAbsent returns the previous value, so it is non-null from the second sighting of a
      // name onward.
      if (relatedMap.putIfAbsent(name, true) != null) {
        warnDuplicate(name, env);
      }
    }
    
    private void warnDuplicate(String nodeName, String env) {
      if (StringUtils.isEmpty(env)) {
        SolrLogger.warn("Ignoring duplicate entry {} in {}",
            nodeName, _configFilePath);
      } else {
        SolrLogger.warn("Ignoring duplicate entry {} with env=\"{}\" in {}",
            nodeName, env, _configFilePath);
      }
    }
  }
  
  /**
   * Class to use as a consumer on a stream of elements 
   * to log an error whenever more than one element is found,
   * counted separately for elements with and without an
   * "env" attribute. Intended for files that expect only one
   * such element with a blank env and one with an env set. 
   */
  public static class DuplicateElementError implements Consumer<Element> {
    private final String _configFilePath;
    private final Function<Element, String> _nameAttrGetter;
    /**
     * Single flags, not keyed by name: any second element in the same env bucket errors, even with
     * a different name.
     */
    private final AtomicBoolean _exists = new AtomicBoolean();
    private final AtomicBoolean _existsForEnv = new AtomicBoolean();
    
    public DuplicateElementError(EnvAwareConfigHelper helper) {
      _configFilePath = helper.getConfigFilePath();
      _nameAttrGetter = helper.getNameAttrGetter();
    }
    @Override
    public void accept(Element element) {
      String name = _nameAttrGetter.apply(element);
      String env = element.getAttribute(ENV);
      AtomicBoolean relatedFlag =
          env.length() > 0 ? _existsForEnv : _exists;
      // compareAndSet succeeds only for the first element in each bucket; every later one is
      // reported.
      if (!relatedFlag.compareAndSet(false, true)) {
        warnDuplicate(element.getTagName(), name, env);
      }
    }
    
    private void warnDuplicate(String tagName, String nodeName, String env) {
      if (StringUtils.isEmpty(env)) {
        SolrLogger.error("Ignoring unexpected extra {} element named {} in {}", 
            tagName, nodeName, _configFilePath);
      } else {
        SolrLogger.error("Ignoring unexpected extra {} element named {} with env=\"{}\" in {}", 
            tagName, nodeName, env, _configFilePath);
      }
    }
  }
  
  /**
   * Predicate that may be used to filter results from swm-solr-config.xml for
   * Solr parameters implemented as embedded configs where:
   * 
   * <ul>
   * <li>The first matching element will be used</li>
   * <li>Warnings will be issued for situations where either
   * a) different names are found or
   * b) the same name is found more than once for a particular 
   * environment</li>
   * </ul>
   */
  public static class EmbeddedConfigWarningFilter implements Predicate<Element> {
    private final String _configFilePath;
    private final Function<Element, String> _nameAttrGetter;
    /**
     * Holds the first embedded server name seen; later embedded entries with another name are
     * rejected.
     */
    private Optional<String> _serverName = Optional.empty();
    private final AtomicReference<Boolean> _matchedBlank = new AtomicReference<>(false);
    private final AtomicReference<Boolean> _matchedEnv = new AtomicReference<>(false);
    
    public EmbeddedConfigWarningFilter(EnvAwareConfigHelper helper) {
      _configFilePath = helper.getConfigFilePath();
      _nameAttrGetter = helper.getNameAttrGetter();
    }
    
    @Override
    public boolean test(Element element) {
      // Elements that are not type="embedded" (case-insensitive) always pass untouched.
      if (!"embedded".equalsIgnoreCase(element.getAttribute(TYPE)))
        return true;
      boolean result = true;
      String name = _nameAttrGetter.apply(element);
      String env = element.getAttribute(ENV);
      AtomicReference<Boolean> _matched = 
          env.length() > 0 ? _matchedEnv : _matchedBlank;
      // The stored name is shared across both env buckets, so a blank-env entry and a set-env
      // entry must use the same name.
      if (_serverName.isPresent()) {
        if (_serverName.get().equals(name)) {
          // The first entry of this env's bucket only marks it; a repeat of the same name is
          // warned about and still returns true.
          if (_matched.get()) {
            warnDuplicateEntry(_serverName.get(), env);
          }
          _matched.set(true);
        } else {
          warnAlreadyDefined(_serverName.get(), name, env);
          // Returning false filters the entry out of the stream; only a differing name is dropped.
          result = false;
        }          
      } else {
        _serverName = Optional.of(name);
        _matched.set(true);
      }
      return result;
    }
    
    void warnDuplicateEntry(String name, String env) {
      if (StringUtils.isEmpty(env)) {
        SolrLogger.warn("Ignoring duplicate embedded server entry for {} in {}", 
            name, _configFilePath);
      } else {
        SolrLogger.warn("Ignoring duplicate embedded server entry for {} for env \"{}\" in {}", 
            name, env, _configFilePath);
      }
    }
    
    void warnAlreadyDefined(String existingName, String skippedName, String env) {
      if (StringUtils.isEmpty(env)) {
        SolrLogger.error("Embedded server configuration is already defined as {}.  Entry {} will be ignored.", 
            existingName, skippedName);
      } else {
        SolrLogger.error("Embedded server configuration is already defined as {}.  Entry {} for env \"{}\" will be ignored.", 
            existingName, skippedName, env);
      }
    }
  }

  /**
   * To make writing code that uses this class less cumbersome, it helps
   * to have a builder that makes the syntax more readable and also helps
   * nudge callers toward code that is going to be easier to understand and
   * have less chance of throwing an exception when there isn't a value for
   * a configuration.
   */
  public class StreamBuilder {
    /**
     * Each with... call replaces this with a longer pipeline, so the builder must be terminated
     * only once, by one of the to... or reduce methods.
     */
    private Stream<Element> _stream;
    
    public StreamBuilder(Stream<Element> stream) {
      _stream = stream;
    }
    
    public StreamBuilder withEnvFilter() {
      return withFilter(matchEnvPredicate(_systemEnv, false));
    }
    
    public StreamBuilder withFilter(Predicate<Element> filter) {
      _stream = _stream.filter(filter);
      return this;
    }
    
    public StreamBuilder withDuplicateWarnings() {
      return withMonitor(new DuplicateWarning(EnvAwareConfigHelper.this));
    }
    
    public StreamBuilder withDuplicateElementErrors() {
      return withMonitor(new DuplicateElementError(EnvAwareConfigHelper.this));
    }
    
    public StreamBuilder withMonitor(Consumer<Element> monitor) {
      // peek runs the monitor only as elements pass through when the stream is terminated, and
      // only for elements surviving earlier filters.
      _stream = _stream.peek(monitor);
      return this;
    }
    
    /**
     * Terminates the stream and extract matching elements based on the supplied
     * finisher function, which may return a derived value. The result is a Map
     * keyed by the name attribute
     * 
     * @param finisher
     *    Function to apply to the element of each group with the maximum value for
     *    the "env" attribute
     *    
     * @return A map keyed by name with values being the finisher results
     */
    public <V> Map<String,V> toGroupWithFinisher(
        Function<Optional<Element>,V> finisher) {
      return groupedFinisherImpl(finisher, HashMap::new);
    }
    
    /**
     * Terminates the stream and extract matching elements based on the supplied
     * finisher function, which may return a derived value. The result is a Map
     * keyed by the name attribute, with insertion order matching the order
     * that the name first appeared in the file.
     * 
     * @param finisher
     *    Function to apply to the element of each group with the maximum value for
     *    the "env" attribute
     *    
     * @return A map keyed by name with values being the finisher results
     */
    public <V> Map<String,V> toOrderedGroupWithFinisher(
        Function<Optional<Element>,V> finisher) {
      return groupedFinisherImpl(finisher, LinkedHashMap::new);
    }

    private <V> Map<String, V> groupedFinisherImpl(Function<Optional<Element>, V> finisher,
        Supplier<Map<String, V>> mapSupplier) {
      // Within each name group the element with the greatest env string wins under String order,
      // so a set env beats "" (for example "dev" over ""). The finisher always gets a present
      // Optional, since groupingBy creates no empty groups.
      return _stream.collect(
          Collectors.groupingBy(
              _nameAttrGetter,
              mapSupplier,
              Collectors.collectingAndThen(
                  Collectors.maxBy(Comparator.comparing((Element element) -> element.getAttribute(ENV))),
                  finisher)));
    }

    /**
     * Terminates the stream and reduces the matching elements to a single
     * value, taken from the element with the maximum "env" value. Usually used
     * when a parameter or config element is guaranteed to be unique
     * for a particular usage and matching env values. 
     * 
     * @param finisher
     *    Function to apply to the maximum value 
     *    
     * @return The result value, or null if there are no elements
     */
    public <V> V reduceWithFinisher(
        Function<Element,V> finisher) {
      // Same max-by-env choice as the grouped finishers, applied to the whole stream; an empty
      // stream yields null without calling the finisher.
      return _stream.collect(
          Collectors.collectingAndThen(
              Collectors.maxBy(Comparator.comparing((Element element) -> element.getAttribute(ENV))),
              (Optional<Element> oe) -> oe.isPresent() ? finisher.apply(oe.get()) : null));
    }

    /**
     * Terminates the stream and creates a list containing all elements,
     * ignoring details such as env. Usually used when
     * multiple config elements may exist for the filtered criteria. 
     * 
     * @return The result as a List
     */
    public List<Element> toList() {
      return _stream.collect(Collectors.toList());
    }
    
    /**
     * Finishes the stream by applying the supplied finisher
     * function and returns the output as a list.  Useful when
     * one of the List finishers won't fetch the particular
     * derived value desired.
     * 
     * @param <V>
     *    Type of the derived values
     * @param finisher
     *    Function to apply to each element
     * 
     * @return The result as a List
     */
    public <V> List<V> toListWithFinisher(
        Function<Element,V> finisher) {
      return _stream
          .map(finisher)
          .collect(Collectors.toList());
    }
  }
}
