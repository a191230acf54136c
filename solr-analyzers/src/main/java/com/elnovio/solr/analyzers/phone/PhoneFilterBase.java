package com.elnovio.solr.analyzers.phone;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

/**
 * This takes advantage of libphonenumber.
 */
public abstract class PhoneFilterBase extends TokenFilter {
  /**
   * Token type written on tokens this package has rewritten as phone numbers.
   */
  public static final String TOKEN_TYPE_PHONE = "phone";

  protected final CharTermAttribute charTermAttr;
  protected final TypeAttribute typeAttr;

  protected final String localeMetadataFolder;

  public PhoneFilterBase(TokenStream tStream, String metadataFolder) {
    super(tStream);
    charTermAttr = addAttribute(CharTermAttribute.class);
    typeAttr = addAttribute(TypeAttribute.class);

    localeMetadataFolder = metadataFolder;
  }


  /**
   * Held per filter instance, so each filter resolves the parser on its first use.
   */
  private AtomicReference<PhoneNumberUtil> _phoneNumberUtilRef = new AtomicReference<>();

  protected PhoneNumberUtil getPhoneNumberUtil() {
    PhoneNumberUtil pnu = _phoneNumberUtilRef.get();
    if (pnu == null) {
      // If two threads race, compareAndSet keeps the first instance stored and both read it back,
      // so one instance is shared.
      _phoneNumberUtilRef.compareAndSet(null, getPhoneNumberUtilImpl());
      pnu = _phoneNumberUtilRef.get();
    }
    return pnu;
  }

  protected PhoneNumberUtil getPhoneNumberUtilImpl() {
    // 1. If a local folder is provided we use it.
    if (localeMetadataFolder != null && localeMetadataFolder.length() > 0) {
      // A non-empty folder path overrides the library's built-in metadata: each metadata file the
      // library asks for is read from the file of that name in the folder.
      return PhoneNumberUtil.createInstance(metadataFileName -> {
        try {
          return new FileInputStream(new File(localeMetadataFolder, new File(metadataFileName).getName()));
        } catch (FileNotFoundException e) {
          return null;
        }
      });
    }

    // 2. Otherwise, use the no-argument getInstance() method via reflection.
    try {
      Method getInstanceMethod = PhoneNumberUtil.class.getDeclaredMethod("getInstance");
      getInstanceMethod.setAccessible(true);
      // Reflection makes the accessible flag apply before the call; any failure, including a
      // missing method, becomes an unchecked exception.
      return (PhoneNumberUtil) getInstanceMethod.invoke(null);
    } catch (Exception ex) {
      throw new RuntimeException("Error accessing phone number parser.", ex);
    }
  }
}
