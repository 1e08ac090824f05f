/*
 * Extends the generic file-system wrapper with HDFS-only operations: safe mode, quotas, cache pool
 * and cache directive listing, and snapshottable directories. Both constructors end with the same
 * Hadoop DistributedFileSystem held in dfs, which the HDFS-only methods use. Safe mode actions are
 * translated from the common enum to Hadoop's, and cache results are copied eagerly into common
 * value types, so callers get plain lists rather than Hadoop iterators.
 */
package com.wellerix.cmf.cdh5client.hdfs;

import com.wellerix.cmf.cdhclient.common.HdfsCacheDirectiveInfo;
import com.wellerix.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.FsConstants;
import com.wellerix.cmf.cdhclient.common.hdfs.HdfsCachePoolInfo;
import com.wellerix.cmf.cdhclient.common.hdfs.SnapshottableDirectoryStatus;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hdfs.protocol.CacheDirectiveEntry;
import org.apache.hadoop.hdfs.protocol.CacheDirectiveInfo;
import org.apache.hadoop.hdfs.protocol.CachePoolEntry;
import org.apache.hadoop.hdfs.protocol.CachePoolInfo;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistributedFileSystemImpl extends FileSystemImpl implements DistributedFileSystem {

  private static final Logger LOG = LoggerFactory.getLogger(DistributedFileSystemImpl.class);

  /**
   * The throttling logger is built with a 30-minute duration and is used for warnings about
   * unknown safe mode actions.
   */
  private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(
      LOG, Duration.standardMinutes(30));

  final org.apache.hadoop.hdfs.DistributedFileSystem dfs;

  public DistributedFileSystemImpl(ImmutableMap<String, String> conf) throws IOException {
    super(conf);
    // The cast throws ClassCastException if the file system built from conf is not an HDFS
    // DistributedFileSystem.
    dfs = (org.apache.hadoop.hdfs.DistributedFileSystem) fs;
  }

  public DistributedFileSystemImpl(org.apache.hadoop.hdfs.DistributedFileSystem dfs) {
    super(dfs);
    this.dfs = dfs;
  }

  @Override
  public boolean setSafeMode(FsConstants.SafeModeAction action) throws IOException {
    // The boolean from Hadoop is returned as-is; for SAFEMODE_GET it reports the current safe mode
    // state.
    return dfs.setSafeMode(translateSafeModeAction(action));
  }

  private HdfsConstants.SafeModeAction translateSafeModeAction(FsConstants.SafeModeAction action)
      throws IOException {
    switch (action) {
    case SAFEMODE_ENTER:
      return HdfsConstants.SafeModeAction.SAFEMODE_ENTER;
    case SAFEMODE_GET:
      return HdfsConstants.SafeModeAction.SAFEMODE_GET;
    case SAFEMODE_LEAVE:
      return HdfsConstants.SafeModeAction.SAFEMODE_LEAVE;
    // Any constant not mapped above fails with an IOException instead of sending a guessed action
    // to the namenode.
    default:
      THROTTLING_LOGGER.warn("Unknown safemode action: {}", action);
      throw new IOException("Unknown safemode action");
    }
  }

  @Override
  public void setQuota(String path, long nsQuota, long dsQuota) throws IOException {
    // Both quotas and the path go to Hadoop unchanged; the Path is built from the plain string.
    dfs.setQuota(new Path(path), nsQuota, dsQuota);
  }


  @Override
  public List<HdfsCachePoolInfo> listCachePools() throws IOException {
    List<HdfsCachePoolInfo> ret = Lists.newArrayList();
    // The remote iterator may fetch entries in batches as it advances, so an IOException can
    // surface partway through the loop.
    RemoteIterator<CachePoolEntry> it = dfs.listCachePools();
    while (it.hasNext()) {
      CachePoolInfo info = it.next().getInfo();
      // Only the group, owner and pool name are copied; any other pool settings are dropped.
      ret.add(new HdfsCachePoolInfo(info.getGroupName(), info.getOwnerName(), info.getPoolName()));
    }

    return ret;
  }

  @Override
  public List<HdfsCacheDirectiveInfo> listCacheDirectives() throws IOException {
    List<HdfsCacheDirectiveInfo> ret = Lists.newArrayList();
    // Passing null as the filter asks Hadoop to list every cache directive.
    CacheDirectiveInfo emptyFilter = null;
    RemoteIterator<CacheDirectiveEntry> it = dfs.listCacheDirectives(emptyFilter);
    while (it.hasNext()) {
      CacheDirectiveEntry directive = it.next();
      ret.add(
          new HdfsCacheDirectiveInfo(
              directive.getInfo().getId(),
              directive.getInfo().getPath().toUri().getPath(),
              directive.getInfo().getPool(),
              directive.getStats().getBytesCached(),
              directive.getStats().getBytesNeeded(),
              directive.getStats().getFilesCached(),
              directive.getStats().getFilesNeeded(),
              directive.getStats().hasExpired()
          )
      );
    }
    return ret;
  }

  @Override
  public SnapshottableDirectoryStatus[] getSnapshottableDirListing() throws IOException {
    // This goes through the file-system handle rather than a DFSClient, but applies the same rule:
    // a null result becomes an empty array.
    org.apache.hadoop.hdfs.protocol.SnapshottableDirectoryStatus[] statuses = dfs.getSnapshottableDirListing();
    SnapshottableDirectoryStatusImpl[] result;
    if (statuses != null) {
      result = new SnapshottableDirectoryStatusImpl[statuses.length];
      for (int i = 0; i < statuses.length; i++) {
        result[i] = new SnapshottableDirectoryStatusImpl(statuses[i]);
      }
    } else {
      result = new SnapshottableDirectoryStatusImpl[0];
    }

    return result;
  }
}
