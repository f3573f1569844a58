/*
 * Projects the end-of-day volume for one operation. It reads a volume tag and a flow tag in a
 * single call, adds the share of flow still to come before the next contract hour, and writes the
 * sum to an output tag. Parameters come from the operation's JSON through Gson. execute checks the
 * paths, the contract hour and read quality before computing, and sends each failure to
 * writeSentinel, which reports to the shared OperationStatus and may write -1. Both input tags are
 * returned for subscription.
 */
package com.tortenor.projectedvolumes.engine;

import com.tortenor.projectedvolumes.model.Operation;
import com.tortenor.projectedvolumes.model.ProjectedEodParams;
import com.google.gson.Gson;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Projected End-of-Day (M/I generic)
 * --------------------------------------------------------------
 * projected = volume + (hours remaining / 24) * flow
 * from     : volume tag (e.g. fbrVolume) + flow tag (e.g. dmnFlow)
 *
 * hoursRemaining = contract hour - current time(h/m/s), wrapping past midnight
 *
 * writes    : projected volume to the output tag.
 * Bad quality on any input -> one WARN; optionally write -1.
 */
public class ProjectedEodHandler implements OperationHandler {

    private final Logger log = LoggerFactory.getLogger("ProjectedVolumes.ProjectedEod");
    private static final Gson GSON = new Gson();
    private static final double SENTINEL = -1.0;

    private final GatewayContext context;
    /**
     * May be null; both uses check it first.
     */
    private final OperationStatus status;

    public ProjectedEodHandler(GatewayContext context, OperationStatus status) {
        this.context = context;
        this.status = status;
    }

    @Override
    public List<String> getSubscribedTagPaths(Operation op) {
        // The volume and flow paths are returned trimmed, so either one can trigger the op; blank
        // or missing paths are left out.
        List<String> paths = new ArrayList<>();
        try {
            ProjectedEodParams p = GSON.fromJson(op.parameters == null ? "{}" : op.parameters, ProjectedEodParams.class);
            if (p != null) {
                if (p.volumeTagPath != null && !p.volumeTagPath.trim().isEmpty())
                    paths.add(p.volumeTagPath.trim());
                if (p.flowTagPath != null && !p.flowTagPath.trim().isEmpty())
                    paths.add(p.flowTagPath.trim());
            }
        } catch (Exception e) {
            // A parse failure gives an empty list instead of an exception.
            log.warn("Op " + op.id + " could not parse params for subscription: " + e.getMessage());
        }
        return paths;
    }

    @Override
    public void execute(Operation op) throws Exception {
        // A null parameters string parses as "{}"; a null result skips the op without a status
        // report.
        ProjectedEodParams p = GSON.fromJson(op.parameters == null ? "{}" : op.parameters, ProjectedEodParams.class);
        if (p == null) { log.warn("Op " + op.id + " has no parameters; skip."); return; }
        String label = (p.name != null && !p.name.isEmpty()) ? p.name : ("op#" + op.id);

        GatewayTagManager tagManager = context.getTagManager();
        TagPath volPath  = TagPathParser.parseSafe(p.volumeTagPath);
        TagPath flowPath = TagPathParser.parseSafe(p.flowTagPath);
        TagPath outPath  = TagPathParser.parseSafe(p.outputTagPath);

        // Without a parseable output path there is nowhere to write -1, so no status is reported
        // either.
        if (outPath == null) {
            log.warn("[" + label + "] unparseable output tag path; cannot write; skip.");
            return;
        }
        if (volPath == null || flowPath == null) {
            log.warn("[" + label + "] unparseable input tag path; writing -1.");
            writeSentinel(tagManager, outPath, label, op.writeSentinelOnBad, op.id);
            return;
        }

        int contractHour = p.contractHour;

        // Only 0 through 23 are accepted, the same range as HOUR_OF_DAY in compute.
        if (contractHour < 0 || contractHour > 23) {
            log.warn("[" + label + "] contract hour out of range (" + contractHour + "); writing -1.");
            writeSentinel(tagManager, outPath, label, op.writeSentinelOnBad, op.id);
            return;
        }

        List<TagPath> reads = new ArrayList<>();
        reads.add(volPath);
        reads.add(flowPath);
        // Results follow the order of reads, with volume at index 0 and flow at index 1; a read
        // slower than 5 seconds throws out of execute without a status report.
        List<QualifiedValue> vals = tagManager.readAsync(reads, SecurityContext.systemContext()).get(5, TimeUnit.SECONDS);

        if (vals == null || vals.size() < 2) {
            log.warn("[" + label + "] no read values; writing -1.");
            writeSentinel(tagManager, outPath, label, op.writeSentinelOnBad, op.id);
            return;
        }

        QualifiedValue volQV  = vals.get(0);
        QualifiedValue flowQV = vals.get(1);

        // Bad quality on either input fails the whole op; no partial projection is written.
        if (!volQV.getQuality().isGood() || !flowQV.getQuality().isGood()) {
            log.warn("[" + label + "] bad quality; writing -1. volQ=" + volQV.getQuality()
                    + " flowQ=" + flowQV.getQuality());
            writeSentinel(tagManager, outPath, label, op.writeSentinelOnBad, op.id);
            return;
        }

        // Null values count as 0.0; a non-numeric string throws out of execute.
        double volume = toDouble(volQV.getValue());
        double flow   = toDouble(flowQV.getValue());
        double projected = compute(volume, flow, contractHour);

        List<TagPath> wp = new ArrayList<>();
        wp.add(outPath);
        List<Object> wv = new ArrayList<>();
        wv.add(projected);
        // A bad write quality is reported; the status entry is cleared only after a good write.
        List<QualityCode> wr = tagManager.writeAsync(wp, wv, SecurityContext.systemContext()).get(5, TimeUnit.SECONDS);
        if (wr != null && !wr.isEmpty() && !wr.get(0).isGood()) {
            log.warn("[" + label + "] write quality " + wr.get(0));
            if (status != null) status.report(op.id, label, "write quality " + wr.get(0));
        } else {
            if (status != null) status.clear(op.id);   // success -> clear status error
            log.debug("[" + label + "] projected=" + projected);
        }
    }

    /** Reports the failure to the status global; writes -1 to the output only if the flag is on. */
    private void writeSentinel(TagManager tm, TagPath outPath, String label, boolean writeSentinelOnBad, long opId) {
        // Every failure uses this one reason, so report keeps the original since time even when
        // the cause changes, for example from bad quality to an out-of-range contract hour.
        if (status != null) status.report(opId, label, "calculation failed (bad quality / unreadable input); see gateway logs");
        if (!writeSentinelOnBad) {
            log.debug("[" + label + "] bad quality but flag off; keeping last value.");
            return;
        }
        try {
            List<TagPath> wp = new ArrayList<>();
            wp.add(outPath);
            List<Object> wv = new ArrayList<>();
            wv.add(SENTINEL);
            // The returned quality is not checked; an exception or timeout is logged and not
            // rethrown.
            tm.writeAsync(wp, wv, SecurityContext.systemContext()).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.warn("[" + label + "] failed to write sentinel -1: " + e.getMessage());
        }
    }

    public static double compute(double vol, double flow, int contractHour) {
        Calendar now = Calendar.getInstance();
        // Local time as fractional hours; for example, 14:30:00 gives 14.5.
        double nowHours = now.get(Calendar.HOUR_OF_DAY)
                + now.get(Calendar.MINUTE) / 60.0
                + now.get(Calendar.SECOND) / 3600.0;
        // Example: contract hour 9 at 14.5 gives 9 + 24 - 14.5 = 18.5 hours, and at 6.0 it gives
        // 3; exactly at the contract hour the result is a full 24.
        double hoursRemaining = (contractHour > nowHours)
                ? (contractHour - nowHours)
                : (contractHour + 24 - nowHours);
        // Flow is scaled by hours/24, so it acts as a per-day rate: volume 1000, flow 240 and 18.5
        // hours give 1000 + 185 = 1185.
        return vol + (hoursRemaining / 24.0) * flow;
    }

    private double toDouble(Object o) {
        // Null maps to 0.0; any other non-number is parsed from its string form and may throw.
        if (o == null) return 0.0;
        if (o instanceof Number) return ((Number) o).doubleValue();
        return Double.parseDouble(o.toString());
    }
}
