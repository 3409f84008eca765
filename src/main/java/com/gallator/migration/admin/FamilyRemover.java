/*
 * Drops one column family from an HBase table after the user confirms on standard input. main
 * parses the options, applies optional quorum and port overrides to the client configuration, and
 * asks for a 'y' answer; only then does it open a connection. deleteFamily checks that the table
 * and family exist and issues the delete. It then polls the table's alter status until no region
 * is pending or half the admin operation timeout has passed.
 */
package com.gallator.migration.admin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Class to remove a given family from a specified table (default 'atsd_d').
 */
public class FamilyRemover {

    /**
     * Used when -t is absent, and shown in the -t help text.
     */
    private static final String DEFAULT_TABLE = "atsd_d";

    public static void main(String[] args) throws IOException, InterruptedException, ParseException {

        Options options = setOptions();

        CommandLine cmd = parseArgs(args, options);
        if (cmd.hasOption("h")) {
            printUsage(options);
            return;
        }

        String familyName = cmd.getOptionValue("f");
        String tableName = cmd.getOptionValue("t", DEFAULT_TABLE);
        String quorum = cmd.getOptionValue("q");
        String port = cmd.getOptionValue("p");
        Configuration config = HBaseConfiguration.create();
        if (quorum != null) {
            config.set("hbase.zookeeper.quorum", quorum);
        }
        if (port != null) {
            config.set("hbase.zookeeper.property.clientPort", port);
        }

        // The answer is read before any connection is made, so declining never reaches the
        // cluster.
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

        System.out.println("The family '" + familyName + "' will be removed from the table '" + tableName + "'.");
        System.out.println("Agree? (y/n):");
        String answer = br.readLine();
        // Closing the reader also closes System.in for the rest of the process.
        br.close();

        // Only an exact lowercase 'y' proceeds; 'Y', 'yes', or a null at end of input prints the
        // usage and returns.
        if (!"y".equals(answer)) {
            printUsage(options);
            return;
        }

        try (Connection connection = ConnectionFactory.createConnection(config)) {

            deleteFamily(connection, tableName, familyName);
        }

    }


    private static Options setOptions() {

        Options options = new Options();

        // Required, so parsing fails and the program exits when -f is missing.
        Option option = new Option("f", "family", true, "Required option. Name of column family which should be removed.");
        option.setArgName("family name");
        option.setRequired(true);
        options.addOption(option);

        option = new Option("t", "table", true, "Table name. Default value: " + DEFAULT_TABLE + ".");
        option.setArgName("table name");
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
     * Any parse error, such as a missing -f, prints the message and usage and exits with -1, so
     * the CommandLine returned is never null.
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
        formatter.printHelp(150, "FamilyRemover ", "", options, "", true);
    }

    private static void deleteFamily(Connection connection, String tableName, String familyName)
            throws IOException, InterruptedException {

        TableName table = TableName.valueOf(tableName);
        // The family is looked up and deleted as the UTF-8 bytes of the given name.
        byte[] family = Bytes.toBytes(familyName);

        try (Admin admin = connection.getAdmin()) {

            // A missing table or family only prints a message, so running again after a successful
            // removal changes nothing.
            if (admin.tableExists(table)) {

                HTableDescriptor tableDescriptor = admin.getTableDescriptor(table);

                if (tableDescriptor.hasFamily(family)) {
                    admin.deleteColumn(table, family);

                    // The wait is capped at half the admin operation timeout and polls every 500
                    // ms; for example, a 60000 ms timeout allows 30000 ms, or at most 60 sleeps.
                    // It stops early once getFirst() reports no region left to update, and running
                    // out of time prints nothing.
                    int timeout = admin.getOperationTimeout() / 2;
                    int sleepTime = 500;  // half of a second
                    int pause = 0;
                    while (pause < timeout && admin.getAlterStatus(table).getFirst() != 0) {
                        Thread.sleep(sleepTime);
                        pause += sleepTime;
                    }
                } else {
                    System.out.println("There are no family '" + familyName + "' in the table.");
                }
            } else {
                System.out.println("Table '" + tableName + "' not found.");
            }
        }
    }
}
