/*
 * Runs GatewayHook's setup, function-factory and startup steps with a fresh function manager, then
 * calls projectedEndOfDayVolume through that manager. Number and text arguments must give the same
 * result, and a call with two arguments or a contract hour of 30 must throw
 * IllegalArgumentException.
 */
package com.garvozo.ignition.examples.expression.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garvozo.ignition.common.expressions.ExpressionFunctionManager;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.examples.expression.gateway.GatewayHook;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class ProjectedVolumeFunctionTest {

    @Test
    void registeredFunctionProjectsVolumeAndRejectsWrongCalls() throws Exception {
        GatewayHook hook = new GatewayHook();
        hook.setup(new GatewayContext());
        ExpressionFunctionManager functions = new ExpressionFunctionManager();
        hook.configureFunctionFactory(functions);
        hook.startup(new LicenseState());

        Calendar now = Calendar.getInstance();
        // The contract hour is set three hours ahead, wrapping past midnight. At 14:30:00 it is
        // 17, so hours = 17 + 24 − 14.5 = 26.5, and 26.5 % 24 = 2.5. The expected value is then
        // 1000 + 2.5/24·240 = 1025.
        int contractHour = (now.get(Calendar.HOUR_OF_DAY) + 3) % 24;
        double hours = contractHour + 24 - (now.get(Calendar.HOUR_OF_DAY)
                + now.get(Calendar.MINUTE) / 60.0 + now.get(Calendar.SECOND) / 3600.0);
        double expected = 1000 + (hours % 24) / 24.0 * 240;
        double actual = (Double) functions.call("projectedEndOfDayVolume", 1000, 240, contractHour);
        // The tolerance is one minute of flow at 240 per day: 240/24/60 ≈ 0.167. This covers the
        // clock moving on between working out expected and making the call.
        assertEquals(expected, actual, 240.0 / 24 / 60);
        // Text arguments go through Double.parseDouble. The looser tolerance of 1.0 allows for the
        // time that passes between the two calls.
        assertEquals(actual, (Double) functions.call("projectedEndOfDayVolume", "1000", "240", String.valueOf(contractHour)), 1.0);

        assertThrows(IllegalArgumentException.class, () -> functions.call("projectedEndOfDayVolume", 1000, 240));
        assertThrows(IllegalArgumentException.class, () -> functions.call("projectedEndOfDayVolume", 1000, 240, 30));
    }
}
