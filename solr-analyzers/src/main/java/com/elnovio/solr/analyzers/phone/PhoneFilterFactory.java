/*
 * Builds a PhoneFilter from the "region" argument, defaulting to US, and an optional
 * "localeMetadataPath" folder for phone metadata.
 */
package com.elnovio.solr.analyzers.phone;

import org.apache.lucene.analysis.TokenStream;

public class PhoneFilterFactory extends PhoneFilterFactoryBase {

  @Override
  public PhoneFilter create(TokenStream input) {
    String region = getStringArg("region", "US");
    String localeMetadataPath = getStringArg("localeMetadataPath", null);
    return new PhoneFilter(input, region, localeMetadataPath);
  }
}
