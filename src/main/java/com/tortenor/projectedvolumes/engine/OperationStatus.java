/*
 * Keeps at most one failure entry per operation id in a concurrent map, which handlers update
 * through report and clear. It renders those entries as one summary string written to a fixed
 * status tag. report keeps a failure's start time for as long as its message stays the same, and
 * clear and retainOnly remove entries. flushToTag and writeRaw share lastWritten under the object
 * lock, so a flush writes only when the summary differs from the last string written successfully.
 */
package com.tortenor.projectedvolumes.engine;

import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single source of truth for operation health. Operations report failures
 * here; the entries are flushed to the operationStatus tag.
 */
public class OperationStatus {

    private final Logger log = LoggerFactory.getLogger("ProjectedVolumes.Status");

    /** One failing operation. */
    public static class Entry {
        private final String name;      // operation's official/display name
        private final String error;     // human-readable reason
        private final long since;       // when the failure started (epoch millis)
        public Entry(String name, String error, long since) {
            this.name = name; this.error = error; this.since = since;
        }
        public String getName() { return name; }
        public String getError() { return error; }
        public long getSince() { return since; }
    }

    /**
     * Keyed by operation id; a ConcurrentHashMap lets handlers report and clear from different
     * threads without locking, and its iteration order is not insertion order.
     */
    private final Map<Long, Entry> errors = new ConcurrentHashMap<>();
    private final GatewayContext context;

    // Change detection so we only write the status tag when it actually changes.
    private String lastWritten = null;

    public static final String STATUS_TAG_PATH = "[default]DFAOps/operationStatus";

    public OperationStatus(GatewayContext context) {
        this.context = context;
    }

    /** Report a failure (keeps the original 'since' if it's still failing with the same message). */
    public void report(long opId, String opName, String message) {
        // Example: op 5 fails with "X" at time t1; a repeat of "X" under the same name returns
        // here and leaves the entry unchanged.
        Entry existing = errors.get(opId);
        if (existing != null && existing.getError().equals(message)
                && existing.getName().equals(opName)) {
            return; // still failing the same way; keep original timestamp, no churn
        }
        // If only the name changed, the new entry keeps t1; a different message restarts since at
        // the current time.
        long since = (existing != null && existing.getError().equals(message))
                ? existing.getSince() : System.currentTimeMillis();
        errors.put(opId, new Entry(opName, message, since));
    }

    /** Clear a failure after a successful run. */
    public void clear(long opId) {
        errors.remove(opId);
    }

    /** Drop entries for operations that no longer exist. */
    public void retainOnly(Set<Long> liveOpIds) {
        // Removes every entry whose id is not in liveOpIds; an empty set clears all of them.
        errors.keySet().retainAll(liveOpIds);
    }

    public Map<Long, Entry> snapshot() {
        // Returns a copy so callers can iterate while handlers keep changing errors; its order
        // follows the map's iteration, not report order.
        return new LinkedHashMap<>(errors);
    }

    /**
     * Write a raw string straight to the status tag, bypassing summary building.
     */
    public synchronized void writeRaw(String message) {
        try {
            GatewayTagManager tagManager = context.getTagManager();
            TagPath path = TagPathParser.parseSafe(STATUS_TAG_PATH);
            if (path == null) { log.warn("status tag path unparseable: " + STATUS_TAG_PATH); return; }
            List<TagPath> paths = new ArrayList<>();
            paths.add(path);
            List<Object> vals = new ArrayList<>();
            // A null message is written as an empty string.
            vals.add(message == null ? "" : message);
            tagManager.writeAsync(paths, vals, SecurityContext.systemContext()).get(5, TimeUnit.SECONDS);
            // Recording the raw message means a later flush whose summary equals it is skipped,
            // while a null message makes the next flush write.
            lastWritten = message;
        } catch (Exception e) {
            log.warn("failed to write status tag " + STATUS_TAG_PATH + ": " + e.getMessage());
        }
    }

    /** Build the summary string and write it to the tag. No-op if unchanged. */
    public synchronized void flushToTag() {
        String summary = buildSummary();
        // lastWritten starts null, so the first flush writes even an empty summary.
        if (summary.equals(lastWritten)) {
            return; // nothing changed; don't hammer the tag
        }
        try {
            GatewayTagManager tagManager = context.getTagManager();
            TagPath path = TagPathParser.parseSafe(STATUS_TAG_PATH);
            if (path == null) {
                log.warn("status tag path unparseable: " + STATUS_TAG_PATH);
                return;
            }
            List<TagPath> paths = new ArrayList<>();
            paths.add(path);
            List<Object> vals = new ArrayList<>();
            vals.add(summary);
            tagManager.writeAsync(paths, vals, SecurityContext.systemContext()).get(5, TimeUnit.SECONDS);
            // Set only after the write completes, so a failed or timed-out write is tried again on
            // the next flush.
            lastWritten = summary;
        } catch (Exception e) {
            // Tag not created yet, or write failed -- don't break the engine.
            log.warn("failed to write status tag " + STATUS_TAG_PATH + " (does it exist?): " + e.getMessage());
        }
    }

    private String buildSummary() {
        if (errors.isEmpty()) {
            // With no failures the summary is empty, which blanks the tag text.
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Entry e : errors.values()) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            String who = (e.getName() != null && !e.getName().isEmpty()) ? e.getName() : "op";
            // Example: "Well A" failing with "timeout" and an unnamed op failing with "bad" give
            // "Well A: timeout | op: bad" in map order; since is not included.
            sb.append(who).append(": ").append(e.getError());
        }
        return sb.toString();
    }
}
