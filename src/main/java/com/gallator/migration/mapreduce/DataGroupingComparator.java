/*
 * Makes the reduce phase group together keys that match in everything except their trailing
 * Constants.TIMESTAMP_LENGTH bytes, so keys differing only in that suffix reach one reduce call;
 * DataMigration installs it as the grouping comparator.
 */
package com.gallator.migration.mapreduce;

import com.gallator.migration.Constants;

import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;

/**
 * Groups composite keys by comparing them without their last 4 bytes.
 */
public class DataGroupingComparator extends WritableComparator {
  public DataGroupingComparator() {
    // The true flag makes the base class create key instances, so its byte-level compare
    // deserializes them and delegates to the compare below.
    super(ImmutableBytesWritable.class, true);
  }

  @Override
  public int compare(WritableComparable compositeKey1, WritableComparable compositeKey2) {
    ImmutableBytesWritable key1 = (ImmutableBytesWritable) compositeKey1;
    ImmutableBytesWritable key2 = (ImmutableBytesWritable) compositeKey2;
    return Bytes.compareTo(key1.get(), key1.getOffset(), key1.getLength() - Constants.TIMESTAMP_LENGTH,
        key2.get(), key2.getOffset(), key2.getLength() - Constants.TIMESTAMP_LENGTH);
  }
}
