/*
 * Supplies input splits for an HBase table scan. It takes the splits the base TableInputFormat
 * computes and moves each start and end row up to an admissible key for the configured metric id
 * byte length. Splits that become empty after rounding are dropped. The rest keep their table,
 * scan, region location and length. The byte length is read from the same configuration key that
 * DataImporter.setup checks.
 */
package com.gallator.migration.mapreduce;

import com.gallator.migration.Constants;
import com.gallator.migration.admin.AdminUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableSplit;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;

/**
 * In split computation adjusts boundaries by rounding them up to the nearest admissible keys.
 */
public class AdjustedInputFormat extends TableInputFormat {
  private static final Log LOG = LogFactory.getLog(AdjustedInputFormat.class);

  @Override
  public List<InputSplit> getSplits(JobContext context) throws IOException {
    int metricByteLength = context.getConfiguration()
        .getInt("com.gallator.migration.mapreduce.metricByteLength", Constants.DEFAULT_METRIC_LENGTH);
    LOG.info(String.format("AdjustedInputFormat#getSplits called with metric id byte length = %d.", metricByteLength));
    List<InputSplit> initialSplits = super.getSplits(context);
    List<InputSplit> newSplits = new ArrayList<>(initialSplits.size());
    for (InputSplit initialSplit : initialSplits) {
      TableSplit iSplit = (TableSplit)initialSplit;
      byte[] newStartKey = AdminUtils.roundUpToAdmissibleKey(iSplit.getStartRow(), metricByteLength);
      // An empty end row marks a split that runs to the end of the table, and such a split is
      // always kept. Any other split survives only if its rounded start stays strictly below its
      // rounded end, so a start equal to the end drops it.
      byte[] newEndKey = AdminUtils.roundUpToAdmissibleKey(iSplit.getEndRow(), metricByteLength);
      // check for an empty split
      if (newEndKey.length == 0 || Bytes.compareTo(newStartKey, newEndKey) < 0) {
        newSplits.add(new TableSplit(iSplit.getTable(), iSplit.getScan(), newStartKey, newEndKey,
            iSplit.getRegionLocation(), iSplit.getLength()));
      }
    }
    LOG.info("New splits: ");
    newSplits.stream().forEach(s -> LOG.info(s));
    return newSplits;
  }
}
