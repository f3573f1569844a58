/* Stand-in of the gateway host: an immutable table of named, typed columns. */
package com.garvozo.ignition.common;

import java.util.List;

public class Dataset {

    private final List<String> columnNames;
    private final List<Class<?>> columnTypes;
    private final List<Object[]> rows;

    public Dataset(List<String> columnNames, List<Class<?>> columnTypes, List<Object[]> rows) {
        this.columnNames = List.copyOf(columnNames);
        this.columnTypes = List.copyOf(columnTypes);
        this.rows = List.copyOf(rows);
    }

    public int getRowCount() {
        return rows.size();
    }
}
