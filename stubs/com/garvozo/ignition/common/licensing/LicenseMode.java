/* Stand-in of the gateway host: licence modes. */
package com.garvozo.ignition.common.licensing;

public enum LicenseMode {
    Trial,
    Activated,
    Unlicensed
}
