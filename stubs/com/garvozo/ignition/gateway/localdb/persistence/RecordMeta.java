/* Stand-in of the gateway host: the description of a kind of record stored by the gateway. */
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.ArrayList;
import java.util.List;

public class RecordMeta<T> {

    final Class<T> recordClass;
    final String name;
    IdentityField identity;
    final List<StringField> fields = new ArrayList<>();

    public RecordMeta(Class<T> recordClass, String name) {
        this.recordClass = recordClass;
        this.name = name;
    }
}
