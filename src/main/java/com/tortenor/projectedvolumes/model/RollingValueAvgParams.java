/*
 * Mutable holder of a value path, output path and window (default three hours).
 */
package com.tortenor.projectedvolumes.model;

public class RollingValueAvgParams {

    public String name = "";
    public String valueTagPath = "";
    public int windowHours = 3;
    public String outputTagPath = "";

}
