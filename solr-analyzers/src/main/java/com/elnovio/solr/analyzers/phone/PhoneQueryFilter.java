package com.elnovio.solr.analyzers.phone;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elnovio.solr.util.Util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.TokenStream;

/**
 * Filter which normalizes a phone number token in a query.
 */
public class PhoneQueryFilter extends PhoneFilterBase {
  private final String regionCode;
  private final int numericRegionCode;

  /**
   * Inside a character class "^" after the first position is literal, so digits and "^" survive
   * and everything else is removed.
   */
  private static final String NORMALIZER = "[^\\d^]";
  private static final Pattern NORMALIZER_PATTERN = Pattern.compile(NORMALIZER, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

  public PhoneQueryFilter(TokenStream tStream, String regionCode, String metadataFolder) {
    super(tStream, metadataFolder);
    this.regionCode = regionCode;
    // Resolved once at construction, which also forces the parser to load before the first token.
    numericRegionCode = getPhoneNumberUtil().getCountryCodeForRegion(regionCode);
  }

  @Override
  public final boolean incrementToken() throws IOException {
    boolean hasToken;
    for (; hasToken = input.incrementToken(); ) {
      String token = Util.charTermAttr2String(charTermAttr);
      String normalizedPhoneNumber = "";
      if (token != null && token.length() > 0) {
        try {
          Phonenumber.PhoneNumber number = getPhoneNumberUtil().parseAndKeepRawInput(token, regionCode);
          // When the country code was assumed from the region or read without a leading plus, all
          // digits of the input are kept instead of the national number.
          if (number.getCountryCodeSource() == Phonenumber.PhoneNumber.CountryCodeSource.FROM_DEFAULT_COUNTRY ||
                  number.getCountryCodeSource() == Phonenumber.PhoneNumber.CountryCodeSource.FROM_NUMBER_WITHOUT_PLUS_SIGN) {
            // if couldn't get country code, do a universal parsing by stripping out everything but digits
            normalizedPhoneNumber = new BigInteger(normalize(token)).toString();
          } else {
            // else, there's country code
            normalizedPhoneNumber = String.valueOf(number.getNationalNumber());
          }
        } catch (NumberParseException e) {
          // Not a phone number: its digits, or an empty term for a word without any
          String digits = normalize(token);
          normalizedPhoneNumber = digits.isEmpty() ? digits : new BigInteger(digits).toString();
          // Leaves the loop, so the method returns true after the finally block writes the
          // digits-only form.
          break;
        } finally {
          // Runs on every exit from the try, so an empty result is still written and the type set
          // to phone even if the conversion throws.
          Util.writeCharTermAttr(charTermAttr, normalizedPhoneNumber);
          typeAttr.setType(TOKEN_TYPE_PHONE);
        }
        return hasToken;
      }
    }

    // Reached after the break (true) or when input is exhausted (false).
    return hasToken;
  }

  /**
   * Strips from the passed in text, those characters used to format phone numbers.
   */
  private String normalize(String value) {
    StringBuffer sb = new StringBuffer(value.length());

    // Strip out everything except digits and '^'.
    Matcher matcher = NORMALIZER_PATTERN.matcher(value);
    while (matcher.find()) {
      matcher.appendReplacement(sb, "");
    }
    matcher.appendTail(sb);

    return sb.toString();
  }
}
