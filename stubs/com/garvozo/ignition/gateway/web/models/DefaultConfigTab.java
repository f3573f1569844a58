/* Stand-in of the gateway host: a tab of the config pages showing one page. */
package com.garvozo.ignition.gateway.web.models;

public class DefaultConfigTab implements IConfigTab {

    public static class Builder {
        private final DefaultConfigTab tab = new DefaultConfigTab();

        public Builder category(ConfigCategory category) {
            tab.category = category;
            return this;
        }

        public Builder name(String name) {
            tab.name = name;
            return this;
        }

        public Builder i18n(String titleKey) {
            tab.titleKey = titleKey;
            return this;
        }

        public Builder page(Class<?> page) {
            tab.page = page;
            return this;
        }

        public Builder terms(String terms) {
            tab.terms = terms;
            return this;
        }

        public DefaultConfigTab build() {
            return tab;
        }
    }

    private ConfigCategory category;
    private String name;
    private String titleKey;
    private Class<?> page;
    private String terms;

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getPath() {
        return category.name + "." + name;
    }

    @Override
    public String getTitleKey() {
        return titleKey;
    }

    @Override
    public Class<?> getPage() {
        return page;
    }
}
