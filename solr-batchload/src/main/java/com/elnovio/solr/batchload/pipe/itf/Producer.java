/*
 * Contract for a threaded stage that writes lines into a pipe and exposes that pipe's readable end
 * to the next stage.
 */
package com.elnovio.solr.batchload.pipe.itf;

import java.io.IOException;
import java.io.PipedInputStream;

public interface Producer extends Runner {
    PipedInputStream getOutputStream();
    void writeLine(String text) throws IOException;
    boolean isOutputPipeClosed();
    void setNestInContainerElem(final boolean nestInContainerElem);
    void setStripKeysAndAppendClosingTag(boolean stripKeysAndAppendClosingTag);
}
