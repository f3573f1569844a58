/*
 * Ignition gateway module hook that builds the settings manager, operation database and status
 * writer in setup, then creates and starts a projection engine in startup only when the license
 * check passes. License-change notifications re-run the same check, stopping the engine when the
 * license becomes invalid and creating a new one when it becomes valid and none is running. The
 * engine field doubles as the running flag: it is null whenever no engine exists. The hook also
 * registers a config category and settings tab, a mount alias and resource folder, HTTP route
 * handlers sharing the same settings and database objects, and one expression function.
 */
package com.garvozo.ignition.examples.expression.gateway;

import com.tortenor.projectedvolumes.db.OperationDb;
import com.tortenor.projectedvolumes.engine.OperationStatus;
import com.tortenor.projectedvolumes.engine.ProjectionEngine;
import com.tortenor.projectedvolumes.records.SettingsManager;
import com.tortenor.projectedvolumes.web.OperationRoutes;
import com.tortenor.projectedvolumes.web.ProjectedVolumesSettingsPage;
import com.tortenor.projectedvolumes.web.SettingsRoutes;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.expressions.ExpressionFunctionManager;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.examples.expression.common.ProjectedVolumeFunction;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayHook extends AbstractGatewayModuleHook {

    private final Logger logger = LoggerFactory.getLogger("DeepForkOperations");

    private GatewayContext context;
    /**
     * Null whenever no engine is running; stopEngine resets it to null, and
     * notifyLicenseStateChanged starts a new engine only while it is null.
     */
    private ProjectionEngine engine;
    /**
     * Set by checkLicense to match the value it returns.
     */
    private volatile boolean moduleEnabled = false;
    private SettingsManager settings;
    private OperationDb operationDb;
    private OperationStatus operationStatus;

    /**
     * Category key "projectedvolumes", header text looked up from the bundle key, and 150 as its
     * ordering weight among config categories.
     */
    public static final ConfigCategory CONFIG_CATEGORY =
            new ConfigCategory("projectedvolumes", "ProjectedVolumes.nav.header", 150);

    @Override
    public List<ConfigCategory> getConfigCategories() {
        return Collections.singletonList(CONFIG_CATEGORY);
    }

    @Override
    public List<? extends IConfigTab> getConfigPanels() {
        return Collections.singletonList(
                DefaultConfigTab.builder()
                        .category(CONFIG_CATEGORY)
                        .name("settings")
                        .i18n("ProjectedVolumes.nav.settings")
                        .page(ProjectedVolumesSettingsPage.class)
                        .terms("projected volumes operations settings")
                        .build()
        );
    }

    @Override
    public void setup(GatewayContext gatewayContext) {
        this.context = gatewayContext;
        // Any exception here is logged and swallowed, so fields assigned after the failing step
        // stay null; later code checks operationStatus for null because of this.
        try {
            settings = new SettingsManager(context);
            settings.init();
            operationDb = new OperationDb(context);
            operationStatus = new OperationStatus(context);

            // Both bundles are registered under the "ProjectedVolumes" resource base; shutdown
            // removes each by the same name.
            BundleUtil.get().addBundle(
                    "ProjectedVolumesSettingsRecord",
                    getClass(),
                    "ProjectedVolumes"
            );
            BundleUtil.get().addBundle(
                    "ProjectedVolumes",
                    getClass(),
                    "ProjectedVolumes"
            );

            logger.info("Deep Fork Operations module initialized.");
        } catch (Exception e) {
            logger.error("Deep Fork Operations setup failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void startup(LicenseState licenseState) {
        try {
            // The license is checked before the engine is constructed, so an unlicensed gateway
            // never creates one and engine stays null.
            if (!checkLicense(licenseState)) {
                logger.warn("Deep Fork Operations is UNLICENSED or trial expired — engine will not start.");
                // Guarded because setup may have failed before operationStatus was assigned.
                if (operationStatus != null) {
                    operationStatus.writeRaw("LICENSE: operations engine stopped (trial expired or unlicensed). Contact your vendor to activate.");
                }
                return;
            }
            engine = new ProjectionEngine(context, operationDb, settings, operationStatus);
            engine.start();
        } catch (Exception e) {
            logger.error("Deep Fork Operations startup failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void shutdown() {
        try {
            // Bundles are removed first, then the engine is stopped and cleared.
            BundleUtil.get().removeBundle("ProjectedVolumes");
            BundleUtil.get().removeBundle("ProjectedVolumesSettingsRecord");
            stopEngine();
        } catch (Exception e) {
            logger.error("Deep Fork Operations shutdown failed: " + e.getMessage(), e);
        }
    }

    /**
     * Decides in order: a null state gives false, an expired trial gives false, Trial or Activated
     * mode gives true, and any other mode gives false. For example, an expired trial that still
     * reports Trial mode returns false, because expiry is tested first.
     */
    private boolean checkLicense(LicenseState licenseState) {
        if (licenseState == null) {
            logger.warn("Deep Fork Operations: null license state — treating as unlicensed.");
            moduleEnabled = false;
            return false;
        }

        // Tested before the mode so an expired trial is rejected even though its mode may still
        // read Trial.
        if (licenseState.isTrialExpired()) {
            logger.warn("Deep Fork Operations trial has expired. Module disabled.");
            moduleEnabled = false;
            return false;
        }

        LicenseMode mode = licenseState.getLicenseMode();
        if (mode == LicenseMode.Trial) {
            logger.warn("Deep Fork Operations running in TRIAL mode.");
            moduleEnabled = true;
            return true;
        } else if (mode == LicenseMode.Activated) {
            logger.info("Deep Fork Operations fully licensed.");
            moduleEnabled = true;
            return true;
        }

        logger.warn("Deep Fork Operations is UNLICENSED. Module disabled.");
        moduleEnabled = false;
        return false;
    }

    @Override
    public void notifyLicenseStateChanged(LicenseState licenseState) {
        try {
            logger.warn("Deep Fork Operations: license state changed — re-evaluating.");

            // On a now-invalid license the engine is stopped and cleared, leaving engine null so
            // that a later valid notification starts a fresh one.
            if (!checkLicense(licenseState)) {
                logger.warn("Deep Fork Operations: now INVALID — stopping engine.");
                stopEngine();
                if (operationStatus != null) {
                    operationStatus.writeRaw("LICENSE: operations engine stopped (trial expired or unlicensed). Contact your vendor to activate.");
                }
            } else {
                boolean running = engine != null;
                logger.warn("Deep Fork Operations: now VALID — engine running=" + running);
                // Repeated valid notifications do nothing while an engine exists, so only one
                // engine runs at a time.
                if (engine == null) {
                    logger.warn("Deep Fork Operations: starting engine (license recovered).");
                    // Built with the same shared objects as in startup, so a recovered engine uses
                    // the same settings, database and status writer.
                    engine = new ProjectionEngine(context, operationDb, settings, operationStatus);
                    engine.start();
                }
            }
        } catch (Exception e) {
            logger.error("Deep Fork Operations license-change handling failed: " + e.getMessage(), e);
        }
    }

    private void stopEngine() {
        if (engine != null) {
            // engine is cleared after stopping so callers treat it as not running; a second call
            // finds null and does nothing.
            engine.stop();
            engine = null;
        }
    }

    @Override
    public Optional<String> getMountPathAlias() {
        return Optional.of("projectedvolumes");
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        // Both route sets receive the same settings and operationDb instances created in setup, so
        // changes made over HTTP are seen by the engine.
        new SettingsRoutes(settings, operationDb, routes).mountRoutes();
        new OperationRoutes(settings, operationDb, operationStatus, routes).mountRoutes();
    }

    @Override
    public void configureFunctionFactory(ExpressionFunctionManager factory) {
        // The "Extended" category is added before the function is registered under that name, and
        // the superclass hook still runs afterwards.
        factory.getCategories().add("Extended");
        factory.addFunction("projectedEndOfDayVolume", "Extended", new ProjectedVolumeFunction());
        super.configureFunctionFactory(factory);
    }
}
