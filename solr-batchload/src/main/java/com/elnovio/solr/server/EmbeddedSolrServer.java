package com.elnovio.solr.server;

import com.elnovio.solr.config.SolrServerConfig;
import com.elnovio.solr.util.SolrLogger;
import com.elnovio.solr.util.SolrMiscUtil;
import com.elnovio.solr.util.SolrServerCreationException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.solr.client.solrj.SolrClient;

/**
 * Creates and configures an embedded Solr server as per requested configuration.
 */
public class EmbeddedSolrServer extends DelegatingSolrServer {
  /**
   * Keys under which shared embedded state is stored in IConfigServices, so it is created once per
   * config services rather than per server.
   */
  public static final String EMB_CLASSLOADER = "embeddedClassLoader";
  public static final String EMB_CONTAINERS = "embeddedContainers";
  public static final String EMB_LIBFOLDER = "embeddedLibFolder";
  public static final String EMB_PROVISIONED ="isEmbeddedProvisioned";

  /**
   * Every failure leaves as SolrServerCreationException; other exceptions are wrapped with the
   * document type in the message.
   */
  public static SolrClient createServer(SolrServerConfig serverConfig, String docType, IConfigServices configServices,
          SolrCredentialsProvider credentialsProvider) throws SolrServerCreationException {
    try {
      // If embedded Solr has not yet been installed and provisioned then do that now
      EmbeddedSolrServer.ensureProvisioning(serverConfig, configServices);

      // Get the properties we need
      String solrHome = serverConfig.getProperties().get("solrhome");

      // Create server
      SolrLogger.info("Registering embedded server for document type " + docType + " -> " + solrHome);

      // Must run after provisioning, because provisioning is what records the library folder used
      // to build this loader.
      ClassLoader solrCL = EmbeddedSolrServer.getEmbeddedClassLoader(configServices);

      return EmbeddedSolrServer.createEmbeddedSolrServer(serverConfig, docType, solrCL, configServices);
    } catch (Exception ex) { // ensureProvisioning throws Exception
      if (ex instanceof SolrServerCreationException) {
        throw (SolrServerCreationException) ex;
      }

      throw new SolrServerCreationException("Unable to start embedded Solr server for " + docType, ex);
    }
  }

  /**
   * Ensures that embedded Solr has been installed and provisioned once.  With provision "auto" a temp folder
   * is used as the Solr root; with provision "true" the configured Solr root is used.
   *
   * @param serverConfig configuration of the embedded Solr server
   * @param configServices the object to set the provisioning property on
   * @throws Exception in case problem occurred
   */
  private static void ensureProvisioning(SolrServerConfig serverConfig, IConfigServices configServices) throws Exception {
    // Have we already provisioned Solr?
    Boolean provisioned = (Boolean) configServices.getProperty(EMB_PROVISIONED);
    // Identity comparison with Boolean.TRUE; a null property, meaning not yet provisioned, also
    // takes this branch.
    if (provisioned != Boolean.TRUE) {
      Map<String, String> properties = serverConfig.getProperties();

      // Get the appcode, the provisioning mode and the Solr root
      String appCode = configServices.getConfigProperty("appcode");

      String provision = properties.get("provision");
      String solrRoot = properties.get("solrroot");

      Map<String, String> writableProperties = serverConfig.getWritableProperties();

      // If auto provision is configured then we need to create our temp folder as the Solr root
      if ("auto".equals(provision)) {
        // A fresh temp folder per process, marked for deletion on exit so auto-provisioned indexes
        // do not persist.
        solrRoot = SolrMiscUtil.createTempDir("solrindex").getCanonicalPath();

        writableProperties.put("deleteonexit", "true"); // Tell the solr server to delete its files on exit
        writableProperties.put("solrroot", solrRoot); // Set the solr root
      } else if ("true".equals(provision) && (solrRoot != null)) { // provisioning at solr root
        solrRoot = new File(solrRoot).getCanonicalPath();
        writableProperties.put("solrroot", solrRoot);
      }

      // Provision into the Solr root unless provision is "false"
      if (((solrRoot != null) && (appCode != null)) && !"false".equals(provision)) {
        // Do the provisioning
        provisionSolr(serverConfig, appCode, configServices);
      }

      // Note that we've done the provisioning step
      configServices.setProperty(EMB_PROVISIONED, Boolean.TRUE);
    }
  }

  /**
   * Locates the <appcode>-gwsolr.zip file, provisions Solr from it into the Solr root and records the
   * resulting Solr home and library folder.
   *
   * @param serverConfig configuration of the embedded Solr server
   * @param appCode the application code to provision Solr for
   * @param configServices the object to store the library folder onto
   * @throws Exception any error occurred during provisioning
   */
  private static void provisionSolr(SolrServerConfig serverConfig, String appCode, IConfigServices configServices)
      throws Exception {
    Map<String, String> properties = serverConfig.getProperties();

    // Find the provisionable zip file.  Format is "app-<appcode>/<appcode>-gwsolr.zip"
    String gwSolrZipStr = properties.get("gwsolrzip");
    File gwSolrZip = null;
    // Expected name, e.g. appcode "cc" gives "cc-gwsolr.zip".
    String gwSolrZipFileName = appCode + "-gwsolr.zip";
    boolean found = false;
    if (gwSolrZipStr != null) {
      gwSolrZip = new File(gwSolrZipStr);
      // An explicit path that does not exist is not followed by the search below; it goes straight
      // to the not-found error.
      if (gwSolrZip.exists()) {
        found = true;
        // If the expected gwsolrzip name is not used
        if (!gwSolrZip.getName().equals(gwSolrZipFileName)) {
          SolrLogger.warn("File specified in \"gwsolrzip\" parameter in solrserver-config.xml file is not named "
              + gwSolrZipFileName);
        }
      }
    } else {
      // Construct the zip path
      String zipInApp = "app-" + appCode + "/" + gwSolrZipFileName;

      // The search below is relative to the working directory, so the result depends on where the
      // process was started.
      File currentDirectory = new File("").getAbsoluteFile();
      SolrLogger.info("Attempting to locate " + gwSolrZipFileName + " from directory " + currentDirectory.getCanonicalPath());

      // When run from test-matrix, check the configenv directories
      if (currentDirectory.getName().equals("test-matrix")) {
        // Tried in order; the first existing candidate wins.
        String[] possibleRoots = {"../gitmo", "../.."};
        for (String root : possibleRoots) {
          gwSolrZip = new File(root + "/configenv/" + zipInApp);
          if (gwSolrZip.exists()) {
            found = true;
            break;
          }
        }
      } else {
        gwSolrZip = new File("solr/" + gwSolrZipFileName);
        if (gwSolrZip.exists()) {
          found = true;
        } else {
          // Last check the project location for the file
          List<String> supportedApps = Arrays.asList("all", "cc", "pc", "ab", "bc", "px");
          // Only applies when run from projects/<app>, e.g. projects/cc resolves
          // ../../app-cc/cc-gwsolr.zip.
          if (supportedApps.contains(currentDirectory.getName()) && (currentDirectory.getParentFile() != null) &&
              "projects".equals(currentDirectory.getParentFile().getName())) {
            gwSolrZip = new File("../../" + zipInApp);
            if (gwSolrZip.exists()) {
              found = true;
            }
          }
        }
      }
    }
    // Report on not finding the file
    if (!found) {
      throw new RuntimeException("Cannot locate " + gwSolrZipFileName + ".  Run '" + appCode +
          " solr' to create it or specify the location of the zip file in the " + "solrserver-config.xml file");
    } else {
      // Log the location of the gwsolrzip file
      SolrLogger.info("Using file at location " + gwSolrZip.getAbsolutePath() + " as " + gwSolrZipFileName + " file.");
    }

    // Install and provision Solr
    String solrRootStr = properties.get("solrroot");
    SolrLogger.info("Installing and provisioning embedded Solr in folder " + solrRootStr);
    File solrRoot = new File(solrRootStr);
    // Here solrroot is read back from the properties, picking up the canonical or temp path
    // written by ensureProvisioning.
    SolrProvisioner.provisionServer(solrRoot, appCode, gwSolrZip, true);
    File explodedWarDir = new File(solrRoot, appCode + "/" + appCode + "-gwsolr");

    // Override the properties we need to get Solr to work when embedded
    Map<String, String> writableProperties = serverConfig.getWritableProperties();
    // The Solr home lies inside the provisioned tree at <solrroot>/<appcode>/solr.
    writableProperties.put("solrhome", new File(solrRoot, appCode + "/solr").getAbsolutePath());
    // Use the exploded war's library folder as the lib dir
    File embeddedLibFolder = new File(explodedWarDir, "WEB-INF/lib");
    // Stored as a File so getEmbeddedClassLoader can build the loader from it later.
    configServices.setProperty(EMB_LIBFOLDER, embeddedLibFolder);
    writableProperties.put("libdir", embeddedLibFolder.getAbsolutePath());
  }

  /**
   * Returns the embedded class loader for this application instance, creating it on first use and storing it
   * in the config services.
   *
   * @param configServices the host to fetch the CL from
   * @return the embedded class loader to use for this application instance
   * @throws MalformedURLException when the lib URL jars are in error
   */
  private static ClassLoader getEmbeddedClassLoader(IConfigServices configServices) throws MalformedURLException {
    // Double-checked creation: a quick unsynchronized read, then a re-read under the lock so
    // concurrent callers share one loader.
    ClassLoader solrCL = (ClassLoader) configServices.getProperty(EMB_CLASSLOADER);

    if (solrCL == null) {
      // Locks on the same monitor as the static createLoader methods, serialising loader creation
      // with them.
      synchronized (EmbeddedSolrClassLoader.class) {
        solrCL = (ClassLoader) configServices.getProperty(EMB_CLASSLOADER);

        if (solrCL == null) {
          // Null when neither provisioning nor a manual configuration recorded it; the container
          // lib folder is recorded only by a manual configuration that has one.
          File solrLibFolder =(File) configServices.getProperty(EMB_LIBFOLDER);
          File containerLibFolder = (File) configServices.getProperty("embeddedContainerLibFolder");
          SolrLogger.info("Creating embedded Solr class loader for " + ((solrLibFolder != null) ?
              solrLibFolder.getAbsolutePath() : "(null)"));
          solrCL = EmbeddedSolrClassLoader.createLoader(solrLibFolder, containerLibFolder);
        }

        configServices.setProperty(EMB_CLASSLOADER, solrCL);
      }
    }

    return solrCL;
  }

  private static SolrClient createEmbeddedSolrServer(SolrServerConfig serverConfig, String docType,
      ClassLoader solrCL, IConfigServices configServices) throws Exception {
    SolrClient solrServer;
    Thread ct = Thread.currentThread();
    ClassLoader contextCL = ct.getContextClassLoader();

    // Containers are shared per Solr home, so several document types (cores) over one home reuse a
    // single loaded container.
    Map<String, Object> containerMap = getContainerMap(configServices);

    String solrHome = serverConfig.getProperties().get("solrhome");
    try {
      // Solr classes are loaded and constructed reflectively through solrCL because they are not
      // visible through this class's own loader.
      ct.setContextClassLoader(solrCL);

      // Create the core container for the embedded Solr server using the container map as necessary
      Class<?> coreContainerCls = solrCL.loadClass("org.apache.solr.core.CoreContainer");
      Object container = containerMap.get(solrHome);
      if (container == null) {
        Constructor coreCtor = coreContainerCls.getDeclaredConstructor(Path.class, Properties.class);
        container = coreCtor.newInstance(Paths.get(solrHome), new Properties());
        Method loadMethod = coreContainerCls.getDeclaredMethod("load");
        // load() reads the configuration under the Solr home; failures per core are collected
        // rather than thrown, so they are checked next.
        loadMethod.invoke(container);
        loadMethod = coreContainerCls.getDeclaredMethod("getCoreInitFailures");
        Map<String, Object> coreInitFailures = (Map<String, Object>) loadMethod.invoke(container);
        // Any core failure aborts creation and the container is shut down, not cached, so the next
        // attempt builds a fresh one.
        if (!coreInitFailures.isEmpty()) {
          StringBuilder sb = new StringBuilder();
          for (Map.Entry<String, Object> entry: coreInitFailures.entrySet()) {
            sb.append("Core initialization for target: " + entry.getKey()
                + " threw exception: " + entry.getValue().getClass().getField("exception").get(entry.getValue()) + "\n");
          }
          coreContainerCls.getDeclaredMethod("shutdown").invoke(container);
          throw new Exception("Solr core initialization failed:\n" + sb.toString() + "\n");
        }
        SolrLogger.info("Created embedded Solr container " + container + " for " + solrHome);
        // Cached only after a successful load.
        containerMap.put(solrHome, container);
      }

      Class<?> embeddedSolrServerCls = solrCL.loadClass("org.apache.solr.client.solrj.embedded.EmbeddedSolrServer");
      Constructor essCtor = embeddedSolrServerCls.getConstructor(coreContainerCls, String.class);
      // The document type is passed as the core name, so each docType must match a core under the
      // Solr home.
      SolrClient trueSolrServer = (SolrClient)essCtor.newInstance(container, docType);

      // Wrap it in our own embedded Solr server so that the classloader will be appropriately set in solr server operations
      solrServer = new EmbeddedSolrServer(trueSolrServer, solrCL);
      SolrLogger.info("Created embedded solr server for " + docType + " on " + solrHome);
    } finally {
      // Restored whether creation succeeded or threw.
      ct.setContextClassLoader(contextCL);
    }

    return solrServer;
  }

  /**
   * Not synchronized; concurrent first calls could each create and store a map.
   */
  static Map<String, Object> getContainerMap(IConfigServices configServices) {
    // Retrieve the container map from the provided config services, creating it if absent
    Map<String, Object> containerMap = (Map<String, Object>)configServices.getProperty(EMB_CONTAINERS);
    if (containerMap == null) {
      containerMap = new HashMap<String, Object>();
      configServices.setProperty(EMB_CONTAINERS, containerMap);
    }
    return containerMap;
  }

  private EmbeddedSolrServer(SolrClient delegate, ClassLoader solrServerCL) {
    super(delegate, solrServerCL);
  }
}
