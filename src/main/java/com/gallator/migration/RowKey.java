/*
 * Builds and reads data row keys: a metric id, an entity id, a 4-byte timestamp in seconds, then
 * any number of 5-byte tag pairs. A RowKey instance holds parsed ids and serializes them with
 * toBytes. The static helpers work on raw key bytes: they read or overwrite the timestamp, format
 * keys for logs and rewrite a key for the new layout with a day timestamp. Ids are written through
 * Utils.appendIdBytes at widths from Constants, and only the metric width differs between layouts.
 */
package com.gallator.migration;

import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Java object - representation of a data row key: metric, entity, hour timestamp and tags.
 */
public class RowKey {
    private final long metricId;
    private final long entityId;
    private final long hourTimestamp;
    /**
     * Sorted by tag key id, so tags are serialized in a fixed order and keys with the same tags
     * are equal whatever order the input map had.
     */
    private final TreeMap<Long, Long> tags = new TreeMap<>();

    /**
     * The given tags are copied into the sorted map, and null means no tags.
     */
    public RowKey(long metricId, long entityId, long hourTimestamp, Map<Long, Long> tags) {
        this.metricId = metricId;
        this.entityId = entityId;
        this.hourTimestamp = hourTimestamp;
        if (tags != null) {
            this.tags.putAll(tags);
        }
    }

    /**
     * metricEntityLength is the combined metric and entity width: 6 in the new layout, or 5 when
     * the metric takes 2 bytes. The timestamp starts right after it.
     */
    public static void setTimestamp(byte[] rowKeyBytes, long newTimestamp, int metricEntityLength) {
        // appendIdBytes overrides 4 bytes of timestamp in rowKeyBytes
        Utils.appendIdBytes(newTimestamp, rowKeyBytes, metricEntityLength, Constants.TIMESTAMP_LENGTH);
    }

    /**
     * Reads 4 bytes starting metricEntityLength bytes past offset, so it also works on a key
     * inside a larger buffer.
     */
    public static long getTimestamp(byte[] bytes, int offset, int metricEntityLength) {
        return Utils.bytesToLong(bytes, offset + metricEntityLength, Constants.TIMESTAMP_LENGTH);
    }

    public byte[] toBytes(int baseKeyLength) {
        // base key (metric, entity, timestamp), then tags: 5 bytes each
        final int length = baseKeyLength + Constants.TAG_KEY_VALUE_LENGTH * tags.size();
        final byte[] result = new byte[length];
        // Tags start at baseKeyLength; with base 10 and two tags they fill indexes 10..14 and
        // 15..19 of a 20-byte array.
        int position = appendBaseKey(result, baseKeyLength);
        for (Map.Entry<Long, Long> entry : tags.entrySet()) {
            position = appendTag(result, position, entry);
        }
        return result;
    }

    public long getHourTimestamp() {
        return hourTimestamp;
    }

    private int appendBaseKey(byte[] result, int baseKeyLength) {
        int position = appendMetricAndEntity(result, metricId, entityId, baseKeyLength);
        // hour timestamp in seconds: 4 bytes
        Utils.appendIdBytes(hourTimestamp, result, position, Constants.TIMESTAMP_LENGTH);
        position += Constants.TIMESTAMP_LENGTH;
        return position;
    }

    /**
     * Writes from index 0 and returns the index after the entity id. With baseKeyLength 10 the
     * metric gets 3 bytes and the entity ends at 6; with 9 the metric gets 2 and the entity ends
     * at 5.
     */
    public static int appendMetricAndEntity(byte[] result, long metricId, long entityId, int baseKeyLength) {
        int position = 0;
        // metric id takes what remains of the base key after entity and timestamp
        final int metricLength = baseKeyLength - Constants.ENTITY_LENGTH - Constants.TIMESTAMP_LENGTH;
        Utils.appendIdBytes(metricId, result, position, metricLength);
        position += metricLength;
        // entity id: always 3 bytes
        Utils.appendIdBytes(entityId, result, position, Constants.ENTITY_LENGTH);
        position += Constants.ENTITY_LENGTH;
        return position;
    }

    public static int appendTag(byte[] result, int position, Map.Entry<Long, Long> entry) {
        // key id : always 2 bytes
        Utils.appendIdBytes(entry.getKey(), result, position, Constants.TAG_KEY_LENGTH);
        position += Constants.TAG_KEY_LENGTH;
        // value id : always 3 bytes
        Utils.appendIdBytes(entry.getValue(), result, position, Constants.TAG_VALUE_LENGTH);
        position += Constants.TAG_VALUE_LENGTH;
        return position;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RowKey rowKey = (RowKey) o;

        if (entityId != rowKey.entityId) return false;
        if (hourTimestamp != rowKey.hourTimestamp) return false;
        if (metricId != rowKey.metricId) return false;
        if (!tags.equals(rowKey.tags)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (metricId ^ (metricId >>> 32));
        result = 31 * result + (int) (entityId ^ (entityId >>> 32));
        result = 31 * result + (int) (hourTimestamp ^ (hourTimestamp >>> 32));
        result = 31 * result + tags.hashCode();
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(metricId).append(":").append(entityId).append(":").append(Utils.secondsToString(hourTimestamp));
        for (Map.Entry<Long, Long> entry : tags.entrySet()) {
            sb.append(",").append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * Parses from the start of key with the given metric width. Tags are not decoded, only
     * reported as present when the key is longer than metric + 3 + 4 bytes.
     */
    public static String printOldKeyInfo(byte[] key, int initialMetricLength) {
        final long metricId = Utils.bytesToLong(key, 0, initialMetricLength);
        final long entityId = Utils.bytesToLong(key, initialMetricLength, Constants.ENTITY_LENGTH);
        final long timestamp = Utils.bytesToLong(key, initialMetricLength + Constants.ENTITY_LENGTH, Constants.TIMESTAMP_LENGTH);
        final String tagsInfo = key.length == initialMetricLength + Constants.ENTITY_LENGTH + Constants.TIMESTAMP_LENGTH ? " without tags" : " with not empty tags";
        return metricId + ":" + entityId + ":" + Utils.secondsToString(timestamp) + tagsInfo;
    }

    /**
     * Works like printOldKeyInfo, but on a key at keyOffset inside a buffer, using keyLength
     * instead of the array length.
     */
    public static String printKeyInfo(byte[] key, int keyOffset, int keyLength, int metricLength) {
        final long metricId = Utils.bytesToLong(key, keyOffset, metricLength);
        final long entityId = Utils.bytesToLong(key, keyOffset + metricLength, Constants.ENTITY_LENGTH);
        final long timestamp = Utils.bytesToLong(key, keyOffset + metricLength + Constants.ENTITY_LENGTH, Constants.TIMESTAMP_LENGTH);
        final String tagsInfo = keyLength == metricLength + Constants.ENTITY_LENGTH + Constants.TIMESTAMP_LENGTH ? " without tags" : " with not empty tags";
        return "(" + metricId + ":" + entityId + ":" + Utils.secondsToString(timestamp) + ":" + tagsInfo + ")";
    }

    public static ImmutableBytesWritable newSchemaKey(ImmutableBytesWritable rowKey, long dayTimestamp, int metricEntityLength) {
        // delta is how many bytes the metric id grows; with metricEntityLength 5 it is 1, so the
        // new array is one byte longer.
        int delta = Constants.NEW_METRIC_ENTITY_LENGTH - metricEntityLength;
        byte[] dayKey = new byte[rowKey.getLength() + delta];
        if (delta == 1) {
            dayKey[0] = 0;
        }
        // Copying to index delta leaves byte 0 at zero, which pads a 2-byte metric id to 3 bytes
        // without changing its value.
        System.arraycopy(rowKey.get(), rowKey.getOffset(), dayKey, delta, rowKey.getLength());
        // The timestamp now sits at bytes 6..9 and is replaced by dayTimestamp, while the tag
        // bytes after it stay as they were.
        Utils.appendIdBytes(dayTimestamp, dayKey, Constants.NEW_METRIC_ENTITY_LENGTH, Constants.TIMESTAMP_LENGTH);
        return new ImmutableBytesWritable(dayKey);
    }

    /**
     * Keeps the key's layout and length and replaces only the timestamp, in a copy, so the
     * caller's buffer is not changed.
     */
    public static byte[] dayKey(ImmutableBytesWritable rowKey, long dayTimestamp, int metricEntityLength) {
        byte[] dayKey = Bytes.copy(rowKey.get(), rowKey.getOffset(), rowKey.getLength());
        Utils.appendIdBytes(dayTimestamp, dayKey, metricEntityLength, Constants.TIMESTAMP_LENGTH);
        return dayKey;
    }
}
