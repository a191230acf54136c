package com.elnovio.solr.batchload.xform;

import com.elnovio.solr.config.TransformerNode;

/**
 * Transformers are created by reflection, so implementations need a public no-argument
 * constructor; configure is called once before any transformLine.
 */
public interface Transformer
{
    /**
     * Configure with the parsed Xml node.
     *
     * @param node The node as represented by its Java class instance.
     * @throws Exception Thrown if the element doesn't contain the attribute(s) we need.
     */

    void configure(TransformerNode node) throws Exception;

    /**
     * Apply the transform logic implemented by this instance.
     *
     * @param line The line to transform.
     * @return The transformed line.
     * @throws Exception Thrown if transformation fails.
     */
    String transformLine(String line) throws Exception;
}
