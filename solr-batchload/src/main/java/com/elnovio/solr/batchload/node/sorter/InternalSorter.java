/*
 * In-memory sort node that reads every line from its source pipe, sorts the lines by a key field
 * and writes them out in order. Output begins only after the source is exhausted. Input is capped,
 * so a large input fails instead of being held in memory.
 */
package com.elnovio.solr.batchload.node.sorter;

import com.elnovio.solr.batchload.SolrBatchLoader;
import com.elnovio.solr.batchload.keyvalue.KeyValuePair;
import com.elnovio.solr.batchload.keyvalue.KeyValuePairFactory;
import com.elnovio.solr.batchload.pipe.impl.ConsumerProducerImpl;
import com.elnovio.solr.batchload.pipe.itf.Producer;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class InternalSorter extends ConsumerProducerImpl {
  private static final int MAXLINES = 10000;
  private final Comparator<String> comparator;

  private static class LineComparator implements Comparator<String> {
    private final KeyValuePairFactory keyValuePairFactory;

    LineComparator(SolrBatchLoader loader, int sortFieldIndex) {
      keyValuePairFactory = new KeyValuePairFactory(loader, sortFieldIndex);
    }

    @Override
    public int compare(String line1, String line2) {
      KeyValuePair kvPair1 = keyValuePairFactory.newKeyValuePairInstance(line1);
      KeyValuePair kvPair2 = keyValuePairFactory.newKeyValuePairInstance(line2);
      // Both lines are parsed again on every comparison, so a sort pays the factory cost about n
      // log n times.
      return kvPair1.compareTo(kvPair2.getKey());
    }
  }

  public InternalSorter(SolrBatchLoader loader, String name, int sortFieldIndex, Producer source) throws IOException {
    super(loader, name, source);
    comparator = new LineComparator(loader, sortFieldIndex);
  }

  @Override
  protected void innerRun() throws Exception {
    int count = 0;
    String inLine;
    List<String> lines = new LinkedList<String>();

    while ((inLine = readLine()) != null) {
      // The check uses count before it is incremented, so 10001 lines pass and the 10002nd throws.
      if (count++ > MAXLINES)
        throw new Exception(String.format("InternalSorter encountered more than %d lines. You must use an external sort utility.", MAXLINES));

      lines.add(inLine);
    }

    // Collections.sort is stable, so lines whose keys compare equal keep their arrival order.
    Collections.sort(lines, comparator);

    for (String outLine : lines)
      writeLine(outLine);
  }
}
