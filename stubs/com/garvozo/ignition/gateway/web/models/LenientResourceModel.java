/* Stand-in of the gateway host: the text of a bundle key, or the key when no bundle holds it. */
package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.common.BundleUtil;

import org.apache.wicket.model.IModel;

public class LenientResourceModel implements IModel<String> {

    private final String key;

    public LenientResourceModel(String key) {
        this.key = key;
    }

    @Override
    public String getObject() {
        String text = BundleUtil.get().getString(key);
        return text == null ? key : text;
    }
}
