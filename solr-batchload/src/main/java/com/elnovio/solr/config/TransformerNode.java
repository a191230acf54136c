/*
 * Holds the attributes of a transformer element. Class and algorithm are passed through the
 * Evaluator to resolve parameter references, while name, ignoreElems and debug are kept exactly as
 * read.
 */
package com.elnovio.solr.config;

import org.w3c.dom.Element;

public class TransformerNode {
  public static TransformerNode create(Element element, Evaluator evaluator) {
    // An absent attribute reads as an empty string, and resolution does not reject blanks, so an
    // empty class or algorithm is not refused here.
    String cls = evaluator.resolveIndependentValue(
        "transformer#class", element.getAttribute("class"));
    String algorithm = evaluator.resolveIndependentValue(
        "transformer#algorithm",element.getAttribute("algorithm"));
    // Debug is stored as text; nothing here parses it.
    return new TransformerNode(
        element.getAttribute("name"),
        cls, 
        algorithm, 
        element.getAttribute("ignoreElems"),
        element.getAttribute("debug"));
  }
  
  private TransformerNode(String name, String className, String algorithm, String ignoreElems, 
      String debug) {
    this._name = name;
    this._className = className;
    this._algorithm = algorithm;
    this._ignoreElems = ignoreElems;
    this._debug = debug;
  }
  
  private final String _name;
  private final String _className;
  private final String _algorithm;
  private final String _ignoreElems;
  private final String _debug;

  public String getName() {
    return _name;
  }

  public String getClassName() {
    return _className;
  }

  public String getAlgorithm() {
    return _algorithm;
  }
  
  public String getIgnoreElems() {
    return _ignoreElems;
  }
  
  public String getDebug() {
    return _debug;
  }
}
