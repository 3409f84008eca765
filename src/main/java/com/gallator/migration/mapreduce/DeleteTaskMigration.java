/*
 * Command-line tool that migrates the delete-task table: it parses the arguments with its default
 * source and destination table names, clones the source schema into the destination, then runs a
 * DeleteTaskMapper job from source to destination. The job runner's result becomes the exit
 * status.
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
 * Migration of ATSD "delete_task" table.
 */
public class DeleteTaskMigration extends Configured implements Tool {
    private static final Logger LOG = LoggerFactory.getLogger(DeleteTaskMigration.class);

    public static void main(String[] args) throws Exception {
        int returnCode = ToolRunner.run(HBaseConfiguration.create(), new DeleteTaskMigration(), args);
        System.exit(returnCode);
    }

    @Override
    public int run(String[] args) throws Exception {
        CommonArgumentsParser parser = new CommonArgumentsParser("atsd_delete_task_backup",
                "atsd_delete_task", "DeleteTaskMigration");
        parser.processArguments(args);
        // A failed schema clone returns 1 before any job starts.
        if (!AdminUtils.cloneTableSchema(getConf(), parser)) return 1; // error
        return CommonJobRunner.runMapperJob(getConf(),
                parser.getSourceTable(), parser.getDestTable(),
                "The 'delete_task' table migration job",
                DeleteTaskMapper.class, 1,
                null, 1000);
    }
}
