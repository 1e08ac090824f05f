/*
 * Supplies client objects for the CDH3U4x cluster version and requires being loaded by a
 * CDHUrlClassLoader. On construction it registers the default resources and then the context's
 * resources as process-wide Hadoop default resources. Those defaults reach convertMapToHadoopConf
 * output only when it is asked to load defaults, as login does. It also logs in from a keytab,
 * opens a ZooKeeper client after a connected check, and builds plain or secure Hue job clients.
 * Many of its methods, including the HDFS, JobClient and HA ones, throw
 * UnsupportedOperationException.
 */
package com.wellerix.cmf.cdh3u4xclient;

import com.wellerix.cmf.cdh3u4xclient.security.UserGroupInformationImpl;
import com.wellerix.cmf.cdh3u4xclient.zookeeper.ZooKeeperClientImpl;
import com.wellerix.cmf.cdh3u4xclient.zookeeper.ZooKeeperServerConnectionWatcherImpl;
import com.wellerix.cmf.cdhclient.cdh3u4x.CDH3U4xObjectFactory;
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

/**
 * Factory for CDH3U4x objects.
 */
public class CDH3U4xObjectFactoryImpl implements CDH3U4xObjectFactory {

  private static final Logger LOG = LoggerFactory.getLogger(CDH3U4xObjectFactoryImpl.class);

  /**
   * Configuration.addDefaultResource is static, so each instance adds its resources to every
   * Configuration that loads defaults. Later resources override earlier ones, which lets context
   * values win over the shared defaults.
   */
  public CDH3U4xObjectFactoryImpl(String contextKey) {
    // This factory must be loaded by a CDHUrlClassLoader.
    Preconditions.checkState(this.getClass().getClassLoader() instanceof CDHUrlClassLoader);

    // Register the default resources, then the ones for this context.
    for (String resource : ConfigurationUtil.getDefaultResources()) {
      addDefaultResource(resource);
    }
    for (String resource : ConfigurationUtil.getResourcesForContext(contextKey)) {
      addDefaultResource(resource);
    }
  }

  public void addDefaultResource(String resourceName) {
    // The lookup only decides whether to warn. The name is registered whether or not it is found.
    URL resource = this.getClass().getClassLoader().getResource(resourceName);
    if (null == resource) {
      LOG.warn("Could not find resource: {}", resourceName);
    }
    Configuration.addDefaultResource(resourceName);
  }

  /**
   * With loadDefaults true, the registered default resources are read first. The map's entries are
   * set afterwards and override them. For example, the map {"a": "1"} with false gives a
   * Configuration holding only a=1.
   */
  public static org.apache.hadoop.conf.Configuration convertMapToHadoopConf(ImmutableMap<String, String> conf, boolean loadDefaults) {
    org.apache.hadoop.conf.Configuration hadoopConf = new org.apache.hadoop.conf.Configuration(loadDefaults);
    for (Map.Entry<String, String> entry : conf.entrySet()) {
      hadoopConf.set(entry.getKey(), entry.getValue());
    }
    return hadoopConf;
  }

  @Override
  public void getFileClient
      (String fsName, String id, File[] localPath) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public UserGroupInformation createProxyUser(String user,
      UserGroupInformation realUser) {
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
  public DFSClient getDFSClient(ImmutableMap<String, String> conf)
      throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public FsPermission getDefaultFsPermission() {
    throw new UnsupportedOperationException();
  }

  @Override
  public DistributedFileSystem getDistributedFileSystem(
      ImmutableMap<String, String> conf) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public FsPermission getFsPermission(String unixSymbolicPermission) {
    throw new UnsupportedOperationException();
  }

  @Override
  public HueJobClient getHueJobClient(
    HueJobClientConnectionInfo hueJobClientConnectionInfo) throws IOException {

    // Differs from getHueJobClientSecure only in the final argument, false here.
    return new HueJobClientImpl(hueJobClientConnectionInfo.getJobTrackerHostname(),
                                hueJobClientConnectionInfo.getJobTrackerHuePluginPort(),
                                hueJobClientConnectionInfo.getConnectionTimeoutMs(),
                                hueJobClientConnectionInfo.getMrSuperuser(),
                                false);
  }

  @Override
  public HueJobClient getHueJobClientSecure(
    HueJobClientConnectionInfo hueJobClientConnectionInfo) throws IOException {

    // Same arguments as getHueJobClient, except true is passed as the final flag.
    return new HueJobClientImpl(hueJobClientConnectionInfo.getJobTrackerHostname(),
                                hueJobClientConnectionInfo.getJobTrackerHuePluginPort(),
                                hueJobClientConnectionInfo.getConnectionTimeoutMs(),
                                hueJobClientConnectionInfo.getMrSuperuser(),
                                true);
  }

  @Override
  public JobClient getJobClient(InetSocketAddress jobTrackerAddress,
      ImmutableMap<String, String> conf) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public HAJobTrackerClient getHAJobTrackerClient(ImmutableMap<String, String> hadoopConfig,
      int rpcTimeoutMs) throws IOException {
    throw new UnsupportedOperationException("JobTracker HA isn't a supported configuration in CDH3u4x");
  }

  @Override
  public OfflineImageViewer getOfflineImageViewer(String inputFile,
      ImageVisitorMirror visitor, boolean skipBlocks) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Path getPath(String path) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void login(ImmutableMap<String, String> securityConfig,
      String keytabFileKey, String principalKey) throws IOException {
    // Hadoop's SecurityUtil takes a Configuration rather than a Map.
    Configuration hadoopConf = convertMapToHadoopConf(securityConfig, true);
    // Warn when kerberos is not configured; the login is attempted regardless.
    if (null == hadoopConf.get("hadoop.security.authentication") ||
      !"kerberos".equals(hadoopConf.get("hadoop.security.authentication"))) {
      // The warning fires both when the key is missing and for any other value such as "simple".
      // The logged value is then null or that value.
      LOG.warn("Login called with security disabled: {}",
        hadoopConf.get("hadoop.security.authentication"));
    }
    // keytabFileKey and principalKey name entries in the configuration, not the values themselves.
    // The null host is passed straight to SecurityUtil.login.
    SecurityUtil.login(hadoopConf, keytabFileKey, principalKey, null);
  }

  @Override
  public ZooKeeperClient getZooKeeperServerClient(String serverAddr,
      long connectionTimeoutMillis, long sessionTimeoutMillis) throws ZooKeeperException {
    ZooKeeperClient zkClient = null;
    ZooKeeper zooKeeper = null;
    try {
      // The watcher is given the connection timeout. The session timeout goes separately to
      // ZooKeeper below.
      ZooKeeperEventWatcher connectionWatcher = new ZooKeeperServerConnectionWatcherImpl(serverAddr, connectionTimeoutMillis);
      // The long session timeout is narrowed to int, so values above Integer.MAX_VALUE wrap
      // around.
      zooKeeper = new ZooKeeper(serverAddr, (int) sessionTimeoutMillis, (Watcher) connectionWatcher);
      // Blocks until the watcher releases it. The state is checked afterwards because returning
      // from the wait does not by itself prove the session connected.
      connectionWatcher.await();

      if (zooKeeper.getState() != ZooKeeper.States.CONNECTED) {
        // This exception is not caught by the handlers below, but it still passes through the
        // finally block. That block closes the half-built client.
        throw new ZooKeeperException("Created ZooKeeper client to" + serverAddr
            + " is not in connected state, its state is: " + zooKeeper.getState().toString());
      }

      zkClient = new ZooKeeperClientImpl(zooKeeper, serverAddr);
    } catch (IOException ioe) {
      throw new ZooKeeperException("Failed to create ZooKeeper connection to " + serverAddr, ioe);
    } catch (InterruptedException e) {
      throw new ZooKeeperException("Interrupted awaiting creation of ZooKeeper connection to " + serverAddr, e);
    } finally {
      // zkClient stays null on every failure path, so the raw ZooKeeper is closed there. On
      // success, ownership passes to the returned client.
      if (zkClient == null && zooKeeper != null) {
        try {
          zooKeeper.close();
        } catch (InterruptedException e) {
          // Only logged, so the exception that caused the cleanup still propagates.
          LOG.warn("Failed to close ZooKeeper connection to " + serverAddr);
        }
      }
    }

    return zkClient;
  }

  @Override
  public HueJobClient getHueHAJobClient(Collection<HueJobClientConnectionInfo> hueJobClientConnectionInfos)
    throws IOException {
    throw new UnsupportedOperationException("JobTracker HA isn't a supported configuration in CDH3u4x");
  }

  @Override
  public HueJobClient getHueHAJobClientSecure(Collection<HueJobClientConnectionInfo> hueJobClientConnectionInfos)
    throws IOException {
    throw new UnsupportedOperationException("JobTracker HA isn't a supported configuration in CDH3u4x");
  }

  @Override
  public SecureUrlUtil getSecureUrlUtil() {
    throw new UnsupportedOperationException();
  }
}
