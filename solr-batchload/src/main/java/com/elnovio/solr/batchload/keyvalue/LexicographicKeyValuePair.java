/*
 * Keeps the key field as a string, so keys order by String.compareTo: case-sensitive and char by
 * char, e.g. "10" before "9".
 */
package com.elnovio.solr.batchload.keyvalue;

public class LexicographicKeyValuePair extends KeyValuePairBase<String> {

    public LexicographicKeyValuePair(String line, int fieldKeyOffset) throws Exception {
        super(line, fieldKeyOffset);
    }

    @Override
    protected void buildKey(String keyAsString) throws Exception {
        this.key = keyAsString;
    }

    @Override
    public int compareTo(String o) {
        return key.compareTo(o);
    }
}
