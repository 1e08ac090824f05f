package com.wellerix.cmf.cdh7client.hbase;

import com.wellerix.cmf.cdh7client.CDH7ObjectFactoryImpl;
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
import org.apache.hadoop.hbase.client.SnapshotDescription;
import org.apache.hadoop.hbase.util.FSUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapshotInfoImpl implements SnapshotInfo {

  private final static Logger LOG = LoggerFactory.getLogger(SnapshotInfoImpl.class);

  @Override
  @SuppressWarnings("deprecation")
  public HBaseSnapshotDescriptor[] getSnapshotList(String snapshotRootDir,
      ImmutableMap<String, String> conf) throws IOException {
    // The map is turned into a Hadoop Configuration first, because the loop below changes its root
    // directory.
    Configuration hadoopConf = CDH7ObjectFactoryImpl.convertMapToHadoopConf(conf, true);

    Path rootDirPath = new Path(snapshotRootDir);

    // no snapshots if the snapshot root dir does not exist
    if (!FileSystem.get(rootDirPath.toUri(), hadoopConf).isDirectory(rootDirPath)) {
      return new HBaseSnapshotDescriptor[0];
    }

    // list all dirs inside the snapshot root dir, those are the individual snapshot dirs
    FileSystem fs = FileSystem.get(rootDirPath.toUri(), hadoopConf);
    // Each entry listed under the root is treated as one snapshot directory.
    FileStatus[] snapshotDirs = fs.listStatus(rootDirPath);
    if (snapshotDirs == null) {
      return new HBaseSnapshotDescriptor[0];
    }

    // find snapshots
    List<SnapshotDescription> snapshots = Lists.newArrayList();

    // list the individual snapshots
    for (FileStatus dir : snapshotDirs) {
      // The shared configuration's root dir is pointed at each directory in turn, so
      // getSnapshotList reads only that directory.
      FSUtils.setRootDir(hadoopConf, dir.getPath());

      try {
        List<SnapshotDescription> snapshotsInDir =
            org.apache.hadoop.hbase.snapshot.SnapshotInfo.getSnapshotList(hadoopConf);
        if (!snapshotsInDir.isEmpty()) {
          // getOnlyElement throws if a directory holds more than one snapshot; the catch below
          // logs that directory and skips it.
          snapshots.add(Iterables.getOnlyElement(snapshotsInDir));
        }
      } catch (Exception ex) {
        // skip a dir that can't be read as a single snapshot, so one bad dir
        // doesn't hide all the other snapshots
        LOG.warn(String.format("Error reading snapshot in dir '%s", dir.getPath()), ex);
      }
    }

    // Snapshots are returned in the order their directories were listed.
    return HBaseUtils.toHBaseSnapshotDescriptors(snapshots);
  }
}
