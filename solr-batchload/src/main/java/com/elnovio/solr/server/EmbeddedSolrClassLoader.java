package com.elnovio.solr.server;

import com.google.common.collect.ImmutableSet;
import com.elnovio.solr.util.SolrMiscUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** This classloader class is used to contain the embedded Solr server.
 * It loads the jar files found in the Solr lib folder and in the
 * container lib folder (skipping "javax." and "jetty-" jars). Its
 * parent classloader is wrapped in a FilteringParentClassLoader, so
 * that classes of the filtered packages are not taken from the parent.
 * 
 * This is the class of the classloader. To create a new instance of it,
 * use the createLoader() method.  
 *
 */

public class EmbeddedSolrClassLoader extends URLClassLoader {
    /**
     * All factory overloads are synchronized on the class, so loaders are built one at a time.
     */
    public static synchronized ClassLoader createLoader(final String libFolderStr,
																final String containerLibFolderStr)
                                                       throws MalformedURLException {
        // String paths become Files; by default the parent is the loader that loaded this class.
        return createLoader(new File(libFolderStr), new File(containerLibFolderStr), EmbeddedSolrClassLoader.class.getClassLoader());
    }

    public static synchronized ClassLoader createLoader(final File libFolder, final File containerLibFolder) throws MalformedURLException {
    	return createLoader(libFolder, containerLibFolder, EmbeddedSolrClassLoader.class.getClassLoader());
    }

    public static synchronized ClassLoader createLoader(final File libFolder, final File containerLibFolder, final ClassLoader parent) throws MalformedURLException {

        // Only regular files ending in .jar are taken from the Solr lib folder. listFiles returns
        // null if the folder is missing or unreadable; the array overload treats that as no jars.
        final File[] solrJarFiles = libFolder.listFiles(filename -> filename.getName().endsWith(".jar") 
        																	&& SolrMiscUtil.isFile(filename));

        // From the container folder, jars named javax.* or jetty-* are left out, so those classes
        // come from the parent instead. A configuration without a container folder has none.
        final File[] solrContainerJarFiles = containerLibFolder == null ? null : containerLibFolder.listFiles(filename -> { 
        																	final String name = filename.getName();
        																	return !name.startsWith("javax.")
                																	&& !name.startsWith("jetty-")
                                												    && name.endsWith(".jar")
                                												    && SolrMiscUtil.isFile(filename);
        																 });

        return createLoader(solrJarFiles, solrContainerJarFiles, parent);
    }

    public static synchronized ClassLoader createLoader(final File[] solrJarFiles, final File[] solrContainerJarFiles) throws MalformedURLException {

    	return createLoader(solrJarFiles, solrContainerJarFiles, EmbeddedSolrClassLoader.class.getClassLoader());

    }

    public static synchronized ClassLoader createLoader(final File[] solrJarFiles, final File[] solrContainerJarFiles,
																final ClassLoader parent) throws MalformedURLException {

        final List<URL> jarUrlList = new ArrayList<URL>();

        // Solr lib jars are added first, so on a duplicate class they win over container jars.
        if (solrJarFiles != null) {
            for (final File jf : solrJarFiles) {
                jarUrlList.add(jf.toURI().toURL());
            }
        }

       if (solrContainerJarFiles != null) {
            for (final File jf : solrContainerJarFiles) {
                jarUrlList.add(jf.toURI().toURL());
            }
        }

        // An empty URL list is allowed; the loader then finds classes only through the filtered
        // parent.
        return new EmbeddedSolrClassLoader(jarUrlList.toArray(new URL[0]), parent);
    }
	
    public EmbeddedSolrClassLoader(final URL[] urls, final ClassLoader parent) {
        super(urls, applyPackageFilter(parent));
   }

    /**
     * Packages listed here are not taken from the parent, so the metrics classes come from the
     * jars in this loader's URLs.
     */
    private static ClassLoader applyPackageFilter(final ClassLoader cl) {
    	final Set<String> filteredPackages = ImmutableSet.of(
                "com.codahale.metrics"
        );

        return new FilteringParentClassLoader(cl, filteredPackages);
    }

}
