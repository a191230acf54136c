/*
 * Sort node that uses a file-based sort command builder. It turns the inherited writer and stderr
 * thread start and join hooks into no-ops, so those helper threads are never started or joined
 * through these methods.
 */
package com.elnovio.solr.batchload.node.sorter;

import com.elnovio.solr.batchload.SolrBatchLoader;
import com.elnovio.solr.batchload.pipe.itf.Producer;

import java.io.IOException;

public class Windows7Sorter extends SorterBase {

  public Windows7Sorter(SolrBatchLoader loader, String name, int sortFieldIndex, Producer source) throws IOException {
    super(loader, name, sortFieldIndex, source);
  }

  @Override
  public void startWriterThread() { /* NOP */ }

  @Override
  public void startStdErrThread() { /* NOP */ }

  @Override
  public void joinWriterThread() { /* NOP */ }

  @Override
  public void joinStdErrThread() { /* NOP */ }

  @Override
  protected void innerRun() throws Exception {
    commandBuilder = new FileBasedSortCommandBuilder();
    runThread();
  }
}
