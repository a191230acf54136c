/*
 * Indexes three documents into an embedded Solr core once for the whole class and queries them to
 * check how the phone filters index and match numbers. Setup copies only the GB metadata resource
 * of the phone number library into a temporary folder. It publishes that folder, an empty folder
 * and a data folder as system properties before the core container reads its configuration. Every
 * test then queries the same committed index through the shared server.
 */
package com.elnovio.solr.analyzers.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.core.CoreContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs both phone factories inside a Solr 4.2.1 core that names them by class in its schema.xml.
 */
public class PhoneFiltersInSolrTest {
  /**
   * A class rule, so the folders outlive each test as long as the shared core does.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static CoreContainer container;
  private static SolrServer solr;

  @BeforeClass
  public static void startSolr() throws Exception {
    // Holds GB's file alone, so only that region's metadata can be read from this folder.
    File metadata = tmp.newFolder("metadata");
    try (InputStream in = PhoneFiltersInSolrTest.class.getResourceAsStream(
        "/com/google/i18n/phonenumbers/data/PhoneNumberMetadataProto_GB")) {
      Files.copy(in, new File(metadata, "PhoneNumberMetadataProto_GB").toPath());
    }
    System.setProperty("phone.metadata.dir", metadata.getPath());
    System.setProperty("phone.empty.dir", tmp.newFolder("empty").getPath());
    System.setProperty("solr.data.dir", tmp.newFolder("data").getPath());

    // The /solr test resource holds solr.xml and the collection1 core.
    File home = new File(PhoneFiltersInSolrTest.class.getResource("/solr").toURI());
    container = new CoreContainer(home.getPath(), new File(home, "solr.xml"));
    solr = new EmbeddedSolrServer(container, "collection1");

    // us has an international number only, uk has it in both fields, with a national form in
    // phone_gb, and none holds no number.
    solr.add(doc("us", "phone", "+1 (650) 253-0000"));
    solr.add(doc("uk", "phone", "+44 20 7031 3000", "phone_gb", "020 7031 3000"));
    solr.add(doc("none", "phone", "n/a"));
    // Without the commit the tests' searches would not see the documents.
    solr.commit();
  }

  @AfterClass
  public static void stopSolr() {
    container.shutdown();
  }

  /**
   * Fields come in name, value pairs; an odd count throws on the missing value. For example
   * doc("uk", "phone", "+44…", "phone_gb", "020…") adds id plus two fields.
   */
  private static SolrInputDocument doc(String id, String... fields) {
    SolrInputDocument doc = new SolrInputDocument();
    doc.addField("id", id);
    for (int i = 0; i < fields.length; i += 2) {
      doc.addField(fields[i], fields[i + 1]);
    }
    return doc;
  }

  /**
   * Sorted by id so that the lists compare in a fixed order.
   */
  private static List<String> ids(String q) throws Exception {
    List<String> ids = new ArrayList<>();
    for (SolrDocument d : solr.query(new SolrQuery(q).setSort("id", SolrQuery.ORDER.asc)).getResults()) {
      ids.add((String) d.getFieldValue("id"));
    }
    return ids;
  }

  @Test
  public void indexTimeStoresTheNationalNumberAndPassesOtherTokensThrough() throws Exception {
    // {!term} skips query analysis, so these look at the indexed terms themselves.
    assertEquals(Arrays.asList("us"), ids("{!term f=phone}6502530000"));
    // +44 20 7031 3000 is indexed as its national number 2070313000, without the country code.
    assertEquals(Arrays.asList("uk"), ids("{!term f=phone}2070313000"));
    assertEquals(Arrays.asList("none"), ids("{!term f=phone}n/a"));
  }

  @Test
  public void queriesInOtherFormatsFindTheNumber() throws Exception {
    // Query analysis turns each of these formats into the same national number that was indexed.
    assertEquals(Arrays.asList("us"), ids("phone:\"650.253.0000\""));
    assertEquals(Arrays.asList("us"), ids("phone:\"+1 650-253-0000\""));
    assertEquals(Arrays.asList("uk"), ids("phone:\"+44 (20) 7031-3000\""));
    // With a country code but no plus sign, all digits are kept, which no indexed number matches.
    assertEquals(Arrays.asList(), ids("phone:\"1-650-253-0000\""));
    // A word with no digits at all, or more digits than a long holds, is no number either, and
    // matches nothing.
    assertEquals(Arrays.asList(), ids("phone:smith"));
    assertEquals(Arrays.asList(), ids("phone:12345678901234567890"));
  }

  @Test
  public void metadataIsReadFromTheLocaleMetadataFolder() throws Exception {
    // The national form with its leading 0 finds the same document as the international form,
    // which relies on GB's metadata.
    assertEquals(Arrays.asList("uk"), ids("phone_gb:\"+44 20 7031 3000\""));
    assertEquals(Arrays.asList("uk"), ids("phone_gb:\"020 7031 3000\""));
    try {
      // A field whose metadata folder lacks GB's file.
      ids("phone_no_metadata:\"020 7031 3000\"");
      fail("a folder without the region's metadata file must fail the query");
    } catch (Exception e) {
      // The cause is checked because the metadata error arrives wrapped.
      assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).contains("Missing metadata for region code GB"));
    }
  }
}
