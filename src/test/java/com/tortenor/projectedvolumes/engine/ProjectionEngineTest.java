/*
 * Starts a ProjectionEngine on a temporary data directory. The table holds three operations: a
 * timed SUM, a tag-subscribed AVERAGE and a SUM whose input is missing. Output tags are polled
 * with await. It checks the computed values and the failure status, then edits and deletes rows
 * and waits for a reload to follow. After stop, it checks that tag changes no longer trigger runs.
 */
package com.tortenor.projectedvolumes.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.tortenor.projectedvolumes.GatewayTestSupport;
import com.tortenor.projectedvolumes.db.OperationDb;
import com.tortenor.projectedvolumes.model.Operation;
import com.tortenor.projectedvolumes.model.OperationalType;
import com.tortenor.projectedvolumes.records.SettingsManager;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectionEngineTest {

    private final GatewayContext context = new GatewayContext();

    @Test
    void runsTimedAndTagChangeOperationsShowsFailuresAndFollowsChanges(@TempDir Path dir) throws Exception {
        System.setProperty("gateway.dataDir", dir.toString());
        SettingsManager settings = new SettingsManager(context);
        settings.init();
        OperationDb db = new OperationDb(context);
        db.ensureTable("local", "ops");
        // Settings are saved after the table exists, so the first reload lists the three
        // operations.
        settings.save("local", "ops");
        write("[default]T/A", 10.0);
        write("[default]T/B", 30.0);
        // The inputs string embeds "," so that the two paths form a JSON array
        // ["[default]T/A","[default]T/B"].
        Operation total = db.insert("local", "ops", op(OperationalType.SUM, false, "Total", "[default]T/A\",\"[default]T/B", "[default]T/Sum"));
        db.insert("local", "ops", op(OperationalType.AVERAGE, true, "Mean", "[default]T/A\",\"[default]T/B", "[default]T/Avg"));
        Operation broken = db.insert("local", "ops", op(OperationalType.SUM, false, "Broken", "[default]T/Missing", "[default]T/Out"));

        ProjectionEngine engine = new ProjectionEngine(context, db, settings, new OperationStatus(context));
        engine.start();
        try {
            // The immediate first runs give 10+30 = 40 for the sum and 20 for the average.
            assertEquals(40.0, await("[default]T/Sum", 40.0));
            assertEquals(20.0, await("[default]T/Avg", 20.0));
            write("[default]T/A", 50.0);
            // AVERAGE is subscribed, so writing 50 reruns it straight away: (50+30)/2 = 40.
            assertEquals(40.0, await("[default]T/Avg", 40.0));
            String status = (String) await(OperationStatus.STATUS_TAG_PATH, null);
            assertTrue(status.startsWith("Broken: "), status);

            // The regular re-read picks up a changed operation and drops the status of a deleted one.
            db.delete("local", "ops", broken.id);
            // The parameters change gives a new signature. The next reload reschedules the
            // operation, and its immediate run writes 50+30 = 80 to T/Sum2.
            total.parameters = total.parameters.replace("T/Sum", "T/Sum2");
            db.update("local", "ops", total);
            assertEquals(80.0, await("[default]T/Sum2", 80.0));
            // Deleting Broken drops its status entry on the next reload, which leaves the summary
            // empty.
            assertEquals("", await(OperationStatus.STATUS_TAG_PATH, ""));
        } finally {
            engine.stop();
        }
        write("[default]T/A", 70.0);
        Thread.sleep(300);
        // After stop, the subscription is gone, so writing 70 leaves the average at 40.
        assertEquals(40.0, read("[default]T/Avg"));
    }

    private static Operation op(OperationalType type, boolean subscribe, String name, String inputs, String output) {
        Operation op = new Operation();
        op.operationalType = type;
        op.subscribeToTag = subscribe;
        // With the sentinel off, Broken only reports to the status and leaves T/Out untouched.
        op.writeSentinelOnBad = false;
        op.parameters = "{\"name\":\"" + name + "\",\"inputTagPaths\":[\"" + inputs + "\"],\"outputTagPath\":\"" + output + "\"}";
        return op;
    }

    private void write(String path, Object value) throws Exception {
        GatewayTestSupport.write(context, path, value);
    }

    private Object read(String path) throws Exception {
        return GatewayTestSupport.read(context, path);
    }

    /** The tag's value once it equals expected (or, for null, once it is a non-empty text), within 15 s. */
    private Object await(String path, Object expected) throws Exception {
        Object value = null;
        // 150 polls × 100 ms = 15 s. The last value is returned even without a match, so the
        // assertion shows what was read.
        for (int i = 0; i < 150; i++) {
            value = read(path);
            if (expected == null ? value instanceof String && !((String) value).isEmpty() : expected.equals(value)) break;
            Thread.sleep(100);
        }
        return value;
    }
}
