/*
 * Mapper that collects consecutive source rows with the same metric-entity prefix and the same day
 * into per-key SeriesDailyData buffers. It emits them when that prefix or day changes, and once
 * more at cleanup. setup must run first because it fixes the prefix length. Buffers are keyed by
 * RowKey.newSchemaKey and written in that key order. After each flush they are cleared and
 * returned to a pool for reuse.
 */
package com.gallator.migration.mapreduce;

import com.gallator.migration.Constants;
import com.gallator.migration.RowKey;
import com.gallator.migration.Utils;

import java.io.IOException;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;

public class DataImporter extends TableMapper<ImmutableBytesWritable, KeyValue> {
  private static final Log LOG = LogFactory.getLog(DataImporter.class);
  private int metricByteLength;
  private int metricEntityLength;
  private Stack<SeriesDailyData> pool = new Stack<>();

  /**
   * The empty starting prefix never equals a real row prefix, so the first map call opens a new
   * group after flushing nothing.
   */
  byte[] entityAndMetric = new byte[0];
  long dayTimestamp = 0;
  Map<ImmutableBytesWritable, SeriesDailyData> dayData = new TreeMap<>();
  private int rowsInDay = 0;

  /**
   * Next row count at which the group size is logged; it grows by 1000 after each log, so a group
   * logs at rows 1001, 2001, 3001 and so on, and it resets with the group.
   */
  private int rowsInDayLoggingThreshold = 1_000;

  @Override
  public void map(ImmutableBytesWritable rowKey, Result row, Context context) throws IOException {
    // The day is derived from the timestamp that starts right after the metric and entity bytes of
    // the row key.
    long newDayTimestamp = Utils.calculateDayFromSeconds(
        RowKey.getTimestamp(rowKey.get(), rowKey.getOffset(), metricEntityLength));
    if (dayTimestamp != newDayTimestamp
        || !Bytes.equals(entityAndMetric, 0, entityAndMetric.length,
        rowKey.get(), rowKey.getOffset(), metricEntityLength)) {
      // series changed by metric or entity,
      // or the day is new,
      // so output computational data for previous series
      // and clear it
      writeOutDayData(context);
      clearDayData();
      entityAndMetric = Bytes.copy(rowKey.get(), rowKey.getOffset(), metricEntityLength);
      dayTimestamp = newDayTimestamp;
    }
    storeNewRowInDayData(rowKey, row);
    ++rowsInDay;
    if (rowsInDay > rowsInDayLoggingThreshold) {
      LOG.info(String.format("Number of rows for %s reached %d.",
          seriesInfo(rowKey), rowsInDay));
      rowsInDayLoggingThreshold += 1_000;
    }
  }

  private void clearDayData() {
    for (SeriesDailyData seriesDailyData : dayData.values()) {
      seriesDailyData.clear();
      pool.add(seriesDailyData);
    }
    dayData.clear();
    rowsInDay = 0;
    rowsInDayLoggingThreshold = 1_000;
  }

  private void storeNewRowInDayData(ImmutableBytesWritable rowKey, Result row) {
    ImmutableBytesWritable dayKey = RowKey.newSchemaKey(rowKey, dayTimestamp, metricEntityLength);
    SeriesDailyData seriesDailyData = dayData.get(dayKey);
    if (seriesDailyData == null) {
      seriesDailyData = getSeriesDailyDataObject();
      dayData.put(dayKey, seriesDailyData);
    }
    seriesDailyData.storeRow(row, metricEntityLength);
  }

  private SeriesDailyData getSeriesDailyDataObject() {
    if (pool.empty()) {
      return new SeriesDailyData();
    } else {
      return pool.pop();
    }
  }

  private void writeOutDayData(Context context)
      throws IOException {
    // ROWS_READ adds the rows of the group being flushed, while ROWS_WRITE adds the number of
    // distinct new-schema keys in it.
    context.getCounter(FastDataMigration.JobStatics.ROWS_READ).increment(rowsInDay);
    for (Map.Entry<ImmutableBytesWritable, SeriesDailyData> keyAndSeries : dayData.entrySet()) {
      keyAndSeries.getValue().writeOutData(keyAndSeries.getKey(), context);
    }
    context.getCounter(FastDataMigration.JobStatics.ROWS_WRITE).increment(dayData.size());
  }

  @Override
  protected void setup(Context context) throws IOException, InterruptedException {
    metricByteLength = context.getConfiguration()
        .getInt("com.gallator.migration.mapreduce.metricByteLength", 0);
    // Only 2 or 3 are accepted; an unset key reads as 0 and fails the task here rather than
    // producing keys of the wrong length.
    if (metricByteLength != 2 && metricByteLength != 3) {
      throw new IllegalStateException(
          String.format("Data importer get invalid value of metric id byte length: %d.", metricByteLength));
    }
    LOG.info("Metric byte length in source table: " + metricByteLength);
    // entity id takes 3 bytes after the metric id
    metricEntityLength = metricByteLength + Constants.ENTITY_LENGTH;
  }

  @Override
  protected void cleanup(Context context) throws IOException, InterruptedException {
    // Flushes the last group, which no later map call would trigger.
    writeOutDayData(context);
  }

  private String seriesInfo(ImmutableBytesWritable rowKey) {
    long metricId = Utils.bytesToLong(rowKey.get(), rowKey.getOffset(), metricByteLength);
    long entityId = Utils.bytesToLong(rowKey.get(), rowKey.getOffset() + metricByteLength,
        Constants.ENTITY_LENGTH);
    return String.format("(metric = %d, entity = %d, day = %s)",
        metricId, entityId, Utils.secondsToString(dayTimestamp));
  }
}
