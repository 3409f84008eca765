package com.gallator.migration.mapreduce;

import com.gallator.migration.Constants;
import com.gallator.migration.RowKey;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableReducer;

/**
 * Turns one group of DataMapper's composite keys, the rows of one series and day in hour order,
 * into one new-schema row: the same cells that DataImporter writes for them.
 */
public class DataReducer extends TableReducer<ImmutableBytesWritable, Result, ImmutableBytesWritable> {
  private int metricEntityLength;
  private final SeriesDailyData seriesDailyData = new SeriesDailyData();

  @Override
  protected void setup(Context context) {
    metricEntityLength = context.getConfiguration()
        .getInt("com.gallator.migration.mapreduce.metricEntityLength", 0);
  }

  @Override
  protected void reduce(ImmutableBytesWritable compositeKey, Iterable<Result> rows, Context context)
      throws IOException, InterruptedException {
    // The composite key is the day key followed by the 4 bytes of the row's hour.
    ImmutableBytesWritable dayKey = new ImmutableBytesWritable(compositeKey.copyBytes(), 0,
        compositeKey.getLength() - Constants.TIMESTAMP_LENGTH);
    long dayTimestamp = RowKey.getTimestamp(dayKey.get(), 0, metricEntityLength);
    ImmutableBytesWritable newKey = RowKey.newSchemaKey(dayKey, dayTimestamp, metricEntityLength);
    seriesDailyData.clear();
    for (Result row : rows) {
      seriesDailyData.storeRow(row, metricEntityLength);
      context.getCounter(DataMigration.Mpstat.REDUCERS_READ).increment(1);
    }
    Put put = seriesDailyData.toPut(newKey);
    if (!put.isEmpty()) {
      context.write(newKey, put);
      context.getCounter(DataMigration.Mpstat.REDUCERS_WRITE).increment(1);
    }
  }
}
