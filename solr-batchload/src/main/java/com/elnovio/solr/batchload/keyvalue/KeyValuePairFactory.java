/*
 * Builds a key-value pair from one input line, choosing a numeric or lexicographic key from the
 * configured sort type and taking the key from the field at sortFieldIndex.
 */
package com.elnovio.solr.batchload.keyvalue;

import com.elnovio.solr.batchload.SolrBatchLoader;
import com.elnovio.solr.batchload.Utils;

public class KeyValuePairFactory {

    private final Utils.SortType sortType;
    private final int sortFieldIndex;

    public KeyValuePairFactory(Utils.SortType sortType, int sortFieldIndex) {
        this.sortType = sortType;
        this.sortFieldIndex = sortFieldIndex;
    }

    /**
     * Reads the sort type from the loader once, at construction, so later changes on the loader
     * are not seen.
     */
    public KeyValuePairFactory(SolrBatchLoader loader, int sortFieldIndex) {
        this(loader.getSortType(), sortFieldIndex);
    }

    public KeyValuePair newKeyValuePairInstance(String line) {
        KeyValuePair kvPair = null;

        try {
            switch (sortType) {
                case numeric:
                    kvPair = new NumericKeyValuePair(line, sortFieldIndex);
                    break;

                case lexicographic:
                    kvPair = new LexicographicKeyValuePair(line, sortFieldIndex);
            }
        } catch (Exception e) {
            // Constructor failures, such as a non-numeric key under numeric sorting, reach callers
            // as unchecked exceptions.
            throw new RuntimeException(e);
        }

        return kvPair;
    }
}
