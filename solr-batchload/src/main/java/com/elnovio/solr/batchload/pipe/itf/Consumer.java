/*
 * Contract for a threaded pipeline stage that reads input lines.
 */
package com.elnovio.solr.batchload.pipe.itf;

import java.io.IOException;

public interface Consumer extends Runner {
    String readLine() throws IOException;
    boolean isInputPipeClosed();
}
