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
}
