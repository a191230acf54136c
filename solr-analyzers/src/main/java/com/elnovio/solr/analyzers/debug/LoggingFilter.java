/*
 * Passes every token from the wrapped stream through unchanged, logging each term's text at the
 * configured level after a description prefix.
 */
package com.elnovio.solr.analyzers.debug;

import com.elnovio.solr.util.Util;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public class LoggingFilter extends TokenFilter {
  private static final Logger log = Logger.getLogger(LoggingFilter.class.getName());


  private final CharTermAttribute charTermAttr = addAttribute(CharTermAttribute.class);
  private String desc;
  private Level level;

  protected LoggingFilter(TokenStream in) {
    this(in, "DEBUG", Level.INFO);
  }

  protected LoggingFilter(TokenStream in, String desc, Level level) {
    super(in);
    // A null description becomes empty and a null level falls back to INFO.
    this.desc = desc == null ? "" : desc;
    this.level = level == null ? Level.INFO : level;
  }

  @Override
  public final boolean incrementToken() throws IOException {
    boolean hasToken = input.incrementToken();
    // Only real tokens are logged; at end of stream nothing is written and false is passed on.
    if (hasToken) {
      String token = Util.charTermAttr2String(charTermAttr);
      log.log(level, desc + " : token=" + token);
    }
    return hasToken;
  }
}
