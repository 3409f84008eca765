/*
 * Merges empty regions of one HBase table into their neighbours, one pair per pass, until no empty
 * region or no neighbour for it remains. main turns the command line into a client configuration
 * and a connection, and mergeRegions drives the loop. In each pass getEmptyRegion picks the first
 * online region holding no rows, and getAdjacentRegion picks a region sharing a boundary key with
 * it, preferring one that is also empty. Emptiness comes from a one-row, key-only scan in isEmpty.
 * After each merge request the loop polls the table's alter status until no region is pending or
 * the await time is spent, then rescans the regions from scratch.
 */
package com.gallator.migration.admin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.KeyOnlyFilter;
import org.apache.hadoop.hbase.filter.PageFilter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Class to merge empty regions in a table iteratively, one pair at a time, with adjacent regions
 * (an adjacent empty region is preferred).
 */
public class EmptyRegionsMerger {

    /**
     * Poll interval of the merge wait loop, and also the factor that turns the -w seconds into
     * milliseconds.
     */
    private static final int SLEEP_TIME = 1000; // in milliseconds

    public static void main(String[] args) throws IOException, InterruptedException, ParseException {

        Options options = setOptions();

        CommandLine cmd = parseArgs(args, options);
        if (cmd.hasOption("h")) {
            printUsage(options);
            return;
        }

        String tableName = cmd.getOptionValue("t");

        String await = cmd.getOptionValue("w", "10");  // 10 by default

        // -w is given in seconds, so for example -w 5 gives 5 * 1000 = 5000 ms; a value that is
        // not an integer makes Integer.parseInt throw before any connection is opened.
        int mergeAwaitTime = Integer.parseInt(await) * SLEEP_TIME;

        String quorum = cmd.getOptionValue("q");
        String port = cmd.getOptionValue("p");
        Configuration config = HBaseConfiguration.create();
        // Quorum and port only override what HBaseConfiguration.create() loaded; an absent option
        // leaves that setting as configured.
        if (quorum != null) {
            config.set("hbase.zookeeper.quorum", quorum);
        }
        if (port != null) {
            config.set("hbase.zookeeper.property.clientPort", port);
        }


        // try-with-resources closes the connection even when a merge step throws.
        try (Connection connection = ConnectionFactory.createConnection(config)) {

            mergeRegions(connection, tableName, mergeAwaitTime);
        }
    }

    private static void mergeRegions(Connection connection, String tableName, int mergeAwaitTime)
            throws IOException, InterruptedException {

        TableName table = TableName.valueOf(tableName);

        try (Admin admin = connection.getAdmin()) {

            // A missing table ends the run with a message instead of an exception.
            if (admin.tableExists(table)) {

                // Each pass re-reads the region list, since a merge replaces two regions with one
                // and the previous list is stale; the loop ends only when no empty region, or no
                // neighbour for it, is found.
                while (true) {
                    admin.updateConfiguration();
                    HRegionInfo region1 = getEmptyRegion(connection, admin, table);
                    if (region1 == null) {
                        System.out.println("Table has no empty regions.");
                        break;
                    }
                    // An empty region with no online neighbour, such as a table's only region,
                    // stops the whole run rather than being skipped.
                    HRegionInfo region2 = getAdjacentRegion(connection, admin, table, region1);
                    if (region2 == null) {
                        System.out.println("Region adjacent to an empty region not found.");
                        break;
                    }

                    System.out.printf(" Merge region %n%s%n and region %n%s%n",
                            region1.getRegionNameAsString(), region2.getRegionNameAsString());

                    // false asks for a non-forced merge, which only accepts adjacent regions; the
                    // loop below then polls the table until it settles.
                    admin.mergeRegions(region1.getEncodedNameAsBytes(), region2.getEncodedNameAsBytes(), false);

                    // pause counts waited time in SLEEP_TIME steps, but the first sleep lasts 3000
                    // ms while still adding only 1000; with the default 10000 ms the loop stops
                    // after 10 passes, having slept 3000 + 9 * 1000 = 12000 ms.
                    int pause = 0;
                    boolean isFirstSleep = true;
                    while (true) {
                        System.out.printf("Await regions to be merged. Not updated regions: %s.%n",
                                admin.getAlterStatus(table).getFirst());
                        if (isFirstSleep) {
                            Thread.sleep(3000);
                            isFirstSleep = false;
                        } else {
                            Thread.sleep(SLEEP_TIME);
                        }
                        pause += SLEEP_TIME;
                        // getFirst() is the number of regions still to be updated, and 0 means the
                        // table has settled; reaching the await limit also ends the wait, and the
                        // outer loop then rescans whether or not the merge finished.
                        if (pause >= mergeAwaitTime || admin.getAlterStatus(table).getFirst() == 0) {
                            System.out.printf("Merge results. Total number of regions: %d. Not updated regions: %d.%n",
                                    admin.getAlterStatus(table).getSecond(), admin.getAlterStatus(table).getFirst());
                            break;
                        }
                    }
                }
            } else {
                System.out.println("Table '" + tableName + "' not found.");
            }
        }
    }

    /**
     * Returns an online region sharing a boundary key with regionA: the first empty one in
     * getTableRegions order, otherwise the first non-empty one, otherwise null.
     */
    private static HRegionInfo getAdjacentRegion(Connection connection,
                                                 Admin admin,
                                                 TableName table, HRegionInfo regionA) throws IOException {

        List<HRegionInfo> regions = admin.getTableRegions(table);
        List<HRegionInfo> notEmptyAdjacentRegions = new ArrayList<>();

        for (HRegionInfo regionB : regions) {

            if (regionB.isOffline()) {
                continue;
            }

            // For example, A = [b, d) and B = [d, f) gives isArightBeforeB. The length checks
            // reject the last region's empty end key, which would otherwise equal the first
            // region's empty start key and pair the two ends of the table.
            boolean isArightBeforeB = Bytes.equals(regionA.getEndKey(), regionB.getStartKey()) && regionA.getEndKey().length != 0;
            boolean isBrightBeforeA = Bytes.equals(regionB.getEndKey(), regionA.getStartKey()) && regionB.getEndKey().length != 0;

            if (!isArightBeforeB && !isBrightBeforeA) {
                continue;
            }

            // Non-empty neighbours are kept only as a fallback, so an empty neighbour later in the
            // list still wins and empty regions merge with each other first.
            if (!isEmpty(regionB, table, connection)) {
                notEmptyAdjacentRegions.add(regionB);
                continue;
            }
            return regionB;
        }

        if (!notEmptyAdjacentRegions.isEmpty()) {
            return notEmptyAdjacentRegions.get(0);
        }

        return null;
    }

    /**
     * Returns the first online region in getTableRegions order whose key range holds no row, or
     * null when every online region has data or the list is empty.
     */
    private static HRegionInfo getEmptyRegion(Connection connection,
                                              Admin admin,
                                              TableName table) throws IOException {

        List<HRegionInfo> regions = admin.getTableRegions(table);

        for (HRegionInfo region : regions) {

            if (region.isOffline()) {
                continue;
            }

            if (isEmpty(region, table, connection)) {
                return region;
            }
        }

        return null;
    }

    /**
     * A region is empty when a scan over its own key range returns no first row; an empty end key
     * makes the scan run to the end of the table.
     */
    private static boolean isEmpty(HRegionInfo regionInfo,
                                   TableName tableName,
                                   Connection connection) throws IOException {

        // KeyOnlyFilter drops cell values and PageFilter(1) limits the rows each server returns,
        // so the check fetches at most a key instead of the region's data.
        FilterList filterList = new FilterList(new KeyOnlyFilter());
        filterList.addFilter(new PageFilter(1));

        Scan scan = new Scan(regionInfo.getStartKey(), regionInfo.getEndKey()).setFilter(filterList);

        Result result;
        // A new Table and scanner are opened on every call and both are closed before returning;
        // only the first next() is needed.
        try (Table table = connection.getTable(tableName);
             ResultScanner scanner = table.getScanner(scan)) {
            result = scanner.next();
        }

        return result == null;
    }

    private static Options setOptions() {

        Options options = new Options();

        Option option = new Option("t", "table", true, "Table name.");
        option.setArgName("table name");
        option.setRequired(true);
        options.addOption(option);

        option = new Option("h", "help", false, "Show usage.");
        option.setRequired(false);
        options.addOption(option);

        option = new Option("w", "wait", true, "Region merge await time in seconds. Default value is 10 seconds.");
        option.setArgName("merge await time");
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
     * Any parse failure, including a missing required -t, prints the error and usage and exits
     * with -1, so the caller never receives null.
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
        // 150 is the line width, and true makes HelpFormatter build the usage line from the
        // options.
        formatter.printHelp(150, "EmptyRegionsMerger ", "", options, "", true);
    }
}
