// Stand-in for the maker's platform code, which no registry serves (README.md, "Stand-ins").
package com.elnovio.pl.external.configuration;

import com.elnovio.pl.external.configuration.provider.FileBasedConfigurationProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the platform's property substitutor (README): substitutes values from the chosen
 * provider into a configuration file's text.
 */
public class ExternalPropertySubstitutorImpl
{
  private static final ExternalPropertySubstitutorImpl INSTANCE = new ExternalPropertySubstitutorImpl();

  public static ExternalPropertySubstitutorImpl getInstance()
  {
    return INSTANCE;
  }

  /**
   * The substitutions that the file's placeholders would take; empty when none would change.
   */
  public SubstitutionResults getSubstitutionResults(File file, XmlPropertyFileSubstitutor substitutor) throws IOException
  {
    SubstitutionResults results = new SubstitutionResults();
    try (InputStream in = new FileInputStream(file))
    {
      substitutor.substitute(read(in), values(), results);
    }
    return results;
  }

  public InputStream substitute(InputStream in, XmlPropertyFileSubstitutor substitutor) throws IOException
  {
    String text = substitutor.substitute(read(in), values(), new SubstitutionResults());
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  private static Properties values() throws IOException
  {
    if (ExternalConfigurationProviderGateway.getProviderToReturn()
        == ExternalConfigurationProviderGateway.ProviderSource.FILE_BASED_EXTERNAL_PROVIDER)
    {
      return new FileBasedConfigurationProvider().getProperties();
    }
    return new Properties();
  }

  private static String read(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int count; (count = in.read(buffer)) >= 0; )
    {
      out.write(buffer, 0, count);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
