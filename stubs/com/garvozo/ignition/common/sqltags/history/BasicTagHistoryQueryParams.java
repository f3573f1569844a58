/* Stand-in of the gateway host: the parameters of a historian query. */
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.Path;

import java.util.Date;
import java.util.List;

public class BasicTagHistoryQueryParams {

    List<Path> paths = List.of();
    Date startDate;
    Date endDate;
    int returnSize;
    AggregationMode aggregationMode;
    ReturnFormat returnFormat;

    public void setPaths(List<Path> paths) {
        this.paths = paths;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setReturnSize(int returnSize) {
        this.returnSize = returnSize;
    }

    public void setAggregationMode(AggregationMode aggregationMode) {
        this.aggregationMode = aggregationMode;
    }

    public void setReturnFormat(ReturnFormat returnFormat) {
        this.returnFormat = returnFormat;
    }
}
