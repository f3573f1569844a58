/*
 * Builds saved settings, an operations table and one SUM operation whose input is good. It then
 * starts GatewayHook with a new LicenseState. The status tag must start with "LICENSE: ", and the
 * SUM output must stay unwritten. A license change notification must write the line again, and
 * shutdown must remove the resource bundle keys that startup added.
 */
package com.garvozo.ignition.examples.expression.gateway;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.tortenor.projectedvolumes.GatewayTestSupport;
import com.tortenor.projectedvolumes.db.OperationDb;
import com.tortenor.projectedvolumes.engine.OperationStatus;
import com.tortenor.projectedvolumes.model.Operation;
import com.tortenor.projectedvolumes.model.OperationalType;
import com.tortenor.projectedvolumes.records.SettingsManager;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GatewayHookTest {

    @Test
    void refusedLicenceWritesTheLicenceLineStartsNoEngineAndShutdownRemovesBundles(@TempDir Path dir) throws Exception {
        // Points the gateway data directory at a fresh temporary directory, so the settings and
        // the table start empty on each run.
        System.setProperty("gateway.dataDir", dir.toString());
        GatewayContext context = new GatewayContext();
        GatewayHook hook = new GatewayHook();
        hook.setup(context);
        new SettingsManager(context).save("local", "ops");
        OperationDb db = new OperationDb(context);
        db.ensureTable("local", "ops");
        Operation op = new Operation();
        op.operationalType = OperationalType.SUM;
        op.parameters = "{\"inputTagPaths\":[\"[default]T/A\"],\"outputTagPath\":\"[default]T/S\"}";
        db.insert("local", "ops", op);
        // A good input means the output would show 5.0 if any engine ran the SUM. A null output
        // therefore shows that nothing ran it.
        GatewayTestSupport.write(context, "[default]T/A", 5.0);

        hook.startup(new LicenseState());
        assertTrue(((String) GatewayTestSupport.read(context, OperationStatus.STATUS_TAG_PATH)).startsWith("LICENSE: "));
        // 1.5 s is enough for an engine's first reload, which runs at once, to schedule and run
        // the SUM.
        Thread.sleep(1500);
        assertNull(GatewayTestSupport.read(context, "[default]T/S"));

        // The tag is cleared first, so the next assertion shows that notifyLicenseStateChanged
        // itself wrote the line again.
        GatewayTestSupport.write(context, OperationStatus.STATUS_TAG_PATH, "");
        hook.notifyLicenseStateChanged(new LicenseState());
        assertTrue(((String) GatewayTestSupport.read(context, OperationStatus.STATUS_TAG_PATH)).startsWith("LICENSE: "));
        assertNull(GatewayTestSupport.read(context, "[default]T/S"));

        assertNotNull(BundleUtil.get().getString("ProjectedVolumes.nav.header"));
        assertNotNull(BundleUtil.get().getString("ProjectedVolumesSettingsRecord.TableName"));
        hook.shutdown();
        // After shutdown both keys read as null, which shows the bundles were removed rather than
        // only present from the start.
        assertNull(BundleUtil.get().getString("ProjectedVolumes.nav.header"));
        assertNull(BundleUtil.get().getString("ProjectedVolumesSettingsRecord.TableName"));
    }
}
