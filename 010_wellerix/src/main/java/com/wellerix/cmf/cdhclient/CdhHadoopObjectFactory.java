package com.wellerix.cmf.cdhclient;

import com.wellerix.cmf.cdhclient.common.hdfs.DFSAdmin;
import com.wellerix.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.FsPermission;
import com.wellerix.cmf.cdhclient.common.hdfs.GetUserMappingsProtocol;
import com.wellerix.cmf.cdhclient.common.hdfs.HdfsAdmin;
import com.wellerix.cmf.cdhclient.common.hdfs.HdfsUtil;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageViewer;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageVisitor;
import com.wellerix.cmf.cdhclient.common.hdfs.Path;
import com.wellerix.cmf.cdhclient.common.hdfs.Trash;
import com.wellerix.cmf.cdhclient.common.hive.MetaException;
import com.wellerix.cmf.cdhclient.common.hive.MetastoreClient;
import com.wellerix.cmf.cdhclient.common.mapred.HAJobTrackerClient;
import com.wellerix.cmf.cdhclient.common.mapred.JobClient;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClient;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClientConnectionInfo;
import com.wellerix.cmf.cdhclient.common.security.SecureUrlUtil;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.cdhclient.common.yarn.YarnClient;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperClient;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperException;
import com.wellerix.cmf.cdhclient.mr2.MR2Client;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Collection;

/**
 * Creates the Hadoop client objects of one CDH version. Implementations live in the version's
 * client library and are loaded by its CDHUrlClassLoader; callers reach them through
 * {@link CdhContext#getHadoopFactory()} from a task that a {@link CdhExecutor} runs.
 *
 * Configurations are passed as plain maps, since the Hadoop Configuration class of each version
 * is only visible inside its class loader.
 */
public interface CdhHadoopObjectFactory {

  JobClient getJobClient(InetSocketAddress jobTrackerAddress, ImmutableMap<String, String> conf)
      throws IOException;

  HAJobTrackerClient getHAJobTrackerClient(ImmutableMap<String, String> hadoopConfig,
      int rpcTimeoutMs) throws IOException;

  UserGroupInformation createProxyUser(String user, UserGroupInformation realUser);

  UserGroupInformation createRemoteUser(String user);

  UserGroupInformation getCurrentUser() throws IOException;

  /**
   * The real user behind the current (proxy) user.
   */
  UserGroupInformation getRealUser() throws IOException;

  UserGroupInformation getUGIFromTicketCache(String ticketCache, String user,
      HadoopConfiguration hadoopConfiguration) throws IOException;

  DistributedFileSystem getDistributedFileSystem(ImmutableMap<String, String> conf)
      throws IOException;

  FileSystem getFileSystem(ImmutableMap<String, String> conf) throws IOException;

  FileSystem getFileSystem(URI fileSystemURI, ImmutableMap<String, String> conf)
      throws IOException;

  /**
   * Adds a resource that every Hadoop configuration created afterwards in this class loader
   * loads.
   */
  void addDefaultResource(String resourceName);

  /**
   * Logs in from a keytab. The two keys name the entries of the security configuration that hold
   * the keytab file and the principal.
   */
  void login(ImmutableMap<String, String> securityConfig, String keytabFileKey,
      String principalKey) throws IOException;

  HueJobClient getHueJobClient(HueJobClientConnectionInfo hueJobClientConnectionInfo)
      throws IOException;

  HueJobClient getHueJobClientSecure(HueJobClientConnectionInfo hueJobClientConnectionInfo)
      throws IOException;

  HueJobClient getHueHAJobClient(Collection<HueJobClientConnectionInfo> hueJobClientConnectionInfos)
      throws IOException;

  HueJobClient getHueHAJobClientSecure(
      Collection<HueJobClientConnectionInfo> hueJobClientConnectionInfos) throws IOException;

  FsPermission getFsPermission(String unixSymbolicPermission);

  FsPermission getFsPermission(short mode);

  FsPermission getDefaultFsPermission();

  OfflineImageViewer getOfflineImageViewer(ImmutableMap<String, String> hadoopConfig,
      String inputFile, OfflineImageVisitor visitor) throws IOException;

  Path getPath(String path);

  DFSAdmin getDFSAdmin(ImmutableMap<String, String> conf);

  HdfsAdmin getHdfsAdmin(URI uri, ImmutableMap<String, String> conf) throws IOException;

  HdfsUtil getHdfsUtil(ImmutableMap<String, String> conf);

  GetUserMappingsProtocol getUgmProtocol(ImmutableMap<String, String> conf) throws IOException;

  ZooKeeperClient getZooKeeperServerClient(String serverAddr, long connectionTimeoutMillis,
      long sessionTimeoutMillis) throws ZooKeeperException;

  SecureUrlUtil getSecureUrlUtil();

  YarnClient createYarnClient(ImmutableMap<String, String> configs) throws IOException;

  MetastoreClient getMetastoreClient(ImmutableMap<String, String> conf) throws MetaException;

  Trash getTrash(ImmutableMap<String, String> conf) throws IOException;

  MR2Client createMR2Client(ImmutableMap<String, String> configs);
}
