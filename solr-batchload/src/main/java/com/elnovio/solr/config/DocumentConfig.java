/*
 * Describes a document from an XML element: a lowercased id and server name plus type names built
 * from an application code, with an extra archive type when enabled. A static helper indexes
 * several configs by each of their type names.
 */
package com.elnovio.solr.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

public class DocumentConfig
{
  private final String _documentId;
  private final String[] _documentTypes;
  private final String _serverName;


  public static DocumentConfig create(Element docElement, String appCode)
  {
    String documentId = docElement.getAttribute("name").toLowerCase(Locale.ROOT);
    String serverName = docElement.getAttribute("servername").toLowerCase(Locale.ROOT);
    String archiveStr = docElement.getAttribute("archive").toLowerCase(Locale.ROOT);
    // archiveStr is already lowercased, so only "true" or "false" pass this check.
    if (!archiveStr.equalsIgnoreCase("true") && !archiveStr.equalsIgnoreCase("false"))
    {
      throw new IllegalArgumentException("'archive' boolean value should be strictly 'true' or 'false' case insensitive " + archiveStr);
    }
    boolean isArchiveEnabled = "true".equals(archiveStr);
    List<String> documentTypes = new ArrayList<>();
    // appCode is used as given, not lowercased: appCode "abc", name "Orders" and archive "TRUE"
    // yield abc_orders_active and abc_orders_archive.
    documentTypes.add(appCode + '_' + documentId + "_active");
    if (isArchiveEnabled)
    {
      documentTypes.add(appCode + '_' + documentId + "_archive");
    }
    return new DocumentConfig(documentId, serverName, documentTypes);
  }

  /**
   * When two configs produce the same type name, the one later in the collection's iteration order
   * replaces the earlier.
   */
  public static Map<String,DocumentConfig> createFullyQualfiedDocumentRefs(Collection<DocumentConfig> documentConfigs)
  {
    Map<String, DocumentConfig> newEntries = new HashMap<>();
    for (DocumentConfig documentConfig : documentConfigs)
    {
      for (String docType : documentConfig.getDocumentTypes())
      {
        newEntries.put(docType, documentConfig);
      }
    }
    return newEntries;
  }


  private DocumentConfig(String documentId, String serverName, List<String> documentTypes)
  {
    _documentId = documentId;
    _serverName = serverName;
    _documentTypes = documentTypes.toArray(new String[documentTypes.size()]);
  }

  public String getDocumentId()
  {
    return _documentId;
  }

  public String[] getDocumentTypes()
  {
    return _documentTypes;
  }

  public String getServerName()
  {
    return _serverName;
  }
}
