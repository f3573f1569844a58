/* Stand-in of the gateway host: historian aggregation modes. */
package com.garvozo.ignition.common.sqltags.history;

public enum AggregationMode {
    Average
}
