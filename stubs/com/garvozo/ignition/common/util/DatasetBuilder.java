/* Stand-in of the gateway host: builds a Dataset. */
package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.Dataset;

import java.util.ArrayList;
import java.util.List;

public class DatasetBuilder {

    private List<String> names = new ArrayList<>();
    private List<Class<?>> types = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public static DatasetBuilder newBuilder() {
        return new DatasetBuilder();
    }

    public DatasetBuilder colNames(List<String> names) {
        this.names = new ArrayList<>(names);
        return this;
    }

    public DatasetBuilder colTypes(List<Class<?>> types) {
        this.types = new ArrayList<>(types);
        return this;
    }

    public DatasetBuilder addRow(Object[] row) {
        if (row.length != names.size()) {
            throw new IllegalArgumentException("Row has " + row.length + " values for " + names.size() + " columns");
        }
        rows.add(row.clone());
        return this;
    }

    public Dataset build() {
        return new Dataset(names, types, rows);
    }
}
