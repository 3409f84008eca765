/*
 * Gathers the cells of one series for one day across several HBase rows and emits them in a
 * compacted layout. Each source row goes to storeRow, which feeds its numeric samples to the
 * encoder and keeps its messages and low-ordered column versions. writeOutData then emits the
 * encoded block, the kept versions and the messages through the mapper context, while toPut
 * collects the same cells into one Put. State builds up across calls, so clear must run before the
 * next series-day is collected.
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
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * Collects data for a single time series for a single day
 * and writes it out as compressed series, column versions and messages.
 */
public class SeriesDailyData {
    private static final Log LOG = LogFactory.getLog(SeriesDailyData.class);

    /**
     * Raw-data family map of the row last given to storeRow; it is emptied after each row and
     * stays null until the first call.
     */
    NavigableMap<byte[], NavigableMap<Long, byte[]>> columns;

    /**
     * Container for reliable compression of values.
     */
    private ReliableEncoder encoder;

    /**
     * Per-row staging keyed by timestamp: when two sources give the same timestamp, the one read
     * later in extractValues wins, and iteration feeds the encoder in ascending time.
     */
    NavigableMap<Long, BigDecimal> valuesForCompression;

    /**
     * Messages are inserted in separate column.
     * To prevent repeated messages, messages' keys and values are stored in this container.
     */
    private NavigableMap<Long, byte[]> messages;

    /**
     * Keyed by qualifier with Bytes.BYTES_COMPARATOR because byte arrays have no content equality;
     * a later row's version map for a qualifier replaces the earlier one whole.
     */
    private NavigableMap<byte[], NavigableMap<Long, byte[]>> listOfVersions;

    /**
     * Set only while toPut collects the cells.
     */
    private Put put;


    public SeriesDailyData() {
        encoder = new ReliableEncoder();
        valuesForCompression = new TreeMap<>();
        messages = new TreeMap<>();
        listOfVersions = new TreeMap<>(Bytes.BYTES_COMPARATOR);
    }

    public void writeOutData(ImmutableBytesWritable rowKey, Mapper.Context context) throws IOException {
        writeOutCompressedSeries(rowKey, context);
        for (Map.Entry<byte[], NavigableMap<Long, byte[]>> versions : listOfVersions.entrySet()) {
            writeOutVersions(rowKey, versions.getKey(), versions.getValue(), context);
        }
        writeOutMessages(rowKey, context);
    }

    /**
     * Collects the same cells that writeOutData writes into one Put, for TableOutputFormat.
     */
    public Put toPut(ImmutableBytesWritable rowKey) throws IOException {
        // While put is non-null, write adds cells to it and never touches the context, which is
        // why null can be passed as the context here; resetting put afterwards sends later
        // writeOutData calls back to the context.
        put = new Put(rowKey.copyBytes());
        writeOutData(rowKey, null);
        Put result = put;
        put = null;
        return result;
    }

    private void write(ImmutableBytesWritable rowKey, KeyValue kv, Mapper.Context context)
            throws IOException, InterruptedException {
        if (put != null) {
            put.add(kv);
        } else {
            context.write(rowKey, kv);
        }
    }

    /**
     * Writes compressed data for time series.
     *
     * @throws IOException
     */
    private void writeOutCompressedSeries(ImmutableBytesWritable rowKey, Mapper.Context context) throws IOException {
        // A series whose rows gave no samples gets no compressed cell; the cell's timestamp is the
        // write time, not a sample time.
        if (encoder.getCount() > 0) {
            KeyValue kv = new KeyValue(
                    rowKey.get(),
                    Constants.COMPRESSED_DATA_FAMILY,
                    Constants.COMPRESSED_DATA_QUALIFIER,
                    System.currentTimeMillis(),
                    encoder.stop());
            // An interruption is logged and this cell skipped while the remaining writes continue;
            // IOException still reaches the caller.
            try {
                write(rowKey, kv, context);
            } catch (InterruptedException ex) {
                LOG.error(String.format("Writing compressed series %s was interrupted.",
                        RowKey.printKeyInfo(rowKey.get(), rowKey.getOffset(), rowKey.getLength(), 6)), ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes all stored versions of a cell.
     *
     * @throws IOException
     */
    private void writeOutVersions(ImmutableBytesWritable rowKey, byte[] qualifier, NavigableMap<Long, byte[]> versions,
                                  Mapper.Context context) throws IOException {
        // Each kept version becomes its own cell under the compressed family, keeping its original
        // qualifier and timestamp.
        for (Map.Entry<Long, byte[]> version : versions.entrySet()) {
            KeyValue kv = new KeyValue(rowKey.get(),
                    Constants.COMPRESSED_DATA_FAMILY,
                    qualifier,
                    version.getKey(),
                    version.getValue());
            try {
                write(rowKey, kv, context);
            } catch (InterruptedException e) {
                LOG.error(String.format("Writing version for series %s was interrupted.",
                        RowKey.printKeyInfo(rowKey.get(), rowKey.getOffset(), rowKey.getLength(), 6)));
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes messages for time series.
     *
     * @throws IOException
     */
    private void writeOutMessages(ImmutableBytesWritable rowKey, Mapper.Context context) throws IOException {
        // Messages are emitted newest first, one cell per timestamp under the message qualifier.
        for (Map.Entry<Long, byte[]> message : messages.descendingMap().entrySet()) {
            KeyValue kv = new KeyValue(
                    rowKey.get(),
                    Constants.COMPRESSED_DATA_FAMILY,
                    Constants.MESSAGE_QUALIFIER,
                    message.getKey(),
                    message.getValue());
            try {
                write(rowKey, kv, context);
            } catch (InterruptedException e) {
                LOG.error(String.format("Writing messages for series %s was interrupted.",
                        RowKey.printKeyInfo(rowKey.get(), rowKey.getOffset(), rowKey.getLength(), 6)));
                e.printStackTrace();
            }
        }
    }

    /**
     * Clear values of all fields.
     */
    public void clear() {
        if (columns != null) {
            columns.clear();
        }
        // The encoder is replaced rather than emptied; columns is null-checked because it stays
        // null until storeRow runs.
        encoder = new ReliableEncoder();
        valuesForCompression.clear();
        messages.clear();
        listOfVersions.clear();
    }

    /**
     * Extracts columns data from the row, encodes its values
     * and keeps its messages and other column versions.
     */
    public void storeRow(Result row, int metricEntityLength) {
        // A row without the raw data family leaves all state unchanged.
        columns = row.getMap().get(Constants.RAW_DATA_FAMILY);
        if (columns != null) {
            extractValues(row, metricEntityLength);
            for (Map.Entry<Long, BigDecimal> sample: valuesForCompression.entrySet()) {
                encoder.encode(sample.getKey(), sample.getValue());
            }
            // Staging is emptied after each row, so every row reaches the encoder as its own
            // ascending run of samples.
            valuesForCompression.clear();

            // Copy messages from all the keys.
            NavigableMap<Long, byte[]> rowMessages = columns.get(Constants.MESSAGE_QUALIFIER);
            if (rowMessages != null) {
                // putAll merges by timestamp, so a message at an already-seen timestamp is
                // replaced by the later row's one.
                messages.putAll(rowMessages);
            }

            // Save versions of columns preceding the raw data column as is.
            NavigableMap<byte[], NavigableMap<Long, byte[]>> listOfRowVersions = columns.headMap(Constants.RAW_DATA_QUALIFIER, false);
            listOfVersions.putAll(listOfRowVersions);
            columns.clear();
        }
    }

    /**
     * Copies data to {@code valuesForCompression}.
     */
    private void extractValues(Result row, int metricEntityLength) {
        NavigableMap<Long, byte[]> rawData = columns.get(Constants.RAW_DATA_QUALIFIER);
        if (rawData != null) {
            for (Map.Entry<Long, byte[]> sample : rawData.entrySet()) {
                BigDecimal value = Utils.readValue(sample.getValue());
                valuesForCompression.put(sample.getKey(), value);
            }
        }

        NavigableMap<Long, byte[]> dataTypeMap = columns.get(Constants.DATA_TYPE_QUALIFIER);
        NavigableMap<Long, byte[]> dataMap = columns.get(Constants.COMPACT_DATA_QUALIFIER);
        // Compact samples are decoded only when both the type and data columns have a version; the
        // latest version of type, data and precision is used, with milliseconds when no precision
        // is stored.
        if (dataTypeMap != null && dataMap != null && !dataTypeMap.isEmpty() && !dataMap.isEmpty()) {
            TimePrecision timePrecision = TimePrecision.MILLISECONDS;
            NavigableMap<Long, byte[]> timePrecisionMap = columns.get(Constants.TIME_PRECISION_QUALIFIER);
            if (timePrecisionMap != null && !timePrecisionMap.isEmpty()) {
                timePrecision = TimePrecision.valueOf(Bytes.toString(timePrecisionMap.lastEntry().getValue()));
            }
            NumericDataType dataType = NumericDataType.valueOf(Bytes.toString(dataTypeMap.lastEntry().getValue()));

            byte[] data = dataMap.lastEntry().getValue();
            // Sample time is the row key's timestamp in seconds, scaled to milliseconds, plus each
            // stored offset: a key time of 1000 and an offset of 250 give 1000250.
            long baseTimestampMillis = RowKey.getTimestamp(row.getRow(), 0, metricEntityLength) * 1000L;
            // The blob is read as back-to-back (offset, value) pairs whose widths come from the
            // precision and the data type, and position advances by both widths each time.
            for (int position = 0; position < data.length; ) {
                long timestampOffset = timePrecision.fromBytesMillis(data, position);
                position += timePrecision.offsetBytesLength();
                BigDecimal value = dataType.fromBytes(data, position);
                position += dataType.getBytesLength();
                valuesForCompression.put(baseTimestampMillis + timestampOffset, value);
            }
        }

        /* Store historical series in original values  */
        NavigableMap<Long, byte[]> historicalData = columns.get(Constants.HISTORICAL_DATA_QUALIFIER);
        // Historical and archived detailed values are staged last, so at a shared timestamp they
        // replace raw or compact values.
        if (historicalData != null) {
            for (Map.Entry<Long, byte[]> sample : historicalData.entrySet()) {
                BigDecimal value = Utils.readValue(sample.getValue());
                valuesForCompression.put(sample.getKey(), value);
            }
        }

        /* Store archived detailed series */
        NavigableMap<Long, byte[]> detailedData = columns.get(Constants.ARCHIVED_DETAILED_QUALIFIER);
        if (detailedData != null) {
            for (Map.Entry<Long, byte[]> sample : detailedData.entrySet()) {
                BigDecimal value = Utils.readValue(sample.getValue());
                valuesForCompression.put(sample.getKey(), value);
            }
        }
    }
}
