/*
 * Exercises OperationStatus on a fresh context. It checks how report keeps or resets an entry's
 * start time, and how flushToTag writes the summary of the entries that retainOnly leaves.
 */
package com.tortenor.projectedvolumes.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.tortenor.projectedvolumes.GatewayTestSupport;

import java.util.Set;

import org.junit.jupiter.api.Test;

class OperationStatusTest {

    private final GatewayContext context = new GatewayContext();
    private final OperationStatus status = new OperationStatus(context);

    @Test
    void repeatedFailureKeepsItsStartUntilTheMessageChanges() throws Exception {
        status.report(1, "Well A", "timeout");
        long since = status.snapshot().get(1L).getSince();
        Thread.sleep(20);
        status.report(1, "Well A", "timeout");
        status.report(1, "Well B", "timeout");
        // A repeated message, even under a new name, keeps the start time, while the name itself
        // is updated.
        assertEquals(since, status.snapshot().get(1L).getSince());
        assertEquals("Well B", status.snapshot().get(1L).getName());
        Thread.sleep(20);
        // A new message resets the start time. The 20 ms sleeps make the new millisecond timestamp
        // differ.
        status.report(1, "Well B", "bad quality");
        assertNotEquals(since, status.snapshot().get(1L).getSince());
    }

    @Test
    void summaryOfLiveEntriesIsWrittenOnlyWhenItChanges() throws Exception {
        status.report(1, "Well A", "timeout");
        status.report(2, "", "bad");
        // Drops entry 1. Entry 2 has an empty name, so it appears as "op: bad".
        status.retainOnly(Set.of(2L));
        status.flushToTag();
        assertEquals("op: bad", tag());

        GatewayTestSupport.write(context, OperationStatus.STATUS_TAG_PATH, "changed elsewhere");
        status.flushToTag();
        // The summary has not changed since the last flush, so the tag written elsewhere is left
        // alone.
        assertEquals("changed elsewhere", tag());

        status.report(3, "Well C", "timeout");
        status.clear(2);
        status.flushToTag();
        assertEquals("Well C: timeout", tag());
        status.clear(3);
        status.flushToTag();
        // With no entries left, the summary is the empty string.
        assertEquals("", tag());
    }

    private Object tag() throws Exception {
        return GatewayTestSupport.read(context, OperationStatus.STATUS_TAG_PATH);
    }
}
