/* Stand-in of the gateway host: resource bundles registered by name, loaded from a .properties file beside a class. */
package com.garvozo.ignition.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class BundleUtil {

    private static final BundleUtil INSTANCE = new BundleUtil();

    private final Map<String, Properties> bundles = new ConcurrentHashMap<>();

    public static BundleUtil get() {
        return INSTANCE;
    }

    /** Loads base + ".properties" from the package of cls and registers it under name. */
    public void addBundle(String name, Class<?> cls, String base) throws IOException {
        try (InputStream in = cls.getResourceAsStream(base + ".properties")) {
            if (in == null) {
                throw new IOException("Bundle not found: " + base + ".properties beside " + cls.getName());
            }
            Properties p = new Properties();
            p.load(in);
            bundles.put(name, p);
        }
    }

    public void removeBundle(String name) {
        bundles.remove(name);
    }

    /** The text of "{bundle name}.{key}", or null when no registered bundle holds it. */
    public String getString(String key) {
        int dot = key.indexOf('.');
        Properties bundle = dot < 0 ? null : bundles.get(key.substring(0, dot));
        return bundle == null ? null : bundle.getProperty(key.substring(dot + 1));
    }
}
