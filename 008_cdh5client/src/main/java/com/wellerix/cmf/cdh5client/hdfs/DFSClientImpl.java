/*
 * Implements the common DFSClient interface by delegating each call to a Hadoop DFSClient built
 * from a string configuration map. Hadoop results are copied into common types (FsStatus,
 * FileStatus, directory listings, snapshottable directory statuses) so callers never handle Hadoop
 * classes. A directory listing is paged by calling listPaths again with the previous page's last
 * name as startAfter. The wrapped client is held for the instance's life and released only by
 * close.
 */
package com.wellerix.cmf.cdh5client.hdfs;

import com.wellerix.cmf.cdh5client.CDH5ObjectFactoryImpl;
import com.wellerix.cmf.cdhclient.common.hdfs.DFSClient;
import com.wellerix.cmf.cdhclient.common.hdfs.DFSInputStream;
import com.wellerix.cmf.cdhclient.common.hdfs.DirectoryListing;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.FsStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.SnapshottableDirectoryStatus;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmf.common.FsPermissionImpl;
import com.wellerix.cmf.common.PathImpl;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.protocol.HdfsFileStatus;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DFSClientImpl implements DFSClient {

  private static final Logger LOG = LoggerFactory.getLogger(DFSClientImpl.class);

  private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(
      LOG, Duration.standardMinutes(30));

  /**
   * Shared by every method, so it must not be used after close.
   */
  final org.apache.hadoop.hdfs.DFSClient client;

  /**
   * The namenode comes from the configuration map itself.
   */
  public DFSClientImpl(ImmutableMap<String, String> conf) throws IOException {
    Configuration hadoopConf = CDH5ObjectFactoryImpl.convertMapToHadoopConf(conf, true);
    client = new org.apache.hadoop.hdfs.DFSClient(hadoopConf);
  }

  /**
   * Same as the map-only constructor, but namenodeUri names the namenode explicitly.
   */
  public DFSClientImpl(URI namenodeUri, ImmutableMap<String, String> conf) throws IOException {
    Configuration hadoopConf = CDH5ObjectFactoryImpl.convertMapToHadoopConf(conf, true);
    client = new org.apache.hadoop.hdfs.DFSClient(namenodeUri, hadoopConf);
  }

  @Override
  public OutputStream create(String src, boolean overwrite) throws IOException {
    return client.create(src, overwrite);
  }

  @Override
  public boolean delete(String src, boolean recursive) throws IOException {
    return client.delete(src, recursive);
  }

  @Override
  public FsStatus getDiskStatus() throws IOException {
    // Only capacity, used and remaining bytes are copied, in that order, into the common FsStatus.
    org.apache.hadoop.fs.FsStatus fsStatus = client.getDiskStatus();
    return new FsStatus(fsStatus.getCapacity(),
        fsStatus.getUsed(), fsStatus.getRemaining());
  }

  @Override
  public DFSInputStream open(String src) throws IOException {
    // The returned wrapper owns the Hadoop stream; the caller must close it.
    return new DFSInputStreamImpl(client.open(src));
  }

  @Override
  public void close() throws IOException {
    client.close();
  }

  @Override
  public DirectoryListing listPaths(String src, byte[] startAfter) throws IOException {
    org.apache.hadoop.hdfs.protocol.DirectoryListing dirListing = client.listPaths(src, startAfter);
    // A null Hadoop listing is passed through as null rather than turned into an empty listing.
    return dirListing == null ? null : new DirectoryListingImpl(dirListing);
  }

  @Override
  public SnapshottableDirectoryStatus[] getSnapshottableDirListing() throws IOException {
    // The null check turns a null Hadoop result into an empty array, so callers can loop over the
    // result without their own null check.
    org.apache.hadoop.hdfs.protocol.SnapshottableDirectoryStatus[] statuses = client.getSnapshottableDirListing();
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

  @Override
  public FileStatus getFileInfo(String src) throws IOException {
    // Hadoop returns null when nothing exists at src; that null is passed back to the caller.
    HdfsFileStatus hfs = client.getFileInfo(src);
    if (hfs == null) {
      return null;
    }
    // The path is built from src as the caller passed it, not from a name stored in the Hadoop
    // status.
    return new FileStatus(hfs.getLen(), hfs.isDir(), hfs.getReplication(), hfs.getBlockSize(),
        hfs.getModificationTime(), hfs.getAccessTime(), new FsPermissionImpl(hfs.getPermission()),
        hfs.getOwner(), hfs.getGroup(), new PathImpl(src));
  }

  @Override
  public boolean exists(String src) throws IOException {
    return client.exists(src);
  }

}
