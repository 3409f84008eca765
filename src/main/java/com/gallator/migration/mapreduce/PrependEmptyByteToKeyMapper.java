/*
 * Copies a table row under a new key for a copy job: map widens the input key with a leading zero
 * byte, copies each cell of the row into one Put, and writes it only if the row had cells.
 */
package com.gallator.migration.mapreduce;

import java.io.IOException;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Copies every cell of a row, all families and versions, under the row key with one zero byte
 * prepended.
 */
public class PrependEmptyByteToKeyMapper extends TableMapper<ImmutableBytesWritable, Put> {

    @Override
    protected void map(ImmutableBytesWritable rowKey, Result row, Context context)
            throws IOException, InterruptedException {
        // Bytes.padHead adds the zero byte at the front; for example key {0x01, 0x02} becomes
        // {0x00, 0x01, 0x02}.
        byte[] newKey = Bytes.padHead(rowKey.copyBytes(), 1);
        Put put = new Put(newKey);
        while (row.advance()) {
            Cell cell = row.current();
            // Passing the cell's own timestamp keeps each copied version at its original time.
            put.addColumn(CellUtil.cloneFamily(cell), CellUtil.cloneQualifier(cell), cell.getTimestamp(),
                    CellUtil.cloneValue(cell));
        }
        // A row without cells yields an empty Put, which is skipped.
        if (!put.isEmpty()) {
            context.write(new ImmutableBytesWritable(newKey), put);
        }
    }
}
