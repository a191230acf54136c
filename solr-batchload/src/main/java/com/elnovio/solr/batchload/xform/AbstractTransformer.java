package com.elnovio.solr.batchload.xform;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Base of transformers that work on each line as an XML document. Every instance has its own
 * parser, as each transform thread configures transformers of its own.
 */
public abstract class AbstractTransformer implements Transformer
{
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected final DocumentBuilder documentBuilder;

    protected AbstractTransformer()
    {
        try {
            // A parser configuration failure is wrapped unchecked, so subclass constructors need
            // not declare it.
            this.documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The node as one line of XML, without an XML declaration.
     */
    protected String xmlNode2String(Node node) throws TransformerException
    {
        // A new factory and serializer are made on every call, so nothing is shared between calls
        // or threads.
        javax.xml.transform.Transformer serializer = TransformerFactory.newInstance().newTransformer();
        serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        // For a Document node the whole tree is written; for any other node, just its subtree.
        serializer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }
}
