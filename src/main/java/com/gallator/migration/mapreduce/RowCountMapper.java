/*
 * Counts how many distinct (metric, entity, day) keys appear in the scanned table rows, adding one
 * to the ROWS_WRITE job counter whenever a row's day key differs from the previous row's. setup
 * runs first, checks the metric id width and derives the key prefix length that map uses to read
 * each row key.
 */
package com.gallator.migration.mapreduce;

import com.gallator.migration.Constants;
import com.gallator.migration.RowKey;
import com.gallator.migration.Utils;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Mapper;

public class RowCountMapper extends TableMapper<NullWritable, NullWritable> {
    private static final Log LOG = LogFactory.getLog(RowCountMapper.class);

    /**
     * Day key of the last counted row. It starts null, so Bytes.equals returns false and the first
     * row always counts; only adjacent rows are compared, so a key is counted once only while its
     * rows arrive one after another.
     */
    private byte[] previousKey = null;
    private int metricByteLength;
    private int metricEntityLength;

    @Override
    protected void map(ImmutableBytesWritable rowKey, Result row, Mapper.Context context) throws IOException,
            InterruptedException {
        long newDayTimestamp = Utils.calculateDayFromSeconds(RowKey.getTimestamp(
                rowKey.get(), rowKey.getOffset(), metricEntityLength));
        byte[] currentKey = RowKey.dayKey(rowKey, newDayTimestamp, metricEntityLength);
        if (!Bytes.equals(previousKey, currentKey)) {
            context.getCounter(RowCounter.JobStatics.ROWS_WRITE).increment(1);
            previousKey = currentKey;
        }
    }

    @Override
    protected void setup(Mapper.Context context) throws IOException, InterruptedException {
        metricByteLength = context.getConfiguration().getInt("com.gallator.migration.mapreduce.metricByteLength", 0);

        // Only 2 or 3 are accepted; a missing setting reads as 0 and stops the task here.
        if (metricByteLength != 2 && metricByteLength != 3) {
            throw new IllegalStateException(String.format(
                    "Mapper get invalid value of metric id byte length: %d.",
                    metricByteLength));
        }

        LOG.info("Metric byte length in source table: " + metricByteLength);

        // Metric id followed by a 3-byte entity id.
        metricEntityLength = metricByteLength + Constants.ENTITY_LENGTH;
    }

    @Override
    protected void cleanup(Mapper.Context context) throws IOException, InterruptedException {
    }

}
