/*
 * Starts one Jetty-hosted Solr for the whole class from a copied example Solr home, with a
 * security.json that CreateUser writes for user loader, then runs the batch loader against it over
 * HTTP. Each test writes an external properties file that names the Jetty port and the Solr root,
 * so the placeholders in solrserver-http.xml point at this server. The system property naming that
 * file is cleared after each test. Imported documents are checked by querying the
 * cc_contact_active core with the same basic-auth credentials.
 */
package com.elnovio.solr.batchload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elnovio.solr.util.CreateUser;

import java.io.File;
import java.util.Arrays;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocumentList;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Imports into a Solr served over HTTP whose security.json createuser wrote. The port and Solr root
 * reach solrserver-http.xml from the external properties file.
 */
public class HttpImportTest
{
  @ClassRule
  public static TemporaryFolder solrRoot = new TemporaryFolder();

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static JettySolrRunner solr;

  @BeforeClass
  public static void startSolr() throws Exception
  {
    // The temporary root is passed both as the copy target and as the Solr root, so the copied
    // data-config reads contact.xml from the workDir the loader writes to when solr.root names
    // this folder.
    File home = LoaderFixture.solrHome(solrRoot.getRoot(), solrRoot.getRoot().getPath());
    // security.json is written into the home before Jetty starts, so the server comes up requiring
    // basic auth for loader/secret.
    CreateUser.main(new String[] {"--user", "loader", "--password", "secret", "--solrhome", home.getPath()});
    // Port 0 lets Jetty pick a free port, which getLocalPort later hands to the external values;
    // the /solr context becomes part of getBaseUrl.
    solr = new JettySolrRunner(home.getPath(), JettyConfig.builder().setPort(0).setContext("/solr").build());
    solr.start();
  }

  @AfterClass
  public static void stopSolr() throws Exception
  {
    solr.stop();
  }

  @After
  public void clearExternalValues()
  {
    // Without this, the external-file system property set by one test would still feed
    // placeholders in later tests run in the same JVM.
    LoaderFixture.clearExternalValues();
  }

  private String importError(String externalValues, String credentials) throws Exception
  {
    LoaderFixture fixture = new LoaderFixture(tmp.newFolder());
    // The caller's lines come after port and root; failedImportsFailTheLoad passes a second
    // solr.root this way.
    fixture.externalValues("solr.port=" + solr.getLocalPort() + "\nsolr.root=" + solrRoot.getRoot() + "\n" + externalValues);
    // Empty settings keep the fixture's defaults; importing swaps in the HTTP solrserver config,
    // turns Solr data import on and appends the credentials element, or nothing when credentials
    // is empty.
    return fixture.loadError("", LoaderFixture.importing("solrserver-http.xml", credentials));
  }

  private static QueryResponse query(SolrQuery query) throws Exception
  {
    // A new client per query, closed by try-with-resources; its base URL already includes the
    // /solr context.
    try (HttpSolrClient client = new HttpSolrClient.Builder(solr.getBaseUrl().toString()).build())
    {
      QueryRequest request = new QueryRequest(query);
      // Queries need the same credentials as the import, because the server runs with the
      // security.json CreateUser wrote.
      request.setBasicAuthCredentials("loader", "secret");
      return request.process(client, "cc_contact_active");
    }
  }

  private static SolrDocumentList query() throws Exception
  {
    // Sorting by id ascending fixes which document is at index 0 and index 2, so the field checks
    // below are stable.
    return query(new SolrQuery("*:*").setSort("id", SolrQuery.ORDER.asc)).getResults();
  }

  @Test
  public void importsWithTheBatchLoadCredentials() throws Exception
  {
    // A null result means the load threw nothing.
    assertEquals(null, importError("", "<solrCredentials username=\"loader\" password=\"secret\"/>"));
    SolrDocumentList docs = query();
    assertEquals(3, docs.getNumFound());
    assertEquals(Arrays.asList("ada@example.com", "countess@example.com"), docs.get(0).getFieldValues("email"));
    assertEquals(Arrays.asList("Computing", "Mathematics"), docs.get(0).getFieldValues("industry"));
    // The note keeps its ampersand and angle brackets as plain characters after going through the
    // loader's XML file and Solr's import.
    assertEquals(Arrays.asList("COBOL & <FLOW-MATIC>"), docs.get(2).getFieldValues("note"));
  }

  @Test
  public void credentialsAndTimeoutsOfTheServerElementApply() throws Exception
  {
    // No credentials element here: the username and password reach the server element's
    // placeholders through the external values.
    assertEquals(null, importError("solr.username=loader\nsolr.password=secret\n", ""));
    assertEquals(3, query().getNumFound());
    // A read timeout of 1 is short enough that the client gives up before the import answers, as
    // the Read timed out text shows.
    String error = importError("solr.username=loader\nsolr.password=secret\nsolr.readtimeout=1\n", "");
    assertTrue(error, error.startsWith("Failed to load Xml documents into Solr") && error.contains("Read timed out"));
    // Solr goes on importing after the client has given up.
    while (!"idle".equals(query(new SolrQuery().setRequestHandler("/dataimport").setParam("command", "status")).getResponse().get("status")))
      Thread.sleep(100);
  }

  @Test
  public void failedImportsFailTheLoad() throws Exception
  {
    // A wrong password is rejected by Solr with HTTP 401, which has to surface in the load's error
    // message.
    String error = importError("", "<solrCredentials username=\"loader\" password=\"wrong\"/>");
    assertTrue(error, error.startsWith("Failed to load Xml documents into Solr") && error.contains("401"));
    // The loader writes into another Solr root, so Solr finds no file to import.
    new File(solrRoot.getRoot(), "cc/solr/contact_active/workDir/contact.xml").delete();
    // A fresh folder as solr.root sends the loader's output away from the folder Solr imports
    // from.
    error = importError("solr.root=" + tmp.newFolder() + "\n", "<solrCredentials username=\"loader\" password=\"secret\"/>");
    assertTrue(error, error.startsWith("Failed to load Xml documents into Solr: Solr data import of entity contact failed"));
  }
}
