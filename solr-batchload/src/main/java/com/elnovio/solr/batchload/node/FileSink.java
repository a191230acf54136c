/*
 * Writes every line read from its producer to <work dir>/<entity name>.xml as UTF-8, adding \n
 * after each, and stops when readLine returns null.
 */
package com.elnovio.solr.batchload.node;

import com.elnovio.solr.batchload.SolrBatchLoader;
import com.elnovio.solr.batchload.pipe.impl.ConsumerImpl;
import com.elnovio.solr.batchload.pipe.itf.Producer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class FileSink extends ConsumerImpl {
  private final Writer writer;

  public FileSink(SolrBatchLoader loader, Producer source) throws IOException {
    super(loader, "FileSink-" +loader.getEntityName(), source);
    String path = loader.getAbsolutePathToWorkDir() + File.separatorChar + loader.getEntityName()+".xml";
    // The file is opened, and any existing file with that name truncated, as soon as the sink is
    // built, before innerRun reads anything.
    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8));
  }

  @Override
  protected void innerRun() throws Exception {
    String line;
    try {
      while((line = readLine()) != null){
          writer.write(line + "\n");
      }
    } finally {
      // close flushes the buffer, also when reading or writing failed part way.
      writer.close();
    }
  }
}
