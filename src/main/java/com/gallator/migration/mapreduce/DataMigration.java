/*
 * Command-line tool run through ToolRunner that migrates, in place, the data table named by the
 * 'prefix' setting plus 'd', reading and writing the same table. migrateDataTable stores the
 * metric-plus-entity length under the key DataMapper reads and checks the client key-value size
 * limit. It then wires DataMapper, DataGroupingComparator, DataPartitioner and DataReducer into
 * one job. The exit status is 0 on success, 1 on job failure, 2 on an exception and 3 when the
 * size limit is too small.
 */
package com.gallator.migration.mapreduce;

import com.gallator.migration.Constants;

import java.io.CharArrayWriter;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataMigration extends Configured implements Tool {
  /**
   * Counter names for the data job; DataMapper increments MAPPERS_WRITE once per row it emits.
   */
  enum Mpstat {
    MAPPERS_READ,
    MAPPERS_WRITE,
    REDUCERS_READ,
    REDUCERS_WRITE
  }

  private static final Logger LOG = LoggerFactory.getLogger(DataMigration.class);

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new DataMigration(), args);
    System.exit(res);
  }

  @Override
  public int run(String[] args) throws Exception {
    Configuration conf = getConf();
    // Without settings the table is 'atsd_d'.
    String prefix = conf.get("prefix", "atsd_");
    int metricByteLength = conf.getInt("metric_bytes", Constants.DEFAULT_METRIC_LENGTH);
    LOG.info("Bytes for metric = " + metricByteLength);
    return migrateDataTable(prefix + "d", metricByteLength);
  }

  private static int migrateDataTable(String dataTable, int metricByteLength) {
    try {
      Configuration hbaseConf = HBaseConfiguration.create();
      hbaseConf.set("com.gallator.migration.mapreduce.metricEntityLength", String.valueOf(metricByteLength + Constants.ENTITY_LENGTH));
      LOG.info("HBase configuration: ");
      CharArrayWriter writer = new CharArrayWriter();
      hbaseConf.writeXml(writer);
      writer.flush();
      LOG.info(writer.toString());
      // An unset limit reads as 0 and stops the job, so the configuration must allow cells of at
      // least KEYVALUE_MAXSIZE bytes before anything is scanned.
      if (hbaseConf.getInt("hbase.client.keyvalue.maxsize", 0) < Constants.KEYVALUE_MAXSIZE) {
        LOG.error("hbase.client.keyvalue.maxsize "
            + hbaseConf.getInt("hbase.client.keyvalue.maxsize", -11)
            + " less than KEYVALUE_MAXSIZE "
            + Constants.KEYVALUE_MAXSIZE);
        return 3;
      }
      Job job = Job.getInstance(hbaseConf, "data table migration job");
      job.setJarByClass(DataMigration.class);

      // All versions of the raw family are read, so every stored value reaches the mapper; 1000
      // rows are fetched per RPC, and block caching is off for this full scan.
      Scan scan = new Scan()
          .addFamily(Constants.RAW_DATA_FAMILY)
          .setMaxVersions(Integer.MAX_VALUE);
      scan.setCaching(1000);
      scan.setCacheBlocks(false);

      TableMapReduceUtil.initTableMapperJob(
          dataTable,
          scan,
          DataMapper.class,
          ImmutableBytesWritable.class,
          Result.class,
          job);

      job.setGroupingComparatorClass(DataGroupingComparator.class);

      TableMapReduceUtil.initTableReducerJob(
          dataTable,
          DataReducer.class,
          job,
          DataPartitioner.class);

      LOG.info("Data table migration job configured.");
      return job.waitForCompletion(true) ? 0 : 1;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 2;
  }

  /**
   * Map-only job over the 'li' table that reads only the latest version; NullOutputFormat with
   * zero reducers means nothing is emitted through the job output, and the completion status is
   * not returned.
   */
  private void runLastInsertTransformationMapper(String prefix) {
    try {
      Configuration conf = HBaseConfiguration.create();
      Job job = Job.getInstance(conf, "Last Insert table migration only mapper job.");
      job.setJarByClass(DataMigration.class);

      Scan scan = new Scan()
          .setMaxVersions(1)
          .addFamily(Constants.LI_DATA_FAMILY);
      scan.setCaching(500);
      scan.setCacheBlocks(false);

      TableMapReduceUtil.initTableMapperJob(
          prefix + "li",
          scan,
          LastInsertMapper.class,
          null, null,
          job);

      job.setOutputFormatClass(NullOutputFormat.class);
      job.setNumReduceTasks(0);

      job.waitForCompletion(true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
