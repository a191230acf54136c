package com.elnovio.solr.batchload.pipe.impl;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The reading end of an {@link OutputPipe}: the UTF-8 lines that a producer writes into its pipe.
 */
public class InputPipe implements Closeable
{
    private final BufferedReader reader;

    public InputPipe(PipedInputStream pis)
    {
        // The writing end must also encode UTF-8, or non-ASCII text is read garbled.
        this.reader = new BufferedReader(new InputStreamReader(pis, StandardCharsets.UTF_8));
    }

    /**
     * @return Next line, or {@code null} once the producer has closed its pipe.
     */
    public String readLine() throws IOException
    {
        return this.reader.readLine();
    }

    @Override
    public void close() throws IOException
    {
        // Closing the reader also closes the piped stream beneath it.
        this.reader.close();
    }
}
