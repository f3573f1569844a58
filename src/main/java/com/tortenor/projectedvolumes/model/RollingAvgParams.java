/*
 * Mutable holder of a volume path, output path and window (default three hours).
 */
package com.tortenor.projectedvolumes.model;

public class RollingAvgParams {

    public String name = "";
    public String volumeTagPath = "";
    public int windowHours = 3;
    public String outputTagPath = "";

}
