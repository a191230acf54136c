/*
 * Builds SolrBatchLoader instances with debug on, a started SolrServerMgr, a work directory,
 * external sort settings and an H2 JDBC data source. The two variant methods build the default
 * instance and then set only the sort type.
 */
package com.elnovio.solr.batchload.datagen;

import com.elnovio.solr.batchload.BatchLoadDataSource;
import com.elnovio.solr.batchload.SolrBatchLoader;
import com.elnovio.solr.batchload.Utils;
import com.elnovio.solr.server.SolrServerMgr;

import java.io.File;

/**
 * Factory for creating SolrBatchLoader instances.
 */
public class SolrBatchLoaderFactory {
  public static SolrBatchLoader newDefaultInstance(final File solrServerMgrConfigFile) throws Exception {
    final SolrBatchLoader solrBatchLoader = new SolrBatchLoader();
    solrBatchLoader.setDebug(true);
    solrBatchLoader.setGWApp(Utils.GWApp.cc);

    final SolrServerMgr solrServerMgr = new SolrServerMgr();
    // The manager is started before it is given to the loader, so a start failure throws out of
    // the factory and no loader is returned.
    solrServerMgr.start(solrServerMgrConfigFile, false);
    solrBatchLoader.setSolrServerMgr(solrServerMgr);


    // The work directory is the JVM temp directory, so it changes with the java.io.tmpdir system
    // property.
    solrBatchLoader.setAbsolutePathToWorkDir(System.getProperty("java.io.tmpdir"));
    solrBatchLoader.setAbsolutePathToSortExe("/usr/bin/sort");
    solrBatchLoader.setSortType(Utils.SortType.lexicographic);
    solrBatchLoader.setEntitySortMemSize("2G");
    solrBatchLoader.setSortFieldArgStyle(Utils.SortFieldArgStyle.posix);

    // The data source takes the loader itself, so it can only be built after the loader exists.
    final BatchLoadDataSource batchLoadDataSource = new BatchLoadDataSource(solrBatchLoader, "Database driver from Elnovio app",
      "org.h2.Driver", "jdbc:h2:file:/tmp/elnovio/diamond/cc;MODE=Oracle;user=;password=");
    solrBatchLoader.setDataSource(batchLoadDataSource);

    return solrBatchLoader;
  }

  public static SolrBatchLoader newInstanceWithNumericSort(final File solrServerMgrConfigFile) throws Exception {
    final SolrBatchLoader solrBatchLoader = newDefaultInstance(solrServerMgrConfigFile);
    // Overrides the lexicographic sort type set by the default instance.
    solrBatchLoader.setSortType(Utils.SortType.numeric);
    return solrBatchLoader;
  }

  public static SolrBatchLoader newInstanceWithLexicographicSort(final File solrServerMgrConfigFile) throws Exception {
    final SolrBatchLoader solrBatchLoader = newDefaultInstance(solrServerMgrConfigFile);
    solrBatchLoader.setSortType(Utils.SortType.lexicographic);
    return solrBatchLoader;
  }
}
