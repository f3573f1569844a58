/* Stand-in of the gateway host: the gateway's record store, in memory; it also creates the record tables. */
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PersistenceInterface {

    private final Map<String, Map<Object, Map<String, Object>>> tables = new ConcurrentHashMap<>();

    public void updatePersistentRecords(RecordMeta<?>... metas) {
        for (RecordMeta<?> meta : metas) {
            tables.putIfAbsent(meta.name, new ConcurrentHashMap<>());
        }
    }

    /** A copy of the stored record with that key, or null when there is none. */
    public <T extends PersistentRecord> T find(RecordMeta<T> meta, Object... keys) {
        Map<String, Object> stored = table(meta).get(key(keys[0]));
        if (stored == null) {
            return null;
        }
        T rec = createNew(meta);
        rec.values.putAll(stored);
        return rec;
    }

    public <T> T createNew(RecordMeta<T> meta) {
        try {
            return meta.recordClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + meta.name, e);
        }
    }

    /** Inserts the record, or updates the stored one with the same key. */
    public void save(PersistentRecord rec) {
        RecordMeta<?> meta = rec.getMeta();
        Object key = rec.values.get(meta.identity.name);
        if (key == null) {
            throw new IllegalArgumentException("Record " + meta.name + " has no key");
        }
        table(meta).put(key(key), new HashMap<>(rec.values));
    }

    private Map<Object, Map<String, Object>> table(RecordMeta<?> meta) {
        Map<Object, Map<String, Object>> table = tables.get(meta.name);
        if (table == null) {
            throw new IllegalStateException("No table for record " + meta.name);
        }
        return table;
    }

    private static Object key(Object key) {
        return key instanceof Number ? (Object) ((Number) key).longValue() : key;
    }
}
