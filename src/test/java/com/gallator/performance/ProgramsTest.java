/*
 * Runs the main methods of the measuring programs in the working folder on CSV series written
 * here, then reads back the summary each program writes. makeFolders empties and recreates the
 * input folders before every test, so each program sees only the files its own test wrote. A
 * summary is found either as the newest file in an output folder or under a fixed file name.
 */
package com.gallator.performance;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The measuring programs, run through their main methods in the surefire working folder on CSV
 * files made here; each writes its summary into the folder its code names.
 */
public class ProgramsTest {
    static final String[] FOLDERS = {"resources/seconds", "resources/seconds/AR5",
            "resources/seconds/eventcount", "resources/millis"};

    @Before
    public void makeFolders() throws IOException {
        // The folders are walked from the deepest listed back to resources/seconds, so the AR5 and
        // eventcount subfolders are already empty when the parent's listing deletes them;
        // deleteIfExists throws on a folder that is not empty.
        for (int i = FOLDERS.length - 1; i >= 0; i--) {
            File[] files = new File(FOLDERS[i]).listFiles();
            // listFiles returns null for a folder that does not exist yet, as on the first run.
            for (File file : files == null ? new File[0] : files) {
                Files.deleteIfExists(file.toPath());
            }
        }
        for (String folder : FOLDERS) {
            new File(folder).mkdirs();
        }
    }

    /** A series a few seconds apart with two decimals, one non-numeric and one empty value. */
    static void csv(String path, int rows, boolean millis) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat(millis ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long time = 1_445_497_200_000L;
        try (PrintWriter writer = new PrintWriter(path, "UTF-8")) {
            writer.println("Timestamp,Value,Metric");
            for (int i = 0; i < rows; i++) {
                // Seconds series step by 5, 6 or 7 s in turn; millisecond series step by 250 +
                // 113*(i % 7), from 250 to 928 ms.
                time += millis ? 250 + (i % 7) * 113 : 5000 + (i % 3) * 1000;
                // Row rows/2 holds a non-numeric value and row rows/3 an empty one; every other
                // row holds (i*37 mod 101)/4, so for example i = 3 gives 111 mod 101 = 10, that is
                // 2.5.
                String value = i == rows / 2 ? "n/a" : i == rows / 3 ? "" : String.valueOf((i * 37 % 101) / 4.0);
                // The metric column carries the row count, so a summary row can be matched to its
                // file as metric_500 or metric_300.
                writer.println(format.format(new Date(time)) + "," + value + ",metric_" + rows);
            }
        }
    }

    static File newestFile(String folder) {
        File[] files = new File(folder).listFiles();
        // Throws if the folder is missing or empty, which fails the test when no summary was
        // written.
        return Arrays.stream(files).max(Comparator.comparingLong(File::lastModified)).get();
    }

    static List<String> lines(File file) throws IOException {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void monitorChecksEveryCodecOnSecondsAndMillis() throws Exception {
        String output = "/home/devuser/programms/IdeaProjects/ts_compression/documents/Monitor";
        new File(output).mkdirs();
        csv("resources/seconds/cpu.csv", 300, false);
        csv("resources/millis/latency.csv", 400, true);
        csv("resources/seconds/AR5/short.csv", 199, false);
        Monitor.main(new String[0]);

        List<String> summary = lines(newestFile(output));
        assertTrue(summary.get(0).startsWith("metric,count,"));
        // short.csv, with 199 rows, is absent from the summary: the summary holds a header plus 8
        // rows each for cpu.csv and latency.csv.
        assertEquals(1 + 2 * 8, summary.size());
        for (String row : summary.subList(1, summary.size())) {
            assertTrue(row, row.startsWith("cpu.csv,300,") || row.startsWith("latency.csv,400,"));
            assertTrue(row, row.endsWith(",yes"));
        }
    }

    @Test
    public void runCompressorSummarisesTheAR5Files() throws Exception {
        new File("/home/user/programms/IdeaProjects/ts_compression/documents").mkdirs();
        csv("resources/seconds/AR5/AR5_a.csv", 500, false);
        csv("resources/seconds/AR5/AR5_b.csv", 300, false);
        csv("resources/seconds/AR5/other.csv", 400, false);
        // Neither this file, with its foreign header, nor other.csv, which lacks the AR5_ prefix,
        // appears in the summary; only two data rows remain.
        Files.write(new File("resources/seconds/AR5/AR5_bad.csv").toPath(), Arrays.asList("Time,Value", "x,1"));
        RunCompressor.main(new String[0]);

        List<String> summary = lines(new File("/home/user/programms/IdeaProjects/ts_compression/documents/AR5_summary_new.csv"));
        assertEquals("metric,count,bits_per_record", summary.get(0));
        assertEquals(3, summary.size());
        assertTrue(summary.toString(), summary.stream().anyMatch(row -> row.startsWith("metric_500,500,")));
        assertTrue(summary.toString(), summary.stream().anyMatch(row -> row.startsWith("metric_300,300,")));
    }

    @Test
    public void doubleVsDecimalXorSpeedComparesTheCodecs() throws Exception {
        String output = "/home/user/programms/IdeaProjects/ts_compression/documents/DoubleVsDecimalXorSpeed";
        new File(output).mkdirs();
        csv("resources/seconds/long.csv", 1200, false);
        // The 999-row eventcount file leaves no row of its own: the summary holds a header, one
        // row for long.csv and a TOTAL row.
        csv("resources/seconds/eventcount/short.csv", 999, false);
        DoubleVsDecimalXorSpeed.main(new String[0]);

        List<String> summary = lines(newestFile(output));
        assertEquals(3, summary.size());
        assertTrue(summary.get(1), summary.get(1).startsWith("long.csv,") && summary.get(1).endsWith(",yes,yes,yes,yes"));
        assertTrue(summary.get(2), summary.get(2).startsWith("TOTAL,") && summary.get(2).endsWith(",yes,yes,yes,yes"));
    }
}
