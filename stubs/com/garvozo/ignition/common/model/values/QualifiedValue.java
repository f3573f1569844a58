/* Stand-in of the gateway host: a value with its quality. */
package com.garvozo.ignition.common.model.values;

public class QualifiedValue {

    private final Object value;
    private final QualityCode quality;

    public QualifiedValue(Object value, QualityCode quality) {
        this.value = value;
        this.quality = quality;
    }

    public Object getValue() {
        return value;
    }

    public QualityCode getQuality() {
        return quality;
    }
}
