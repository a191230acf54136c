/*
 * Runs the loader with the contact query replaced and a transformer or postprocessors inserted
 * before the closing config tag. The digest tests collect each URN's appended digest and compare
 * runs that differ in element order or in the value of an ignored element. The postprocessor test
 * chains two copies of one script and expects their tags in config order. The error cases check
 * the messages for a bad algorithm, a missing urn element and unusable postprocessor paths.
 */
package com.elnovio.solr.batchload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The transform and post-process stages, configured in the batch-load config.
 */
public class TransformAndPostProcessTest
{
  /**
   * Replacing this tag with a stage element followed by the tag again appends the stage as the
   * last child of the config.
   */
  private static final String END = "</batchload-config>";
  private static final String QUERY = "select ID, ACCOUNT_ID, NAME, BIRTHDATE, UPDATED, NOTE from CONTACT";
  private static final String WITH_URN = "select ID, ACCOUNT_ID, NAME, BIRTHDATE, UPDATED, NOTE, 'urn:contact:' || ID as URN from CONTACT";
  /**
   * The same columns as WITH_URN in another order, with UPDATED set to a fixed timestamp, so among
   * the other elements only UPDATED differs in value.
   */
  private static final String REORDERED = "select NOTE, 'urn:contact:' || ID as URN, NAME, TIMESTAMP '2000-01-01 00:00:00' as UPDATED, BIRTHDATE, ACCOUNT_ID, ID from CONTACT";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static String transformer(String algorithm, String ignoreElems)
  {
    // The returned text replaces END, so it ends with END to keep the config closed.
    return "<transformer name=\"digest\" class=\"com.elnovio.solr.batchload.xform.DigestTransformer\" algorithm=\""
        + algorithm + "\" ignoreElems=\"" + ignoreElems + "\" debug=\"false\"/>" + END;
  }

  private Map<String, String> digests(String query, String ignoreElems, Set<String> linesWithoutUrn) throws Exception
  {
    // Digests are keyed by URN, so the comparison does not depend on the order in which rows leave
    // the three transform threads.
    String xml = new LoaderFixture(tmp.newFolder()).load("numTransformThreads=3\n", QUERY, query, END, transformer("SHA-256", ignoreElems));
    Map<String, String> digests = new HashMap<>();
    // The ampersand before digest is escaped as &amp; in the written XML.
    for (Matcher m = Pattern.compile("<URN>(urn:contact:\\d+)&amp;digest=([^<]+)</URN>").matcher(xml); m.find(); )
      digests.put(m.group(1), m.group(2));
    // Lines go into a set, so their order is not compared.
    linesWithoutUrn.addAll(Arrays.asList(xml.replaceAll("<URN>[^<]*</URN>", "").split("\n")));
    return digests;
  }

  @Test
  public void digestOfTheOtherElementsIsAddedToTheUrn() throws Exception
  {
    Set<String> lines = new HashSet<>();
    Map<String, String> digests = digests(WITH_URN, "UPDATED", lines);
    assertEquals(3, digests.size());
    // With the URN elements removed the output equals the plain load's lines, so the transformer
    // changed only the URN.
    assertEquals(new HashSet<>(Arrays.asList(LoaderFixture.resource("batchload/contacts-expected.xml").split("\n"))), lines);
    // Another element order and another value of an ignored element give the same digests.
    assertEquals(digests, digests(REORDERED, " updated ", new HashSet<>()));
    // Ignoring nothing makes the fixed UPDATED value count, so every URN's digest must differ from
    // the first run's.
    Map<String, String> notIgnored = digests(REORDERED, "", new HashSet<>());
    for (String urn : digests.keySet())
      assertNotEquals(urn, digests.get(urn), notIgnored.get(urn));
  }

  @Test
  public void postProcessorsFilterTheStreamInConfigOrder() throws Exception
  {
    LoaderFixture fixture = new LoaderFixture(tmp.newFolder());
    String script = LoaderFixture.resource("batchload/tag-postprocessor.sh");
    for (String name : new String[] {"first.sh", "second.sh"})
      fixture.write(name, script).setExecutable(true);
    String xml = fixture.load("", END,
        "<postprocessor name=\"first\" path=\"" + fixture.dir + "/first.sh\"/>"
            + "<postprocessor name=\"second\" path=\"" + fixture.dir + "/second.sh\"/>" + END);
    // Each contact gains one PP element per script before </CONTACT>, first.sh's before
    // second.sh's.
    assertEquals(LoaderFixture.resource("batchload/contacts-expected.xml")
        .replace("</CONTACT>", "<PP>first.sh</PP><PP>second.sh</PP></CONTACT>"), xml);
  }

  @Test
  public void reportsStageErrors() throws Exception
  {
    // A newly created empty file, used as a path that exists but is not executable.
    File notExecutable = tmp.newFile("not-executable.sh");
    String[][] cases = {
        {"No algorithm specified for message digest transformer.", WITH_URN, transformer("", "")},
        {"SHA-999 MessageDigest not available", WITH_URN, transformer("SHA-999", "")},
        {"DigestTransformer did not find \"urn\" element", QUERY, transformer("SHA-256", "")},
        {"Could not initialize the postprocessor whose \"name\" attribute has the value \"pp\" because of the following exception "
            + "'path' has the value /no/such/pp.sh, which is not an existing file",
            QUERY, "<postprocessor name=\"pp\" path=\"/no/such/pp.sh\"/>" + END},
        {"which is not executable", QUERY, "<postprocessor name=\"pp\" path=\"" + notExecutable + "\"/>" + END},
    };
    for (String[] c : cases)
    {
      // Each case runs in its own folder, with QUERY replaced by the case's query and END by its
      // stage element.
      String error = new LoaderFixture(tmp.newFolder()).loadError("", QUERY, c[1], END, c[2]);
      // The null check comes first, so a load that succeeds fails the assertion with a message
      // instead of throwing NullPointerException.
      assertTrue(c[0] + " in " + error, error != null && error.contains(c[0]));
    }
  }
}
