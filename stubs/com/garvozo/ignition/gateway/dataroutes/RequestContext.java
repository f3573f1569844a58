/* Stand-in of the gateway host: the request that a route handles. */
package com.garvozo.ignition.gateway.dataroutes;

import java.io.IOException;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class RequestContext {

    private final HttpServletRequest request;

    public RequestContext(HttpServletRequest request) {
        this.request = request;
    }

    /** The servlet request, with the signed-in user and roles. */
    public HttpServletRequest getRequest() {
        return request;
    }

    /** The raw request body. */
    public String readBody() throws IOException {
        return request.getReader().lines().collect(Collectors.joining("\n"));
    }
}
