/*
 * Exposes a Hadoop snapshottable directory status through the common interface, reading the
 * wrapped object on each call instead of copying its values.
 */
package com.wellerix.cmf.cdh5client.hdfs;

import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.Path;
import com.wellerix.cmf.cdhclient.common.hdfs.SnapshottableDirectoryStatus;
import com.wellerix.cmf.common.FsPermissionImpl;
import com.wellerix.cmf.common.PathImpl;
import com.google.common.base.Charsets;

import org.apache.hadoop.hdfs.protocol.HdfsFileStatus;

public class SnapshottableDirectoryStatusImpl implements SnapshottableDirectoryStatus {
  private org.apache.hadoop.hdfs.protocol.SnapshottableDirectoryStatus status;

  public SnapshottableDirectoryStatusImpl(org.apache.hadoop.hdfs.protocol.SnapshottableDirectoryStatus status) {
    this.status = status;
  }

  @Override
  public int getSnapshotNumber() {
    return this.status.getSnapshotNumber();
  }

  @Override
  public int getSnapshotQuota() {
    return this.status.getSnapshotQuota();
  }

  @Override
  public String getParentFullPath() {
    // The parent path is held as bytes and is decoded here as UTF-8.
    return new String(this.status.getParentFullPath(), 0, this.status.getParentFullPath().length, Charsets.UTF_8);
  }

  @Override
  public FileStatus getDirStatus() {
    HdfsFileStatus hfs = this.status.getDirStatus();

    // The path comes from getFullPath, keeping only its URI path component, so any scheme or
    // authority is dropped and only a path such as /data/dir remains.
    return new FileStatus(
      hfs.getLen(),
      hfs.isDir(),
      hfs.getReplication(),
      hfs.getBlockSize(),
      hfs.getModificationTime(),
      hfs.getAccessTime(),
      new FsPermissionImpl(hfs.getPermission()),
      hfs.getOwner(),
      hfs.getGroup(),
      new PathImpl(getFullPath().toUri().getPath()));
  }

  @Override
  public Path getFullPath() {
    // Builds a new PathImpl around the Hadoop Path on each call.
    return new PathImpl(this.status.getFullPath());
  }
}
