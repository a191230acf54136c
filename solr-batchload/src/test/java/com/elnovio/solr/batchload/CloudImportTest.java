/*
 * Runs a batch load against a one-node SolrCloud cluster started inside the test and checks that
 * three documents arrive. The contact_active config set from the fixture's Solr home is uploaded,
 * and a collection is created from it before the load. The cluster's ZooKeeper address reaches the
 * loader as an external value.
 */
package com.elnovio.solr.batchload;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Imports into SolrCloud (solrserver-cloud.xml): ZooKeeper and one node in the test's JVM.
 */
public class CloudImportTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * External values are static and would otherwise carry over into the next test.
   */
  @After
  public void clearExternalValues()
  {
    LoaderFixture.clearExternalValues();
  }

  @Test
  public void importsIntoTheCollectionNamedByTheDocumentType() throws Exception
  {
    File root = tmp.newFolder();
    File home = LoaderFixture.solrHome(root, root.getPath());
    MiniSolrCloudCluster cluster = new MiniSolrCloudCluster(1, tmp.newFolder().toPath(), JettyConfig.builder().setContext("/solr").build());
    try
    {
      cluster.uploadConfigSet(new File(home, "contact_active/conf").toPath(), "contact");
      CollectionAdminRequest.createCollection("cc_contact_active", "contact", 1, 1).process(cluster.getSolrClient());
      // Waits for the single replica so the load does not start against an inactive collection.
      cluster.waitForActiveCollection("cc_contact_active", 1, 1);

      LoaderFixture fixture = new LoaderFixture(tmp.newFolder());
      // Each value goes on its own line, as name=value.
      fixture.externalValues("solr.zkhosts=" + cluster.getZkServer().getZkAddress() + "\nsolr.root=" + root + "\n");
      fixture.run("", LoaderFixture.importing("solrserver-cloud.xml", ""));

      assertEquals(3, cluster.getSolrClient().query("cc_contact_active", new SolrQuery("*:*")).getResults().getNumFound());
    }
    finally
    {
      // In finally so that a failing load still stops ZooKeeper and the node.
      cluster.shutdown();
    }
  }
}
