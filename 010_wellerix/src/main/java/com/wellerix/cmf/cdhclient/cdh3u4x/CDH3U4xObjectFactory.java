/*
 * Declares the factory that CDH3u4x tasks use for Hadoop client objects, which it returns as the
 * common wrapper interfaces. An instance reaches a task only through
 * CDH3U4xClientTask.getFactory(), which throws IllegalStateException when no factory has been
 * installed on the running thread. Its methods match CDH3ObjectFactory's, except that
 * getFileClient takes no flag choosing Kerberized SSL, so nothing in this interface selects the
 * transport for image downloads.
 */
package com.wellerix.cmf.cdhclient.cdh3u4x;

import com.wellerix.cmf.cdhclient.common.hdfs.DFSClient;
import com.wellerix.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.FsPermission;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageViewer;
import com.wellerix.cmf.cdhclient.common.hdfs.Path;
import com.wellerix.cmf.cdhclient.common.hdfs.tools.ImageVisitorMirror;
import com.wellerix.cmf.cdhclient.common.mapred.HAJobTrackerClient;
import com.wellerix.cmf.cdhclient.common.mapred.JobClient;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClient;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClientConnectionInfo;
import com.wellerix.cmf.cdhclient.common.security.SecureUrlUtil;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperClient;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperException;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;

/**
 * Creates the Hadoop client objects of CDH3 update 4 and later CDH3 updates, for tasks run through {@link CDH3U4xClientTask}.
 * Configurations are passed as plain maps.
 */
public interface CDH3U4xObjectFactory {

  /**
   * getJobClient is pointed at one job tracker by address, while getHAJobTrackerClient has only
   * the configuration map and a millisecond RPC timeout to go on.
   */
  JobClient getJobClient(InetSocketAddress jobTrackerAddress, ImmutableMap<String, String> conf)
      throws IOException;

  HAJobTrackerClient getHAJobTrackerClient(ImmutableMap<String, String> hadoopConfig,
      int rpcTimeoutMs) throws IOException;

  DFSClient getDFSClient(ImmutableMap<String, String> conf) throws IOException;

  DistributedFileSystem getDistributedFileSystem(ImmutableMap<String, String> conf)
      throws IOException;

  UserGroupInformation createProxyUser(String user, UserGroupInformation realUser);

  UserGroupInformation createRemoteUser(String user);

  UserGroupInformation getCurrentUser() throws IOException;

  /**
   * Both key arguments are looked up in securityConfig; they are not the keytab path or the
   * principal.
   */
  void login(ImmutableMap<String, String> securityConfig, String keytabFileKey,
      String principalKey) throws IOException;

  HueJobClient getHueJobClient(HueJobClientConnectionInfo hueJobClientConnectionInfo)
      throws IOException;

  HueJobClient getHueJobClientSecure(HueJobClientConnectionInfo hueJobClientConnectionInfo)
      throws IOException;

  /**
   * These HA forms take several connection infos in a collection instead of a single one, and each
   * also comes in a Secure variant.
   */
  HueJobClient getHueHAJobClient(Collection<HueJobClientConnectionInfo> hueJobClientConnectionInfos)
      throws IOException;

  HueJobClient getHueHAJobClientSecure(
      Collection<HueJobClientConnectionInfo> hueJobClientConnectionInfos) throws IOException;

  /**
   * Downloads a file (an image or edits) from the NameNode's image servlet into the local paths.
   *
   * @param fsName the NameNode's HTTP address
   * @param id the servlet query naming the file
   */
  void getFileClient(String fsName, String id, File[] localPath)
      throws IOException;

  FsPermission getFsPermission(String unixSymbolicPermission);

  FsPermission getDefaultFsPermission();

  /**
   * skipBlocks is handed to the viewer along with the visitor; unlike the newer factory's viewer,
   * this one is given no configuration map.
   */
  OfflineImageViewer getOfflineImageViewer(String inputFile, ImageVisitorMirror visitor,
      boolean skipBlocks) throws IOException;

  Path getPath(String path);

  /**
   * Both timeouts are in milliseconds, and failures are declared as ZooKeeperException rather than
   * IOException.
   */
  ZooKeeperClient getZooKeeperServerClient(String serverAddr, long connectionTimeoutMillis,
      long sessionTimeoutMillis) throws ZooKeeperException;

  SecureUrlUtil getSecureUrlUtil();
}
