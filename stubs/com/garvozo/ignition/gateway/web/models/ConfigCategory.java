/* Stand-in of the gateway host: a category of the config pages. */
package com.garvozo.ignition.gateway.web.models;

public class ConfigCategory {

    final String name;
    private final String titleKey;
    private final int order;

    public ConfigCategory(String name, String titleKey, int order) {
        this.name = name;
        this.titleKey = titleKey;
        this.order = order;
    }
}
