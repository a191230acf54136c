/*
 * Loads an XML Solr server configuration from a file or a string, fills maps of global params,
 * named server configs and document configs, checks them, and then creates one SolrClient per
 * document type when that type is first looked up. A file load may first switch to a file-based
 * external property provider and apply property substitution to the XML before parsing.
 * findServer, registerServers, createSolrServer and createServer run in that order, and
 * createServer reflectively calls a static createServer factory on the client class, passing a
 * ConfigServices view of this manager. start must run before lookups, because
 * validateConfiguration sets whether embedded servers are allowed. stop and shutdown close the
 * clients, shut down embedded core containers and may delete the embedded solr root.
 */
package com.elnovio.solr.server;

import com.elnovio.pl.external.configuration.ExternalConfigurationProviderGateway;
import com.elnovio.pl.external.configuration.ExternalPropertySubstitutorImpl;
import com.elnovio.pl.external.configuration.SubstitutionResults;
import com.elnovio.pl.external.configuration.XmlPropertyFileSubstitutor;
import com.elnovio.pl.external.configuration.provider.FileBasedConfigurationProvider;
import com.elnovio.solr.batchload.Utils;
import com.elnovio.solr.config.ConfigUtil;
import com.elnovio.solr.config.DocumentConfig;
import com.elnovio.solr.config.EnvAwareConfigHelper;
import com.elnovio.solr.config.SolrConfigurationException;
import com.elnovio.solr.config.SolrServerConfig;
import com.elnovio.solr.util.SolrLogger;
import com.elnovio.solr.util.SolrServerCreationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import static com.elnovio.solr.config.SolrServerConfig.SolrServerType.EMBEDDED;

/**
 * Manages the lifecycle of all known solr server configurations and their associated solr servers.
 */
public class SolrServerMgr
{
  /**
   * Property names looked up in this class: appcode and coreprefix are read from the global
   * params; provision, solrroot, solrhome, libdir, containerlibdir and deleteonexit are read from
   * the embedded server's properties; host, port and securetransport are read when building server
   * URLs.
   */
  public static final String APPCODE_PROP = "appcode";
  public static final String CORE_PREFIX_PROP = "coreprefix";
  public static final String PROVISION_PROP = "provision";
  public static final String DELETE_ON_EXIT_PROP = "deleteonexit";
  public static final String SOLR_ROOT_PROP = "solrroot";
  public static final String SOLR_HOME_PROP = "solrhome";
  public static final String LIB_DIR_PROP = "libdir";
  public static final String CONTAINER_LIB_DIR_PROP = "containerlibdir";
  public static final String GW_SOLR_ZIP_PROP = "gwsolrzip";
  public static final String HOST_PROP = "host";
  public static final String PORT_PROP = "port";
  public static final String SECURE_TRANSPORT_PROP = "securetransport";
  public static final String USERNAME_PROP = "username";
  public static final String PASSWORD_PROP = "password";
  public static final String ZKHOSTS_PROP = "zkhosts";
  public static final String CONNECTION_TIMEOUT = "connectiontimeout";
  public static final String READ_TIMEOUT = "readtimeout";
  public static final String MAX_TOTAL_CONNECTIONS = "maxtotalconnections";
  public static final String DEFAULT_MAXCONN_PER_HOST = "defaultmaxtotalconnectionsperhost";
  /**
   * Set only by the File overload of start, so getConfigFile returns null after a start from a
   * string.
   */
  private File _configFile;
  /**
   * Label used in error messages: the file path, or the content label when the config came from a
   * string.
   */
  private String _configFilePath;
  /**
   * Built by validateEmbeddedConfig and logged only once, by the first embedded client creation,
   * which then sets it to null.
   */
  private String _embeddedConfigLogMsg;
  /**
   * Set to the inverse of isProductionServer by validateConfiguration; when false,
   * createSolrServer throws for EMBEDDED configs.
   */
  private boolean _allowEmbedded = true;

  /**
   * Shared objects such as the canonical embedded lib folders, read and written by client
   * factories through ConfigServices; the synchronized wrapper makes single get and put calls
   * thread-safe.
   */
  protected final Map<String, Object> _objectMap = Collections.synchronizedMap( new HashMap<String, Object>() );
  /**
   * Global <param> values keyed by name; ConfigServices.getConfigProperty reads this map directly.
   */
  protected final Map<String, String> _configProperties = Collections.synchronizedMap( new HashMap<String, String>() );
  /**
   * Client cache keyed by document type; filled only by storeSolrServerMapping and emptied by
   * shutdown.
   */
  protected final Map<String, SolrClient> _serverMap = new HashMap<>( 6 );
  /**
   * Reverse lookup used by getServerProperty; holds only clients created through registerServers.
   */
  protected final Map<SolrClient, SolrServerConfig> _serverToConfigMap = new HashMap<>();
  /**
   * Maps server name to its full SolrServerConfig; validateEmbeddedConfig may remove surplus
   * EMBEDDED entries.
   */
  protected final Map<String, SolrServerConfig> _serverNameToTypeMap = new HashMap<>();
  protected final Map<String, String> _documentIdToServerNameMap = new HashMap<>();
  /**
   * Document configs plus the fully qualified alias entries added at the end of loadConfigImpl;
   * lookups by document id and by document type both go through this map.
   */
  protected final Map<String, DocumentConfig> _documentConfigMap = new HashMap<>();

  /**
   * Initializes the server manager with a new transform mapping
   * configuration file.
   * @param solrServerConfigFile the solr server configuration file.
   * @param isProductionServer true if the running server is the production server, false otherwise
   * @throws Exception
   */
  public synchronized void start( File solrServerConfigFile,
                                  boolean isProductionServer )
    throws Exception
  {

    // If the file is missing, loadConfig only logs and returns, so validation then runs over empty
    // maps and nothing is thrown.
    _configFile = solrServerConfigFile;
    // load the config file
    loadConfig( _configFile );
    // now that we, hopefully, have all the configuration, go validate it.
    validateConfiguration( isProductionServer );
  }

  /**
   * start () using the String value of the solr configuration.
   *
   * @param contentLabel a label used for the resulting document
   * @param isProductionServer whether this is running in a production environment
   * @param solrServerConfigContents the XML string representing the transform mapping configuration.
   * @throws Exception
   */
  protected synchronized void start( String contentLabel, String solrServerConfigContents, boolean isProductionServer )
      throws Exception {
    // load the config
    loadConfig( contentLabel, solrServerConfigContents );

    // now that we, hopefully, have all the configuration, go validate it.
    validateConfiguration( isProductionServer );
  }

  /**
   * Subclass hook; whatever it returns, null here, is passed as the last argument to every client
   * factory.
   */
  protected SolrCredentialsProvider getCredentialsProvider() {
    return null;
  }

  /**
   * Stops this instance.  Shuts down all servers
   * @throws Exception
   */
  public synchronized void stop() throws Exception
  {
    // clear all the configuration
    clearConfig();
  }

  /**
   * Shutdown runs while the server configs are still present, because it reads the embedded config
   * to decide whether to delete its solr root; its failures are only logged, so the clears below
   * still run.
   */
  private void clearConfig()
  {
    try
    {
      shutdown();
    }
    catch( Exception ex )
    {
      SolrLogger.error( "Unexpected exception clearing SolrServerMgr configuration...", ex );
    }
    // _serverMap is not cleared here; shutdown empties it after closing the clients.
    _objectMap.clear();
    _serverToConfigMap.clear();
    _configProperties.clear();
    _serverNameToTypeMap.clear();
    _documentIdToServerNameMap.clear();
    _documentConfigMap.clear();
  }


  /**
   * Parse, IO and XPath failures are wrapped in the unchecked SolrConfigurationException, so
   * callers of start see no checked config errors from this step.
   */
  private void loadConfig( File solrServerConfigFile )
  {
    try {

      // load the config if it exists
      if( !solrServerConfigFile.exists() )
      {
        SolrLogger.error( "Solr server configuration file {} does not exist.  External Solr index will be unavailable.", solrServerConfigFile );
        return;
      }

      //Plugins are not supported for standalone mode. So we provide our own plugin which will load external
      //property file.
      if (standaloneMode()) {
        // Must run before getSubstitutionResults below, so that substitution uses the file-based
        // provider when no provider has been initialized.
        useFileBasedExternalProvider();
      }

      // An empty result means no substitution applies and the file is parsed directly; otherwise
      // the file stream is rewritten with substituted values and that stream is parsed.
      SubstitutionResults substitutionResults = ExternalPropertySubstitutorImpl.getInstance().getSubstitutionResults(solrServerConfigFile, XmlPropertyFileSubstitutor.SOLR_XML_SUBSTITUTOR);
      if (substitutionResults.isEmpty()) {
        // fast path, file is loaded directly in parse
        Document configRoot = Utils.parseAndValidateXml( solrServerConfigFile );
        loadConfigImpl( solrServerConfigFile.getPath(), configRoot );
      } else {
        try (FileInputStream fis = new FileInputStream( solrServerConfigFile ))
        {
          InputStream inputStream = ExternalPropertySubstitutorImpl.getInstance().substitute(fis, XmlPropertyFileSubstitutor.SOLR_XML_SUBSTITUTOR);
          // The parser gets only the file name as a label, while loadConfigImpl gets the full path
          // for its messages.
          Document configRoot = Utils.parseAndValidateXml(solrServerConfigFile.getName(), inputStream);
          loadConfigImpl(solrServerConfigFile.getPath(), configRoot);
        }
      }
    }
    catch( IOException | SAXException | XPathExpressionException ex )
    {
      throw new SolrConfigurationException( ex );
    }
  }

  /**
   * A null and an empty system property are treated alike; the gateway is switched to the
   * file-based provider in both cases, and only the log message differs.
   */
  private static void useFileBasedExternalProvider() {
    SolrLogger.info( "Plugins are not supported for standalone Solr. External property file will be used for property substitution, if provided." );
    String externalFilePath = System.getProperty(FileBasedConfigurationProvider.EXTERNAL_FILE_SYSTEM_PROPERTY_NAME);

    if (externalFilePath != null && !externalFilePath.isEmpty() ) {
      SolrLogger.info( "Using path to load external properties: " + externalFilePath );
    }
    else {
      SolrLogger.info( "No external properties file is provided. All configuration substitutions without default values will be left unchanged." );
    }

    ExternalConfigurationProviderGateway.setProviderToReturn(ExternalConfigurationProviderGateway.ProviderSource.FILE_BASED_EXTERNAL_PROVIDER);
  }

  private static boolean standaloneMode() {
    // Standalone means no external configuration provider has been initialized on the gateway.
    return !ExternalConfigurationProviderGateway.isInitialized();
  }

  /**
   * The string variant has no existence check and no property substitution; contentLabel stands in
   * for the path in every message.
   */
  protected void loadConfig( String contentLabel, String solrServerConfigContents )
  {
    try {
      Document configRoot = Utils.parseAndValidateXml( contentLabel, solrServerConfigContents );
      loadConfigImpl(contentLabel, configRoot);
    }
    catch( IOException | SAXException | XPathExpressionException ex )
    {
      throw new SolrConfigurationException( ex );
    }
  }
  /**
   * Order matters: appcode is read first so that validateAppCodeAndConfigureEnv can configure the
   * helper's environment before the other params and the env-filtered server elements are read.
   * Embedded validation needs the servers, and documents need the appcode. Every map is filled
   * with putAll, so a second load without stop merges into the earlier entries.
   */
  private void loadConfigImpl(String configFilePath, Document configRoot ) throws IOException, XPathExpressionException {
    _configFilePath = configFilePath;
    EnvAwareConfigHelper helper = new EnvAwareConfigHelper( configFilePath, false );
    // One NodeList is read in two passes with complementary filters: the first keeps only appcode,
    // the second keeps everything else.
    NodeList globalParams = Utils.getElements( "//solrserver-config/param", configRoot );
    // load common params first (just appcode)
    _configProperties.putAll( helper
        .finder( globalParams )
        .withFilter( helper.matchAppCodePredicate( APPCODE_PROP ) )
        .withDuplicateWarnings()
        .toGroupWithFinisher(oe -> oe.get().getAttribute("value")));
    // If an appcode is found, configure env vars, otherwise log an error
    validateAppCodeAndConfigureEnv( helper );
    // load remaining global params
    _configProperties.putAll( helper
        .finder( globalParams )
        .withFilter( helper.matchParametersExceptAppcodePredicate( APPCODE_PROP ) )
        .withDuplicateWarnings()
        .toGroupWithFinisher(oe -> oe.get().getAttribute("value")));
    // load the solr server configs
    _serverNameToTypeMap.putAll( helper
        .finder( Utils.getElements( "//solrserver-config/solrserver", configRoot ) )
        .withEnvFilter()
        .withFilter( new EnvAwareConfigHelper.EmbeddedConfigWarningFilter( helper ) )
        .toGroupWithFinisher(oe -> SolrServerConfig.create(oe.get(), helper)));
    // check that embedded config is set up if used
    String appCode = _configProperties.get( APPCODE_PROP );
    // May remove duplicate EMBEDDED entries from _serverNameToTypeMap and may store canonical lib
    // folders in _objectMap before documents are read.
    validateEmbeddedConfig( appCode );
    // Document elements go through simpleFinder, with no env filter, and each is created with the
    // appcode, which is null if the param was missing.
    _documentConfigMap.putAll( helper
        .simpleFinder( Utils.getElements( "//solrserver-config/document", configRoot ) )
        .toGroupWithFinisher(oe -> DocumentConfig.create(oe.get(), appCode)));
    // documents may want to reference document types from other applications.
    // if they do, we generate additional aliases for those in case
    // app code is explicitly specified.
    _documentConfigMap.putAll( DocumentConfig.createFullyQualfiedDocumentRefs( _documentConfigMap.values() ) );
  }

  /**
   * The environment comes from getEnv, which subclasses may override; a missing appcode is only
   * logged and leaves the helper's environment unconfigured.
   */
  private void validateAppCodeAndConfigureEnv( EnvAwareConfigHelper helper )
  {
    String appCode = _configProperties.get( APPCODE_PROP );
    if( appCode != null )
    {
      String systemEnv = getEnv( appCode );
      helper.configureEnv( systemEnv );
    }
    else
    {
      SolrLogger.error( "Parameter '{}' is required but not found in {}", APPCODE_PROP, _configFilePath );
    }
  }

  /**
   * Keeps the first EMBEDDED entry in HashMap iteration order, which need not be file order, and
   * removes the rest. It then checks the provision mode: auto needs appcode; true needs appcode
   * and solrroot; any other value is treated as false and needs solrhome and libdir. Missing
   * values are logged and never thrown, so loading continues.
   */
  private void validateEmbeddedConfig( String appCode ) throws IOException
  {
    SolrServerConfig embeddedConfig = null;
    Iterator<Map.Entry<String, SolrServerConfig>> iterator = _serverNameToTypeMap.entrySet().iterator();
    while( iterator.hasNext() )
    {
      Map.Entry<String, SolrServerConfig> entry = iterator.next();
      if( entry.getValue().getSolrServerType() != EMBEDDED )
      {
        continue;
      }
      if( embeddedConfig == null )
      {
        embeddedConfig = entry.getValue();
      }
      else
      {
        SolrLogger.error( "Multiple embedded configurations are not allowed.  Entry named '{}' will be ignored.", entry.getKey() );
        // Removing through the iterator is what allows dropping entries during this loop without a
        // ConcurrentModificationException.
        iterator.remove();
      }
    }
    if( embeddedConfig == null )
    {
      return;
    }
    Map<String, String> properties = embeddedConfig.getProperties();
    String provision = properties.get( PROVISION_PROP );
    // The comparisons are case-sensitive, so values such as "Auto" or "TRUE" fall through to the
    // manual branch with a warning.
    if( "auto".equals( provision ) )
    {
      // config is valid if auto provisioning and appcode is set; we will use temp folder
      validateProperty( APPCODE_PROP, appCode );
      if( appCode != null )
      {
        _embeddedConfigLogMsg = "Embedded server configured for automatic provisioning in generated folder for appCode " + appCode;
      }
    }
    else if( "true".equals( provision ) )
    {
      String solrRoot = properties.get( SOLR_ROOT_PROP );
      // config is valid if auto provisioning and solrRoot and appcode are set
      validateProperty( APPCODE_PROP, appCode );
      validateProperty( SOLR_ROOT_PROP, solrRoot );
      if( appCode != null && solrRoot != null )
      {
        _embeddedConfigLogMsg = "Embedded server configured for automatic provisioning in " + solrRoot + " for appCode " + appCode;
      }
    }
    else
    {
      if( !"false".equals( provision ) )
      {
        SolrLogger.warn( "Embedded Solr server configuration : 'provision' property must be false, true, or auto.  Assuming false." );
      }
      // config requires exploded solr binaries
      String solrHome = properties.get( SOLR_HOME_PROP );
      String libDir = properties.get( LIB_DIR_PROP );
      validateProperty( SOLR_HOME_PROP, solrHome );
      validateProperty( LIB_DIR_PROP, libDir );
      if(  libDir != null && solrHome != null )
      {
        // An explicit containerlibdir wins; otherwise a value is derived from libdir, or null is
        // returned when none can be derived.
        String containerLibDir = maybeComputeContainerLibDir( libDir, properties.get( CONTAINER_LIB_DIR_PROP ) );
        _embeddedConfigLogMsg = "Embedded Solr server configured manually with Solr libraries from " + libDir;
        if( containerLibDir != null )
        {
          _embeddedConfigLogMsg += ", " + containerLibDir;
          // getCanonicalFile resolves relative paths against the working directory and may throw
          // IOException, which loadConfig turns into SolrConfigurationException.
          setProperty( "embeddedContainerLibFolder", new File ( containerLibDir ).getCanonicalFile() );
        }
        _embeddedConfigLogMsg += " and solrHome at " + solrHome;
        setProperty( "embeddedLibFolder", new File ( libDir ).getCanonicalFile() );
      }
      else
      {
        SolrLogger.error( "Embedded Solr server configuration is invalid.  Manual provisioning requires specifying values for solrhome and libdir properties" );
      }
    }
  }

  /**
   * Path.endsWith compares whole name elements, so a lib path under a directory named, for
   * example, xserver instead of server does not match, and the result stays null.
   */
  private String maybeComputeContainerLibDir(String libDir, String declaredContainerLibDir )
  {
    String result = declaredContainerLibDir;
    if(result == null && libDir != null )
    {
      Path libPath = new File( libDir ).toPath();
      // derive the servlet container's <solr install>/server/lib from
      // <solr install>/server/solr-webapp/webapp/WEB-INF/lib
      if( libPath.endsWith( "server/solr-webapp/webapp/WEB-INF/lib" ) )
      {
        // Drops the last four names (solr-webapp, webapp, WEB-INF, lib), e.g.
        // /opt/solr/server/solr-webapp/webapp/WEB-INF/lib gives opt/solr/server, which resolves to
        // /opt/solr/server/lib.
        Path parentPath = libPath.subpath( 0, libPath.getNameCount() - 4 );
        // subpath drops the root, so it is put back for absolute paths; a relative libDir stays
        // relative, for example solr/server/solr-webapp/webapp/WEB-INF/lib gives solr/server/lib.
        if(libPath.getRoot() != null) 
        {
          parentPath = libPath.getRoot().resolve( parentPath );
        }
        result = parentPath.resolve( "lib" ).toString();
      }
    }
    return result;
  }

  /**
   * Subclasses can override this to supply the environment for an appcode without going through
   * ConfigUtil.
   */
  protected String getEnv(String appCode)
  {
    return ConfigUtil.getEnv(appCode);
  }


  /**
   * Only logs a missing value and never throws, so an invalid embedded config is still loaded and
   * fails only when the client is created.
   */
  private void validateProperty( String propertyName, String value )
  {
    if( value == null )
    {
      SolrLogger.error( "{} property not found in {}.  Embedded server configuration is invalid.", propertyName, _configFilePath );
    }
  }

  /**
   * Validates the solr server configuration.
   * @param isProductionServer true if the running server is the production server, false otherwise
   */
  protected void validateConfiguration( boolean isProductionServer )
  {
    // Check that all documents point to real servers
    Set<String> handledDoc = new HashSet<>();
    Set<String> handledServer = new HashSet<>();
    // createSolrServer reads this flag, so embedded clients depend on this method having run; both
    // start overloads call it after loading.
    _allowEmbedded = !isProductionServer;
    // Values include alias entries for the same document, so handledDoc checks each document id
    // only once, and handledServer limits the production warning to one per server. Every problem
    // is logged, never thrown.
    for( DocumentConfig docConfig : _documentConfigMap.values() )
    {
      String serverName = docConfig.getServerName();
      String documentId = docConfig.getDocumentId();
      if( handledDoc.add( documentId ) )
      {
        SolrServerConfig solrServerConfig = _serverNameToTypeMap.get( serverName );
        if( solrServerConfig == null )
        {
          // If the server configuration is null, then server is mis-configured
          // for one of its document types
          SolrLogger.error( "Solr document {} mapped to nonexistent server {}", documentId, serverName );
        }
        else
        {
          // If a server has embedded and we are in prod, complain.
          if( handledServer.add( serverName ) )
          {
            // Only logs here; the hard failure for embedded servers in production comes later, in
            // createSolrServer, when a client is requested.
            if( solrServerConfig.getSolrServerType() == EMBEDDED && isProductionServer )
            {
              SolrLogger.error( "!!!" );
              SolrLogger.error( "!!! The server is in \"production\" mode.  Embedded Solr is not supported but Solr document '{}' is using it.", documentId );
              SolrLogger.error( "!!!" );
            }
          }
        }
      }
    }
  }

  /**
   * Null when the manager was started from a string.
   */
  public File getConfigFile()
  {
    return _configFile;
  }


  /**
   * Retrieves a named property value from the server configuration.
   * 
   * @param solrClient the solr server that determines which configuration to use.
   * @param propertyName the name of the property to retrieve.
   * @return the property value if found, null if not found.
   */
  public synchronized String getServerProperty(SolrClient solrClient, String propertyName) {
    // Returns null both for a client this manager did not create and for a property the server
    // config lacks.
    String propertyValue = null;
    SolrServerConfig serverConfig = _serverToConfigMap.get(solrClient);
    if (serverConfig != null) {
      propertyValue = serverConfig.getProperties().get(propertyName);
    }
    return propertyValue;
  }

  /**
   * Unlike findServer, a missing document config is thrown to the caller instead of being logged.
   */
  public synchronized void registerServers( String documentId ) throws SolrServerCreationException
  {
    DocumentConfig documentConfig = _documentConfigMap.get( documentId );
    if( documentConfig != null )
    {
      registerServers( documentConfig );
    }
    else
    {
      throw new SolrServerCreationException( "No server configuration found for document id '" + documentId + "'." );
    }
  }

  /**
   * Same map as the id lookup, keyed here by document type; only the error message differs.
   */
  private void registerServersByDocumentType(String docType) throws SolrServerCreationException {
    DocumentConfig documentConfig = _documentConfigMap.get(docType);
    if (documentConfig != null) {
      registerServers(documentConfig);
    } else {
      throw new SolrServerCreationException("No server configuration found for document type '" + docType + "'.");
    }
  }

  /**
   * Each document type of the document gets its own client instance, built from the same server
   * config, unless one is already cached. A null from createSolrServer is logged and not cached,
   * so a later lookup tries again. An exception on one type leaves the types handled before it
   * registered.
   */
  private void registerServers( DocumentConfig documentConfig ) throws SolrServerCreationException
  {
    for( String docType : documentConfig.getDocumentTypes() )
    {
      SolrClient theSolrServer = _serverMap.get( docType );
      if( theSolrServer == null )
      {
        String serverName = documentConfig.getServerName();
        if( serverName == null )
        {
          throw new SolrServerCreationException( "No server configuration defined for document id '" + documentConfig.getDocumentId() + "'." );
        }
        SolrServerConfig serverConfig = _serverNameToTypeMap.get( serverName );
        if( serverConfig == null )
        {
          throw new SolrServerCreationException( "Server configuration named '" + serverName + "', referenced by document id '" + documentConfig.getDocumentId() + "' not found." );
        }
        theSolrServer = createSolrServer( serverConfig, docType );
        if( theSolrServer != null )
        {
          SolrLogger.info( "Mapped {} to server {}", docType, theSolrServer );
          storeSolrServerMapping( docType, theSolrServer, serverConfig );
        }
        else
        {
          SolrLogger.error( "Unsupported server type {} for configuration {}", serverConfig.getSolrServerType(), serverConfig.getName() );
        }
      }
    }
  }

  /**
   * Returns null for any server type without a case here, and registerServers logs that as
   * unsupported.
   */
  protected SolrClient createSolrServer( SolrServerConfig serverConfig, String docType )
          throws SolrServerCreationException
  {
    SolrClient theSolrServer = null;
    switch( serverConfig.getSolrServerType() )
    {
      case HTTP:
        theSolrServer = createServer( SimpleHttpSolrServer.class, serverConfig, docType );
        break;
      case EMBEDDED:
        // Embedded clients are allowed only after validateConfiguration has run with
        // isProductionServer false.
        if( _allowEmbedded )
        {
          if( _embeddedConfigLogMsg != null )
          {
            SolrLogger.info( _embeddedConfigLogMsg );
            _embeddedConfigLogMsg = null;
          }
          theSolrServer = createServer( EmbeddedSolrServer.class, serverConfig, docType );
        }
        else
        {
          throw new SolrServerCreationException( "Embedded Solr Server not allowed in production (used by docType '" + docType + "')" );
        }
        break;
      case CLOUD:
        theSolrServer = createServer( GWCloudSolrServer.class, serverConfig, docType );
        break;
      default:
        break;
    }
    return theSolrServer;
  }


  /**
   * Class.forName with one argument loads the class through the defining loader of this class.
   */
  protected SolrClient createServer( String className, SolrServerConfig serverConfig, String docType ) throws SolrServerCreationException
  {
    try
    {
      return createServer( Class.forName( className ), serverConfig, docType );
    }
    catch( ClassNotFoundException ex )
    {
      throw new SolrServerCreationException( "SolrServer creation failed for doctype " + docType, ex );
    }
  }

  /**
   * getDeclaredMethod finds only a createServer declared on the class itself, not on a superclass,
   * with parameters SolrServerConfig, String, IConfigServices and SolrCredentialsProvider; invoke
   * gets a null receiver, so the method must be static. Each call gets a new ConfigServices
   * wrapping this manager.
   */
  protected SolrClient createServer( Class<?> solrServerClass, SolrServerConfig serverConfig, String docType ) throws SolrServerCreationException
  {
    try
    {
      Method initMethod = solrServerClass.getDeclaredMethod( "createServer", SolrServerConfig.class, String.class, IConfigServices.class, SolrCredentialsProvider.class );
      return (SolrClient)initMethod.invoke( null, serverConfig, docType, new ConfigServices( this ),
          getCredentialsProvider() );
    }
    catch( Exception ex )
    {
      if( ex instanceof SolrServerCreationException )
      {
        throw (SolrServerCreationException)ex;
      }
      else
      {
        // Any other failure, such as a missing method, access error or invocation failure, is
        // wrapped with the doc type for context.
        throw new SolrServerCreationException( "SolrServer creation failed for doctype " + docType, ex );
      }
    }
  }

  /**
   * Returns the solr server for the given doctype, registering it on first use.
   */
  public final synchronized SolrClient findServer( String docType )
  {
    // Lookups that fail are logged and return null; nothing is cached, so the next call tries
    // again.
    SolrClient solrClient = _serverMap.get( docType );
    if( solrClient == null )
    {
      try
      {
        registerServersByDocumentType( docType );
        solrClient = _serverMap.get( docType );
      }
      catch( SolrServerCreationException ex )
      {
        SolrLogger.error( ex.getMessage(), ex );
      }
    }
    return solrClient;
  }

  /**
   * Writes the cache and the reverse map together so that getServerProperty can resolve every
   * cached client.
   */
  private synchronized void storeSolrServerMapping(String docType, SolrClient server, SolrServerConfig serverConfig) {
    _serverMap.put(docType, server);
    _serverToConfigMap.put(server, serverConfig);
  }

  /**
   * Shuts down all servers.
   */
  public synchronized void shutdown() throws Exception
  {
    // An exception from close leaves the method at once, skipping the clear and the embedded
    // cleanup below.
    for( SolrClient server : _serverMap.values() )
    {
      server.close();
    }
    _serverMap.clear();

    // Shutdown cores in EmbeddedSolrServer
    Map<String, Object> containerMap = EmbeddedSolrServer.getContainerMap( new ConfigServices( this ) );
    for( Object coreContainer : containerMap.values() )
    {
      try
      {
        Class<?> serverCls = coreContainer.getClass();
        Method shutdownMethod = serverCls.getDeclaredMethod( "shutdown" );
        shutdownMethod.invoke( coreContainer );
      }
      catch( NoSuchMethodException ex )
      {
        SolrLogger.warn( "No shutdown() method found for CoreContainer instance {}", coreContainer );
      }
    }
    containerMap.clear();

    // Delete directories used by embedded server if required
    SolrServerConfig embeddedServerConfig = _serverNameToTypeMap.get( EMBEDDED.toString().toLowerCase() );
    if( embeddedServerConfig != null )
    {
      // Deletion needs deleteonexit to be exactly "true" and a non-empty solrroot; a failed delete
      // only warns.
      if( "true".equals( embeddedServerConfig.getProperties().get( DELETE_ON_EXIT_PROP ) ) )
      {
        String solrRoot = embeddedServerConfig.getProperties().get( SOLR_ROOT_PROP );
        if( solrRoot != null && solrRoot.length() > 0 )
        {
          SolrLogger.trace( "Deleting temporary solr index at {}", solrRoot );
          try
          {
            FileUtils.deleteDirectory( new File( solrRoot ) );
          }
          catch( IOException ex )
          {
            SolrLogger.warn( "Error while removing temporary solr installation at {}", solrRoot, ex );
          }
        }
      }
    }
  }

  private String createServerUrl( Map<String, String> serverProperties, String docType )
      throws MalformedURLException
  {
    StringBuilder sb = new StringBuilder( 128 );
    boolean useSecureTransport = Boolean.parseBoolean( serverProperties.get( SECURE_TRANSPORT_PROP ) );
    String protocol = useSecureTransport ? "https://" : "http://";
    sb.append( protocol );
    sb.append( serverProperties.get( HOST_PROP ) );
    sb.append( ':' );
    sb.append( serverProperties.get( PORT_PROP ) );
    sb.append( '/' );
    sb.append( _configProperties.get( CORE_PREFIX_PROP ) );
    sb.append( '/' );
    sb.append( docType );
    return new URL( sb.toString() ).toString();
  }

  private Object getProperty( String key )
  {
    // Backs ConfigServices.getProperty; returns null for unknown keys.
    return _objectMap.get( key );
  }

  private Object setProperty( String key, Object value )
  {
    // Returns the previous value stored under the key, or null if there was none.
    return _objectMap.put( key, value );
  }

  /**
   * Provides a limited interface to the SolrServerMgr which only allows read-only access and/or
   * access to cached objects.
   */
  private static class ConfigServices implements IConfigServices
  {
    /**
     * Every method below delegates to this manager, giving factories access to the global params,
     * the shared object map and URL building.
     */
    private SolrServerMgr _serverMgr;

    public ConfigServices( SolrServerMgr serverMgr )
    {
      _serverMgr = serverMgr;
    }

    @Override
    public String getConfigProperty( String key )
    {
      // Reads the synchronized global param map directly, without taking the manager's lock.
      return _serverMgr._configProperties.get( key );
    }

    @Override
    public Object getProperty( String key )
    {
      return _serverMgr.getProperty( key );
    }

    @Override
    public Object setProperty( String key, Object value )
    {
      return _serverMgr.setProperty( key, value );
    }

    @Override
    public String createServerUrl( Map<String, String> serverProperties, String docType )
        throws MalformedURLException
    {
      return _serverMgr.createServerUrl( serverProperties, docType );
    }
  }
}
