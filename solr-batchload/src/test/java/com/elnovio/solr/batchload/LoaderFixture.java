package com.elnovio.solr.batchload;

import com.elnovio.pl.external.configuration.provider.FileBasedConfigurationProvider;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

/**
 * Writes the test batch-load config (test resource batchload/contacts-config.xml) and its property
 * file into a folder, and runs the loader on it as SolrBatchLoader.main does.
 */
public class LoaderFixture
{
  public static final String SETTINGS = "absolutePathToWorkDir=@DIR@/work\n"
      + "absolutePathToSortExe=/usr/bin/sort\nsortType=numeric\nsortFieldArgStyle=posix\n";

  public final File dir;

  public LoaderFixture(File dir)
  {
    this.dir = dir;
  }

  public static String resource(String name) throws IOException, URISyntaxException
  {
    // Reads through a file path, so the resource must be a plain file on the classpath, not an
    // entry inside a jar.
    return new String(Files.readAllBytes(Paths.get(LoaderFixture.class.getResource("/" + name).toURI())), StandardCharsets.UTF_8);
  }

  /**
   * @param settings lines for the property file, after (and so over) SETTINGS
   * @param replacements pairs of config text and the text that replaces it
   */
  public File writeConfig(String settings, String... replacements) throws Exception
  {
    // Settings come after SETTINGS, and later keys win, so a test can override sortType and the
    // others.
    write("settings.properties", (SETTINGS + settings).replace("@DIR@", dir.getPath()));
    String config = resource("batchload/contacts-config.xml").replace("@DIR@", dir.getPath())
        .replace("@RES@", new File(LoaderFixture.class.getResource("/batchload").toURI()).getPath());
    // Replacements come in pairs, and an odd count throws on the last text.
    for (int i = 0; i < replacements.length; i += 2)
    {
      // A text that is not found fails loudly, so a replacement that no longer matches the config
      // cannot leave the config silently unchanged.
      if (!config.contains(replacements[i]))
        throw new IllegalArgumentException("Not in the config: " + replacements[i]);
      // Every occurrence is replaced, and each pair works on the result of the pairs before it.
      config = config.replace(replacements[i], replacements[i + 1]);
    }
    return write("batchload-config.xml", config);
  }

  /**
   * Replacements that have the load import into Solr, as solrserver config the test resource of
   * the given name, with more elements for the batch-load config.
   */
  public static String[] importing(String solrServerConfig, String elements)
  {
    // The solrserver config name is swapped, and the import is switched on by changing the one
    // parameter that disables it.
    return new String[] {"solrserver-config.xml", solrServerConfig,
        "<param name=\"disableSolrDataImport\" value=\"true\"/>", "<param name=\"disableSolrDataImport\" value=\"false\"/>" + elements};
  }

  /**
   * Placeholders in solrserver configs take these values, until clearExternalValues.
   */
  public void externalValues(String properties) throws IOException
  {
    // JVM-wide until clearExternalValues, so every test that calls this clears it afterwards.
    System.setProperty(FileBasedConfigurationProvider.EXTERNAL_FILE_SYSTEM_PROPERTY_NAME, write("external.properties", properties).getPath());
  }

  public static void clearExternalValues()
  {
    System.clearProperty(FileBasedConfigurationProvider.EXTERNAL_FILE_SYSTEM_PROPERTY_NAME);
  }

  public File write(String name, String content) throws IOException
  {
    File file = new File(dir, name);
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  public SolrBatchLoader run(String settings, String... replacements) throws Exception
  {
    SolrBatchLoader loader = new SolrBatchLoader(writeConfig(settings, replacements).getPath(), null, null);
    loader.doBatchLoad();
    return loader;
  }

  /**
   * @return the XML file that the load wrote
   */
  public String load(String settings, String... replacements) throws Exception
  {
    // The loader writes contact.xml into its work folder, and this returns that file's text.
    File xml = new File(run(settings, replacements).getAbsolutePathToWorkDir(), "contact.xml");
    return new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * The README example's Solr home (solr-batchload/example/solr) in [target]/cc/solr, importing the file
   * from [root]/cc/solr/contact_active/workDir, where a solrroot of [root] has the loader write it.
   */
  public static File solrHome(File target, String root) throws IOException
  {
    File home = new File(target, "cc/solr");
    // A relative path, so the tests must run with the solr-batchload module folder as the working
    // directory.
    FileUtils.copyDirectory(new File("example/solr"), home);
    File dataConfig = new File(home, "contact_active/conf/data-config.xml");
    String text = new String(Files.readAllBytes(dataConfig.toPath()), StandardCharsets.UTF_8);
    // The example imports from its own work folder, and this points it at the loader's work folder
    // under root.
    text = text.replace("solr-batchload/target/example-work", root + "/cc/solr/contact_active/workDir");
    Files.write(dataConfig.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return home;
  }

  /**
   * The message of what the load throws, or null when it succeeds.
   */
  public String loadError(String settings, String... replacements)
  {
    try
    {
      load(settings, replacements);
      return null;
    }
    catch (Exception e)
    {
      return Utils.getThrowableMessage(e);
    }
  }
}
