/*
 * Mutable holder of a source path, output path and contract hour (default zero).
 */
package com.tortenor.projectedvolumes.model;

public class ProjectedEodRateParams {

    public String name = "";
    public String mcfTodayTagPath = "";
    public String outputTagPath = "";
    public int contractHour = 0;

}
