/*
 * Loads a two-column CSV time series into a map sorted by timestamp, either as BigDecimal values
 * or as byte arrays made by DecimalUtil.toByteArray. Every public method ends in one of two
 * goThroughCSV variants, which check the header, parse each timestamp in UTC to epoch milliseconds
 * and hand each row to a DataHandler that stores it; the second variant stops after a given number
 * of rows. A file with the wrong header yields an empty map rather than an error.
 */
package com.gallator.io;

import com.gallator.codecs.value.Constants;
import com.gallator.utils.DecimalUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.NavigableMap;
import java.util.TimeZone;
import java.util.TreeMap;

public class CSVReader {

    public static NavigableMap<Long, BigDecimal> toTimeSeriesDec(File dataFile, String timestampFormat) throws IOException, ParseException {
        return goThroughCSV(dataFile, timestampFormat, new DataSaver());
    }

    public static NavigableMap<Long, BigDecimal> toTimeSeriesDec(String dataFileStr, String timestampFormat) throws IOException, ParseException {

        return toTimeSeriesDec(new File(dataFileStr), timestampFormat);
    }

    public static NavigableMap<Long, BigDecimal> toTimeSeriesDec(File dataFile, String timestampFormat,
                                                                 int timestampColumnIndex, int valueColumnIndex, boolean hasHeader) throws IOException, ParseException {

        // column indices and header flag are currently ignored
        return goThroughCSV(dataFile, timestampFormat, new DataSaver());
    }

    public static NavigableMap<Long, byte[]> toTimeSeriesBytes(File dataFile, String timestampFormat) throws IOException, ParseException {
        NavigableMap<Long, BigDecimal> decimalSeries = toTimeSeriesDec(dataFile, timestampFormat);
        return toBytes(decimalSeries);
    }
    
    /**
     * Walks the keys in ascending order and converts each value with DecimalUtil.toByteArray into
     * a new TreeMap with the same keys.
     */
    public static NavigableMap<Long, byte[]> toBytes(NavigableMap<Long, BigDecimal> bigDec){
        NavigableMap<Long, byte[]> byteSeries = new TreeMap<>();
        for(Long timestamp : bigDec.keySet()){

            byteSeries.put(timestamp, DecimalUtil.toByteArray(bigDec.get(timestamp)));
        }
        return byteSeries;
    }

    public static NavigableMap<Long, byte[]> toTimeSeriesBytes(String fileName, String timestampFormat) throws IOException, ParseException {
        return toTimeSeriesBytes(new File(fileName), timestampFormat);
    }

    private static NavigableMap<Long, BigDecimal> goThroughCSV(File dataFile, String timestampFormat, DataHandler dataHandler) throws IOException, ParseException {
        NavigableMap<Long, BigDecimal> records = new TreeMap<>();
        // A new formatter per call, fixed to UTC so that timestamps without a zone parse the same
        // on any machine.
        SimpleDateFormat isoFormat = new SimpleDateFormat(timestampFormat);
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try (final BufferedReader br = new BufferedReader(new FileReader(dataFile))) {
            String line = br.readLine(); // read header
            // An empty file gives a null first line, which is treated as a header with no fields
            // and so takes the error branch.
            String[] data = line == null ? new String[0] : line.split(",");
            // Only the first two header fields are checked, so a header such as
            // Timestamp,Value,Note is accepted and the extra column ignored.
            if (data.length > 1 && data[0].equals("Timestamp") && data[1].equals("Value")) {
                while ((line = br.readLine()) != null) {
                    // The -1 limit keeps trailing empty fields, so a row such as "t," yields an
                    // empty value string, which DataSaver stores as NaN.
                    data = line.split(",", -1);
                    dataHandler.handle(data, records, isoFormat);
                }
            } else {
                // A wrong header is reported on standard output and the still empty map is
                // returned.
                System.out.println("Header of csv file " + dataFile.getName() +
                        " is: \n" + line + "\nbut it should be: \nTimestamp,Value, ... empty time series is generated.");
            }
        }
        // Rows with the same timestamp overwrite each other, so the last one in the file wins.
        return records;
    }

    public static NavigableMap<Long, BigDecimal> toTimeSeriesDec(File dataFile, String timestampFormat, int numOfRecords) throws IOException, ParseException {

        return goThroughCSV(dataFile, timestampFormat, new DataSaver(), numOfRecords);


    }

    public static NavigableMap<Long, BigDecimal> toTimeSeriesDec(String dataFileStr, String timestampFormat, int numOfRecords) throws IOException, ParseException {
        return toTimeSeriesDec(new File(dataFileStr), timestampFormat, numOfRecords);
    }

    public static NavigableMap<Long, byte[]> toTimeSeriesBytes(File dataFile, String timestampFormat, int numOfRecords)
            throws IOException, ParseException {
        NavigableMap<Long, BigDecimal> bigDec = toTimeSeriesDec(dataFile, timestampFormat, numOfRecords);
        // Same conversion as toBytes, applied to the limited series.
        NavigableMap<Long, byte[]> bytes = new TreeMap<>();
        for(Long timestamp : bigDec.keySet()){

            bytes.put(timestamp, DecimalUtil.toByteArray(bigDec.get(timestamp)));
        }
        return bytes;
    }

    public static NavigableMap<Long, byte[]> toTimeSeriesBytes(String fileName, String timestampFormat, int numOfRecords)
            throws IOException, ParseException {
        return toTimeSeriesBytes(new File(fileName), timestampFormat, numOfRecords);
    }

    private static NavigableMap<Long, BigDecimal> goThroughCSV(File dataFile, String timestampFormat, DataHandler dataHandler,
                                                               int numOfRecords) throws IOException, ParseException {
        NavigableMap<Long, BigDecimal> records = new TreeMap<>();
        SimpleDateFormat isoFormat = new SimpleDateFormat(timestampFormat);
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try (final BufferedReader br = new BufferedReader(new FileReader(dataFile))) {
            String line = br.readLine(); // read header
            String[] data = line == null ? new String[0] : line.split(",");
            if (data.length > 1 && data[0].equals("Timestamp") && data[1].equals("Value")) {
                // The line is read before the count is checked, so with numOfRecords 3 at most
                // three data rows are handled and a fourth line is read but dropped; zero or a
                // negative count handles none. The count is of rows, not of distinct timestamps.
                while ((line = br.readLine()) != null && numOfRecords-- > 0) {
                    data = line.split(",", -1);
                    dataHandler.handle(data, records, isoFormat);
                }
            } else {
                System.out.println("Header of csv file " + dataFile.getName() +
                        " is: \n" + line + "\nbut it should be: \nTimestamp,Value, ... empty time series is generated.");
            }
        }
        return records;
    }
    
    private static class DataSaver implements DataHandler{
    	/* Values that cannot be parsed as BigDecimal are stored as NaN.
    	 */
    	@Override
    	public void handle(String[] data, NavigableMap<Long, BigDecimal> records, SimpleDateFormat isoFormat)
    			throws ParseException {
    		BigDecimal value;
    		// Any text BigDecimal cannot parse, an empty field included, becomes Constants.NaN,
    		// while a bad timestamp throws ParseException out of the whole read.
    		try{
    			value = new BigDecimal(data[1]);
    		}catch(NumberFormatException ex){
    			value = Constants.NaN;
    		}
    		// getTime gives milliseconds since the epoch, used as the map key.
    		records.put(isoFormat.parse(data[0]).getTime(), value);
    	}
    }

    /**
     * Receives each split row together with the output map and the shared formatter, so the
     * handler alone decides how a row is stored.
     */
    private interface DataHandler{
    	void handle(String[] data, NavigableMap<Long, BigDecimal> records, SimpleDateFormat isoFormat) throws ParseException;
    }

}
