/* Stand-in of the gateway host: the gateway's datasources: H2 files named by the setting gateway.datasources (comma-separated, default "local") in the folder gateway.dataDir (default "data"). */
package com.garvozo.ignition.gateway.datasource;

import java.nio.file.Paths;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatasourceManager {

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (String n : System.getProperty("gateway.datasources", "local").split(",")) {
            if (!n.isBlank()) {
                names.add(n.trim());
            }
        }
        return names;
    }

    public List<Datasource> getDatasources() {
        List<Datasource> out = new ArrayList<>();
        for (String n : names()) {
            out.add(new Datasource(n));
        }
        return out;
    }

    /** The datasource of that name, or null when there is none. */
    public Datasource getDatasource(String name) {
        return names().contains(name) ? new Datasource(name) : null;
    }

    /** A new connection that the caller closes. */
    public SRConnection getConnection(String name) throws SQLException {
        if (!names().contains(name)) {
            throw new SQLException("Datasource not found: " + name);
        }
        String file = Paths.get(System.getProperty("gateway.dataDir", "data"), name).toAbsolutePath().toString();
        return new SRConnection(DriverManager.getConnection("jdbc:h2:file:" + file));
    }
}
