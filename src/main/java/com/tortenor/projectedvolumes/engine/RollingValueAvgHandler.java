/*
 * Averages one tag's history over a trailing window of hours and writes that single number to an
 * output tag. execute parses the JSON parameters and skips a tick while the same operation id is
 * still in inFlight. It builds a one-sample Average history query and runs it on a daemon worker
 * thread of its own under a timeout. It then takes the first numeric value at index 1 of the
 * collected rows and writes it. When no value comes back, or no input path is configured,
 * writeSentinel reports the problem to OperationStatus and, only if the operation allows it, writes
 * -1. inFlight is shared across calls and cleared in a finally block, so a failed or timed-out run
 * does not block later ticks.
 */
package com.tortenor.projectedvolumes.engine;

import com.tortenor.projectedvolumes.model.Operation;
import com.tortenor.projectedvolumes.model.RollingValueAvgParams;
import com.google.gson.Gson;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rolling Value Average.
 *
 * <p>Computes a single average of an existing tag over the most
 * recent N hours and writes it to the output tag. The historian does the math.
 *
 * <p>The history query runs on a worker thread of its own with a hard
 * 30-second timeout. That way an unresponsive historian can never stall the
 * calling thread; the run is abandoned with an error instead.
 */
public class RollingValueAvgHandler implements OperationHandler {

    /**
     * One Gson instance serves all calls; Gson is thread-safe, so overlapping execute calls for
     * different operations can share it.
     */
    private static final Gson GSON = new Gson();

    private final Logger log = LoggerFactory.getLogger("ProjectedVolumes.RollingValueAvg");

    private final GatewayContext context;
    private final OperationStatus status;

    // Per-op state: ops with a query in progress, and the last good average.
    private final java.util.Set<Long> inFlight = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final java.util.Map<Long, Double> lastGood = new java.util.concurrent.ConcurrentHashMap<>();

    // Daemon workers for history work, one thread per running query, so a slow/hung query never
    // blocks the thread that calls execute() nor the queries of other operations.
    private final java.util.concurrent.ExecutorService historyExecutor =
            java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "ProjectedVolumes-RollingValueAvgHistory");
                // Daemon threads so these workers do not keep the JVM alive at shutdown.
                t.setDaemon(true);
                return t;
            });

    /** Hard ceiling on a single history query. */
    private static final int HISTORY_TIMEOUT_SECONDS = 30;

    /** Sentinel written instead of the computed average when the window has no data. */
    private static final double SENTINEL = -1.0;

    /**
     * status may be null; every use in this class checks for null first.
     */
    public RollingValueAvgHandler(GatewayContext context, OperationStatus status) {
        this.context = context;
        this.status = status;
    }

    @Override
    public List<String> getSubscribedTagPaths(Operation op) {
        // Timer-driven; no tag subscriptions.
        return new ArrayList<>();
    }

    /** Minimal in-memory sink that collects each row as an Object[] clone. */
    private static class Collector implements StreamingDatasetWriter {
        /**
         * Rows are kept in arrival order; execute reads them after the query finishes.
         */
        final List<Object[]> rows = new ArrayList<>();
        /** An error the historian reports here instead of throwing; execute throws it. */
        Exception error;

        /**
         * Column names and types are ignored; execute reads values by position only.
         */
        @Override public void initialize(String[] columnNames, Class<?>[] columnTypes, boolean isAggregated, int capacity) {}

        @Override
        public void write(Object[] row, com.garvozo.ignition.common.model.values.QualityCode[] qualities) {
            // Each row is cloned before storing, so later changes to the passed array do not alter
            // stored rows.
            if (row != null) rows.add(row.clone());
        }

        @Override public void finish() {}
        @Override public void finishWithError(Exception e) { error = e; }
    }

    @Override
    public void execute(Operation op) throws Exception {
        // A null parameters string becomes "{}", which yields an object with default fields; Gson
        // returns null for an empty or blank string, and malformed JSON throws out of execute.
        RollingValueAvgParams p = GSON.fromJson(op.parameters == null ? "{}" : op.parameters, RollingValueAvgParams.class);
        if (p == null) { log.warn("Op " + op.id + " has no parameters; skip."); return; }
        String label = (p.name != null && !p.name.isEmpty()) ? p.name : "op#" + op.id;

        GatewayTagManager tagManager = context.getTagManager();
        // With no usable output path nothing can be written, so this returns without reporting
        // status or writing a sentinel.
        TagPath outPath = TagPathParser.parseSafe(p.outputTagPath);
        if (outPath == null) {
            log.warn("[" + label + "] unparseable output tag path; skip.");
            return;
        }

        // A missing input path goes through writeSentinel, so it is reported to status like a data
        // failure.
        if (p.valueTagPath == null || p.valueTagPath.trim().isEmpty()) {
            writeSentinel(tagManager, outPath, label, op.writeSentinelOnBad, op.id,
                    "no value tag path configured");
            return;
        }

        // Overlap guard: if a previous history query is still running, skip.
        if (!inFlight.add(op.id)) {
            log.debug("[" + label + "] previous history query still running; skipping this tick.");
            return;
        }
        // The try starts only after add succeeded, so the finally removes the marker only for the
        // run that set it; a skipped tick leaves the running query's marker in place.
        try {
            // Zero or negative hours default to a 72-hour window.
            int windowHours = p.windowHours <= 0 ? 72 : p.windowHours;
            final java.util.Date end = new java.util.Date();
            // The cast to long comes before multiplying: 600 hours is 2,160,000,000 ms, which
            // would overflow int arithmetic (max 2,147,483,647).
            final java.util.Date start = new java.util.Date(end.getTime() - (long) windowHours * 60L * 60L * 1000L);

            final Collector collector = new Collector();
            final com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams qp =
                    new com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams();
            TagPath path = TagPathParser.parse(p.valueTagPath.trim());
            List<Path> paths = new ArrayList<>(); paths.add(path);
            qp.setPaths(paths);
            qp.setStartDate(start);
            qp.setEndDate(end);
            // Return size 1 with Average aggregation asks the historian for one averaged value
            // over the whole window rather than raw samples.
            qp.setReturnSize(1);
            qp.setAggregationMode(com.garvozo.ignition.common.sqltags.history.AggregationMode.Average);
            qp.setReturnFormat(com.garvozo.ignition.common.sqltags.history.ReturnFormat.Wide);

            // history query runs on the DEDICATED worker, not the calling thread,
            // and is bounded by a hard 30-second timeout. An unresponsive
            // historian therefore cannot stall the caller; we just abandon this run.
            java.util.concurrent.Future<?> f = historyExecutor.submit(() -> {
                // Returning null makes this a Callable, so checked exceptions from queryHistory
                // surface through f.get as an ExecutionException.
                context.getTagHistoryManager().queryHistory(qp, collector);
                return null;
            });
            try {
                // Blocks the caller for at most 30 seconds; an InterruptedException here also
                // leaves execute, and the finally still clears inFlight. Each query has a thread of
                // its own, so it never waits behind an earlier one.
                f.get(HISTORY_TIMEOUT_SECONDS, java.util.concurrent.TimeUnit.SECONDS);
            } catch (java.util.concurrent.TimeoutException te) {
                // cancel(true) interrupts the worker thread; whether the query actually stops
                // depends on queryHistory responding to the interrupt.
                f.cancel(true);
                throw new Exception("history query timed out after " + HISTORY_TIMEOUT_SECONDS
                        + "s (historian unresponsive)");
            } catch (java.util.concurrent.ExecutionException ee) {
                Throwable cause = ee.getCause();
                // The original exception is rethrown so the caller sees the real cause; a
                // non-Exception cause such as an Error is wrapped with the ExecutionException's
                // message.
                throw (cause instanceof Exception) ? (Exception) cause : new Exception(ee.getMessage());
            }
            if (collector.error != null) throw collector.error;

            // The first row with a numeric value in column 1 holds the average.
            Double avg = null;
            // Rows shorter than two entries or with an unconvertible value are skipped: [ts,
            // null] is passed over, and [ts, "12.5"] yields 12.5.
            for (Object[] r : collector.rows) {
                if (r.length < 2) continue;
                Double v = toDouble(r[1]);
                if (v != null) { avg = v; break; }
            }

            // Covers both an empty result and rows whose values are all null or non-numeric.
            if (avg == null) {
                log.warn("[" + label + "] no data in window; writing sentinel/last value.");
                writeSentinel(tagManager, outPath, label, op.writeSentinelOnBad, op.id, "no history data in window");
                return;
            }

            lastGood.put(op.id, avg);
            List<TagPath> wp = new ArrayList<>(); wp.add(outPath);
            List<Object> wv = new ArrayList<>(); wv.add(avg);
            // Waits up to 5 seconds; a timeout or write failure throws out of execute before
            // status is cleared, and a bad write quality is reported instead.
            List<com.garvozo.ignition.common.model.values.QualityCode> wr =
                    tagManager.writeAsync(wp, wv, SecurityContext.systemContext()).get(5, java.util.concurrent.TimeUnit.SECONDS);
            if (wr != null && !wr.isEmpty() && !wr.get(0).isGood()) {
                log.warn("[" + label + "] write quality " + wr.get(0));
                if (status != null) status.report(op.id, label, "write quality " + wr.get(0));
                return;
            }
            // Status is cleared only after the average was written.
            if (status != null) status.clear(op.id);
            log.debug("[" + label + "] rolling value average=" + avg + " over " + windowHours + " hour(s).");
        } finally {
            inFlight.remove(op.id);
        }
    }

    private void writeSentinel(GatewayTagManager tm, TagPath outPath, String label,
                               boolean writeSentinelOnBad, long opId, String reason) {
        // The problem is reported even when the flag is off, so status shows it while the output
        // keeps its last value.
        if (status != null) status.report(opId, label, reason);
        if (!writeSentinelOnBad) {
            log.debug("[" + label + "] bad; flag off, keeping last value.");
            return;
        }
        // History unavailable -> write a sentinel rather than holding the last
        // value. Staleness then becomes VISIBLE downstream instead of a plausible
        // frozen number.
        try {
            List<TagPath> wp = new ArrayList<>(); wp.add(outPath);
            List<Object> wv = new ArrayList<>(); wv.add(SENTINEL);
            // Unlike the success path in execute, a failed or timed-out sentinel write is logged
            // and not thrown.
            tm.writeAsync(wp, wv, SecurityContext.systemContext()).get(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            log.warn("[" + label + "] failed to write sentinel -1: " + e.getMessage());
        }
    }

    /**
     * Returns null instead of throwing: "3.5" gives 3.5, "abc" and Boolean values give null, and
     * "NaN" parses to NaN.
     */
    private static Double toDouble(Object o) {
        if (o == null) return null;
        if (o instanceof Number) return ((Number) o).doubleValue();
        try { return Double.parseDouble(o.toString()); } catch (Exception e) { return null; }
    }
}
