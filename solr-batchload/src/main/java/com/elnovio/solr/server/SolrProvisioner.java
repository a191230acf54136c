/*
 * Installs a Solr server by extracting a zip archive into solrRoot/appCode and rewriting root
 * paths in selected XML config files as they are extracted. provisionServer builds a Transformers
 * table that maps entry names, exact or by regular expression, to XSLT rewrites, then hands it to
 * unzipFile. unzipFile walks the archive once and skips blank entries and entries that resolve
 * outside the destination. For each file entry it either runs the matching transform or copies the
 * bytes with writeEntry. The stylesheets are string templates whose placeholder tokens are
 * replaced with real paths before compiling, and the zip stream stays open across entries because
 * its close() does nothing until reallyClose().
 */
package com.elnovio.solr.server;

import com.elnovio.solr.util.SolrLogger;
import com.elnovio.solr.util.SolrMiscUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;

public class SolrProvisioner {
    
    /**
     * Root path the archive's config files were built against; it replaces the __TEMPL_SOLR_ROOT__
     * token so the stylesheets can strip this prefix off and put the real root in its place.
     */
    private static final String DEFAULT_SOLR_ROOT = "/opt/gwsolr";
    /**
     * Size in bytes of the single copy buffer shared by all entries in unzipFile, and also of each
     * output file's BufferedOutputStream buffer.
     */
    private static final int BUFSIZE = 32768;
    
    /**
     * Unzip the contents of the given gw-solr.zip into a folder named after the application code under the given
     * location, rewriting the Solr root paths in the application's gwsolr.xml and in any data-config.xml.
     * @param   solrRoot        The directory to use as the root Solr folder.
     * @param   appCode         The application code, used as the name of the folder under solrRoot
     * @param   gwSolrZip       The Solr .zip file (containing Solr and Elnovio product-specific indexing code) 
     * @param   overwrite       True to overwrite any existing files
     * @throws  IOException
     */
    public static void provisionServer(File solrRoot, String appCode, File gwSolrZip, boolean overwrite) throws IOException, TransformerException {
        // Fails before unzipFile is called, so a missing or unreadable archive leaves the file
        // system unchanged.
        if (!(gwSolrZip.exists() && SolrMiscUtil.isFile(gwSolrZip) && gwSolrZip.canRead())) {
            throw new RuntimeException("Can't access " + gwSolrZip.getPath() + ".  Is it a gw-solr.zip file, accessible, and up to date?");
        }
        
        File solrHome = new File(solrRoot, appCode);
        
        // Rewritten paths use forward slashes whatever the platform; for example, a Windows root
        // C:\solr becomes C:/solr.
        String solrRootPathWithUnixSlashes = solrRoot.getPath().replace(File.separator, "/");
       
        Transformers transforms = new Transformers();
        // Exact-name key, so it only matches an entry named appCode-gwsolr.xml at the archive root
        // (cc-gwsolr.xml for appCode cc), not one inside a folder. The token
        // __REAL_SOLR_ROOT_NODRIVE__ does not contain __REAL_SOLR_ROOT__, so replacing the shorter
        // token first leaves the longer one intact.
        transforms.add(appCode + "-gwsolr.xml", (InputStream entryIn, File target) -> SolrProvisioner.transform(entryIn, target, 
                        appGwSolrXmlXSLT.replace("__TEMPL_SOLR_ROOT__", DEFAULT_SOLR_ROOT).replace("__REAL_SOLR_ROOT__", solrRootPathWithUnixSlashes)
                                .replace("__REAL_SOLR_ROOT_NODRIVE__", SolrMiscUtil.getPathNoDriveLetter(solrRootPathWithUnixSlashes))));
        // The pattern must match the whole entry name, so it catches data-config.xml at the root
        // or in any folder, such as solr/core1/conf/data-config.xml. It is consulted only when no
        // exact-name rule matched.
        transforms.addRegexp("(.+/)*data-config.xml", (InputStream entryIn, File target) -> SolrProvisioner.transform(entryIn, target, 
                        dataConfigXmlXSLT.replace("__TEMPL_SOLR_ROOT__", DEFAULT_SOLR_ROOT).replace("__REAL_SOLR_ROOT__", solrRootPathWithUnixSlashes)));
        
        
        // With no entry filter, every non-blank entry that resolves inside solrHome is extracted.
        unzipFile(gwSolrZip, solrHome, overwrite, null, transforms);
    }
    
    
    /**
     * Extracts entries in archive order; an existing file or folder at an entry's path is
     * replaced, file by folder or folder by file, as needed. With overwrite true, existing files
     * that are not in the archive stay in place. Throws IllegalStateException if destinationDir
     * already exists and overwrite is false.
     */
    private static void unzipFile(File zipFile, File destinationDir, boolean overwrite, ExistenceFilter entryFilter, Transformers transforms) throws IOException, TransformerException {
        
        if (!(zipFile.exists() && SolrMiscUtil.isFile(zipFile) && zipFile.canRead())) {
            throw new RuntimeException("Can't access " + zipFile.getPath() + ".  Is it accessible and up to date?");
        }
        
        if (destinationDir.exists()) {
            if (destinationDir.isDirectory()) {
                if (!overwrite) {
                    throw new IllegalStateException("Can't overwrite existing folder " + destinationDir);
                }
            }
            else {
                if (!overwrite) {
                    throw new IllegalStateException("Can't overwrite existing file " + destinationDir);
                }
                SolrLogger.warn("Warning: deleting existing file " + destinationDir + " to remake as directory.");
                // A plain file in the way of the destination is removed so that mkdirs below can
                // create the folder.
                destinationDir.delete();
            }
        }
         
        // Creates missing parents too, as every entry below does for folders not listed earlier in
        // the archive.
        destinationDir.mkdirs();

        FileInputStream fin = null;
        SpecialClosingZipInputStream zin = null;
        
        byte[] buf = new byte[BUFSIZE];
        // The canonical form resolves symlinks and .. segments, so the containment test below
        // compares real locations.
        String destinationPath = destinationDir.getCanonicalPath();
        
        try {
            fin = new FileInputStream(zipFile);
            zin = new SpecialClosingZipInputStream(new BufferedInputStream(fin));
            
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                String entryName = entry.getName();

                if (entryName == null || entryName.length() == 0) {
                    SolrLogger.warn("Skipping blank entry found in " + zipFile.getName());
                    continue;
                }
                // A filter returning true means skip this entry.
                if (entryFilter != null && entryFilter.filterEntry(entryName)) {
                    continue;
                }
                
                File target = new File(destinationDir, entryName);
                String targetPath = target.getCanonicalPath();

                // Example with destination /srv/solr/cc: entry ../other/x resolves to
                // /srv/solr/other/x and is skipped. Appending the separator also rejects a sibling
                // such as /srv/solr/cc2, which a bare startsWith would accept.
                if (!targetPath.equals(destinationPath) && !targetPath.startsWith(destinationPath + File.separator)) {
                    // Entries must not resolve to a location outside the destination directory
                    SolrLogger.warn("Skipping absolute file reference found in " + zipFile.getName());
                    continue;
                }
                
                if (entry.isDirectory()) {
                    if (target.exists() && !target.isDirectory()) {
                        SolrLogger.warn("Deleting existing file " + target + " to remake as directory.");
                        target.delete();
                    }
                    target.mkdirs();
                }
                else {
                    SolrLogger.trace("Unpacking " + entryName + " to " + target.getPath());
    
                    if (target.exists() && target.isDirectory()) {
                        SolrLogger.warn("Deleting existing directory " + target + " to remake as file.");
                        FileUtils.deleteDirectory(target);
                    }
                    // An archive may list a file before its folder entry, or without one, so
                    // parent folders are created on demand.
                    target.getParentFile().mkdirs();
                    TransformingFilter transform = (transforms != null) ? transforms.match(entryName) : null;
                    if (transform != null) {
                        // The transform reads from the shared zip stream, and reads stop at this
                        // entry's end. Any close() it issues is ignored, so the loop can go on
                        // with getNextEntry.
                        transform.transformEntry(zin, target);
                    }
                    else {
                        writeEntry(zin, target, buf);
                    }
                }
            }
        }
        finally {
            if (zin != null) {
                try {
                    // Close failures are swallowed so that an exception from the loop, if any, is
                    // the one that propagates.
                    zin.reallyClose();
                }
                catch (IOException e) {}
            }
            if (fin != null) {
                try {
                    fin.close();
                }
                catch (IOException ie) {}
            }
        }
    }
    
    
    /**
     * Copies the current entry's bytes to target, replacing any existing content.
     * ZipInputStream.read returns -1 at the end of the entry, not the end of the archive, so
     * exactly one entry is written.
     */
    private static void writeEntry(ZipInputStream zin, File target, byte[] buf) throws IOException {
        BufferedOutputStream bout = null;
        try {
            bout = new BufferedOutputStream(new FileOutputStream(target), buf.length);
            int size;
            while ((size = zin.read(buf, 0, buf.length)) != -1) {
                bout.write(buf, 0, size);
            }
            // Flushed here, so a failed write of the last chunk fails the provisioning.
            bout.flush();
        }
        finally {
            if (bout != null) {
                try {
                    bout.close();
                }
                catch (IOException e) {}
            }
        }
    }


    /**
     * XSLT 1.0 identity copy that rewrites each docBase on a Context element and each value on an
     * Environment element by appending the text after the template root to the real root (or to
     * its no-drive form). Example: docBase /opt/gwsolr/webapps/solr with root /srv/solr becomes
     * /srv/solr/webapps/solr. If the template root is absent, substring-after yields an empty
     * string and the attribute becomes the bare root.
     */
    private static String appGwSolrXmlXSLT = ""
            + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">\n"
            + "  <xsl:output method=\"xml\" indent=\"yes\"/>\n"
            + "  <xsl:template match=\"node()|@*\">\n"
            + "    <xsl:copy>\n"
            + "      <xsl:apply-templates select=\"node()|@*\"/>\n"
            + "    </xsl:copy>\n"
            + "  </xsl:template>  \n"
            + "  <xsl:template match=\"@docBase[parent::Context]\">\n"
            + "    <xsl:attribute name=\"docBase\">\n"
            + "      <xsl:value-of select=\"concat('__REAL_SOLR_ROOT__', substring-after(., '__TEMPL_SOLR_ROOT__'))\"/>\n"
            + "    </xsl:attribute>\n"
            + "  </xsl:template>\n"
            + "  \n"
            + "  <xsl:template match=\"@value[parent::Environment]\">\n"
            + "    <xsl:attribute name=\"value\">\n"
            + "      <xsl:value-of select=\"concat('__REAL_SOLR_ROOT_NODRIVE__', substring-after(., '__TEMPL_SOLR_ROOT__'))\"/>\n"
            + "    </xsl:attribute>\n"
            + "  </xsl:template>\n"
            + "  \n"
            + "</xsl:stylesheet>\n"
            + "";

    /**
     * Identity copy that rewrites only entity url attributes starting with the template root, so
     * other url values pass through unchanged. Example: /opt/gwsolr/data/in.xml becomes
     * /srv/solr/data/in.xml with root /srv/solr.
     */
    private static String dataConfigXmlXSLT = ""
            + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">\n"
            + "  <xsl:output method=\"xml\" indent=\"yes\"/>\n"
            + "  <xsl:template match=\"node() | @*\">\n"
            + "    <xsl:copy>\n"
            + "      <xsl:apply-templates select=\"node() | @*\"/>\n"
            + "    </xsl:copy>\n"
            + "  </xsl:template>  \n"
            + "  <xsl:template match=\"@url[parent::entity and starts-with(., '__TEMPL_SOLR_ROOT__')]\">\n"
            + "    <xsl:attribute name=\"url\">\n"
            + "      <xsl:value-of select=\"concat('__REAL_SOLR_ROOT__', substring-after(., '__TEMPL_SOLR_ROOT__'))\"/>\n"
            + "    </xsl:attribute>\n"
            + "  </xsl:template>\n"
            + "</xsl:stylesheet>";

    
    
    
    
    /**
     * Compiles the stylesheet anew on each call, since each one carries its own substituted paths,
     * then writes the transformed document to outputXmlFile.
     */
    private static void transform(InputStream xmlInputStream, File outputXmlFile, String xsltTransform) throws TransformerException {
        // Create transformer factory
        TransformerFactory factory = TransformerFactory.newInstance();

        // Read the stylesheet from the given string
        Source xslt = new StreamSource(new StringReader(xsltTransform));

        // Use the stylesheet to create a transformer
        Transformer transformer = factory.newTransformer(xslt);

        // Prepare the input stream
        Source text = new StreamSource(xmlInputStream);

        // Apply the stylesheet to the input and write the result to the output file
        transformer.transform(text, new StreamResult(outputXmlFile));
    }

    //////////////////////////////////////////////////////////////////////
    // Utility classes
    
    private interface ExistenceFilter {
        /**
         * Returns true to skip the named entry.
         */
        public boolean filterEntry(String entryName);
    }
    
    private interface TransformingFilter {
        /**
         * Writes targetFile from the current entry's content. entryIn is the shared archive
         * stream, so an implementation should only read from it.
         */
        public void transformEntry(InputStream entryIn, File targetFile) throws IOException, TransformerException;
    }
    
    private static class SpecialClosingZipInputStream extends ZipInputStream {

        /**
         * Zip stream whose close() does nothing, so readers of a single entry can't close the whole archive.
         * @param in
         */
        public SpecialClosingZipInputStream(InputStream in) {
            super(in);
        }

        @Override
        public void close() throws IOException {
            // Intentionally ignored; use reallyClose() to close the underlying stream.
        }
        
        /**
         * Called from unzipFile's finally block; it is what actually closes the archive.
         */
        public void reallyClose() throws IOException {
            super.close();
        }
    }
    
    /**
     * Lookup table from entry names to transforms. Exact names take precedence over patterns, and
     * patterns are tried in the order they were added.
     */
    private static class Transformers {
        private Map<String, TransformingFilter> _transformMap = new HashMap<>();
        private List<TransformPatternEntry> _regexpTransformMap = new ArrayList<>(3);

        public Transformers() {
        }
        public void add(String entryName, TransformingFilter filter) {
            // Adding the same name again replaces the earlier filter.
            _transformMap.put(entryName, filter);
        }
        public void addRegexp(String fileRegex, TransformingFilter filter) {
            _regexpTransformMap.add(new TransformPatternEntry(Pattern.compile(fileRegex), filter));
        }
        /**
         * Returns null for a null or empty name, or when nothing matches, and the entry is then
         * copied as-is. For cc-gwsolr.xml the map hit wins; for conf/data-config.xml the map
         * misses and the first matching pattern is used.
         */
        public TransformingFilter match(String entryName) {
            TransformingFilter filter = null;
            if (entryName != null && entryName.length() > 0) {
                filter = _transformMap.get(entryName);
                if (filter == null) {
                    for (TransformPatternEntry p : _regexpTransformMap) {
                        if (p.getPattern().matcher(entryName).matches()) {
                            filter = p.getTransform();
                            break;
                        }
                    }
                }
            }
            return filter;
        }
        private static final class TransformPatternEntry {
            private Pattern _pattern;
            private TransformingFilter _transform;
            private TransformPatternEntry(Pattern pattern, TransformingFilter transform) {
                _pattern = pattern;
                _transform = transform;
            }
            public Pattern getPattern() {
                return _pattern;
            }
            public TransformingFilter getTransform() {
                return _transform;
            }
        }
        
    }

    
}
