/* Stand-in of the gateway host: a column of a table to be created. */
package com.garvozo.ignition.common.db.schema;

import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.util.EnumSet;

public class Column {

    public final String name;
    public final DataType type;
    public final EnumSet<ColumnProperty> properties;

    public Column(String name, DataType type, EnumSet<ColumnProperty> properties) {
        this.name = name;
        this.type = type;
        this.properties = properties;
    }
}
