/* Stand-in of the gateway host: properties of a column to be created. */
package com.garvozo.ignition.common.db.schema;

public enum ColumnProperty {
    PrimaryKey,
    AutoIncrement,
    NotNull
}
