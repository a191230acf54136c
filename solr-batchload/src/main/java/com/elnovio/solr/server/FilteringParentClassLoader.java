package com.elnovio.solr.server;

import java.util.Set;

/**
 * A parent class loader that refuses the classes of the given packages, so that a child loader
 * loads them from its own jars instead.
 */
public class FilteringParentClassLoader extends ClassLoader {
    private final Set<String> _filteredPackages;

    public FilteringParentClassLoader(final ClassLoader parent, final Set<String> filteredPackages) {
        super(parent);
        _filteredPackages = filteredPackages;
    }

    @Override
    protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
        for (final String filteredPackage : _filteredPackages) {
            // Matching uses the package plus a dot. com.codahale.metrics.Timer is refused, but
            // com.codahale.metricsx.Foo is not.
            if (name.startsWith(filteredPackage + ".")) {
                throw new ClassNotFoundException(name);
            }
        }
        // All other names follow normal parent delegation.
        return super.loadClass(name, resolve);
    }
}
