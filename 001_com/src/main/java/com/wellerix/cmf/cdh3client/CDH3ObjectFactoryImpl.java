/*
 * Supplies the program's CDH3 implementations of HDFS, MapReduce, security, Hue and ZooKeeper
 * clients, mostly by wrapping arguments in implementation objects. Construction registers Hadoop
 * default Configuration resources: the shared defaults first, then those for the given context
 * key. Later methods such as login depend on that registration when they build a Configuration
 * with defaults. The JobTracker HA and Hue HA requests always throw UnsupportedOperationException.
 * convertMapToHadoopConf is public and static so that the HBase factory can reuse it.
 */
package com.wellerix.cmf.cdh3client;

import com.wellerix.cmf.cdh3client.hdfs.DFSClientImpl;
import com.wellerix.cmf.cdh3client.hdfs.DistributedFileSystemImpl;
import com.wellerix.cmf.cdh3client.hdfs.FsPermissionImpl;
import com.wellerix.cmf.cdh3client.hdfs.OfflineImageViewerImpl;
import com.wellerix.cmf.cdh3client.hdfs.PathImpl;
import com.wellerix.cmf.cdh3client.hdfs.TransferFsImageImpl;
import com.wellerix.cmf.cdh3client.mapred.JobClientImpl;
import com.wellerix.cmf.cdh3client.security.CDH3SecureUrlUtil;
import com.wellerix.cmf.cdh3client.security.UserGroupInformationImpl;
import com.wellerix.cmf.cdh3client.zookeeper.ZooKeeperClientImpl;
import com.wellerix.cmf.cdh3client.zookeeper.ZooKeeperServerConnectionWatcherImpl;
import com.wellerix.cmf.cdhclient.cdh3.CDH3ObjectFactory;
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
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.impl.HueJobClientImpl;
import com.wellerix.cmf.cdhclient.common.security.SecureUrlUtil;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperClient;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcher;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperException;
import com.wellerix.cmf.cdhclient.util.CDHUrlClassLoader;
import com.wellerix.cmf.cdhclient.util.ConfigurationUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDH3ObjectFactoryImpl implements CDH3ObjectFactory {
  private static final Logger LOG = LoggerFactory.getLogger(CDH3ObjectFactoryImpl.class);

  /**
   * Configuration.addDefaultResource is static, so these registrations affect every Configuration
   * built with defaults by that loaded Configuration class. In Hadoop, later resources override
   * earlier ones unless a property is final, so context resources must follow the shared defaults.
   */
  public CDH3ObjectFactoryImpl(String contextKey) {
    // Sanity check that we're ready to be loaded into a CDHUrlClassLoader
    Preconditions.checkState(getClass().getClassLoader() instanceof CDHUrlClassLoader);
    
    // We have to add all of the default Configuration resources in the correct order
    for (String resource : ConfigurationUtil.getDefaultResources()) {
      addDefaultResource(resource);
    }
    
    // Add the resources for the context key we've been assigned
    for (String resource : ConfigurationUtil.getResourcesForContext(contextKey)) {
      addDefaultResource(resource);
    }
  }
  
  @Override
  public JobClient getJobClient(
      InetSocketAddress jobTrackerAddress,
      ImmutableMap<String, String> conf) throws IOException {
    // A new JobClientImpl is built on each call from the JobTracker address and the configuration
    // map.
    return new JobClientImpl(jobTrackerAddress, conf);
  }

  @Override
  public HAJobTrackerClient getHAJobTrackerClient(
      ImmutableMap<String, String> hadoopConfig, 
      int rpcTimeoutMs) throws IOException {
    // Always throws, whatever arguments are passed.
    throw new UnsupportedOperationException("JobTracker HA isn't a supported configuration in CDH3");
  }

  @Override
  public DFSClient getDFSClient(ImmutableMap<String, String> conf) throws IOException {
    return new DFSClientImpl(conf);
  }

  @Override
  public DistributedFileSystem getDistributedFileSystem(ImmutableMap<String, String> conf) throws IOException {
    return new DistributedFileSystemImpl(conf);
  }

  public static Configuration convertMapToHadoopConf(ImmutableMap<String, String> conf, boolean loadDefaults) {
    // Load the default resources only if requested
    Configuration hadoopConf = new Configuration(loadDefaults);
    // Set each entry in the map
    for (Map.Entry<String, String> entry : conf.entrySet()) {
      hadoopConf.set(entry.getKey(), entry.getValue());
    }
    return hadoopConf;
  }
  
  @Override
  public UserGroupInformation createProxyUser(String user, UserGroupInformation realUser) {
    return UserGroupInformationImpl.createProxyUser(user, realUser);
  }

  @Override
  public UserGroupInformation createRemoteUser(String user) {
    return UserGroupInformationImpl.createRemoteUser(user);
  }

  @Override
  public UserGroupInformation getCurrentUser() throws IOException {
    return UserGroupInformationImpl.getCurrentUser();
  }

  @Override
  public void login(ImmutableMap<String, String> securityConfig, String keytabFileKey, String principalKey)
      throws IOException {
    // Defaults are loaded here so that security settings from the registered resources apply
    // unless the map overrides them.
    Configuration hadoopConf =convertMapToHadoopConf(securityConfig, true);
    // Warns when authentication is unset or is anything but "kerberos", such as "simple", yet
    // login still goes ahead.
    if (null == hadoopConf.get("hadoop.security.authentication") || !"kerberos".equals(hadoopConf.get("hadoop.security.authentication"))) {
      LOG.warn("Login called with security disabled: {}", hadoopConf.get("hadoop.security.authentication"));
    }
    // keytabFileKey and principalKey name configuration keys. SecurityUtil reads the keytab path
    // and principal from those keys.
    SecurityUtil.login(hadoopConf, keytabFileKey, principalKey, null);
  }
  
  /**
   * The lookup only feeds the warning. A missing resource is still registered with Configuration.
   */
  public void addDefaultResource(String resourceName) {
    // Try and find the resource, because Configuration won't
    final URL resource = getClass().getClassLoader().getResource(resourceName);
    
    if (null == resource) {
      LOG.warn("Could not find resource: {}", resourceName);
    }
    
    Configuration.addDefaultResource(resourceName);
  }
  
  
  @Override
  public HueJobClient getHueJobClient(HueJobClientConnectionInfo hueJobClientConnectionInfo) throws IOException {
    // Identical to getHueJobClientSecure except for the final false argument.
    return new HueJobClientImpl(
        hueJobClientConnectionInfo.getJobTrackerHostname(), 
        hueJobClientConnectionInfo.getJobTrackerHuePluginPort(),
        hueJobClientConnectionInfo.getConnectionTimeoutMs(),
        hueJobClientConnectionInfo.getMrSuperuser(),
        false);
  }

  @Override
  public HueJobClient getHueJobClientSecure(HueJobClientConnectionInfo hueJobClientConnectionInfo) throws IOException {
    // The final argument is true here, which is the only difference from getHueJobClient.
    return new HueJobClientImpl(
        hueJobClientConnectionInfo.getJobTrackerHostname(), 
        hueJobClientConnectionInfo.getJobTrackerHuePluginPort(),
        hueJobClientConnectionInfo.getConnectionTimeoutMs(),
        hueJobClientConnectionInfo.getMrSuperuser(),
        true);
  }

  @Override
  public void getFileClient(String fsName, String id, File[] localPath, boolean useKssl) throws IOException {
    // A fresh TransferFsImageImpl is used per call, and the result is returned only through side
    // effects, as the method is void.
    new TransferFsImageImpl().getFileClient(fsName, id, localPath, useKssl);
  }

  @Override
  public FsPermission getFsPermission(String unixSymbolicPermission) {
    return new FsPermissionImpl(unixSymbolicPermission);
  }

  @Override
  public OfflineImageViewer getOfflineImageViewer(String inputFile, ImageVisitorMirror visitor, boolean skipBlocks) throws IOException {
    return new OfflineImageViewerImpl(inputFile, visitor, skipBlocks);
  }

  @Override
  public Path getPath(String path) {
    return new PathImpl(path);
  }

  @Override
  public FsPermission getDefaultFsPermission() {
    // Wraps Hadoop's FsPermission.getDefault() value.
    return new FsPermissionImpl(org.apache.hadoop.fs.permission.FsPermission.getDefault());
  }

  @Override
  public ZooKeeperClient getZooKeeperServerClient(String serverAddr,
      long connectionTimeoutMillis, long sessionTimeoutMillis)
      throws ZooKeeperException {
    
    ZooKeeperClient zkClient = null;
    ZooKeeper zooKeeper = null;
    
    try {
      // The watcher is given the connection timeout, and the session timeout goes to ZooKeeper
      // separately.
      ZooKeeperEventWatcher connectionWatcher = new ZooKeeperServerConnectionWatcherImpl(serverAddr, connectionTimeoutMillis);
      
      // The ZooKeeper constructor returns before the session is established. The watcher receives
      // the connection events.
      zooKeeper = new ZooKeeper(serverAddr, (int)sessionTimeoutMillis, (Watcher)connectionWatcher);
      // Blocks on the watcher. The state is checked afterwards because returning from await does
      // not by itself prove a connection was made.
      connectionWatcher.await();
      
      if (zooKeeper.getState() != ZooKeeper.States.CONNECTED) {
        // Any state other than CONNECTED is treated as failure. The finally block then closes the
        // client.
        throw new ZooKeeperException("Created ZooKeeper client to" + serverAddr + " is not in connected state, its state is: " + zooKeeper.getState().toString());
      }
      
      zkClient = new ZooKeeperClientImpl(zooKeeper, serverAddr);
    } catch (IOException ioe) {
      // Each failure is rethrown as ZooKeeperException with the server address and the cause.
      throw new ZooKeeperException("Failed to create ZooKeeper connection to " + serverAddr, ioe);
    } catch (InterruptedException e) {
      throw new ZooKeeperException("Interrupted awaiting creation of ZooKeeper connection to " + serverAddr, e);
    } finally {
      // We are not returning the zk connection and still it exists. Something 
      // was wrong we close it and return
      if (zkClient == null && zooKeeper != null) {
        try {
          zooKeeper.close();
        } catch (InterruptedException e) {
          // An interrupted close is only logged, so any exception already in flight still reaches
          // the caller.
          LOG.warn("Failed to close ZooKeeper connection to " + serverAddr);
        }
      }
    }
    
    return zkClient;
  }

  @Override
  public HueJobClient getHueHAJobClient(Collection<HueJobClientConnectionInfo> hueJobClientConnectionInfos) throws IOException {
    // HA isn't a thing in CDH3
    throw new UnsupportedOperationException("HA JobClient not available for CDH3");
  }

  @Override
  public HueJobClient getHueHAJobClientSecure(Collection<HueJobClientConnectionInfo> hueJobClientConnectionInfos) throws IOException {
    // HA isn't a thing in CDH3
    throw new UnsupportedOperationException("HA JobClient not available for CDH3");
  }

  @Override
  public SecureUrlUtil getSecureUrlUtil() {
    // A new CDH3SecureUrlUtil is returned on each call.
    return new CDH3SecureUrlUtil();
  }
}
