/*
 * Converts a token's term text to a String and overwrites the term with a given String.
 */
package com.elnovio.solr.util;

import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public class Util {
  public static void writeCharTermAttr(CharTermAttribute charTermAttr, String s) {
    charTermAttr.resizeBuffer(s.length());
    charTermAttr.setEmpty();
    charTermAttr.copyBuffer(s.toCharArray(), 0, s.length());
  }

  public static String charTermAttr2String(CharTermAttribute charTermAttr) {
    // Only the first length() characters are the term; the buffer may be larger.
    return new String(charTermAttr.buffer(), 0, charTermAttr.length());
  }
}
