/* Stand-in of the gateway host: the gateway's web application. */
package com.garvozo.ignition.gateway.model;

import org.apache.wicket.protocol.http.WebApplication;

public abstract class IgnitionWebApp extends WebApplication {

    public abstract GatewayContext getContext();
}
