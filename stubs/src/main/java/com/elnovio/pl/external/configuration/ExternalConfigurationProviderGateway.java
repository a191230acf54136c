// Stand-in for the maker's platform code, which no registry serves (README.md, "Stand-ins").
package com.elnovio.pl.external.configuration;

/**
 * Stand-in for the platform's external configuration gateway, which no registry serves (README):
 * it only records which provider the substitutor asks for values.
 */
public class ExternalConfigurationProviderGateway
{
  public enum ProviderSource { FILE_BASED_EXTERNAL_PROVIDER }

  private static volatile ProviderSource _providerToReturn;

  /**
   * True once a provider has been chosen; no hosting platform chooses one here.
   */
  public static boolean isInitialized()
  {
    return _providerToReturn != null;
  }

  public static void setProviderToReturn(ProviderSource providerSource)
  {
    _providerToReturn = providerSource;
  }

  static ProviderSource getProviderToReturn()
  {
    return _providerToReturn;
  }
}
