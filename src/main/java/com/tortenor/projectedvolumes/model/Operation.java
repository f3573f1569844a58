package com.tortenor.projectedvolumes.model;

public class Operation {

    public long id = 0;
    public OperationalType operationalType = OperationalType.PROJECTED_EOD;

    // Generic JSON blob — schema depends on operationalType
    public String parameters = "{}";

    // --- Execution control ---
    public boolean subscribeToTag = false;
    // Periodic execution interval (minutes)
    public int intervalMinutes = 1;

    public boolean enabled = true;
    public boolean writeSentinelOnBad = true;

}
