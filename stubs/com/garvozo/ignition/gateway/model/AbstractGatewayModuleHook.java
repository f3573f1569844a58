/* Stand-in of the gateway host: the base of a module's hook, which the gateway loads and calls. */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.expressions.ExpressionFunctionManager;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.IConfigTab;

import java.util.List;
import java.util.Optional;

public abstract class AbstractGatewayModuleHook {

    public abstract void setup(GatewayContext context);

    public abstract void startup(LicenseState licenseState);

    public abstract void shutdown();

    public List<ConfigCategory> getConfigCategories() {
        return List.of();
    }

    public List<? extends IConfigTab> getConfigPanels() {
        return List.of();
    }

    public void notifyLicenseStateChanged(LicenseState licenseState) {
    }

    public Optional<String> getMountPathAlias() {
        return Optional.empty();
    }

    public Optional<String> getMountedResourceFolder() {
        return Optional.empty();
    }

    public void mountRouteHandlers(RouteGroup routes) {
    }

    public void configureFunctionFactory(ExpressionFunctionManager factory) {
    }
}
