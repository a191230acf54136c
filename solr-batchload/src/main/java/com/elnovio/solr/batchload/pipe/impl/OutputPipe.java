package com.elnovio.solr.batchload.pipe.impl;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Wrap around a {@link PipedInputStream} and expose:
 * <ul>
 *  <li>A {@link Writer} implementation for writing string content to the pipe.</li>
 *  <li>{@link Closeable#close()} that will be invoked from the host class's {@code endRun} implementation.</li>
 *</ul>
 */
public class OutputPipe implements Closeable
{
    //
    // Private Instance Data
    //
    private final PipedInputStream pis;
    private final Writer writer;

    /**
     * Default Constructor.
     */
    OutputPipe()
    {
        try {
            this.pis = new PipedInputStream();
            // Text is buffered and encoded as UTF-8, matching the encoding named in the XML
            // declaration; nothing reaches the reader until the buffer fills or the writer is
            // closed.
            this.writer = new BufferedWriter(new OutputStreamWriter(new PipedOutputStream(pis), StandardCharsets.UTF_8));
        } catch (IOException ie) {
            // PipedOutputStream construction only fails if the pipe is already connected, which
            // cannot happen for a fresh PipedInputStream, so the checked exception is wrapped.
            throw new RuntimeException(ie);
        }
    }

    PipedInputStream getOutputStream()
    {
        return this.pis;
    }

    /**
     * Write the passed-in {@link String} to the pipe and append a new line character to it.
     * @param s The {@code String} to write.
     * @throws IOException Thrown if I/O errors are encountered while writing to the pipe.
     */

    void writeLine(String s) throws IOException
    {
        // Lines are newline-terminated so the consumer side can split them back with readLine.
        this.write(s + "\n");
    }

    /**
     * Write the passed in {@link String} to the pipe.
     * @param s The {@code String} to write.
     * @throws IOException Thrown if I/O errors are encountered while writing to the pipe.
     */

    void write(String s) throws IOException
    {
        this.writer.write(s);
    }

    /**
     * This is here to allow invocation in the host class's {@code endRun} method.
     * @throws IOException Thrown if I/O errors are encountered while closing the pipe.
     */
    @Override
    public void close() throws IOException
    {
        this.writer.close();
    }
}
