/*
 * Recreates the contact tables in a local PostgreSQL database from the same SQL script the H2
 * tests use. It then runs the loader with the config's H2 driver and URL replaced by PostgreSQL
 * ones and with the contact query extended by the session user and application name. Each
 * contact's two extra elements are counted, then stripped, which must leave exactly the expected
 * XML shared with the H2 tests.
 */
package com.elnovio.solr.batchload;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads from the PostgreSQL database that .ci/run creates: database and role batchload, password
 * batchload, on localhost at $PGPORT (default 5432).
 */
public class PostgreSQLLoadTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void loadsFromPostgreSQLAsTheDatabaseUserWithTheApplicationName() throws Exception
  {
    // PGPORT from the environment overrides the default port.
    String port = System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432";
    String url = "jdbc:postgresql://localhost:" + port + "/batchload";
    try (Connection conn = DriverManager.getConnection(url, "batchload", "batchload");
        Statement stmt = conn.createStatement())
    {
      stmt.execute("drop table if exists CONTACT, CONTACT_EMAIL, ACCOUNT_INDUSTRY, SETTING");
      // Comment lines are blanked before splitting at semicolons, so a semicolon inside a comment
      // cannot cut a statement; blank pieces, such as the one after the last semicolon, are
      // skipped.
      for (String sql : LoaderFixture.resource("batchload/contacts.sql").replaceAll("(?m)^--.*$", "").split(";"))
      {
        if (!sql.trim().isEmpty())
          stmt.execute(sql);
      }
    }

    // No user= in the URL: the loader connects as the user named like the database.
    String xml = new LoaderFixture(tmp.getRoot()).load("",
        "driver=\"org.h2.Driver\"", "driver=\"org.postgresql.Driver\"",
        "jdbc:h2:mem:contacts;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:batchload/contacts.sql'", url + "?password=batchload",
        "NOTE from CONTACT", "NOTE, current_user as DBUSER, current_setting('application_name') as APP from CONTACT");

    // The APP value ends in digits that vary, hence \d+.
    String tagged = "<DBUSER>batchload</DBUSER><APP>ClaimCenter-SolrBatchLoad-Select-Table-contact-0-\\d+</APP>";
    // With limit -1 trailing empty strings are kept, so the piece count minus one equals the
    // number of matches: 3 contacts give 4 pieces.
    assertEquals(3, xml.split(tagged, -1).length - 1);
    assertEquals(LoaderFixture.resource("batchload/contacts-expected.xml"), xml.replaceAll(tagged, ""));
  }
}
