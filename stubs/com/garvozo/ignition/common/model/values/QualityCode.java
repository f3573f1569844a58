/* Stand-in of the gateway host: quality of a value. */
package com.garvozo.ignition.common.model.values;

public enum QualityCode {
    Good,
    Bad;

    public boolean isGood() {
        return this == Good;
    }
}
