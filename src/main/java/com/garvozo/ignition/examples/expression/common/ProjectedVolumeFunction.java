package com.garvozo.ignition.examples.expression.common;

import com.garvozo.ignition.common.expressions.ExpressionFunction;
import com.tortenor.projectedvolumes.engine.ProjectedEodHandler;

/**
 * Expression function projectedEndOfDayVolume(volume, flow, contractHour): the projected
 * end-of-day volume by the same rule as ProjectedEodHandler. A contract hour outside 0..23 or a
 * call with other than three arguments is an error.
 */
public class ProjectedVolumeFunction implements ExpressionFunction {

    @Override
    public Object execute(Object[] args) {
        if (args == null || args.length != 3) {
            throw new IllegalArgumentException("projectedEndOfDayVolume(volume, flow, contractHour) takes 3 arguments");
        }
        double contractHour = toDouble(args[2]);
        if (contractHour < 0 || contractHour > 23 || contractHour != Math.floor(contractHour)) {
            throw new IllegalArgumentException("contract hour out of range (0-23): " + args[2]);
        }
        return ProjectedEodHandler.compute(toDouble(args[0]), toDouble(args[1]), (int) contractHour);
    }

    private double toDouble(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        return Double.parseDouble(String.valueOf(o));
    }
}
