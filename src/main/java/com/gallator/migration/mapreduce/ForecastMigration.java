/*
 * Command-line tool that migrates the forecast table: it parses the arguments with its default
 * table names, clones the source schema into the destination and runs a
 * PrependEmptyByteToKeyMapper job between them.
 */
package com.gallator.migration.mapreduce;

import com.gallator.migration.admin.AdminUtils;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migration of ATSD "forecast" table.
 */
public class ForecastMigration extends Configured implements Tool {
    private static final Logger LOG = LoggerFactory.getLogger(ForecastMigration.class);

    public static void main(String[] args) throws Exception {
        // ToolRunner handles generic Hadoop options before run gets the rest, and its result
        // becomes the process exit code.
        int returnCode = ToolRunner.run(HBaseConfiguration.create(), new ForecastMigration(), args);
        System.exit(returnCode);
    }

    @Override
    public int run(String[] args) throws Exception {
        CommonArgumentsParser parser = new CommonArgumentsParser("atsd_forecast_backup", "atsd_forecast", "ForecastMigration");
        parser.processArguments(args);
        // A failed schema clone returns 1 and no job runs.
        if (!AdminUtils.cloneTableSchema(getConf(), parser)) return 1; // error
        return CommonJobRunner.runMapperJob(getConf(),
                parser.getSourceTable(), parser.getDestTable(),
                "The 'forecast' table migration job",
                PrependEmptyByteToKeyMapper.class, Integer.MAX_VALUE,
                null, 1000);
    }
}
