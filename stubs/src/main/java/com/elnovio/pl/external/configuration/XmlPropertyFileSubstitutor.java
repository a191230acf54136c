// Stand-in for the maker's platform code, which no registry serves (README.md, "Stand-ins").
package com.elnovio.pl.external.configuration;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's substitutor of XML configuration files (README). A placeholder is
 * written ${name} or ${name:default}; it takes the external value of that name, XML-escaped, else
 * its default as written, else it stays as it is.
 */
public class XmlPropertyFileSubstitutor
{
  public static final XmlPropertyFileSubstitutor SOLR_XML_SUBSTITUTOR = new XmlPropertyFileSubstitutor();

  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([\\w.-]+)(?::([^}]*))?\\}");

  String substitute(String text, Properties values, SubstitutionResults results)
  {
    Matcher matcher = PLACEHOLDER.matcher(text);
    StringBuffer sb = new StringBuffer(text.length());
    while (matcher.find())
    {
      String value = values.getProperty(matcher.group(1));
      value = value != null ? escape(value) : matcher.group(2);
      if (value == null)
      {
        value = matcher.group();
      }
      else
      {
        results.add(matcher.group(1), value);
      }
      matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
    }
    matcher.appendTail(sb);
    return sb.toString();
  }

  private static String escape(String value)
  {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
  }
}
