/*
 * Benchmarks four codecs on the time series in three folders: a plain double codec, plus fast xor,
 * decimal xor and xor codecs fed the byte form of the same decimal values. For each file with at
 * least 1000 points, each codec encodes all values into one shared BitSet through a shared
 * Pointer, then decodes them back. The encode time, decode time, byte size and round-trip
 * correctness are measured. The chunk, pointer and codec state must be cleared before every encode
 * and decode pass, and the passes run in a fixed order: double, fast xor, decimal, xor. One CSV
 * row is appended per file, and a final TOTAL row sums the sizes and times over all accepted
 * files.
 */
package com.gallator.performance;

import com.gallator.codecs.value.DoubleCodec;
import com.gallator.codecs.value.ValueCodec;
import com.gallator.codecs.value.XorDecimalCodec;
import com.gallator.codecs.value.XorDoubleCodec;
import com.gallator.io.CSVReader;
import com.gallator.utils.DecimalUtil;
import com.gallator.utils.Pointer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.NavigableMap;

/**
 * Checks work time and sizes of different codecs.
 * Processes all the files in the <code>resources</code> directories.
 * Outputs results in the <code>documents</code> directory.
 */
public class DoubleVsDecimalXorSpeed {
	public static void main(String[] args) throws FileNotFoundException {
        // The paths are relative to the working directory.
        String[] folders = {"resources/seconds", "resources/seconds/AR5", "resources/seconds/eventcount"};
        runFolder(folders);
	}

    private static void runFolder(String[] folders) throws FileNotFoundException {
        // The output name ends in a timestamp to the minute, and the header write truncates, so
        // two runs within the same minute share one file.
        String filePrefixName = "/home/user/programms/IdeaProjects/ts_compression/documents/DoubleVsDecimalXorSpeed/DoubleVsDecimalXorSpeed_";
        DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
        Date date = new Date();
        File summaryFile = new File(filePrefixName+dateFormat.format(date)+".csv");
        // Opened without append, so this writes the header into a fresh file and each later row is
        // appended.
        try (PrintWriter writer = new PrintWriter(new FileOutputStream(summaryFile))) {
            writer.println(
                    "metric,"
                            + "xor_byte_size," + "fast_xor_byte_size," + "decimal_byte_size," + "double_byte_size,"
                            + "xor_over_double_size," + "fast_xor_over_double_size," + "decimal_over_double_size,"
                            + "xor_compression_time," + "fast_xor_compression_time," + "decimal_compression_time," + "double_compression_time,"
                            + "xor_over_double_compression_time," + "fast_xor_over_double_compression_time," + "decimal_over_double_compression_time,"
                            + "xor_decompression_time," + "fast_xor_decompression_time," + "decimal_decompression_time," + "double_decompression_time,"
                            + "xor_over_double_decompression_time," + "fast_xor_over_double_decompression_time," + "decimal_over_double_decompression_time,"
                            + "xor_correctness," + "fast_xor_correctness," + "decimal_correctness," + "double_correctness"
            );
            writer.flush();
        }

        // Created once and reused for every file; each pass resets them instead of creating new
        // ones.
        XorDoubleCodec xorCodec = new XorDoubleCodec();
        DoubleCodec doubleCodec = new DoubleCodec();
        XorDecimalCodec decimalCodec = new XorDecimalCodec();
        // These totals add up the per-file figures over all accepted files, with the sizes in
        // bytes and the times in nanoseconds.
        long doubleTotalCompressionTime = 0;
        long doubleTotalDecompressionTime = 0;
        int doubleTotalByteSize = 0;
        long xorTotalCompressionTime = 0;
        long xorTotalDecompressionTime = 0;
        int xorTotalByteSize = 0;
        long fastXorTotalCompressionTime = 0;
        long fastXorTotalDecompressionTime = 0;
        int fastXorTotalByteSize = 0;
        long decimalTotalCompressionTime = 0;
        long decimalTotalDecompressionTime = 0;
        int decimalTotalByteSize = 0;
        // Each total flag turns to "no" as soon as any file fails that codec's round trip, and it
        // never turns back.
        String doubleTotalCorrectness = "yes";
        String xorTotalCorrectness = "yes";
        String fastXorTotalCorrectness = "yes";
        String decimalTotalCorrectness = "yes";


        for (String folder : folders) {
                    File[] files = new File(folder).listFiles();
                    for (File file : files) {
                        System.out.println("Start file: " + file.getName());
                        NavigableMap<Long, BigDecimal> series;
                        try {
                            // Timestamps must match this pattern; a file that fails to read or
                            // parse is reported and skipped.
                            series =
                                    CSVReader.toTimeSeriesDec(file, "yyyy-MM-dd HH:mm:ss");
                        } catch (IOException | ParseException ignore) {
                            System.out.println("Can't parse the file.\n");
                            continue;
                        }
                        // Short series are dropped, which also keeps tiny files from skewing the
                        // timing totals.
                        if ((series == null) || (series.size() < 1000)) {
                            System.out.println(" --- drop series because it is too short.");
                            continue;
                        }

                        // Values come in timestamp order from the navigable map. The byte form and
                        // the double form are both built from this one sequence, so every codec
                        // sees the same data.
                        Collection<BigDecimal> decimals = series.values();
                        Collection<byte[]> bytes = toBytes(decimals);
                        // Shared by the three decimal-based codecs; each decode pass overwrites it
                        // before it is checked.
                        BigDecimal[] decompressedDecimals = new BigDecimal[decimals.size()];
                        double[] doubles = toDoubles(decimals);
                        double[] decompressedDoubles = new double[doubles.length];
                        String doubleCorrectness = "yes";
                        String xorCorrectness = "yes";
                        String fastXorCorrectness = "yes";
                        String decimalCorrectness = "yes";

                        // A single bit buffer and read/write position reused by every pass; each
                        // pass clears them first so that no earlier bits are decoded.
                        BitSet chunk = new BitSet();
                        Pointer pointer = new Pointer();
                        long start;
                        long doubleCompressionTime;
                        long doubleDecompressionTime;
                        int doubleByteSize;
                        long xorCompressionTime;
                        long xorDecompressionTime;
                        int xorByteSize;
                        long fastXorCompressionTime;
                        long fastXorDecompressionTime;
                        int fastXorByteSize;
                        long decimalCompressionTime;
                        long decimalDecompressionTime;
                        int decimalByteSize;

                        // Double pass. The codec is cleared before encoding and again before
                        // decoding, so decoding starts from the same state that encoding started
                        // from.
                        doubleCodec.clear();
                        chunk.clear();
                        pointer.position = 0;
                        start = System.nanoTime();
                        for (double aDouble : doubles) {
                            doubleCodec.encode(aDouble, chunk, pointer);
                        }
                        doubleCompressionTime = System.nanoTime() - start;
                        doubleTotalCompressionTime += doubleCompressionTime;
                        // The position counts bits, so the size is whole bytes rounded down; for
                        // example, 1003 bits counts as 125 bytes.
                        doubleByteSize = pointer.position/8;
                        doubleTotalByteSize += doubleByteSize;

                        pointer.position = 0;
                        doubleCodec.clear();
                        start = System.nanoTime();
                        // Reads exactly as many values as were written, starting from position 0
                        // of the same chunk.
                        for (int i = 0; i < doubles.length; i++) {
                            decompressedDoubles[i] = doubleCodec.decode(chunk, pointer);
                        }
                        doubleDecompressionTime = System.nanoTime() - start;
                        doubleTotalDecompressionTime += doubleDecompressionTime;
                        for (int i = 0; i < doubles.length; i++) {
                            // Boxing makes equals compare the exact double bits, so NaN matches
                            // NaN while 0.0 and -0.0 count as different.
                            Double origin = doubles[i];
                            Double restored = decompressedDoubles[i];
                            if (!origin.equals(restored)) {
                                System.out.println("Double index: "+i);
                                System.out.println("Origin: "+origin);
                                System.out.println("Restored: "+restored);
                                doubleCorrectness = "no";
                                doubleTotalCorrectness = "no";
                                // Only the first mismatch is printed and counted.
                                break;
                            }
                        }



                        // Fast xor pass: encoded with fastEncode, then decoded through the codec's
                        // ordinary decode in decompressionTime.
                        chunk.clear();
                        pointer.position = 0;
                        xorCodec.reset();
                        start = System.nanoTime();
                        for (byte[] byteValue : bytes) {
                            xorCodec.fastEncode(byteValue, chunk, pointer);
                        }
                        fastXorCompressionTime = System.nanoTime() - start;
                        fastXorTotalCompressionTime += fastXorCompressionTime;
                        fastXorByteSize = pointer.position/8;
                        fastXorTotalByteSize += fastXorByteSize;

                        pointer.position = 0;
                        xorCodec.reset();
                        fastXorDecompressionTime = decompressionTime(bytes.size(), decompressedDecimals, xorCodec, chunk, pointer);
                        fastXorTotalDecompressionTime += fastXorDecompressionTime;
                        // Matching uses compareTo, so a value restored with a different scale,
                        // such as 1.50 for 1.5, still counts as correct.
                        if (!equal(decimals, decompressedDecimals, "Fast xor")) {
                            fastXorCorrectness = "no";
                            fastXorTotalCorrectness = "no";
                        }

                        // Decimal xor pass, run with the same clear-and-reset steps on the shared
                        // chunk and pointer.
                        chunk.clear();
                        pointer.position = 0;
                        decimalCodec.reset();
                        start = System.nanoTime();
                        for (byte[] byteValue : bytes) {
                            decimalCodec.encode(byteValue, chunk, pointer);
                        }
                        decimalCompressionTime = System.nanoTime() - start;
                        decimalTotalCompressionTime += decimalCompressionTime;
                        decimalByteSize = pointer.position/8;
                        decimalTotalByteSize += decimalByteSize;

                        pointer.position = 0;
                        decimalCodec.reset();
                        decimalDecompressionTime = decompressionTime(bytes.size(), decompressedDecimals, decimalCodec, chunk, pointer);
                        decimalTotalDecompressionTime += decimalDecompressionTime;
                        if (!equal(decimals, decompressedDecimals, "Decimal")) {
                            decimalCorrectness = "no";
                            decimalTotalCorrectness = "no";
                        }

                        // Plain xor pass, reusing the xor codec after a reset so that no state
                        // carries over from the fast pass.
                        chunk.clear();
                        pointer.position = 0;
                        xorCodec.reset();
                        start = System.nanoTime();
                        for (byte[] byteValue : bytes) {
                            xorCodec.encode(byteValue, chunk, pointer);
                        }
                        xorCompressionTime = System.nanoTime() - start;
                        xorTotalCompressionTime += xorCompressionTime;
                        xorByteSize = pointer.position/8;
                        xorTotalByteSize += xorByteSize;

                        pointer.position = 0;
                        xorCodec.reset();
                        xorDecompressionTime = decompressionTime(bytes.size(), decompressedDecimals, xorCodec, chunk, pointer);
                        xorTotalDecompressionTime += xorDecompressionTime;
                        if (!equal(decimals, decompressedDecimals, "Xor")) {
                            xorCorrectness = "no";
                            xorTotalCorrectness = "no";
                        }

                        // Columns follow the header order, which lists the sizes, times and flags
                        // in xor, fast xor, decimal, double order.
                        String measurements = getResultString(file.getName(), xorByteSize, fastXorByteSize, decimalByteSize, doubleByteSize, xorCompressionTime, fastXorCompressionTime, decimalCompressionTime, doubleCompressionTime, xorDecompressionTime, fastXorDecompressionTime, decimalDecompressionTime, doubleDecompressionTime, xorCorrectness, fastXorCorrectness, decimalCorrectness, doubleCorrectness);
                        // Reopened in append mode for each row, so rows for files already done
                        // stay in the file if a later file throws.
                        try (PrintWriter writer = new PrintWriter(new FileOutputStream(summaryFile, true))) {
                            writer.println(measurements);
                            writer.flush();
                        }
                    }
        }

        // Written after every folder is processed; a summary row with all totals at zero is
        // written if no file passed the length check.
        try (PrintWriter writer = new PrintWriter(new FileOutputStream(summaryFile, true))) {
            writer.println(getResultString("TOTAL", xorTotalByteSize, fastXorTotalByteSize, decimalTotalByteSize, doubleTotalByteSize, xorTotalCompressionTime, fastXorTotalCompressionTime, decimalTotalCompressionTime, doubleTotalCompressionTime, xorTotalDecompressionTime, fastXorTotalDecompressionTime, decimalTotalDecompressionTime, doubleTotalDecompressionTime, xorTotalCorrectness, fastXorTotalCorrectness, decimalTotalCorrectness, doubleTotalCorrectness));
            writer.flush();
        }
    }

    /**
     * Times only the decode loop, filling the first size slots of the array from the chunk at the
     * pointer's current position.
     */
    private static long decompressionTime(int size, BigDecimal[] decompressedDecimals, ValueCodec codec, BitSet chunk, Pointer pointer) {
        long start = System.nanoTime();
        for (int i = 0; i < size; i++) {
            decompressedDecimals[i] = codec.decode(chunk, pointer);
        }
        return System.nanoTime() - start;
    }

    /**
     * Walks the originals in order against the array by index and stops at the first value whose
     * numeric value differs.
     */
    private static boolean equal(Collection<BigDecimal> decimals, BigDecimal[] decompressedDecimals, String codecName) {
        int index = 0;
        for (BigDecimal decimal : decimals) {
            if (decimal.compareTo(decompressedDecimals[index]) != 0) {
                System.out.println(codecName+"codec, wrong for index: "+index);
                System.out.println("Origin: "+decimal);
                System.out.println("Restored: "+decompressedDecimals[index]);
                return false;
            }
            index++;
        }
        return true;
    }

    /**
     * The ratio columns divide each of the first three figures by the fourth, the double codec, to
     * one decimal place. Locale.ROOT keeps a dot as the decimal separator so the commas of the CSV
     * stay intact. For example, sizes 500 and 1000 give 0.5. A zero denominator prints Infinity or
     * NaN instead of throwing.
     */
    private static String getResultString(String rowName, int size1, int size2, int size3, int size4, long ctime1, long ctime2, long ctime3, long ctime4, long dtime1, long dtime2, long dtime3, long dtime4, String valid1, String valid2, String valid3, String valid4) {
        return rowName + ","
                + size1 + "," + size2 + "," + size3 + "," + size4 + ","
                + String.format(Locale.ROOT, "%1$.1f", (double)size1/size4) + "," + String.format(Locale.ROOT, "%1$.1f", (double)size2/size4) + "," + String.format(Locale.ROOT, "%1$.1f", (double)size3/size4) + ","
                + ctime1 + "," + ctime2 + "," + ctime3 + "," + ctime4 + ","
                + String.format(Locale.ROOT, "%1$.1f", (double)ctime1/ctime4) + "," + String.format(Locale.ROOT, "%1$.1f", (double)ctime2/ctime4) + "," + String.format(Locale.ROOT, "%1$.1f", (double)ctime3/ctime4) + ","
                + dtime1 + "," + dtime2 + "," + dtime3 + "," + dtime4 + ","
                + String.format(Locale.ROOT, "%1$.1f", (double)dtime1/dtime4) + "," + String.format(Locale.ROOT, "%1$.1f", (double)dtime2/dtime4) + "," + String.format(Locale.ROOT, "%1$.1f", (double)dtime3/dtime4) + ","
                + valid1 + "," + valid2 + "," + valid3 + "," + valid4;
    }

    /**
     * doubleValue may round decimals that have no exact double, so the double codec is tested on
     * those rounded values.
     */
    private static double[] toDoubles(Collection<BigDecimal> decimals) {
        double[] doubles = new double[decimals.size()];
        int index = 0;
        for (BigDecimal decimal : decimals) {
            doubles[index++] = decimal.doubleValue();
        }
        return doubles;
    }

    /**
     * One byte array per value, in the same order, via DecimalUtil.toByteArray.
     */
    private static Collection<byte[]> toBytes(Collection<BigDecimal> decimals) {
        Collection<byte[]> bytes = new ArrayList<byte[]>(decimals.size());
        for (BigDecimal decimal : decimals) {
            bytes.add(DecimalUtil.toByteArray(decimal));
        }
        return bytes;
    }


}
