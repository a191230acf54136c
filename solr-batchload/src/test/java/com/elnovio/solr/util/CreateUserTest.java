/*
 * Captures what CreateUser.main prints by swapping System.out for an in-memory stream during each
 * call. It then checks the printed credentials entry, the refusal to overwrite an existing
 * security.json, and the messages for bad or missing arguments.
 */
package com.elnovio.solr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What createuser prints; that the security.json it writes works is HttpImportTest's part.
 */
public class CreateUserTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static String run(String... args)
  {
    // The real stream is kept so that finally restores it even when main throws.
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Autoflush pushes each println into the buffer before it is read.
    System.setOut(new PrintStream(bytes, true));
    try
    {
      CreateUser.main(args);
    }
    finally
    {
      System.setOut(out);
    }
    return bytes.toString();
  }

  @Test
  public void printsTheCredentialsEntryWhenItWritesNoFile() throws Exception
  {
    // The two space-separated tokens are matched by character class rather than compared as fixed
    // text.
    String entry = "\"credentials\": \\{\n  \"solr\": \"[A-Za-z0-9+/=]+ [A-Za-z0-9+/=]+\"\n\\}\n";
    String printed = run("--user", "solr", "--password", "pw");
    assertTrue(printed, printed.matches("Add the following entry to the authentication section of \\$SOLR_HOME/security.json.\n"
        + entry + "Be sure to enable the SOLR_AUTH\\* properties in bin/solr.in.cmd or bin/solr.in.sh.\n"));

    // An empty security.json already in the home: CreateUser must report that it exists, print the
    // entry instead, and leave the file at zero bytes.
    File securityJson = tmp.newFile("security.json");
    // The short forms -u, -p and -s of the same options.
    printed = run("-u", "solr", "-p", "pw", "-s", tmp.getRoot().getPath());
    assertTrue(printed, printed.startsWith(securityJson + " already exists.\n"));
    assertTrue(printed, printed.matches("(?s).*\n" + entry + ".*"));
    assertEquals(0, Files.size(securityJson.toPath()));
  }

  @Test
  public void reportsBadArguments()
  {
    assertEquals("Usage: createuser --user username [--password password] [--solrhome solrhome_folder] [--debug]\n", run());
    // A trailing --user with no value yields both messages.
    assertEquals("No user specified.\nUser must be specified.\n", run("--password", "pw", "--user"));
    // Each problem in one run is reported in argument order: the stray argument, the unknown
    // option, then the missing home.
    assertEquals("Unexpected argument: extra\nUnrecognized option: x\nSolr home folder /no/such/home does not exist.\n",
        run("--user", "solr", "--password", "pw", "extra", "-x", "--solrhome", "/no/such/home"));
    // Without --password it asks on the console, which a test has none of.
    assertEquals("Couldn't get console interface required for masked password entry.\n", run("--user", "solr"));
  }
}
