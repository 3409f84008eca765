/*
 * Runs each MapReduce migration through ToolRunner against the mini cluster that AdminToolsTest
 * starts. The input comes from tables filled by TestDataLoader or built row by row in the test.
 * Each test checks one run that returns nonzero (a missing table, a rejected option or a repeat
 * into a filled table) and one run that returns 0, then inspects the keys, cells and counts of the
 * target table. assertMigratedTestData holds the check shared by the data migrations: the
 * compressed day rows must decode back to the loaded samples, messages and version cells.
 */
package com.gallator.migration;

import com.gallator.codecs.timeseries.Decoder;
import com.gallator.migration.admin.AdminUtils;
import com.gallator.migration.mapreduce.DataMigration;
import com.gallator.migration.mapreduce.DeleteTaskMigration;
import com.gallator.migration.mapreduce.FastDataMigration;
import com.gallator.migration.mapreduce.ForecastMigration;
import com.gallator.migration.mapreduce.RowCounter;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.gallator.migration.AdminToolsTest.UTIL;
import static com.gallator.migration.AdminToolsTest.answer;
import static com.gallator.migration.AdminToolsTest.exists;
import static com.gallator.migration.AdminToolsTest.loadTestData;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The MapReduce migrations, run through their Tool as their main methods run them, against a mini
 * cluster, on TestDataLoader's data.
 */
public class MigrationJobsTest {
    /**
     * Midnight of the first loaded day in epoch seconds; the later days follow at steps of 86400
     * s.
     */
    static final long FIRST_DAY = 1486771200L; // 2017-02-11 00:00:00 GMT

    @BeforeClass
    public static void startCluster() throws Exception {
        AdminToolsTest.startCluster();
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        AdminToolsTest.stopCluster();
    }

    @After
    public void restoreStdin() {
        System.setIn(AdminToolsTest.STDIN);
    }

    static int run(Tool tool, String... args) throws Exception {
        // ToolRunner parses generic options such as -Dprefix=... into a fresh configuration before
        // the tool sees the remaining arguments, and passes the tool's return code back for the
        // assertions.
        return ToolRunner.run(HBaseConfiguration.create(), tool, args);
    }

    static Table table(String name) throws Exception {
        return UTIL.getConnection().getTable(TableName.valueOf(name));
    }

    /**
     * TestDataLoader writes metric 2, entity 2, three tag sets and 72 hours; each hour holds
     * values 1, 2, 3 (raw, historical and raw), 4 (compact, at 3 s) and NaN (archived, at 4 s),
     * three messages and two version cells. Each of the 9 series-days must come out as one row
     * under its new key.
     */
    static void assertMigratedTestData(String tableName) throws Exception {
        int rows = 0;
        Map<Long, Integer> rowsPerDay = new HashMap<>();
        // Only the compressed family is scanned, with all versions, so that every version cell and
        // every message timestamp is counted.
        Scan scan = new Scan().addFamily(Constants.COMPRESSED_DATA_FAMILY).setMaxVersions();
        try (Table table = table(tableName); ResultScanner scanner = table.getScanner(scan)) {
            for (Result row : scanner) {
                byte[] key = row.getRow();
                // Every key starts with the same six bytes because only one series was loaded; the
                // timestamp RowKey.getTimestamp reads from the key must fall on a midnight, so
                // each row addresses one day.
                assertArrayEquals(new byte[]{0, 0, 2, 0, 0, 2}, Bytes.copy(key, 0, 6));
                long day = RowKey.getTimestamp(key, 0, 6);
                assertTrue(Utils.isMidnight(day));
                rowsPerDay.merge(day, 1, Integer::sum);
                rows++;

                NavigableMap<Long, byte[]> compressed = row.getMap().get(Constants.COMPRESSED_DATA_FAMILY)
                        .get(Constants.COMPRESSED_DATA_QUALIFIER);
                assertEquals("one compressed cell a series-day", 1, compressed.size());
                NavigableMap<Long, BigDecimal> samples = Decoder.decode(compressed.firstEntry().getValue());
                // 24 hours times 5 samples an hour (seconds 0 to 4) give 120; for example, hour 1
                // of a day gives samples at day*1000 + 3600000 ms through + 3604000 ms.
                assertEquals(24 * 5, samples.size());
                for (int hour = 0; hour < 24; hour++) {
                    long millis = (day + hour * 3600L) * 1000L;
                    for (int second = 0; second < 4; second++) {
                        // Seconds 0 to 3 hold 1 to 4; compareTo is used because a decoded
                        // BigDecimal may carry another scale than valueOf gives.
                        assertEquals(0, BigDecimal.valueOf(second + 1).compareTo(samples.get(millis + second * 1000L)));
                    }
                    assertEquals(com.gallator.codecs.value.Constants.NaN, samples.get(millis + 4000L));
                }
                int versions = 0;
                for (Cell cell : row.rawCells()) {
                    // Version cells are recognised by their 8-byte qualifier; two per hour over 24
                    // hours make 48.
                    if (cell.getQualifierLength() == 8) {
                        versions++;
                    }
                }
                assertEquals(48, versions);
                NavigableMap<Long, byte[]> messages = row.getMap().get(Constants.COMPRESSED_DATA_FAMILY)
                        .get(Constants.MESSAGE_QUALIFIER);
                // Three messages an hour over 24 hours give 72 message timestamps in the day row.
                assertEquals(72, messages.size());
                assertEquals("message-4", Bytes.toString(messages.get((day + 23 * 3600L) * 1000L + 3000L)));
            }
        }
        // Nine rows are three tag sets times three days, and each day must hold exactly three of
        // them.
        assertEquals(9, rows);
        for (int day = 0; day < 3; day++) {
            assertEquals(Integer.valueOf(3), rowsPerDay.get(FIRST_DAY + day * 86400L));
        }
    }

    @Test
    public void dataMigrationRewritesTheDataTableInPlace() throws Exception {
        loadTestData("inplace_");
        // The compressed family is added before the run, with unlimited versions, because the
        // in-place migration writes into the data table itself.
        UTIL.getHBaseAdmin().addColumn(TableName.valueOf("inplace_d"),
                new HColumnDescriptor(Constants.COMPRESSED_DATA_FAMILY).setMaxVersions(Integer.MAX_VALUE));
        // A prefix with no tables behind it must make the tool return nonzero.
        assertNotEquals(0, run(new DataMigration(), "-Dprefix=missing_", "-Dmetric_bytes=2"));

        assertEquals(0, run(new DataMigration(), "-Dprefix=inplace_", "-Dmetric_bytes=2"));
        assertMigratedTestData("inplace_d");
        // The 216 loaded rows stay, and the nine day rows are added beside them.
        assertEquals(216 + 9, UTIL.countRows(TableName.valueOf("inplace_d")));
    }

    @Test
    public void fastDataMigrationMigratesRangesAndGapsOnce() throws Exception {
        loadTestData("fast_");
        // The same data in a table split at 06:00 of the first and third days, so that the
        // middle region holds two days and the boundaries are not admissible keys.
        TableName source = TableName.valueOf("fast_source");
        UTIL.getHBaseAdmin().createTable(new HTableDescriptor(source).addFamily(
                new HColumnDescriptor(Constants.RAW_DATA_FAMILY).setMaxVersions(Integer.MAX_VALUE)),
                new byte[][]{new RowKey(2, 2, FIRST_DAY + 6 * 3600L, null).toBytes(9),
                        new RowKey(2, 2, FIRST_DAY + 54 * 3600L, null).toBytes(9)});
        // Copies every version of every cell of fast_d into fast_source with its timestamp, so the
        // migration sees the same data across the new region boundaries.
        try (Table from = table("fast_d"); Table to = table("fast_source");
             ResultScanner scanner = from.getScanner(new Scan().setMaxVersions())) {
            for (Result row : scanner) {
                Put put = new Put(row.getRow());
                for (Cell cell : row.rawCells()) {
                    put.add(cell);
                }
                to.put(put);
            }
        }

        // Both boundaries of the first day round up to the next midnight.
        assertEquals(1, AdminUtils.roundUpToAdmissibleKey(Arrays.asList(new RowKey(2, 2, FIRST_DAY + 6 * 3600L, null).toBytes(9),
                new RowKey(2, 2, FIRST_DAY + 12 * 3600L, null).toBytes(9)), 2).size());

        answer("y");
        assertEquals(0, run(new FastDataMigration(), "-s", "fast_source", "-d", "fast_d_new", "-m", "2"));
        assertMigratedTestData("fast_d_new");

        answer("y");
        // A second run into the now filled table returns 1 and adds nothing: the count stays at
        // the nine rows of the first run.
        assertEquals(1, run(new FastDataMigration(), "-s", "fast_source", "-d", "fast_d_new", "-m", "2"));
        assertEquals(9, UTIL.countRows(TableName.valueOf("fast_d_new")));
    }

    @Test
    public void forecastMigrationPrependsAZeroByteToEveryKey() throws Exception {
        loadTestData("forecast_");
        try (Table table = table("forecast_forecast")) {
            // A second forecast row, key {2, 3}, with versions at timestamps 5 and 6, checks that
            // this key also gets the zero byte and that every version is copied.
            table.put(new Put(new byte[]{2, 3}).addColumn(Constants.FORECAST_FAMILY, Constants.FORECAST_QUALIFIER, 5, Bytes.toBytes(5))
                    .addColumn(Constants.FORECAST_FAMILY, Constants.FORECAST_QUALIFIER, 6, Bytes.toBytes(6)));
        }
        answer("y");
        // With -m 3 the run returns 1 and leaves no destination table behind.
        assertEquals(1, run(new ForecastMigration(), "-s", "forecast_forecast", "-d", "forecast_new", "-m", "3"));
        assertFalse(exists("forecast_new"));

        answer("y");
        assertEquals(0, run(new ForecastMigration(), "-s", "forecast_forecast", "-d", "forecast_new", "-m", "2"));
        try (Table table = table("forecast_new")) {
            // The loaded forecast row is read back under its key with a leading zero byte.
            Result first = table.get(new org.apache.hadoop.hbase.client.Get(new byte[]{0, 1}));
            assertEquals(1, Bytes.toInt(first.getValue(Constants.FORECAST_FAMILY, Constants.FORECAST_QUALIFIER)));
            Result second = table.get(new org.apache.hadoop.hbase.client.Get(new byte[]{0, 2, 3}).setMaxVersions());
            assertEquals(2, second.getColumnCells(Constants.FORECAST_FAMILY, Constants.FORECAST_QUALIFIER).size());
        }
        // Two rows: the loaded one and the one added above.
        assertEquals(2, UTIL.countRows(TableName.valueOf("forecast_new")));
    }

    @Test
    public void deleteTaskMigrationPrependsAZeroByteToStartAndEnd() throws Exception {
        TableName source = TableName.valueOf("tasks_backup");
        UTIL.getHBaseAdmin().createTable(new HTableDescriptor(source).addFamily(new HColumnDescriptor(Constants.DELETE_TASK_FAMILY)));
        try (Table table = table("tasks_backup")) {
            table.put(new Put(new byte[]{7})
                    .addColumn(Constants.DELETE_TASK_FAMILY, Constants.DELETE_TASK_START_QUALIFIER, new byte[]{1, 2})
                    .addColumn(Constants.DELETE_TASK_FAMILY, Constants.DELETE_TASK_END_QUALIFIER, new byte[0])
                    .addColumn(Constants.DELETE_TASK_FAMILY, Bytes.toBytes("metric"), new byte[]{3}));
        }
        answer("y");
        // A missing source table makes the run return 1.
        assertEquals(1, run(new DeleteTaskMigration(), "-s", "missing_backup", "-d", "tasks", "-m", "2"));

        answer("y");
        assertEquals(0, run(new DeleteTaskMigration(), "-s", "tasks_backup", "-d", "tasks", "-m", "2"));
        try (Table table = table("tasks")) {
            Result task = table.get(new org.apache.hadoop.hbase.client.Get(new byte[]{7}));
            // Only the start and end values get the zero byte; the empty end value stays empty,
            // and the other column is copied unchanged.
            assertArrayEquals(new byte[]{0, 1, 2}, task.getValue(Constants.DELETE_TASK_FAMILY, Constants.DELETE_TASK_START_QUALIFIER));
            assertArrayEquals(new byte[0], task.getValue(Constants.DELETE_TASK_FAMILY, Constants.DELETE_TASK_END_QUALIFIER));
            assertArrayEquals(new byte[]{3}, task.getValue(Constants.DELETE_TASK_FAMILY, Bytes.toBytes("metric")));
        }
    }

    @Test
    public void rowCounterCountsDayKeys() throws Exception {
        TableName name = TableName.valueOf("count_d");
        UTIL.getHBaseAdmin().createTable(new HTableDescriptor(name).addFamily(new HColumnDescriptor(Constants.RAW_DATA_FAMILY)));
        try (Table table = table("count_d")) {
            // 30 hourly keys from FIRST_DAY: hours 0 to 23 fall on the first day and hours 24 to
            // 29 on the second.
            for (int hour = 0; hour < 30; hour++) {
                table.put(new Put(new RowKey(2, 2, FIRST_DAY + hour * 3600L, null).toBytes(9))
                        .addColumn(Constants.RAW_DATA_FAMILY, Constants.RAW_DATA_QUALIFIER, new byte[]{1}));
            }
        }
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        // The job's counters reach the log through the Job class's logger, so an appender there
        // captures them for the final check; it is removed in finally so later tests do not write
        // into this buffer.
        Logger.getLogger(Job.class).addAppender(appender);
        try {
            answer("y");
            // With -m 4 the run returns 1.
            assertEquals(1, run(new RowCounter(), "-s", "count_d", "-m", "4"));
            answer("y");
            assertEquals(0, run(new RowCounter(), "-s", "count_d", "-m", "2"));
        } finally {
            Logger.getLogger(Job.class).removeAppender(appender);
        }
        // 30 hours from a midnight touch two days.
        assertTrue(log.toString(), log.toString().contains("ROWS_WRITE=2"));
    }
}
