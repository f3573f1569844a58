/*
 * Each handler is driven directly against a per-instance GatewayContext and OperationStatus.
 * Inputs go in as tag writes or history samples, and the result is read from OUT. op() builds
 * operations with id 1. Bad-input checks use id 9, and the table cases use ids 2 to 4, so their
 * status entries stay apart. A second context, whose historian blocks its first query, runs one
 * operation on another thread while a second run goes ahead on this one.
 */
package com.tortenor.projectedvolumes.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.TagHistoryManager;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.tortenor.projectedvolumes.GatewayTestSupport;
import com.tortenor.projectedvolumes.model.Operation;

import java.nio.file.Path;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each operation type's value, and its bad-input path with writeSentinelOnBad on and off. */
class OperationHandlersTest {

    private static final String OUT = "[default]T/Out";
    /**
     * Compares with a Double −1, so a −1 of another numeric type, such as Integer, would not count
     * as the sentinel.
     */
    private static final Predicate<Object> MINUS_ONE = v -> Double.valueOf(-1).equals(v);

    /**
     * JUnit creates a new instance for each test method, so tags, history and status start empty
     * in every test.
     */
    private final GatewayContext context = new GatewayContext();
    private final OperationStatus status = new OperationStatus(context);

    @Test
    void projectedEodAddsTheShareOfFlowLeftBeforeTheContractHour() throws Exception {
        OperationHandler handler = new ProjectedEodHandler(context, status);
        write("[default]T/Vol", 1000.0);
        write("[default]T/Flow", 240.0);
        // The contract hour is three hours ahead, so between 2 and 3 hours remain. With 240 per
        // day that adds between 20 and 30. At 10:00:00 it adds exactly 30, giving 1030, and one
        // second before 11:00 it gives just over 1020.
        int contractHour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 3) % 24;
        String params = "{\"volumeTagPath\":\"[default]T/Vol\",\"flowTagPath\":\"[default]T/Flow\",\"outputTagPath\":\"" + OUT + "\",\"contractHour\":";
        handler.execute(op(params + contractHour + "}"));
        double projected = (Double) read(OUT);
        assertTrue(projected > 1020 && projected <= 1030, String.valueOf(projected));

        // A contract hour of 24 is out of range, so this run fails.
        assertBadInputPath(handler, params + "24}", MINUS_ONE);
    }

    @Test
    void averageAndSumNeedEveryInputGood() throws Exception {
        write("[default]T/A", 10.0);
        write("[default]T/B", 30.0);
        // The spaces around the second path mean the result only matches if paths are trimmed. The
        // average is (10+30)/2 = 20 and the sum is 40.
        String good = "{\"inputTagPaths\":[\"[default]T/A\",\" [default]T/B \"],\"outputTagPath\":\"" + OUT + "\"}";
        // T/Missing is never written. One bad input fails the whole operation even though T/A is
        // good.
        String bad = "{\"inputTagPaths\":[\"[default]T/A\",\"[default]T/Missing\"],\"outputTagPath\":\"" + OUT + "\"}";
        OperationHandler average = new AverageHandler(context, status);
        average.execute(op(good));
        assertEquals(20.0, read(OUT));
        assertBadInputPath(average, bad, MINUS_ONE);

        OperationHandler sum = new SumHandler(context, status);
        sum.execute(op(good));
        assertEquals(40.0, read(OUT));
        assertBadInputPath(sum, bad, MINUS_ONE);
    }

    @Test
    void netDiffSubtractsTheHistoricalDailyAverageOfWholeDays() throws Exception {
        long now = System.currentTimeMillis();
        long day = 24 * 3600_000L;
        sample("[default]T/Daily", 100.0, now - 2 * day);
        sample("[default]T/Daily", 300.0, now - 3 * day);
        // With days = 7, the samples at 2 and 3 days back count and the one at 9 days back does
        // not. The average is (100+300)/2 = 200, and 250 − 200 = 50.
        sample("[default]T/Daily", 5000.0, now - 9 * day);
        write("[default]T/Proj", 250.0);
        OperationHandler handler = new NetDiffHandler(context, status);
        handler.execute(op("{\"projTodayTagPath\":\"[default]T/Proj\",\"avgSourceTagPath\":\"[default]T/Daily\",\"days\":7,\"outputTagPath\":\"" + OUT + "\"}"));
        assertEquals(50.0, read(OUT));

        assertBadInputPath(handler, "{\"projTodayTagPath\":\"[default]T/Proj\",\"avgSourceTagPath\":\"[default]T/None\",\"outputTagPath\":\"" + OUT + "\"}", MINUS_ONE);
    }

    @Test
    void rollingValueAverageCoversOnlyTheWindow() throws Exception {
        long now = System.currentTimeMillis();
        sample("[default]T/Flow", 10.0, now - 3600_000L);
        sample("[default]T/Flow", 30.0, now - 2 * 3600_000L);
        // A 3-hour window keeps the samples at 1 h and 2 h back, so (10+30)/2 = 20. The 1000
        // sample at 5 h back falls outside.
        sample("[default]T/Flow", 1000.0, now - 5 * 3600_000L);
        OperationHandler handler = new RollingValueAvgHandler(context, status);
        handler.execute(op("{\"valueTagPath\":\"[default]T/Flow\",\"windowHours\":3,\"outputTagPath\":\"" + OUT + "\"}"));
        assertEquals(20.0, read(OUT));

        assertBadInputPath(handler, "{\"valueTagPath\":\"[default]T/None\",\"windowHours\":3,\"outputTagPath\":\"" + OUT + "\"}", MINUS_ONE);
    }

    @Test
    void aHungHistoryQueryHoldsBackNoOtherOperation() throws Exception {
        // The single 70 sample, two days back, lies inside the 72-hour window, so the rolling
        // average is 70. For NetDiff, 100 − 70 = 30.
        assertAHungQueryHoldsBackNoOther(c -> new RollingValueAvgHandler(c, status),
                "{\"valueTagPath\":\"[default]T/Daily\",\"windowHours\":72,\"outputTagPath\":\"" + OUT + "\"}", 70.0);
        assertAHungQueryHoldsBackNoOther(c -> new NetDiffHandler(c, status),
                "{\"projTodayTagPath\":\"[default]T/Proj\",\"avgSourceTagPath\":\"[default]T/Daily\",\"outputTagPath\":\"" + OUT + "\"}", 30.0);
    }

    @Test
    void tableToDatasetCopiesOnceACountChangeHoldsAndWithinTheLimit(@TempDir Path dir) throws Exception {
        // Uses a fresh data directory for the datasource "local".
        System.setProperty("gateway.dataDir", dir.toString());
        GatewayTestSupport.sql(context, "CREATE TABLE src (id INTEGER, label VARCHAR(20))",
                "INSERT INTO src VALUES (1, 'a'), (2, 'b'), (3, 'c')");
        OperationHandler handler = new TableToDatasetHandler(context, status);
        // Left open so that each case appends its own debounceSeconds and the remaining fields.
        String params = "{\"datasourceName\":\"local\",\"tableName\":\"src\",\"outputTagPath\":\"" + OUT + "\",\"debounceSeconds\":";
        Operation op = op(params + "1,\"maxRows\":4}");
        // 3 rows against a limit of 4, so all of them are copied.
        handler.execute(op);
        assertEquals(3, rows());

        GatewayTestSupport.sql(context, "INSERT INTO src VALUES (4, 'd')");
        handler.execute(op);
        handler.execute(op);
        // The row count has changed, but the change has held for less than the 1 s debounce, so
        // both runs keep the old 3 rows.
        assertEquals(3, rows());
        Thread.sleep(1100);
        handler.execute(op);
        // After 1.1 s the new count has held past the debounce, and 4 rows are copied.
        assertEquals(4, rows());

        GatewayTestSupport.sql(context, "INSERT INTO src VALUES (5, 'e')");
        handler.execute(op);
        Thread.sleep(1100);
        handler.execute(op);
        // 5 rows exceed the limit of 4. The output keeps its 4 rows and the status holds the limit
        // error.
        assertEquals(4, rows());
        assertTrue(status.snapshot().get(op.id).getError().startsWith("Table exceeds limit: 5 rows > limit 4"));
        long since = status.snapshot().get(op.id).getSince();
        Thread.sleep(10);
        handler.execute(op);
        // The same message reported again keeps the original start time. The 10 ms sleep lets a
        // reset show up.
        assertEquals(since, status.snapshot().get(op.id).getSince());

        // With the CELLS limit, 5 rows × 2 columns = 10 cells, which is more than 9.
        Operation cells = op(params + "0,\"maxRows\":9,\"limitType\":\"CELLS\"}");
        cells.id = 2;
        handler.execute(cells);
        assertTrue(status.snapshot().get(2L).getError().startsWith("Table exceeds limit: 10 cells"));

        Operation columns = op(params + "0,\"maxRows\":3,\"limitType\":\"COLUMNS\"}");
        columns.id = 3;
        // With the COLUMNS limit, 2 columns are within 3, so all 5 rows are copied.
        handler.execute(columns);
        assertEquals(5, rows());

        GatewayTestSupport.sql(context, "CREATE TABLE flaky (id INTEGER, o JAVA_OBJECT)", "INSERT INTO flaky VALUES (1, X'00')");
        Operation flaky = op(params.replace("\"src\"", "\"flaky\"") + "0}");
        flaky.id = 4;
        handler.execute(flaky);
        // With the object value set, the run yields a dataset of 0 rows. Once the value is set to
        // NULL, the single row comes through.
        assertEquals(0, rows());
        GatewayTestSupport.sql(context, "UPDATE flaky SET o = NULL");
        handler.execute(flaky);
        assertEquals(1, rows());

        // For a missing table, the sentinel is a dataset with zero rows rather than −1.
        assertBadInputPath(handler, params.replace("\"src\"", "\"missing\"") + "0}", v -> ((Dataset) v).getRowCount() == 0);
    }

    /**
     * Runs a failing operation with writeSentinelOnBad on (the output shows the sentinel) and off
     * (the output keeps its value); the failure is reported to the status either way.
     */
    private void assertBadInputPath(OperationHandler handler, String params, Predicate<Object> isSentinel) throws Exception {
        Operation op = op(params);
        op.id = 9;
        // OUT is set to 5.0 beforehand, so the sentinel case and the kept-value case can be told
        // apart.
        write(OUT, 5.0);
        handler.execute(op);
        assertTrue(isSentinel.test(read(OUT)), String.valueOf(read(OUT)));
        assertTrue(status.snapshot().containsKey(9L));

        // Clearing the entry means the second containsKey shows that the failure was reported
        // again.
        status.clear(9);
        write(OUT, 5.0);
        op.writeSentinelOnBad = false;
        handler.execute(op);
        assertEquals(5.0, read(OUT));
        assertTrue(status.snapshot().containsKey(9L));
    }

    /**
     * Runs the operation twice on a historian whose first query hangs until released: the second
     * run, on this thread, still writes its value.
     */
    private void assertAHungQueryHoldsBackNoOther(Function<GatewayContext, OperationHandler> create, String params,
                                                  double expected) throws Exception {
        // started signals that the other thread has reached the historian. release lets its query
        // finish.
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // getAndSet makes only the very first query block. The main thread waits on started before
        // its own run, so that first query is always the other thread's.
        AtomicBoolean first = new AtomicBoolean(true);
        TagHistoryManager history = new TagHistoryManager() {
            @Override
            public void queryHistory(BasicTagHistoryQueryParams query, StreamingDatasetWriter writer) throws InterruptedException {
                if (first.getAndSet(false)) {
                    started.countDown();
                    release.await();
                }
                super.queryHistory(query, writer);
            }
        };
        GatewayContext hanging = new GatewayContext() {
            @Override
            public TagHistoryManager getTagHistoryManager() {
                return history;
            }
        };
        // One sample two days back serves as history for both handler kinds.
        history.storeSample(TagPathParser.parse("[default]T/Daily"), 70.0, System.currentTimeMillis() - 2 * 24 * 3600_000L);
        GatewayTestSupport.write(hanging, "[default]T/Proj", 100.0);
        OperationHandler handler = create.apply(hanging);
        Operation hung = op(params);
        hung.id = 2;
        Thread other = new Thread(() -> {
            try {
                handler.execute(hung);
            } catch (Exception ignored) {
                // only the run on this thread is checked
            }
        });
        other.start();
        started.await();
        // This runs while the other thread's query is still held. If the two runs shared a lock,
        // this call would block forever, because release only comes after it returns.
        handler.execute(op(params));
        assertEquals(expected, GatewayTestSupport.read(hanging, OUT));
        release.countDown();
        other.join();
    }

    private static Operation op(String parameters) {
        Operation op = new Operation();
        op.id = 1;
        op.parameters = parameters;
        return op;
    }

    private int rows() throws Exception {
        return ((Dataset) read(OUT)).getRowCount();
    }

    private void sample(String path, double value, long time) {
        context.getTagHistoryManager().storeSample(TagPathParser.parse(path), value, time);
    }

    private void write(String path, Object value) throws Exception {
        GatewayTestSupport.write(context, path, value);
    }

    private Object read(String path) throws Exception {
        return GatewayTestSupport.read(context, path);
    }
}
