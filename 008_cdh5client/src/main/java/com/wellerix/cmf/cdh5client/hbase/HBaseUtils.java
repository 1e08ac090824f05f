/*
 * Converts HBase snapshot descriptions into common snapshot descriptors, keeping the name, table
 * and creation time of each.
 */
package com.wellerix.cmf.cdh5client.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.HBaseSnapshotDescriptor;

import java.util.List;

import org.apache.hadoop.hbase.protobuf.generated.HBaseProtos;
import org.joda.time.Instant;

class HBaseUtils {

  public static HBaseSnapshotDescriptor[] toHBaseSnapshotDescriptors(List<HBaseProtos.SnapshotDescription> snapshots) {
    HBaseSnapshotDescriptor[] result = new HBaseSnapshotDescriptor[snapshots.size()];

    int i=0;
    for (HBaseProtos.SnapshotDescription s : snapshots) {
      // Output order follows the input list; an empty list gives an empty array.
      result[i] = new HBaseSnapshotDescriptor(s.getName(), s.getTable(), new Instant(s.getCreationTime()));
      i++;
    }

    return result;
  }
}
