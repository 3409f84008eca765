/*
 * Copies the data table in two jobs. run gets row key ranges of the source from AdminUtils,
 * optionally drops the destination and creates it from those ranges. createSubmittableJob builds a
 * map-only DataImporter job over the ranges that writes HFiles to a fresh folder; run then bulk
 * loads and deletes that folder. A second job scans only the gaps between consecutive ranges and
 * writes through DataMapper and DataReducer into the destination. The bulkloadDir field links the
 * two methods: createSubmittableJob sets it and run reads it afterwards.
 */
package com.gallator.migration.mapreduce;

import com.gallator.migration.Constants;
import com.gallator.migration.admin.AdminUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class FastDataMigration extends Configured implements Tool {

    private static final Log LOG = LogFactory.getLog(FastDataMigration.class);

    String table;

    enum JobStatics {ROWS_READ, ROWS_WRITE}

    /**
     * Set by createSubmittableJob to the HFile output folder; null until then.
     */
    Path bulkloadDir = null;

    public static void main(String[] args) throws Exception {
        int exitCode = ToolRunner.run(HBaseConfiguration.create(), new FastDataMigration(), args);
        System.exit(exitCode);
    }

    @Override
    public int run(String[] args) throws Exception {
        CommonArgumentsParser parser = new CommonArgumentsParser("atsd_d_backup", "atsd_d", "FastDataMigration");
        parser.processArguments(args);
        String sourceTableName = parser.getSourceTable();
        String destTableName = parser.getDestTable();
        int metricByteLength = parser.getMetricIdByteLength();
        List<MultiRowRangeFilter.RowRange> ranges;
        // The connection is closed before any job starts; an IOException from range building,
        // deletion or creation ends run with 1.
        try (Connection connection = ConnectionFactory.createConnection(getConf())) {
            LOG.info("Start building ranges of row keys to apply fast migration procedure.");
            ranges = AdminUtils.getRanges(connection, sourceTableName, metricByteLength);
            if (parser.isRewriteDestTable()) {
                LOG.info(String.format("Start deleting table '%s' if it already exists.", parser.getDestTable()));
                AdminUtils.deleteTable(parser.getDestTable(), connection);
            }
            LOG.info(String.format("Start creating table '%s'.", destTableName));
            // createDataTable gets the same ranges the first job scans; a false result ends run
            // with 1.
            if (!AdminUtils.createDataTable(connection, destTableName, ranges, metricByteLength)) return 1; // error
        } catch (IOException e) {
            LOG.error("Failed HBase Admin operations.");
            e.printStackTrace();
            return 1;
        }
        LOG.info("Start creation of data migration MR job for the ranges.");
        Job job = createSubmittableJob(sourceTableName, destTableName, ranges, metricByteLength);
        if (job == null) {
            LOG.error("Failed to create data migration job for the ranges.");
            return 1;
        }
        LOG.info("Start data migration job for the ranges.");
        long startTime = System.currentTimeMillis();
        // A failed job returns 1 at once, skipping both the bulk load and the out-of-range phase.
        if (!job.waitForCompletion(true)) {
            LOG.info("Map-reduce job failed, HFiles are not bulk loaded!");
            return 1;
        } else {
            LOG.info(String.format("Map-reduce job success, HFiles are loaded into %s!", bulkloadDir));
        }
        LOG.info(String.format("Start to load HFiles from outputFolder %s to table %s.",
                bulkloadDir, destTableName));
        // Takes the HFile folder and table name as arguments; 0 means the load succeeded.
        int code = new LoadIncrementalHFiles(getConf()).run(new String[]{bulkloadDir.toString(), destTableName});
        // Covers the job and the load, in whole minutes by integer division: 150,000 ms is
        // reported as 2.
        long elapsedTime = (System.currentTimeMillis() - startTime) / (1000*60);
        if (code == 0) {
            LOG.info("HFiles loaded, data table migration job completed, elapsedTime: " + elapsedTime +" minutes.");

            // do housekeeping - delete used folder for HFiles
            LOG.info(String.format("Do housekeeping - start deleting outputFolder %s.", bulkloadDir));
            FileSystem fs = FileSystem.get(getConf());
            // Recursive delete; a failed delete turns an otherwise successful load into exit code
            // 1.
            if (!fs.delete(bulkloadDir, true)) {
                LOG.error("Deleting outputFolder " + bulkloadDir + " failed! Try to delete it yourself.");
                code = 1;
            } else
                LOG.info(String.format("Folder %s deleted.", bulkloadDir));
        } else {
            LOG.info(String.format("Failed load HFiles from outputFolder %s to table %s. Try do it via HBase " +
                    "shell using org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles class.",
                    bulkloadDir, destTableName));
        }

        // Migrate out of ranges keys.
        try {
            // This phase runs whether the bulk load succeeded or not. A failure of the bulk load,
            // its cleanup or this phase gives a nonzero exit code.
            job = Job.getInstance(getConf(), "data table migration job for out of ranges keys");
            job.getConfiguration().setBoolean("mapreduce.map.speculative", false);
            // This job gets the sum of metricByteLength and Constants.ENTITY_LENGTH under its own
            // key, unlike the first job.
            job.getConfiguration().setInt("com.gallator.migration.mapreduce.metricEntityLength", metricByteLength + Constants.ENTITY_LENGTH);
            job.setJarByClass(FastDataMigration.class);
            List<MultiRowRangeFilter.RowRange> supplementRanges = getSupplement(ranges);
            // Empty when there are fewer than two ranges or consecutive ranges touch; the
            // bulk-load result is then returned.
            if (supplementRanges.isEmpty()) {
                LOG.info("There are now rows out of ranges.");
                return code;
            }
            // Reads every version of the raw data family, 1000 rows per scanner call, without
            // block caching.
            Scan scan = new Scan()
                    .addFamily(Constants.RAW_DATA_FAMILY)
                    .setMaxVersions(Integer.MAX_VALUE);
            scan.setCaching(1000);
            scan.setCacheBlocks(false);

            // A single gap becomes plain start and stop rows; several gaps need the
            // MultiRowRangeFilter.
            if (supplementRanges.size() == 1) {
                MultiRowRangeFilter.RowRange range = supplementRanges.get(0);
                scan.setStartRow(range.getStartRow())
                        .setStopRow(range.getStopRow());
            } else {
                scan.setFilter(new MultiRowRangeFilter(supplementRanges));
            }

            TableMapReduceUtil.initTableMapperJob(
                    sourceTableName,          // Input table name
                    scan,                   // Scan object
                    DataMapper.class,       // Mapper class
                    ImmutableBytesWritable.class,    // mapper output key class
                    Result.class,         // mapper output value class
                    job);                   // Job instance object

            // The grouping comparator and DataPartitioner decide how mapped rows reach
            // DataReducer; initTableReducerJob makes the reducer write to the destination table.
            job.setGroupingComparatorClass(DataGroupingComparator.class);
            TableMapReduceUtil.initTableReducerJob(destTableName, DataReducer.class, job, DataPartitioner.class);

            LOG.info("Data table migration job configured.");
            // Success returns the first phase's code, so a bulk load or cleanup failure still
            // shows in the exit code.
            return job.waitForCompletion(true) ? code : 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 2; // error
        }
    }

    /**
     * Return list of supplement ranges for input ranges
     *              |-----|      |-----|      |-----|
     * Return:           |------|      |------|
     */
    private List<MultiRowRangeFilter.RowRange> getSupplement(List<MultiRowRangeFilter.RowRange> ranges) {
        // Only neighbours are compared, so the ranges must be sorted by start key, and no gap
        // before the first or after the last range is added. Example: [a,c), [e,g), [g,k) give the
        // single gap [c,e), since c < e but g is not less than g.
        List<MultiRowRangeFilter.RowRange> supplement = new ArrayList<>();
        for (int i = 0; i < ranges.size() - 1; i++) {
            byte[] rangeStopKey = ranges.get(i).getStopRow();
            byte[] nextRangeStartKey = ranges.get(i + 1).getStartRow();
            if (Bytes.compareTo(rangeStopKey, nextRangeStartKey) < 0) {
                // The gap starts inclusively at one range's stop row and ends exclusively at the
                // next range's start row.
                supplement.add(new MultiRowRangeFilter.RowRange(rangeStopKey, true, nextRangeStartKey, false));
            }
        }

        LOG.info("Supplementary ranges: ");
        supplement.stream().forEach(range -> LOG.info(String.format("[%s, %s)",
                Bytes.toStringBinary(range.getStartRow()),
                Bytes.toStringBinary(range.getStopRow()))));
        return supplement;
    }

    /**
     * Sets up the actual job.
     *
     * @return The newly created job.
     * @throws java.io.IOException When setting up the job fails.
     */
    public Job createSubmittableJob(String sourceTable, String destTableName,
                                    List<MultiRowRangeFilter.RowRange> ranges, int metricByteLength)
            throws IOException {
        Job job = Job.getInstance(getConf(), "data table migration job for key ranges");

        job.getConfiguration().setBoolean("mapreduce.map.speculative", false);
        job.getConfiguration().setInt("com.gallator.migration.mapreduce.metricByteLength", metricByteLength);
        job.setJarByClass(FastDataMigration.class);

        // Zero reducers make the job map-only, so mapper output goes straight to the HFile output.
        job.setNumReduceTasks(0);
        Scan scan = new Scan()
                .addFamily(Constants.RAW_DATA_FAMILY)
                .setMaxVersions(Integer.MAX_VALUE);
        // With one range or none no filter is set, and the scan reads the whole source table.
        if (ranges.size() > 1) scan.setFilter(new MultiRowRangeFilter(ranges));
        scan.setCacheBlocks(false);
        scan.setCaching(1000);
        TableMapReduceUtil.initTableMapperJob(sourceTable, scan, DataImporter.class, null, null, job);

        FileSystem fs = FileSystem.get(getConf());
        Random rand = new Random();
        Path root = new Path(fs.getWorkingDirectory(), "copytable");
        fs.mkdirs(root);
        // Draws random long names under the working directory's copytable folder until one does
        // not exist yet, so no existing folder is reused.
        do {
            bulkloadDir = new Path(root, "" + rand.nextLong());
        } while (fs.exists(bulkloadDir));
        LOG.info("HFiles will be stored at " +  bulkloadDir);
        HFileOutputFormat2.setOutputPath(job, bulkloadDir);

        try (Connection connection = ConnectionFactory.createConnection(getConf());
             Table dstTable = connection.getTable(TableName.valueOf(destTableName))){
            // The HFile output is configured from the destination table, which run has created
            // before calling this.
            HFileOutputFormat2.configureIncrementalLoadMap(job, dstTable);
        }
        return job;
    }
}
