/*
 * Reads text lines from a producer's stream through an input pipe, keeps a one-line push-back
 * slot, and parses lines into key-value pairs with a factory set by sort type and key offset.
 * Subclasses refill bufferedLines for each group and store peekedLine when they read one line too
 * far; GroupIterator then walks that buffer.
 */
package com.elnovio.solr.batchload.node.reader;

import com.elnovio.solr.batchload.Utils;
import com.elnovio.solr.batchload.keyvalue.KeyValuePairFactory;
import com.elnovio.solr.batchload.pipe.impl.InputPipe;
import com.elnovio.solr.batchload.pipe.itf.Producer;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public abstract class ReaderBase implements Closeable {
    private final InputPipe inputPipe;
    protected final KeyValuePairFactory keyValuePairFactory;


    /**
     * Reads the outer reader's bufferedLines field at each call, so an older iterator sees the new
     * list once the reader starts another group.
     */
    public class GroupIterator {
        protected Object key;
        protected int index;

        GroupIterator(Object key) {
            this.key = key;
            this.index = 0;
        }

        public Object getKey() {
            return key;
        }

        public boolean hasNext() {
            return index < bufferedLines.size();
        }

        public String next() {
            return bufferedLines.get(index++);
        }

        /**
         * Lets a group be walked again from its first entry without reading more input.
         */
        public void reset() {
            this.index=0;
        }
    }

    /**
     * Holds at most one line read past the current group; getLine returns it before reading from
     * the pipe.
     */
    protected String peekedLine = null;
    protected List<String> bufferedLines;

    public ReaderBase(Utils.SortType sortType, Producer producer, int fieldKeyOffset) throws FileNotFoundException, UnsupportedEncodingException {
        this.inputPipe = new InputPipe(producer.getOutputStream());
        this.keyValuePairFactory = new KeyValuePairFactory(sortType, fieldKeyOffset);
    }

    /**
     * Reads straight from the pipe and skips peekedLine, so callers use it only when the slot is
     * known to be empty.
     */
    public String readLine() throws IOException {
        return this.inputPipe.readLine();
    }



    String getLine() throws IOException {
        String line;

        if (peekedLine != null) {
            line = peekedLine;
            peekedLine = null;
        } else {
            line = readLine();
        }
        return line;
    }

    @Override
    public void close() throws IOException {
        this.inputPipe.close();
    }
}
