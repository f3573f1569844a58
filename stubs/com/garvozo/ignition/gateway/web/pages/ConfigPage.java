/* Stand-in of the gateway host: the page that hosts a config tab, named by the page parameter "tab". */
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.request.http.flow.AbortWithHttpErrorCodeException;
import org.apache.wicket.request.mapper.parameter.PageParameters;

public class ConfigPage extends WebPage implements IConfigPage {

    public ConfigPage(PageParameters parameters) throws ReflectiveOperationException {
        super(parameters);
        IConfigTab tab = ((IgnitionWebApp) getApplication()).findTab(parameters.get("tab").toString(""));
        if (tab == null) {
            throw new AbortWithHttpErrorCodeException(404, "No such config tab");
        }
        add(new Label("title", new LenientResourceModel(tab.getTitleKey())));
        add((Component) tab.getPage().getConstructor(IConfigPage.class).newInstance(this));
    }
}
