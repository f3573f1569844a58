/* Stand-in of the gateway host: the text of a bundle key. */
package com.garvozo.ignition.gateway.web.models;

import org.apache.wicket.model.IModel;

public class LenientResourceModel implements IModel<String> {

    private final String key;

    public LenientResourceModel(String key) {
        this.key = key;
    }

    @Override
    public String getObject() {
        return key;
    }
}
