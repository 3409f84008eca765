package com.gallator.migration.admin;

import com.gallator.migration.Constants;
import com.gallator.migration.RowKey;
import com.gallator.migration.Utils;
import com.gallator.migration.mapreduce.CommonArgumentsParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.KeyOnlyFilter;
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * A collection of methods for an admin over HBase.
 * There are methods for splitting and merging regions of the source table
 * and methods for creating a destination table for a migration.
 *
 */

public class AdminUtils {
    private static final Log LOG = LogFactory.getLog(AdminUtils.class);

    /**
     * Trying to split regions of source data table by split keys.
     * For each region the first row key is rounded down to an admissible key,
     * which is then used as a split point.
     *
     * @param connection connection to HBase
     * @param table      source data table
     * @param metricByteLength    number of bytes used to store metric identifier
     * @throws IOException
     * @throws InterruptedException
     */
    public static void splitDataTable(Connection connection, String table, int metricByteLength) throws IOException, InterruptedException {
        // Region list and split points are computed once, before any split. They are not refreshed
        // after each split.
        try (Admin admin = connection.getAdmin()) {
            TableName tableName = TableName.valueOf(table);

            // flush memstore to make all regions have store files
            admin.flush(tableName);

            // get regions ordered by start key
            List<HRegionInfo> regions = getSortedRegions(admin, tableName);

            // array to store calculated in this method split-keys
            List<byte[]> splitPoints = new ArrayList<>();

            for (HRegionInfo region : regions) {
                // find first row key in the region
                byte[] rowKey = getFirstRowKey(connection, table, region.getStartKey(), region.getEndKey());

                // A region with no rows, where getFirstRowKey returns null, adds no split point. A
                // first row that is inadmissible and too short throws IllegalArgumentException out
                // of this method before any split is made.
                if (rowKey != null && rowKey.length > 0) {
                    // Round the first key down to an admissible key,
                    // so that the split is made on an admissible timestamp.
                    byte[] admissibleKey = roundDownToAdmissibleKey(rowKey, metricByteLength);
                    // Skips keys that are already region boundaries or already chosen, so each
                    // split point is unique.
                    if (canUseForSplitting(admissibleKey, regions, splitPoints)) {
                        splitPoints.add(admissibleKey);
                    }
                }
            }

            boolean splitted;
            for (byte[] splitPoint : splitPoints) {
                LOG.info(String.format("Make split with row key %s: %s.",
                        RowKey.printOldKeyInfo(splitPoint, metricByteLength),
                        Bytes.toStringBinary(splitPoint)));

                // Success is detected only by the region count growing. Up to 60 polls, one second
                // apart, are made before giving up on this point.
                int numOfRegions = admin.getTableRegions(tableName).size();
                int count = 60;
                LOG.info("Number of regions before split: " + numOfRegions);
                try {
                    admin.split(tableName, splitPoint);
                    do {
                        Thread.sleep(1000);
                        int newNumberOfRegions = admin.getTableRegions(tableName).size();
                        LOG.info("Number of regions after split: " + newNumberOfRegions);
                        splitted = newNumberOfRegions > numOfRegions;
                        count--;
                    } while (!splitted && count > 0);

                    if (!splitted) {
                        LOG.warn(String.format("Failed to split in row key %s: %s.",
                                RowKey.printOldKeyInfo(splitPoint, metricByteLength),
                                Bytes.toStringBinary(splitPoint)));
                    } else {
                        LOG.info("Split success.");
                    }
                } catch (InterruptedException ex) {
                    throw ex;
                } catch (Exception ex) {
                    // A failed split is logged, and the loop goes on to the next point.
                    LOG.error(ex.getMessage());
                }
            }
        }
    }

    /**
     * Returns false when the key equals any existing region start key or any split point already
     * chosen.
     */
    private static boolean canUseForSplitting(byte[] key, List<HRegionInfo> regions, List<byte[]> splitPoints) {
        for (HRegionInfo region : regions) {
            if (Bytes.equals(key, region.getStartKey())) {
                return false;
            }
        }
        for (byte[] splitPoint : splitPoints) {
            if (Bytes.equals(key, splitPoint)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Find regions which can be merged to correct incorrect split by hands
     * and try to do it. This method does nothing if all regions hasn't
     * such problem.
     *
     * @param connection connection to HBase
     * @param table      source data table
     * @throws IOException
     * @throws InterruptedException
     */
    public static void mergeDataTable(Connection connection, String table, int metricByteLength) throws IOException, InterruptedException {
        try (Admin admin = connection.getAdmin()) {
            LOG.info("Start merging regions of " + table);
            TableName tableName = TableName.valueOf(table);
            List<HRegionInfo> regions = admin.getTableRegions(tableName);

            // store number of regions to not do cycle forever
            int counter = regions.size();

            // store pair of regions in this object
            final RegionsPair regionsToMerge = new RegionsPair();
            boolean mergeSuccess;
            // in cycle search for pair of regions which should be merged and try to merge them
            while (setPairOfMergeableRegions(admin, tableName, regionsToMerge, metricByteLength)) {
                // Each merge re-reads the regions, so a pair that fails to merge would be found
                // again. Bounding the attempts by the initial region count stops that. For
                // example, with 5 regions, at most 4 merges are tried.
                if (--counter <= 0) {
                    break;
                }
                try {
                    String firstRegionName = HRegionInfo.encodeRegionName(regionsToMerge.firstRegionEncodedName);
                    String secondRegionName = HRegionInfo.encodeRegionName(regionsToMerge.secondRegionEncodedName);
                    LOG.info(String.format("Merge regions: %s, %s.",
                            firstRegionName,
                            secondRegionName));

                    int numOfRegions = admin.getTableRegions(tableName).size();
                    int count = 60;
                    LOG.info("Number of regions before merge: " + numOfRegions);
                    // merge two mergeable regions
                    admin.mergeRegions(regionsToMerge.firstRegionEncodedName,
                            regionsToMerge.secondRegionEncodedName,
                            false);

                    // waiting for merge end
                    do {
                        Thread.sleep(1000);
                        int newNumberOfRegions = admin.getTableRegions(tableName).size();
                        LOG.info("Number of regions after merge: " + newNumberOfRegions);
                        // Success is detected only by the region count dropping, checked for up to
                        // 60 seconds.
                        mergeSuccess = newNumberOfRegions < numOfRegions;
                        count--;
                    } while (!mergeSuccess && count > 0);

                    if (!mergeSuccess) {
                        LOG.warn(String.format("Failed to merge regions: %s, %s.",
                                firstRegionName,
                                secondRegionName));
                    } else {
                        LOG.info("Merge success.");
                    }
                } catch (IOException e) {
                    LOG.error("Failed to merge regions.");
                    e.printStackTrace();
                }
            }

            // A pair still found after the loop means the attempt bound was reached or merges
            // failed.
            if (setPairOfMergeableRegions(admin, tableName, regionsToMerge, metricByteLength)) {
                LOG.error("Not all regions merged.");
            }
        }
    }

    /**
     * Creates new data table with schema according to our new key design
     * and pre-splits it with the start keys of the source table regions.
     *
     * @param connection       connection to HBase
     * @param sourceTable      source data table
     * @param destinationTable destination data table to be created
     * @param metricByteLength number of bytes used to store metric identifier
     * @return status of operation, true if success
     * @throws IOException
     */
    public static boolean createDataTable(Connection connection, String sourceTable, String destinationTable, int metricByteLength) throws IOException {
        try (Admin admin = connection.getAdmin()) {
            TableName sourceTableName = TableName.valueOf(sourceTable);
            TableName destTableName = TableName.valueOf(destinationTable);
            if (admin.tableExists(destTableName)) {
                LOG.info("Table '" + destinationTable + "' already exists. Please delete it before run the migration or set flag '-r' to rewrite existing table.");
                return false;
            }

            List<HRegionInfo> regions = admin.getTableRegions(sourceTableName);

            // prepare array of split keys
            byte[][] splitKeys = new byte[regions.size() - 1][];
            // Starts at 1 because the first region's start key is empty and cannot be a split key.
            // N source regions give N - 1 split keys.
            for (int i = 1; i < regions.size(); i++) {
                HRegionInfo region = regions.get(i);
                byte[] startKey = region.getStartKey();
                // Only logs. The inadmissible start key is still padded and used as a split point
                // below.
                if (!isKeyAdmissible(startKey, metricByteLength)) {
                    LOG.error("Not correct key for splitting detected.");
                }

                // With metricByteLength 2 this prepends one zero byte, so a 9-byte source key
                // becomes a 10-byte key with a 3-byte metric id. This matches the 0x0 prefix added
                // in getSplitKeys. With metricByteLength 3 the key is left as it is.
                splitKeys[i - 1] = Bytes.padHead(startKey, Constants.NEW_METRIC_LENGTH - metricByteLength);
            }

            // create table with all families and split keys
            HTableDescriptor tableDescriptor = new HTableDescriptor(destTableName);
            // Keeps every cell version in the destination family.
            HColumnDescriptor familyDescriptor = new HColumnDescriptor(Constants.COMPRESSED_DATA_FAMILY).setMaxVersions(Integer.MAX_VALUE);
            tableDescriptor.addFamily(familyDescriptor);
            admin.createTable(tableDescriptor, splitKeys);
        }
        return true;
    }

    public static boolean createSplittedDataTable(Connection connection, String sourceTable, String destinationTable, int metricByteLength) throws IOException {
        try (Admin admin = connection.getAdmin()) {

            TableName sourceTableName = TableName.valueOf(sourceTable);
            TableName destTableName = TableName.valueOf(destinationTable);
            if (admin.tableExists(destTableName)) {
                LOG.info("Table '" + destinationTable + "' already exists. " +
                        "Please delete it before run the migration or set flag '-r' to rewrite existing table.");
                return false;
            }

            // Skips the first region's empty start key, then rounds each remaining start key up
            // before padding it, as in createDataTable.
            List<byte[]> startKeys = getSortedRegions(admin, sourceTableName).stream()
                    .skip(1).map(HRegionInfo::getStartKey)
                    .collect(Collectors.toList());
            List<byte[]> splitKeys = roundUpToAdmissibleKey(startKeys, metricByteLength).stream()
                    .map(key -> Bytes.padHead(key, Constants.NEW_METRIC_LENGTH - metricByteLength))
                    .collect(Collectors.toList());

            HColumnDescriptor familyDescriptor = new HColumnDescriptor(Constants.COMPRESSED_DATA_FAMILY).setMaxVersions(Integer.MAX_VALUE);
            HTableDescriptor tableDescriptor = new HTableDescriptor(destTableName).addFamily(familyDescriptor);

            admin.createTable(tableDescriptor, splitKeys.toArray(new byte[splitKeys.size()][]));
            return true;
        }
    }

    public static boolean createDataTable(Connection connection, String destinationTable,
                                          List<MultiRowRangeFilter.RowRange> ranges, int metricByteLength) throws IOException {
        try (Admin admin = connection.getAdmin()) {
            TableName destTableName = TableName.valueOf(destinationTable);
            if (admin.tableExists(destTableName)) {
                LOG.info("Table '" + destinationTable + "' already exists. Please delete it before run the migration or set flag '-r' to rewrite existing table.");
                return false;
            }

            //prepare array of split keys
            byte[][] splitKeys = setSplitKeys(ranges, metricByteLength);

            // create table with all families and split keys
            HTableDescriptor tableDescriptor = new HTableDescriptor(destTableName);
            HColumnDescriptor familyDescriptor = new HColumnDescriptor(Constants.COMPRESSED_DATA_FAMILY).setMaxVersions(Integer.MAX_VALUE);
            tableDescriptor.addFamily(familyDescriptor);
            admin.createTable(tableDescriptor, splitKeys);
        }
        return true;
    }

    private static byte[][] setSplitKeys(List<MultiRowRangeFilter.RowRange> ranges, int metricByteLength) {
        List<byte[]> splitKeys = new ArrayList<>();

        for (int i = 0; i < ranges.size() - 1; i++) {
            byte[] rangeStopKey = ranges.get(i).getStopRow();
            byte[] nextRangeStartKey = ranges.get(i + 1).getStartRow();

            // The stop row of range i always becomes a split key. The first range's start and the
            // last range's stop never do. With zero or one range, the table is created unsplit.
            splitKeys.add(Bytes.padHead(rangeStopKey, Constants.NEW_METRIC_LENGTH - metricByteLength));
            // If there is a gap between consecutive ranges, the next start also becomes a split
            // key, so the gap gets its own region. For ranges [a, b) and [c, d) with b < c, the
            // splits are b and c, and region [b, c) holds only keys outside any range. When b
            // equals c, only one key is added, so no split key is duplicated.
            if (Bytes.compareTo(rangeStopKey, nextRangeStartKey) < 0) {
                splitKeys.add(Bytes.padHead(nextRangeStartKey, Constants.NEW_METRIC_LENGTH - metricByteLength));
            }
        }

        LOG.info("Keys to  split table: ");
        splitKeys.stream().forEach(key -> LOG.info(Bytes.toStringBinary(key)));

        return splitKeys.toArray(new byte[splitKeys.size()][]);
    }

    /**
     * Heuristic method to detect two mergeable regions:
     * iterate through data table regions and find the first region
     * whose start key is not admissible; it and the preceding region
     * are the pair to merge.
     *
     * @param admin      HBase admin interface
     * @param tableName  source data table's name
     * @param regionsToMerge two mergeable regions
     */
    private static boolean setPairOfMergeableRegions(Admin admin, TableName tableName,
                                                     RegionsPair regionsToMerge, int metricByteLength) throws IOException {

        // Reads fresh, contiguity-checked regions on every call, so it reflects merges already
        // done.
        List<HRegionInfo> regions = getSortedRegions(admin, tableName);

        HRegionInfo previousRegion = null;
        // iterate through all table's regions
        for (HRegionInfo region : regions) {
            byte[] startKey = region.getStartKey();
            // The first region has no previous region and an empty start key, so it is never the
            // second of a pair.
            if (startKey != null && startKey.length > 0 && previousRegion != null) {
                // the region starting with a not admissible key is merged with the previous one
                if (!isKeyAdmissible(startKey, metricByteLength)) {
                    // Fills the caller's holder and returns at the first inadmissible start key.
                    // The two regions are adjacent because they come from the sorted list.
                    regionsToMerge.firstRegionEncodedName = previousRegion.getEncodedNameAsBytes();
                    regionsToMerge.secondRegionEncodedName = region.getEncodedNameAsBytes();
                    return true;
                }
            }
            previousRegion = region;
        }
        return false;
    }

    /**
     * Detects is the passed key is admissible for splitting or not.
     * In our case it means the key is empty or its timestamp is at midnight.
     *
     * @param row     row key
     */
    private static boolean isKeyAdmissible(byte[] row, int metricByteLength) {
        // A key is admissible only at exactly metricByteLength + 3 + 4 bytes, with the 4-byte
        // timestamp at offset metricByteLength + 3. For metricByteLength 2 that is 9 bytes. Longer
        // keys, such as ones with trailing bytes, are not admissible.
        if (row.length == metricByteLength + Constants.ENTITY_LENGTH + Constants.TIMESTAMP_LENGTH) {
            long timestamp = RowKey.getTimestamp(row, 0, metricByteLength + Constants.ENTITY_LENGTH);
            return Utils.isMidnight(timestamp);
        }
        // Among keys of any other length, only the empty key counts as admissible, so a table's
        // first start key and the open end key both pass.
        return row.length == 0;
    }

    /**
     * Converts incorrect key to an admissible one
     * by rounding its timestamp down.
     */
    private static byte[] roundDownToAdmissibleKey(byte[] oldKey, int metricByteLength) {
        int metricEntityLength = metricByteLength + Constants.ENTITY_LENGTH;
        if (isKeyAdmissible(oldKey, metricByteLength)) {
            return oldKey;
        }
        // Only a non-empty key that is inadmissible reaches here. Shorter than metricByteLength +
        // 7 bytes means it has no timestamp to round, so it throws.
        if (oldKey.length < metricEntityLength + Constants.TIMESTAMP_LENGTH) {
            throw new IllegalArgumentException(String.format("The row key %s is not valid ATSD row key.", Bytes.toStringBinary(oldKey)));

        }
        long timestamp = RowKey.getTimestamp(oldKey, 0, metricEntityLength);

        long newTimestamp = Utils.calculateDayFromSeconds(timestamp);

        // The result is always exactly metricByteLength + 7 bytes. Any bytes past the timestamp in
        // the old key are dropped.
        byte[] validKey = new byte[metricEntityLength + Constants.TIMESTAMP_LENGTH];
        System.arraycopy(oldKey, 0, validKey, 0, metricEntityLength);
        RowKey.setTimestamp(validKey, newTimestamp, metricEntityLength);

        return validKey;
    }

    /**
     * Converts incorrect key to an admissible one
     * by rounding its timestamp up.
     */
    public static byte[] roundUpToAdmissibleKey(byte[] oldKey, int metricByteLength) {
        int metricEntityLength = metricByteLength + Constants.ENTITY_LENGTH;
        if (isKeyAdmissible(oldKey, metricByteLength)) {
            return oldKey;
        }
        if (oldKey.length < metricEntityLength + Constants.TIMESTAMP_LENGTH) {
            throw new IllegalArgumentException(String.format("The row key %s is not valid ATSD row key.", Bytes.toStringBinary(oldKey)));

        }
        long timestamp = RowKey.getTimestamp(oldKey, 0, metricEntityLength);

        // Differs from roundDownToAdmissibleKey only by adding a day to the day value from
        // Utils.calculateDayFromSeconds, which gives the next midnight.
        long newTimestamp = Utils.calculateDayFromSeconds(timestamp) + Constants.SECONDS_IN_DAY;

        byte[] validKey = new byte[metricEntityLength + Constants.TIMESTAMP_LENGTH];
        System.arraycopy(oldKey, 0, validKey, 0, metricEntityLength);
        RowKey.setTimestamp(validKey, newTimestamp, metricEntityLength);

        return validKey;
    }

    /**
     * Waiting until HBase will end updating table schema: split or merge regions.
     *
     * @param admin     HBase admin
     * @param tableName table to wait until update
     * @throws IOException
     * @throws InterruptedException
     */
    private static boolean waitUpdated(Admin admin, TableName tableName) throws IOException, InterruptedException {
        // Waits up to half the admin operation timeout, taken as milliseconds because each poll
        // sleeps 1000 ms.
        final int timeout = admin.getOperationTimeout() / 2;
        int pause = 0;
        final int sleepTime = 1000;

        // The first element of the alter status is taken as the number of regions not yet updated.
        // Zero means done.
        while (pause < timeout && admin.getAlterStatus(tableName).getFirst() != 0) {
            LOG.info("Not updated regions: " + admin.getAlterStatus(tableName).getFirst());
            Thread.sleep(sleepTime);
            pause += sleepTime;
        }
        if (admin.getAlterStatus(tableName).getFirst() != 0) {
            LOG.error("Not updated regions:" + admin.getAlterStatus(tableName).getFirst());
            return false;
        } else {
            LOG.info("Table schema updated successfully.");
            return true;
        }
    }

    public static List<byte[]> getSplitKeys(Connection connection, String table, int metricByteLength) throws IOException {
        TableName tableName = TableName.valueOf(table);
        List<HRegionInfo> regions;
        try (Admin admin = connection.getAdmin()) {
            // flush memstore to make all regions have store files
            admin.flush(tableName);

            // get regions ordered by start key
            regions = getSortedRegions(admin, tableName);
        }

        // array to store calculated in this method split-keys
        List<byte[]> splitPoints = new ArrayList<>(regions.size() - 1);

        // concerning manual split by time for first key in the region
        // we don't split table before first region
        for (int i = 1; i < regions.size(); i++) {
            HRegionInfo region = regions.get(i);

            // find first row key in the region
            byte[] rowKey = getFirstRowKey(connection, table, region.getStartKey(), region.getEndKey());
            if (rowKey != null && rowKey.length > 0) {
                // Round the first key down to an admissible key,
                // so that the split is made on an admissible timestamp.
                byte[] admissibleKey = roundDownToAdmissibleKey(rowKey, metricByteLength);
                // rounding may give a key which is already in the list
                if (isNew(admissibleKey, splitPoints)) {
                    splitPoints.add(admissibleKey);
                }
            }
        }

        // if metric's id uses 2 bytes in the old schema
        if (Bytes.SIZEOF_SHORT == metricByteLength) {
            // create byte with 0x0
            byte[] emptyByte = new byte[1];
            emptyByte[0] = 0x0;

            // Prepends one zero byte to every split key, as Bytes.padHead(key, 1) does in the
            // create methods.
            for (int i = 0; i < splitPoints.size(); i++) {
                // and add it before each of split keys
                splitPoints.set(i, Bytes.add(emptyByte, splitPoints.get(i)));
            }
        }
        return splitPoints;
    }

    private static boolean isNew(byte[] key, List<byte[]> splitPoints) {
        for (byte[] splitPoint : splitPoints) {
            if (Bytes.equals(key, splitPoint)) {
                return false;
            }
        }
        return true;
    }

    public static List<MultiRowRangeFilter.RowRange> getRanges(Connection connection, String tableName, int metricByteLength) throws IOException {

        List<MultiRowRangeFilter.RowRange> ranges = new ArrayList<>();
        try (Admin admin = connection.getAdmin()) {

            // Sorting by raw bytes puts the first region's empty start key first.
            List<byte[]> regionsBoundaries = admin.getTableRegions(TableName.valueOf(tableName)).stream()
                    .map(HRegionInfo::getStartKey)
                    .sorted(Bytes.BYTES_RAWCOMPARATOR)
                    .collect(Collectors.toList());
            // The open end key closes the last region, so N regions give N + 1 boundaries and N
            // candidate ranges.
            regionsBoundaries.add(HConstants.EMPTY_END_ROW);

            // Range starts are rounded up, so no range begins before its region's first admissible
            // key. Empty keys pass through unchanged because they count as admissible.
            List<byte[]> rangesStartKeys = regionsBoundaries.stream()
                    .limit(regionsBoundaries.size() - 1)
                    .map(key -> roundUpToAdmissibleKey(key, metricByteLength))
                    .collect(Collectors.toList());

            // Range stops are rounded down. A non-empty boundary shorter than metricByteLength + 7
            // bytes that is not admissible throws IllegalArgumentException here.
            List<byte[]> rangesStopKeys = regionsBoundaries.stream()
                    .skip(1)
                    .map(key -> roundDownToAdmissibleKey(key, metricByteLength))
                    .collect(Collectors.toList());

            for (int i = 0; i < rangesStartKeys.size(); i++) {
                byte[] start = rangesStartKeys.get(i);
                byte[] stop = rangesStopKeys.get(i);
                // Only ranges whose rounded start sorts strictly before their rounded stop are
                // kept. Two boundaries that round to the same key produce no range. The empty
                // stop of the last range is the end of the table, so that range is kept.
                if (stop.length == 0 || Bytes.compareTo(start, stop) < 0) {
                    ranges.add(new MultiRowRangeFilter.RowRange(start, true, stop, false));
                }

            }
            LOG.info("Ranges of row keys:");
            ranges.stream().forEach(range -> LOG.info(String.format("[%s, %s)",
                    Bytes.toStringBinary(range.getStartRow()), Bytes.toStringBinary(range.getStopRow()))));
        }
        return ranges;
    }

    public static List<byte[]> roundUpToAdmissibleKey(List<byte[]> keys, int metricByteLength) {
        return keys.stream()
                .map(key -> AdminUtils.roundUpToAdmissibleKey(key, metricByteLength))
                // Wrapped, so that keys are compared by content.
                .map(ByteBuffer::wrap).distinct().map(ByteBuffer::array)
                .collect(Collectors.toList());
    }


    static class RegionsPair {
        byte[] firstRegionEncodedName;
        byte[] secondRegionEncodedName;
    }

    public static byte[] getFirstRowKey(final Connection connection,
                                         final String tableName,
                                         final byte[] lowerBound,
                                         final byte[] upperBound) throws IOException {
        // Fetches row keys only, one row per round trip, from the inclusive start key to the
        // exclusive stop key. An empty bound leaves that side open.
        Scan scan = new Scan(lowerBound, upperBound)
                .setFilter(new KeyOnlyFilter())
                .setCaching(1);
        try (Table table = connection.getTable(TableName.valueOf(tableName));
             ResultScanner scanner = table.getScanner(scan)) {
            Result row = scanner.next();
            // Null means the key range holds no rows.
            return row == null ? null : row.getRow();
        }
    }

    public static List<HRegionInfo> getSortedRegions(Admin admin, TableName tableName) throws IOException {
        List<HRegionInfo> regions = admin.getTableRegions(tableName)
                .stream()
                .sorted((region1, region2) -> Bytes.BYTES_RAWCOMPARATOR.compare(region1.getStartKey(), region2.getStartKey()))
                .collect(Collectors.toList());
        // Each region must end exactly where the next begins. A gap or overlap, as can appear
        // while a split or merge is in flight, throws RuntimeException.
        for (int i = 1; i < regions.size(); i++) {
            if (!Bytes.equals(regions.get(i - 1).getEndKey(), regions.get(i).getStartKey())) {
                final String errorMessage = "Regions are not properly sorted by the AdminUtils#getSortedRegions method!";
                LOG.error(errorMessage);
                throw new RuntimeException(errorMessage);
            }
        }
        return regions;
    }

    public static boolean cloneTableSchema(Configuration conf, CommonArgumentsParser parser) {
        // Only a 2-byte metric id is handled. Any other width returns false without connecting.
        if (parser.getMetricIdByteLength() != Bytes.SIZEOF_SHORT) {
            System.out.println("The table needs migration only if metric id uses " + Bytes.SIZEOF_SHORT + " " +
                    "bytes in old schema.");
            return false;
        }

        try (Connection connection = ConnectionFactory.createConnection(conf)) {
            LOG.info(String.format("Start creation of destination table '%s'.",
                    parser.getDestTable()));
            boolean status = AdminUtils.cloneTableSchema(
                    connection,
                    parser.getSourceTable(),
                    parser.getDestTable(),
                    parser.isRewriteDestTable());
            if (!status) {
                LOG.error(String.format("Failed create new '%s' table.", parser.getDestTable()));
                return false;
            }

        } catch (IOException e) {
            LOG.error(String.format("Failed create new '%s' table.", parser.getDestTable()));
            e.printStackTrace();
            return false;
        }

        LOG.info(String.format("New table '%s' created.", parser.getDestTable()));
        return true;
    }

    public static boolean cloneTableSchema(Connection connection, String originalTableName, String cloneName, boolean rewriteDestTable) throws IOException {
        try (Admin admin = connection.getAdmin()) {
            TableName table = TableName.valueOf(originalTableName);
            if (!admin.tableExists(table)) {
                System.out.println("Table '" + originalTableName + "' not found.");
                return false;
            }

            TableName newTable = TableName.valueOf(cloneName);
            if (admin.tableExists(newTable)) {
                if (!rewriteDestTable) {
                    System.out.println("Table '" + cloneName + "' already exists, and I have no permission to rewrite it. ");
                    return false;

                } else {
                    // HBase deletes only disabled tables, so an enabled table is disabled first.
                    if (admin.isTableEnabled(newTable)) {
                        admin.disableTable(newTable);
                    }
                    admin.deleteTable(newTable);
                }
            }
            // Copies the source descriptor with its families and settings under the new name. No
            // split keys are passed, so the clone is created with a single region.
            HTableDescriptor tableDescriptor = new HTableDescriptor(admin.getTableDescriptor(table));
            tableDescriptor.setName(newTable);
            admin.createTable(tableDescriptor);
            return true;
        }
    }

    public static boolean createLastInsertTable(Configuration conf, CommonArgumentsParser parser) {
        if (parser.getMetricIdByteLength() != Bytes.SIZEOF_SHORT) {
            System.out.println("The table needs migration only if metric id uses " + Bytes.SIZEOF_SHORT + " " +
                    "bytes in old schema.");
            return false;
        }

        try (Connection connection = ConnectionFactory.createConnection(conf)) {
            LOG.info(String.format("Start creation of destination table '%s'.",
                    parser.getDestTable()));
            boolean status = AdminUtils.createLastInsertTable(
                    connection,
                    parser.getDestTable(),
                    parser.isRewriteDestTable());
            if (!status) {
                LOG.error(String.format("Failed create new '%s' table.", parser.getDestTable()));
                return false;
            }

        } catch (IOException e) {
            LOG.error(String.format("Failed create new '%s' table.", parser.getDestTable()));
            e.printStackTrace();
            return false;
        }

        LOG.info(String.format("New table '%s' created.", parser.getDestTable()));
        return true;
    }

    private static boolean createLastInsertTable(Connection connection, String destTable, boolean rewriteDestTable) throws IOException {
        TableName table = TableName.valueOf(destTable);
        try (Admin admin = connection.getAdmin()) {
            if (admin.tableExists(table)) {
                if (!rewriteDestTable) {
                    System.out.println("Table '" + destTable + "' already exists, and I have no permission to rewrite it. ");
                    return false;

                } else {
                    if (admin.isTableEnabled(table)) {
                        admin.disableTable(table);
                    }
                    admin.deleteTable(table);
                }
            }

            HTableDescriptor tableDescriptor = new HTableDescriptor(table);
            // Family "d" is kept in memory and holds only the latest version of each cell.
            HColumnDescriptor familyDescriptor = new HColumnDescriptor(Constants.LI_DATA_FAMILY_STR)
                    .setInMemory(Constants.LI_IN_MEMORY).setMaxVersions(Constants.LI_MAX_VERSIONS);
            tableDescriptor.addFamily(familyDescriptor);
            // The coprocessor is registered by class name. It must be on the region servers'
            // classpath when the table is created.
            tableDescriptor.addCoprocessor(Constants.LI_COPROCESSOR);
            admin.createTable(tableDescriptor);

            return true;
        }
    }

    public static void deleteTable(String tableName, Connection connection) throws IOException {
        try (Admin admin = connection.getAdmin()) {
            TableName table = TableName.valueOf(tableName);
            if (!admin.tableExists(table)) {
                System.out.println("Table '" + tableName + "' not found.");
                return;
            }

            // deleteTable requires the table to be disabled.
            if (admin.isTableEnabled(table)) {
                admin.disableTable(table);
            }
            admin.deleteTable(table);
        }
    }
}
