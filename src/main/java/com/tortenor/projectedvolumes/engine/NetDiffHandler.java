/*
 * Computes a net daily differential for one operation. It reads the current projected total from a
 * tag, asks the tag historian for the average of a second tag over the last N whole days, and
 * writes the difference to an output tag. Parameters come from the operation's JSON through Gson.
 * execute does the read, the history query and the write in that order and stops at the first
 * failure. Failures go through writeSentinel, which records them in the shared OperationStatus and
 * may write -1. The history query runs on a daemon worker thread of its own with a timeout, and a
 * set of op ids keeps each operation to one query at a time.
 */
package com.tortenor.projectedvolumes.engine;

import com.tortenor.projectedvolumes.model.NetDiffParams;
import com.tortenor.projectedvolumes.model.Operation;
import com.google.gson.Gson;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Net Daily Differential.
 * -------------------------------------------------------------------
 * Computes   :  [PROJ today] - (average of [DAY] for the last N days)
 * from      :  the projected-EOD total (e.g. dailyProjMscf) and a daily
 *                volume tag (e.g. dmnDaily) read from the historian.
 * writes    :  net daily differential to the output tag, or -1 on
 *                failure when writeSentinelOnBad is set.
 * -------------------------------------------------------------------
 * NON-BLOCKING HISTORY QUERY:
 *   queryHistory() is called on a background executor with a hard 30s
 *   timeout, so a slow/unresponsive historian can never stall the
 *   scheduler thread. An in-flight guard also skips a tick if one is
 *   already running.
 */
public class NetDiffHandler implements OperationHandler {

    private final Logger log = LoggerFactory.getLogger("ProjectedVolumes.NetDiff");
    private static final Gson GSON = new Gson();
    /**
     * Written to the output on failure, but only when the operation's writeSentinelOnBad flag is
     * set.
     */
    private static final double SENTINEL = -1.0;
    /**
     * Longest time execute waits for the history query; past it the task is cancelled and execute
     * throws.
     */
    private static final int HISTORY_TIMEOUT_SECONDS = 30;

    private final GatewayContext context;
    /**
     * May be null; every use checks it, so the handler still runs without status reporting.
     */
    private final OperationStatus status;
    // Per-op in-flight guard: skip a tick if the previous history query hasn't returned.
    private final Set<Long> inFlight = ConcurrentHashMap.newKeySet();
    // Daemon workers for history queries, one thread per running query.
    private final ExecutorService historyExecutor = Executors.newCachedThreadPool(r -> {
        // The daemon flag lets the JVM exit without waiting on these workers; each query has a
        // thread of its own, so a hung query does not hold back those of other operations.
        Thread t = new Thread(r, "ProjectedVolumes-NetDiffHistory");
        t.setDaemon(true);
        return t;
    });

    public NetDiffHandler(GatewayContext context, OperationStatus status) {
        this.context = context;
        this.status = status;
    }

    @Override
    public List<String> getSubscribedTagPaths(Operation op) {
        // Only the projected-today path is returned; the average-source tag is read from history
        // and is not part of the list.
        List<String> paths = new ArrayList<>();
        try {
            // Null parameters parse as "{}", giving default fields and so an empty list.
            NetDiffParams p = GSON.fromJson(op.parameters == null ? "{}" : op.parameters, NetDiffParams.class);
            if (p != null && p.projTodayTagPath != null && !p.projTodayTagPath.trim().isEmpty())
                paths.add(p.projTodayTagPath.trim());
        } catch (Exception e) {
            // A parse failure is logged and the list is returned empty, so the caller gets no
            // paths instead of an exception.
            log.warn("Op " + op.id + " could not parse params for subscription: " + e.getMessage());
        }
        return paths;
    }

    /** Collects rows written by the historian. */
    private static class Collector implements StreamingDatasetWriter {
        /**
         * Filled on the history worker thread; execute reads it only after the future completes,
         * which orders the two accesses.
         */
        final List<Object[]> rows = new ArrayList<>();
        /** An error the historian reports here instead of throwing; execute throws it. */
        Exception error;
        @Override public void initialize(String[] names, Class<?>[] types, boolean firstColumnIsTimestamp, int rc) { }
        @Override public void write(Object[] row, QualityCode[] q) {
            // Keeps a copy of each non-null row, so the stored row does not depend on the array
            // passed in.
            if (row != null) rows.add(row.clone());
        }
        @Override public void finish() { }
        @Override public void finishWithError(Exception e) { error = e; }
    }

    @Override
    public void execute(Operation op) throws Exception {
        // A null result means Gson produced no object, and the op is skipped without touching
        // status.
        NetDiffParams p = GSON.fromJson(op.parameters == null ? "{}" : op.parameters, NetDiffParams.class);
        if (p == null) { log.warn("Op " + op.id + " has no parameters; skip."); return; }
        // For example, an unnamed op with id 42 is labelled "op#42"; the label keys log lines and
        // the status entry name.
        String label = (p.name != null && !p.name.isEmpty()) ? p.name : ("op#" + op.id);

        GatewayTagManager tagManager = context.getTagManager();
        TagPath projPath = TagPathParser.parseSafe(p.projTodayTagPath);
        TagPath outPath  = TagPathParser.parseSafe(p.outputTagPath);

        // With no valid output path there is nowhere to write -1, so the op returns without
        // reporting status.
        if (outPath == null) { log.warn("[" + label + "] unparseable output tag path; skip."); return; }
        // The average source is only checked for blank here; it is parsed later with the parser
        // that throws.
        if (projPath == null || p.avgSourceTagPath == null || p.avgSourceTagPath.trim().isEmpty()) {
            log.warn("[" + label + "] missing/unparseable input tag path; writing -1.");
            writeSentinel(tagManager, outPath, label, op.writeSentinelOnBad, op.id, "missing or unparseable input tag path");
            return;
        }

        // 1) Read the projected total.
        List<TagPath> reads = new ArrayList<>();
        reads.add(projPath);
        // A read that takes longer than 5 seconds throws out of execute without passing through
        // writeSentinel.
        List<QualifiedValue> vals = tagManager.readAsync(reads, SecurityContext.systemContext()).get(5, TimeUnit.SECONDS);
        if (vals == null || vals.isEmpty() || !vals.get(0).getQuality().isGood()) {
            log.warn("[" + label + "] projected tag bad/unreadable; writing -1.");
            writeSentinel(tagManager, outPath, label, op.writeSentinelOnBad, op.id, "projected tag bad quality / unreadable");
            return;
        }
        // A null value becomes 0.0; a non-numeric value throws NumberFormatException out of
        // execute.
        double projToday = toDouble(vals.get(0).getValue());

        // 2) Query the historian (non-blocking with hard timeout).
        if (!inFlight.add(op.id)) {
            // Set.add returns false when this op id is already held, so this tick returns without
            // writing or reporting.
            log.debug("[" + label + "] previous history query still running; skipping this tick.");
            return;
        }
        try {
            // Zero or negative days fall back to 7.
            int days = (p.days <= 0) ? 7 : p.days;
            // End = start of today (excludes the partial current day), start = N days earlier.
            Calendar c = Calendar.getInstance();
            // Example: with days = 7, end is today's local midnight and start is midnight seven
            // days earlier, so the window covers seven whole days and none of today.
            c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
            Date end = c.getTime();
            c.add(Calendar.DAY_OF_MONTH, -days);
            Date start = c.getTime();

            Collector collector = new Collector();
            // Any exception from parse leaves execute, and the finally block still releases the
            // guard.
            TagPath path = TagPathParser.parse(p.avgSourceTagPath.trim());
            List<Path> paths = new ArrayList<>();
            paths.add(path);
            BasicTagHistoryQueryParams qp = new BasicTagHistoryQueryParams();
            qp.setPaths(paths);
            qp.setStartDate(start);
            qp.setEndDate(end);
            // A return size of 1 with Average aggregation asks for one averaged row over the whole
            // window, not one row per day.
            qp.setReturnSize(1);
            qp.setAggregationMode(AggregationMode.Average);
            // The loop below reads column 1, so the value is expected after the timestamp column.
            qp.setReturnFormat(ReturnFormat.Wide);

            Future<Void> f = historyExecutor.submit(() -> {
                context.getTagHistoryManager().queryHistory(qp, collector);
                return null;
            });
            try {
                // The calling thread waits here for at most HISTORY_TIMEOUT_SECONDS while the
                // query itself runs on the worker.
                f.get(HISTORY_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (TimeoutException te) {
                // cancel(true) interrupts the worker thread; the exception thrown next leaves
                // execute after the guard is released.
                f.cancel(true);
                throw new Exception("history query timed out after " + HISTORY_TIMEOUT_SECONDS + "s (historian unresponsive)");
            } catch (ExecutionException ee) {
                // An Exception cause is rethrown as it is; any other cause, such as an Error, is
                // wrapped using the ExecutionException's message.
                throw (ee.getCause() instanceof Exception) ? (Exception) ee.getCause() : new Exception(ee.getMessage());
            }
            if (collector.error != null) throw collector.error;

            // 3) Find the SINGLE averaged value across the whole window.
            Double avg = null;
            // Takes the first row whose column 1 converts to a number; rows shorter than two
            // columns, or with null or non-numeric values, are skipped.
            for (Object[] row : collector.rows) {
                if (row.length < 2) continue;
                Double v = toDoubleOrNull(row[1]);
                if (v != null) { avg = v; break; }
            }
            if (avg == null) {
                log.warn("[" + label + "] no history data in " + days + "-day window; writing -1.");
                writeSentinel(tagManager, outPath, label, op.writeSentinelOnBad, op.id, "no history data in " + days + "-day window");
                return;
            }

            // 4) Net daily differential = today's projected total - N-day average.
            double netDiff = projToday - avg;

            // Example: a projection of 1200 and an average of 950 write 250; a projection below
            // the average writes a negative value.
            List<TagPath> wp = new ArrayList<>();
            wp.add(outPath);
            List<Object> wv = new ArrayList<>();
            wv.add(netDiff);
            List<QualityCode> wr = tagManager.writeAsync(wp, wv, SecurityContext.systemContext()).get(5, TimeUnit.SECONDS);
            // A bad write quality is reported; status is cleared only after a good write.
            if (wr != null && !wr.isEmpty() && !wr.get(0).isGood()) {
                log.warn("[" + label + "] write quality " + wr.get(0));
                if (status != null) status.report(op.id, label, "write quality " + wr.get(0));
            } else {
                if (status != null) status.clear(op.id);   // success -> clear status error
                log.debug("[" + label + "] netDiff=" + netDiff + " (proj=" + projToday + " - " + days + "dayAvg=" + avg + ")");
            }
        } finally {
            // Runs on every exit, including the early sentinel return and thrown exceptions, so
            // the next tick for this op can query again.
            inFlight.remove(op.id);
        }
    }

    /** Reports the failure to the status global; writes -1 to the output only if the flag is on. */
    private void writeSentinel(TagManager tm, TagPath outPath, String label,
                               boolean writeSentinelOnBad, long opId, String reason) {
        // The failure is reported whether or not the flag is on, so it reaches the status tag
        // either way.
        if (status != null) status.report(opId, label, reason);
        if (!writeSentinelOnBad) {
            log.debug("[" + label + "] bad; flag off, keeping last value.");
            // With the flag off, the output tag keeps its previous value.
            return;
        }
        try {
            List<TagPath> wp = new ArrayList<>();
            wp.add(outPath);
            List<Object> wv = new ArrayList<>();
            wv.add(SENTINEL);
            // The returned quality is not checked; an exception or a 5-second timeout is only
            // logged and is not rethrown.
            tm.writeAsync(wp, wv, SecurityContext.systemContext()).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.warn("[" + label + "] failed to write sentinel -1: " + e.getMessage());
        }
    }

    private double toDouble(Object o) {
        // Null maps to 0.0; other non-numbers are parsed from their string form and throw if that
        // fails.
        if (o == null) return 0.0;
        if (o instanceof Number) return ((Number) o).doubleValue();
        return Double.parseDouble(o.toString());
    }

    private Double toDoubleOrNull(Object o) {
        if (o == null) return null;
        if (o instanceof Number) return ((Number) o).doubleValue();
        try { return Double.parseDouble(o.toString()); } catch (Exception e) { return null; }
    }
}
