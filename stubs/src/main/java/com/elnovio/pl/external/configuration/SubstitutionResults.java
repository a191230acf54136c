// Stand-in for the maker's platform code, which no registry serves (README.md, "Stand-ins").
package com.elnovio.pl.external.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's record of substitutions (README): placeholder names and the values
 * they take.
 */
public class SubstitutionResults
{
  private final Map<String, String> _substitutions = new LinkedHashMap<>();

  void add(String name, String value)
  {
    _substitutions.put(name, value);
  }

  public boolean isEmpty()
  {
    return _substitutions.isEmpty();
  }
}
