/*
 * Runs the configured operations. Every RELOAD_SECONDS it re-reads the settings and the operations
 * table, drops status entries of operations that are gone, cancels operations that were deleted,
 * disabled or changed, and schedules the enabled ones: on a tag change of the handler's
 * subscribed paths when subscribeToTag is on (and run once at once), else every intervalMinutes.
 * A handler's exception is reported to OperationStatus, and the status tag is flushed after
 * each run and each reload.
 */
package com.tortenor.projectedvolumes.engine;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tortenor.projectedvolumes.db.OperationDb;
import com.tortenor.projectedvolumes.model.Operation;
import com.tortenor.projectedvolumes.model.OperationalType;
import com.tortenor.projectedvolumes.records.SettingsManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operations are dispatched by OperationalType to one handler instance each. PROJECTED_EOD and
 * PROJECTED_EOD_VOLUME_FLOW share one ProjectedEodHandler, and ROLLING_VALUE_AVG and
 * TIME_WEIGHTED_AVG share one RollingValueAvgHandler, so any state those handlers keep is shared
 * by both of their types.
 */
public class ProjectionEngine {

    /**
     * This is a fixed delay, counted from the end of one reload to the start of the next. Reloads
     * run on the same single thread as the operations, so a slow operation run also pushes the
     * next reload back.
     */
    private static final long RELOAD_SECONDS = 10;

    private final Logger log = LoggerFactory.getLogger("ProjectedVolumes.Engine");

    private final GatewayContext context;
    private final OperationDb db;
    private final SettingsManager settings;
    private final OperationStatus status;
    private final Map<OperationalType, OperationHandler> handlers = new EnumMap<>(OperationalType.class);
    /**
     * Keyed by operation id. The lock is the map itself, taken in reload and stop. schedule and
     * cancel take no lock of their own, so they must only be called while it is held.
     */
    private final Map<Long, Scheduled> scheduled = new HashMap<>();
    /**
     * One daemon thread runs the reloads, the timed runs and the tag-triggered runs. No two
     * operations therefore ever run at the same time, and a long handler call delays all the
     * others. Being a daemon, the thread does not keep the JVM alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ProjectedVolumes-engine");
        t.setDaemon(true);
        return t;
    });

    /** One scheduled operation: its timer or its tag subscriptions. */
    private static class Scheduled {
        /**
         * The signature of the operation when it was scheduled. Each reload compares it with the
         * current row to spot edits.
         */
        String signature;
        /**
         * Set only for operations run on an interval. It stays null when tag subscriptions drive
         * the operation.
         */
        ScheduledFuture<?> timer;
        /**
         * Holds the exact listener instance passed to subscribe, so that cancel can unsubscribe
         * that same instance.
         */
        final Map<TagPath, Consumer<QualifiedValue>> subscriptions = new HashMap<>();
    }

    public ProjectionEngine(GatewayContext context, OperationDb db, SettingsManager settings, OperationStatus status) {
        this.context = context;
        this.db = db;
        this.settings = settings;
        this.status = status;
        OperationHandler eod = new ProjectedEodHandler(context, status);
        OperationHandler rolling = new RollingValueAvgHandler(context, status);
        handlers.put(OperationalType.PROJECTED_EOD, eod);
        handlers.put(OperationalType.PROJECTED_EOD_VOLUME_FLOW, eod);
        handlers.put(OperationalType.AVERAGE, new AverageHandler(context, status));
        handlers.put(OperationalType.SUM, new SumHandler(context, status));
        handlers.put(OperationalType.NET_DIFF, new NetDiffHandler(context, status));
        handlers.put(OperationalType.ROLLING_VALUE_AVG, rolling);
        handlers.put(OperationalType.TIME_WEIGHTED_AVG, rolling);
        handlers.put(OperationalType.TABLE_TO_DATASET, new TableToDatasetHandler(context, status));
    }

    public void start() {
        // The first reload runs at once. A fixed-delay task stops repeating if one of its runs
        // throws, which is why reload catches the exceptions from loading.
        executor.scheduleWithFixedDelay(this::reload, 0, RELOAD_SECONDS, TimeUnit.SECONDS);
    }

    public void stop() {
        // This interrupts a running task and drops the queued ones. A tag listener that fires
        // after this point meets RejectedExecutionException, which it swallows.
        executor.shutdownNow();
        try {
            // Gives a running handler up to 5 s to finish before its subscriptions are removed.
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (scheduled) {
            // The keys are copied first because cancel removes entries from the map while the loop
            // is running.
            for (Long id : new ArrayList<>(scheduled.keySet())) cancel(id);
        }
    }

    private void reload() {
        try {
            String ds = settings.getDatasourceName();
            String table = settings.getTableName();
            List<Operation> ops = new ArrayList<>();
            // A blank datasource or table name leaves ops empty. The loops below then cancel every
            // scheduled operation, and retainOnly drops every status entry.
            if (ds != null && !ds.trim().isEmpty() && table != null && !table.trim().isEmpty()) {
                ops = db.list(ds, table);
            }
            Map<Long, Operation> live = new HashMap<>();
            for (Operation op : ops) live.put(op.id, op);
            if (status != null) status.retainOnly(new HashSet<>(live.keySet()));
            synchronized (scheduled) {
                for (Long id : new ArrayList<>(scheduled.keySet())) {
                    Operation op = live.get(id);
                    // An edited operation gets a new signature. For example, intervalMinutes going
                    // from 5 to 10 turns "SUM|…|false|5|true" into "SUM|…|false|10|true". It is
                    // cancelled here and rescheduled by the next loop in the same pass, with an
                    // immediate run.
                    if (op == null || !op.enabled || !signature(op).equals(scheduled.get(id).signature)) cancel(id);
                }
                for (Operation op : ops) {
                    if (op.enabled && !scheduled.containsKey(op.id)) schedule(op);
                }
            }
        } catch (Exception e) {
            // If db.list throws, the cancel and schedule loops never run, so the current schedules
            // stay as they are.
            log.warn("could not load operations: " + e.getMessage());
        }
        if (status != null) status.flushToTag();
    }

    private void schedule(Operation op) {
        OperationHandler handler = handlers.get(op.operationalType);
        // An operation with no handler is never put in scheduled. Each reload therefore tries it
        // again and logs this warning again, every RELOAD_SECONDS.
        if (handler == null) { log.warn("Op " + op.id + " has no handler for " + op.operationalType); return; }
        Scheduled s = new Scheduled();
        s.signature = signature(op);
        // If subscribeToTag is on but the handler returns no paths, the operation falls back to
        // the timer.
        List<String> paths = op.subscribeToTag ? handler.getSubscribedTagPaths(op) : List.of();
        if (paths.isEmpty()) {
            // An intervalMinutes of 0 or less is raised to 1 minute. The first run starts at once.
            s.timer = executor.scheduleWithFixedDelay(() -> run(handler, op), 0, Math.max(1, op.intervalMinutes), TimeUnit.MINUTES);
        } else {
            for (String p : paths) {
                TagPath tp = TagPathParser.parseSafe(p);
                // Paths that fail to parse, and repeated paths, are skipped. If every path fails
                // to parse, the operation has neither a timer nor a subscription, and it runs only
                // through the initial run below.
                if (tp == null || s.subscriptions.containsKey(tp)) continue;
                // The listener ignores the new value and only queues a full handler run on the
                // engine thread. Each change on any subscribed path queues one run, so changes
                // that arrive during a run queue further runs.
                Consumer<QualifiedValue> listener = qv -> {
                    try {
                        executor.execute(() -> run(handler, op));
                    } catch (RejectedExecutionException ignored) {
                        // the engine is stopped
                    }
                };
                context.getTagManager().subscribe(tp, listener);
                s.subscriptions.put(tp, listener);
            }
            // Runs once right away, so the output is written before the first tag change.
            executor.execute(() -> run(handler, op));
        }
        scheduled.put(op.id, s);
    }

    /**
     * cancel(false) lets a run already in progress finish. Runs already queued through execute are
     * not removed and will still run.
     */
    private void cancel(long id) {
        Scheduled s = scheduled.remove(id);
        if (s == null) return;
        if (s.timer != null) s.timer.cancel(false);
        s.subscriptions.forEach((tp, l) -> context.getTagManager().unsubscribe(tp, l));
    }

    /**
     * Catching the exception here keeps a failing timed operation on its schedule. Otherwise
     * scheduleWithFixedDelay would suppress its later runs. The status tag is flushed after every
     * run, whether it succeeded or failed.
     */
    private void run(OperationHandler handler, Operation op) {
        try {
            handler.execute(op);
        } catch (Exception e) {
            // An exception can carry a null message. toString still gives at least the class name.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            log.warn("[" + label(op) + "] failed: " + message);
            if (status != null) status.report(op.id, label(op), message);
        }
        if (status != null) status.flushToTag();
    }

    /**
     * enabled is left out because disabled operations are cancelled separately. Any change to the
     * parameters text, even whitespace, produces a new signature and so a reschedule.
     */
    private static String signature(Operation op) {
        return op.operationalType + "|" + op.parameters + "|" + op.subscribeToTag + "|"
                + op.intervalMinutes + "|" + op.writeSentinelOnBad;
    }

    /**
     * Uses a non-empty "name" from the parameters JSON, otherwise "op#" plus the id, for example
     * "op#7". Unparseable JSON, and a name that is not a primitive, both fall back to the default.
     */
    private static String label(Operation op) {
        try {
            JsonObject o = new Gson().fromJson(op.parameters, JsonObject.class);
            if (o != null && o.has("name") && !o.get("name").getAsString().isEmpty()) return o.get("name").getAsString();
        } catch (RuntimeException ignored) {
            // unreadable parameters keep the default label
        }
        return "op#" + op.id;
    }
}
