/*
 * Rewrites each non-empty term that libphonenumber can parse for the configured region into the
 * digits of its national number and marks it as a phone token. Terms that fail to parse pass
 * through with their text and type untouched.
 */
package com.elnovio.solr.analyzers.phone;

import com.google.i18n.phonenumbers.NumberParseException;
import com.elnovio.solr.util.Util;

import java.io.IOException;

import org.apache.lucene.analysis.TokenStream;

/**
 * Filter which replaces a phone number token with its national number.
 */
public class PhoneFilter extends PhoneFilterBase {
  private final String regionCode;

  public PhoneFilter(TokenStream tStream, String region, String metadataFolder) {
    super(tStream, metadataFolder);
    this.regionCode = region;
  }

  @Override
  public final boolean incrementToken() throws IOException {
    // Empty terms are skipped rather than returned; the loop ends with false once the input is
    // exhausted.
    for (boolean hasToken; hasToken = input.incrementToken(); ) {
      String token = Util.charTermAttr2String(charTermAttr);
      if (token != null && token.length() > 0) {
        try {
          // With region US, "(650) 253-0000" parses to the national number 6502530000.
          String normalizedPhoneNumber =
                  String.valueOf(getPhoneNumberUtil()
                              .parse(token, this.regionCode)
                              .getNationalNumber());
          Util.writeCharTermAttr(charTermAttr, normalizedPhoneNumber);
          typeAttr.setType(TOKEN_TYPE_PHONE);
        } catch (NumberParseException e) {
          // Do nothing, token isn't suppose to be a phone number
        }
        return hasToken;
      }
    }

    return false;
  }
}
