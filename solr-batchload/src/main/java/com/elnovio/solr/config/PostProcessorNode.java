/*
 * Holds the name and path of a postprocessor element, read once from its attributes.
 */
package com.elnovio.solr.config;

import org.w3c.dom.Element;

public class PostProcessorNode {
  /**
   * The path may contain property references; the name is taken as-is.
   */
  public static PostProcessorNode create(Element element, Evaluator evaluator) {
    // A missing attribute reaches the evaluator as an empty string, since DOM getAttribute returns
    // that.
    String path = evaluator.resolveIndependentValue("postprocessor#path", element.getAttribute("path"));
    return new PostProcessorNode(element.getAttribute("name"), path);
  }

  private PostProcessorNode(String name, String path) {
    this._name = name;
    this._path = path;
  }

  private final String _name;
  private final String _path;

  public String getName() {
    return _name;
  }

  public String getPath() {
    return _path;
  }
}
