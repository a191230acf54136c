/*
 * Command-line tool that produces a basic-auth user entry for Solr's security.json, hashing the
 * password with Sha256AuthenticationProvider's salted hash. main runs three steps in order.
 * parseArgs fills in the user, an optional password and the target file. getPassword prompts on
 * the console unless the password came from arguments or the environment. run then writes or
 * prints the result. With a valid Solr home that has no security.json yet, a bundled template gets
 * the user and hash filled in and is saved there; otherwise the credentials block is printed for
 * manual editing.
 */
package com.elnovio.solr.util;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.solr.security.Sha256AuthenticationProvider;

/**
 * This class provides a program to set the basic user for the security.json file.
 */
public class CreateUser
{
    private static final String SECURITY_JSON = "security.json";
    private static final String SECURITY_TEMPLATE = "security_template.json";

    private boolean _debug;
    /**
     * Stays true until --password or --environment supplies the password; getPassword uses it to
     * decide whether to ask on the console.
     */
    private boolean _prompt = true;
    private String _user;
    private String _password;
    /**
     * Set only by validateSecurityJson for a usable Solr home; null means no file is written and
     * the entry is printed instead.
     */
    private File _securityJson;

    public static void main(String[] args)
    {
        CreateUser program = new CreateUser();
        // The && keeps getPassword and its console prompt from running when argument parsing
        // failed, and run is reached only once a password is set.
        if (program.parseArgs(args) && program.getPassword())
        {
            program.run();
        }
    }

    private void run()
    {
        if (_debug)
        {
            System.out.println("Processing user = '" + _user + "', password = '" + _password + "'");
        }

        // The hash is computed before the branch because both the printed snippet and the written
        // template need it.
        String encrypted = Sha256AuthenticationProvider.getSaltedHashedValue(_password);

        // A missing target and an existing file both lead to the print path, so an existing
        // security.json is never overwritten here.
        if (_securityJson == null || _securityJson.exists())
        {
            if (_securityJson != null)
            {
                System.out.println("" + _securityJson + " already exists.\n" +
                    "Add or update the authentication section of this file manually with the following information:");
            }
            else
            {
                System.out.println("Add the following entry to the authentication section of $SOLR_HOME/security.json.");
            }

            System.out.println("\"credentials\": {\n" +
                "  \"" + _user + "\": \"" + encrypted + "\"\n" +
                "}");
        }
        else
        {
            try
            {
                String template = getSecurityTemplate();

                // String.replace substitutes every occurrence of each placeholder, and the result
                // is written to the new file as UTF-8.
                String content = template.replace("${USERNAME}", _user).replace("${ENCRYPTED}", encrypted);
                Files.write(_securityJson.toPath(), content.getBytes(StandardCharsets.UTF_8));

                System.out.println("Security configuration saved to " + _securityJson + ".");
            }
            catch (IOException ex)
            {
                throw new IllegalStateException("Error writing " + _securityJson);
            }
        }

        System.out.println("Be sure to enable the SOLR_AUTH* properties in bin/solr.in.cmd or bin/solr.in.sh.");
    }

    private String getSecurityTemplate()
    {
        try
        {
            // A relative resource name resolves against this class's package, so
            // security_template.json must sit next to the class on the classpath.
            InputStream templateStream = getClass().getResourceAsStream(SECURITY_TEMPLATE);
            if (templateStream == null)
            {
                throw new IllegalStateException("security.json template not found");
            }

            return readStream(templateStream, StandardCharsets.UTF_8);
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Problem reading security.json template", ex);
        }
    }

    private boolean getPassword()
    {
        // A password taken from arguments or the environment skips the prompt; while _prompt is
        // still true, _password is null here.
        if (!_prompt && _password != null)
        {
            return true;
        }

        if (_debug)
        {
            System.out.println("Prompting for password");
        }

        Console console = System.console();

        // System.console() is null when there is no interactive console, for example when input or
        // output is redirected, and masked entry is then impossible.
        if (console == null)
        {
            System.out.println("Couldn't get console interface required for masked password entry.");
            return false;
        }

        // Start with one try and allow two retries if the passwords don't match
        int retries = 0;
        // Allows three attempts in all. Each mismatch increments retries, and the third mismatch
        // ends the loop with _password still null. For example, mismatch, mismatch, match stores
        // the password with retries at 2.
        while (retries < 3)
        {
            char[] first = console.readPassword("Password: ");
            // readPassword returns null at end of input, and this is treated as a cancel.
            if (first == null)
            {
                System.out.println("No input.  Command cancelled.");
                break;
            }
            char[] second = console.readPassword("Reenter Password: ");
            if (second == null)
            {
                System.out.println("No input.  Command cancelled.");
                break;
            }
            if (Arrays.equals(first, second))
            {
                _password = new String(first);
                break;
            }
            System.out.print("Passwords do not match.  ");
            if (++retries >= 3)
            {
                System.out.println("Command cancelled.");
            }
            else
            {
                System.out.println("Try again.");
            }
        }

        return _password != null;
    }

    private boolean parseArgs(String[] args)
    {
        boolean result = true;

        if (args.length == 0)
        {
            System.out.println("Usage: createuser --user username [--password password] [--solrhome solrhome_folder] [--debug]");
            return false;
        }

        String solrHomeStr = null;
        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i];

            String option = null;
            // Long options need more than two characters after the dashes and are lower-cased, so
            // --User works but --u is an unexpected argument. Short options are exactly one
            // character after a single dash and stay case-sensitive.
            if (arg.startsWith("--") && arg.length() > 4)
            {
                option = arg.substring(2).toLowerCase();
            }
            else if (arg.startsWith("-") && arg.length() == 2)
            {
                option = arg.substring(1);
            }

            if (option != null)
            {
                switch (option)
                {
                    case "user":
                    case "u":
                        // A repeated option or a missing value only prints a message. The first
                        // value is kept, and for a repeat the value that follows is then read as a
                        // separate argument. These messages leave result unchanged.
                        if (_user != null)
                        {
                            System.out.println("User already specified.");
                        }
                        else if (i == args.length - 1)
                        {
                            System.out.println("No user specified.");
                        }
                        else
                        {
                            _user = args[++i];
                        }
                        break;
                    case "password":
                    case "p":
                        if (_password != null)
                        {
                            System.out.println("Password already specified.");
                        }
                        else if (i == args.length - 1)
                        {
                            System.out.println("No password specified.");
                        }
                        else
                        {
                            _password = args[++i];
                            _prompt = false;
                        }
                        break;
                    case "environment":
                    case "e":
                        // The environment option takes the user and password from SOLR_USER and
                        // SOLR_PASSWORD and turns off prompting. It is rejected if --user or
                        // --password came before it.
                        if (_user == null && _password == null)
                        {
                            _user = System.getenv("SOLR_USER");
                            if (_user == null || _user.length() == 0)
                            {
                                System.out.println("SOLR_USER environment variable is blank or not set.");
                                result = false;
                            }
                            _password = System.getenv("SOLR_PASSWORD");
                            if (_password == null || _password.length() == 0)
                            {
                                System.out.println("SOLR_PASSWORD environment variable is blank or not set.");
                                result = false;
                            }
                            _prompt = false;
                        }
                        else
                        {
                            System.out.println("User and password options cannot be used with the environment option.");
                            result = false;
                        }
                        break;
                    case "solrhome":
                    case "s":
                        if (solrHomeStr != null)
                        {
                            System.out.println("Solr home folder already specified.");
                        }
                        else if (i == args.length - 1)
                        {
                            System.out.println("No solr home folder specified.");
                        }
                        else
                        {
                            solrHomeStr = args[++i];
                        }
                        break;
                    case "debug":
                    case "d":
                        _debug = true;
                        break;
                    // Unknown options and stray arguments are reported but do not make parsing
                    // fail.
                    default:
                        System.out.println("Unrecognized option: " + option);
                        break;
                }
            }
            else
            {
                System.out.println("Unexpected argument: " + arg);
            }
        }

        // Only here can a missing user fail parsing; duplicate and missing-value messages above
        // never do.
        if (_user == null || _user.length() == 0)
        {
            System.out.println("User must be specified.");
            result = false;
        }

        // &= still calls validateSecurityJson when result is already false, so folder problems are
        // reported together with a missing user.
        result &= validateSecurityJson(solrHomeStr);

        return result;
    }

    /**
     * An absent or empty path succeeds and leaves _securityJson null, which selects print mode. A
     * given path must exist, be a directory and be writable before security.json inside it becomes
     * the target.
     */
    private boolean validateSecurityJson(String solrHomeStr)
    {
        if (solrHomeStr != null && solrHomeStr.length() > 0)
        {
            File solrHome = new File(solrHomeStr);
            if (!solrHome.exists())
            {
                System.out.println("Solr home folder " + solrHome + " does not exist.");
                return false;
            }
            if (!solrHome.isDirectory())
            {
                System.out.println("Solr home " + solrHome + " must be a directory.");
                return false;
            }
            if (!solrHome.canWrite())
            {
                System.out.println("Solr home " + solrHome + " must provide write permissions.");
                return false;
            }
            _securityJson = new File(solrHome, SECURITY_JSON);
        }

        return true;
    }

    /**
     * Reads to the end of the stream in 4 KB chunks and decodes the bytes once at the end, so a
     * multibyte character split across two reads still decodes correctly.
     */
    private String readStream(InputStream in, Charset encoding) throws IOException
    {
        byte[] content;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(4096))
        {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) >= 0)
            {
                out.write(buffer, 0, count);
            }
            out.flush();

            content = out.toByteArray();
        }
        in.close();
        return new String(content, encoding);
    }
}
