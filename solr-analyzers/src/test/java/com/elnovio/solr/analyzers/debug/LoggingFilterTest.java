/*
 * Checks that the logging filter passes each whitespace token through unchanged and logs one
 * record per token, at the given level and labelled with the given description. A handler on the
 * filter's class logger collects the level and message of each record while the stream is read in
 * the usual reset, incrementToken, end order. The handler is detached afterwards so later tests
 * see no extra handler.
 */
package com.elnovio.solr.analyzers.debug;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.util.Version;
import org.junit.Test;

public class LoggingFilterTest {
  @Test
  public void tokensPassUnchangedAndEachIsLoggedWithItsDescription() throws Exception {
    // Final so that the anonymous handler can add to it.
    final List<String> logged = new ArrayList<>();
    Logger log = Logger.getLogger(LoggingFilter.class.getName());
    Handler handler = new Handler() {
      @Override
      public void publish(LogRecord record) {
        logged.add(record.getLevel() + " " + record.getMessage());
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    };
    log.addHandler(handler);
    // Without this the logger keeps its inherited level and drops FINE records before they reach
    // the handler.
    log.setLevel(Level.FINE);
    List<String> tokens = new ArrayList<>();
    try (TokenStream ts = new LoggingFilter(
        new WhitespaceTokenizer(Version.LUCENE_42, new StringReader("call 650.253.0000")), "phone", Level.FINE)) {
      CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
      // Lucene requires reset before the first incrementToken.
      ts.reset();
      while (ts.incrementToken()) {
        tokens.add(term.toString());
      }
      ts.end();
    } finally {
      // Removed in finally so that a failing stream does not leave the handler on the shared
      // logger.
      log.removeHandler(handler);
    }
    assertEquals(Arrays.asList("call", "650.253.0000"), tokens);
    // Each entry is the level, a space, then the message, so "FINE" and "phone : token=call"
    // become "FINE phone : token=call".
    assertEquals(Arrays.asList("FINE phone : token=call", "FINE phone : token=650.253.0000"), logged);
  }
}
