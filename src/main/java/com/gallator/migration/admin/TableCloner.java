/*
 * Command-line tool that, after a y/n confirmation on standard input, makes each chosen HBase
 * table available under a new name ending in a suffix. It does this by snapshotting the table,
 * cloning the snapshot into the new table and then deleting the snapshot. main parses the options
 * and picks either one table (-t) or five tables sharing a prefix (-p, default "atsd_"), with the
 * suffix from -s (default "_backup"). It opens one Connection that every cloneTable call shares,
 * and each call opens its own Admin. With -d the original is disabled and deleted, but only after
 * its clone was created.
 */
package com.gallator.migration.admin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.protobuf.generated.HBaseProtos;

/**
 * Clones HBase table(s): creates snapshot, then table cloned as table.
 * HTables refers to the same data, they are not copied.
 * Optionally deleted original table(s).
 */
public class TableCloner {

    /**
     * Clone particular table
     *
     * @param tableName          the table name to be cloned
     * @param clonedTableSuffix  the suffix used in the clone table name: 'tableName+clonedTableSuffix'
     * @param deleteOriginal     if <code>true</code> the original table will be deleted after its clone
     * @param connection         connection to use
     * @throws IOException
     */
    private static void cloneTable(final String tableName, final String clonedTableSuffix,
                            final boolean deleteOriginal, final Connection connection)
            throws IOException {
        // Example: tableName "atsd_metric" with suffix "_backup" gives the clone name
        // "atsd_metric_backup"; no separator is inserted, so the suffix must carry its own
        // underscore.
        final TableName table = TableName.valueOf(tableName);
        final String clonedTable = tableName + clonedTableSuffix;
        final TableName clonedTableName = TableName.valueOf(clonedTable);
        try (Admin admin = connection.getAdmin()) {
            // A missing source table ends this table's work with only a message, and the caller
            // moves on to the next table.
            if (!admin.tableExists(table)) {
                System.out.println("Table '" + tableName + "' not found.");
                return;
            }

            // An existing target is never overwritten; returning here, before any snapshot is
            // taken, leaves nothing behind in HBase.
            if (admin.tableExists(clonedTableName)) {
                System.out.println("Table '" + clonedTableName + "' already exists! Clone is not created!");
                return;
            }

            final String snapshotNamePrefix = tableName + "_snapshot_";
            // All snapshot names are listed once, before the loop below, so that loop can avoid
            // colliding with a snapshot that already exists.
            final List<String> names = admin.listSnapshots().stream().map(HBaseProtos.SnapshotDescription::getName).collect(Collectors.toList());
            String snapshotName;
            // Builds names like "atsd_d_snapshot_" plus the current milliseconds and retries while
            // the name is taken; the list is not refreshed, so only snapshots present at listing
            // time are avoided.
            do {
                snapshotName = snapshotNamePrefix + System.currentTimeMillis();
            } while (names.contains(snapshotName));

            // Set only when the clone succeeds; it gates deletion of the original so the original
            // is never removed unless a clone of it exists.
            boolean snapshotOfOldTableAvailable = false;

            // create snapshot of the tableName
            try {
                // If taking the snapshot fails, the method returns at once: there is no snapshot
                // to delete and no clone, so the original is untouched.
                admin.snapshot(snapshotName, table);
                System.out.printf("Snapshot '%s' of the table '%s' created.%n", snapshotName, tableName);
            } catch (IOException e) {
                System.out.printf("Failed to create snapshot with name '%s' for the table '%s'.%n",
                        snapshotName, tableName);
                e.printStackTrace();
                return;
            }

            // clone tableName from snapshot
            try {
                // Any exception here is only printed; control still falls through so the snapshot
                // gets deleted below.
                admin.cloneSnapshot(snapshotName, clonedTableName);
                snapshotOfOldTableAvailable = true;
                System.out.printf("Table '%s' is cloned from snapshot '%s'. The original data are available in this table.%n",
                        clonedTable, snapshotName);
            } catch (Exception e) {
                System.out.printf("Failed to clone snapshot '%s' on table '%s'.%n", snapshotName, clonedTable);
                e.printStackTrace();
            }

            // Runs whether or not the clone succeeded, so the snapshot is removed on both paths; a
            // failure here is only printed and does not stop deletion of the original.
            try {
                admin.deleteSnapshot(snapshotName);
                System.out.printf("Snapshot '%s' deleted.%n", snapshotName);
            } catch (Exception e) {
                System.out.printf(" Failed to delete snapshot '%s'.%n", snapshotName);
                e.printStackTrace();
            }

            // Deletion needs both a successful clone and the -d flag; otherwise the original table
            // stays as it was.
            if (snapshotOfOldTableAvailable) {
                if (deleteOriginal) {
                    // HBase deletes only disabled tables, so an enabled table is disabled first,
                    // while an already disabled one goes straight to deletion.
                    if (admin.isTableEnabled(table)) {
                        try {
                            admin.disableTable(table);
                            System.out.printf("Table '%s' successfully disabled.%n", tableName);
                        } catch (IOException e) {
                            // Returning here leaves the original enabled and undeleted, while its
                            // clone still exists.
                            System.out.printf("Failed to disable table '%s'. Table is not deleted.%n", tableName);
                            e.printStackTrace();
                            return;
                        }
                    }
                    try {
                        admin.deleteTable(table);
                        System.out.printf("Table '%s' successfully deleted.%n", tableName);
                    } catch (IOException e) {
                        System.out.printf("Failed to delete table '%s'.%n", tableName);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Order of work: parse options, honour -h, pick the tables, ask for confirmation, then clone
     * each table over one connection.
     */
    public static void main(final String[] args) throws IOException, ParseException, InterruptedException {
        Options options = setOptions();
        CommandLine cmd = parseArgs(args, options);

        // -h prints usage and returns before standard input is read or HBase is contacted.
        if (cmd.hasOption("h")) {
            printUsage(options);
            return;
        }

        final boolean deleteOriginalTables = cmd.hasOption('d');

        String[] tablesToClone;
        String option;

        // -t wins over -p: with -t only that one table is cloned and any -p value is ignored.
        // Example: "-p x_" without -t gives x_d, x_delete_task, x_forecast, x_li and x_metric.
        if (cmd.hasOption('t')) {
            option = cmd.getOptionValue('t');
            tablesToClone = new String[]{option};
        } else {
            option = cmd.getOptionValue('p', "atsd_");
            tablesToClone = new String[]{option + "d", option + "delete_task", option + "forecast",
                    option + "li", option + "metric"};
        }

        String suffix = cmd.getOptionValue('s', "_backup");

        // The configuration comes only from the HBase resources on the classpath; this tool has no
        // option to override the cluster address.
        Configuration config = HBaseConfiguration.create();
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

        System.out.printf("The table(s) %s will be cloned.%nThe clone(s) will have suffix '%s'.%n",
                Arrays.toString(tablesToClone), suffix);
        System.out.println("Tables and theirs clones refer to the same data, so data are not copied.");
        if (deleteOriginalTables)
            System.out.println("The original table(s) will be deleted, and original data will be available in clone(s).");
        System.out.println("Run? (y/n):");

        // Only the exact answer "y" proceeds; "Y", "yes" or end of input (readLine returns null)
        // cancel and print usage.
        String ans = br.readLine();
        br.close();

        if (!"y".equals(ans)) {
            printUsage(options);
            return;
        }

        // The connection stays open across all tables and is closed once the loop ends; an
        // IOException from one table's existence checks stops the loop for the remaining tables.
        try (Connection connection = ConnectionFactory.createConnection(config)) {
            for (String tableName : tablesToClone)
                cloneTable(tableName, suffix, deleteOriginalTables, connection);
        }
    }

    /**
     * Defines five optional options: -t, -p and -s take a value, while -d and -h are plain flags.
     */
    private static Options setOptions() {
        Options options = new Options();
        String description = "Table to clone. Specify full table name with prefix, e.g.: 'atsd_metric'. " +
                "The tables 'd', 'delete_task', 'forecast', 'li', and 'metric' will be cloned, in case this option is not used.";
        Option option = new Option("t", "table_name", true, description);
        option.setArgName("table to clone");
        option.setRequired(false);
        options.addOption(option);

        description = "Tables prefix to use with tables 'd', 'delete_task', 'forecast', 'li', and 'metric', in case table for" +
                " cloning is not specified. Default prefix: 'atsd_'.";
        option = new Option("p", "prefix", true, description);
        option.setArgName("ATSD tables prefix");
        option.setRequired(false);
        options.addOption(option);

        description = "Suffix used to build name of cloned table. Default suffix: '_backup'.";
        option = new Option("s", "suffix", true, description);
        option.setArgName("backup tables suffix");
        option.setRequired(false);
        options.addOption(option);

        description = "Delete original table(s) after their clones are created. The data will be available only in clone(s).";
        option = new Option("d", "delete", false, description);
        option.setRequired(false);
        options.addOption(option);

        option = new Option("h", "help", false, "Show usage.");
        option.setRequired(false);
        options.addOption(option);
        return options;
    }

    /**
     * On a parse error it prints the message and usage and exits the JVM with status -1, so main
     * never receives a null CommandLine.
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

    private static void printUsage(final Options options) {
        final HelpFormatter formatter = new HelpFormatter();
        String header = "\nClone a table specified in '-t' parameter, otherwise clone all tables affected by migration:\n" +
                "'d', 'delete_task', 'forecast', 'li', 'metric'. Specify prefix of these tables in parameter '-p'.\n" +
                " Cloned table name is table name appended by a suffix provided in parameter '-s'.\n" +
                "The table and its clone refers to the same data, so data are not copied.\n" +
                "Run with flag '-d' if you want delete original table(s).";
        formatter.printHelp(150, "TableCloner ", header, options, "", true);
    }
}
