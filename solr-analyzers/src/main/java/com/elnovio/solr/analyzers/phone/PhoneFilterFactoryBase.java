/*
 * Lets phone filter factories read string arguments, treating a missing or empty value as the
 * given default.
 */
package com.elnovio.solr.analyzers.phone;

import org.apache.lucene.analysis.util.TokenFilterFactory;

public abstract class PhoneFilterFactoryBase extends TokenFilterFactory {
  protected String getStringArg(String key, String defValue) {
    String value = args.get(key);
    if (value == null || value.isEmpty()) {
      value = defValue;
    }
    return value;
  }
}
