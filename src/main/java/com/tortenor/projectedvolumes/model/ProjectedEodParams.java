/*
 * Mutable holder of volume, flow and output tag paths, plus a contract hour that defaults to zero.
 */
package com.tortenor.projectedvolumes.model;

public class ProjectedEodParams {

    public String name = "";
    public String volumeTagPath = "";
    public String flowTagPath = "";
    public String outputTagPath = "";
    public int contractHour = 0;

}
