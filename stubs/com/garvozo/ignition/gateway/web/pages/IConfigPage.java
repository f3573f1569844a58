/* Stand-in of the gateway host: the page that hosts a config tab. */
package com.garvozo.ignition.gateway.web.pages;

public interface IConfigPage {
}
