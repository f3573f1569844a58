/* Stand-in of the gateway host: a record stored by the gateway; its values are kept by field name. */
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.HashMap;
import java.util.Map;

import simpleorm.dataset.SRecordInstance;

public abstract class PersistentRecord extends SRecordInstance {

    final Map<String, Object> values = new HashMap<>();

    public abstract RecordMeta<?> getMeta();

    public String getString(StringField field) {
        Object v = values.get(field.name);
        return v == null ? null : v.toString();
    }

    public void setString(StringField field, String value) {
        values.put(field.name, value);
    }

    public void setLong(IdentityField field, long value) {
        values.put(field.name, value);
    }
}
