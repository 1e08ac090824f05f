/*
 * Converts HBase client snapshot descriptions into an array of common descriptors, keeping list
 * order and copying name, table and creation time.
 */
package com.wellerix.cmf.cdh7client.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.HBaseSnapshotDescriptor;

import java.util.List;

import org.joda.time.Instant;

/**
 * Utilities related to HBase
 */
class HBaseUtils {

  public static HBaseSnapshotDescriptor[] toHBaseSnapshotDescriptors(
      List<org.apache.hadoop.hbase.client.SnapshotDescription> snapshots) {
    // Sized from the list, so an empty list yields an empty array.
    HBaseSnapshotDescriptor[] result = new HBaseSnapshotDescriptor[snapshots.size()];
    int i = 0;
    for (org.apache.hadoop.hbase.client.SnapshotDescription s : snapshots) {
      // The creation time is passed as milliseconds since the epoch, which is what Joda's
      // Instant(long) constructor takes.
      result[i] = new HBaseSnapshotDescriptor(s.getName(), s.getTable(), new Instant(
          s.getCreationTime()));
      i++;
    }
    return result;
  }
}
