/*
 * Measures how compactly time-series CSV files compress. Each matching file is read twice, once as
 * decimal values and once as raw bytes. The byte series is encoded newest-first and the encoder's
 * bits-per-record figure is recorded. The encoded output is then decoded and compared with the
 * decimal series. Metric name, record count and density are kept in parallel lists and written
 * afterwards as one summary CSV row per accepted file. main runs this over one folder with a
 * ReliableEncoder; compressFile and eventcount are fixed-input variants using an XOR double codec.
 */
package com.gallator.performance;

import com.gallator.codecs.timeseries.Decoder;
import com.gallator.codecs.timeseries.Encoder;
import com.gallator.codecs.timeseries.ReliableEncoder;
import com.gallator.codecs.value.XorDoubleCodec;
import com.gallator.io.CSVReader;
import com.gallator.utils.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.NavigableMap;

public class RunCompressor {
    /**
     * Only the folder, file-name regex, timestamp pattern, encoder and summary path are chosen
     * here; all the work happens in run.
     */
    public static void main(String[] args) throws IOException, ParseException {
        String dataFolder = "resources/seconds/AR5";
        String dataFilePattern = "AR5_(.*)";
        String timestampFormat = "yyyy-MM-dd HH:mm:ss";
        Encoder encoder = new ReliableEncoder();
        String summaryFile = "/home/user/programms/IdeaProjects/ts_compression/documents/AR5_summary_new.csv";
        run(dataFolder, dataFilePattern, timestampFormat, encoder, summaryFile);
    }

    /**
     * Encodes a single fixed file and prints its bits per record; unlike run, it neither calls
     * stop nor decodes the result.
     */
    private static void compressFile() throws IOException, ParseException {
        String file = "resources/seconds/collectd_space_used_pct.csv";
        NavigableMap<Long, byte[]> series = CSVReader.toTimeSeriesBytes(file, "yyyy-MM-dd HH:mm:ss");

        Encoder encoder = new Encoder(new XorDoubleCodec());
        System.out.println(encoder.toString());
        encoder.encode(series.descendingMap());
        System.out.println("Bits per record = " + encoder.bitsPerRecord());
    }

    /**
     * The three lists must stay the same length. Each file that passes the header check adds
     * exactly one entry to each list, so index i of every list describes the same file when the
     * summary is written.
     */
    private static void run(String dataFolder, String dataFilePattern, String timestampFormat, Encoder encoder, String summaryFile)
            throws IOException, ParseException {

        System.out.println(encoder);

        List<String> metrics = new LinkedList<>();
        List<Integer> counts = new LinkedList<>();
        List<Double> densities = new LinkedList<>();

        // get files
        File[] files = new File(dataFolder).listFiles();

        for (File file: files){
            // The regex must match the whole file name, because String.matches anchors it; e.g.
            // AR5_(.*) accepts AR5_cpu.csv but not x_AR5_cpu.csv.
            if (file.getName().matches(dataFilePattern)){
                System.out.println("Start file: " + file.getName());

                // read header and first row to get metric name and check format of file
                try(BufferedReader br = new BufferedReader(new FileReader(file))) {
                    String line = br.readLine();
                    // if header not equals Timestamp,Value,Metric
                    String[] data = line == null ? new String[0] : line.split(",");
                    // Only the first three header columns are checked, so extra columns are
                    // accepted; a missing or short header leaves data too short and the file is
                    // skipped.
                    if (!(data.length > 2 && data[0].equals("Timestamp") && data[1].equals("Value") && data[2].equals("Metric"))){
                        System.out.println("Header of csv file "+ file.getName() + "is: \n" + line +
                                "\nbut it should be: \nTimestamp,Value,Metric ..." + "\nThe file is ignored.");
                        // continue leaves the try block, so the reader is closed before the next
                        // file; nothing has been added to any list yet, which keeps them aligned.
                        continue;
                    }
                    line = br.readLine();
                    if (line == null){
                        metrics.add("unavailable");
                    } else {
                        // The metric name comes from the third column of the first data row only;
                        // later rows are not checked for a different metric.
                        data = line.split(",");
                        metrics.add(data[2]);
                    }
                }

                // Both readers parse the whole file again. The decimal series is the reference for
                // the round-trip check, and its size is the reported count.
                NavigableMap<Long, BigDecimal> seriesDec = CSVReader.toTimeSeriesDec(file, timestampFormat);

                NavigableMap<Long, byte[]> seriesByte = CSVReader.toTimeSeriesBytes(file, timestampFormat);

                counts.add(seriesDec.size());

                // descendingMap hands the encoder the records from the latest timestamp to the
                // earliest. When encode returns false, no decoding is attempted and NaN holds the
                // file's slot so the lists stay aligned; it is written out as NaN.
                if(encoder.encode(seriesByte.descendingMap())) {
                    densities.add(encoder.bitsPerRecord());

                    // stop yields the encoded bytes, which Decoder.decode turns back into a
                    // timestamp-to-decimal map for comparison with what was read.
                    byte[] encodedTS = encoder.stop();
                    NavigableMap<Long, BigDecimal> decodedTS = Decoder.decode(encodedTS);

                    Utilities.checkEquality(seriesDec, decodedTS);
                } else {
                    densities.add(Double.NaN);
                }
            }
        }

        try(PrintWriter writer = new PrintWriter(new FileOutputStream(new File(summaryFile)))) {
            writer.println("metric,count,bits_per_record");
            for(int i = 0; i < metrics.size(); ++i){
                // Locale.ROOT forces a dot as the decimal separator so the value cannot add a
                // comma to the CSV row; e.g. 3.456 becomes 3.5.
                String density = String.format(Locale.ROOT, "%1$.1f", densities.get(i));
                writer.println(metrics.get(i) + "," + counts.get(i) + "," + density);
            }
            writer.flush();
        }
    }

    /**
     * Runs the same loop as run over eventcount_numeric_ files with a fixed timestamp format. It
     * also records each file name, and it always decodes because encode's return value is ignored.
     */
    private static void eventcount() throws IOException, ParseException {
        Encoder encoder = new Encoder(new XorDoubleCodec());

        System.out.println(encoder);

        List<String> fileNames = new LinkedList<>();
        List<String> metrics = new LinkedList<>();
        List<Integer> counts = new LinkedList<>();
        List<Double> densities = new LinkedList<>();

        // get files
        File[] files = new File("resources/seconds/").listFiles();

        for (File file: files){
            if (file.getName().matches("eventcount_numeric_(.*)")){
                System.out.println("Start file: " + file.getName());

                // read header and first row to get metric name and check format of file
                try(BufferedReader br = new BufferedReader(new FileReader(file))) {
                    String line = br.readLine();
                    // if header not equals Timestamp,Value,Metric
                    String[] data = line == null ? new String[0] : line.split(",");
                    if (!(data.length > 2 && data[0].equals("Timestamp") && data[1].equals("Value") && data[2].equals("Metric"))){
                        System.out.println("Header of csv file "+ file.getName() + "is: \n" + line +
                                "\nbut it should be: \nTimestamp,Value,Metric ..." + "\nThe file is ignored.");
                        continue;
                    }
                    line = br.readLine();
                    if (line == null){
                        metrics.add("unavailable");
                    } else {
                        data = line.split(",");
                        metrics.add(data[2]);
                    }
                }
                // The name is added only after the header check, so fileNames stays aligned with
                // metrics, counts and densities.
                fileNames.add(file.getName());

                NavigableMap<Long, BigDecimal> seriesDec = CSVReader.toTimeSeriesDec(file, "yyyy-MM-dd HH:mm:ss");
                NavigableMap<Long, byte[]> seriesByte = CSVReader.toTimeSeriesBytes(file, "yyyy-MM-dd HH:mm:ss");

                counts.add(seriesDec.size());

                encoder.encode(seriesByte.descendingMap());
                densities.add(encoder.bitsPerRecord());

                byte[] encodedTS = encoder.stop();
                NavigableMap<Long, BigDecimal> decodedTS = Decoder.decode(encodedTS);

                Utilities.checkEquality(seriesDec, decodedTS);
            }
        }

        String summaryFile = "/home/user/programms/IdeaProjects/ts_compression/documents/eventcount_xor_summary.csv";
        try(PrintWriter writer = new PrintWriter(new FileOutputStream(new File(summaryFile)))) {
            writer.println("file,metric,count,bits_per_record (timestamp + decimal value)");
            for(int i = 0; i < metrics.size(); ++i){
                String density = String.format(Locale.ROOT, "%1$.1f", densities.get(i));
                writer.println(fileNames.get(i) + "," + metrics.get(i) + "," + counts.get(i) + "," + density);
            }
            writer.flush();
        }
    }
}
