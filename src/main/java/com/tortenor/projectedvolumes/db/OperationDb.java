/*
 * Stores operation definitions in a table of a named gateway datasource and reads them back as
 * Operation objects. ensureTable builds the table from schema() through the datasource's own
 * translator or, when it already exists, only adds a missing write_sentinel_on_bad column. list,
 * insert, update and delete each open and close their own connection and run one statement under a
 * 30-second timeout. Every public method taking a table name first passes it through
 * assertSafeTable, and every SQL string that embeds the name goes through validTableName, so a
 * rejected name fails with IllegalArgumentException before any SQL runs.
 */
package com.tortenor.projectedvolumes.db;

import com.tortenor.projectedvolumes.model.Operation;
import com.tortenor.projectedvolumes.model.OperationalType;
import com.garvozo.ignition.common.db.schema.Column;
import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.schema.ColumnList;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CRUD for the operations table. The table is created by ensureTable with a
 * fixed column layout: id, operational_type, parameters, subscribe_to_tag,
 * interval_minutes, enabled, write_sentinel_on_bad.
 */
public class OperationDb {

    private static final Logger log = LoggerFactory.getLogger("ProjectedVolumes.Db");
    /**
     * Applied to every statement this class runs; a statement that exceeds it fails with an
     * SQLException from the driver.
     */
    private static final int QUERY_TIMEOUT_SECONDS = 30;

    private final GatewayContext context;

    public OperationDb(GatewayContext context) {
        this.context = context;
    }

    /**
     * Returns the name of each datasource the gateway's datasource manager reports, in the order
     * it reports them.
     */
    public List<String> listDatasources() {
        List<String> names = new ArrayList<>();
        for (Datasource ds : context.getDatasourceManager().getDatasources()) {
            names.add(ds.getName());
        }
        return names;
    }

    /**
     * Column layout used only when creating the table; id is a 64-bit auto-increment key and the
     * three flag columns are 32-bit integers because booleans are stored as 1 or 0.
     */
    private ColumnList schema() {
        ColumnList cols = new ColumnList();
        cols.add(new Column("id", DataType.Int8, EnumSet.of(
                ColumnProperty.PrimaryKey, ColumnProperty.AutoIncrement, ColumnProperty.NotNull)));
        cols.add(new Column("operational_type", DataType.String, EnumSet.of(ColumnProperty.NotNull)));
        cols.add(new Column("parameters", DataType.Text, EnumSet.noneOf(ColumnProperty.class)));
        cols.add(new Column("subscribe_to_tag", DataType.Int4, EnumSet.of(ColumnProperty.NotNull)));
        cols.add(new Column("interval_minutes", DataType.Int4, EnumSet.of(ColumnProperty.NotNull)));
        cols.add(new Column("enabled", DataType.Int4, EnumSet.of(ColumnProperty.NotNull)));
        cols.add(new Column("write_sentinel_on_bad", DataType.Int4, EnumSet.of(ColumnProperty.NotNull)));
        return cols;
    }

    /**
     * Refuse to operate on empty names and on historian-internal or other
     * system tables, protecting the Ignition historian schema.
     */
    private void assertSafeTable(String tableName) {
        // The check runs on the trimmed, lower-cased name, so " SQLTH_X " is rejected like
        // "sqlth_x"; a null name becomes empty and is rejected too, which keeps later calls from
        // failing on null.
        String t = tableName == null ? "" : tableName.trim().toLowerCase();
        if (t.isEmpty() || t.startsWith("sqlth") || t.startsWith("sqlt_")
                || t.equals("sqltags") || t.startsWith("sqla")) {
            throw new IllegalArgumentException(
                    "Refusing to operate on a protected historian/system table: '" + tableName + "'");
        }
    }

    /** Creates the table if it does not already exist. Never touches restricted tables. */
    public void ensureTable(String datasourceName, String tableName) throws SQLException {
        assertSafeTable(tableName);
        // An existing table is never recreated; it only gets the migration column, and the
        // datasource lookup below is skipped.
        if (tableExists(datasourceName, tableName)) {
            // already exists — ensure new columns are present (safe ALTER TABLE ADD COLUMN)
            ensureColumn(datasourceName, tableName, "write_sentinel_on_bad");
            return;
        }
        Datasource ds = context.getDatasourceManager().getDatasource(datasourceName);
        if (ds == null) {
            throw new SQLException("Datasource not found: " + datasourceName);
        }
        DBTranslator tr = ds.getTranslator();
        // The translator turns the column list into one or more statements in the database's own
        // dialect; they run in the returned order on a single connection.
        List<String> commands = tr.getCreateCommand(tableName, schema());
        try (SRConnection conn = context.getDatasourceManager().getConnection(datasourceName)) {
            for (String sql : commands) {
                try (Statement st = conn.createStatement()) {
                    st.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
                    st.executeUpdate(sql);
                }
            }
        }
        log.info("Created table {} in datasource {}", tableName, datasourceName);
    }

    /**
     * Safely adds a single INTEGER column to an existing table if it is absent.
     * Used to migrate older schemas without dropping data.
     */
    private void ensureColumn(String datasourceName, String tableName, String columnName)
            throws SQLException {
        assertSafeTable(tableName);
        try (SRConnection conn = context.getDatasourceManager().getConnection(datasourceName)) {
            boolean exists = false;
            DatabaseMetaData md = conn.getMetaData();
            // The name is tried as given, then upper case, then lower case, because databases fold
            // unquoted identifiers to different cases in their metadata; the first spelling that
            // lists the column stops the search.
            for (String tn : new String[]{tableName, tableName.toUpperCase(), tableName.toLowerCase()}) {
                try (ResultSet rs = md.getColumns(null, null, tn, null)) {
                    while (rs.next()) {
                        String col = rs.getString("COLUMN_NAME");
                        if (col != null && col.equalsIgnoreCase(columnName)) {
                            exists = true;
                            break;
                        }
                    }
                }
                if (exists) {
                    break;
                }
            }
            if (!exists) {
                // The default of 1 makes rows that existed before the migration read as flag on,
                // the same value readRow falls back to when the column cannot be read.
                String sql = "ALTER TABLE " + validTableName(tableName)
                        + " ADD COLUMN " + columnName + " INTEGER DEFAULT 1";
                try (Statement st = conn.createStatement()) {
                    st.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
                    st.executeUpdate(sql);
                    log.info("Added column {} to table {} in datasource {}", columnName, tableName, datasourceName);
                } catch (SQLException e) {
                    // Column may already exist despite the metadata lookup — log and continue.
                    log.warn("Could not add column {} to {} (may already exist): {}", columnName, tableName, e.getMessage());
                }
            }
        }
    }

    /**
     * Tries the same three spellings as ensureColumn and returns true on the first that lists any
     * TABLE entry; only base tables count, so a view with the name gives false.
     */
    private boolean tableExists(String datasourceName, String tableName) throws SQLException {
        assertSafeTable(tableName);
        try (SRConnection conn = context.getDatasourceManager().getConnection(datasourceName)) {
            DatabaseMetaData md = conn.getMetaData();
            for (String name : new String[]{tableName, tableName.toUpperCase(), tableName.toLowerCase()}) {
                try (ResultSet rs = md.getTables(null, null, name, new String[]{"TABLE"})) {
                    if (rs.next()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public List<Operation> list(String datasourceName, String tableName) throws SQLException {
        assertSafeTable(tableName);
        List<Operation> out = new ArrayList<>();
        // Rows come back ordered by id, so callers see operations in creation order of their
        // generated keys.
        String sql = "SELECT id, operational_type, parameters, subscribe_to_tag, "
                + "interval_minutes, enabled, write_sentinel_on_bad FROM " + validTableName(tableName) + " ORDER BY id";
        try (SRConnection conn = context.getDatasourceManager().getConnection(datasourceName);
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(readRow(rs));
                }
            }
        } catch (SQLException e) {
            // Likely a missing column from an older schema — migrate and retry once, dropping any
            // rows read before the failure.
            log.info("list() failed (possibly missing column); attempting column migration on {}: {}", tableName, e.getMessage());
            ensureColumn(datasourceName, tableName, "write_sentinel_on_bad");
            out.clear();
            try (SRConnection conn = context.getDatasourceManager().getConnection(datasourceName);
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(readRow(rs));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Booleans are written as 1 or 0 and the type as the enum constant's name, the form readRow
     * parses back; operationalType must be non-null or name() throws.
     */
    public Operation insert(String datasourceName, String tableName, Operation op) throws SQLException {
        assertSafeTable(tableName);
        String sql = "INSERT INTO " + validTableName(tableName)
                + " (operational_type, parameters, subscribe_to_tag, interval_minutes, enabled, write_sentinel_on_bad) VALUES (?,?,?,?,?,?)";
        try (SRConnection conn = context.getDatasourceManager().getConnection(datasourceName);
             PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
            ps.setString(1, op.operationalType.name());
            ps.setString(2, op.parameters);
            ps.setInt(3, op.subscribeToTag ? 1 : 0);
            ps.setInt(4, op.intervalMinutes);
            ps.setInt(5, op.enabled ? 1 : 0);
            ps.setInt(6, op.writeSentinelOnBad ? 1 : 0);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    // The generated id is written into the passed object, which is also the return
                    // value; if the driver returns no key, op.id keeps its previous value.
                    op.id = keys.getLong(1);
                }
            }
        }
        return op;
    }

    /**
     * Matches the row by op.id and overwrites every other column; an id with no row changes
     * nothing and raises no error, since the update count is not checked.
     */
    public void update(String datasourceName, String tableName, Operation op) throws SQLException {
        assertSafeTable(tableName);
        String sql = "UPDATE " + validTableName(tableName)
                + " SET operational_type=?, parameters=?, subscribe_to_tag=?, interval_minutes=?, enabled=?, write_sentinel_on_bad=? WHERE id=?";
        try (SRConnection conn = context.getDatasourceManager().getConnection(datasourceName);
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
            ps.setString(1, op.operationalType.name());
            ps.setString(2, op.parameters);
            ps.setInt(3, op.subscribeToTag ? 1 : 0);
            ps.setInt(4, op.intervalMinutes);
            ps.setInt(5, op.enabled ? 1 : 0);
            ps.setInt(6, op.writeSentinelOnBad ? 1 : 0);
            ps.setLong(7, op.id);
            ps.executeUpdate();
        }
    }

    /**
     * Removes at most one row, since id is the primary key; deleting an id that is absent is not
     * an error.
     */
    public void delete(String datasourceName, String tableName, long id) throws SQLException {
        assertSafeTable(tableName);
        String sql = "DELETE FROM " + validTableName(tableName) + " WHERE id=?";
        try (SRConnection conn = context.getDatasourceManager().getConnection(datasourceName);
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
            ps.setLong(1, id);
            ps.executeUpdate();
        }
    }

    private Operation readRow(ResultSet rs) throws SQLException {
        Operation op = new Operation();
        op.id = rs.getLong("id");
        String type = rs.getString("operational_type");
        try {
            // valueOf throws for a stored name with no matching constant and for a null column,
            // and both cases are read as PROJECTED_EOD instead of failing the whole list.
            op.operationalType = OperationalType.valueOf(type);
        } catch (Exception e) {
            op.operationalType = OperationalType.PROJECTED_EOD;
        }
        op.parameters = rs.getString("parameters");
        // Any nonzero value counts as true, so a stored 2 reads as enabled the same as 1.
        op.subscribeToTag = rs.getInt("subscribe_to_tag") != 0;
        op.intervalMinutes = rs.getInt("interval_minutes");
        op.enabled = rs.getInt("enabled") != 0;
        try {
            // Reading by column name throws when the result set has no such column; that case
            // defaults the flag to true rather than aborting the row.
            op.writeSentinelOnBad = rs.getInt("write_sentinel_on_bad") != 0;
        } catch (SQLException e) {
            op.writeSentinelOnBad = true; // column absent — default on
        }
        return op;
    }

    /** Validates a table name as a plain identifier and returns it unchanged. */
    private String validTableName(String tableName) {
        // Table names are admin-configured; reject anything that is not a safe identifier.
        if (!tableName.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("Invalid table name: " + tableName);
        }
        return tableName;
    }
}
