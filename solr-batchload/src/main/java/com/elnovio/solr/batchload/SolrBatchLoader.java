/*
 * Drives one batch load of a single configured entity. The constructors read the configuration,
 * set up or adopt a Solr server manager, resolve the data source and create the pre-queries;
 * doBatchLoad then builds the pipeline, runs it to write XML documents and, unless disabled,
 * triggers a Solr data import. Pipeline stages are handed this loader, and failures recorded
 * through setException from any thread are rethrown by generateXmlDocuments once the final sink's
 * thread ends. A manager created here is shut down by shutdown; one passed in is left to its
 * owner. buildDataFlowGraph must run before generateXmlDocuments, since the sink is created there.
 */
package com.elnovio.solr.batchload;

import com.elnovio.solr.batchload.node.Entity;
import com.elnovio.solr.batchload.node.FileSink;
import com.elnovio.solr.batchload.node.Joiner;
import com.elnovio.solr.batchload.node.sorter.SorterFactory;
import com.elnovio.solr.batchload.pipe.itf.Producer;
import com.elnovio.solr.batchload.pipe.itf.Runner;
import com.elnovio.solr.batchload.postprocess.PostProcessor;
import com.elnovio.solr.batchload.xform.TransformDriver;
import com.elnovio.solr.config.BatchLoadConfig;
import com.elnovio.solr.config.PostProcessorNode;
import com.elnovio.solr.config.TransformerNode;
import com.elnovio.solr.db.PreQueries;
import com.elnovio.solr.server.SolrServerMgr;
import com.elnovio.solr.util.SolrLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.solr.client.solrj.SolrClient;
import org.w3c.dom.Document;

/**
 * Solr Batch Loader
 */
public class SolrBatchLoader
{
  private final Date _startTime;
  /**
   * True only when no manager was passed to the constructor; shutdown closes the manager only in
   * that case.
   */
  private boolean _standalone;
  private BatchLoadConfig _config;

  private PreQueries _preQueries;
  private boolean _debug;
  private boolean _disableSolrDataImport;
  private boolean _solrDataImportStarted;
  private boolean _solrDataImportCompleted;
  private Utils.GWApp _gwApp;
  private SolrServerMgr _solrServerMgr;
  private String _absolutePathToWorkDir;
  private String _absolutePathToSortExe;
  private Utils.SortType _sortType;
  private Utils.SortFieldArgStyle _sortFieldArgStyle;
  private String _entitySortMemSize;
  private String _absolutePathToSortTmpDir;
  private int _numTransformThreads;
  /**
   * Key used to look up the Solr server, built in initConfigProperties from the app prefix and
   * entity name.
   */
  private String _entityActiveDocumentType;
  private DataSource _dataSource;
  private String _entityName;
  private Runner _finalConsumer;
  /**
   * Atomic so an exception set on a pipeline thread is seen by the thread waiting in
   * generateXmlDocuments; a later set replaces an earlier one.
   */
  private final AtomicReference<Exception> _exception = new AtomicReference<>();

  public void setException(Exception e)
  {
    _exception.set(e);
  }

  public Exception getException()
  {
    return _exception.get();
  }

  public boolean getDebug()
  {
    return _debug;
  }

  public void setDebug(boolean debug)
  {
    _debug = debug;
  }

  public boolean getDisableSolrDataImport()
  {
    return _disableSolrDataImport;
  }

  public void setDisableSolrDataImport(boolean disableSolrDataImport)
  {
    _disableSolrDataImport = disableSolrDataImport;
  }

  public void setGWApp(Utils.GWApp gwApp)
  {
    _gwApp = gwApp;
  }

  public Utils.GWApp getGWApp()
  {
    return _gwApp;
  }

  public SolrServerMgr getSolrServerMgr()
  {
    return _solrServerMgr;
  }

  public void setSolrServerMgr(SolrServerMgr solrServerMgr)
  {
    _solrServerMgr = solrServerMgr;
  }

  public String getAbsolutePathToWorkDir()
  {
    return _absolutePathToWorkDir;
  }

  public void setAbsolutePathToWorkDir(String absolutePathToWorkDir)
  {
    _absolutePathToWorkDir = absolutePathToWorkDir;
  }

  public String getAbsolutePathToSortExe()
  {
    return _absolutePathToSortExe;
  }

  public void setAbsolutePathToSortExe(String absolutePathToSortExe)
  {
    _absolutePathToSortExe = absolutePathToSortExe;
  }

  public Utils.SortType getSortType()
  {
    return _sortType;
  }

  public void setSortType(Utils.SortType sortType)
  {
    _sortType = sortType;
  }

  public Utils.SortFieldArgStyle getSortFieldArgStyle()
  {
    return _sortFieldArgStyle;
  }

  public void setSortFieldArgStyle(Utils.SortFieldArgStyle sortFieldArgStyle)
  {
    _sortFieldArgStyle = sortFieldArgStyle;
  }

  public String getEntitySortMemSize()
  {
    return _entitySortMemSize;
  }

  public void setEntitySortMemSize(String entitySortMemSize)
  {
    _entitySortMemSize = entitySortMemSize;
  }

  public String getAbsolutePathToSortTmpDir()
  {
    return _absolutePathToSortTmpDir;
  }

  public void setAbsolutePathToSortTmpDir(String sortTempDir)
  {
    _absolutePathToSortTmpDir = sortTempDir;
  }

  public int getNumTransformThreads()
  {
    return _numTransformThreads;
  }

  public void setNumTransformThreads(int numTransformThreads)
  {
    _numTransformThreads = numTransformThreads;
  }

  public String getEntityName()
  {
    return _entityName;
  }

  public void setEntityName(String entityName)
  {
    _entityName = entityName;
  }

  public DataSource getDataSource()
  {
    return _dataSource;
  }

  public void setDataSource(DataSource dataSource)
  {
    _dataSource = dataSource;
  }

  public Date getStartTime()
  {
    return _startTime;
  }

  /**
   * Counted from construction, so logged durations include configuration, data source and
   * pre-query setup.
   */
  public long getSecsFromStart()
  {
    return Utils.getSecsFromStart(_startTime);
  }
  
  public PreQueries getPreQueries()
  {
    return _preQueries;
  }

  public boolean isSolrDataImportStarted()
  {
    return _solrDataImportStarted;
  }

  public boolean isSolrDataImportCompleted()
  {
    return _solrDataImportCompleted;
  }

  public SolrBatchLoader()
  {
    _startTime = Calendar.getInstance().getTime();
  }
  
  public SolrBatchLoader(String configName, Document doc, DataSource dataSourceOverride, SolrServerMgr solrServerMgrOverride) throws Exception
  { 
    this();

    //
    // If no Solr server manager is passed into the constructor then this is a standalone batchload.
    // Otherwise we are not responsible for shutdown.
    // 
    
    
    _config = BatchLoadConfig.create(configName, doc);

    // initConfigProperties must come first: the server step needs _entityName and
    // _entityActiveDocumentType, and it may override the work and sort directories read here.
    initConfigProperties();

    loadAndStartSolrServerMgr(solrServerMgrOverride);

    // On failure here the manager, if this loader created it, is shut down before rethrowing.
    try
    {
      loadDatasource(dataSourceOverride);
    
      loadAndExecutePrequeries();     
    }
    catch (Exception e)
    {
      // As in loadAndStartSolrServerMgr: the caller gets no loader to shut down.
      shutdown();

      throw e;
    }
  }

  private void initConfigProperties() throws Exception
  {
    // Each validating helper can throw, which aborts construction before any server manager
    // exists; the two directory parameters are read raw and validated later, after a possible
    // override.
    _gwApp = Utils.validateAppPrefix(_config.getParameterValue("appPrefix"));

    _debug = Utils.validateBoolean("debug", _config.getParameterValue("debug"));

    _disableSolrDataImport = Utils.validateBoolean("disableSolrDataImport", _config.getParameterValue("disableSolrDataImport"));

    _absolutePathToWorkDir = _config.getParameterValue("absolutePathToWorkDir");

    _absolutePathToSortExe = Utils.validateSortExe(_config.getParameterValue("absolutePathToSortExe"));

    _sortType = Utils.validateSortType(_config.getParameterValue("sortType"));

    _sortFieldArgStyle = Utils.validateSortFieldArgStyle(_config.getParameterValue("sortFieldArgStyle"));

    _entitySortMemSize = Utils.validateEntitySortMemSize(_config.getParameterValue("entitySortMemSize"));

    _absolutePathToSortTmpDir = _config.getParameterValue("absolutePathToSortTmpDir");

    _numTransformThreads = Utils.validateNumTransformThreads(_config.getParameterValue("numTransformThreads"));

    _entityName = _config.getEntityName();

    // For example, an app prefix that prints as "app" and entity "policy" give
    // "app_policy_active".
    _entityActiveDocumentType = _gwApp + "_" + _entityName + "_active";
  }
  
  private void loadAndStartSolrServerMgr(SolrServerMgr solrServerMgrOverride) throws Exception
  {
    try
    {
      if (solrServerMgrOverride == null)
      {
        _standalone = true;

        _solrServerMgr = Utils.validateSolrServerMgr(_config.getParameterValue("solrServerConfigFile"), _config.getSolrCredentialsNode());

        _solrServerMgr.registerServers(_entityName);
      }
      else
      {
        _standalone = false;

        _solrServerMgr = solrServerMgrOverride;
        
        _solrServerMgr.registerServers(_entityName);

        Utils.logParamValue("solrServerConfigFile", _solrServerMgr.getConfigFile().getAbsolutePath());
      }

      // The server found for the active document type supplies an optional "solrroot" property.
      String solrServerRootProp = _solrServerMgr.getServerProperty(_solrServerMgr.findServer(_entityActiveDocumentType), "solrroot");
      
      // When solrroot is set, both directories are derived and replace the configured ones; for
      // solrroot /srv/solr, app "app" and entity "policy" the work directory is
      // /srv/solr/app/solr/policy_active/workDir and the sort temp directory is its sortTmpDir
      // child.
      if (solrServerRootProp != null)
      {
        _absolutePathToWorkDir = new File(solrServerRootProp, _gwApp.toString() + File.separator + "solr" + File.separator + _entityName + "_active" + File.separator + "workDir").getCanonicalPath();

        _absolutePathToSortTmpDir = _absolutePathToWorkDir + File.separator + "sortTmpDir";
      }

      // Validation applies whether the paths were derived or taken from the configuration.
      _absolutePathToWorkDir = Utils.validateWorkDir(_absolutePathToWorkDir);

      _absolutePathToSortTmpDir = Utils.validateAbsolutePathToSortTmpDir(_absolutePathToSortTmpDir);
    }
    catch (Exception e)
    {
      // _solrServerMgr may still be null if validateSolrServerMgr threw, which shutdown tolerates;
      // in the passed-in case _standalone is false and nothing is closed.
      shutdown();
      
      throw e;
    }
  }

  private void loadDatasource(DataSource dataSourceOverride) throws Exception
  {
    // Both the configured node and the override go to validateDataSource, which decides which one
    // is used.
    _dataSource = Utils.validateDataSource(this, _config.getDataSourceNode(), dataSourceOverride);
  }
  
  private void loadAndExecutePrequeries() throws Exception
  {
    _preQueries = new PreQueries(this, _config.getPrequeries());
  } 

  public SolrBatchLoader(String configFile, DataSource dataSourceOverride, SolrServerMgr solrServerMgrOverride) throws Exception 
  {
    // The path serves both as the configuration name and as the file read into the DOM document.
    this(configFile, Utils.readConfigFile(configFile), dataSourceOverride, solrServerMgrOverride);
  }

  /**
   * Builds the pipeline: root entity, one sorted joiner per key, optional transformers,
   * post-processors and the final file sink.
   */
  public void buildDataFlowGraph() throws Exception
  {
    // Only runs of spaces collapse, so "select  a   from t" becomes "select a from t"; tabs and
    // newlines are kept.
    final String entityQuery = _config.getEntityElement().getAttribute("query").replaceAll(" +", " ");
    final String entityKeyAttr = _config.getEntityElement().getAttribute("keys");
    // Keys come from a comma list; each joiner's key is trimmed, as Table trims them.
    final List<String> keys = Arrays.asList(entityKeyAttr.split(","));
    // The root entity receives the full untrimmed key list and stage index 0.
    final Entity rootEntity = new Entity(this, _entityName, _dataSource, entityQuery, entityKeyAttr, 0);

    Producer lastProducer = rootEntity;
    String entityId;
    int numKeys = keys.size();
    Producer producer = null;
    
    // Joiners form a chain: joiner 0 sorts the root entity's output, and each later joiner sorts
    // the previous joiner's output; every joiner also gets the root entity. With keys "a, b" there
    // are two joiners, on "a" and then "b".
    for (int i = 0; i < numKeys; i++)
    {   
      String key = keys.get(i).trim();
      
      if (i == 0)
      {
        producer = rootEntity;
        entityId = _entityName;
      }
      else
      {
        producer = lastProducer;
        entityId = "Joiner";
      }
      
      // The sorter is labelled with the entity name for the first stage and "Joiner" for later
      // ones, plus the stage index.
      lastProducer = new Joiner(this, _config.getMVFieldElements(), _dataSource, rootEntity, SorterFactory.newInstance(this, entityId, i, producer), key, i);
    }

    // Only the producer at the end of the joiner chain strips keys and appends the closing tag;
    // with no keys it is the root entity itself.
    lastProducer.setStripKeysAndAppendClosingTag(true);

    List<TransformerNode> transformerNodes = _config.getTransformers();
    
    // A TransformDriver is added only when transformers are configured.
    if (! transformerNodes.isEmpty()) 
    {
      lastProducer = new TransformDriver(this, lastProducer, transformerNodes);
    }

    // Post-processors wrap one another in configuration order, so the last listed is outermost.
    for (PostProcessorNode ppNode : _config.getPostProcessors()) 
    {
      lastProducer = new PostProcessor(this, ppNode.getName(), lastProducer, ppNode);
    }
    
    // Container nesting is set on the outermost producer only, the one the sink reads.
    lastProducer.setNestInContainerElem(true);
    
    _finalConsumer = new FileSink(this, lastProducer); 
  }

  public void generateXmlDocuments() throws Exception
  {
    // The sink runs on its own named thread; this thread only waits for it.
    Thread finalConsumerThread = new Thread(_finalConsumer);
    finalConsumerThread.setName(_finalConsumer.getThreadName());
    finalConsumerThread.start();

    try
    {
      finalConsumerThread.join();
    }
    catch (InterruptedException e)
    {
      // An interrupt while waiting is treated as a pipeline failure.
      setException(e);
    }

    Exception e = getException();

    // Any exception recorded during the run, from any stage, surfaces here to the caller.
    if (e != null)
      throw e;
  }

  public void performDataImport() throws Exception
  {
    // Imports into the same server chosen for the work directory, via the active document type.
    SolrClient solrClient = _solrServerMgr.findServer(_entityActiveDocumentType);

    Utils.performDataImport(solrClient, _entityName);
  }
  
  public void shutdown()
  {
    // A manager supplied by the caller is never closed here, and errors are swallowed so shutdown
    // can run from finally blocks without hiding the original failure.
    if (_standalone && _solrServerMgr != null)
    {
      try
      {
        _solrServerMgr.shutdown();
      }
      catch (Exception e)
      {
      }
    }
  }
  
  public void doBatchLoad() throws Exception
  {
    try 
    {
      try
      {
        buildDataFlowGraph();
      }
      catch (Exception e)
      {
        String s = "Could not configure Solr batch loader: " + Utils.getThrowableMessage(e);
        
        SolrLogger.error(s);
        // Each phase rethrows a new Exception carrying only the phase name and message.
        throw new Exception(s);
      }

      SolrLogger.info("Start time: " + getStartTime());

      try
      {
        generateXmlDocuments();
        
        SolrLogger.info("Finished generating Xml documents in " + getSecsFromStart() + " second(s).");
      }
      catch (Exception e)
      {
        String s = "Failed to generate Xml documents: " + Utils.getThrowableMessage(e);
        
        SolrLogger.error(s);
        throw new Exception(s);
      }
      
      if (! _disableSolrDataImport)
      {
        try
        {
          // Setting started before the call means a failed import leaves started true and
          // completed false, so callers can tell the two apart.
          _solrDataImportStarted = true;
          
          performDataImport();
          
          _solrDataImportCompleted = true;
          
          SolrLogger.info("Finished importing documents into Solr in " + getSecsFromStart() + " second(s).");
        }
        catch (Exception e)
        {
          String s = "Failed to load Xml documents into Solr: " + Utils.getThrowableMessage(e);
          
          SolrLogger.error(s);
          throw new Exception(s);
        }
      }
      else
      {
        SolrLogger.info("Import into Solr is disabled by configuration.");
        SolrLogger.info("Use the DataImport page in the Solr Admin UI to complete the import when ready.");
      }
    }
    finally 
    {
      // Runs after success or any failure, closing a standalone manager.
      shutdown();
    }
  }

  public static void main(String[] args) throws Exception 
  { 
    try {
       // A wrong argument count logs the usage and exits with -1.
       if (args.length != 1)
       {
         SolrLogger.error("Usage: java com.elnovio.solr.batchload.SolrBatchLoader configFile");
         
         System.exit(-1);
       }
    
       // Passing no overrides makes this a standalone run using the configured data source and
       // server manager.
       SolrBatchLoader solrBatchLoader = new SolrBatchLoader(args[0], null, null);

       solrBatchLoader.doBatchLoad();
     }
    catch (Exception e) 
    {
      // Exceptions are logged, not rethrown; a failed load, like wrong usage, exits with -1.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PrintStream ps = new PrintStream(baos);
      
      e.printStackTrace(ps);
      
      String msg = e.getMessage();
      String stackTrace = baos.toString();

      // A null message is left out, leaving just the stack trace.
      SolrLogger.error("SolrBatchLoader failed: " + (msg != null ? msg + ", " : "") + stackTrace);

      System.exit(-1);
    }
  }
  
}
