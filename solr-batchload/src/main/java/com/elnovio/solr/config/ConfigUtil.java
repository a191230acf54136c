/*
 * Finds the environment name for an application code, first from a server environment object
 * reached through reflection, otherwise from a system property.
 */
package com.elnovio.solr.config;

import com.elnovio.solr.util.SolrLogger;

import java.lang.reflect.Method;

public class ConfigUtil
{
  public static String getEnv(String appCode)
  {
    String env = "";
    boolean envLoaded = false;
    try
    {
      Class<?> plDependenciesCls = Class.forName("com.elnovio.pl.system.dependency.PLDependencies");
      Method getEnvironmentMethod = plDependenciesCls.getDeclaredMethod("getEnvironment");
      Object gwEnv = getEnvironmentMethod.invoke(null);
      if (gwEnv != null)
      {
        Class<?> gwEnvironmentCls = Class.forName("com.elnovio.pl.system.service.GWEnvironment");
        Method getEnvMethod = gwEnvironmentCls.getDeclaredMethod("getEnv");
        Object envValue = getEnvMethod.invoke(gwEnv);
        if (envValue instanceof String)
        {
          env = (String) envValue;
          SolrLogger.trace("Loaded env from GWEnvironment with value {}", env);
        }

        // Set once the environment object exists, even if getEnv returns no String, so env stays
        // empty and the system property is not consulted.
        envLoaded = true;
      }
    }
    catch (Exception ex)
    {
      // Any reflection failure, such as the class being absent, is logged at trace level and leads
      // to the fallback.
      SolrLogger.trace("Unable to load server environment object", ex);
    }

    if (!envLoaded)
    {
      // For appCode "ABC" this reads gw.abc.env; the result is null when that property is unset.
      String envPropName = "gw." + appCode.toLowerCase() + ".env";
      env = System.getProperty(envPropName);
      SolrLogger.trace("Loaded env from system properties with value {}", env);
    }

    return env;
  }
}
