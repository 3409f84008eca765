package com.gallator.migration.mapreduce;

/**
 * Emits each last-insert row under its key with the metric id widened to 3 bytes by a leading
 * zero byte, with the cells of its family d (the only family its job scans).
 */
public class LastInsertMapper extends PrependEmptyByteToKeyMapper {
}
