/* Stand-in of the gateway host: the gateway's web application, showing the page of each config tab at config/{category}.{tab}. */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.pages.ConfigPage;

import java.util.List;

import org.apache.wicket.Page;
import org.apache.wicket.protocol.http.WebApplication;

public class IgnitionWebApp extends WebApplication {

    private final GatewayContext context;
    private final List<? extends IConfigTab> tabs;

    public IgnitionWebApp(GatewayContext context, List<? extends IConfigTab> tabs) {
        this.context = context;
        this.tabs = tabs;
    }

    public GatewayContext getContext() {
        return context;
    }

    /** The tab shown at config/{path}, or null when there is none. */
    public IConfigTab findTab(String path) {
        return tabs.stream().filter(tab -> tab.getPath().equals(path)).findFirst().orElse(null);
    }

    @Override
    public Class<? extends Page> getHomePage() {
        return ConfigPage.class;
    }

    @Override
    protected void init() {
        super.init();
        getCspSettings().blocking().disabled();
        mountPage("config/${tab}", ConfigPage.class);
    }
}
