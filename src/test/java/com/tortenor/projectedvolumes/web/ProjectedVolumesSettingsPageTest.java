/*
 * Renders the module's settings config page with Wicket's tester and saves its form, on a gateway
 * context whose data folder is a temporary directory. The hook is set up first and its config
 * panels are mounted in the web app. The test submits the form and then reads the values back
 * through a fresh SettingsManager. A second submit with no fields set checks that the page posts
 * back the stored table name instead of blanking it.
 */
package com.tortenor.projectedvolumes.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.examples.expression.gateway.GatewayHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.tortenor.projectedvolumes.records.SettingsManager;

import java.nio.file.Path;

import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectedVolumesSettingsPageTest {

    @Test
    void showsLabelledFieldsWithDatasourceDropdownAndSavesThem(@TempDir Path dir) {
        // The property is set before the context and hook that may read it are built, so anything
        // they store under the data folder lands in the temporary directory.
        System.setProperty("gateway.dataDir", dir.toString());
        GatewayContext context = new GatewayContext();
        GatewayHook hook = new GatewayHook();
        hook.setup(context);
        WicketTester tester = new WicketTester(new IgnitionWebApp(context, hook.getConfigPanels()));
        try {
            tester.executeUrl("config/projectedvolumes.settings");
            // assertContains matches a regular expression, hence the escaped brackets; the page
            // script must list exactly the one datasource "local".
            tester.assertContains("var options = \\[\"local\"\\];");
            tester.assertContains("class=\"trow-title\"[^>]*>Datasource Name<");
            tester.assertContains("<h2[^>]*>Projected Volumes Settings</h2>");
            FormTester form = tester.newFormTester("configPanel:form");
            // The component path picks the second entry (index 1) of the categories repeater and
            // the named field's value input.
            form.setValue("categories:1:fields:DatasourceName:value", "local");
            form.setValue("categories:1:fields:TableName:value", "ops");
            form.submit();
            // A new manager on the same context reads the values, so the save must have reached
            // the context's settings and not only the form model.
            SettingsManager settings = new SettingsManager(context);
            assertEquals("local", settings.getDatasourceName());
            assertEquals("ops", settings.getTableName());

            // No values are set, so the form posts what the page rendered, which must still be
            // "ops".
            tester.newFormTester("configPanel:form").submit();
            tester.assertContains("value=\"ops\"");
            assertEquals("ops", settings.getTableName());
        } finally {
            // Runs even when an assertion fails, so the tester and the hook are always released.
            tester.destroy();
            hook.shutdown();
        }
    }
}
