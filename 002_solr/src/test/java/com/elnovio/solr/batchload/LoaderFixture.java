package com.elnovio.solr.batchload;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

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
    return new String(Files.readAllBytes(Paths.get(LoaderFixture.class.getResource("/" + name).toURI())), StandardCharsets.UTF_8);
  }

  /**
   * @param settings lines for the property file, after (and so over) SETTINGS
   * @param replacements pairs of config text and the text that replaces it
   */
  public File writeConfig(String settings, String... replacements) throws Exception
  {
    write("settings.properties", (SETTINGS + settings).replace("@DIR@", dir.getPath()));
    String config = resource("batchload/contacts-config.xml").replace("@DIR@", dir.getPath())
        .replace("@RES@", new File(LoaderFixture.class.getResource("/batchload").toURI()).getPath());
    for (int i = 0; i < replacements.length; i += 2)
    {
      if (!config.contains(replacements[i]))
        throw new IllegalArgumentException("Not in the config: " + replacements[i]);
      config = config.replace(replacements[i], replacements[i + 1]);
    }
    return write("batchload-config.xml", config);
  }

  public File write(String name, String content) throws IOException
  {
    File file = new File(dir, name);
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /**
   * @return the XML file that the load wrote
   */
  public String load(String settings, String... replacements) throws Exception
  {
    SolrBatchLoader loader = new SolrBatchLoader(writeConfig(settings, replacements).getPath(), null, null);
    loader.doBatchLoad();
    return new String(Files.readAllBytes(new File(loader.getAbsolutePathToWorkDir(), "contact.xml").toPath()), StandardCharsets.UTF_8);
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
