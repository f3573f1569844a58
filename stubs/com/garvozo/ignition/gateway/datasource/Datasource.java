/* Stand-in of the gateway host: a named database connection of the gateway (an H2 file here). */
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.gateway.db.DBTranslator;

public class Datasource {

    private final String name;

    public Datasource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DBTranslator getTranslator() {
        return new DBTranslator();
    }
}
