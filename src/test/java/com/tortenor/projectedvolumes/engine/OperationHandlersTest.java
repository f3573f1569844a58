package com.tortenor.projectedvolumes.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.tortenor.projectedvolumes.GatewayTestSupport;
import com.tortenor.projectedvolumes.model.Operation;

import java.nio.file.Path;
import java.util.Calendar;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each operation type's value, and its bad-input path with writeSentinelOnBad on and off. */
class OperationHandlersTest {

    private static final String OUT = "[default]T/Out";
    private static final Predicate<Object> MINUS_ONE = v -> Double.valueOf(-1).equals(v);

    private final GatewayContext context = new GatewayContext();
    private final OperationStatus status = new OperationStatus(context);

    @Test
    void projectedEodAddsTheShareOfFlowLeftBeforeTheContractHour() throws Exception {
        OperationHandler handler = new ProjectedEodHandler(context, status);
        write("[default]T/Vol", 1000.0);
        write("[default]T/Flow", 240.0);
        int contractHour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 3) % 24;
        String params = "{\"volumeTagPath\":\"[default]T/Vol\",\"flowTagPath\":\"[default]T/Flow\",\"outputTagPath\":\"" + OUT + "\",\"contractHour\":";
        handler.execute(op(params + contractHour + "}"));
        double projected = (Double) read(OUT);
        assertTrue(projected > 1020 && projected <= 1030, String.valueOf(projected));

        assertBadInputPath(handler, params + "24}", MINUS_ONE);
    }

    @Test
    void averageAndSumNeedEveryInputGood() throws Exception {
        write("[default]T/A", 10.0);
        write("[default]T/B", 30.0);
        String good = "{\"inputTagPaths\":[\"[default]T/A\",\" [default]T/B \"],\"outputTagPath\":\"" + OUT + "\"}";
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
        sample("[default]T/Flow", 1000.0, now - 5 * 3600_000L);
        OperationHandler handler = new RollingValueAvgHandler(context, status);
        handler.execute(op("{\"valueTagPath\":\"[default]T/Flow\",\"windowHours\":3,\"outputTagPath\":\"" + OUT + "\"}"));
        assertEquals(20.0, read(OUT));

        assertBadInputPath(handler, "{\"valueTagPath\":\"[default]T/None\",\"windowHours\":3,\"outputTagPath\":\"" + OUT + "\"}", MINUS_ONE);
    }

    @Test
    void tableToDatasetCopiesOnceACountChangeHoldsAndWithinTheLimit(@TempDir Path dir) throws Exception {
        System.setProperty("gateway.dataDir", dir.toString());
        GatewayTestSupport.sql(context, "CREATE TABLE src (id INTEGER, label VARCHAR(20))",
                "INSERT INTO src VALUES (1, 'a'), (2, 'b'), (3, 'c')");
        OperationHandler handler = new TableToDatasetHandler(context, status);
        String params = "{\"datasourceName\":\"local\",\"tableName\":\"src\",\"outputTagPath\":\"" + OUT + "\",\"debounceSeconds\":";
        Operation op = op(params + "1,\"maxRows\":4}");
        handler.execute(op);
        assertEquals(3, rows());

        GatewayTestSupport.sql(context, "INSERT INTO src VALUES (4, 'd')");
        handler.execute(op);
        handler.execute(op);
        assertEquals(3, rows());
        Thread.sleep(1100);
        handler.execute(op);
        assertEquals(4, rows());

        GatewayTestSupport.sql(context, "INSERT INTO src VALUES (5, 'e')");
        handler.execute(op);
        Thread.sleep(1100);
        handler.execute(op);
        assertEquals(4, rows());
        assertTrue(status.snapshot().get(op.id).getError().startsWith("Table exceeds limit: 5 rows > limit 4"));

        Operation cells = op(params + "0,\"maxRows\":9,\"limitType\":\"CELLS\"}");
        cells.id = 2;
        handler.execute(cells);
        assertTrue(status.snapshot().get(2L).getError().startsWith("Table exceeds limit: 10 cells"));

        assertBadInputPath(handler, params.replace("\"src\"", "\"missing\"") + "0}", v -> ((Dataset) v).getRowCount() == 0);
    }

    /**
     * Runs a failing operation with writeSentinelOnBad on (the output shows the sentinel) and off
     * (the output keeps its value); the failure is reported to the status either way.
     */
    private void assertBadInputPath(OperationHandler handler, String params, Predicate<Object> isSentinel) throws Exception {
        Operation op = op(params);
        op.id = 9;
        write(OUT, 5.0);
        handler.execute(op);
        assertTrue(isSentinel.test(read(OUT)), String.valueOf(read(OUT)));
        assertTrue(status.snapshot().containsKey(9L));

        status.clear(9);
        write(OUT, 5.0);
        op.writeSentinelOnBad = false;
        handler.execute(op);
        assertEquals(5.0, read(OUT));
        assertTrue(status.snapshot().containsKey(9L));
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
