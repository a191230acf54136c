/*
 * Thread base for pipeline stages. Its run method starts every upstream runner, then calls the
 * optional prepend hook, the subclass body and the optional append hook in that order. In finally
 * it joins the upstream runners. Any failure is logged and stored on the shared loader instead of
 * propagating, and SQL failures get a detailed message.
 */
package com.elnovio.solr.batchload.pipe.impl;

import com.elnovio.solr.batchload.BatchLoadSQLException;
import com.elnovio.solr.batchload.SolrBatchLoader;
import com.elnovio.solr.batchload.pipe.itf.Runner;
import com.elnovio.solr.util.SolrLogger;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public abstract class RunnerImpl extends Thread implements Runner {
  protected SolrBatchLoader loader;
  protected List<Runner> runnerList = new LinkedList<Runner>();

  public RunnerImpl(SolrBatchLoader loader, String threadName) {
    super();
    // The thread id suffix keeps names distinct when several stages share a name.
    this.setName(threadName + "-" + this.getId());
    this.loader = loader;
  }

  protected void startRun() {
    for (Runner runner : runnerList)
      runner.startThread();
  }

  /**
   * This hook is package-private, so only subclasses in this package can override it.
   */
  void prependDataToStream() throws Exception { }       // for the derived class to override & optionally implement

  protected abstract void innerRun() throws Exception;  // must be implemented by the derived class

  void appendDataToStream() throws Exception  { }       // for the derived class to override & optionally implement

  protected void endRun() {
    for (Runner runner : runnerList) {
      try {
        runner.joinThread();
      } catch (InterruptedException e) {
        e.printStackTrace();
        // Rethrowing stops the loop, so runners after the interrupted join are not joined.
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  public void run() {
    try {
      startRun();
      prependDataToStream();
      innerRun();
      appendDataToStream();
    } catch (BatchLoadSQLException bse) {
      SolrLogger.error(buildErrorString(bse));
      loader.setException(bse);
    } catch (Exception e) {
      SolrLogger.error(e.getMessage());
      loader.setException(e);
    } finally {
      endRun();
    }
  }

  @Override
  public void startThread() {
    this.start();
  }

  @Override
  public void joinThread() throws InterruptedException {
    this.join();
  }

  @Override
  public String getThreadName() {
    return this.getName();
  }

  @Override
  public State getThreadState() {
    return this.getState();
  }

  private static String buildErrorString(BatchLoadSQLException bse) {
    StringBuilder sb = new StringBuilder(256);

    sb.append(String.format("SQL Exception for query: %s", bse.getQuery()) + "\n");

    // Walks the getNextException chain, starting with bse itself, and adds the state, message and
    // error code of each linked exception.
    SQLException se = bse;
    while (se != null) {
      sb.append("State  : " + se.getSQLState() + "\n");
      sb.append("Message: " + se.getMessage() + "\n");
      sb.append("Error  : " + se.getErrorCode() + "\n");
      se = se.getNextException();
    }
    return sb.toString();
  }
}
