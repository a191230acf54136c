/*
 * Merges an entity stream with its multi-valued field streams into one line per entity row. The
 * constructor builds a sorted MVField source for each mvField element keyed on this joiner's key
 * and registers it, along with the entity source, in runnerList. innerRun walks the entity groups
 * and, for each one, fetches the group with the same key from every MV field reader, appending
 * those values to each entity row. This relies on all streams being sorted the same way, by
 * loader.getSortType(). endRun closes the readers.
 */
package com.elnovio.solr.batchload.node;

import com.elnovio.solr.batchload.DataSource;
import com.elnovio.solr.batchload.SolrBatchLoader;
import com.elnovio.solr.batchload.node.reader.EntityReader;
import com.elnovio.solr.batchload.node.reader.MVFieldReader;
import com.elnovio.solr.batchload.node.reader.ReaderBase;
import com.elnovio.solr.batchload.node.sorter.SorterFactory;
import com.elnovio.solr.batchload.pipe.impl.ProducerImpl;
import com.elnovio.solr.batchload.pipe.itf.Producer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

public class Joiner extends ProducerImpl {
  private final Producer entitySource;
  private final int keyFieldOffset;
  private final List<Producer> mvFieldSources = new LinkedList<>();

  private EntityReader entityReader;

  /**
   * Filled in innerRun in the same order as mvFieldSources, so values are appended in mvField
   * element order.
   */
  List<MVFieldReader> mvFieldReaderList =  new ArrayList<>(mvFieldSources.size());

  public Joiner(SolrBatchLoader loader, List<Element> mvFieldElements, DataSource dataSource, Entity entity,  Producer entitySource, String key, int keyFieldOffset) throws Exception{
    super(loader, "Joiner-"+(keyFieldOffset+1));
    this.entitySource = entitySource;
    this.keyFieldOffset = keyFieldOffset;
    for(Element elem : mvFieldElements) {
      String mvFieldName = elem.getAttribute("name");
      String entityKey = elem.getAttribute("entityKey");
      // Every element is checked against the entity's keys (a case-sensitive contains), including
      // those later skipped because they join on another key.
      if (!entity.keys.contains(entityKey)) {
        throw new Exception(String.format("In the mvField element whose \"name\" attribute has the value \"%s,\" "+
                                          "the value (%s) of the \"entityKey\" attribute is not a column in the entity's result set", mvFieldName, entityKey));
      }

      // Only elements whose entityKey matches this joiner's key, ignoring case, become sources;
      // runs of spaces in the query collapse to one, and each source is sorted on its first key
      // field (offset 0).
      if(entityKey.equalsIgnoreCase(key)){
        MVField mvField = new MVField(loader, mvFieldName, dataSource, elem.getAttribute("query").replaceAll(" +", " "), entityKey, elem.getAttribute("keys"), entity, keyFieldOffset);
        mvFieldSources.add(SorterFactory.newInstance(loader, mvFieldName ,0, mvField));
      }
    }

    runnerList.add(entitySource);
    for(Producer p : mvFieldSources){
      runnerList.add(p);
    }
  }

  private void append(StringBuilder sb, ReaderBase.GroupIterator mvFieldIter) throws IOException{
    while(mvFieldIter.hasNext()) {
      sb.append(mvFieldIter.next());
    }
  }

  @Override
  protected void innerRun() throws Exception {
    entityReader = new EntityReader(loader.getSortType(), entitySource, keyFieldOffset);
    for(Producer p : mvFieldSources){
      mvFieldReaderList.add(new MVFieldReader(loader.getSortType(), p));
    }

    ReaderBase.GroupIterator entityIter;

    StringBuilder sb = new StringBuilder();
    List<ReaderBase.GroupIterator> groupList = new LinkedList<>();
    // The loop ends when nextGroup returns null; each group holds the entity rows that share one
    // key.
    while((entityIter = entityReader.nextGroup()) != null){
      groupList.clear();

      for(MVFieldReader mvFieldReader : mvFieldReaderList) {
        // Asks each MV reader for the group matching the current entity key, so the readers
        // advance in step with the entity stream.
        ReaderBase.GroupIterator mvFieldIter = mvFieldReader.nextGroup(entityIter.getKey());
        groupList.add(mvFieldIter);
      }
      while(entityIter.hasNext()) {
        sb.setLength(0);
        sb.append(entityIter.next());
        for(int i = 0;  i < groupList.size(); i++){
          ReaderBase.GroupIterator mvFieldIter = groupList.get(i);
          append(sb,  mvFieldIter);
          // Rewinds the group so the next entity row with the same key receives the same values
          // again; e.g. 2 entity rows and an MV group of 3 values give 2 lines, each carrying all
          // 3 values.
          mvFieldIter.reset();
        }

        writeLine(sb.toString());
      }
    }
  }

  @Override
  protected void endRun(){
    try{
      entityReader.close();
    }catch(IOException e){
      e.printStackTrace();
    }
    // Each reader is drained and closed inside its own try, so a failure is printed and the loop
    // still reaches the remaining readers and super.endRun.
    for(MVFieldReader mvFieldReader : mvFieldReaderList){
      try {
        mvFieldReader.drain();
        mvFieldReader.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    super.endRun();
  }
}
