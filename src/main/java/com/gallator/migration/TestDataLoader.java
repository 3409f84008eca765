/*
 * Drops, recreates and fills four HBase tables with a small fixed set of sample rows: a data
 * table, a last-insert table, a metric table and a forecast table, all named from one prefix. main
 * reads system properties into the two static fields and the HBase client configuration, then
 * opens one connection that each prepare method uses in turn. Every prepare method first calls
 * recreateTables, which deletes any existing table of that name and creates it with the given
 * families and version limits, and only then writes its puts, so earlier contents are lost on each
 * run.
 */
package com.gallator.migration;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

import static com.gallator.migration.Constants.*;
import static com.gallator.migration.Utils.toByteArrayWithRounding;
import static com.gallator.migration.Utils.versionValue;

class TestDataLoader {
    /**
     * Set only by main and read by the prepare methods, so main must assign it before any table
     * name is built.
     */
    private static String TABLE_PREFIX;
    /**
     * Byte width of the metric id in last-insert row keys, 2 unless the metric_bytes property
     * gives another number; a non-numeric value makes parseInt throw NumberFormatException.
     */
    private static int OLD_METRIC_LENGTH;

    public static void main(String[] args) throws IOException, ParseException, InterruptedException {
        TABLE_PREFIX = System.getProperty("prefix", "atsd_");
        OLD_METRIC_LENGTH = Integer.parseInt(System.getProperty("metric_bytes", "2"));
        Configuration config = HBaseConfiguration.create();
        String quorum = System.getProperty("zookeeper.quorum");
        // Quorum and client port are overridden only when the matching property is given;
        // otherwise the values HBaseConfiguration.create loaded from classpath files or its
        // defaults stay.
        if (quorum != null) {
            config.set("hbase.zookeeper.quorum", quorum);
        }
        String port = System.getProperty("zookeeper.port");
        if (port != null) {
            config.set("hbase.zookeeper.property.clientPort", port);
        }
        // try-with-resources closes the connection after all four tables are written, or as soon
        // as one prepare method throws, leaving the later tables untouched.
        try (Connection connection = ConnectionFactory.createConnection(config)) {
            prepareDataTable(connection);
            prepareLastInsertTable(connection);
            prepareMetricTable(connection);
            prepareForecastTable(connection);
        }
    }

    private static void prepareDataTable(Connection connection) throws IOException, ParseException, InterruptedException {
        TableName tableName = TableName.valueOf(TABLE_PREFIX + "d");

        int[] metrics = {2};
        int[] entities = {2};
        long startHour = Utils.stringToSeconds("2017-02-11 00:00:00 GMT");
        int numOfHours = 3 * 24;
        Collection<Map<Long, Long>> tagsCollection = buildTags();

        // One metric, one entity, 72 hourly buckets and three tag sets give 1 × 1 × 72 × 3 = 216
        // rows; tags vary fastest, so each hour contributes three consecutive rows.
        final int numOfRows = metrics.length * entities.length * numOfHours * tagsCollection.size();
        List<RowKey> rowKeys = new ArrayList<>(numOfRows);

        for (int metric : metrics) {
            for (int entity : entities) {
                for (int hourOffset = 0; hourOffset < numOfHours; hourOffset++) {
                    for (Map<Long, Long> tags : tagsCollection) {
                        long hour = startHour + hourOffset * SECONDS_IN_HOUR;
                        RowKey rowKey = new RowKey(metric, entity, hour, tags);
                        System.out.println(rowKey);
                        rowKeys.add(rowKey);
                    }
                }
            }
        }

        int size = rowKeys.size();
        int baseKeyLength = 9;
        byte[][] splitRowKeys = {
                rowKeys.get(13).toBytes(baseKeyLength),
                rowKeys.get(size / 5).toBytes(baseKeyLength),
                rowKeys.get(2 * size / 3).toBytes(baseKeyLength)
        };

        // Unlimited versions on the single family keep every timestamped value written below,
        // where several qualifiers get more than one version per row.
        recreateTables(connection, tableName, null, new String[]{"r"}, new int[]{Integer.MAX_VALUE});

        List<Put> puts = new ArrayList<>(rowKeys.size());
        Table table = connection.getTable(tableName);
        for (RowKey rowKey : rowKeys) {
            Put put = new Put(rowKey.toBytes(baseKeyLength));
            // Row-key hours are epoch seconds while cell timestamps here are milliseconds; the
            // cells of each row sit 0 to 4 seconds after the hour start.
            long hourMillis = rowKey.getHourTimestamp() * 1000L;
            put.addColumn(Constants.RAW_DATA_FAMILY, RAW_DATA_QUALIFIER, hourMillis, toByteArrayWithRounding(ONE));
            // The qualifier is the hour start itself as 8 big-endian bytes; versionValue with zero
            // status, zero source and null text yields a 14-byte value.
            put.addColumn(Constants.RAW_DATA_FAMILY, Bytes.toBytes(hourMillis), versionValue(FIVE.doubleValue(), 0, 0, null));
            put.addColumn(Constants.RAW_DATA_FAMILY, HISTORICAL_DATA_QUALIFIER, hourMillis + 1000L, toByteArrayWithRounding(TWO));
            put.addColumn(Constants.RAW_DATA_FAMILY, MESSAGE_QUALIFIER, hourMillis + 1000L, Bytes.toBytes("message-2"));
            // Second version of the RAW_DATA_QUALIFIER cell, 2000 ms after the first;
            // MESSAGE_QUALIFIER likewise gets versions at +1000, +2000 and +3000 ms.
            put.addColumn(Constants.RAW_DATA_FAMILY, RAW_DATA_QUALIFIER, hourMillis + 2000L, toByteArrayWithRounding(THREE));
            put.addColumn(Constants.RAW_DATA_FAMILY, MESSAGE_QUALIFIER, hourMillis + 2000L, Bytes.toBytes("message-3"));

            // Compacted payload: the offset from the hour start in the width of the TimePrecision
            // (3 big-endian bytes for MILLISECONDS, so 3000 becomes 0x00 0x0B 0xB8), followed
            // directly by the value in the fixed width of its NumericDataType.
            NumericDataType compactedValueType = NumericDataType.DECIMAL;
            TimePrecision timePrecision = TimePrecision.MILLISECONDS;
            long timestampOffset = 3000L;
            byte[] timestampBytes = timePrecision.toBytes(timestampOffset);
            byte[] valueBytes = compactedValueType.toBytes(FOUR);
            // The buffer is sized from both widths, so the two copies fill it exactly only when
            // compactedValueType.toBytes returns getBytesLength() bytes.
            byte[] compactedValue = new byte[compactedValueType.getBytesLength() + timePrecision.offsetBytesLength()];
            System.arraycopy(timestampBytes, 0, compactedValue, 0, timestampBytes.length);
            System.arraycopy(valueBytes, 0, compactedValue, timestampBytes.length, valueBytes.length);
            // The cell timestamp repeats the offset stored in the payload: hourMillis + 3000.
            put.addColumn(Constants.RAW_DATA_FAMILY, COMPACT_DATA_QUALIFIER, hourMillis + timestampOffset, compactedValue);
            // These two cells name the enums used to build the compacted payload; having no
            // explicit timestamp, they are stamped by HBase at write time.
            put.addColumn(Constants.RAW_DATA_FAMILY, DATA_TYPE_QUALIFIER, Bytes.toBytes(compactedValueType.toString()));
            put.addColumn(Constants.RAW_DATA_FAMILY, TIME_PRECISION_QUALIFIER, Bytes.toBytes(timePrecision.toString()));
            put.addColumn(Constants.RAW_DATA_FAMILY, MESSAGE_QUALIFIER, hourMillis + timestampOffset, Bytes.toBytes("message-4"));
            put.addColumn(Constants.RAW_DATA_FAMILY, ARCHIVED_DETAILED_QUALIFIER, hourMillis + 4000L, Utils.bigDecimalToBytes(NaN));
            put.addColumn(Constants.RAW_DATA_FAMILY, Bytes.toBytes(hourMillis + 4000L), versionValue(SIX.doubleValue(), 0, 0, null));
            puts.add(put);
        }
        // All 216 rows go to HBase in one batched put call.
        table.put(puts);
        table.close();
    }

    /**
     * Three tag maps in fixed order: none, {1=1} and {1=1, 2=2}; the LinkedList keeps that order,
     * which sets the row order within each hour.
     */
    private static Collection<Map<Long, Long>> buildTags() {
        Collection<Map<Long, Long>> tagsCollection = new LinkedList<>();
        Map<Long, Long> tags1 = new HashMap<>(0);
        tagsCollection.add(tags1);

        Map<Long, Long> tags2 = new HashMap<>(1);
        tags2.put(1L, 1L);
        tagsCollection.add(tags2);

        Map<Long, Long> tags3 = new HashMap<>(2);
        tags3.put(1L, 1L);
        tags3.put(2L, 2L);
        tagsCollection.add(tags3);
        return tagsCollection;
    }

    private static void prepareLastInsertTable(Connection connection) throws ParseException, IOException, InterruptedException {
        TableName sourceTableName = TableName.valueOf(TABLE_PREFIX + "li");
        int[] metrics = {1, 2};
        int[] entities = {1, 2};
        List<byte[]> rowKeys = new ArrayList<>(metrics.length * entities.length);

        for (int metric : metrics) {
            for (int entity : entities) {
                // Key is the metric id in OLD_METRIC_LENGTH bytes then the entity id in
                // ENTITY_LENGTH bytes, both big-endian via appendIdBytes; with the default width,
                // metric 1 starts 0x00 0x01.
                byte[] rowKey = new byte[OLD_METRIC_LENGTH + ENTITY_LENGTH];
                int position = 0;
                Utils.appendIdBytes(metric, rowKey, position, OLD_METRIC_LENGTH);
                position += OLD_METRIC_LENGTH;
                Utils.appendIdBytes(entity, rowKey, position, ENTITY_LENGTH);
                rowKeys.add(rowKey);
            }
        }

        // These byte strings become column qualifiers: empty, one zero byte, and 0x00 0x01.
        List<byte[]> tags = new ArrayList<>(3);
        tags.add(new byte[0]);
        tags.add(new byte[]{0x00});
        tags.add(new byte[]{0x00, 0x01});

        // Families d and c keep 2 and 1 versions; each family and qualifier pair below is written
        // once per row, so neither limit drops a cell.
        recreateTables(connection, sourceTableName, null, new String[]{"d", "c"}, new int[]{2, 1});

        List<Put> puts = new ArrayList<>(rowKeys.size());
        Table table = connection.getTable(sourceTableName);
        // counter runs across all rows and serves as both the cell timestamp and its 4-byte int
        // value, so 4 rows × 2 families × 3 qualifiers get values 1 to 24: the first row 1 to 6,
        // the last 19 to 24.
        int counter = 1;
        for (byte[] rowKey : rowKeys) {
            Put put = new Put(rowKey);
            for (byte[] family : new byte[][]{LI_COUNTER_FAMILY, LI_DATA_FAMILY}) {
                for (byte[] tag : tags) {
                    put.addColumn(family, tag, counter, Bytes.toBytes(counter));
                    counter++;
                }
            }
            puts.add(put);
        }
        table.put(puts);
        table.close();
    }

    private static void prepareMetricTable(Connection connection) throws IOException, InterruptedException {
        TableName sourceTableName = TableName.valueOf(TABLE_PREFIX + "metric");


        recreateTables(connection, sourceTableName, null, new String[]{"i", "n", "t"}, new int[]{1, 1, 1});

        Table table = connection.getTable(sourceTableName);
        // Id-to-name row: the key is the single byte 1 and the value is the metric name.
        byte[] rowKey = {1};
        Put put = new Put(rowKey).addColumn(METRIC_ID_FAMILY, METRIC_NAME_QUALIFIER, Bytes.toBytes("my_metric"));
        table.put(put);

        // Name-to-id row: the key is the name, the id is stored as a 4-byte int beside a
        // description, and the tag family holds one tag key as qualifier with its value.
        rowKey = Bytes.toBytes("my_metric");
        put = new Put(rowKey)
                .addColumn(METRIC_NAME_FAMILY, METRIC_ID_QUALIFIER, Bytes.toBytes(1))
                .addColumn(METRIC_NAME_FAMILY, METRIC_DESCRIPTION_QUALIFIER, Bytes.toBytes("my metric description"))
                .addColumn(METRIC_TAG_FAMILY, Bytes.toBytes("tag key"), Bytes.toBytes("tag value"));
        table.put(put);
        table.close();
    }

    private static void prepareForecastTable(Connection connection) throws IOException, InterruptedException {
        TableName sourceTableName = TableName.valueOf(TABLE_PREFIX + "forecast");

        recreateTables(connection, sourceTableName, null, new String[]{"f"}, new int[]{Integer.MAX_VALUE});

        Table table = connection.getTable(sourceTableName);
        byte[] rowKey = {1};
        // One cell in row 1 with timestamp 1 and the 4-byte int value 1.
        Put put = new Put(rowKey).addColumn(FORECAST_FAMILY, FORECAST_QUALIFIER, 1, Bytes.toBytes(1));
        table.put(put);
        table.close();
    }


    /**
     * families[i] gets maxVersions[i]; a null destinationTableName recreates only the source
     * table, otherwise both tables get the same families.
     */
    private static void recreateTables(Connection connection, TableName sourceTableName, TableName destinationTableName, String[] families, int[] maxVersions)
            throws InterruptedException, IOException {
        // Rejects a null source, an empty family list or mismatched array lengths before any table
        // is touched.
        if (sourceTableName == null || families.length == 0 || families.length != maxVersions.length) {
            throw new IllegalArgumentException();
        }

        TableName[] tables = destinationTableName == null ?
                new TableName[]{sourceTableName} :
                new TableName[]{sourceTableName, destinationTableName};

        for (TableName table : tables) {
            // A fresh Admin is opened and closed for each table.
            try (Admin admin = connection.getAdmin()) {
                if (admin.tableExists(table)) {
                    // HBase deletes only disabled tables, so an enabled one is disabled first.
                    if (admin.isTableEnabled(table)) {
                        admin.disableTable(table);
                    }
                    admin.deleteTable(table);
                }
                HTableDescriptor desc = new HTableDescriptor(table);
                for (int i = 0; i < families.length; i++) {
                    desc.addFamily(new HColumnDescriptor(families[i])
                            .setMaxVersions(maxVersions[i])
                    );
                }
                admin.createTable(desc);
            }
        }
    }
}
