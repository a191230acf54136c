/*
 * Appends a digest of an Xml record's content to its urn element. configure must run first, to set
 * the hash algorithm and the uppercased tag names to leave out. transformLine parses one line as a
 * document and turns each non-urn child into an uppercased "TAG=text" entry. createDigest drops
 * the ignored tags, then sorts and hashes the rest, and the Base64 result is written after
 * "&digest=" in the urn text.
 */
package com.elnovio.solr.batchload.xform;

import com.elnovio.solr.config.TransformerNode;
import com.elnovio.solr.util.SolrLogger;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DigestTransformer extends AbstractTransformer
{
    /**
     * Each TransformThread builds its own instance, so this digester is not shared between
     * threads; digest() resets it after each use.
     */
    private MessageDigest digester;
    private List<String> ignoreElements;

    protected boolean debug;

    @Override
    public void configure(TransformerNode node) throws Exception
    {
        String algorithm = node.getAlgorithm();
        // Whitespace is stripped and names uppercased to match the uppercased tags built in
        // transformLine; for example " body, Date " becomes [BODY, DATE].
        this.ignoreElements = Arrays.asList(node.getIgnoreElems().replaceAll("\\s+", "").toUpperCase().split(","));
        this.debug = Boolean.parseBoolean(node.getDebug());

        if (StringUtils.isBlank(algorithm)) {
            throw new Exception("No algorithm specified for message digest transformer.");
        }

        // Throws NoSuchAlgorithmException if no provider supports the given name.
        digester = MessageDigest.getInstance(algorithm);
    }

    /**
     * Mutates the caller's list: ignored entries are removed through the iterator, so the list
     * must support removal, and each entry needs an '=' since the tag is the text before the first
     * one.
     */
    public String createDigest(List<String> listOfTextElems) throws UnsupportedEncodingException
    {
        Iterator<String> i = listOfTextElems.iterator();
        while (i.hasNext()) {
            String elem = i.next();
            String tag = elem.substring(0, elem.indexOf("="));

            if (ignoreElements.contains(tag)) {
                i.remove();
            }
        }
        // Sorting makes the digest independent of child order; for example TITLE=T and DATE=d
        // always hash the string "[DATE=d, TITLE=T]" as UTF-8.
        Collections.sort(listOfTextElems);

        return Base64.encodeBase64String(digester.digest(
                listOfTextElems.toString().getBytes(StandardCharsets.UTF_8))).trim();
    }

    @Override
    public String transformLine(String line) throws Exception
    {
        try {
            Document doc = this.documentBuilder.parse(new ByteArrayInputStream(line.getBytes(StandardCharsets.UTF_8)));
            NodeList nodeList = doc.getDocumentElement().getChildNodes();
            List<String> listOfTextElems = new LinkedList<>();
            Element urnElem = null;
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                // Any non-element child, including whitespace text or a comment between elements,
                // aborts the line.
                if (!(node instanceof Element)) {
                    String msg = "DigestTransformer could not parse Xml element: " + line;
                    SolrLogger.error(msg);
                    throw new Exception(msg);
                }
                Element elem = (Element) node;
                if (elem.getTagName().trim().equalsIgnoreCase("urn")) {
                    urnElem = elem;
                } else {
                    listOfTextElems.add(elem.getTagName().toUpperCase() + "=" + elem.getTextContent());
                }
            }
            if (urnElem == null) {
                String msg = "DigestTransformer did not find \"urn\" element: " + line;
                SolrLogger.error(msg);
                throw new Exception(msg);
            }
            // Example: urn text "u1" becomes "u1&digest=" followed by the Base64 hash; if several
            // urn children exist, the last one seen is used.
            urnElem.setTextContent(urnElem.getTextContent() + "&digest=" + createDigest(listOfTextElems));
            return this.xmlNode2String(doc);
        } catch (Exception e) {
            // Exceptions thrown above also pass through here, so they are logged again with the
            // line attached.
            String msg = String.format("DigestTransformer could not transform Xml element (%s): %s", e.getMessage(), line);
            SolrLogger.error(msg);
            throw new Exception(msg, e);
        }
    }
}
