/*
 * Wraps a Hadoop DFSClient built from a string map that
 * CDH3ObjectFactoryImpl.convertMapToHadoopConf turns into a Hadoop Configuration. Each call is
 * forwarded to that one client. Results are copied into the common types: disk status becomes
 * FsStatus, file status becomes FileStatus with FsPermissionImpl and PathImpl, listing pages
 * become DirectoryListingImpl, and streams become DFSInputStreamImpl. A null listing or status
 * from Hadoop is passed on as null. Snapshot listing is the one operation that is not forwarded.
 */
package com.wellerix.cmf.cdh3client.hdfs;

import com.wellerix.cmf.cdh3client.CDH3ObjectFactoryImpl;
import com.wellerix.cmf.cdhclient.common.hdfs.DFSClient;
import com.wellerix.cmf.cdhclient.common.hdfs.DFSInputStream;
import com.wellerix.cmf.cdhclient.common.hdfs.DirectoryListing;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.FsStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.SnapshottableDirectoryStatus;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DistributedFileSystem.DiskStatus;
import org.apache.hadoop.hdfs.protocol.HdfsFileStatus;

/**
 * Adapts the CDH3 Hadoop DFSClient to the common DFSClient interface, copying Hadoop result types
 * into the common value classes. CDH3 has no snapshots.
 */
public class DFSClientImpl implements DFSClient {
  /**
   * The single Hadoop client every method uses; close releases it.
   */
  final org.apache.hadoop.hdfs.DFSClient client;

  public DFSClientImpl(ImmutableMap<String, String> conf) throws IOException {
    // The map is converted before the client is built, and a failure to build the client
    // propagates as IOException from the constructor.
    Configuration hadoopConf = CDH3ObjectFactoryImpl.convertMapToHadoopConf(conf, true);
    this.client = new org.apache.hadoop.hdfs.DFSClient(hadoopConf);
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
    DiskStatus status = client.getDiskStatus();
    // FsStatus takes capacity, bytes used by HDFS and remaining bytes, in that order.
    return new FsStatus(status.getCapacity(), status.getDfsUsed(), status.getRemaining());
  }

  @Override
  public DFSInputStream open(String src) throws IOException {
    // The Hadoop stream is wrapped so callers see only the common DFSInputStream type.
    return new DFSInputStreamImpl(client.open(src));
  }

  @Override
  public void close() throws IOException {
    client.close();
  }

  @Override
  public DirectoryListing listPaths(String src, byte[] startAfter) throws IOException {
    // startAfter is the resume cursor, normally the getLastName() of the previous page, so a large
    // directory is read page by page.
    org.apache.hadoop.hdfs.protocol.DirectoryListing dirListing = client.listPaths(src, startAfter);
    // When Hadoop returns no listing, null is returned rather than an empty wrapper, so callers
    // must check before paging.
    return dirListing == null ? null : new DirectoryListingImpl(dirListing);
  }

  @Override
  public SnapshottableDirectoryStatus[] getSnapshottableDirListing() throws IOException {
    // Always throws an unchecked exception rather than IOException, so a caller that only catches
    // IOException will not handle it.
    throw new UnsupportedOperationException("HDFS snapshots are not available in CDH3");
  }

  @Override
  public FileStatus getFileInfo(String src) throws IOException {
    HdfsFileStatus hfs = client.getFileInfo(src);
    // Hadoop returns null for a missing path, and the test relies on the null being passed
    // straight through.
    if (hfs == null) {
      return null;
    }
    // The returned status carries the path exactly as the caller passed it in src.
    return new FileStatus(hfs.getLen(), hfs.isDir(), hfs.getReplication(), hfs.getBlockSize(),
        hfs.getModificationTime(), hfs.getAccessTime(), new FsPermissionImpl(hfs.getPermission()),
        hfs.getOwner(), hfs.getGroup(), new PathImpl(src));
  }

  @Override
  public boolean exists(String src) throws IOException {
    // Forwarded as is; unlike getFileInfo, no status object is built.
    return client.exists(src);
  }
}
