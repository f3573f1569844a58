/*
 * Stand-in of the gateway host: its start. Builds the context, loads the module's hook and does
 * the host's part (setup, expression functions, routes, then startup with the licence state, which
 * always refuses), and serves on 127.0.0.1, port from the system property gateway.port (default
 * 8088): the mounted routes under /data/{alias}/, the mounted resource folder under /res/{alias}/,
 * the page of each config tab at /web/config/{category}.{tab}, a tag's value at
 * /system/tag?path=... and a registered expression function at /system/expression/{name}?arg=...&arg=...
 * Its sign-in is HTTP Basic against the users of the properties file named by the system property
 * gateway.users (lines "name: password,role,..."; no users when unset): the routes need a
 * signed-in user, the config pages the Administrator role. Shuts the module down on exit.
 */
package com.garvozo.ignition.gateway;

import com.garvozo.ignition.common.expressions.ExpressionFunctionManager;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.examples.expression.gateway.GatewayHook;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.wicket.protocol.http.WicketFilter;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.json.JSONObject;

public final class GatewayStart {

    /** A servlet that answers each request through one handler. */
    @FunctionalInterface
    private interface Handler {
        void handle(HttpServletRequest req, HttpServletResponse res) throws Exception;
    }

    private GatewayStart() {
    }

    public static void main(String[] args) throws Exception {
        GatewayContext context = new GatewayContext();
        AbstractGatewayModuleHook hook = new GatewayHook();
        ExpressionFunctionManager functions = new ExpressionFunctionManager();
        RouteGroup routes = new RouteGroup();
        hook.setup(context);
        hook.configureFunctionFactory(functions);
        hook.mountRouteHandlers(routes);
        hook.startup(new LicenseState());
        String alias = hook.getMountPathAlias().orElseThrow();
        String folder = hook.getMountedResourceFolder().orElseThrow();

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(Integer.getInteger("gateway.port", 8088));
        server.addConnector(connector);
        ServletContextHandler web = new ServletContextHandler(ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
        web.setSecurityHandler(signIn());
        FilterHolder wicket = new FilterHolder(new WicketFilter(new IgnitionWebApp(context, hook.getConfigPanels())));
        wicket.setInitParameter(WicketFilter.FILTER_MAPPING_PARAM, "/web/*");
        wicket.setInitParameter("configuration", "deployment");
        web.addFilter(wicket, "/web/*", EnumSet.of(DispatcherType.REQUEST));
        add(web, "/data/" + alias + "/*", (req, res) -> {
            if (!routes.serve(req.getMethod(), req.getPathInfo(), new RequestContext(req), res)) {
                answer(res, 404, "No route: " + req.getMethod() + " " + req.getPathInfo());
            }
        });
        add(web, "/res/" + alias + "/*", (req, res) -> {
            String path = req.getPathInfo() == null || req.getPathInfo().equals("/") ? "/index.html" : req.getPathInfo();
            try (InputStream in = hook.getClass().getClassLoader().getResourceAsStream(folder + path)) {
                if (in == null) {
                    answer(res, 404, "Not found: " + path);
                    return;
                }
                res.setContentType(web.getMimeTypes().getMimeByExtension(path));
                in.transferTo(res.getOutputStream());
            }
        });
        add(web, "/system/tag", (req, res) -> {
            QualifiedValue qv = context.getTagManager().readAsync(
                    List.of(TagPathParser.parse(req.getParameter("path"))), SecurityContext.systemContext()).get().get(0);
            res.setContentType("application/json");
            res.getWriter().write(new JSONObject().put("value", Objects.requireNonNullElse(qv.getValue(), JSONObject.NULL))
                    .put("quality", qv.getQuality().toString()).toString());
        });
        add(web, "/system/expression/*", (req, res) -> {
            String[] values = Objects.requireNonNullElse(req.getParameterValues("arg"), new String[0]);
            answer(res, 200, String.valueOf(functions.call(req.getPathInfo().substring(1), (Object[]) values)));
        });
        server.setHandler(web);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            hook.shutdown();
            try {
                server.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        server.start();
        server.join();
    }

    /** HTTP Basic sign-in: any user for the data routes, the Administrator role for the config pages. */
    private static ConstraintSecurityHandler signIn() {
        HashLoginService users = new HashLoginService("gateway");
        String file = System.getProperty("gateway.users");
        if (file != null) {
            users.setConfig(file);
        } else {
            users.setUserStore(new UserStore());
        }
        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        security.setAuthenticator(new BasicAuthenticator());
        security.setLoginService(users);
        security.addConstraintMapping(signedIn("/data/*", Constraint.ANY_AUTH));
        security.addConstraintMapping(signedIn("/web/*", "Administrator"));
        return security;
    }

    private static ConstraintMapping signedIn(String pathSpec, String role) {
        Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, role);
        constraint.setAuthenticate(true);
        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec(pathSpec);
        mapping.setConstraint(constraint);
        return mapping;
    }

    /** Serves the path spec through handler; an exception answers 400 with its message. */
    private static void add(ServletContextHandler web, String pathSpec, Handler handler) {
        web.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                try {
                    handler.handle(req, res);
                } catch (Exception e) {
                    answer(res, 400, e.toString());
                }
            }
        }), pathSpec);
    }

    private static void answer(HttpServletResponse res, int status, String text) throws IOException {
        res.setStatus(status);
        res.setContentType("text/plain");
        res.getWriter().println(text);
    }
}
