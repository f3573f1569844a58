/* Stand-in of the gateway host: the key field of a record. */
package com.garvozo.ignition.gateway.localdb.persistence;

public class IdentityField {

    final String name = "Id";

    public IdentityField(RecordMeta<?> meta) {
        meta.identity = this;
    }
}
