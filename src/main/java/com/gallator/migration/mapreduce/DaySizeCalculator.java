/*
 * Collects the raw-data family cells of one or more HBase rows and rewrites them as cells of the
 * compressed data family. Each storeRow call merges the row's numeric samples into a
 * timestamp-ordered map and feeds them to a ReliableEncoder that lives across calls. It also keeps
 * the row's message cells and the cells of every qualifier that sorts before the raw data
 * qualifier. writeOutData follows the storeRow calls and writes, under one row key, the encoded
 * series, then the kept cells, then the messages newest first.
 */
package com.gallator.migration.mapreduce;

import com.gallator.codecs.timeseries.ReliableEncoder;
import com.gallator.migration.Constants;
import com.gallator.migration.NumericDataType;
import com.gallator.migration.RowKey;
import com.gallator.migration.TimePrecision;
import com.gallator.migration.Utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Mapper;

public class DaySizeCalculator {
    public static final int EMPTY_CALCULATOR_SIZE = 2064;
    private static final Log LOG = LogFactory.getLog(DaySizeCalculator.class);
    /*
          byte[]: qualifier; Map<Long, byte[]>: time -> value
    * */
    NavigableMap<byte[], NavigableMap<Long, byte[]>> columns;
    int maxColumnsSize = 0;

    private ReliableEncoder encoder = new ReliableEncoder();

    /*
    *  BigDecimal because of standardized approach to reading values from cells
    * */
    NavigableMap<Long, BigDecimal> valuesForCompression = new TreeMap<Long, BigDecimal>();
    private int valuesMapSize = 0;

    /**
     * Message cells gathered over all stored rows; a later row's message at an equal timestamp
     * replaces the earlier one.
     */
    private NavigableMap<Long, byte[]> messages = new TreeMap<>();
    private int messagesCount = 0;
    private int messagesSize = 0;

    /**
     * Cells kept unchanged, keyed by qualifier in byte order; a later row with the same qualifier
     * replaces that qualifier's whole timestamp map.
     */
    private NavigableMap<byte[], NavigableMap<Long, byte[]>> listOfVersions = new TreeMap<>(Bytes.BYTES_COMPARATOR);
    private int versionsCount = 0;
    private int versionsSize = 0;

    public DaySizeCalculator() {
    }

    /**
     * Emits in a fixed order: compressed series, then kept cells qualifier by qualifier, then
     * messages; an interrupted write is logged and skipped, not rethrown, so the rest still gets
     * written.
     */
    public void writeOutData(ImmutableBytesWritable rowKey, Mapper.Context context) throws IOException {
        writeOutCompressedSeries(rowKey, context);
        for (Map.Entry<byte[], NavigableMap<Long, byte[]>> versions : listOfVersions.entrySet()) {
            writeOutVersions(rowKey, versions.getKey(), versions.getValue(), context);
        }
        writeOutMessages(rowKey, context);
    }

    private void writeOutCompressedSeries(ImmutableBytesWritable rowKey, Mapper.Context context) throws IOException {
        // Nothing is written when no sample was encoded; the cell is stamped with the current
        // time, not a sample time.
        if (encoder.getCount() > 0) {
            KeyValue kv = new KeyValue(rowKey.get(), Constants.COMPRESSED_DATA_FAMILY, Constants.COMPRESSED_DATA_QUALIFIER, System.currentTimeMillis(), encoder.stop());
            try {
                context.write(rowKey, kv);
            } catch (InterruptedException ex) {
                LOG.error(String.format("Writing compressed series %s was interrupted.", RowKey.printKeyInfo(rowKey.get(), rowKey.getOffset(), rowKey.getLength(),
                        6)), ex);
                ex.printStackTrace();
            }
        }
    }


    private void writeOutVersions(ImmutableBytesWritable rowKey, byte[] qualifier, NavigableMap<Long, byte[]> versions, Mapper.Context context) throws IOException {
        for (Map.Entry<Long, byte[]> version : versions.entrySet()) {
            // Each kept cell keeps its qualifier and original timestamp and only moves into the
            // compressed data family.
            KeyValue kv = new KeyValue(rowKey.get(), Constants.COMPRESSED_DATA_FAMILY, qualifier, version.getKey(), version.getValue());
            try {
                context.write(rowKey, kv);
            } catch (InterruptedException e) {
                LOG.error(String.format("Writing version for series %s was interrupted.",
                        RowKey.printKeyInfo(rowKey.get(), rowKey.getOffset(), rowKey.getLength(), 6)));
                e.printStackTrace();
            }
        }
    }

    private void writeOutMessages(ImmutableBytesWritable rowKey, Mapper.Context context) throws IOException {
        // descendingMap writes the newest message first.
        for (Map.Entry<Long, byte[]> message : messages.descendingMap().entrySet()) {
            KeyValue kv = new KeyValue(rowKey.get(), Constants.COMPRESSED_DATA_FAMILY, Constants.MESSAGE_QUALIFIER, message.getKey(), message.getValue());
            try {
                context.write(rowKey, kv);
            } catch (InterruptedException e) {
                LOG.error(String.format("Writing messages for series %s was interrupted.",
                        RowKey.printKeyInfo(rowKey.get(), rowKey.getOffset(), rowKey.getLength(), 6)));
                e.printStackTrace();
            }
        }
    }

    public void clear() {
    }

    public void storeRow(Result row, int metricEntityLength) {
        // A row without the raw data family gives null here and is skipped entirely.
        columns = row.getMap().get(Constants.RAW_DATA_FAMILY);
        size(columns);
        if (columns != null) {
            extractValues(row, metricEntityLength);

            // Samples are encoded right after extraction and the staging map is cleared, so values
            // never mix between rows.
            for (Map.Entry<Long, BigDecimal> sample : valuesForCompression.entrySet()) {
                encoder.encode(sample.getKey(), sample.getValue());
            }
            valuesForCompression.clear();

            NavigableMap<Long, byte[]> rowMessages = columns.get(Constants.MESSAGE_QUALIFIER);
            if (rowMessages != null) {
                messages.putAll(rowMessages);
            }
            // With false the raw data qualifier itself is excluded; only qualifiers sorting
            // strictly before it are taken.
            NavigableMap<byte[], NavigableMap<Long, byte[]>> listOfRowVersions = columns.headMap(Constants.RAW_DATA_QUALIFIER, false);
            // putAll must run before columns.clear(): headMap is a view of columns, so clearing
            // first would leave nothing to copy.
            listOfVersions.putAll(listOfRowVersions);
            columns.clear();
        }
    }

    // Estimates the memory taken by the columns; the estimate is not returned.
    private int size(NavigableMap<byte[], NavigableMap<Long, byte[]>> columns) {
        if (columns == null) {
            return 0;
        }
        int result = 16 + 56 * columns.size();
        for (byte[] bytes : columns.keySet()) {
            result += bytes.length;
        }
        for (NavigableMap<Long, byte[]> versions : columns.values()) {
            result += 64 * versions.size();
        }
        return 0;
    }

    /**
     * extract values from columns storage
     * BigDecimal because of standardized approach to reading values from cells
     */
    private void extractValues(Result row, int metricEntityLength) {
        // Raw, compact, historical and archived detailed samples go into one map in that order, so
        // for a timestamp found in several sources the last one read wins.
        NavigableMap<Long, byte[]> rawData = columns.get(Constants.RAW_DATA_QUALIFIER);
        if (rawData != null) {
            for (Map.Entry<Long, byte[]> sample : rawData.entrySet()) {
                BigDecimal value = Utils.readValue(sample.getValue());
                valuesForCompression.put(sample.getKey(), value);
            }
        }

        NavigableMap<Long, byte[]> dataTypeMap = columns.get(Constants.DATA_TYPE_QUALIFIER);
        NavigableMap<Long, byte[]> dataMap = columns.get(Constants.COMPACT_DATA_QUALIFIER);
        // Compact data needs both a data type and a payload; only the cell with the highest
        // timestamp (lastEntry) of each is used.
        if (dataTypeMap != null && dataMap != null && !dataTypeMap.isEmpty() && !dataMap.isEmpty()) {
            // Without a time precision cell, offsets are read as milliseconds.
            TimePrecision timePrecision = TimePrecision.MILLISECONDS;
            NavigableMap<Long, byte[]> timePrecisionMap = columns.get(Constants.TIME_PRECISION_QUALIFIER);
            if (timePrecisionMap != null && !timePrecisionMap.isEmpty()) {
                timePrecision = TimePrecision.valueOf(Bytes.toString(timePrecisionMap.lastEntry().getValue()));
            }
            NumericDataType dataType = NumericDataType.valueOf(Bytes.toString(dataTypeMap.lastEntry().getValue()));
            byte[] data = dataMap.lastEntry().getValue();

            // The row key's timestamp is scaled by 1000; e.g. 1,700,000,000 becomes
            // 1,700,000,000,000 ms, and each decoded offset is added to it.
            long baseTimestampMillis = RowKey.getTimestamp(row.getRow(), 0, metricEntityLength) * 1000L;
            int position = 0;
            // The payload is a run of fixed-width records, an offset then a value; e.g. with
            // 4-byte offsets and 8-byte values a 24-byte payload yields two samples read at
            // positions 0 and 12.
            while (position < data.length) {
                long timestampOffset = timePrecision.fromBytesMillis(data, position);
                position += timePrecision.offsetBytesLength();
                BigDecimal value = dataType.fromBytes(data, position);
                position += dataType.getBytesLength();
                valuesForCompression.put(baseTimestampMillis + timestampOffset, value);
            }
        }

        NavigableMap<Long, byte[]> historicalData = columns.get(Constants.HISTORICAL_DATA_QUALIFIER);
        if (historicalData != null) {
            for (Map.Entry<Long, byte[]> sample : historicalData.entrySet()) {
                BigDecimal value = Utils.readValue(sample.getValue());
                valuesForCompression.put(sample.getKey(), value);
            }
        }
        NavigableMap<Long, byte[]> detailedData = columns.get(Constants.ARCHIVED_DETAILED_QUALIFIER);
        if (detailedData != null) {
            for (Map.Entry<Long, byte[]> sample : detailedData.entrySet()) {
                BigDecimal value = Utils.readValue(sample.getValue());
                valuesForCompression.put(sample.getKey(), value);
            }
        }
    }

    public int getTotalSize() {
        int result = 0;
        return result;
    }
}
