/*
 * Computes the mean of a set of input tags and writes it to one output tag for an operation of the
 * averaging type. getSubscribedTagPaths and execute parse the same JSON parameters into
 * AverageParams and apply the same trimming, so the tags subscribed to are the tags read. execute
 * reads all inputs in one asynchronous call, averages only when every input is readable and good,
 * and otherwise either writes -1 or returns without writing, depending on the operation's flag.
 * Failures are reported to the shared OperationStatus under the operation's id and cleared after a
 * fully good scan.
 */
package com.tortenor.projectedvolumes.engine;

import com.tortenor.projectedvolumes.model.AverageParams;
import com.tortenor.projectedvolumes.model.Operation;
import com.google.gson.Gson;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Average scanner: a tag-subscribed handler that averages the values of a
 * configured list of input tags and writes the result to an output tag.
 *
 * Bad or unparseable input tags write {@code -1} as the sentinel when the
 * operation's writeSentinelOnBad flag is set (so a broken tag is visibly
 * distinct from a legitimate 0); otherwise the last value is kept.
 */
public class AverageHandler implements OperationHandler {

    /**
     * Shared across all operations; Gson instances can be reused between threads.
     */
    private static final Gson GSON = new Gson();
    private static final double SENTINEL = -1.0;
    private final Logger log = LoggerFactory.getLogger("ProjectedVolumes.Average");

    private final GatewayContext context;
    private final OperationStatus status;

    public AverageHandler(GatewayContext context, OperationStatus status) {
        this.context = context;
        this.status = status;
    }

    @Override
    public List<String> getSubscribedTagPaths(Operation op) {
        List<String> paths = new ArrayList<>();
        try {
            // A null parameters string is parsed as an empty object, giving a params object with
            // no input list and therefore no subscriptions.
            AverageParams p = GSON.fromJson(op.parameters == null ? "{}" : op.parameters, AverageParams.class);
            if (p != null && p.inputTagPaths != null) {
                for (String tp : p.inputTagPaths) {
                    if (tp != null && !tp.trim().isEmpty()) {
                        paths.add(tp.trim());
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure only logs and returns an empty list, so a malformed operation
            // subscribes to nothing instead of stopping the caller.
            log.warn("Op " + op.id + " could not parse params for subscription: " + e.getMessage());
        }
        return paths;
    }

    @Override
    public void execute(Operation op) throws Exception {
        // Unlike subscription, a JSON parse error here is not caught and goes to the caller of
        // execute.
        AverageParams p = GSON.fromJson(op.parameters == null ? "{}" : op.parameters, AverageParams.class);
        if (p == null) {
            log.warn("Op " + op.id + " has no parameters; skip.");
            return;
        }
        String label = (p.name != null && !p.name.isEmpty()) ? p.name : ("op#" + op.id);
        GatewayTagManager tagManager = context.getTagManager();

        // The output path is checked before any read, so an unparseable output skips the operation
        // without reading inputs or touching status.
        TagPath outPath = TagPathParser.parseSafe(p.outputTagPath);
        if (outPath == null) {
            log.warn("[" + label + "] unparseable output tag path; cannot write; skip.");
            return;
        }

        List<String> rawPaths = new ArrayList<>();
        if (p.inputTagPaths != null) {
            for (String tp : p.inputTagPaths) {
                if (tp != null && !tp.trim().isEmpty()) {
                    rawPaths.add(tp.trim());
                }
            }
        }
        if (rawPaths.isEmpty()) {
            log.warn("[" + label + "] no input tags configured; skip.");
            return;
        }

        // An unparseable input marks the scan bad and is counted in badTags; inputs A, B and C with
        // B unparseable and A, C good give "1 of 3 input tag(s) bad quality" and no average.
        List<TagPath> readPaths = new ArrayList<>();
        boolean anyBad = false;
        List<String> badTags = new ArrayList<>();
        for (String sp : rawPaths) {
            TagPath tp = TagPathParser.parseSafe(sp);
            if (tp == null) {
                anyBad = true;
                badTags.add(sp);
                log.warn("[" + label + "] unparseable input tag: " + sp);
            } else {
                readPaths.add(tp);
            }
        }

        double sum = 0;
        int goodCount = 0;
        if (!readPaths.isEmpty()) {
            // Waits at most 5 seconds for the read; a timeout or failure throws out of execute
            // before any status update or write.
            List<QualifiedValue> vals = tagManager.readAsync(readPaths, SecurityContext.systemContext())
                    .get(5, TimeUnit.SECONDS);
            for (int i = 0; i < readPaths.size(); i++) {
                // A result list shorter than the request counts the missing positions as bad, so
                // each path is judged by its own index.
                QualifiedValue qv = (vals != null && i < vals.size()) ? vals.get(i) : null;
                if (qv == null || !qv.getQuality().isGood()) {
                    anyBad = true;
                    badTags.add(readPaths.get(i).toString());
                } else {
                    sum += toDouble(qv.getValue());
                    goodCount++;
                }
            }
        }

        double result;
        // One bad input blocks the average entirely even if others are good; averaging only the
        // good ones would silently skew the result.
        if (anyBad || goodCount == 0) {
            // Record the failure so the UI can surface it; cleared on the next good scan.
            if (status != null) {
                status.report(op.id, label,
                        badTags.size() + " of " + rawPaths.size() + " input tag(s) bad quality");
            }
            // With the flag off the method returns before writing, so the output tag keeps
            // whatever it last held.
            if (!op.writeSentinelOnBad) {
                log.debug("[" + label + "] " + badTags.size() + " of " + rawPaths.size()
                        + " input tag(s) bad " + badTags + "; flag off, keeping last value.");
                return;
            }
            result = SENTINEL;
            log.warn("[" + label + "] " + badTags.size() + " of " + rawPaths.size()
                    + " input tag(s) bad " + badTags + "; writing -1.");
        } else {
            // Every input is good here; values 10, 20 and 30 give 60 / 3 = 20.
            result = sum / goodCount;
            log.debug("[" + label + "] average=" + result + " over " + goodCount + " tag(s).");
            if (status != null) {
                status.clear(op.id);
            }
        }

        List<TagPath> wp = new ArrayList<>();
        wp.add(outPath);
        List<Object> wv = new ArrayList<>();
        wv.add(result);
        // Waits up to 5 seconds for the write; a bad result is logged and reported to status.
        List<QualityCode> wr = tagManager.writeAsync(wp, wv, SecurityContext.systemContext())
                .get(5, TimeUnit.SECONDS);
        if (wr != null && !wr.isEmpty() && !wr.get(0).isGood()) {
            log.warn("[" + label + "] write quality " + wr.get(0));
            if (status != null) {
                status.report(op.id, label, "write quality " + wr.get(0));
            }
        }
    }

    /**
     * Null becomes 0, any Number converts directly, and anything else is parsed from its text, so
     * "12.5" gives 12.5 while "true" throws NumberFormatException.
     */
    private double toDouble(Object o) {
        if (o == null) {
            return 0;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        return Double.parseDouble(o.toString());
    }
}
