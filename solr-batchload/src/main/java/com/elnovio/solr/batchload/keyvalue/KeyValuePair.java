/*
 * Pairs a sort key of type T with a string value, comparable against a bare key.
 */
package com.elnovio.solr.batchload.keyvalue;

public interface KeyValuePair<T> extends Comparable<T> {
    public T getKey();
    public String getValue();
}
