/*
 * Sorts lines through the external sort program with the file-based builder, so sorted output
 * reaches the next node from the output file after exit rather than from stdout. The writer thread
 * is replaced so it only drains stdout and discards it.
 */
package com.elnovio.solr.batchload.node.sorter;

import com.elnovio.solr.batchload.SolrBatchLoader;
import com.elnovio.solr.batchload.node.cmdrun.CommandRunnerBase;
import com.elnovio.solr.batchload.pipe.itf.Producer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class MVFieldSorter extends SorterBase {

  public MVFieldSorter(SolrBatchLoader loader, String name, int sortFieldIndex, Producer source) throws IOException {
    super(loader, name, sortFieldIndex, source);
  }

  @Override
  protected void startWriterThread() {
    Runnable writerRunnable = new Runnable() {
      @Override
      public void run() {
        BufferedReader br = null;
        try {
          br = new BufferedReader(
              new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
          // stdout is redirected to the file, so anything still printed there is read and dropped
          // to keep the process from blocking.
          streamHandler.handleInput(br, CommandRunnerBase.NO_ACTION);

        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          try {
            if (br != null) {
              br.close();
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    };
    writerThread = new Thread(writerRunnable, buildInternalThreadName("WriterThread"));
    writerThread.start();
  }

  @Override
  protected void innerRun() throws Exception {
    // runThread uses this builder, so it must be set first.
    commandBuilder = new FileBasedSortCommandBuilder();
    runThread();
  }
}
