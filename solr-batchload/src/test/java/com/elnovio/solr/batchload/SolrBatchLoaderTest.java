package com.elnovio.solr.batchload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads from H2 through the loader as its main method runs it.
 */
public class SolrBatchLoaderTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private LoaderFixture fixture() throws Exception
  {
    return new LoaderFixture(tmp.newFolder());
  }

  @Test
  public void writesOneDocumentWithAnElementPerEntityRowAndItsMultiValues() throws Exception
  {
    assertEquals(LoaderFixture.resource("batchload/contacts-expected.xml"), fixture().load(""));
  }

  @Test
  public void keepsValuesThatHoldTheKeyValueDelimiter() throws Exception
  {
    String xml = fixture().load("", "NOTE from", "NOTE || CHAR(1) || 'x' as NOTE from", "EMAIL from", "EMAIL || CHAR(1) || 'x' as EMAIL from");
    assertEquals(LoaderFixture.resource("batchload/contacts-expected.xml").replace("</NOTE>", "\u0001x</NOTE>").replace("</EMAIL>", "\u0001x</EMAIL>"), xml);
  }

  @Test
  public void loadsTheSameWithAnEmptyParameterAValuelessPreQueryAndSpacedKeys() throws Exception
  {
    assertEquals(LoaderFixture.resource("batchload/contacts-expected.xml"), fixture().load("debug=${blank}\nblank=\n",
        "<preQuery ", "<preQuery name=\"none\" query=\"select VAL from SETTING where PARAM = 'none'\"/>\n  <preQuery ",
        "keys=\"ID,ACCOUNT_ID\"", "keys=\"ID, ACCOUNT_ID\""));
  }

  @Test
  public void everySorterOrdersByTheSortTypeAndJoinsTheSameValues() throws Exception
  {
    List<String> expectedLines = Arrays.asList(LoaderFixture.resource("batchload/contacts-expected.xml").split("\n"));
    String[][] cases = {
        {"sortType=numeric\nsortFieldArgStyle=traditional\n", "9,10,100"},
        {"sortType=lexicographic\nsortFieldArgStyle=posix\n", "10,100,9"},
        {"sortType=lexicographic\nsortFieldArgStyle=traditional\n", "10,100,9"},
        {"absolutePathToSortExe=internalSort\nsortType=numeric\n", "9,10,100"},
        {"absolutePathToSortExe=internalSort\nsortType=lexicographic\n", "10,100,9"},
    };
    for (String[] c : cases)
    {
      String xml = fixture().load(c[0]);
      assertEquals(c[0], new HashSet<>(expectedLines), new HashSet<>(Arrays.asList(xml.split("\n"))));
      List<String> ids = new ArrayList<>();
      for (Matcher m = Pattern.compile("<CONTACT><ID>(\\d+)<").matcher(xml); m.find(); )
        ids.add(m.group(1));
      assertEquals(c[0], c[1], String.join(",", ids));
    }
  }

  @Test
  public void reportsConfigurationErrors() throws Exception
  {
    String[][] cases = {
        {"the value (NAMES) in the \"keys\" attribute is not a column in the result set of the query",
            "keys=\"ID,ACCOUNT_ID\"", "keys=\"ID,NAMES\""},
        {"the \"keys\" attribute may only have a single value",
            "keys=\"CONTACT_ID\"", "keys=\"CONTACT_ID,EMAIL\""},
        {"the value (CONTACT_ID) of the \"entityKey\" attribute is not a column in the entity's result set",
            "entityKey=\"ID\"", "entityKey=\"CONTACT_ID\""},
        {"SolrBatchLoad encountered unsupported driver type: org.hsqldb.jdbc.JDBCDriver",
            "driver=\"org.h2.Driver\"", "driver=\"org.hsqldb.jdbc.JDBCDriver\""},
        {"the query (select VAL from SETTING) results in a table with more than one row",
            "select VAL from SETTING where PARAM = 'maxId'", "select VAL from SETTING"},
    };
    for (String[] c : cases)
    {
      String error = fixture().loadError("", c[1], c[2]);
      assertNotNull(c[0], error);
      assertTrue(error, error.contains(c[0]));
    }
  }
}
