// Stand-in for the maker's platform code, which no registry serves (README.md, "Stand-ins").
package com.elnovio.pl.external.configuration.provider;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Stand-in for the platform's file-based configuration provider (README): its values come from
 * the properties file named by the system property EXTERNAL_FILE_SYSTEM_PROPERTY_NAME.
 */
public class FileBasedConfigurationProvider
{
  public static final String EXTERNAL_FILE_SYSTEM_PROPERTY_NAME = "gw.external.properties.file";

  /**
   * No values when the system property names no file; a named file that cannot be read throws.
   */
  public Properties getProperties() throws IOException
  {
    Properties properties = new Properties();
    String path = System.getProperty(EXTERNAL_FILE_SYSTEM_PROPERTY_NAME);
    if (path != null && !path.isEmpty())
    {
      try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8))
      {
        properties.load(reader);
      }
    }
    return properties;
  }
}
