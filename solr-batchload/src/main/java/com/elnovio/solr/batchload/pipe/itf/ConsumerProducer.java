/*
 * Combines both contracts for a stage that reads and writes lines.
 */
package com.elnovio.solr.batchload.pipe.itf;

public interface ConsumerProducer extends Consumer, Producer {
}
