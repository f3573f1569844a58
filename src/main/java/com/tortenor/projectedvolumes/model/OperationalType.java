/*
 * The eight operation kinds; OperationRoutes stores and parses them by constant name.
 */
package com.tortenor.projectedvolumes.model;

public enum OperationalType {
    PROJECTED_EOD,
    PROJECTED_EOD_VOLUME_FLOW,
    AVERAGE,
    NET_DIFF,
    SUM,
    TABLE_TO_DATASET,
    TIME_WEIGHTED_AVG,
    ROLLING_VALUE_AVG
}
