/* Stand-in of the gateway host: the config page's form over stored records. */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.markup.html.panel.Panel;

import simpleorm.dataset.SRecordInstance;

public class RecordEditForm extends Panel {

    public RecordEditForm(IConfigPage configPage, Object parent, LenientResourceModel title, SRecordInstance[] records) {
        super("configPanel", title);
    }
}
