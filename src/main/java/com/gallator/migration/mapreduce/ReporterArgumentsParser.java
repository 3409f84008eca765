/*
 * Turns the reporter's command-line arguments into four settings using Apache Commons CLI.
 * processArguments builds the option set, parses it with a POSIX parser, and exits the process on
 * a parse error or on -h. Otherwise it fills the fields from the parsed values or from defaults
 * and prints a summary. The getters return null or 0 until processArguments has run.
 */
package com.gallator.migration.mapreduce;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class ReporterArgumentsParser {
    private static final int DAY_SIZE_MB_THRESHOLD = 128;
    private static final int DAY_ROWS_NUMBER_THRESHOLD = 1000;

    private String dataTable;
    private int metricIdByteLength;
    private int daySizeThreshold;
    private int dayRowsNumberThreshold;

    public String getDataTable() {
        return dataTable;
    }

    public int getMetricIdByteLength() {
        return metricIdByteLength;
    }

    public int getDaySizeThreshold() {
        return daySizeThreshold;
    }

    public int getDayRowsNumberThreshold() {
        return dayRowsNumberThreshold;
    }

    /**
     * Only -m is required; -m, -s and -r are typed as Number, so getParsedOptionValue returns a
     * Number rather than a String, which processArguments narrows with intValue.
     */
    private Options setOptions() {
        Options options = new Options();
        Option option;
        String description;

        // The default table named here is only help text; the value actually applied is the
        // literal given to getOptionValue in processArguments, so the two must change together.
        description = String.format("Table with time series data. Default value: '%s'.", "atsd_d_backup");
        option = new Option("t", "table", true, description);
        option.setArgName("table with time series data");
        option.setRequired(false);
        options.addOption(option);

        description = "Number of bytes used to store metric id.";
        option = new Option("m", "metric_byte_length", true, description);
        option.setArgName("metric byte length");
        option.setRequired(true);
        // With a Number type, Commons CLI yields a Long for plain digits and a Double when the
        // value contains a decimal point, so '2.7' becomes 2 after intValue.
        option.setType(Number.class);
        options.addOption(option);

        description = String.format("Threshold to report memory used to store daily data, in megabytes. Default value: %d.", DAY_SIZE_MB_THRESHOLD);
        option = new Option("s", "day size", true, description);
        option.setArgName("daily data size");
        option.setRequired(false);
        option.setType(Number.class);
        options.addOption(option);

        description = String.format("Threshold to report number of rows processed to store daily data. Default value: %d.", DAY_ROWS_NUMBER_THRESHOLD);
        option = new Option("r", "day rows", true, description);
        option.setArgName("number of rows in day");
        option.setRequired(false);
        option.setType(Number.class);
        options.addOption(option);

        option = new Option("h", "help", false, "Show usage.");
        option.setRequired(false);
        options.addOption(option);

        return options;
    }

    /**
     * A parse failure such as an unknown option, an option without its argument or a missing -m
     * prints the message and the usage, then ends the process with status -1, so callers never
     * receive a null CommandLine.
     */
    private CommandLine parseArgs(String[] args, Options options) {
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

    private void printUsage(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        final String header =
                "\nScan data table specified in '-t' parameter. \n" +
                        "Estimate memory required to store data for each combination (metric, entity, day) during migration.\n" +
                        "Report cases when estimated memory exceeds threshold provided in '-s' parameter.\n" +
                        "Count number of rows used in data table to store data for a combination (metric, entity, day).\n" +
                        "Report cases when the count exceeds threshold provided in '-r' parameter.\n";
        // The final true makes the formatter also print an automatic usage line listing the
        // options.
        formatter.printHelp(200, "DataTableReporter", header, options, "", true);
    }

    public void processArguments(String[] commandLineArgs) throws ParseException, IOException {
        Options options = setOptions();
        CommandLine cmd = parseArgs(commandLineArgs, options);
        // Help is checked only after a successful parse, and -m is required, so '-h' given alone
        // takes the error path in parseArgs instead.
        if (cmd.hasOption('h')) {
            printUsage(options);
            System.exit(0);
        }

        // No presence check is needed because parseArgs has already exited if -m was missing; a
        // non-numeric value makes getParsedOptionValue throw ParseException, which this method
        // declares.
        metricIdByteLength = ((Number) cmd.getParsedOptionValue("m")).intValue();

        dataTable = cmd.getOptionValue('t', "atsd_d_backup");
        // Example: '-s 256' gives 256, while leaving out -s gives 128.
        daySizeThreshold = cmd.hasOption('s') ? ((Number) cmd.getParsedOptionValue("s")).intValue() : DAY_SIZE_MB_THRESHOLD;
        dayRowsNumberThreshold = cmd.hasOption('r') ? ((Number) cmd.getParsedOptionValue("r")).intValue() : DAY_ROWS_NUMBER_THRESHOLD;

        System.out.println(String.format(
                "Scan '%s' table and report such combinations (metric, entity, day) that: %n" +
                        "- number of rows used to store data for the combination exceeds %d;%n" +
                        "- memory required to process data for the combination during migration exceeds %d mb.%n" +
                        "It is supposed that %d bytes used in table '%s' to store metric id.",
                dataTable, dayRowsNumberThreshold, daySizeThreshold,
                metricIdByteLength, dataTable));
    }
}
