/*
 * Static facade over a single SLF4J logger named "Solr" that drops null or empty messages before
 * they reach SLF4J. Each level has a plain overload and a varargs overload whose arguments fill
 * SLF4J {} placeholders. SLF4J has no fatal level, so fatal is logged at error.
 */
package com.elnovio.solr.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrLogger
{
    /**
     * Shared by every method, so all output goes to the one "Solr" logger category whatever the
     * calling class.
     */
    private static final Logger theRealLogger = LoggerFactory.getLogger("Solr");

    public static void trace(String string)
    {
        if (string != null && !string.isEmpty())
        {
            theRealLogger.trace(string);
        }
    }

    /**
     * Only the pattern is checked; the arguments pass through unchecked, and a blank pattern drops
     * them too.
     */
    public static void trace(String string, Object... obj)
    {
        if (string != null && !string.isEmpty())
        {
            theRealLogger.trace(string, obj);
        }
    }

    public static void debug(String string)
    {
         if (string != null && !string.isEmpty())
        {
            theRealLogger.debug(string);
        }
    }

    public static void debug(String string, Object... obj)
    {
         if (string != null && !string.isEmpty())
        {
            theRealLogger.debug(string, obj);
        }
    }

    public static void info(String string)
    {
         if (string != null && !string.isEmpty())
        {
            theRealLogger.info(string);
        }
    }

    public static void info(String string, Object... obj)
    {
         if (string != null && !string.isEmpty())
        {
            theRealLogger.info(string, obj);
        }
    }

    public static void warn(String string)
    {
         if (string != null && !string.isEmpty())
        {
            theRealLogger.warn(string);
        }
    }

    public static void warn(String string, Object... obj)
    {
         if (string != null && !string.isEmpty())
        {
            theRealLogger.warn(string, obj);
        }
    }

    public static void error(String string)
    {
         if (string != null && !string.isEmpty())
        {
            theRealLogger.error(string);
        }
    }

    public static void error(String string, Object... obj)
    {
         if (string != null && !string.isEmpty())
        {
            theRealLogger.error(string, obj);
        }
    }

    /**
     * Fatal messages are written at error level, so level filtering alone cannot separate them
     * from error output.
     */
    public static void fatal(String string)
    {
 if (string != null && !string.isEmpty())
        {
            theRealLogger.error(string);
        }
    }

    public static void fatal(String string, Object... obj)
    {
 if (string != null && !string.isEmpty())
        {
            theRealLogger.error(string, obj);
        }
    }
}
