/*
 * JSON routes that read and write the module settings through SettingsManager and list datasource
 * names from OperationDb. The two GET routes accept every request, while saving requires the
 * Administrator role. OperationRoutes reuses the same role check. saveSettings validates the table
 * name, persists both values, and then asks OperationDb to create the table, reporting table
 * creation failure separately from the save.
 */
package com.tortenor.projectedvolumes.web;

import com.tortenor.projectedvolumes.db.OperationDb;
import com.tortenor.projectedvolumes.records.SettingsManager;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP routes for the module settings.
 *
 * GET  /settings    → { datasourceName, tableName }
 * POST /settings    → { success, message } (administrators only)
 * GET  /datasources → { datasources: [...] }
 */
public class SettingsRoutes {

    private final RouteGroup routes;
    private final SettingsManager settings;
    private final OperationDb db;

    public SettingsRoutes(SettingsManager settings, OperationDb db, RouteGroup routes) {
        this.settings = settings;
        this.db = db;
        this.routes = routes;
    }

    /**
     * restrict(req -> true) lets any request through, so the GET routes answer without a role
     * check.
     */
    public void mountRoutes() {
        routes.newRoute("/settings")
                .method(HttpMethod.GET)
                .handler(this::getSettings)
                .type("application/json")
                .restrict(req -> true)
                .mount();

        routes.newRoute("/settings")
                .method(HttpMethod.POST)
                .handler(this::saveSettings)
                .type("application/json")
                .restrict(SettingsRoutes::isAdministrator)
                .mount();

        routes.newRoute("/datasources")
                .method(HttpMethod.GET)
                .handler(this::getDatasources)
                .type("application/json")
                .restrict(req -> true)
                .mount();
    }

    /**
     * Reading goes through ensureRow, so the first GET on a fresh install also creates the empty
     * settings row.
     */
    public Object getSettings(RequestContext req, HttpServletResponse res) throws Exception {
        JSONObject out = new JSONObject();
        out.put("datasourceName", nz(settings.getDatasourceName()));
        out.put("tableName", nz(settings.getTableName()));
        return out;
    }

    public Object getDatasources(RequestContext req, HttpServletResponse res) throws Exception {
        JSONArray arr = new JSONArray();
        for (String name : db.listDatasources()) {
            arr.put(name);
        }
        JSONObject out = new JSONObject();
        out.put("datasources", arr);
        return out;
    }

    /**
     * Both values are trimmed before validation and storage. The table must match [A-Za-z0-9_]+,
     * so my-table is rejected. The prefix check is case-insensitive: SQLTH_1_DATA lowercases to
     * sqlth_1_data and is refused. Settings are saved before ensureTable, so a table creation
     * failure still leaves the new values stored, which is what its message says.
     */
    public Object saveSettings(RequestContext req, HttpServletResponse res) throws Exception {
        JSONObject in = new JSONObject(req.readBody());
        JSONObject out = new JSONObject();
        String ds = in.optString("datasourceName", "").trim();
        String table = in.optString("tableName", "").trim();
        if (ds.isEmpty() || table.isEmpty()) {
            out.put("success", false);
            out.put("message", "Datasource and table name are required.");
            return out;
        }
        if (!table.matches("[A-Za-z0-9_]+")) {
            out.put("success", false);
            out.put("message", "Table name may only contain letters, numbers, and underscores.");
            return out;
        }
        // Block well-known system tables
        String tlower = table.toLowerCase();
        if (tlower.startsWith("sqlth") || tlower.startsWith("sqlt_") || tlower.equals("sqltags")
                || tlower.startsWith("sqla")) {
            out.put("success", false);
            out.put("message", "Table name may not target a tag historian, tag-config, or alarm table.");
            return out;
        }
        settings.save(ds, table);
        try {
            db.ensureTable(ds, table);
        } catch (Exception e) {
            out.put("success", false);
            out.put("message", "Settings saved, but table creation failed: " + e.getMessage());
            return out;
        }
        out.put("success", true);
        out.put("message", "Settings saved.");
        return out;
    }

    /** True for a request of a signed-in user with the gateway's Administrator role. */
    static boolean isAdministrator(RequestContext req) {
        return req.getRequest().isUserInRole("Administrator");
    }

    /**
     * Keeps null out of the JSON so clients always get a string.
     */
    private String nz(String s) {
        return s == null ? "" : s;
    }
}
