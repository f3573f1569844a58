/*
 * Helpers for the tests. They write and read tags through the context's tag manager with the
 * system security context, blocking on each future, and they run SQL statements on the datasource
 * "local".
 */
package com.tortenor.projectedvolumes;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.sql.Statement;
import java.util.List;

/** Tag and table steps that the tests share. */
public final class GatewayTestSupport {

    private GatewayTestSupport() {
    }

    public static void write(GatewayContext context, String path, Object value) throws Exception {
        // get() blocks until the write completes, so a read straight after it sees the new value.
        context.getTagManager().writeAsync(List.of(TagPathParser.parse(path)), List.of(value),
                SecurityContext.systemContext()).get();
    }

    /** The tag's value, or null while its quality is bad. */
    public static Object read(GatewayContext context, String path) throws Exception {
        QualifiedValue qv = context.getTagManager().readAsync(List.of(TagPathParser.parse(path)),
                SecurityContext.systemContext()).get().get(0);
        // Bad quality maps to null. Callers compare with null to mean the tag holds no usable
        // value.
        return qv.getQuality().isGood() ? qv.getValue() : null;
    }

    /** Runs each statement on the datasource "local". */
    public static void sql(GatewayContext context, String... statements) throws Exception {
        // Try-with-resources closes the statement before the connection.
        try (SRConnection conn = context.getDatasourceManager().getConnection("local");
             Statement st = conn.createStatement()) {
            for (String s : statements) {
                // Statements run in order. One that fails throws, and the statements before it
                // stay applied.
                st.executeUpdate(s);
            }
        }
    }
}
