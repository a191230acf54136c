/*
 * Builds a PhoneQueryFilter from the "region" argument, defaulting to US, and an optional
 * "localeMetadataPath" metadata folder.
 */
package com.elnovio.solr.analyzers.phone;

import org.apache.lucene.analysis.TokenStream;

public class PhoneQueryFilterFactory extends PhoneFilterFactoryBase {

  @Override
  public TokenStream create(TokenStream input) {
    String regionCode = getStringArg("region", "US");
    String localeMetadataPath = getStringArg("localeMetadataPath", null);
    return new PhoneQueryFilter(input, regionCode, localeMetadataPath);
  }
}
