/* Stand-in of the gateway host: historian result layouts. */
package com.garvozo.ignition.common.sqltags.history;

public enum ReturnFormat {
    Wide
}
