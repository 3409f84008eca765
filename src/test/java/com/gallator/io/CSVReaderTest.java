/*
 * Checks that CSVReader reads a header line and then timestamp,value rows into a timestamp-sorted
 * series, either as BigDecimal values or as DecimalUtil byte arrays, parsing timestamps with the
 * given pattern.
 */
package com.gallator.io;

import com.gallator.codecs.value.Constants;
import com.gallator.utils.DecimalUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.NavigableMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CSVReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    File csv(String... lines) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return file;
    }

    @Test
    public void readsSeriesAsDecimalsAndBytes() throws Exception {
        // Rows are out of order, one value is n/a and the last row has an empty value.
        File file = csv("Timestamp,Value,Metric",
                "2015-10-22 07:00:10,1.5,cpu",
                "2015-10-22 07:00:00,-20,cpu",
                "2015-10-22 07:00:20,n/a,cpu",
                "2015-10-22 07:00:30,");
        NavigableMap<Long, BigDecimal> series = CSVReader.toTimeSeriesDec(file, "yyyy-MM-dd HH:mm:ss");
        // Both unreadable values stay in the series as Constants.NaN, so all four rows are kept.
        assertEquals(4, series.size());
        assertEquals(Constants.NaN, series.get(1_445_497_230_000L));
        assertEquals(1_445_497_200_000L, (long) series.firstKey());
        assertEquals(new BigDecimal("-20"), series.get(1_445_497_200_000L));
        assertEquals(Constants.NaN, series.get(1_445_497_220_000L));

        NavigableMap<Long, byte[]> bytes = CSVReader.toTimeSeriesBytes(file, "yyyy-MM-dd HH:mm:ss");
        // In byte form, NaN is the single byte Byte.MIN_VALUE.
        assertArrayEquals(new byte[]{Byte.MIN_VALUE}, bytes.get(1_445_497_220_000L));
        assertEquals(new BigDecimal("1.5"), DecimalUtil.bytesToNumber(bytes.get(1_445_497_210_000L)));
        // A limit of 2 gives two entries, and a limit of 4 still reaches the fourth row, whose
        // empty value reads as NaN.
        assertEquals(2, CSVReader.toTimeSeriesDec(file, "yyyy-MM-dd HH:mm:ss", 2).size());
        assertEquals(Constants.NaN, CSVReader.toTimeSeriesDec(file, "yyyy-MM-dd HH:mm:ss", 4).get(1_445_497_230_000L));
        // A file headed Time,Val gives an empty series even though it has a data row.
        assertTrue(CSVReader.toTimeSeriesDec(csv("Time,Val", "2015-10-22 07:00:10,1"), "yyyy-MM-dd HH:mm:ss").isEmpty());
    }
}
