/*
 * Runs batch loads into an embedded Solr and counts the documents by opening the core afterwards.
 * The Solr home is either built by the fixture in a temporary folder or unpacked from a zip that
 * the test builds. Failing loads must leave the core openable and empty, so the loader has to stop
 * its embedded Solr even on error. Each load takes its settings from external values, which are
 * cleared after every test.
 */
package com.elnovio.solr.batchload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.core.CoreContainer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Imports into an embedded Solr (solrserver-embedded.xml), set up by hand or provisioned from a zip.
 */
public class EmbeddedImportTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The values are static and would otherwise leak into the next test.
   */
  @After
  public void clearExternalValues()
  {
    LoaderFixture.clearExternalValues();
  }

  private SolrBatchLoader load(String externalValues) throws Exception
  {
    return load(externalValues, "");
  }

  /**
   * Each run gets a fresh folder; elements are added to the import configuration.
   */
  private SolrBatchLoader load(String externalValues, String elements) throws Exception
  {
    LoaderFixture fixture = new LoaderFixture(tmp.newFolder());
    fixture.externalValues(externalValues);
    return fixture.run("", LoaderFixture.importing("solrserver-embedded.xml", elements));
  }

  /**
   * Opening the core again also shows that the load's shutdown closed it.
   */
  private static long documents(File solrHome) throws Exception
  {
    CoreContainer container = new CoreContainer(solrHome.toPath(), new Properties());
    // The container opens no cores until load is called.
    container.load();
    try
    {
      return new EmbeddedSolrServer(container, "cc_contact_active").query(new SolrQuery("*:*")).getResults().getNumFound();
    }
    finally
    {
      container.shutdown();
    }
  }

  /**
   * An <appcode>-gwsolr.zip made for the Solr root /opt/gwsolr.
   *
   * @param folderEntries false to leave out the entries of folders that are not empty
   */
  private File gwSolrZip(boolean folderEntries) throws Exception
  {
    // The fixture lays the home out under cc, where the context file is also copied, so cc becomes
    // the zip's base.
    File staging = tmp.newFolder();
    LoaderFixture.solrHome(staging, "/opt/gwsolr");
    Files.copy(new File(getClass().getResource("/batchload/cc-gwsolr.xml").toURI()).toPath(), new File(staging, "cc/cc-gwsolr.xml").toPath());
    // An empty folder, which always gets an entry since nothing inside it would imply it.
    new File(staging, "cc/cc-gwsolr/WEB-INF/lib").mkdirs();
    File zip = new File(tmp.newFolder(), "cc-gwsolr.zip");
    Path base = new File(staging, "cc").toPath();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
    {
      for (Path path : (Iterable<Path>) Files.walk(base)::iterator)
      {
        // With folderEntries false, a folder such as solr/ gets no entry and exists only through
        // its files' paths, while WEB-INF/lib/ is kept because it is empty.
        if (path.equals(base) || !folderEntries && Files.isDirectory(path) && path.toFile().list().length > 0)
          continue;
        // Names are relative to cc, and folders end in a slash, which marks them as folders in a
        // zip.
        out.putNextEntry(new ZipEntry(base.relativize(path) + (Files.isDirectory(path) ? "/" : "")));
        if (!Files.isDirectory(path))
          Files.copy(path, out);
      }
    }
    return zip;
  }

  @Test
  public void importsIntoAnEmbeddedSolrSetUpByHand() throws Exception
  {
    File root = tmp.newFolder();
    File home = LoaderFixture.solrHome(root, root.getPath());
    // provision=false uses the home built by hand under root, with an empty library folder.
    load("solr.provision=false\nsolr.root=" + root + "\nsolr.libdir=" + tmp.newFolder() + "\n");
    assertEquals(3, documents(home));
  }

  @Test
  public void aFailingPreQueryStillStopsTheEmbeddedSolr() throws Exception
  {
    File root = tmp.newFolder();
    File home = LoaderFixture.solrHome(root, root.getPath());
    try
    {
      load("solr.provision=false\nsolr.root=" + root + "\nsolr.libdir=" + tmp.newFolder() + "\n",
          "<preQuery name=\"since\" query=\"select min(UPDATED) from CONTACTS\"/>");
    }
    catch (Exception e)
    {
      // The message joins the whole cause chain, so the text matches at any depth.
      assertTrue(Utils.getThrowableMessage(e), Utils.getThrowableMessage(e).contains("Could not execute prequery"));
      // Nothing was imported, and the core still opens, so the load released it.
      assertEquals(0, documents(home));
      return;
    }
    throw new AssertionError("a failing preQuery must fail the load");
  }

  @Test
  public void aWorkFolderThatIsAFileStillStopsTheEmbeddedSolr() throws Exception
  {
    File root = tmp.newFolder();
    File home = LoaderFixture.solrHome(root, root.getPath());
    // A file where the work folder belongs makes the folder check fail.
    new File(home, "contact_active/workDir").createNewFile();
    try
    {
      load("solr.provision=false\nsolr.root=" + root + "\nsolr.libdir=" + tmp.newFolder() + "\n");
    }
    catch (Exception e)
    {
      assertTrue(Utils.getThrowableMessage(e), Utils.getThrowableMessage(e).contains("which is not a writable folder"));
      assertEquals(0, documents(home));
      return;
    }
    throw new AssertionError("a work folder that is a file must fail the load");
  }

  @Test
  public void importsIntoAnEmbeddedSolrProvisionedFromTheZip() throws Exception
  {
    // Without folder entries, so unpacking must create parent folders from the file paths alone.
    File zip = gwSolrZip(false);
    File root = tmp.newFolder();
    load("solr.provision=true\nsolr.root=" + root + "\nsolr.zip=" + zip + "\n");
    assertEquals(3, documents(new File(root, "cc/solr")));
    String context = new String(Files.readAllBytes(new File(root, "cc/cc-gwsolr.xml").toPath()), "UTF-8");
    // The context file made for /opt/gwsolr must now point its docBase and its Solr home value
    // under the real root.
    assertTrue(context, context.contains("docBase=\"" + root + "/cc/cc-gwsolr\"") && context.contains("value=\"" + root + "/cc/solr\""));

    // A root of its own, deleted when the load ends.
    SolrBatchLoader loader = load("solr.provision=auto\nsolr.zip=" + gwSolrZip(true) + "\n");
    // With auto and no root given, the load still completes its import.
    assertTrue(loader.isSolrDataImportCompleted());
    assertTrue(loader.getAbsolutePathToWorkDir(), loader.getAbsolutePathToWorkDir().endsWith("/cc/solr/contact_active/workDir"));
    assertFalse(new File(loader.getAbsolutePathToWorkDir()).exists());

    try
    {
      // A path inside a folder that does not exist.
      load("solr.provision=auto\nsolr.zip=" + new File(root, "missing/cc-gwsolr.zip") + "\n");
    }
    catch (Exception e)
    {
      assertTrue(Utils.getThrowableMessage(e), Utils.getThrowableMessage(e).contains(
          "Cannot locate cc-gwsolr.zip.  Run 'cc solr' to create it or specify the location of the zip file in the solrserver-config.xml file"));
      return;
    }
    throw new AssertionError("a missing zip must fail the load");
  }
}
