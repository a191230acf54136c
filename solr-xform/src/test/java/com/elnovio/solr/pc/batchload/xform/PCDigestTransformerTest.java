/*
 * Fills the period config's work-folder and resource-folder placeholders, runs the loader on it
 * and compares the written period.xml with text built here. The expected digest is computed in the
 * test as the Base64 of SHA-256 over the bound row's bracketed ID, PERIODID and PERIODSTATUS. The
 * Draft period's unique key is its PERIODID, 12.
 */
package com.elnovio.solr.pc.batchload.xform;

import static org.junit.Assert.assertEquals;

import com.elnovio.solr.batchload.SolrBatchLoader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The batch loader loads PCDigestTransformer by the class name in its config (test resource
 * pc/period-config.xml).
 */
public class PCDigestTransformerTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void boundPeriodsGetTheDigestAndOthersTheirPeriodIdAsSolrUniqueKey() throws Exception
  {
    File res = new File(getClass().getResource("/pc").toURI());
    // @DIR@ sends the output into the temporary folder; @RES@ points at the test resource folder.
    String config = new String(Files.readAllBytes(new File(res, "period-config.xml").toPath()), StandardCharsets.UTF_8)
        .replace("@DIR@", tmp.getRoot().getPath()).replace("@RES@", res.getPath());
    File configFile = tmp.newFile("period-config.xml");
    Files.write(configFile.toPath(), config.getBytes(StandardCharsets.UTF_8));

    new SolrBatchLoader(configFile.getPath(), null, null).doBatchLoad();

    // Base64 is the encoding the URN carries after solrUniqueKey=.
    String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
        .digest("[ID=1, PERIODID=11, PERIODSTATUS=Bound]".getBytes(StandardCharsets.UTF_8)));
    // The whole file is compared, so element order and line breaks count as well as the keys.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CONTAINER_ELEM>\n"
        + "<PERIOD><ID>1</ID><URN>urn:period:1&amp;solrUniqueKey=" + digest + "</URN><PERIODSTATUS>Bound</PERIODSTATUS><PERIODID>11</PERIODID></PERIOD>\n"
        + "<PERIOD><ID>2</ID><URN>urn:period:2&amp;solrUniqueKey=12</URN><PERIODSTATUS>Draft</PERIODSTATUS><PERIODID>12</PERIODID></PERIOD>\n"
        + "</CONTAINER_ELEM>\n",
        new String(Files.readAllBytes(Paths.get(tmp.getRoot().getPath(), "period.xml")), StandardCharsets.UTF_8));
  }
}
