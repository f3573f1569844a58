/*
 * Mutable holder of two tag paths, an output path, and days (default 7).
 */
package com.tortenor.projectedvolumes.model;

public class NetDiffParams {

    public String name = "";
    public String projTodayTagPath = "";
    public String avgSourceTagPath = "";
    public int days = 7;
    public String outputTagPath = "";

}
