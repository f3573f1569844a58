/* Stand-in of the gateway host: the licence state; like a licence server that refuses, it is always unlicensed. */
package com.garvozo.ignition.common.licensing;

public final class LicenseState {

    public boolean isTrialExpired() {
        return false;
    }

    public LicenseMode getLicenseMode() {
        return LicenseMode.Unlicensed;
    }
}
