/* Stand-in of the gateway host: the request that a route handles. */
package com.garvozo.ignition.gateway.dataroutes;

public class RequestContext {

    private final String body;

    public RequestContext(String body) {
        this.body = body;
    }

    /** The raw request body. */
    public String readBody() {
        return body;
    }
}
