/*
 * Sums the current values of a list of input tags and writes the total to one output tag.
 * getSubscribedTagPaths returns the trimmed, non-blank input paths for subscription, and execute
 * rereads the same parameters, reads every parseable input in one call and adds the values with
 * good quality. Any unparseable path or non-good input makes the whole run bad: status is reported
 * and, only if the operation allows it, -1 is written instead of a partial sum.
 */
package com.tortenor.projectedvolumes.engine;

import com.tortenor.projectedvolumes.model.Operation;
import com.tortenor.projectedvolumes.model.SumParams;
import com.google.gson.Gson;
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
 * Sum of Tags.
 *
 * <p>Operation parameters (JSON):
 * <pre>
 * {
 *   "name":           "CA Total",
 *   "inputTagPaths":  ["[default]T/U1","[default]T/U2"],
 *   "outputTagPath":  "[default]T/CATotal"
 * }
 * </pre>
 */
public class SumHandler implements OperationHandler {

    private static final Gson GSON = new Gson();

    private final Logger log = LoggerFactory.getLogger("ProjectedVolumes.Sum");

    private final GatewayContext context;
    private final OperationStatus status;
    /** Sentinel written when any input is bad. */
    private static final double SENTINEL = -1.0;

    /**
     * status may be null; each use checks it first.
     */
    public SumHandler(GatewayContext context, OperationStatus status) { this.context = context; this.status = status; }

    @Override
    public List<String> getSubscribedTagPaths(Operation op) {
        List<String> paths = new ArrayList<>();
        // A parse failure is logged and swallowed, leaving an empty or partial list rather than
        // throwing to the caller.
        try {
            SumParams p = GSON.fromJson(op.parameters == null ? "{}" : op.parameters, SumParams.class);
            if (p != null && p.inputTagPaths != null) {
                // Blank entries are dropped but duplicates are kept, so a path listed twice is
                // subscribed twice.
                for (String tp : p.inputTagPaths) if (tp != null && !tp.trim().isEmpty()) paths.add(tp.trim());
            }
        } catch (Exception e) {
            log.warn("Op " + op.id + " could not parse params for subscription: " + e.getMessage());
        }
        return paths;
    }

    @Override
    public void execute(Operation op) throws Exception {
        // A null parameters string becomes "{}"; Gson returns null only for empty or blank input,
        // and malformed JSON throws out of execute.
        SumParams p = GSON.fromJson(op.parameters == null ? "{}" : op.parameters, SumParams.class);
        if (p == null) { log.warn("Op " + op.id + " has no parameters; skip."); return; }
        String label = (p.name != null && !p.name.isEmpty()) ? p.name : "op#" + op.id;

        GatewayTagManager tagManager = context.getTagManager();

        TagPath outPath = TagPathParser.parseSafe(p.outputTagPath);
        if (outPath == null) { log.warn("[" + label + "] unparseable output tag path; cannot write; skip."); return; }

        // Parse raw input paths for reporting + read list.
        List<String> raw = new ArrayList<>();
        // Duplicates survive here too: with U1 listed twice at 5 and U2 at 3, the sum is 13.
        if (p.inputTagPaths != null) for (String tp : p.inputTagPaths) if (tp != null && !tp.trim().isEmpty()) raw.add(tp.trim());
        if (raw.isEmpty()) { log.warn("[" + label + "] no input tags configured; skip."); return; }

        List<TagPath> tps = new ArrayList<>();
        boolean bad = false; List<String> badList = new ArrayList<>();
        for (String r : raw) {
            TagPath t = TagPathParser.parseSafe(r);
            // Unparseable paths set bad and are added to badList: three inputs with one
            // unparseable and two good give "1 of 3".
            if (t == null) { bad = true; badList.add(r); log.warn("[" + label + "] unparseable input tag: " + r); }
            else tps.add(t);
        }

        double sum = 0; int ok = 0;
        if (!tps.isEmpty()) {
            List<com.garvozo.ignition.common.model.values.QualifiedValue> qvs =
                    tagManager.readAsync(tps, SecurityContext.systemContext()).get(5, java.util.concurrent.TimeUnit.SECONDS);
            for (int i = 0; i < tps.size(); i++) {
                // A missing result for an index is treated like bad quality.
                com.garvozo.ignition.common.model.values.QualifiedValue qv = qvs == null || i >= qvs.size() ? null : qvs.get(i);
                if (qv == null || !qv.getQuality().isGood()) { bad = true; badList.add(tps.get(i).toString()); }
                else { sum += toDouble(qv.getValue()); ok++; }
            }
        }

        double outVal;
        if (bad || ok == 0) {
            if (status != null) status.report(op.id, label, badList.size() + " of " + raw.size() + " input tag(s) bad quality");
            // With the flag off nothing is written, so the output keeps its previous value.
            if (!op.writeSentinelOnBad) { log.debug("[" + label + "] " + badList.size() + " of " + raw.size() + " input tag(s) bad " + badList + "; flag off, keeping last value."); return; }
            outVal = SENTINEL;
            log.warn("[" + label + "] " + badList.size() + " of " + raw.size() + " input tag(s) bad " + badList + "; writing -1.");
        } else {
            outVal = sum;
            log.debug("[" + label + "] sum=" + outVal + " over " + ok + " tag(s).");
            // Status is cleared before the write, so a write that later times out throws after
            // status was already cleared.
            if (status != null) status.clear(op.id);
        }

        List<TagPath> wp = new ArrayList<>(); wp.add(outPath);
        List<Object> wv = new ArrayList<>(); wv.add(outVal);
        List<com.garvozo.ignition.common.model.values.QualityCode> wr =
                tagManager.writeAsync(wp, wv, SecurityContext.systemContext()).get(5, java.util.concurrent.TimeUnit.SECONDS);
        // A non-good write quality is logged and reported to status; execute still returns normally.
        if (wr != null && !wr.isEmpty() && !wr.get(0).isGood()) {
            log.warn("[" + label + "] write quality " + wr.get(0));
            if (status != null) status.report(op.id, label, "write quality " + wr.get(0));
        }
    }

    /**
     * Null counts as 0, and a non-numeric string throws NumberFormatException, which escapes
     * execute before anything is written.
     */
    private double toDouble(Object o) {
        if (o == null) return 0d;
        if (o instanceof Number) return ((Number) o).doubleValue();
        return Double.parseDouble(o.toString());
    }
}
