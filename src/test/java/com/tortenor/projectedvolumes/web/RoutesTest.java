/*
 * Mounts the settings and operation routes on one RouteGroup and calls them in-process. The call
 * method builds proxy servlet objects, passes them to RouteGroup.serve and parses what the route
 * printed as JSON. Operation routes answer only once settings are saved, so those tests save
 * local/ops first. Each test gets a fresh temporary data folder.
 */
package com.tortenor.projectedvolumes.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.tortenor.projectedvolumes.db.OperationDb;
import com.tortenor.projectedvolumes.engine.OperationStatus;
import com.tortenor.projectedvolumes.records.SettingsManager;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings and operation routes, mounted as the hook mounts them. */
class RoutesTest {

    /**
     * JUnit builds a new instance for each test method, so each test has its own context, status
     * and route group.
     */
    private final GatewayContext context = new GatewayContext();
    private final OperationStatus status = new OperationStatus(context);
    private final RouteGroup routes = new RouteGroup();

    @BeforeEach
    void mount(@TempDir Path dir) {
        // Set before the SettingsManager and OperationDb are built on the context, as in the page
        // test.
        System.setProperty("gateway.dataDir", dir.toString());
        SettingsManager settings = new SettingsManager(context);
        settings.init();
        OperationDb db = new OperationDb(context);
        // Both route sets share the same settings, db and group, so a save through /settings is
        // what /operations then sees.
        new SettingsRoutes(settings, db, routes).mountRoutes();
        new OperationRoutes(settings, db, status, routes).mountRoutes();
    }

    @Test
    void settingsAreSavedOnlyWithSafeNamesAndCreateTheTable() throws Exception {
        assertEquals(new JSONArray("[\"local\"]").toString(), call("GET", "/datasources", "").getJSONArray("datasources").toString());
        // A datasource of one space counts as missing, as does an empty table name.
        assertEquals("Datasource and table name are required.", save(" ", "ops"));
        assertEquals("Datasource and table name are required.", save("local", ""));
        // Anything beyond letters, digits and underscores is refused, for example "ops; drop".
        assertEquals("Table name may only contain letters, numbers, and underscores.", save("local", "ops; drop"));
        // Covers lower-case historian and alarm names and one upper-case name.
        for (String table : new String[]{"sqlth_1_data", "SQLT_CORE", "sqltags", "sqlalarm_event"}) {
            assertEquals("Table name may not target a tag historian, tag-config, or alarm table.", save("local", table));
        }
        // After every refusal the stored table name is still empty, so a refused save stores
        // nothing.
        assertEquals("", call("GET", "/settings", "").getString("tableName"));
        // With an unknown datasource the settings are still stored, and the message carries the
        // failure after this prefix.
        assertTrue(save("nowhere", "ops").startsWith("Settings saved, but table creation failed: "));

        assertEquals("Settings saved.", save("local", "ops"));
        JSONObject saved = call("GET", "/settings", "");
        assertEquals("local", saved.getString("datasourceName"));
        assertEquals("ops", saved.getString("tableName"));
        // Listing local/ops gives an empty list, which shows that the successful save created the
        // table.
        assertTrue(new OperationDb(context).list("local", "ops").isEmpty());
    }

    @Test
    void operationsNeedSettingsAndAnIdAndShowTheirStatus() throws Exception {
        // The GET and POST operation routes both give this message until a datasource and table
        // are saved.
        String notConfigured = "Database is not configured. Set a datasource and table in the gateway config page.";
        assertEquals(notConfigured, call("GET", "/operations", "").getString("message"));
        assertEquals(notConfigured, call("POST", "/operations", "{}").getString("message"));
        save("local", "ops");

        long id = call("POST", "/operations", "{\"operationalType\":\"SUM\",\"parameters\":{\"name\":\"Total\"},\"intervalMinutes\":5}").getLong("id");
        assertEquals("id is required.", call("POST", "/operations/edit", "{}").getString("message"));
        // This edit body has no intervalMinutes.
        assertEquals("Operation updated.", call("POST", "/operations/edit", "{\"id\":" + id
                + ",\"operationalType\":\"AVERAGE\",\"parameters\":{\"name\":\"Mean\"},\"writeSentinelOnBad\":false}").getString("message"));
        JSONObject op = call("GET", "/operations", "").getJSONArray("operations").getJSONObject(0);
        assertEquals("AVERAGE", op.getString("operationalType"));
        // The listed name comes from the name inside the parameters object.
        assertEquals("Mean", op.getString("name"));
        // The listed interval is 1, not the 5 given at creation, after an edit that left the
        // interval out.
        assertEquals(1, op.getInt("intervalMinutes"));
        assertEquals(false, op.getBoolean("writeSentinelOnBad"));

        status.report(id, "Mean", "1 of 2 input tag(s) bad quality");
        JSONObject entry = call("GET", "/operations/status", "").getJSONArray("statuses").getJSONObject(0);
        assertEquals(id, entry.getLong("id"));
        assertEquals("1 of 2 input tag(s) bad quality", entry.getString("error"));
        // The since value is compared with the status snapshot, not with the clock, so timing
        // cannot make the test fail.
        assertEquals(status.snapshot().get(id).getSince(), entry.getLong("since"));

        assertEquals("id is required.", call("POST", "/operations/delete", "{}").getString("message"));
        assertEquals("Operation deleted.", call("POST", "/operations/delete", "{\"id\":" + id + "}").getString("message"));
        assertTrue(call("GET", "/operations", "").getJSONArray("operations").isEmpty());
    }

    @Test
    void settingsChangesAndOperationsAreRefusedToAUserWithoutTheAdministratorRole() throws Exception {
        // GET /settings and GET /datasources are not in this list.
        for (String route : new String[]{"POST /settings", "GET /operations", "POST /operations",
                "POST /operations/edit", "POST /operations/delete", "GET /operations/status"}) {
            String[] methodAndPath = route.split(" ");
            // The response is null, so a refused route must answer false before it touches the
            // response. The body carries an id, so the refusal cannot come from a missing id. The
            // route text is the assertion message.
            assertFalse(routes.serve(methodAndPath[0], methodAndPath[1], request("{\"id\":1}", false), null), route);
        }
    }

    private String save(String datasource, String table) throws Exception {
        return call("POST", "/settings", new JSONObject().put("datasourceName", datasource).put("tableName", table).toString())
                .getString("message");
    }

    /**
     * Asserts that serve returned true, meaning a route matched and let the administrator through.
     */
    private JSONObject call(String method, String path, String body) throws Exception {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        // The proxy answers only getWriter and gives null for every other method. A route may call
        // void methods such as setStatus, but a method with a primitive result would throw.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, m, args) -> m.getName().equals("getWriter") ? writer : null);
        assertTrue(routes.serve(method, path, request(body, true), response));
        // Flushed so that everything the route printed is in out before it is parsed.
        writer.flush();
        return new JSONObject(out.toString());
    }

    /** A request with the body, of a signed-in user with or without the Administrator role. */
    private RequestContext request(String body, boolean administrator) {
        // Every method other than getReader and isUserInRole returns null.
        return new RequestContext((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, m, args) -> switch (m.getName()) {
                    case "getReader" -> new BufferedReader(new StringReader(body));
                    // Only the Administrator role is granted, and only when administrator is true.
                    case "isUserInRole" -> administrator && "Administrator".equals(args[0]);
                    default -> null;
                }));
    }
}
