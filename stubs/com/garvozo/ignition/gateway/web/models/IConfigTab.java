/* Stand-in of the gateway host: a tab of the config pages. */
package com.garvozo.ignition.gateway.web.models;

public interface IConfigTab {

    /** "{category}.{tab}", where the tab's page is shown. */
    String getPath();

    String getTitleKey();

    /** The panel shown, built with the hosting IConfigPage. */
    Class<?> getPage();
}
