/*
 * Configures and runs one HBase MapReduce job that scans a source table with the given mapper,
 * which emits row keys and Puts. IdentityTableReducer writes those Puts unchanged into the
 * destination table. The method returns 0 when the job succeeds, 1 when it finishes
 * unsuccessfully, and 2 when setup or execution throws, after printing the stack trace.
 */
package com.gallator.migration.mapreduce;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.IdentityTableReducer;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.mapreduce.Job;

public class CommonJobRunner {
  static int runMapperJob(Configuration conf, String sourceTable, String destinationTable,
                            String jobName, Class mapper, int maxVersions, byte[] family,
                            int rowsPerRPC) {
    try {
      Job job = Job.getInstance(conf, jobName);
      job.setJarByClass(mapper);

      Scan scan = new Scan()
          .setMaxVersions(maxVersions);
      // A null family means every column family is scanned.
      if (family != null) {
        scan.addFamily(family);
      }
      scan.setCaching(rowsPerRPC);
      scan.setCacheBlocks(false);

      TableMapReduceUtil.initTableMapperJob(
          sourceTable,
          scan,
          mapper,
          ImmutableBytesWritable.class,
          Put.class,
          job);
      TableMapReduceUtil.initTableReducerJob(destinationTable, IdentityTableReducer.class, job);
      return job.waitForCompletion(true) ? 0 : 1;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 2;
  }
}
