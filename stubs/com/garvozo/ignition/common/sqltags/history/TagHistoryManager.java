/* Stand-in of the gateway host: the tag historian, in memory: it keeps each stored value with its time. */
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TagHistoryManager {

    private final Map<String, List<double[]>> samples = new ConcurrentHashMap<>();

    /** Stores a numeric value of a tag at the given time (epoch millis). */
    public void storeSample(TagPath path, Object value, long time) {
        if (!(value instanceof Number)) {
            return;
        }
        List<double[]> list = samples.computeIfAbsent(path.toString(), k -> new ArrayList<>());
        synchronized (list) {
            list.add(new double[]{time, ((Number) value).doubleValue()});
        }
    }

    /**
     * Average of each path over [start, end) as one wide row [start, average...]; a path without
     * samples gives null, and no row is written when no path has any.
     */
    public void queryHistory(BasicTagHistoryQueryParams params, StreamingDatasetWriter writer)
            throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("history query interrupted");
        }
        long start = params.startDate.getTime();
        long end = params.endDate.getTime();
        int n = params.paths.size();
        String[] names = new String[n + 1];
        Class<?>[] types = new Class<?>[n + 1];
        Object[] row = new Object[n + 1];
        QualityCode[] qualities = new QualityCode[n + 1];
        names[0] = "t_stamp";
        types[0] = Long.class;
        row[0] = start;
        qualities[0] = QualityCode.Good;
        boolean any = false;
        for (int i = 0; i < n; i++) {
            Path path = params.paths.get(i);
            names[i + 1] = path.toString();
            types[i + 1] = Double.class;
            double sum = 0;
            int count = 0;
            List<double[]> list = samples.getOrDefault(path.toString(), List.of());
            synchronized (list) {
                for (double[] s : list) {
                    if (s[0] >= start && s[0] < end) {
                        sum += s[1];
                        count++;
                    }
                }
            }
            row[i + 1] = count == 0 ? null : sum / count;
            qualities[i + 1] = count == 0 ? QualityCode.Bad : QualityCode.Good;
            any |= count > 0;
        }
        writer.initialize(names, types, true, any ? 1 : 0);
        if (any) {
            writer.write(row, qualities);
        }
        writer.finish();
    }
}
