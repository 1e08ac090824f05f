/*
 * Contract for an HDFS client: disk status, file create, open and delete, paged directory listing,
 * snapshottable directories, file info and existence checks. It also holds the Hadoop
 * configuration key names and fixed values that implementations share.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Common interface for an HDFS client
 *
 */
public interface DFSClient {

  /**
   * CONF_ constants are Hadoop property names, and CONF_VALUE_ constants are values for a matching
   * key, such as the HDFS file system class for fs.hdfs.impl.
   */
  public static final String CONF_FS_DEFAULT_NAME = "fs.defaultFS";
  public static final String CONF_FS_HDFS_IMPL= "fs.hdfs.impl";
  public static final String CONF_DFS_NAMESERVICES = "dfs.federation.nameservices";
  public static final String CONF_VALUE_FS_HDFS_IMPL = "org.apache.hadoop.hdfs.DistributedFileSystem";

  // Support for HTTPS
  public static final String CONF_DFS_HTTP_ADDRESS = "dfs.http.address";
  public static final String CONF_DFS_HTTP_POLICY = "dfs.http.policy";
  /**
   * Value for dfs.http.policy.
   */
  public static final String CONF_VALUE_HTTPS_ONLY = "HTTPS_ONLY";

  /**
   * Keys ending in a dot are prefixes and need a suffix appended to form a full property name.
   */
  public static final String CONF_DFS_HA_NAMENODES_PREFIX = "dfs.ha.namenodes.";
  public static final String CONF_DFS_NN_HTTP_ADDR_PREFIX = "dfs.namenode.http-address";
  public static final String CONF_DFS_NN_HTTPS_ADDR_PREFIX = "dfs.namenode.https-address";
  public static final String CONF_DFS_NN_RPC_ADDR_PREFIX = "dfs.namenode.rpc-address";
  public static final String CONF_DFS_FAILOVER_PROXY_PREFIX = "dfs.client.failover.proxy.provider.";
  /**
   * Value for a key built from the failover proxy prefix.
   */
  public static final String CONF_VALUE_DFS_FAILOVER_PROXY = "org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider";
  public static final String DFS_NAMENODE_USER_NAME_KEY = "dfs.namenode.kerberos.principal";

  /**
   * Timeout and IPC retry settings for client connections.
   */
  public static final String CONF_DFS_SOCKET_TIMEOUT = "dfs.socket.timeout";
  public static final String CONF_DFS_SOCKET_WRITE_TIMEOUT = "dfs.datanode.socket.write.timeout";
  public static final String CONF_DFS_CONNECTION_MAX_RETRIES = "ipc.client.connect.max.retries";
  public static final String CONF_DFS_MAX_RETRIES_ON_SOCK_TIMEOUT = "ipc.client.connect.max.retries.on.timeouts";
  public static final String CONF_CONNECTION_MAX_IDLE_TIME = "ipc.client.connection.maxidletime";
  public static final String CONF_HADOOP_RPC_PROTECTION = "hadoop.rpc.protection";

  public static final byte[] EMPTY_NAME = new byte[0];

  
  public FsStatus getDiskStatus() throws IOException;

  /**
   * createParent controls whether missing parent directories are made.
   */
  public OutputStream create(String path, boolean createParent)
      throws IOException;

  public DFSInputStream open(String src) throws IOException;

  public boolean delete(String path, boolean recursive) throws IOException;

  public void close() throws IOException;

  public DirectoryListing listPaths(String path, byte[] startAfter)
      throws IOException;

  public SnapshottableDirectoryStatus[] getSnapshottableDirListing()
      throws IOException;

  public FileStatus getFileInfo(String path) throws IOException;

  public boolean exists(String path) throws IOException;
}
