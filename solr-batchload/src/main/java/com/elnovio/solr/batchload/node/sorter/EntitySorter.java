/*
 * Sort node that installs a stdout-based sort command builder and then hands control to the run
 * logic inherited from SorterBase.
 */
package com.elnovio.solr.batchload.node.sorter;

import com.elnovio.solr.batchload.SolrBatchLoader;
import com.elnovio.solr.batchload.pipe.itf.Producer;

import java.io.IOException;

public class EntitySorter extends SorterBase {

  public EntitySorter(SolrBatchLoader loader, String name, int sortFieldIndex, Producer source) throws IOException {
    super(loader, name, sortFieldIndex, source);
  }

  @Override
  protected void innerRun() throws Exception {
    commandBuilder = new StdoutBasedSortCommandBuilder();
    runThread();
  }
}
