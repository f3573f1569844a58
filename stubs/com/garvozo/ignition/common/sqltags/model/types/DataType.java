/* Stand-in of the gateway host: column data types. */
package com.garvozo.ignition.common.sqltags.model.types;

public enum DataType {
    Int4,
    Int8,
    String,
    Text
}
