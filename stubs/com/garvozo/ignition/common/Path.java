/* Stand-in of the gateway host: a path to an item of the gateway. */
package com.garvozo.ignition.common;

public interface Path {
}
