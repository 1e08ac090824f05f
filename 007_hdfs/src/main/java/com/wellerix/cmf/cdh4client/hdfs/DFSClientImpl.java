/*
 * Adapts Hadoop's low-level HDFS client to the common DFSClient interface, using a string map
 * turned into a Hadoop Configuration. Each method forwards its path to the one wrapped client and
 * copies Hadoop's result types into the interface's plain value types. Datanode report types are
 * mapped enum to enum, and a null directory listing or null file info is passed back as null.
 * Snapshot listing is refused outright.
 */
package com.wellerix.cmf.cdh4client.hdfs;

import com.wellerix.cmf.cdh4client.CDH4ObjectFactoryImpl;
import com.wellerix.cmf.cdhclient.common.hdfs.DFSClient;
import com.wellerix.cmf.cdhclient.common.hdfs.DFSInputStream;
import com.wellerix.cmf.cdhclient.common.hdfs.DatanodeInfo;
import com.wellerix.cmf.cdhclient.common.hdfs.DirectoryListing;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.FsConstants;
import com.wellerix.cmf.cdhclient.common.hdfs.FsStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.SnapshottableDirectoryStatus;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.protocol.HdfsFileStatus;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DFSClientImpl implements DFSClient {
  private static final Logger LOG = LoggerFactory
      .getLogger(DFSClientImpl.class);
  /**
   * This logger is shared by all instances and is used only for the unknown report type warning;
   * the 30-minute duration is passed in to limit how often it writes.
   */
  private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(
      LOG, Duration.standardMinutes(30));

  /**
   * Every call on this object goes through this client, so close() ends its use for the whole
   * wrapper.
   */
  final org.apache.hadoop.hdfs.DFSClient client;

  /**
   * Constructor.
   *
   * @param conf
   *          The Configuration with which to create this DFSClient.
   * @throws IOException
   *           On I/O error.
   */
  public DFSClientImpl(ImmutableMap<String, String> conf) throws IOException {
    Configuration hadoopConf = CDH4ObjectFactoryImpl.convertMapToHadoopConf(conf,
        true);
    this.client = new org.apache.hadoop.hdfs.DFSClient(hadoopConf);
  }

  @Override
  public OutputStream create(String src, boolean overwrite)
      throws IOException {
    return this.client.create(src, overwrite);
  }

  public DatanodeInfo[] datanodeReport(FsConstants.DatanodeReportType type)
      throws IOException {
    org.apache.hadoop.hdfs.protocol.DatanodeInfo[] dnodeInfos =
        this.client.datanodeReport(translateDatanodeReportType(type));
    // The result array has the same length and order as Hadoop's report, so an empty report gives
    // an empty array. Each entry copies eleven fields by value.
    DatanodeInfo[] ret = new DatanodeInfo[dnodeInfos.length];
    for (int ii = 0; ii < dnodeInfos.length; ii++) {
      org.apache.hadoop.hdfs.protocol.DatanodeInfo info = dnodeInfos[ii];
      ret[ii] = new DatanodeInfo(
        info.getCapacity(),
        info.getDfsUsed(),
        info.getRemaining(),
        info.getLastUpdate(),
        info.getXceiverCount(),
        info.getNetworkLocation(),
        info.getHostName(),
        info.getName(),
        info.getStorageID(),
        info.getInfoPort(),
        info.getIpcPort());
    }
    return ret;
  }

  private HdfsConstants.DatanodeReportType translateDatanodeReportType(
      FsConstants.DatanodeReportType type) throws IOException {
    // A null type throws NullPointerException at the switch. The default branch is reached only by
    // an enum value that has no case here. It logs a warning and then fails with IOException
    // rather than asking for a wrong report.
    switch (type) {
    case ALL:
      return HdfsConstants.DatanodeReportType.ALL;
    case LIVE:
      return HdfsConstants.DatanodeReportType.LIVE;
    case DEAD:
      return HdfsConstants.DatanodeReportType.DEAD;
    default:
      THROTTLING_LOGGER.warn("Unknown DatanodeReportType {}", type);
      throw new IOException("Unknown DatanodeReportType");
    }
  }

  @Override
  public boolean delete(String src, boolean recursive) throws IOException {
    return this.client.delete(src, recursive);
  }

  @Override
  public FsStatus getDiskStatus() throws IOException {
    org.apache.hadoop.fs.FsStatus fsStatus = this.client.getDiskStatus();
    return new FsStatus(
        fsStatus.getCapacity(),
        fsStatus.getUsed(),
        fsStatus.getRemaining());
  }

  @Override
  public DFSInputStream open(String src) throws IOException {
    // The Hadoop stream is wrapped, not copied, so closing the wrapper closes the underlying
    // stream.
    return new DFSInputStreamImpl(this.client.open(src));
  }

  @Override
  public void close() throws IOException {
    this.client.close();
  }

  @Override
  public DirectoryListing listPaths(String src, byte[] startAfter) throws IOException {
    org.apache.hadoop.hdfs.protocol.DirectoryListing dirListing = client.listPaths(src, startAfter);
    // A null listing from Hadoop stays null and is not wrapped in an empty object.
    return dirListing == null ? null : new DirectoryListingImpl(dirListing);
  }

  @Override
  public SnapshottableDirectoryStatus[] getSnapshottableDirListing() throws IOException {
    // Always throws an unchecked UnsupportedOperationException, not an IOException, so callers
    // catching only IOException will not see it.
    throw new UnsupportedOperationException("HDFS snapshots are not available in CDH4");
  }

  @Override
  public FileStatus getFileInfo(String src) throws IOException {
    HdfsFileStatus hfs = client.getFileInfo(src);
    // The Hadoop client returns null for a path that does not exist; that null is passed back
    // instead of an exception.
    if (hfs == null) {
      return null;
    }
    // The path in the result is built from the caller's src string as given, not from the status
    // object.
    return new FileStatus(hfs.getLen(), hfs.isDir(), hfs.getReplication(), hfs.getBlockSize(),
        hfs.getModificationTime(), hfs.getAccessTime(), new FsPermissionImpl(hfs.getPermission()),
        hfs.getOwner(), hfs.getGroup(), new PathImpl(src));
  }

  @Override
  public boolean exists(String src) throws IOException {
    return client.exists(src);
  }
}
