package com.gallator.migration.mapreduce;

import com.gallator.migration.Constants;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;

/**
 * Copies every cell of a delete_task row into one Put, changing only non-empty start and end
 * values.
 */
public class DeleteTaskMapper extends TableMapper<ImmutableBytesWritable, Put> {
    private static final Log LOG = LogFactory.getLog(DeleteTaskMapper.class);

    /**
     * Migrate delete task information.
     * Prepend empty byte to start and end values of the delete task.
     * If value is empty, leave without changes.
     *
     * @param rowKey  row key
     * @param row     cells
     * @param context the context of the task
     * @throws java.io.IOException          When something is broken with the data.
     * @throws InterruptedException When the job is aborted.
     */
    @Override
    protected void map(ImmutableBytesWritable rowKey, Result row, Context context)
            throws IOException, InterruptedException {
        Put put = new Put(row.getRow());
        while (row.advance()) {
            Cell cell = row.current();
            if (shouldModify(cell)) {
                byte[] newValue = prependEmptyByte(cell);
                // The rebuilt cell keeps row, family, qualifier, timestamp and type. Only the
                // value differs.
                cell = new KeyValue(
                        cell.getRowArray(), cell.getRowOffset(), cell.getRowLength(),
                        cell.getFamilyArray(), cell.getFamilyOffset(), cell.getFamilyLength(),
                        cell.getQualifierArray(), cell.getQualifierOffset(), cell.getQualifierLength(),
                        cell.getTimestamp(), KeyValue.Type.codeToType(cell.getTypeByte()),
                        newValue, 0, newValue.length
                );
            }
            put.add(cell);
        }
        // A row with no cells writes nothing.
        if (!put.isEmpty()) {
            context.write(rowKey, put);
        }
    }

    private boolean shouldModify(Cell cell) {
        // Empty values fail this test and are copied unchanged.
        return CellUtil.matchingFamily(cell, Constants.DELETE_TASK_FAMILY)
                && (
                    CellUtil.matchingQualifier(cell, Constants.DELETE_TASK_START_QUALIFIER)
                    || CellUtil.matchingQualifier(cell, Constants.DELETE_TASK_END_QUALIFIER)
                )
                && cell.getValueLength() > 0;
    }

    private byte[] prependEmptyByte(Cell cell) {
        // For example, an 8-byte value becomes 9 bytes: 0x00 followed by the original.
        byte[] result = new byte[cell.getValueLength() + 1];
        result[0] = 0;
        System.arraycopy(cell.getValueArray(), cell.getValueOffset(), result, 1, cell.getValueLength());
        return result;
    }
}
