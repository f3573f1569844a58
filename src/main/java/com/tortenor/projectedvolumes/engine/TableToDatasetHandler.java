/*
 * Copies a whole database table into a dataset tag, but only after its row count changes and then
 * holds steady. Each execute runs a COUNT(*) probe, and the per-operation maps lastCount,
 * pendingCount and changeDetectedAt carry the last copied count and any pending change between
 * calls. The first call copies at once; a later change copies once the same new count is seen
 * again after debounceSeconds. doCopy gates the copy on a rows, columns or cells limit, readTable
 * loads SELECT * with a capped row count, and writeDataset writes the result. Failures go through
 * handleFailure, which reports status and optionally writes an empty dataset.
 */
package com.tortenor.projectedvolumes.engine;

import com.tortenor.projectedvolumes.model.Operation;
import com.tortenor.projectedvolumes.model.TableToDatasetParams;
import com.google.gson.Gson;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database Table to Dataset.
 *
 * <p><b>Change detection uses a row-count probe that never loads table
 * content.</b> Each tick we run a cheap {@code SELECT COUNT(*)} (a single
 * number, no rows held in memory). A structural change that does not alter the
 * row count (only a column added/removed) is NOT detected by this op. When the
 * row count changes and stays stable for the debounce period, the whole table
 * is copied with a row ceiling.
 *
 * <p>The copy is LIMITED by a <b>user-selected</b> row count, column count, or
 * cell count; exceeding it skips the copy and reports a clear limit breach
 * (distinct from a generic failure).
 *
 * <p>Operation parameters (JSON):
 * <pre>
 * {
 *   "datasourceName":    "MyDB",
 *   "tableName":         "alarm_journal",
 *   "outputTagPath":     "[default]T/LogDataset",
 *   "maxRows":           10000,
 *   "limitType":         "ROWS",
 *   "debounceSeconds":   30
 * }
 * </pre>
 */
public class TableToDatasetHandler implements OperationHandler {

    private static final Gson GSON = new Gson();
    private final Logger log = LoggerFactory.getLogger("ProjectedVolumes.TableToDataset");

    private final GatewayContext context;
    private final OperationStatus status;

    /**
     * Applied to every statement this handler runs: the count probe, the column probe and the full
     * read.
     */
    private static final int QUERY_TIMEOUT_SECONDS = 30;
    // Absolute memory guard: a full table copy is read into heap as a dataset, so
    // cap rows unconditionally even if a config ever allows a huge limit.
    private static final int MAX_ABSOLUTE_ROWS = 100000;

    // Per-op change-detection state.
    private final Map<Long, Long> lastCount = new HashMap<>();
    /**
     * These maps are unsynchronized HashMaps, so they hold up only while calls to execute do not
     * overlap. pendingCount is the new count under debounce.
     */
    private final Map<Long, Long> pendingCount = new HashMap<>();
    /**
     * Time in ms when the pending count was first seen; set and removed together with
     * pendingCount.
     */
    private final Map<Long, Long> changeDetectedAt = new HashMap<>();

    public TableToDatasetHandler(GatewayContext context, OperationStatus status) {
        this.context = context;
        this.status = status;
    }

    @Override
    public List<String> getSubscribedTagPaths(Operation op) {
        return new ArrayList<>();
    }

    @Override
    public void execute(Operation op) throws Exception {
        TableToDatasetParams p = GSON.fromJson(
                op.parameters == null ? "{}" : op.parameters, TableToDatasetParams.class);
        if (p == null) {
            log.warn("Op " + op.id + " has no parameters; skip.");
            return;
        }
        String label = (p.name != null && !p.name.isEmpty()) ? p.name : "op#" + op.id;

        TagPath outPath = TagPathParser.parseSafe(p.outputTagPath);
        if (outPath == null) {
            log.warn("[" + label + "] unparseable output tag path; skip.");
            return;
        }
        if (p.datasourceName == null || p.datasourceName.trim().isEmpty()
                || p.tableName == null || p.tableName.trim().isEmpty()) {
            log.warn("[" + label + "] datasource or table name missing; skip.");
            return;
        }
        final String ds = p.datasourceName.trim();
        final String table = p.tableName.trim();
        // The same number is the limit for whichever limitType is chosen; zero or negative means
        // 10000.
        final int maxRows = p.maxRows <= 0 ? 10000 : p.maxRows;   // shared limit value (rows/cols/cells)
        // Negative means 30 seconds, and 0 copies on the next call that sees the same count again;
        // 45 gives 45000 ms.
        final int debounceMs = (p.debounceSeconds < 0 ? 30 : p.debounceSeconds) * 1000;

        // 1) Cheap row-count probe only; never loads table rows.
        long count;
        try {
            count = queryCount(ds, table);
        } catch (Exception e) {
            log.warn("[" + label + "] count probe failed: " + e.getMessage());
            handleFailure(op, outPath, label, "count probe failed: " + e.getMessage());
            return;
        }
        // 2) Detect/debounce a row-count change → copy only then.
        Long prevObj = lastCount.get(op.id);
        // Status is cleared once the probe works and the last copy holds this count; otherwise a
        // reported limit breach or failure stays until a copy succeeds.
        if (status != null && Long.valueOf(count).equals(prevObj)) status.clear(op.id);
        long now = System.currentTimeMillis();

        // lastCount is set only once doCopy wrote the dataset, so a copy skipped by the limit or
        // failed is tried again on the next call.
        if (prevObj == null) {
            // First observation: baseline, copy once, no debounce.
            if (!doCopy(op, p, ds, table, outPath, label, maxRows, count)) return;
            lastCount.put(op.id, count);
            pendingCount.remove(op.id);
            changeDetectedAt.remove(op.id);
            return;
        }

        long prev = prevObj;
        // An unchanged count with no pending change ends the call; if a change is pending, the
        // code falls through even when the count is back to lastCount.
        if (count == prev && !changeDetectedAt.containsKey(op.id)) {
            // Unchanged → nothing to do (stable tables cost only this cheap count).
            return;
        }

        Long pending = pendingCount.get(op.id);
        // Trace with debounce 30 s and lastCount 100: a call sees 105 at t0 and marks it pending;
        // 105 at t0+10 s waits; 105 at t0+35 s copies and sets lastCount to 105.
        if (pending != null && count == pending) {
            // Same new value observed again once the debounce window elapsed → copy.
            long firstSeen = changeDetectedAt.get(op.id);
            // The wait is measured from the first sighting of the pending value, not the latest
            // one.
            if (now - firstSeen < debounceMs) return; // still quiet-wait
            if (!doCopy(op, p, ds, table, outPath, label, maxRows, count)) return;
            lastCount.put(op.id, count);
            pendingCount.remove(op.id);
            changeDetectedAt.remove(op.id);
        } else {
            // Change detected (or newer value during the wait): (re)start debounce.
            pendingCount.put(op.id, count);
            // A different count during the wait (say 107, or back to 100) replaces the pending
            // value and restarts the timer; a return to 100 is later copied even though it equals
            // lastCount.
            changeDetectedAt.put(op.id, now);
            log.debug("[" + label + "] change detected (count " + prev + " -> " + count
                    + "); debouncing " + p.debounceSeconds + "s.");
        }
    }

    /** Row-count probe COUNT(*) returns a single number; never loads rows into memory. */
    private long queryCount(String ds, String table) throws Exception {
        // validTableName only lets letters, digits and underscore through, so the name is never
        // concatenated otherwise; names such as dbo.t are rejected with IllegalArgumentException.
        String sql = "SELECT COUNT(*) FROM " + validTableName(table);
        // try-with-resources closes the statement and the connection even when the query throws.
        try (SRConnection conn = context.getDatasourceManager().getConnection(ds);
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getLong(1);
            }
        }
        // An empty result set is read as zero rows.
        return 0L;
    }

    /**
     * Limit-gated copy. Decides the size to gate from the user-selected limit type:
     * ROWS (or anything else) → row count (from the probe, no extra query)
     * COLUMNS → column count (one single-row metadata query)
     * CELLS → rows × columns
     * Over the limit → report, do not read. Under → read (rows capped by
     * the limit, except for COLUMNS, and the 100k hard ceiling) and write the dataset.
     * Returns true only when the dataset was written.
     */
    private boolean doCopy(Operation op, TableToDatasetParams p, String ds, String table,
                           TagPath outPath, String label, int limit, long rowCount) throws Exception {
        // A null limitType fails every equalsIgnoreCase check and is gated by rows.
        boolean needCols = "COLUMNS".equalsIgnoreCase(p.limitType) || "CELLS".equalsIgnoreCase(p.limitType);
        long gated;
        int colCount = 0;
        // True for ROWS and for any null or unknown type; only COLUMNS and CELLS need the extra
        // column query.
        if ("ROWS".equalsIgnoreCase(p.limitType) || !("COLUMNS".equalsIgnoreCase(p.limitType)
                || "CELLS".equalsIgnoreCase(p.limitType))) {
            gated = rowCount;
        } else {
            // COLUMNS or CELLS: need the column count (single-row probe, short-lived).
            try {
                colCount = queryColumnCount(ds, table);
            } catch (Exception e) {
                log.warn("[" + label + "] column-count probe failed: " + e.getMessage());
                handleFailure(op, outPath, label, "column-count probe failed: " + e.getMessage());
                return false;
            }
            // Multiplied as long: 2,000 rows by 12 columns gives 24,000 cells, over a 10000 limit,
            // so the copy is skipped.
            gated = "COLUMNS".equalsIgnoreCase(p.limitType) ? colCount : rowCount * colCount;
        }
        // A limit breach is only reported, never through handleFailure, so no empty dataset is
        // written even with the sentinel flag on.
        if (gated > limit) {
            String msg = "Table exceeds limit: " + gated + " "
                    + (needCols && "COLUMNS".equalsIgnoreCase(p.limitType) ? "columns"
                       : needCols ? "cells (" + rowCount + " rows x " + colCount + " cols)" : "rows")
                    + " > limit " + limit + " (" + p.limitType + "); copy skipped, last value kept.";
            log.warn("[" + label + "] " + msg);
            if (status != null) status.report(op.id, label, msg);
            return false;
        }

        // The row cap is the limit, except for COLUMNS, whose limit counts columns: with a
        // 50-column limit and a 500-row, 10-column table, all 500 rows are read. readTable clamps
        // the cap to MAX_ABSOLUTE_ROWS.
        int fetchLimit = "COLUMNS".equalsIgnoreCase(p.limitType) ? MAX_ABSOLUTE_ROWS : limit;
        Dataset dataset;
        try {
            dataset = readTable(ds, table, fetchLimit);
        } catch (Exception e) {
            log.warn("[" + label + "] table read failed: " + e.getMessage());
            handleFailure(op, outPath, label, "table read failed: " + e.getMessage());
            return false;
        }

        // Also fires when the row cap cut the read short, not only when the table changed.
        if (dataset.getRowCount() != rowCount) {
            log.warn("[" + label + "] row-count mismatch: probe counted " + rowCount + " but copied "
                    + dataset.getRowCount() + " (table may have changed mid-copy).");
        }
        if (!writeDataset(outPath, dataset, label)) {
            if (status != null) status.report(op.id, label, "failed to write dataset to " + p.outputTagPath);
            return false;
        }
        if (status != null) status.clear(op.id);
        log.info("[" + label + "] copied " + dataset.getRowCount() + " row(s) from " + table + " to "
                + p.outputTagPath + ".");
        return true;
    }

    /** Runs SELECT * capped at one row and reads the number of columns from its metadata. */
    private int queryColumnCount(String ds, String table) throws Exception {
        String sql = "SELECT * FROM " + validTableName(table);
        try (SRConnection conn = context.getDatasourceManager().getConnection(ds);
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
            // One row is enough, because the column count comes from the result metadata.
            ps.setMaxRows(1);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.getMetaData().getColumnCount();
            }
        }
    }

    /** Read SELECT * with a HARD row ceiling. <= MAX_ABSOLUTE_ROWS by construction. */
    private Dataset readTable(String ds, String table, int maxRows) throws Exception {
        // For example, 250000 is clamped to 100000, with a warning.
        int safeMax = Math.min(maxRows, MAX_ABSOLUTE_ROWS);
        if (maxRows > MAX_ABSOLUTE_ROWS) {
            log.warn("[readTable] requested maxRows " + maxRows + " exceeds absolute ceiling "
                    + MAX_ABSOLUTE_ROWS + "; clamping to protect gateway memory.");
        }
        String sql = "SELECT * FROM " + validTableName(table);
        try (SRConnection conn = context.getDatasourceManager().getConnection(ds);
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
            // Rows beyond the cap are dropped without error by the driver.
            ps.setMaxRows(safeMax); // hard cap: definitely <= 100k rows
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int cols = md.getColumnCount();
                List<String> names = new ArrayList<>(cols);
                List<Class<?>> types = new ArrayList<>(cols);
                for (int i = 1; i <= cols; i++) {
                    // The label honours column aliases, so a dataset column can differ from the
                    // table's column name.
                    names.add(md.getColumnLabel(i));
                    // Uniform Object columns: values are copied as the driver returns them.
                    types.add(Object.class);
                }
                DatasetBuilder b = DatasetBuilder.newBuilder();
                b.colNames(names);
                b.colTypes(types);
                while (rs.next()) {
                    Object[] row = new Object[cols];
                    // JDBC columns start at 1, array slots at 0.
                    for (int i = 1; i <= cols; i++) row[i - 1] = rs.getObject(i);
                    b.addRow(row);
                }
                return b.build();
            }
        }
    }

    private boolean writeDataset(TagPath outPath, Dataset ds, String label) {
        try {
            List<TagPath> wp = new ArrayList<>(); wp.add(outPath);
            List<Object> wv = new ArrayList<>(); wv.add(ds);
            // Waits up to 10 seconds; a timeout or failure is logged, not thrown, and gives false.
            context.getTagManager().writeAsync(wp, wv, SecurityContext.systemContext())
                    .get(10, TimeUnit.SECONDS);
            return true;
        } catch (Exception e) {
            log.warn("[" + label + "] failed to write dataset: " + e.getMessage());
            return false;
        }
    }

    private void handleFailure(Operation op, TagPath outPath, String label, String reason) {
        if (status != null) status.report(op.id, label, reason);
        if (!op.writeSentinelOnBad) {
            log.debug("[" + label + "] read failed; flag off, keeping last dataset.");
            return;
        }
        // A dataset with no columns and no rows is the bad marker here, playing the part -1 plays
        // for numeric outputs.
        writeDataset(outPath, DatasetBuilder.newBuilder().build(), label);
        log.warn("[" + label + "] read failed; wrote empty dataset (writeSentinelOnBad on).");
    }

    private String validTableName(String table) {
        // String.matches needs the whole name to match, and the + rejects an empty name.
        if (!table.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("Invalid table name: " + table);
        }
        return table;
    }
}
