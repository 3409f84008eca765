/*
 * Gathers the fixed values shared by the migration code: HBase table names, column family and
 * qualifier byte arrays, byte widths of the row key parts, time spans and numeric helpers. Each
 * default table name is the common prefix plus a short table name, and the matching source table
 * adds the backup suffix. The byte-array forms are built once, at class initialization, with HBase
 * Bytes.toBytes, which encodes the string as UTF-8. The other classes read these public static
 * final values directly.
 */
package com.gallator.migration;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constants {
    private static final Logger LOG = LoggerFactory.getLogger(Constants.class);

    /**
     * Both limits equal 10 * 1024 * 1024 = 10,485,760 bytes, but they are separate fields, so
     * changing one leaves the other as it is.
     */
    public static final int KEYVALUE_DEFAULT_MAXSIZE = 10 * 1024 * 1024;
    public static final int KEYVALUE_MAXSIZE = 10 * 1024 * 1024;
    public static final String DEFAULT_TABLE_PREFIX = "atsd_";
    /**
     * The string form below is not derived from this int, so both must be edited together to stay
     * equal.
     */
    public static final int DEFAULT_METRIC_LENGTH = 2;
    public static final String DEFAULT_METRIC_LENGTH_STR = "2";
    public static final int OLD_SCHEMA_METRIC_LENGTH = 2;
    public static final String NEW_TABLE_SUFFIX = "_new";
    public static final String BACKUP_SUFFIX = "_backup";
    /**
     * Time spans: 3,600,000 ms per hour, 3,600 s per hour and 86,400 s per day.
     */
    public static final long MILLIS_IN_HOUR = 60L * 60L * 1000L;
    public static final long SECONDS_IN_HOUR = 60L * 60L;
    public static final long SECONDS_IN_DAY = SECONDS_IN_HOUR * 24L;

    public static final BigDecimal ONE = BigDecimal.ONE;
    public static final BigDecimal TWO = BigDecimal.valueOf(2L);
    public static final BigDecimal THREE = BigDecimal.valueOf(3L);
    public static final BigDecimal FOUR = BigDecimal.valueOf(4L);
    public static final BigDecimal FIVE = BigDecimal.valueOf(5L);
    public static final BigDecimal SIX = BigDecimal.valueOf(6L);

    /**
     * Row key widths in bytes: the new base key is metric 3 + entity 3 + timestamp 4 = 10, and
     * each tag adds key 2 + value 3 = 5, so a key with two tags is 20 bytes.
     */
    public static final int TIMESTAMP_LENGTH = 4;
    public static final int NEW_METRIC_LENGTH = 3;
    public static final int ENTITY_LENGTH = 3;
    public static final int NEW_METRIC_ENTITY_LENGTH = NEW_METRIC_LENGTH + ENTITY_LENGTH;
    public static final int NEW_BASE_KEY_LENGTH = NEW_METRIC_ENTITY_LENGTH + TIMESTAMP_LENGTH;
    public static final int TAG_KEY_LENGTH = 2;
    public static final int TAG_VALUE_LENGTH = 3;
    public static final int TAG_KEY_VALUE_LENGTH = TAG_KEY_LENGTH + TAG_VALUE_LENGTH;

    public static final BigInteger LONG_MIN = BigInteger.valueOf(Long.MIN_VALUE);
    public static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);
    /**
     * Stands in for a missing number, since BigDecimal has no NaN: unscaled value Long.MIN_VALUE
     * with scale Integer.MIN_VALUE + 1. NumericDataType tests it with equals, which also compares
     * scale, so only this exact unscaled value and scale count as NaN.
     */
    public static final BigDecimal NaN = BigDecimal.valueOf(Long.MIN_VALUE, Integer.MIN_VALUE + 1);

    public static final String DATA_TABLE_NAME = "d";
    /**
     * For example this is "atsd_d" and the source table below is "atsd_d_backup"; the li,
     * forecast, metric and delete_task tables follow the same pattern.
     */
    public static final String DEFAULT_D_DEST_TABLE = DEFAULT_TABLE_PREFIX + DATA_TABLE_NAME;
    public static final String DEFAULT_D_SOURCE_TABLE = DEFAULT_D_DEST_TABLE + BACKUP_SUFFIX;
    public static final String RAW_DATA_FAMILY_STR = "r";
    public static final byte[] RAW_DATA_FAMILY = Bytes.toBytes(RAW_DATA_FAMILY_STR);
    public static final String COMPRESSED_DATA_FAMILY_STR = "c";
    public static final byte[] COMPRESSED_DATA_FAMILY = Bytes.toBytes(COMPRESSED_DATA_FAMILY_STR);
    public static final String COMPRESSED_DATA_QUALIFIER_STR = "";
    public static final byte[] COMPRESSED_DATA_QUALIFIER = Bytes.toBytes(COMPRESSED_DATA_QUALIFIER_STR);
    public static final byte[] RAW_DATA_QUALIFIER = Bytes.toBytes("c");
    public static final byte[] COMPACT_DATA_QUALIFIER = Bytes.toBytes("data");
    public static final byte[] HISTORICAL_DATA_QUALIFIER = Bytes.toBytes("h");
    public static final byte[] DATA_TYPE_QUALIFIER = Bytes.toBytes("type");
    public static final byte[] TIME_PRECISION_QUALIFIER = Bytes.toBytes("t");
    public static final byte[] ARCHIVED_DETAILED_QUALIFIER = Bytes.toBytes("z");
    public static final byte[] MESSAGE_QUALIFIER = Bytes.toBytes("m");

    public static final String LI_TABLE_NAME = "li";
    public static final String DEFAULT_LI_DEST_TABLE = DEFAULT_TABLE_PREFIX + LI_TABLE_NAME;
    public static final String DEFAULT_LI_SOURCE_TABLE = DEFAULT_LI_DEST_TABLE + BACKUP_SUFFIX;
    public static final String LI_DATA_FAMILY_STR = "d";
    public static final byte[] LI_DATA_FAMILY = Bytes.toBytes(LI_DATA_FAMILY_STR);
    public static final String LI_COUNTER_FAMILY_STR = "c";
    public static final byte[] LI_COUNTER_FAMILY = Bytes.toBytes(LI_COUNTER_FAMILY_STR);
    /**
     * Column settings for the li table: one version per cell and in-memory; the coprocessor is
     * given as a fully qualified class name string.
     */
    public static final int LI_MAX_VERSIONS = 1;
    public static final boolean LI_IN_MEMORY = true;
    public static final String LI_COPROCESSOR = "org.apache.hadoop.hbase.coprocessor.AggregateImplementation";

    public static final String FORECAST_TABLE_NAME = "forecast";
    public static final String DEFAULT_FORECAST_DEST_TABLE = DEFAULT_TABLE_PREFIX + FORECAST_TABLE_NAME;
    public static final String DEFAULT_FORECAST_SOURCE_TABLE = DEFAULT_FORECAST_DEST_TABLE + BACKUP_SUFFIX;
    public static final String FORECAST_FAMILY_STR = "f";
    public static final byte[] FORECAST_FAMILY = Bytes.toBytes(FORECAST_FAMILY_STR);
    public static final String FORECAST_QUALIFIER_STR = "data";
    public static final byte[] FORECAST_QUALIFIER = Bytes.toBytes(FORECAST_QUALIFIER_STR);

    public static final String METRIC_TABLE_NAME = "metric";
    public static final String DEFAULT_METRIC_DEST_TABLE = DEFAULT_TABLE_PREFIX + METRIC_TABLE_NAME;
    public static final String DEFAULT_METRIC_SOURCE_TABLE = DEFAULT_METRIC_DEST_TABLE + BACKUP_SUFFIX;
    public static final String METRIC_ID_FAMILY_STR = "i";
    public static final byte[] METRIC_ID_FAMILY = Bytes.toBytes(METRIC_ID_FAMILY_STR);
    public static final String METRIC_NAME_FAMILY_STR = "n";
    public static final byte[] METRIC_NAME_FAMILY = Bytes.toBytes(METRIC_NAME_FAMILY_STR);
    public static final String METRIC_TAG_FAMILY_STR = "t";
    public static final byte[] METRIC_TAG_FAMILY = Bytes.toBytes(METRIC_TAG_FAMILY_STR);
    public static final byte[] METRIC_NAME_QUALIFIER = Bytes.toBytes("name");
    public static final byte[] METRIC_ID_QUALIFIER = Bytes.toBytes("id");
    public static final byte[] METRIC_DESCRIPTION_QUALIFIER = Bytes.toBytes("description");

    public static final String DELETE_TASK_TABLE_NAME = "delete_task";
    public static final String DEFAULT_DELETE_TASK_DEST_TABLE = DEFAULT_TABLE_PREFIX + DELETE_TASK_TABLE_NAME;
    public static final String DEFAULT_DELETE_TASK_SOURCE_TABLE = DEFAULT_DELETE_TASK_DEST_TABLE + BACKUP_SUFFIX;
    /**
     * This family uses the same letter as the metric tag family, but the two belong to different
     * tables, so there is no clash.
     */
    public static final String DELETE_TASK_FAMILY_STR = "t";
    public static final byte[] DELETE_TASK_FAMILY = Bytes.toBytes(DELETE_TASK_FAMILY_STR);
    public static final byte[] DELETE_TASK_START_QUALIFIER = Bytes.toBytes("start");
    public static final byte[] DELETE_TASK_END_QUALIFIER = Bytes.toBytes("end");
}
