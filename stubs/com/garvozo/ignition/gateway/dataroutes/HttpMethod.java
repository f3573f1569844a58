/* Stand-in of the gateway host: HTTP methods of a mounted route. */
package com.garvozo.ignition.gateway.dataroutes;

public enum HttpMethod {
    GET,
    POST
}
