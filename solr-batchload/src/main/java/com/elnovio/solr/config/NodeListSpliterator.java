package com.elnovio.solr.config;

import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A spliterator that makes it possible to stream through the
 * elements of a DOM NodeList, which has no stream support of its own.
 */
public class NodeListSpliterator extends Spliterators.AbstractSpliterator<Element> {

  /**
   * Creates a Stream<Element> backed by the supplied NodeList
   * 
   * @param nodeList
   *    The NodeList whose items are all elements
   * @return A sequential stream over the items of the NodeList
   */
  public static Stream<Element> stream(NodeList nodeList) {
    // false makes the stream sequential; the spliterator keeps a plain mutable index and cannot be
    // split safely.
    return StreamSupport.stream(new NodeListSpliterator(nodeList), false);
  }
  
  private NodeList _nodeList;
  private int _index = 0;
  
  public NodeListSpliterator(NodeList nodeList) {
    // The size estimate is taken once here; tryAdvance re-reads getLength, so the two can differ
    // if the list changes.
    super(nodeList.getLength(), DISTINCT | ORDERED | SIZED);
    _nodeList = nodeList;
  }

  @Override
  public boolean tryAdvance(Consumer<? super Element> action) {
    if (_index < _nodeList.getLength()) {
      // Every item is cast to Element, so a list holding other node types throws
      // ClassCastException during streaming.
      action.accept((Element)_nodeList.item(_index));
      _index++;
      return true;
    }
    return false;
  }
}
