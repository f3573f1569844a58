/* Stand-in of the gateway host: the routes that a module mounts, keyed by method and path. */
package com.garvozo.ignition.gateway.dataroutes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletResponse;

public class RouteGroup {

    @FunctionalInterface
    public interface RouteHandler {
        Object handle(RequestContext request, HttpServletResponse response) throws Exception;
    }

    public class RouteBuilder {
        private final String path;
        private HttpMethod method = HttpMethod.GET;
        private RouteHandler handler;
        private String type;
        private Predicate<RequestContext> restriction = req -> true;

        private RouteBuilder(String path) {
            this.path = path;
        }

        public RouteBuilder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public RouteBuilder handler(RouteHandler handler) {
            this.handler = handler;
            return this;
        }

        public RouteBuilder type(String type) {
            this.type = type;
            return this;
        }

        public RouteBuilder restrict(Predicate<RequestContext> restriction) {
            this.restriction = restriction;
            return this;
        }

        public void mount() {
            routes.put(method + " " + path, this);
        }
    }

    private final Map<String, RouteBuilder> routes = new ConcurrentHashMap<>();

    public RouteBuilder newRoute(String path) {
        return new RouteBuilder(path);
    }

    /**
     * Runs the route mounted for method and path and writes its result as the body, with the
     * route's content type; false when no route is mounted there or its restriction refuses.
     */
    public boolean serve(String method, String path, RequestContext request, HttpServletResponse response) throws Exception {
        RouteBuilder route = routes.get(method + " " + path);
        if (route == null || !route.restriction.test(request)) {
            return false;
        }
        Object result = route.handler.handle(request, response);
        if (route.type != null) {
            response.setContentType(route.type);
        }
        if (result != null) {
            response.getWriter().write(result.toString());
        }
        return true;
    }
}
