/*
 * Command-line tool that prepares HBase tables for migration after a y/n confirmation on standard
 * input. It copies the schemas of the forecast and metric tables into new empty tables whose names
 * end in "_new". It also builds a new li table from settings in Constants and adds the
 * Constants.COMPRESSED_DATA_FAMILY family to the d table. main builds the table names from a
 * prefix (-x, default "atsd_"), optionally overrides the ZooKeeper quorum and port, and runs the
 * four steps in a fixed order over one shared Connection. Each step opens its own Admin and skips
 * itself with a message when its source is missing or its target already exists.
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
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;

/**
 * TableCreator is a utility to clone the schemas of some ATSD tables prior to migration. It also adds a new family to the table 'd'.
 * The schemas of the tables 'forecast' and 'metric' are cloned, and a new 'li' table is created.
 * Name of the new table(s) is appended by suffix '_new'. E.g.: from table 'atsd_metric' it creates new 'atsd_metric_new'.
 * Family 'c' (constant Constants.COMPRESSED_DATA_FAMILY) is added to the table 'd'.
 */
public class TableCreator {

    /**
     * Main method.
     * Creates new tables where converted data will be written.
     * Tables and families which already exist are skipped.
     *
     * @param args command-line parameters.
     * @throws IOException if an I/O problem occurs
     */
    public static void main(final String[] args) throws IOException, ParseException, InterruptedException {
        final Options options = setOptions();
        final CommandLine cmd = parseArgs(args, options);

        if (cmd.hasOption("h")) {
            printUsage(options);
            return;
        }

        // Example: the default prefix gives atsd_d, atsd_forecast, atsd_li and atsd_metric; the
        // "_new" suffix is appended later by the creation methods, not here.
        final String tablePrefix = cmd.getOptionValue("x", "atsd_");
        final String dataTable = tablePrefix + "d";
        final String forecastTable = tablePrefix + "forecast";
        final String lastInsertTable = tablePrefix + "li";
        final String metricTable = tablePrefix + "metric";

        // Both values stay null when their option is absent, which leaves the quorum and port from
        // the HBase configuration in effect.
        final String quorum = cmd.getOptionValue("q");
        final String port = cmd.getOptionValue("p");

        Configuration config = HBaseConfiguration.create();
        if (quorum != null) {
            config.set(HConstants.ZOOKEEPER_QUORUM, quorum);
        }
        if (port != null) {
            config.set(HConstants.ZOOKEEPER_CLIENT_PORT, port);
        }

        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        System.out.printf("The following tables will be created: %s, %s, %s.%n",
                forecastTable + "_new", lastInsertTable + "_new", metricTable + "_new");
        System.out.println("New table will not be created in the case a table with the same name already exists.");
        System.out.printf("The family %s will be added to the %s table.%n'", "c", dataTable);
        System.out.println("This family will not be created in the case a family with the same name already exists.");
        System.out.println("Agree? (y/n):");
        // Only the exact answer "y" proceeds; any other input, or end of input giving null, prints
        // usage and creates nothing.
        final String ans = br.readLine();
        br.close();
        if (!"y".equals(ans)) {
            printUsage(options);
            return;
        }

        // Steps run in this order: clone forecast, create li, clone metric, add the family to d.
        // An IOException from any step propagates and skips the steps after it.
        try (Connection connection = ConnectionFactory.createConnection(config)) {
            cloneTable(forecastTable, connection);
            createLastInsertTable(connection, lastInsertTable);
            cloneTable(metricTable, connection);
            createFamily(connection, dataTable);
        }
    }

    /**
     * Defines four optional options; here -p means the ZooKeeper port and the prefix is -x, unlike
     * TableCloner, where -p is the prefix.
     */
    private static Options setOptions() {
        Options options = new Options();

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
     * On a parse error it prints the message and usage and exits with status -1, so a null
     * CommandLine is never returned.
     */
    private static CommandLine parseArgs(final String[] args, final Options options) {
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

    /**
     * Prints the generated usage with no header or footer, 150 columns wide.
     */
    private static void printUsage(final Options options) {
        final HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(150, "TableCreator ", "", options, "", true);
    }

    /**
     * Creates the li table from scratch rather than copying a schema; the existing li table is
     * never read. Example: "atsd_li" becomes "atsd_li_new".
     */
    private static void createLastInsertTable(final Connection connection, final String lastInsertTable) throws IOException {
        final String tableName = lastInsertTable + "_new";
        final TableName table = TableName.valueOf(tableName);
        try (Admin admin = connection.getAdmin()) {
            if (admin.tableExists(table)) {
                System.out.println("Table '" + tableName + "' already exists.");
                return;
            }

            // The table gets one family, whose in-memory flag and maximum versions come from
            // Constants, plus the coprocessor named by Constants.LI_COPROCESSOR.
            final HTableDescriptor tableDescriptor = new HTableDescriptor(table);
            final HColumnDescriptor familyDescriptor = new HColumnDescriptor(Constants.LI_DATA_FAMILY_STR)
                    .setInMemory(Constants.LI_IN_MEMORY)
                    .setMaxVersions(Constants.LI_MAX_VERSIONS);
            tableDescriptor.addFamily(familyDescriptor);
            tableDescriptor.addCoprocessor(Constants.LI_COPROCESSOR);
            admin.createTable(tableDescriptor);
        }
    }

    /**
     * Alters the existing d table in place rather than creating a new table, then waits for its
     * regions to pick up the change.
     */
    private static void createFamily(final Connection connection, final String dataTable)
            throws IOException, InterruptedException {
        final TableName table = TableName.valueOf(dataTable);
        // Integer.MAX_VALUE as maximum versions means the family keeps every version of a cell
        // rather than trimming to a fixed count.
        final HColumnDescriptor familyDescriptor = new HColumnDescriptor(Constants.COMPRESSED_DATA_FAMILY)
                .setMaxVersions(Integer.MAX_VALUE);

        try (Admin admin = connection.getAdmin()) {
            if (!admin.tableExists(table)) {
                System.out.println("Table '" + dataTable + "' not found.");
                return;
            }

            HTableDescriptor tableDescriptor = admin.getTableDescriptor(table);
            if (tableDescriptor.hasFamily(Constants.COMPRESSED_DATA_FAMILY)) {
                System.out.printf("The family '%s' already exists in the table '%s'.%n",
                        "c", dataTable);
                return;
            }

            admin.addColumn(table, familyDescriptor);
            // The operation timeout is in milliseconds and half of it bounds the wait. Example: a
            // 1,200,000 ms timeout allows up to 600,000 ms, that is at most 1,200 sleeps of 500 ms
            // each.
            int maxWaitTime = (admin.getOperationTimeout() / 2);
            int sleepTime = 500;
            // wait until all regions have been altered, at most half of the operation timeout
            for (int i = 0; (i < maxWaitTime) && (admin.getAlterStatus(table).getFirst() != 0); i += sleepTime) {
                Thread.sleep(sleepTime);
            }
            // The first value of the alter status is the number of regions not yet updated; a
            // non-zero value after the loop means the wait ran out, and only a hint is printed.
            int alteredRegions = admin.getAlterStatus(table).getFirst();
            if (alteredRegions != 0) {
                System.out.printf("Check that family '%s' was created in the table '%s'.", "c", dataTable);
                System.out.println("You can create it via HBase shell, and set MaxVersions to Integer.MAX_VALUE.");
            }
        }
    }

    /**
     * Copies only the schema: no rows are transferred. Example: "atsd_forecast" becomes an empty
     * "atsd_forecast_new" with the same families and settings.
     */
    private static void cloneTable(final String tableName, final Connection connection) throws IOException {
        final String clonedTable = tableName + "_new";
        try (Admin admin = connection.getAdmin()) {
            final TableName table = TableName.valueOf(tableName);
            if (!admin.tableExists(table)) {
                System.out.println("Table '" + tableName + "' not found. Could not clone it's schema.");
                return;
            }

            final TableName clonedTableName = TableName.valueOf(clonedTable);
            if (admin.tableExists(clonedTableName)) {
                System.out.println("Table '" + clonedTable + "' already exists.");
                return;
            }

            // The source descriptor is wrapped in a new HTableDescriptor and then renamed, so the
            // new table keeps the source's families and table settings under the "_new" name.
            final HTableDescriptor tableDescriptor = new HTableDescriptor(admin.getTableDescriptor(table));
            tableDescriptor.setName(clonedTableName);
            admin.createTable(tableDescriptor);
        }
    }

}
