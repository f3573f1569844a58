/* Stand-in of the gateway host: a tab of the config pages. */
package com.garvozo.ignition.gateway.web.models;

public interface IConfigTab {
}
