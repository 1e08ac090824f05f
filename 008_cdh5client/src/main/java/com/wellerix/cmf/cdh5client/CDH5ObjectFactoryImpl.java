/*
 * Creates CDH5-specific HDFS, YARN, MapReduce, Hive, ZooKeeper, Hue and security client objects
 * behind the cdhclient interfaces. Most methods are one-step factories: they either hand the
 * caller's string map straight to an adapter constructor or first build a Hadoop Configuration
 * with convertMapToHadoopConf, which the HBase factory also uses. The constructor only succeeds
 * when the class came from a CDHUrlClassLoader. Shared state is static: the logger, and Hadoop's
 * default resource list, which addDefaultResource extends for Configurations that load defaults.
 * getZooKeeperServerClient has real control flow: it waits for the session to connect and closes
 * it on any failure.
 */
package com.wellerix.cmf.cdh5client;

import com.wellerix.cmf.cdh5client.hdfs.DFSAdminImpl;
import com.wellerix.cmf.cdh5client.hdfs.DistributedFileSystemImpl;
import com.wellerix.cmf.cdh5client.hdfs.FileSystemImpl;
import com.wellerix.cmf.cdh5client.hdfs.GetUserMappingsProtocolImpl;
import com.wellerix.cmf.cdh5client.hdfs.HdfsAdminImpl;
import com.wellerix.cmf.cdh5client.hdfs.HdfsUtilImpl;
import com.wellerix.cmf.cdh5client.hdfs.StringTableExtractorImpl;
import com.wellerix.cmf.cdh5client.hdfs.TrashImpl;
import com.wellerix.cmf.cdh5client.hive.MetastoreClientImpl;
import com.wellerix.cmf.cdh5client.mapred.HAJobTrackerClientImpl;
import com.wellerix.cmf.cdh5client.mapred.JobClientImpl;
import com.wellerix.cmf.cdh5client.mr2.MR2ClientImpl;
import com.wellerix.cmf.cdh5client.security.CDH5SecureUrlUtil;
import com.wellerix.cmf.cdh5client.security.UserGroupInformationImpl;
import com.wellerix.cmf.cdh5client.yarn.YarnClientImpl;
import com.wellerix.cmf.cdh5client.zookeeper.ZooKeeperClientImpl;
import com.wellerix.cmf.cdh5client.zookeeper.ZooKeeperServerConnectionWatcherImpl;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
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
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.impl.HueHAJobClientHelper;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.impl.HueJobClientImpl;
import com.wellerix.cmf.cdhclient.common.security.SecureUrlUtil;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.cdhclient.common.yarn.YarnClient;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperClient;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcher;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperException;
import com.wellerix.cmf.cdhclient.mr2.MR2Client;
import com.wellerix.cmf.cdhclient.util.CDHUrlClassLoader;
import com.wellerix.cmf.common.FsPermissionImpl;
import com.wellerix.cmf.common.PathImpl;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Collection;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.tools.offlineImageViewer.CdhClientPBImageViewer;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of {@link CdhHadoopObjectFactory} that creates the CDH5
 * specific objects.
 *
 * This class must be loaded by the <code>CDHUrlClassLoader</code>.
 */
public class CDH5ObjectFactoryImpl implements CdhHadoopObjectFactory {
  private static final Logger LOG =
      LoggerFactory.getLogger(CDH5ObjectFactoryImpl.class);

  /**
   * Preconditions.checkState throws IllegalStateException with no message on failure; instanceof
   * also accepts subclasses of CDHUrlClassLoader.
   */
  public CDH5ObjectFactoryImpl() {
    // Fail fast if this class was loaded by any other class loader.
    Preconditions.checkState(
        this.getClass().getClassLoader() instanceof CDHUrlClassLoader);
  }

  /**
   * Both arguments go straight to the adapter; no Configuration is built here.
   */
  @Override
  public JobClient getJobClient(
      InetSocketAddress jobTrackerAddress, ImmutableMap<String, String> conf) throws IOException {
    return new JobClientImpl(jobTrackerAddress, conf);
  }

  @Override
  public HAJobTrackerClient getHAJobTrackerClient(ImmutableMap<String, String> hadoopConfig, int rpcTimeoutMs) throws IOException {
    return new HAJobTrackerClientImpl(hadoopConfig, rpcTimeoutMs);
  }

  /**
   * This method and the user methods that follow delegate to static methods of
   * UserGroupInformationImpl and keep no state in this factory.
   */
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
  public UserGroupInformation getUGIFromTicketCache(String ticketCache, String user, HadoopConfiguration hadoopConfiguration) throws IOException {
    return UserGroupInformationImpl.getUGIFromTicketCache(ticketCache, user, hadoopConfiguration);
  }

  /**
   * The map is passed unconverted; DistributedFileSystemImpl receives it as given.
   */
  @Override
  public DistributedFileSystem getDistributedFileSystem(
      ImmutableMap<String, String> conf) throws IOException {
    return new DistributedFileSystemImpl(conf);
  }

  @Override
  public FileSystem getFileSystem(
      ImmutableMap<String, String> conf) throws IOException {
    return new FileSystemImpl(conf);
  }

  /**
   * Differs from the overload above only in also handing an explicit file system URI to
   * FileSystemImpl.
   */
  @Override
  public FileSystem getFileSystem(URI fileSystemURI,
      ImmutableMap<String, String> conf) throws IOException {
    return new FileSystemImpl(fileSystemURI, conf);
  }

  /**
   * Copy the values in a Map to a new Hadoop Configuration instance.
   *
   * @param conf
   *          Map containing configuration values
   * @param loadDefaults
   *          If true, loads the default Hadoop configurations from the
   *          classpath
   */
  public static Configuration convertMapToHadoopConf(ImmutableMap<String, String> conf, boolean loadDefaults) {
    // With loadDefaults false the result holds only the map's entries; with true, Hadoop's default
    // resources on the classpath are included as well.
    Configuration hadoopConf = new Configuration(loadDefaults);
    // Map values are set on top of the defaults, so a map key overrides the same key from any
    // default resource. ImmutableMap holds no null keys or values, so each set call gets non-null
    // strings; an empty map yields just the defaults.
    for (Map.Entry<String, String> entry : conf.entrySet()) {
      hadoopConf.set(entry.getKey(), entry.getValue());
    }
    return hadoopConf;
  }

  @Override
  public void addDefaultResource(String resourceName) {
    // Configuration.addDefaultResource is static, so the resource is added for every Configuration
    // that loads defaults, including those built by convertMapToHadoopConf here and in the HBase
    // factory.
    Configuration.addDefaultResource(resourceName);
  }

  @Override
  public HueJobClient getHueJobClient(HueJobClientConnectionInfo hueJobClientConnectionInfo)
      throws IOException {
    // The final false selects the non-secure client; getHueJobClientSecure below is identical
    // except that it passes true.
    return new HueJobClientImpl(hueJobClientConnectionInfo.getJobTrackerHostname(),
            hueJobClientConnectionInfo.getJobTrackerHuePluginPort(),
            hueJobClientConnectionInfo.getConnectionTimeoutMs(),
            hueJobClientConnectionInfo.getMrSuperuser(),
            false);
  }

  @Override
  public HueJobClient getHueJobClientSecure(HueJobClientConnectionInfo hueJobClientConnectionInfo)
      throws IOException {
    return new HueJobClientImpl(hueJobClientConnectionInfo.getJobTrackerHostname(),
            hueJobClientConnectionInfo.getJobTrackerHuePluginPort(),
            hueJobClientConnectionInfo.getConnectionTimeoutMs(),
            hueJobClientConnectionInfo.getMrSuperuser(),
            true);
  }

  @Override
  public void login(ImmutableMap<String, String> securityConfig,
      String keytabFileKey, String principalKey) throws IOException {
    // Defaults are loaded so that hadoop.security.authentication can come from a classpath
    // resource when the map lacks it.
    Configuration hadoopConf = convertMapToHadoopConf(securityConfig, true);
    // A missing value or any value other than kerberos, such as simple, only logs a warning; the
    // login below is still attempted.
    if (null == hadoopConf.get("hadoop.security.authentication")
        || !"kerberos".equals(hadoopConf.get("hadoop.security.authentication"))) {
      LOG.warn("Login called with security disabled: {}", hadoopConf.get("hadoop.security.authentication"));
    }

    // keytabFileKey and principalKey are configuration key names whose values SecurityUtil looks
    // up in hadoopConf, not the keytab path and principal themselves. The null host name makes
    // Hadoop substitute the local host for any _HOST pattern in the principal.
    SecurityUtil.login(hadoopConf, keytabFileKey, principalKey, null);
  }

  @Override
  public FsPermission getFsPermission(String unixSymbolicPermission) {
    return new FsPermissionImpl(unixSymbolicPermission);
  }

  @Override
  public FsPermission getFsPermission(short mode) {
    return new FsPermissionImpl(mode);
  }

  @Override
  public OfflineImageViewer getOfflineImageViewer(ImmutableMap<String,String> hadoopConfig,
      String inputFile, OfflineImageVisitor visitor) throws IOException {
    Configuration hadoopConf = convertMapToHadoopConf(hadoopConfig, true);
    // A new StringTableExtractorImpl is built for each viewer, so viewers share no extractor
    // state.
    return new CdhClientPBImageViewer(hadoopConf, inputFile, visitor, new StringTableExtractorImpl());
  }

  @Override
  public Path getPath(String path) {
    return new PathImpl(path);
  }

  @Override
  public FsPermission getDefaultFsPermission() {
    // Wraps Hadoop's static default permission, which is 0777 before any umask is applied.
    return new FsPermissionImpl(org.apache.hadoop.fs.permission.FsPermission.getDefault());
  }

  @Override
  public DFSAdmin getDFSAdmin(ImmutableMap<String, String> conf) {
    // Unlike getHdfsAdmin, this takes no URI and declares no IOException; the adapter receives
    // only the map.
    return new DFSAdminImpl(conf);
  }

  @Override
  public HdfsAdmin getHdfsAdmin(URI uri, ImmutableMap<String, String> conf) throws IOException {
    return new HdfsAdminImpl(uri, conf);
  }

  @Override
  public HdfsUtil getHdfsUtil(ImmutableMap<String, String> conf) {
    return new HdfsUtilImpl(conf);
  }

  @Override
  public GetUserMappingsProtocol getUgmProtocol(ImmutableMap<String, String> conf) throws IOException {
    return new GetUserMappingsProtocolImpl(conf);
  }

  @Override
  public ZooKeeperClient getZooKeeperServerClient(String serverAddr, long connectionTimeoutMillis,
      long sessionTimeoutMillis) throws ZooKeeperException {
    // Both start null so the finally block can tell whether a session was opened and whether it
    // was handed to the caller.
    ZooKeeperClient zkClient = null;
    ZooKeeper zooKeeper = null;
    try {
      // The watcher must exist first because the ZooKeeper constructor registers it to receive
      // connection events; that constructor returns before the session is established.
      ZooKeeperEventWatcher connectionWatcher =
          new ZooKeeperServerConnectionWatcherImpl(serverAddr, connectionTimeoutMillis);
      zooKeeper =
          new ZooKeeper(serverAddr, (int)sessionTimeoutMillis, (Watcher) connectionWatcher);
      // Waits on the watcher, which holds connectionTimeoutMillis; the state is checked
      // afterwards, so a wait that ends without a connection is still caught.
      connectionWatcher.await();
      // Any state other than CONNECTED, for example CONNECTING, is treated as failure and leads to
      // the throw below.
      if (zooKeeper.getState() == ZooKeeper.States.CONNECTED) {
        zkClient = new ZooKeeperClientImpl(zooKeeper, serverAddr);
      } else {
        throw new ZooKeeperException("Created ZooKeeper client to" + serverAddr
            + " is not in connected state, its state is: "
            + zooKeeper.getState().toString());
      }
    } catch (IOException ioe) {
      // IOException from the ZooKeeper constructor is wrapped, so callers only see
      // ZooKeeperException together with the address.
      throw new ZooKeeperException("Failed to create ZooKeeper connection to " + serverAddr, ioe);
    } catch (InterruptedException e) {
      // An interrupt during await is likewise converted to ZooKeeperException.
      throw new ZooKeeperException(
          "Interrupted awaiting creation of ZooKeeper connection to " + serverAddr, e);
    } finally {
      // Close the connection if no client was handed out.
      if (zkClient == null && zooKeeper != null) {
        try {
          // This covers the not-connected throw and both catch paths, so a failed call leaves no
          // open session; a failure to close is only logged, and the original exception still
          // propagates.
          zooKeeper.close();
        } catch (InterruptedException e) {
          LOG.warn("Failed to close ZooKeeper connection to " + serverAddr);
        }
      }
    }
    // On every normal return this is non-null, because every other path throws.
    return zkClient;
  }

  @Override
  public HueJobClient getHueHAJobClient(Collection<HueJobClientConnectionInfo> hueJobClientConnectionInfos)
      throws IOException {
    // Differs from getHueHAJobClientSecure only in passing false instead of true to the helper.
    return HueHAJobClientHelper.getOrCreateHueHAJobClient(hueJobClientConnectionInfos, false);
  }

  @Override
  public HueJobClient getHueHAJobClientSecure(Collection<HueJobClientConnectionInfo> hueJobClientConnectionInfos)
      throws IOException {
    return HueHAJobClientHelper.getOrCreateHueHAJobClient(hueJobClientConnectionInfos, true);
  }

  @Override
  public SecureUrlUtil getSecureUrlUtil() {
    // A new util is created on each call.
    return new CDH5SecureUrlUtil();
  }

  @Override
  public YarnClient createYarnClient(ImmutableMap<String, String> configs) throws IOException {
    // Builds a Configuration with defaults loaded, whereas getMetastoreClient and getTrash hand
    // their raw maps to the adapters.
    Configuration conf = convertMapToHadoopConf(configs, true);
    return new YarnClientImpl(conf);
  }

  @Override
  public MetastoreClient getMetastoreClient(ImmutableMap<String, String> conf) throws MetaException {
    return new MetastoreClientImpl(conf);
  }

  @Override
  public Trash getTrash(ImmutableMap<String, String> conf) throws IOException {
    return new TrashImpl(conf);
  }

  @Override
  public MR2Client createMR2Client(ImmutableMap<String, String> configs) {
    // Same conversion as createYarnClient, with classpath defaults loaded before the map's
    // entries.
    Configuration conf = convertMapToHadoopConf(configs, true);
    return new MR2ClientImpl(conf);
  }

  @Override
  public UserGroupInformation getRealUser() throws IOException {
    // Delegates like the other user methods; no state is kept here.
    return UserGroupInformationImpl.getRealUser();
  }
}
