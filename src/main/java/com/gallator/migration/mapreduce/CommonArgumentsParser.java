/*
 * Parses the command line shared by the migration tools and fills in the source table, destination
 * table, metric id byte length and rewrite flag. It then asks the operator to confirm on standard
 * input. The constructor only stores the default table names and the class name shown in the usage
 * text. processArguments builds the options, parses them, and can end the JVM on a parse error, on
 * '-h', and on any answer other than 'y'.
 */
package com.gallator.migration.mapreduce;

import com.gallator.migration.Constants;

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

public class CommonArgumentsParser {
  private final String defaultSourceTable;
  private final String defaultDestinationTable;
  private final String migrationClassName;

  /**
   * Filled by processArguments; until then these hold null, 0 and false.
   */
  private String sourceTable;
  private String destTable;
  private int metricIdByteLength;
  private boolean rewriteDestTable;

  public String getSourceTable() {
    return sourceTable;
  }

  public String getDestTable() {
    return destTable;
  }

  public int getMetricIdByteLength() {
    return metricIdByteLength;
  }

  public boolean isRewriteDestTable() {
    return rewriteDestTable;
  }

  public CommonArgumentsParser(String defaultSourceTable, String defaultDestinationTable,
                               String migrationClassName) {
    this.defaultSourceTable = defaultSourceTable;
    this.defaultDestinationTable = defaultDestinationTable;
    this.migrationClassName = migrationClassName;
  }

  /**
   * Set command line options for the utility.
   * @return Options object with defined options.
   */
  private Options setOptions() {
    Options options = new Options();
    String description = String.format("Table with original data in old format. Default value: '%s'.", defaultSourceTable);
    Option option = new Option("s", "source", true, description);
    option.setArgName("table with original data");
    option.setRequired(false);
    options.addOption(option);
    description = String.format("Table where data in new format will be stored. Default value: '%s'.", defaultDestinationTable);
    option = new Option("d", "destination", true, description);
    option.setArgName("table to store converted data");
    option.setRequired(false);
    options.addOption(option);
    description = "Number of bytes used to store metric id in original data.";
    option = new Option("m", "metric_byte_length", true, description);
    option.setArgName("metric byte length");
    option.setRequired(false);
    // With this type, getParsedOptionValue returns a Number, so a non-numeric '-m' value surfaces
    // as a ParseException from processArguments rather than being caught in parseArgs.
    option.setType(Number.class);
    options.addOption(option);
    description = "Use this flag to let rewrite existing destination table.";
    option = new Option("r", "rewrite", false, description);
    option.setArgName("rewrite destination table if it already exists");
    option.setRequired(false);
    options.addOption(option);
    option = new Option("h", "help", false, "Show usage.");
    option.setRequired(false);
    options.addOption(option);
    return options;
  }

  /**
   * Returns the parsed line or terminates the process with status -1 after printing the error and
   * the usage; callers never see the null, because System.exit does not return.
   */
  private CommandLine parseArgs(String[] args, Options options) {
    CommandLineParser parser = new PosixParser();
    CommandLine cmd = null;
    try {
      cmd = parser.parse(options, args);
    } catch (Exception e) {
      System.err.println("ERROR: " + e.getMessage() + "\n");
      printUsage(options, migrationClassName);
      System.exit(-1);
    }
    return cmd;
  }

  private void printUsage(Options options, String migrationClassName) {
    HelpFormatter formatter = new HelpFormatter();
    String header = "\nConvert data from table specified in '-s' parameter to new schema and store result in " +
        "table specified in '-d' parameter.\n" +
        "If not specified the default table names will be used.\n" +
        "Run with flag '-r' to overwrite existing destination table.";
    formatter.printHelp(200, migrationClassName, header, options, "",
        true);
  }
  
  public void processArguments(String[] commandLineArgs) throws ParseException, IOException {
    Options options = setOptions();
    CommandLine cmd = parseArgs(commandLineArgs, options);
    if (cmd.hasOption('h')) {
      printUsage(options, migrationClassName);
      System.exit(0);
    }
    if (cmd.hasOption('m')) {
      // The value goes through Number.intValue, so a fractional number is truncated and an
      // oversized one wraps instead of being rejected.
      metricIdByteLength = ((Number) cmd.getParsedOptionValue("m")).intValue();
    } else {
      System.out.println("----------------------------------------------");
      System.out.println("WARNING: '-m' option is not provided and set to default value 2.");
      System.out.println("So the program supposes that 2 bytes are used to store metric Id in the ATSD tables.");
      System.out.println("----------------------------------------------");
      metricIdByteLength = Constants.DEFAULT_METRIC_LENGTH;
    }
    // A missing '-s' or '-d' falls back to the defaults given to the constructor.
    sourceTable = cmd.getOptionValue('s', defaultSourceTable);
    destTable = cmd.getOptionValue('d', defaultDestinationTable);
    rewriteDestTable = cmd.hasOption('r');
    // Closing this reader later also closes System.in, so standard input cannot be read again in
    // this process.
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    System.out.printf("%nRun map reduce %s job to convert data from table '%s', and store result in table '%s'.%n",
        migrationClassName, sourceTable, destTable);
    if (rewriteDestTable) {
      System.out.printf("If table '%s' already exists it will be rewritten, and all old data in the table will be lost.%n", destTable);
    }
    System.out.printf("It is assumed that table '%s' uses %d bytes to store metric id.%n",
        sourceTable, metricIdByteLength);
    System.out.println("Run? (y/n):");
    String answer = br.readLine();
    br.close();
    // Only the exact answer 'y' continues; 'Y', 'yes', an empty line or end of input (readLine
    // returning null) prints the usage and exits with status 0.
    if (!"y".equals(answer)) {
      printUsage(options, migrationClassName);
      System.exit(0);
    }
  }
}
