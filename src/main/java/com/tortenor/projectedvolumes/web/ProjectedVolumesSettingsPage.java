/*
 * Gateway config page that edits the single settings record through RecordEditForm, loading the
 * row with SettingsManager.ROW_ID. When the page head is rendered, it collects the names of the
 * gateway's datasources and injects a script. That script swaps the datasource text field for a
 * dropdown of those names while keeping the original input as a hidden field, so the form still
 * submits the chosen value.
 */
package com.tortenor.projectedvolumes.web;

import com.tortenor.projectedvolumes.records.ProjectedVolumesSettingsRecord;
import com.tortenor.projectedvolumes.records.SettingsManager;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.StringHeaderItem;

import simpleorm.dataset.SRecordInstance;

/**
 * Config page: Projected Volumes → Settings.
 */
public class ProjectedVolumesSettingsPage extends RecordEditForm {

    /**
     * findRecord is static because it runs inside the super call, before the instance exists. The
     * form expects the row that SettingsManager.ensureRow creates, so that row must already be in
     * place.
     */
    public ProjectedVolumesSettingsPage(IConfigPage configPage) {
        super(configPage, null,
                new LenientResourceModel("ProjectedVolumesSettingsRecord.Noun"),
                new SRecordInstance[]{findRecord()});
    }

    private static ProjectedVolumesSettingsRecord findRecord() {
        // Application.get only works on a thread that Wicket has bound to the application, such as
        // a page request.
        IgnitionWebApp app = (IgnitionWebApp) Application.get();
        GatewayContext context = app.getContext();
        return context.getPersistenceInterface().find(
                ProjectedVolumesSettingsRecord.META, SettingsManager.ROW_ID);
    }

    /**
     * Any failure is swallowed and the names collected so far are returned, possibly none. In that
     * case the dropdown offers only the blank option.
     */
    private List<String> getDatasourceNames() {
        List<String> names = new ArrayList<>();
        try {
            IgnitionWebApp app = (IgnitionWebApp) Application.get();
            GatewayContext ctx = app.getContext();
            for (Datasource ds : ctx.getDatasourceManager().getDatasources()) {
                names.add(ds.getName());
            }
        } catch (Exception ignored) {}
        return names;
    }

    @Override
    public void renderHead(IHeaderResponse response) {
        super.renderHead(response);

        // Render datasource names as a JS array
        List<String> dsNames = getDatasourceNames();
        StringBuilder jsList = new StringBuilder("[");
        for (int i = 0; i < dsNames.size(); i++) {
            if (i > 0) jsList.append(",");
            jsList.append("\"").append(dsNames.get(i).replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("<", "\\u003c")).append("\"");
        }
        jsList.append("]");

        // Replace the datasource text input with a dropdown of known connections
        String inject =
            "<script>" +
            "window.addEventListener('DOMContentLoaded', function() {" +
            "  var options = " + jsList + ";" +
            "  var inputs = document.querySelectorAll('input[type=text]');" +
            "  inputs.forEach(function(inp) {" +
            "    if (inp.name && inp.name.toLowerCase().indexOf('datasourcename') !== -1) {" +
            "      replaceWithDropdown(inp);" +
            "    }" +
            "  });" +
            "  document.querySelectorAll('tr').forEach(function(tr) {" +
            "    var label = tr.querySelector('td.trow-title');" +
            "    if (label && label.textContent.trim().toLowerCase().indexOf('datasource') !== -1) {" +
            "      var inp = tr.querySelector('input[type=text]');" +
            "      if (inp) replaceWithDropdown(inp);" +
            "    }" +
            "  });" +
            "  function replaceWithDropdown(inp) {" +
            "    if (inp.getAttribute('data-dfa-done')) return;" +
            "    inp.setAttribute('data-dfa-done','1');" +
            "    var currentVal = inp.value || '';" +
            "    var sel = document.createElement('select');" +
            "    sel.style.cssText = 'padding:4px 8px; border-radius:4px; min-width:200px;';" +
            "    var blank = document.createElement('option');" +
            "    blank.value = ''; blank.textContent = '-- Select a connection --';" +
            "    sel.appendChild(blank);" +
            "    options.forEach(function(o) {" +
            "      var opt = document.createElement('option');" +
            "      opt.value = o; opt.textContent = o;" +
            "      if (o === currentVal) opt.selected = true;" +
            "      sel.appendChild(opt);" +
            "    });" +
            "    inp.type = 'hidden';" +
            "    sel.addEventListener('change', function() { inp.value = sel.value; });" +
            "    inp.value = sel.value || currentVal;" +
            "    inp.parentNode.insertBefore(sel, inp);" +
            "  }" +
            "});" +
            "</script>";

        // The script finds the field in two passes: inputs whose name contains datasourcename, and
        // rows whose title cell mentions datasource. The data-dfa-done marker stops an input that
        // matches both passes from being replaced twice. If the saved value is not among the
        // options, the blank option is selected and inp.value = sel.value || currentVal keeps the
        // old value until the user picks another.
        response.render(StringHeaderItem.forString(inject));
    }

    /**
     * Places the page under the projectedvolumes menu entry with the settings key.
     */
    public Pair<String, String> getMenuLocation() {
        return Pair.of("projectedvolumes", "settings");
    }
}
