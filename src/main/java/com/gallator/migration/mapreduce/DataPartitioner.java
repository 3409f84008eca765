package com.gallator.migration.mapreduce;

import com.gallator.migration.Constants;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Partitioner;

/**
 * Partitions composite keys by all but their last 4 bytes, the prefix DataGroupingComparator
 * compares, so that one group reaches one reducer.
 */
public class DataPartitioner extends Partitioner<ImmutableBytesWritable, Result> {

    @Override
    public int getPartition(ImmutableBytesWritable compositeKey, Result row, int numPartitions) {
        int hash = Bytes.hashCode(compositeKey.get(), compositeKey.getOffset(), compositeKey.getLength() - Constants.TIMESTAMP_LENGTH);
        return (hash & Integer.MAX_VALUE) % numPartitions;
    }
}
