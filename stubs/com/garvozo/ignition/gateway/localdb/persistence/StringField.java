/* Stand-in of the gateway host: a text field of a record. */
package com.garvozo.ignition.gateway.localdb.persistence;

import java.io.Serializable;

public class StringField implements Serializable {

    public final String name;

    public StringField(RecordMeta<?> meta, String name) {
        this.name = name;
        meta.fields.add(this);
    }
}
