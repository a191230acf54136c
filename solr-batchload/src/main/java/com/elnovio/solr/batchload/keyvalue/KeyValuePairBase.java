package com.elnovio.solr.batchload.keyvalue;

import com.elnovio.solr.batchload.Utils;

/**
 * Parses a "keys" + KEY_VALUE_DELIM + "value" line; the subclass turns the selected key field into
 * T.
 */
public abstract class KeyValuePairBase<T> implements KeyValuePair<T> {
  protected T key;

  protected String value;

  public KeyValuePairBase(String line, int fieldKeyOffset) throws Exception {
    String keys;

    String[] strings = line.split(Utils.KEY_VALUE_DELIM, 2);
    keys = strings[0];
    String keyAsString = keys.split(",")[fieldKeyOffset];

    buildKey(keyAsString);

    // Lines with no value part get an empty value; a value that itself contains the delimiter is
    // kept whole.
    value =  strings.length == 2 ? strings[1] : "";
  }

  @Override
  public T getKey() { return key; }

  @Override
  public String getValue() { return value; }

  protected abstract void buildKey(String keyAsString) throws Exception;
}
