/*
 * Replaces three tables with their '_new' copies and drops the raw-data family from the data
 * table, with every table named from one prefix. main derives the names, prints the plan, and
 * waits for a 'y' on standard input before connecting. For each replaced table, deleteTable
 * removes the old table only when its '_new' copy exists, and renameTable then moves the copy into
 * place through a snapshot clone. deleteFamily runs last on the data table and polls its alter
 * status.
 */
package com.gallator.migration.admin;

import com.gallator.migration.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;

/**
 * Class to remove family 'r' from the data table, and replace the forecast, last insert and metric tables
 * with their '_new' copies.
 */
public class OldDataRemover {

    public static void main(String[] args) throws IOException, ParseException, InterruptedException {

        Options options = setOptions();

        CommandLine cmd = parseArgs(args, options);
        if (cmd.hasOption("h")) {
            printUsage(options);
            return;
        }

        // With the default prefix the names are atsd_d, atsd_forecast, atsd_li and atsd_metric; -x
        // tmp_ would give tmp_d, tmp_forecast and so on.
        String tablePrefix = cmd.getOptionValue("x", "atsd_");  // 'atsd_' by default

        String dataTable = tablePrefix + "d";
        String forecastTable = tablePrefix + "forecast";
        String lastInsertTable = tablePrefix + "li";
        String metricTable = tablePrefix + "metric";

        String quorum = cmd.getOptionValue("q");
        String port = cmd.getOptionValue("p");

        Configuration config = HBaseConfiguration.create();
        if (quorum != null) {
            config.set("hbase.zookeeper.quorum", quorum);
        }
        if (port != null) {
            config.set("hbase.zookeeper.property.clientPort", port);
        }

        // The whole plan is printed before the prompt, so the answer covers every table listed.
        System.out.printf("The following tables will be removed: '%s', '%s', '%s'.%n",
                forecastTable, lastInsertTable, metricTable);

        System.out.printf("The family '%s' will be removed from the '%s' table.%n",
                "r", dataTable);

        System.out.printf("Then tables '%s', '%s', '%s' will be renamed to '%s', '%s', '%s'.%n",
                forecastTable + "_new", lastInsertTable + "_new", metricTable + "_new",
                forecastTable, lastInsertTable, metricTable);

        System.out.println("Agree? (y/n):");

        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        String answer = br.readLine();

        br.close();
        // Only an exact 'y' proceeds; any other answer, or a null at end of input, prints the
        // usage and returns without connecting.
        if (!"y".equals(answer)) {
            printUsage(options);
            return;
        }

        // Each old table is deleted before its "_new" copy is cloned under that name, because a
        // clone cannot target an existing table. If a "_new" table is missing, the old one is
        // kept. The raw family is dropped last.
        try (Connection connection = ConnectionFactory.createConnection(config)) {
            // Tables are handled in the order last insert, forecast, metric; an exception in any
            // step propagates out and skips all later steps, including the family removal.
            deleteTable(lastInsertTable, connection);
            renameTable(lastInsertTable, connection);
            deleteTable(forecastTable, connection);
            renameTable(forecastTable, connection);
            deleteTable(metricTable, connection);
            renameTable(metricTable, connection);
            deleteFamily(dataTable, connection);
        }
    }

    private static Options setOptions() {

        Options options = new Options();

        // Every option is optional, so a run with no arguments uses the atsd_ prefix and the
        // loaded HBase configuration.
        Option option = new Option("x", "prefix", true, "Tables prefix. Default value: atsd_");
        option.setArgName("tables prefix");
        option.setRequired(false);
        options.addOption(option);

        option = new Option("h", "help", false, "Show usage.");
        option.setRequired(false);
        options.addOption(option);

        option = new Option("q", "zookeeper.quorum", true,
                "If not specified, the quorum configured in HBase will be used (should be single host!).");
        option.setArgName("a quorum host");
        option.setRequired(false);
        options.addOption(option);

        option = new Option("p", "zookeeper.port", true,
                "If not specified, the port configured in HBase will be used.");
        option.setArgName("port number");
        option.setRequired(false);
        options.addOption(option);

        return options;
    }

    /**
     * Any parse error prints the message and usage and exits with -1, so main never receives null.
     */
    private static CommandLine parseArgs(String[] args, Options options) {
        CommandLineParser parser = new PosixParser();
        CommandLine cmd = null;
        try {
            cmd = parser.parse(options, args);
        } catch (Exception e) {
            System.err.println("ERROR: " + e.getMessage() + "\n");
            printUsage(options);
            System.exit(-1);
        }
        return cmd;
    }

    private static void printUsage(Options options) {

        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(150, "OldDataRemover ", "", options, "", true);
    }

    private static void deleteFamily(String dataTable, Connection connection) throws IOException, InterruptedException {

        TableName tableName = TableName.valueOf(dataTable);

        try (Admin admin = connection.getAdmin()) {

            admin.flush(tableName);

            HTableDescriptor tableDescriptor = admin.getTableDescriptor(tableName);

            // If the family is already gone nothing happens and nothing is printed, so a rerun
            // stays quiet.
            if (tableDescriptor.hasFamily(Constants.RAW_DATA_FAMILY)) {
                admin.deleteColumn(tableName, Constants.RAW_DATA_FAMILY);
                // Waits up to half the operation timeout in 500 ms steps (30000 ms, or at most 60
                // sleeps, for a 60000 ms timeout), then checks once more and prints a manual-check
                // hint only if regions are still pending.
                int timeout = admin.getOperationTimeout() / 2;
                int sleepTime = 500;  // half of a second
                int pause = 0;
                while (pause < timeout && admin.getAlterStatus(tableName).getFirst() != 0) {
                    Thread.sleep(sleepTime);
                    pause += sleepTime;
                }
                if (admin.getAlterStatus(tableName).getFirst() != 0) {
                    System.out.printf("Check that family '%s' is deleted from the table '%s'.%n",
                            Constants.RAW_DATA_FAMILY_STR, dataTable);
                    System.out.println("Delete this family if it is not deleted yet.");
                }
            }
        }
    }

    /**
     * newName is the target and newName + '_new' the source; for example, atsd_li_new is cloned to
     * atsd_li through the snapshot atsd_li_new_snapshot.
     */
    private static void renameTable(String newName, Connection connection) throws IOException {

        String oldName = newName + "_new";
        TableName oldTableName = TableName.valueOf(oldName);
        TableName newTableName = TableName.valueOf(newName);

        try (Admin admin = connection.getAdmin()) {

            if (admin.tableExists(oldTableName)) {

                // The source is disabled first because HBase deletes only disabled tables, and
                // this one is deleted at the end; the snapshot is then taken of the disabled
                // table.
                admin.disableTable(oldTableName);

                String snapshotName = oldName + "_snapshot";

                admin.snapshot(snapshotName, oldTableName);
                // The clone creates newName, so deleteTable must already have removed it; the
                // snapshot is dropped once the clone exists, and the source table is deleted last.
                admin.cloneSnapshot(snapshotName, newTableName);
                admin.deleteSnapshot(snapshotName);
                admin.deleteTable(oldTableName);
            } else {
                System.out.println("Table '" + oldName + "' not found, so could not rename it.");
            }
        }
    }

    /**
     * Deletes the named table only when its '_new' replacement exists, disabling it first when
     * needed; if the table itself is missing, only a message is printed.
     */
    private static void deleteTable(String tableName, Connection connection) throws IOException {

        try (Admin admin = connection.getAdmin()) {

            TableName table = TableName.valueOf(tableName);

            // Nothing would replace the table, so it is kept.
            if (!admin.tableExists(TableName.valueOf(tableName + "_new"))) {
                System.out.println("Table '" + tableName + "_new' not found, so '" + tableName + "' is kept.");
            } else if (admin.tableExists(table)) {
                // Deletion needs a disabled table, and disabling a table that is already disabled
                // would throw, so the state is checked first.
                if (admin.isTableEnabled(table)) {
                    admin.disableTable(table);
                }
                admin.deleteTable(table);
            } else {
                System.out.println("Table '" + tableName + "' not found.");
            }
        }
    }
}
