package com.gallator.migration.mapreduce;

import com.gallator.migration.Constants;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * A map-only job that counts the (metric, entity, day) combinations met in the source table.
 */
public class RowCounter extends Configured implements Tool {
    private static final Log LOG = LogFactory.getLog(RowCounter.class);

    static enum JobStatics {
        ROWS_READ,
        ROWS_WRITE
    }

    public static void main(String[] args) throws Exception {
        int returnCode = ToolRunner.run(HBaseConfiguration.create(), new RowCounter(), args);
        System.exit(returnCode);
    }

    /** {@inheritDoc} */
    public int run(String[] args) throws Exception {
        long startTime = System.currentTimeMillis();
        CommonArgumentsParser parser = new CommonArgumentsParser("", "", "RowCounter");
        parser.processArguments(args);
        Job job = createSubmittableJob(parser.getSourceTable(), parser.getMetricIdByteLength());
        boolean success = job.waitForCompletion(true);
        // Integer division gives whole seconds; for example, 1999 ms reports 1.
        long elapsedTime = (System.currentTimeMillis() - startTime) / 1000;
        LOG.info("Row count job took " + elapsedTime + " seconds.");
        return success ? 0 : 1;
    }

    /**
     * Sets up the actual job.
     *
     * @param tableName table to get data from.
     * @param metricByteLength number of bytes used to store metric id.
     * @return The newly created job.
     * @throws IOException When setting up the job fails.
     */
    public Job createSubmittableJob(String tableName, int metricByteLength) throws IOException {
        Scan scan = new Scan()
                .addFamily(Constants.RAW_DATA_FAMILY)
                .setMaxVersions(Integer.MAX_VALUE);
        // A one-pass full scan gains nothing from filling the region servers' block cache.
        scan.setCacheBlocks(false);
        // 1000 rows are fetched per round trip to the region server.
        scan.setCaching(1000);
        Job job = Job.getInstance(getConf(), "row counter");
        job.setJarByClass(RowCounter.class);
        // Speculative execution is off, so each split is scanned by only one attempt at a time.
        job.getConfiguration().setBoolean("mapreduce.map.speculative", false);
        // RowCountMapper.setup reads this key and rejects any value other than 2 or 3.
        job.getConfiguration().setInt("com.gallator.migration.mapreduce.metricByteLength", metricByteLength);
        // Map-only job. The result is the ROWS_WRITE counter, and NullOutputFormat discards any
        // map output.
        job.setNumReduceTasks(0);
        TableMapReduceUtil.initTableMapperJob(tableName, scan, RowCountMapper.class, null, null, job);
        job.setOutputFormatClass(NullOutputFormat.class);
        return job;
    }
}
