package com.wellerix.cmf.cdh5client.hbase;

import com.wellerix.cmf.cdh5client.CDH5ObjectFactoryImpl;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseSnapshotDescriptor;
import com.wellerix.cmf.cdhclient.common.hbase.SnapshotInfo;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.protobuf.generated.HBaseProtos;
import org.apache.hadoop.hbase.util.FSUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapshotInfoImpl implements SnapshotInfo {

  private static final Logger LOG = LoggerFactory.getLogger(SnapshotInfoImpl.class);

  @Override
  public HBaseSnapshotDescriptor[] getSnapshotList(String snapshotRootDir, ImmutableMap<String, String> conf) throws IOException {
    // The map is checked while it is converted to a Hadoop configuration.
    Configuration hadoopConf = CDH5ObjectFactoryImpl
        .convertMapToHadoopConf(conf, true /* validate */);
    Path rootDirPath = new Path(snapshotRootDir);
    // A missing or non-directory root gives an empty array instead of an error.
    if (!FileSystem.get(rootDirPath.toUri(), hadoopConf).isDirectory(rootDirPath)) {
      return new HBaseSnapshotDescriptor[0];
    }

    // Get all the children of the snapshot root directory. Each subdirectory of the root dir is treated
    // as a separate HBase root dir, so we get the list of sub dirs and pass each one to getSnapshotList in turn.
    FileSystem fs = FileSystem.get(rootDirPath.toUri(), hadoopConf);
    FileStatus[] snapshotDirs = fs.listStatus(rootDirPath);
    if (snapshotDirs == null) {
      return new HBaseSnapshotDescriptor[0];
    }

    List<HBaseProtos.SnapshotDescription> snapshots = Lists.newArrayList();
    for (FileStatus dir : snapshotDirs) {
      // Setting the root dir on the shared configuration makes the next lookup read this
      // subdirectory; each pass overwrites the previous value.
      FSUtils.setRootDir(hadoopConf, dir.getPath());
      try {
        // A directory that can't be read as a snapshot root is logged and skipped.
        List<HBaseProtos.SnapshotDescription> snapshotsInDir = org.apache.hadoop.hbase.snapshot.SnapshotInfo.getSnapshotList(hadoopConf);
        if (!snapshotsInDir.isEmpty()) {
          // Each subdirectory is expected to hold at most one snapshot; more than one makes
          // getOnlyElement throw, which the catch below logs, skipping that directory.
          snapshots.add(Iterables.getOnlyElement(snapshotsInDir));
        }
      } catch (Exception e) {
        // Failures are logged per directory so one bad directory does not hide snapshots in the
        // others.
        LOG.warn(String.format("Error reading snapshot in dir '%s", dir.getPath()), e);
      }
    }

    return HBaseUtils.toHBaseSnapshotDescriptors(snapshots);
  }
}
