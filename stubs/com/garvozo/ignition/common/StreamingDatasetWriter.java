/* Stand-in of the gateway host: receiver of rows streamed by a query. */
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.model.values.QualityCode;

public interface StreamingDatasetWriter {

    void initialize(String[] columnNames, Class<?>[] columnTypes, boolean hasQuality, int expectedRows);

    void write(Object[] row, QualityCode[] qualities);

    void finish();

    void finishWithError(Exception e);
}
