/*
 * Chooses the sorter for a node. The checks run in order: a sort executable named "internalSort"
 * in any case, then the legacy Windows switch, then the source type, so "InternalSort" gives
 * InternalSorter whatever the source. A source that is neither Entity, Joiner nor MVField raises
 * an error.
 */
package com.elnovio.solr.batchload.node.sorter;

import com.elnovio.solr.batchload.SolrBatchLoader;
import com.elnovio.solr.batchload.Utils;
import com.elnovio.solr.batchload.node.Entity;
import com.elnovio.solr.batchload.node.Joiner;
import com.elnovio.solr.batchload.node.MVField;
import com.elnovio.solr.batchload.pipe.itf.ConsumerProducer;
import com.elnovio.solr.batchload.pipe.itf.Producer;

import java.io.IOException;

public class SorterFactory {
  public static ConsumerProducer newInstance(SolrBatchLoader loader, String name, int sortFieldIndex, Producer source) throws IOException {
    if (loader.getAbsolutePathToSortExe().compareToIgnoreCase("internalSort") == 0) {
      return new InternalSorter(loader, name, sortFieldIndex, source);
    } else if (Utils.USE_LEGACY_WINDOWS_SORTER) {
      return new Windows7Sorter(loader, name, sortFieldIndex, source);
    } else if (source instanceof Entity || source instanceof Joiner) {
      return new EntitySorter(loader, name, sortFieldIndex, source);
    } else if (source instanceof MVField) {
      return new MVFieldSorter(loader, name, sortFieldIndex, source);
    } else {
      throw new RuntimeException("Unknown sorter type");
    }
  }
}
