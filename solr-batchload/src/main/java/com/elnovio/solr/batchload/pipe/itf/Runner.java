/*
 * A Runnable that starts, joins and reports on its own thread.
 */
package com.elnovio.solr.batchload.pipe.itf;

public interface Runner extends Runnable {
    void startThread();
    void joinThread() throws InterruptedException;
    String getThreadName();
    Thread.State getThreadState();
}
