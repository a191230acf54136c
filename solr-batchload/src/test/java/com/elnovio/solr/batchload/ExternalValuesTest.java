/*
 * Checks how placeholders in solrserver-http.xml resolve with and without an external values file.
 * A value from the file replaces its placeholder, while one with neither value nor default is kept
 * as written. Each property is read by starting a fresh server manager on the file and looking up
 * the cc_contact_active client.
 */
package com.elnovio.solr.batchload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elnovio.solr.server.SolrServerMgr;

import java.io.File;

import org.apache.solr.client.solrj.SolrClient;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Placeholders in solrserver-http.xml without an external value; HttpImportTest gives them values.
 */
public class ExternalValuesTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void clearExternalValues()
  {
    LoaderFixture.clearExternalValues();
  }

  /**
   * A manager per call, so each read sees the external values as they are at that moment.
   */
  private static String property(String name) throws Exception
  {
    SolrServerMgr solrServerMgr = new SolrServerMgr();
    solrServerMgr.start(new File(ExternalValuesTest.class.getResource("/batchload/solrserver-http.xml").toURI()), false);
    SolrClient solrClient = solrServerMgr.findServer("cc_contact_active");
    String value = solrServerMgr.getServerProperty(solrClient, name);
    solrServerMgr.shutdown();
    return value;
  }

  @Test
  public void placeholdersWithoutValueOrDefaultStay() throws Exception
  {
    // The ampersand, special in XML, must come through as a&b.
    new LoaderFixture(tmp.getRoot()).externalValues("solr.port=8984\nsolr.username=a&b\n");
    assertEquals("8984", property("port"));
    assertEquals("a&b", property("username"));
    assertEquals("", property("password"));
    // No value and no default, so the placeholder text itself is returned.
    assertEquals("${solr.root}", property("solrroot"));

    // Without the file the port keeps its placeholder too, which makes no server URL.
    LoaderFixture.clearExternalValues();
    String error = new LoaderFixture(tmp.newFolder()).loadError("", "solrserver-config.xml", "solrserver-http.xml");
    // The unresolved port is the text the server URL cannot be built from.
    assertTrue(error, error.contains("Unable to create SolrServer: Error at index 0 in: \"${solr.port}\""));
  }
}
