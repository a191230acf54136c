/*
 * Base for pipeline stages that read lines from an upstream producer's output stream. The producer
 * is added to runnerList, so RunnerImpl starts it before this stage runs and joins it afterward.
 */
package com.elnovio.solr.batchload.pipe.impl;

import com.elnovio.solr.batchload.SolrBatchLoader;
import com.elnovio.solr.batchload.pipe.itf.Consumer;
import com.elnovio.solr.batchload.pipe.itf.Producer;

import java.io.IOException;

public abstract class ConsumerImpl extends RunnerImpl implements Consumer {

  protected final InputPipe inputPipe;

  private boolean inputPipeClosed = false;

  public ConsumerImpl(SolrBatchLoader loader, String threadName, Producer source) throws IOException {
    super(loader, threadName);
    inputPipe = new InputPipe(source.getOutputStream());
    runnerList.add(source);
  }

  @Override
  public String readLine() throws IOException {
    return inputPipe.readLine();
  }

  @Override
  public boolean isInputPipeClosed() {
    return inputPipeClosed;
  }

  @Override
  protected void endRun() {
    try {
      inputPipe.close();
      // Set only after a successful close. If close throws, the trace is printed, the flag stays
      // false and the upstream threads are still joined.
      inputPipeClosed = true;
    } catch (IOException e) {
      e.printStackTrace();
    }

    super.endRun();
  }
}
