/*
 * Mutable holder naming a datasource, table and output tag, defaulting to limit type ROWS, maxRows
 * 10000 and debounceSeconds 30.
 */
package com.tortenor.projectedvolumes.model;

public class TableToDatasetParams {

    public String name = "";
    public String datasourceName = "";
    public String tableName = "";
    public String outputTagPath = "";
    public String limitType = "ROWS";
    public int maxRows = 10000;
    public int debounceSeconds = 30;

}
