/* Stand-in of the gateway host: the security context of a tag call. */
package com.garvozo.ignition.common.tags.model;

public final class SecurityContext {

    private static final SecurityContext SYSTEM = new SecurityContext();

    private SecurityContext() {
    }

    public static SecurityContext systemContext() {
        return SYSTEM;
    }
}
