/*
 * Benchmarks time-series codecs on CSV files from fixed folders and writes one summary CSV row per
 * codec variant per series. runAll writes the header and walks the folders, runFolder feeds each
 * file to runFile, and runFile parses the file, rejects short series and builds a Tuner. runSeries
 * then tries a default, a tuned and, for "asymmetric", a fully tuned encoder. runSeriesWithEncoder
 * times decompaction, encoding and decoding and checks the round trip. One mutable Arguments
 * object carries state through all steps, so writeStatistics must run after runSeriesWithEncoder
 * has filled the timing and size fields.
 */
package com.gallator.performance;

import com.gallator.codecs.longvalue.AsymmetricEncoder;
import com.gallator.codecs.longvalue.GoodEncoder;
import com.gallator.codecs.longvalue.LongEncoder;
import com.gallator.codecs.longvalue.SymmetricEncoder;
import com.gallator.codecs.longvalue.ZeroEncoder;
import com.gallator.codecs.timeseries.Decoder;
import com.gallator.codecs.timeseries.Encoder;
import com.gallator.codecs.timeseries.Tuner;
import com.gallator.codecs.timestamp.AdaptiveTimestampCodec;
import com.gallator.codecs.timestamp.TimestampCodec;
import com.gallator.codecs.value.DecimalCodec;
import com.gallator.codecs.value.ValueCodec;
import com.gallator.codecs.value.XorDecimalCodec;
import com.gallator.codecs.value.XorDoubleCodec;
import com.gallator.io.CSVReader;
import com.gallator.utils.DecimalUtil;
import com.gallator.utils.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;

public class Monitor {

    public static void main(String[] args) throws FileNotFoundException {
        runAll();
    }

    private static void runAll() throws FileNotFoundException {
        Arguments args = new Arguments();

        DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
        Date date = new Date();
        File summaryFile = new File("/home/devuser/programms/IdeaProjects/ts_compression/documents/Monitor/monitor_summary_" + dateFormat.format(date) + ".csv");
        args.summaryFile = summaryFile;

        // The header is written through a truncating stream, while writeStatistics later opens the
        // same file in append mode, so this block must run before any series is processed.
        try (PrintWriter summaryWriter = new PrintWriter(new FileOutputStream(summaryFile))) {

            // The column order must match the append order in writeStatistics, which writes 15
            // fields; the "metric" column receives the data file name.
            StringBuilder sb = new StringBuilder("metric,count,");

            sb.append("compacted_bytes,");
            sb.append("codec_name,is_tuned,codec_parameters,optimization_time(ms),");
            sb.append("compressed_bytes,header_bytes,bits_per_record,compressed/compacted,");
            sb.append("decompaction_speed(rec/ms),compression_speed(rec/ms),decompression_speed(rec/ms),");
            sb.append("correctness");

            summaryWriter.println(sb);
            summaryWriter.flush();
        }

        // The same Arguments instance is reused for every folder, so each assignment overwrites
        // the previous folder and format.
        for (String folder : secondTSFolders) {
            args.csvDataFolder = folder;
            args.timestampFormat = "yyyy-MM-dd HH:mm:ss";
            runFolder(args);
        }

        args.csvDataFolder = millisTSFolder;
        args.timestampFormat = "yyyy-MM-dd HH:mm:ss.SSS";
        runFolder(args);
    }

    private static void runFolder(Arguments args) throws FileNotFoundException {
        // Every entry returned by listFiles is handed to runFile, in whatever order the file
        // system lists them.
        File[] files = new File(args.csvDataFolder).listFiles();
        for (File file : files) {
            args.dataFile = file;
            runFile(args);
        }
    }

    private static void runFile(Arguments args) throws FileNotFoundException {

        final int SHORT_SERIES_THRESHOLD = 200;
        final int TRAINING_SET_SIZE = 1000;

        System.out.println("Start file: " + args.dataFile.getName());

        try {
            // A parse or read failure skips the file without writing any summary rows.
            args.seriesDec = CSVReader.toTimeSeriesDec(args.dataFile, args.timestampFormat);
            args.seriesByte = CSVReader.toBytes(args.seriesDec);
        } catch (IOException | ParseException e) {
            System.out.println("Can't parse the file.\n");
            return;
        }

        int count = args.seriesDec.size();
        // Series with fewer than 200 records produce no rows.
        if (count < SHORT_SERIES_THRESHOLD) {
            System.out.println("Reject series because it is too short - " + count + " counts.");
            return;
        }

        // Tuning uses at most a third of the series, capped at 1000: 600 records give 200, and
        // 5000 records give min(1000, 1666) = 1000. The 200-record threshold guarantees at least
        // 66.
        int countsForTuning = Math.min(TRAINING_SET_SIZE, count / 3);
        // Encoder and tuner see the byte view in descending key order, while seriesDec keeps its
        // ascending order and serves as the reference for the correctness check.
        args.seriesByte = args.seriesByte.descendingMap();
        args.tuner = new Tuner(args.seriesByte, countsForTuning);

        runSeries(args);
    }

    private static void runSeries(Arguments args) throws FileNotFoundException {
        // Per codec, the rows produced are: "xor" and "dec_xor" only default; "asymmetric"
        // default, signif and total; "zero" default and signif; "segment" only signif, because
        // getDefaultEncoder has no case for it.
        for (String codecName: codecNames) {
            args.codecName = codecName;
            args.encoder = getDefaultEncoder(codecName);

            if (args.encoder != null) {
                args.isTuned = "no";
                runSeriesWithEncoder(args);
                args.writeStatistics();
            }

            // The optimization time covers the Tuner calls made while building the encoder,
            // measured in milliseconds.
            long start = System.currentTimeMillis();
            args.encoder = getOptimizedEncoder(codecName, args.tuner);
            args.optimizationTime = System.currentTimeMillis() - start;

            if (args.encoder != null) {
                args.isTuned = "signif";
                runSeriesWithEncoder(args);
                args.writeStatistics();
            }

            if (args.codecName.equals("asymmetric")) {
                start = System.currentTimeMillis();
                args.encoder = getTotallyOptimizedAsymmEncoder(args.tuner);
                args.optimizationTime = System.currentTimeMillis() - start;

                if (args.encoder != null) {
                    args.isTuned = "total";
                    runSeriesWithEncoder(args);
                    args.writeStatistics();
                }
            }

            // This reset makes the next codec's default row report zero optimization time, since
            // default rows never set the field themselves.
            args.optimizationTime = 0L;
        }
    }

    /**
     * Converting every stored byte value back to a number, with results discarded, gives the
     * decompaction baseline that the CSV reports next to the codec speeds.
     */
    private static void runSeriesWithEncoder(Arguments args) {
        long start = System.nanoTime();
        for (Map.Entry<Long, byte[]> entry: args.seriesByte.entrySet()) {
            DecimalUtil.bytesToNumber(entry.getValue());
        }
        args.decompactionTime = System.nanoTime() - start;

        start = System.nanoTime();
        args.encoder.encode(args.seriesByte);
        args.compressionTime = System.nanoTime() - start;

        // bitsPerRecord is read before stop() produces the final encoded bytes.
        args.bitsPerRecord = args.encoder.bitsPerRecord();
        byte[] encodedTS = args.encoder.stop();
        args.compressedBytes = encodedTS.length;

        start = System.nanoTime();
        // Decoding works from the byte array alone, so the encoded stream must carry everything
        // needed to rebuild the series.
        NavigableMap<Long, BigDecimal> decodedTS = Decoder.decode(encodedTS);
        args.decompressionTime = System.nanoTime() - start;

        // The decoded map is compared with the original decimal series, not with the reversed byte
        // view.
        if (Utilities.areEqual(args.seriesDec, decodedTS)) {
            args.correctness = "yes";

        } else {
            args.correctness = "no";
        }
    }

    private static String[] secondTSFolders = {"resources/seconds", "resources/seconds/AR5", "resources/seconds/eventcount"};
    private static String millisTSFolder = "resources/millis";
    private static String[] codecNames = {"xor", "dec_xor", "asymmetric", "zero", "segment"};

    /**
     * Timestamps always use symmetric encoders with the fixed second and millisecond bit widths;
     * the value codec depends on the name. Names with no case return null, so the caller skips the
     * untuned row.
     */
    private static Encoder getDefaultEncoder(String codecName) {

        LongEncoder secCodec = new SymmetricEncoder(com.gallator.codecs.timestamp.Constants.SEC_BITS);
        LongEncoder millisCodec = new SymmetricEncoder(com.gallator.codecs.timestamp.Constants.MILLIS_BITS);
        TimestampCodec tCodec = new AdaptiveTimestampCodec(secCodec, millisCodec);
        ValueCodec vCodec = null;

        LongEncoder signifEncoder;
        switch (codecName) {
            case "xor":
                vCodec = new XorDoubleCodec();
                break;

            case "dec_xor":
                vCodec = new XorDecimalCodec();
                break;

            case "asymmetric":
                signifEncoder = new AsymmetricEncoder(com.gallator.codecs.value.Constants.SIGNIF_ASYMM_BITS);
                vCodec = new DecimalCodec(signifEncoder);
                break;

            case "good":
                signifEncoder = new GoodEncoder(com.gallator.codecs.value.Constants.SIGNIF_ASYMM_BITS);
                vCodec = new DecimalCodec(signifEncoder);
                break;

            case "zero":
                signifEncoder = new ZeroEncoder(com.gallator.codecs.value.Constants.SIGNIF_ASYMM_BITS);
                vCodec = new DecimalCodec(signifEncoder);
                break;
        }

        if (vCodec == null) {
            return null;
        }

        return new Encoder(tCodec, vCodec);
    }

    /**
     * Only the significand encoder comes from the Tuner; the timestamp codec keeps the fixed
     * default widths. Returns null for "xor", "dec_xor" and any other unmatched name.
     */
    private static Encoder getOptimizedEncoder(String codecName, Tuner tuner) {

        LongEncoder secCodec = new SymmetricEncoder(com.gallator.codecs.timestamp.Constants.SEC_BITS);
        LongEncoder millisCodec = new SymmetricEncoder(com.gallator.codecs.timestamp.Constants.MILLIS_BITS);
        TimestampCodec tCodec = new AdaptiveTimestampCodec(secCodec, millisCodec);
        ValueCodec vCodec = null;

        LongEncoder signifEncoder;
        switch (codecName) {

            case "asymmetric":
                signifEncoder = tuner.getSignifAsymmEncoder();
                vCodec = new DecimalCodec(signifEncoder);
                break;

            case "zero":
                signifEncoder = tuner.getSignifZeroEncoder();
                vCodec = new DecimalCodec(signifEncoder);
                break;

            case "segment":
                signifEncoder = tuner.getSignifSegmentEncoder();
                vCodec = new DecimalCodec(signifEncoder);
                break;
        }

        if (vCodec == null) {
            return null;
        }

        return new Encoder(tCodec, vCodec);
    }

    /**
     * Takes all four encoders from the Tuner: both timestamp widths plus separate exponent and
     * significand encoders for the DecimalCodec. Never returns null.
     */
    private static Encoder getTotallyOptimizedAsymmEncoder(Tuner tuner) {
        LongEncoder secCodec = tuner.getSecondsSymmetricEncoder();
        LongEncoder millisCodec = tuner.getMillisSymmetricEncoder();
        TimestampCodec tCodec = new AdaptiveTimestampCodec(secCodec, millisCodec);

        LongEncoder expEncoder = tuner.getExpZeroEncoder();
        LongEncoder signifEncoder = tuner.getSignifAsymmEncoder();
        ValueCodec vCodec = new DecimalCodec(expEncoder, signifEncoder);
        return new Encoder(tCodec, vCodec);
    }

    /**
     * Holds both the run configuration and the per-encoder measurements; runSeriesWithEncoder
     * overwrites the measurement fields before every writeStatistics call.
     */
    private static class Arguments {

        private File summaryFile = null;

        private String csvDataFolder = "";
        private String timestampFormat = "";
        private File dataFile = null;

        NavigableMap<Long, BigDecimal> seriesDec = null;
        NavigableMap<Long, byte[]> seriesByte = null;

        Tuner tuner = null;

        Encoder encoder = null;
        String isTuned = "";
        public long optimizationTime = 0L;

        /**
         * The -1 defaults remain only if statistics were written before any timing ran.
         */
        long decompactionTime = -1L;
        public long compressionTime = -1L;
        public long decompressionTime = -1L;

        public String correctness;
        public int compressedBytes;
        public String codecName;
        public double bitsPerRecord;

        public void writeStatistics() throws FileNotFoundException {

            int compactedBytes = 0;

            for (byte[] value : seriesByte.values()) {
                compactedBytes += value.length;
            }
            // Compacted size is the sum of the value byte lengths plus 4 bytes per record: 300
            // records of 3 bytes give 900 + 1200 = 2100.
            compactedBytes += seriesByte.size() * 4;

            // Append mode adds one row under the header written by runAll.
            try (PrintWriter summaryWriter = new PrintWriter(new FileOutputStream(summaryFile, true))) {
                StringBuilder sb = new StringBuilder();

                sb.append(dataFile.getName()).append(",");
                sb.append(seriesDec.size()).append(",");

                sb.append(compactedBytes).append(",");
                sb.append(codecName).append(",");
                sb.append(isTuned).append(",");
                sb.append("not implemented").append(",");
                sb.append(optimizationTime).append(",");

                sb.append(compressedBytes).append(",");
                sb.append(encoder.headerByteSize()).append(",");
                sb.append(String.format(Locale.ROOT, "%1$.1f", bitsPerRecord)).append(",");
                // The compression ratio is compressed over compacted bytes with one decimal: 420
                // compressed of 2100 compacted prints 0.2.
                sb.append(String.format(Locale.ROOT, "%1$.1f", (double) compressedBytes / compactedBytes)).append(",");

                // Durations are in nanoseconds, so 1e6 times records over nanoseconds gives
                // records per millisecond: 5000 records in 2,500,000 ns print 2000. A zero
                // duration prints Infinity.
                sb.append(String.format(Locale.ROOT, "%1$.0f", 1e6 * seriesDec.size() / decompactionTime)).append(",");
                sb.append(String.format(Locale.ROOT, "%1$.0f", 1e6 * seriesDec.size() / compressionTime)).append(",");
                sb.append(String.format(Locale.ROOT, "%1$.0f", 1e6 * seriesDec.size() / decompressionTime)).append(",");

                sb.append(correctness);

                summaryWriter.println(sb);
                summaryWriter.flush();
            }
        }
    }
}
