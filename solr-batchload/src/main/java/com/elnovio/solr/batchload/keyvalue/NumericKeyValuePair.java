/*
 * Parses the key field as a long so keys order by number, e.g. 9 before 10.
 */
package com.elnovio.solr.batchload.keyvalue;

public class NumericKeyValuePair extends KeyValuePairBase<Long> {

    public NumericKeyValuePair(String line, int fieldKeyOffset) throws Exception {
        super(line, fieldKeyOffset);
    }

    @Override
    public void buildKey(String keyAsString) throws Exception {
        try {
            this.key = Long.parseLong(keyAsString);
        } catch (NumberFormatException e) {
            throw new Exception(String.format("Could not parse key value (%s) into a long for numeric sort", keyAsString));
        }
    }

    @Override
    public int compareTo(Long o) {
        return key.compareTo(o);
    }
}
