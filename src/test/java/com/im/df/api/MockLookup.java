package com.im.df.api;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * The default lookup of the tests (registered in META-INF/services): what the caller would
 * register, set by each test that needs it.
 */
public class MockLookup extends ProxyLookup {

    /**
     * Starts with no instances, holding only the class loader and the registered services.
     */
    public MockLookup() {
        set();
    }

    /**
     * Makes the default lookup hold these instances, beside the class loader and the
     * META-INF/services registrations; no arguments resets it.
     */
    public static void setInstances(Object... instances) {
        ((MockLookup) Lookup.getDefault()).set(instances);
    }

    private void set(Object... instances) {
        ClassLoader loader = MockLookup.class.getClassLoader();
        // The instances come first, so their entries come before those of the other lookups.
        setLookups(Lookups.fixed(instances), Lookups.singleton(loader), Lookups.metaInfServices(loader));
    }
}
