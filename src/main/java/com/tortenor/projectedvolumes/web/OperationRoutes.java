/*
 * JSON endpoints that list, add, edit and delete operations, plus a status endpoint; every route
 * is gated by SettingsRoutes.isAdministrator. Each data route first calls requireDb to get the
 * datasource and table from SettingsManager and stops with success false when either is blank.
 * list and add call ensureTable before touching rows, while edit and delete go straight to
 * OperationDb. Operations pass through fromJson on the way in and toJson on the way out:
 * parameters are stored as a JSON string and returned as an object. Failures from the db calls are
 * caught and reported in the reply body.
 */
package com.tortenor.projectedvolumes.web;

import com.tortenor.projectedvolumes.db.OperationDb;
import com.tortenor.projectedvolumes.engine.OperationStatus;
import com.tortenor.projectedvolumes.model.Operation;
import com.tortenor.projectedvolumes.model.OperationalType;
import com.tortenor.projectedvolumes.records.SettingsManager;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP routes for the Operations tab, for signed-in administrators only.
 */
public class OperationRoutes {

    private final RouteGroup routes;
    private final SettingsManager settings;
    private final OperationDb db;
    /**
     * May be null; statusRoute then returns an empty statuses array.
     */
    private final OperationStatus status;

    public OperationRoutes(SettingsManager settings, OperationDb db, OperationStatus status, RouteGroup routes) {
        this.settings = settings;
        this.db = db;
        this.status = status;
        this.routes = routes;
    }

    /**
     * All routes share the same admin restriction and JSON type. /operations is split by method:
     * GET lists and POST adds. Edit and delete use POST on their own paths and take the id from
     * the body.
     */
    public void mountRoutes() {
        routes.newRoute("/operations")
                .method(HttpMethod.GET)
                .handler(this::list)
                .type("application/json")
                .restrict(SettingsRoutes::isAdministrator)
                .mount();

        routes.newRoute("/operations")
                .method(HttpMethod.POST)
                .handler(this::add)
                .type("application/json")
                .restrict(SettingsRoutes::isAdministrator)
                .mount();

        routes.newRoute("/operations/edit")
                .method(HttpMethod.POST)
                .handler(this::edit)
                .type("application/json")
                .restrict(SettingsRoutes::isAdministrator)
                .mount();

        routes.newRoute("/operations/delete")
                .method(HttpMethod.POST)
                .handler(this::delete)
                .type("application/json")
                .restrict(SettingsRoutes::isAdministrator)
                .mount();

        routes.newRoute("/operations/status")
                .method(HttpMethod.GET)
                .handler(this::statusRoute)
                .type("application/json")
                .restrict(SettingsRoutes::isAdministrator)
                .mount();

    }

    /**
     * Returns {datasource, table} or null. On null it has already written success false and a
     * message into out, so callers just return out. A value counts as blank when it is null or
     * only whitespace. The values returned are not trimmed.
     */
    private String[] requireDb(JSONObject out) throws JSONException {
        String ds = settings.getDatasourceName();
        String table = settings.getTableName();
        if (ds == null || ds.trim().isEmpty() || table == null || table.trim().isEmpty()) {
            out.put("success", false);
            out.put("message", "Database is not configured. Set a datasource and table in the gateway config page.");
            return null;
        }
        return new String[]{ds, table};
    }

    // -------------------------------------------------------------------------
    // Routes
    // -------------------------------------------------------------------------

    public Object list(RequestContext req, HttpServletResponse res) throws Exception {
        // Even when unconfigured or failing, the reply always carries an operations array (empty
        // in those cases), so a client can read it without checks. A db failure adds an error key
        // holding the exception message instead of a success flag.
        JSONObject out = new JSONObject();
        String[] cfg = requireDb(out);
        if (cfg == null) {
            out.put("operations", new JSONArray());
            return out;
        }
        try {
            db.ensureTable(cfg[0], cfg[1]);
            List<Operation> ops = db.list(cfg[0], cfg[1]);
            JSONArray arr = new JSONArray();
            for (Operation op : ops) {
                arr.put(toJson(op));
            }
            out.put("operations", arr);
        } catch (Exception e) {
            out.put("operations", new JSONArray());
            out.put("error", e.getMessage());
        }
        return out;
    }

    /**
     * Needs no configured database. It turns the OperationStatus snapshot into one object per
     * operation id, carrying that entry's error and since values.
     */
    public Object statusRoute(RequestContext req, HttpServletResponse res) throws Exception {
        JSONObject out = new JSONObject();
        JSONArray arr = new JSONArray();
        if (status != null) {
            for (Map.Entry<Long, OperationStatus.Entry> e : status.snapshot().entrySet()) {
                JSONObject o = new JSONObject();
                o.put("id", e.getKey());
                o.put("error", e.getValue().getError());
                o.put("since", e.getValue().getSince());
                arr.put(o);
            }
        }
        out.put("statuses", arr);
        return out;
    }

    /**
     * The body is parsed before the try, so an unparsable body throws out of the handler instead
     * of producing a message. ensureTable runs before insert so the first add works against a
     * fresh table. The reply's id is op.id read after insert; it starts at 0 from Operation's
     * default.
     */
    public Object add(RequestContext req, HttpServletResponse res) throws Exception {
        JSONObject in = new JSONObject(req.readBody());
        JSONObject out = new JSONObject();
        String[] cfg = requireDb(out);
        if (cfg == null) {
            return out;
        }
        try {
            db.ensureTable(cfg[0], cfg[1]);
            Operation op = fromJson(in);
            db.insert(cfg[0], cfg[1], op);
            out.put("success", true);
            out.put("message", "Operation added.");
            out.put("id", op.id);
        } catch (Exception e) {
            out.put("success", false);
            out.put("message", "Add failed: " + e.getMessage());
        }
        return out;
    }

    /**
     * Unlike add, edit does not call ensureTable. fromJson ignores id, so id is set separately,
     * and a non-numeric id makes getLong throw inside the try, which is reported as Update failed.
     * Every other field is rebuilt from the body with fromJson's defaults, so an omitted field is
     * reset rather than kept: a body without enabled saves the operation as enabled.
     */
    public Object edit(RequestContext req, HttpServletResponse res) throws Exception {
        JSONObject in = new JSONObject(req.readBody());
        JSONObject out = new JSONObject();
        String[] cfg = requireDb(out);
        if (cfg == null) {
            return out;
        }
        if (!in.has("id")) {
            out.put("success", false);
            out.put("message", "id is required.");
            return out;
        }
        try {
            Operation op = fromJson(in);
            op.id = in.getLong("id");
            db.update(cfg[0], cfg[1], op);
            out.put("success", true);
            out.put("message", "Operation updated.");
        } catch (Exception e) {
            out.put("success", false);
            out.put("message", "Update failed: " + e.getMessage());
        }
        return out;
    }

    /**
     * Only the id is read from the body. A non-numeric id makes getLong throw inside the try,
     * which is reported as Delete failed.
     */
    public Object delete(RequestContext req, HttpServletResponse res) throws Exception {
        JSONObject in = new JSONObject(req.readBody());
        JSONObject out = new JSONObject();
        String[] cfg = requireDb(out);
        if (cfg == null) {
            return out;
        }
        if (!in.has("id")) {
            out.put("success", false);
            out.put("message", "id is required.");
            return out;
        }
        try {
            db.delete(cfg[0], cfg[1], in.getLong("id"));
            out.put("success", true);
            out.put("message", "Operation deleted.");
        } catch (Exception e) {
            out.put("success", false);
            out.put("message", "Delete failed: " + e.getMessage());
        }
        return out;
    }

    // -------------------------------------------------------------------------
    // Serialization helpers
    // -------------------------------------------------------------------------

    private JSONObject toJson(Operation op) throws JSONException {
        // Null parameter text is treated as {}. The top-level name is copied out of the parsed
        // parameters, or "" when absent: parameters {"name":"A"} give name A, and parameters that
        // fail to parse give "".
        JSONObject o = new JSONObject();
        o.put("id", op.id);
        o.put("operationalType", op.operationalType.name());
        // Send parameters as an object; unparsable text becomes an empty object
        JSONObject params;
        try {
            params = new JSONObject(op.parameters == null ? "{}" : op.parameters);
        } catch (Exception e) {
            params = new JSONObject();
        }
        o.put("parameters", params);
        o.put("name", params.optString("name", ""));
        o.put("subscribeToTag", op.subscribeToTag);
        o.put("intervalMinutes", op.intervalMinutes);
        o.put("enabled", op.enabled);
        o.put("writeSentinelOnBad", op.writeSentinelOnBad);
        return o;
    }

    /**
     * Builds a fresh Operation whose id stays 0. A missing or unknown operationalType falls back
     * to PROJECTED_EOD; for example, lowercase "average" fails valueOf. Parameters that are absent
     * or not a JSON object become "{}". The remaining fields default to subscribeToTag false,
     * intervalMinutes 1, enabled true and writeSentinelOnBad true.
     */
    private Operation fromJson(JSONObject in) {
        Operation op = new Operation();
        try {
            op.operationalType = OperationalType.valueOf(in.optString("operationalType", "PROJECTED_EOD"));
        } catch (Exception e) {
            op.operationalType = OperationalType.PROJECTED_EOD;
        }
        JSONObject params = in.optJSONObject("parameters");
        // Store the parameters object as a JSON string
        op.parameters = (params != null) ? params.toString() : "{}";
        op.subscribeToTag = in.optBoolean("subscribeToTag", false);
        op.intervalMinutes = in.optInt("intervalMinutes", 1);
        op.enabled = in.optBoolean("enabled", true);
        op.writeSentinelOnBad = in.optBoolean("writeSentinelOnBad", true);
        return op;
    }
}
