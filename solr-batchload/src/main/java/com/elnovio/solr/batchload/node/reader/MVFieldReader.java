/*
 * Gathers the values stored under one requested key from a key-sorted stream. Callers ask for keys
 * in ascending order, and only each line's value is kept.
 */
package com.elnovio.solr.batchload.node.reader;

import com.elnovio.solr.batchload.Utils;
import com.elnovio.solr.batchload.keyvalue.KeyValuePair;
import com.elnovio.solr.batchload.pipe.itf.Producer;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

public class MVFieldReader extends ReaderBase {

    public MVFieldReader(Utils.SortType sortType, Producer mvFieldSource) throws FileNotFoundException, UnsupportedEncodingException {
        super(sortType, mvFieldSource, 0);
    }

    public GroupIterator nextGroup(Object key) throws Exception {
        this.bufferedLines = new LinkedList<String>();
        String line;

        while((line=getLine())!=null) {
            KeyValuePair kvPair = keyValuePairFactory.newKeyValuePairInstance(line);
            // A larger key belongs to a later request, so it is pushed back. For example, asked
            // for key 5 with lines keyed 3, 5, 5, 7: key 3 is skipped, both 5 values are buffered,
            // and 7 waits for the next call.
            if (kvPair.compareTo(key) > 0) {
                peekedLine = line;
                break;
            }
            // if key values are out of order then ignore them
            if (kvPair.compareTo(key) < 0) {
                continue;
            }
            bufferedLines.add(kvPair.getValue());
        }

        // The group is empty, not null, when no line matches the key.
        return new GroupIterator(key);
    }

    /**
     * Consumes every remaining line, the pushed-back one included, until the input ends.
     */
    public void drain() throws Exception {
        while (getLine()!=null) {

            // do nothing

        }
    }
}
