/*
 * Groups consecutive input lines that share a key, one group per call, keeping each whole line
 * rather than only its value. Each nextGroup call consumes one run of equal keys and pushes back
 * the first line of the next run, so the following call starts there.
 */
package com.elnovio.solr.batchload.node.reader;

import com.elnovio.solr.batchload.Utils;
import com.elnovio.solr.batchload.keyvalue.KeyValuePair;
import com.elnovio.solr.batchload.pipe.itf.Producer;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

public class EntityReader extends ReaderBase {

    public EntityReader(Utils.SortType sortType, Producer entitySource, int fieldKeyOffset) throws FileNotFoundException, UnsupportedEncodingException {
        super(sortType, entitySource, fieldKeyOffset);
    }


    /**
     * Returns null only when no line remains. The iterator reads the reader's shared buffer, so
     * use it before the next call replaces that buffer.
     */
    public GroupIterator nextGroup() throws Exception {
        this.bufferedLines = new LinkedList<String>();

        String line = getLine();

        if (line == null) {
            return null;
        }

        KeyValuePair kvPair = keyValuePairFactory.newKeyValuePairInstance(line);
        Object currKey = kvPair.getKey();
        bufferedLines.add(line);

        // The first line came through getLine, which emptied the push-back slot, so a plain
        // readLine is enough here.
        while((line=readLine())!=null) {
            kvPair = keyValuePairFactory.newKeyValuePairInstance(line);
            if (kvPair.compareTo(currKey) != 0) {
                peekedLine = line;
                break;
            }
            bufferedLines.add(line);
        }

        return new GroupIterator(currKey);
    }
}
