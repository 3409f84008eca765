package com.gallator.migration.mapreduce;

import com.gallator.migration.Utils;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;

/**
 * This mapper maps each row of raw data in the original table to a composite key built from its
 * row key. This serves for a secondary sort.
 */
public class DataMapper extends TableMapper<ImmutableBytesWritable, Result> {
  private ImmutableBytesWritable outputKey = new ImmutableBytesWritable();

  @Override
  protected void map(ImmutableBytesWritable rowKey, Result row, Context context)
      throws IOException, InterruptedException {
    // This is read on every call and falls back to 0 when the key is unset.
    int metricEntityLength = context.getConfiguration()
        .getInt("com.gallator.migration.mapreduce.metricEntityLength", 0);
    byte[] compositeKey = Utils.compositeKey(
        rowKey.get(), rowKey.getOffset(), rowKey.getLength(), metricEntityLength);
    // Hadoop serializes the key on write, so the single instance can be refilled on the next call.
    outputKey.set(compositeKey);
    context.write(outputKey, row);
    context.getCounter(DataMigration.Mpstat.MAPPERS_WRITE).increment(1);
  }
}
