/*
 * Static helpers for the replication commands. They find the HDFS, MapReduce or YARN service that
 * goes with a service, and reach remote replication peers through API clients that every caller
 * here closes in a finally block. They also gate features and arguments by the source manager or
 * API version, build Kerberos material (keytab zips, credentials, UGIs), and read replication
 * settings from safety valves, client-config zips and NameNode XML. A non-null peer name means the
 * query goes to that peer's API; a null peer means the local entity manager, DAO factory or
 * version data is read. Version lookups (getCmVersion, getCmApiVersion) feed
 * ReplicationFeatures.isAvailable and clearUnsupportedBdrArgs. The NameNode XML check feeds
 * setIgnoreSnapshotDiffIfRequired.
 */
package com.wellerix.cmf.service;

import com.beust.jcommander.internal.Lists;
import com.wellerix.api.ApiClient;
import com.wellerix.api.ApiFeature;
import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.ClusterVersionMapper;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.internal.KerberosCredentials;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHdfsCloudReplicationArguments;
import com.wellerix.api.model.ApiHdfsReplicationArguments;
import com.wellerix.api.model.ApiHiveCloudReplicationArguments;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.api.model.ApiVersionInfo;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.hdfs.FSDataInputStream;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountCategory;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.bdr.BdrParamApiVersion;
import com.wellerix.cmf.service.bdr.BdrParamCMVersion;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EnvironmentParamSpec;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.DistCpCloudCommand;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.cmf.service.hdfs.HdfsClient;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveReplicationCmdArgs;
import com.wellerix.cmf.service.hive.HiveReplicationCommand;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.config.ConfigUtil;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.activation.DataSource;
import javax.ws.rs.NotFoundException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CloseShieldInputStream;
import org.apache.commons.lang.StringUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only constants and static methods, with a private constructor, so no instance state is
 * shared between calls.
 */
public final class ReplicationUtils {
  private static final Logger LOG = LoggerFactory.getLogger(ReplicationUtils.class);
  /**
   * Entry name under which a custom keytab is zipped by KerberosConfigGenerator.invoke.
   */
  public static final String HDFS_KEYTAB_FILENAME = "hdfs.keytab";

  private static final Pattern CLOUD_URI_PATTERN = Pattern.compile("^(s3a://|adl://.*.azuredatalakestore.net/|abfs{1,2}://.*@.*.dfs.core.windows.net/).*", Pattern.CASE_INSENSITIVE);
  /**
   * Built from the three Azure scheme enum values and anchored at both ends. checkPathUriScheme
   * applies it only to the text before the first colon of a path, ignoring case.
   */
  private static final Pattern AZURE_SCHEME_REGEXP = Pattern.compile("^(" + Enums.Scheme.AZURE_DATA_LAKE_SCHEME + "|" + Enums.Scheme.AZURE_BLOB_FS_SCHEME + "|" + Enums.Scheme.AZURE_BLOB_FS_SECURE_SCHEME + ")$", Pattern.CASE_INSENSITIVE);
  /**
   * Same idea as the Azure pattern, for the single AWS scheme value. It is used when the external
   * account's category is AWS.
   */
  private static final Pattern AWS_SCHEME_REGEXP = Pattern.compile("^" + Enums.Scheme.AWS_SCHEME + "$", Pattern.CASE_INSENSITIVE);
  /**
   * Property name looked up in each NameNode's hdfs-site.xml by checkIfImmutableSnapshotIsEnabled.
   */
  public static final String DFS_NAMENODE_SNAPSHOT_CAPTURE_OPENFILES = "dfs.namenode.snapshot.capture.openfiles";
  /**
   * XML parser feature URI. Setting it to true makes the parser reject any document with a DOCTYPE
   * declaration; the resulting exception is caught and reported as false.
   */
  private static final String DISALLOW_DOCTYPE_DECL = "http://apache.org/xml/features/disallow-doctype-decl";
  /**
   * Separator inserted by concatCloudPath only when the root path does not already end with it.
   */
  public static final String PATH_SEPARATOR = "/";

  private enum CloudType {

    ABFS("abfs", CdhReleases.CDH5_13_0),
    ADLS("adl", CdhReleases.CDH5_15_0),
    S3("s3a", CdhReleases.CDH5_9_0);

    private String prefix;
    private Release minRelease;

    CloudType(String prefix, Release minRelease) {
      this.prefix = prefix;
      this.minRelease = minRelease;
    }

    /**
     * Returns the minimum release fixed at construction; compared with atLeast in
     * checkMinCloudSupport.
     */
    Release getMinRelease() {
      return minRelease;
    }
  }

  /**
   * Immutable list of exactly three external account types, exposed as a public constant for
   * callers outside this class.
   */
  public static final List<DbExternalAccountType> SUPPORTED_EXTERNAL_ACCOUNT_TYPES = ImmutableList.of(
      DbExternalAccountType.AWS_ACCESS_KEY_AUTH, DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH,
      DbExternalAccountType.AWS_IAM_ROLES_AUTH);

  public static Release getMinSupported(String cloudRootPath) {
    for (CloudType type : CloudType.values()) {
      if (cloudRootPath.startsWith(type.prefix)) {
        return type.getMinRelease();
      }
    }
    return null;
  }

  /**
   * Throws IllegalArgumentException in two cases: the path is unrecognized, or the service's
   * release is below the cloud type's minimum. The first check must come first, because the second
   * message dereferences minCloudSupported.
   */
  public static void checkMinCloudSupport(DbService service, String cloudRootPath) {
    Release minCloudSupported = getMinSupported(cloudRootPath);
    Preconditions.checkArgument(minCloudSupported != null, String.format("%s is not a recognized cloud path", cloudRootPath));
    // Both message strings are built with String.format before checkArgument runs, even when the
    // check passes.
    Preconditions.checkArgument(service.getServiceVersion().atLeast(minCloudSupported),
        String.format("Cloud backup/restore for this cloud type is only supported for " +
            "CDH versions %s and higher.", minCloudSupported.getVersion()));
  }

  /**
   * Whole-string match, so a valid cloud prefix followed by anything passes, and a prefix with
   * leading whitespace fails.
   */
  public static boolean isValidCloudPath(String path) {
    return CLOUD_URI_PATTERN.matcher(path).matches();
  }

  /**
   * Joda pattern that produces hyphen-separated timestamps with no spaces or colons, e.g.
   * year-month-day-hour-minute-second.
   */
  public final static DateTimeFormatter JOB_DATE_FORMATTER =
      DateTimeFormat.forPattern("YYYY-MM-dd-HH-mm-ss");

  /**
   * Minimum manager versions for ReplicationFeatures. They are compared as VersionString values,
   * so the snapshot and beta suffixes take part in the ordering.
   */
  @VisibleForTesting
  public static final String CM_5_15_0 = "5.15.0-SNAPSHOT";
  private static final String CM_6_0_0_BETA = "6.0.0-BETA";
  private static final String CM_6_0_0 = "6.0.0";
  private static final String CM_6_1_0 = "6.1.0";
  private static final String CM_6_2_0 = "6.2.0";
  private static final String CM_6_3_0 = "6.3.0";
  private static final String CM_6_3_1 = "6.3.1";
  /**
   * Minimum version of NEVER_TO_REMOTE. isAvailable returns true for that feature only when the
   * given version compares at or above 999.999.999.
   */
  private static final String CM_NEVER = "999.999.999";
  public static final String CM_5_14_0 = "5.14.0";

  /**
   * Each constant carries the lowest manager version on which the feature can be used.
   * BdrParamCMVersion annotations refer to these constants, and clearUnsupportedBdrArgs uses them
   * to null out arguments a source cannot accept.
   */
  public enum ReplicationFeatures {
    HIVE_REPLICATION_USE_MULTITHREADING(CM_5_15_0),
    SNAPSHOT_DIFF_BASED_REPLICATION(CM_5_15_0),
    UNSECURE_SOURCE_SUPPORT(CM_6_1_0),
    HIVE_CLOUD_REPLICATION(CM_6_2_0),
    REPLICATION_LOG_PATH_IN_RESULT(CM_6_3_0),
    REPLICATION_DIRECTORY_FOR_METADATA_IN_RESULT(CM_6_3_0),
    EXPORT_SENTRY(CM_6_3_1),
    NEVER_TO_REMOTE(CM_NEVER);
    private String minVersion;

    ReplicationFeatures(String version) {
      minVersion = version;
    }

    /**
     * Checks against the local manager's version from VersionData. Use the String overload to
     * check a remote peer's version.
     */
    public boolean isAvailable() {
      String version = VersionData.getVersion();
      return isAvailable(version);
    }

    /**
     * A null version fails fast with NullPointerException. The range check below only applies to
     * features whose minimum lies between 5.15.0-SNAPSHOT and 6.0.0-BETA; for example,
     * REPLICATION_LOG_PATH_IN_RESULT (6.3.0) skips it and is false on 6.2.0.
     */
    public boolean isAvailable(String version) {
      Preconditions.checkNotNull(version, "Missing version information");
      VersionString featureVersion = VersionString.of(minVersion);
      VersionString cmVersion = VersionString.of(version);

      // Features from 5.15.0-SNAPSHOT up to (but not including) 6.0.0-BETA
      // are treated as not available on CM versions from 6.0.0-BETA to 6.0.0.
      if (featureVersion.compareTo(VersionString.of(CM_5_15_0)) >= 0
          && featureVersion.compareTo(VersionString.of(CM_6_0_0_BETA)) < 0
          && cmVersion.compareTo(VersionString.of(CM_6_0_0_BETA)) >= 0
          && cmVersion.compareTo(VersionString.of(CM_6_0_0)) <= 0) {
        // Example: HIVE_REPLICATION_USE_MULTITHREADING checked against "6.0.0" returns false here,
        // even though 6.0.0 compares above its 5.15.0-SNAPSHOT minimum.
        return false;
      }
      // Plain ordering: the feature is available when the given version is at or above the
      // feature's minimum.
      return cmVersion.compareTo(featureVersion) >= 0;
    }
  }

  /**
   * Search for existing hosts that have one of the specified role types, and if
   * successful pick one at random.
   */
  public static DbRole findTargetRole(ServiceDataProvider sdp, DbService service,
      String hostWhitelist) {
    // A null role-type whitelist is passed on, leaving role types unrestricted by this layer.
    return findTargetRole(sdp, service, hostWhitelist, null);
  }

  /**
   * Search for existing hosts that have one of the specified role types, and if
   * successful pick one at random.
   */
  public static DbRole findTargetRole(ServiceDataProvider sdp,
                                      DbService service, String hostWhitelist,
                                      List<String> roleTypesWhitelist) {
    // The whitelist is split on commas without trimming, so "a, b" yields "a" and " b". A null
    // whitelist stays null rather than becoming an empty array.
    String[] hostnames = (hostWhitelist != null)
        ? hostWhitelist.split(",") : null;
    if (hostnames != null) {
      // Sorts the split host names in place before they are passed to CommandUtils.
      Arrays.sort(hostnames);
    }
    // The random choice among commissioned roles, and what happens when none qualify, are decided
    // by CommandUtils.getRandomCommissionedRole.
    return CommandUtils.getRandomCommissionedRole(service, hostnames, roleTypesWhitelist, sdp);
  }

  /**
   * Locate the HDFS service for the given svc that belongs to the same cluster,
   * if such a service exists.
   */
  public static DbService findHdfsService(CmfEntityManager em, DbService svc) {
    // First pass returns the first HDFS-type service whose cluster equals svc's cluster, in the
    // order the entity manager lists them.
    List<DbService> hdfsServices = em.findServicesByType("HDFS");
    for (DbService hdfsSvc : hdfsServices) {
      if (hdfsSvc.getCluster().equals(svc.getCluster())) {
        return hdfsSvc;
      }
    }

    // Otherwise, ask the local API for the DFS services of the cluster
    String clusterName = svc.getCluster().getName();

    // Fallback: builds a local API root over the DAO singleton and lists the cluster's DFS
    // services. This can find a DFS service that the HDFS-type lookup above did not.
    DAOFactory daoFactory = ScmDAOFactory.getSingleton();
    ApiRootResourceImpl localClient = new ApiRootResourceImpl(daoFactory);

    ApiServiceList serviceList = localClient.getLatestRoot().getClustersResource().listDfsServices(clusterName,
        DataView.SUMMARY);

    // Only the first listed DFS service is used, resolved back to an entity by its name.
    if (serviceList.size() > 0) {
      String matchingDfsService = serviceList.get(0).getName();
      return em.findServiceByName(matchingDfsService);
    }

    // Reached only when both lookups find nothing; callers such as isSourceClusterKerberized let
    // this exception propagate.
    throw new NoSuchElementException(String.format("Related HDFS service not found for %s service %s.",
        svc.getServiceType(), svc.getName()));
  }

  /**
   * Returns the first MAPREDUCE service in the cluster. If there is none, it returns the last YARN
   * service seen; if there are neither, null.
   */
  public static DbService findDefaultMRService(CmfEntityManager em,
                                               DbCluster cluster) {
    DbService result = null;
    for (DbService svc : em.findServicesInCluster(cluster)) {
      // MAPREDUCE wins immediately and ends the loop. For example, [YARN y1, MAPREDUCE m1] returns
      // m1.
      if (svc.getServiceType().equals("MAPREDUCE")) {
        // Pick an MR service if present.
        result = svc;
        break;
      }
      // A YARN match only records the candidate, so the loop keeps going in case a MAPREDUCE
      // service appears later.
      if (svc.getServiceType().equals("YARN")) {
        // Pick a YARN service if no MR service is present.
        result = svc;
      }
    }
    return result;
  }

  /**
   * Fetches Kerberos credentials for a service on a remote peer through the v4 API. Throws
   * IllegalArgumentException when em, the peer name or the service name is null, or when no
   * replication peer has that name.
   */
  public static KerberosCredentials getCredentialsForRemoteHdfsService(CmfEntityManager em,
      String peerName, String clusterName, String serviceName, SslHelper sslHelper)
      throws Exception {
    Preconditions.checkArgument(em != null);
    Preconditions.checkArgument(peerName != null);
    Preconditions.checkArgument(serviceName != null);
    DbCmPeer peer = em.findCmPeerByNameAndType(peerName, CmPeerType.REPLICATION);
    Preconditions.checkArgument(peer != null, "Cannot find peer %s.", peerName);
    Preconditions.checkArgument(peer.getType() == CmPeerType.REPLICATION,
        "Peer %s with type %s is not a replication peer", peerName, peer.getType());

    // Receive timeout in milliseconds (60 seconds) for this one-off client.
    long receiveTimeout = 60000L;
    ApiClient client = new ApiClient(peer.getUrl(), peer.getUsername(),
        peer.getPassword(), receiveTimeout, sslHelper);
    // The client is closed in finally, so it is released whether the remote call returns or
    // throws.
    try {
      return client.getRootV4()
          .getClustersResource().getServicesResource(clusterName).
              getKerberosCredentials(serviceName);
    } finally {
      client.close();
    }
  }

  /**
   * Reads one key from a config file inside a client-config zip held in memory. Returns null when
   * the file exists but lacks the key, throws IllegalArgumentException when the file is absent,
   * and wraps IOException in RuntimeException.
   */
  public static String getConfigValueFromClientConfig(byte[] clientConfig,
      String fileName, String configKey) {
    ZipInputStream zis = null;
    MapConfiguration configs = null;

    try {
      zis = new ZipInputStream(new ByteArrayInputStream(clientConfig));
      ZipEntry e;
      // Entry names must end with "/" plus the file name. An entry at the zip root with no
      // directory prefix therefore never matches.
      String suffix = "/" + fileName;
      while ((e = zis.getNextEntry()) != null) {
        if  (e.getName().endsWith(suffix)) {
          // ConfigUtil reads the current entry's content from the zip stream. Only the first
          // matching entry is loaded.
          configs = ConfigUtil.loadConfig(zis);
          break;
        }
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      IOUtils.closeQuietly(zis);
    }

    if (configs != null) {
      return configs.getString(configKey, null);
    }

    throw new IllegalArgumentException(String.format("File '%s' not found in client config.", fileName));
  }

  /**
   * Resolves a service's release. With a peer it reads the remote cluster and maps it through
   * ClusterVersionMapper; without a peer it reads the local service named by service. clusterName
   * is only used for a peer, and service only without one.
   */
  public static Release getServiceCDHVersion(CmfEntityManager em, ServiceDataProvider sdp, String clusterName,
                   String service, String peer, SslHelper sslHelper) {
    Release version;

    if (peer != null) {
      ApiClient apiClient = ReplicationUtils.createApiClientForPeer(em, peer, sslHelper, true);
      try {
        ApiCluster cluster;
        try {
          // Tries the v6 clusters resource first.
          cluster = apiClient.getRootV6().getClustersResource().readCluster(clusterName);
        } catch (NotFoundException nfe) {
          // If the v6 read throws NotFoundException, the same cluster is read through the v1
          // resource instead.
          cluster = apiClient.getRootV1().getClustersResource().readCluster(clusterName);
        }

        // The feature manager is passed in so the mapper can apply feature-dependent release
        // mapping.
        version = ClusterVersionMapper.getCDHRelease(cluster, sdp.getFeatureManager());
      } finally {
        apiClient.close();
      }
    } else {
      // Local lookup by service name only; clusterName plays no part here.
      version = em.findServiceByName(service).getServiceVersion();
    }

    return version;
  }

  /**
   * Returns the CM version of either the local CM or the remote one, based on the peer name.
   */
  public static String getCmVersion(CmfEntityManager em, String peer) {
    // The peer path asks the remote manager for its version string over the v1 API and closes the
    // client in finally. The local path returns VersionData's version.
    String cmVersion = null;
    if (peer != null) {
      ApiClient apiClient = ReplicationUtils.createApiClientForPeer(em, peer, AppContext.getBeanByClass(SslHelper.class), true);
      try {
        cmVersion = apiClient.getRootV1().getClouderaManagerResource().getVersion().getVersion();
      } finally {
        apiClient.close();
      }
    } else {
      cmVersion = VersionData.getVersion();
    }
    return cmVersion;
  }

  /**
   * Returns true if the source CM version is compatible with the target CDH release.
   *
   * @param targetVersion Release version of the target service
   * @param peerCmVersion CM version of the source cluster
   * @return true if source CM is compatible with the target CDH version, false otherwise.
   */
  public static boolean isSourceCmCompatibleWithC6(Release targetVersion, String peerCmVersion) {
    // CDH 6 targets need a source CM of at least 5.14.0
    if (targetVersion.atLeast(CdhReleases.CDH6_0_0)) {
      // Only releases at or above CDH6_0_0 are checked. For example, a 6.x target with a peer
      // version of "5.13.0" returns false, "5.14.0" returns true, and any 5.x target returns true
      // whatever the peer version is.
      VersionString sourceCmVersion = VersionString.of(peerCmVersion);
      if (sourceCmVersion.compareTo(VersionString.of(CM_5_14_0)) < 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the API version as an int: the remote client's current version string without its
   * first character, or ApiVersionContext's version when the peer is null.
   */
  public static int getCmApiVersion(CmfEntityManager em, String peer) {
    int resultApiVersion = 0;
    if (peer != null) {
      ApiClient apiClient = ReplicationUtils.createApiClientForPeer(em, peer, AppContext.getBeanByClass(SslHelper.class), true);
      try {
        // substring(1) drops a single leading character before parsing, e.g. "v19" gives 19. A
        // string whose remainder is not numeric throws NumberFormatException.
        resultApiVersion = Integer.valueOf(apiClient.getCurrentVersion().substring(1));
      } finally {
        apiClient.close();
      }
    } else {
      resultApiVersion = ApiVersionContext.getVersion();
    }
    return resultApiVersion;
  }

  /**
   * Checks if source (as defined by sourcePeer) supports a newly introduced feature.
   */
  public static boolean sourceSupportsFeature(String sourcePeer, ApiFeature feature, CmfEntityManager em) {
    // For local schedules, any version is fine
    return sourcePeer == null || getCmApiVersion(em, sourcePeer) >= feature.getMinVersion();
  }

  /**
   * Same null-peer shortcut as the ApiFeature overload, but gated on the peer's manager version
   * string through ReplicationFeatures.isAvailable.
   */
  public static boolean sourceSupportsFeature(String sourcePeer, ReplicationFeatures feature, CmfEntityManager em) {
    // For local schedules, any version is fine
    return sourcePeer == null || feature.isAvailable(getCmVersion(em, sourcePeer));
  }

  /**
   * Central factory for peer clients. The caller owns the returned client and must close it; every
   * caller in this class does so in finally. autoCloseStream is passed unchanged to
   * ApiClient.forBdr.
   */
  public static ApiClient createApiClientForPeer(CmfEntityManager em,
      String peerName, SslHelper sslHelper, boolean autoCloseStream) {
    DbCmPeer peer = em.findCmPeerByNameAndType(peerName,
        CmPeerType.REPLICATION);
    // Throws IllegalArgumentException when no replication peer with this name exists.
    Preconditions.checkArgument(peer != null, "Cannot find peer %s.", peerName);
    Preconditions.checkArgument(peer.getType() == CmPeerType.REPLICATION,
        "Peer %s with type %s is not a replication peer", peerName, peer.getType());

    return ApiClient.forBdr(peer.getUrl(), peer.getUsername(), peer.getPassword(), sslHelper, autoCloseStream);
  }

  // Create webhdfs client config archive
  public static byte[] createWebHdfsClientConfig(CmfEntityManager em, ServiceDataProvider sdp, DbService hdfsService, Release clientCdhVersion) {
    // Only HDFS services are accepted. The output zip contains only the .xml entries of the
    // generated client config, each rewritten for WebHDFS under its original name; every other
    // entry is dropped.
    Preconditions.checkArgument("HDFS".equals(hdfsService.getServiceType()));

    byte[] clientConfig = CommandUtils.buildClientConfigBytes(sdp, em, hdfsService);
    ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(clientConfig));

    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ZipOutputStream zos = new ZipOutputStream(baos);

      ZipEntry entry;

      HdfsClient hdfsClient = new HdfsClient(sdp, hdfsService);

      while ((entry = zis.getNextEntry()) != null) {
        // Non-XML entries are skipped entirely, so they do not appear in the output archive.
        if (!entry.getName().endsWith(".xml")) {
          continue;
        }

        HadoopConfiguration config = new HadoopConfiguration();
        // CloseShieldInputStream stops config.load from closing the shared zip stream, which must
        // stay open for the next getNextEntry.
        config.load(new CloseShieldInputStream(zis));
        // The boolean tells the transform whether the client's release is at least CDH5_0_0.
        hdfsClient.transformHdfsConfigToWebHdfs(config, clientCdhVersion.atLeast(CdhReleases.CDH5_0_0));

        ByteArrayOutputStream newConfigStream = new ByteArrayOutputStream();
        config.save(newConfigStream);

        ZipEntry newEntry = new ZipEntry(entry.getName());
        zos.putNextEntry(newEntry);
        IOUtils.write(newConfigStream.toByteArray(), zos);
      }
      // The zip must be closed before toByteArray so the archive's central directory is written
      // into baos.
      zos.close();

      return baos.toByteArray();
    } catch (Exception e) {
      // Any checked exception, including IOException from the zip streams, is rethrown unchecked.
      throw Throwables.propagate(e);
    } finally {
      IOUtils.closeQuietly(zis);
    }
  }

  /**
   * Private constructor: the class is used only through its static members.
   */
  private ReplicationUtils() {
  }

  // Extract the Hive BDR configs
  public static Map<String, Map<String, String>> getHiveBdrConfigs(DbService hive) {
    // Throws IllegalStateException for any non-HIVE service. The result maps "hive-site.xml" to
    // its safety-valve properties, or is empty when the valve is unset or cannot be parsed.
    Preconditions.checkState(hive.getServiceType().equals("HIVE"));

    Map<String, Map<String, String>> replConfigs = getBdrConfigs(hive,
        HiveParams.HIVE_REPLICATION_SAFETY_VALVE, "hive-site.xml");

    return replConfigs;
  }

  // Extract the MR BDR configs
  public static Map<String, Map<String, String>> getMrBdrConfigs(DbService mr) {
    // Accepts only YARN or MAPREDUCE. Each file name is a separate key, so the putAll calls never
    // overwrite each other.
    Preconditions.checkState(mr.getServiceType().equals("YARN") ||
        mr.getServiceType().equals("MAPREDUCE"));

    Map<String, Map<String, String>> replConfigs = Maps.newHashMap();

    // YARN contributes both mapred-site.xml and yarn-site.xml entries, while MAPREDUCE contributes
    // only mapred-site.xml.
    if (mr.getServiceType().equals("YARN")) {
      replConfigs.putAll(getBdrConfigs(mr,
          YarnParams.MAPREDUCE_REPLICATION_CONFIG_SAFETY_VALVE, "mapred-site.xml"));
      replConfigs.putAll(getBdrConfigs(mr,
          YarnParams.YARN_REPLICATION_CONFIG_SAFETY_VALVE, "yarn-site.xml"));
    } else {
      replConfigs.putAll(getBdrConfigs(mr,
          MapReduceParams.MAPREDUCE_REPLICATION_CONFIG_SAFETY_VALVE, "mapred-site.xml"));
    }

    return replConfigs;
  }

  // Extract the HDFS BDR configs
  public static Map<String, Map<String, String>> getHdfsBdrConfigs(DbService hdfs) {
    // Accepts HDFS or ISILON service types and merges three safety valves keyed by their target
    // file names. A file is left out when its valve is empty or fails to parse.
    Preconditions.checkState(hdfs.getServiceType().equals("HDFS") ||
        hdfs.getServiceType().equals("ISILON"));

    Map<String, Map<String, String>> replConfigs = Maps.newHashMap();

    replConfigs.putAll(getBdrConfigs(hdfs,
        HdfsParams.HDFS_REPLICATION_HADOOP_ENV_SAFETY_VALVE, "hadoop-env.sh"));
    replConfigs.putAll(getBdrConfigs(hdfs,
        HdfsParams.HDFS_REPLICATION_HDFS_SITE_SAFETY_VALVE, "hdfs-site.xml"));
    replConfigs.putAll(getBdrConfigs(hdfs,
        HdfsParams.HDFS_REPLICATION_CORE_SITE_SAFETY_VALVE, "core-site.xml"));

    return replConfigs;
  }

  /**
   * Extracts an XML-style safety valve for the service's release and flattens it into name/value
   * pairs under filename. If the same property name appears twice, the later value wins in the
   * HashMap.
   */
  private static Map<String, Map<String, String>> getBdrConfigs(DbService service,
      ParamSpec<String> ps, String filename) {
    Map<String, Map<String, String>> replConfigs = Maps.newHashMap();
    try {
      String safetyValveVal = ps.extractFromStringMap(service.getServiceConfigsMap(), service.getServiceVersion());
      // An empty or null valve adds no entry, so callers see the file name only when there is
      // something to apply.
      if (!StringUtils.isEmpty(safetyValveVal)) {
        List<EvaluatedConfig> evaluatedConfigs =
            ConfigEvaluatorHelpers.xmlStringToSafetyValveEvaluatedConfigs(
                safetyValveVal);
        Map<String, String> moreConfigs = Maps.newHashMap();
        for (EvaluatedConfig evaluatedConfig : evaluatedConfigs) {
          moreConfigs.put(evaluatedConfig.getName(), evaluatedConfig.getValue());
        }

        replConfigs.put(filename, moreConfigs);
      }
    } catch (ParamParseException e) {
      // Ignored; no configs are added for this file
    } catch (ConfigGenException e) {
      // Ignored; no configs are added for this file
    }

    return replConfigs;
  }

  /**
   * Environment-style overload: the extracted map is stored as-is. Unlike the XML overload, an
   * empty but non-null map still adds an entry.
   */
  private static Map<String, Map<String, String>> getBdrConfigs(DbService service,
      EnvironmentParamSpec ps, String filename) {
    Map<String, Map<String, String>> replConfigs = Maps.newHashMap();
    try {
      Map<String, String> safetyValveVal = ps.extractFromStringMap(service.getServiceConfigsMap(), service.getServiceVersion());
      if (safetyValveVal != null) {
        replConfigs.put(filename, safetyValveVal);
      }
    } catch (ParamParseException e) {
      // Ignored; no configs are added for this file
    }

    return replConfigs;
  }

  /**
   * Checks whether the source HDFS service is kerberized, asking the peer if one is given
   * and the local cluster otherwise.
   */
  public static boolean isSourceClusterKerberized(CmfEntityManager em, ApiServiceRef serviceRef, boolean isHdfsService) {
    // Null em or serviceRef throws IllegalStateException. Returns true when either the
    // secure-authentication setting equals the kerberos enum name or kerberos_authentication is
    // "true".
    Preconditions.checkState(em != null);
    Preconditions.checkState(serviceRef != null);
    boolean kerberized = false;
    String peerName = serviceRef.getPeerName();
    if (peerName != null) {
      // Opened with autoCloseStream false and closed in the finally below.
      ApiClient apiClient = ReplicationUtils.createApiClientForPeer(em, peerName, AppContext.getBeanByClass(SslHelper.class), false);
      try {
        String serviceName = null;
        if (isHdfsService) {
          serviceName = serviceRef.getServiceName();
        } else {
          // For a non-HDFS source (e.g. Hive), the remote cluster's HDFS service is looked up. A
          // null result fails the checkArgument with IllegalArgumentException.
          serviceName = ReplicationUtils.findRemoteHdfsService(apiClient, serviceRef.getClusterName());
        }
        Preconditions.checkArgument(serviceName != null, "Unable to find HDFS service for remote cluster %s.", serviceRef.getClusterName());

        // Reads the remote service's configuration in SUMMARY view and stops at the first setting
        // that shows Kerberos is on.
        ApiConfigList serviceConfList = apiClient.getRootV1().getClustersResource().getServicesResource(serviceRef.getClusterName()).readServiceConfig(serviceName, DataView.SUMMARY);
        for (ApiConfig config : serviceConfList) {
          if (config.getName().equals(SecurityParams.SECURE_AUTHENTICATION.getTemplateName()) && config.getValue().equals(Authentication.AUTHENTICATION_TYPES.kerberos.name())) {
            kerberized = true;
            break;
          } else if (config.getName().equals("kerberos_authentication") && config.getValue().equals("true")) {
            kerberized = true;
            break;
          }
        }
      } finally {
        apiClient.close();
      }
    } else {
      // Look at local cluster
      DbService source = em.findServiceByName(serviceRef.getServiceName());
      if (!isHdfsService) {
        // Locally, a non-HDFS source is swapped for its cluster's HDFS service. findHdfsService
        // throws NoSuchElementException when there is none.
        source = ReplicationUtils.findHdfsService(em, source);
      }
      DbConfig config = source.getServiceConfig(SecurityParams.SECURE_AUTHENTICATION.getTemplateName());
      if (config != null) {
        if (config.getValue().equals(Authentication.AUTHENTICATION_TYPES.kerberos.name())) {
          kerberized = true;
        }
      }
      // Checked even when the first setting already gave true; either setting alone is enough.
      config = source.getServiceConfig("kerberos_authentication");
      if (config != null && config.getValue().equals("true")) {
        kerberized = true;
      }
    }

    return kerberized;
  }

  /**
   * Finds the HDFS service of a remote cluster. On CM 5.7.0 and later, the first
   * DFS service reported by the remote CM is preferred.
   */
  public static String findRemoteHdfsService(ApiClient apiClient, String clusterName) {
    // Result starts as the first HDFS-type service, or null if there is none. Remote managers at
    // or above 5.7.0-SNAPSHOT override it with the first DFS service from the v12 API, when that
    // list is non-empty.
    String serviceName = null;

    ApiServiceList services =
        apiClient.getRootV1().getClustersResource().getServicesResource(clusterName).
            readServices(DataView.SUMMARY);
    for (ApiService service : services) {
      if ("HDFS".equals(service.getType())) {
        serviceName = service.getName();
        break;
      }
    }

    ApiVersionInfo cmVersion = apiClient.getRootV1().getClouderaManagerResource().getVersion();
    Release cmRel = Release.parse("CM", cmVersion.getVersion());
    // Older remote managers skip the v12 call, so only the HDFS-type scan applies to them.
    if (cmRel.atLeast(Release.parse("CM", "5.7.0-SNAPSHOT"))) {
      ApiServiceList list = apiClient.getRootV12().getClustersResource().listDfsServices(clusterName, DataView.SUMMARY);
      if (list.size() > 0) {
        return list.get(0).getName();
      }
    }

    return serviceName;
  }

  /**
   * Connects to the source peer and determines whether the source service is Isilon.
   */
  public static boolean sourceServiceIsilon(CmfEntityManager em, ApiServiceRef serviceRef) {
    // A null peer, cluster or service name returns false without opening a client. A local
    // reference therefore never counts as this type.
    String peerName = serviceRef.getPeerName();
    String clusterName = serviceRef.getClusterName();
    String serviceName = serviceRef.getServiceName();
    if (peerName == null || clusterName == null || serviceName == null) {
      return false;
    }
    ApiClient apiClient = ReplicationUtils.createApiClientForPeer(em, peerName, AppContext.getBeanByClass(SslHelper.class), false);
    try {
      ApiService apiService = apiClient.getRootV1()
          .getClustersResource()
          .getServicesResource(clusterName)
          .readService(serviceName);
      // The type string comparison is exact and case-sensitive. Any other type falls through and
      // returns false after the client is closed.
      if (apiService.getType().equals("ISILON")) {
        LOG.info("Source DFS is Isilon");
        return true;
      }
    } finally {
      if (apiClient != null) {
        apiClient.close();
      }
    }
    return false;
  }

  /**
   * Returns the first NameNode in the role set's iteration order. Failing that, if the handler
   * supports DFS connectors, returns the first GATEWAY role, and throws IllegalStateException when
   * there is none. Otherwise returns null.
   */
  public static DbRole chooseDfsSourceRole(DbService service,
                                           ServiceHandlerRegistry shr) {
    // Prefer a NameNode; otherwise fall back to a gateway role when the
    // service supports DFS connectors.
    for (DbRole candidate :
        service.getRolesWithType(HdfsServiceHandler.RoleNames.NAMENODE.name())) {
      // The first candidate is OK.
      return candidate;
    }
    // A service with no registered handler fails here with NullPointerException from checkNotNull.
    if (Preconditions.checkNotNull(shr.get(service))
        .supportsConnectorType(DfsConnector.TYPE, ConnectorContext.of(service))) {
      DbRole sourceRole = Iterables.getFirst(
          service.getRolesByType().get(HdfsServiceHandler.RoleNames.GATEWAY.name()), null);
      Preconditions.checkState(sourceRole != null,
          "No " + HdfsServiceHandler.RoleNames.GATEWAY.name() +
              " roles found for service: " + service);
      return sourceRole;
    }
    return null;
  }

  /**
   * Reads the whole keytab file named by the tracker's location setting. Returns null when the
   * setting is blank; a missing or unreadable file propagates IOException.
   */
  public static byte[] getCustomKerberosKeytab(
      ScmParamTrackerStore scmParamTrackerStore) throws IOException {
    String keytabLocation =
        scmParamTrackerStore.get(ScmParams.BDR_REPLICATION_KERBEROS_KEYTAB_LOCATION);
    if (StringUtils.isBlank(keytabLocation)) {
      // Keytab not overridden
      return null;
    }

    FileInputStream inputStream = null;
    try {
      inputStream = new FileInputStream(keytabLocation);
      return IOUtils.toByteArray(inputStream);
    } finally {
      IOUtils.closeQuietly(inputStream);
    }
  }

  /**
   * Blank, including whitespace-only, principal names are normalized to null, so callers only need
   * a null check.
   */
  public static String getCustomPrincipalName(ScmParamTrackerStore scmParamTrackerStore) {
    String principalName =
        scmParamTrackerStore.get(ScmParams.BDR_REPLICATION_KERBEROS_PRINCIPAL_NAME);
    if (StringUtils.isBlank(principalName)) {
      return null;
    }
    return principalName;
  }

  /**
   * Returns a cloud path that is the concatenation of the root path
   * and the json filename.
   */
  public static String concatCloudPath(String cloudRootPath, String jsonFilename) {
    String sep = cloudRootPath.endsWith(PATH_SEPARATOR) ? "" : PATH_SEPARATOR;
    return cloudRootPath + sep + jsonFilename;
  }

  /**
   * Call invoke() once, then read the getters; both return null before invoke. Afterwards either
   * kerberosConfig holds the config bytes or kerberosWorkOutput holds a failure. The env map
   * passed in is mutated, gaining SCM_KERBEROS_PRINCIPAL when the custom keytab is used.
   */
  public static class KerberosConfigGenerator {
    private final CmdWorkCtx ctx;
    private final DbService dfsService;
    private final Map<String, String> env;
    private final DbRole sourceRoleForKerberos;
    /**
     * Message keys given to WorkOutputs.failure: one for when a custom keytab is required but not
     * set, the other for when it cannot be loaded.
     */
    private final String customKeytabMissingKey;
    private final String customKeytabLoadErrorKey;

    private byte[] kerberosConfig;
    private WorkOutput kerberosWorkOutput;

    public KerberosConfigGenerator(CmdWorkCtx ctx, DbService dfsService,
        DbRole sourceRoleForKerberos, Map<String, String> env, String customKeytabMissingKey,
        String customKeytabLoadErrorKey) {
      this.ctx = ctx;
      this.dfsService = dfsService;
      this.sourceRoleForKerberos = sourceRoleForKerberos;
      this.env = env;
      this.customKeytabMissingKey = customKeytabMissingKey;
      this.customKeytabLoadErrorKey = customKeytabLoadErrorKey;
    }

    public byte[] getKerberosConfig() {
      return kerberosConfig;
    }

    public WorkOutput getKerberosWorkOutput() {
      return kerberosWorkOutput;
    }

    /**
     * The custom keytab is used only when both keytab and principal are configured. If only one is
     * set, both are ignored and the role-based path below runs.
     */
    public KerberosConfigGenerator invoke() {
      try {
        ScmParamTrackerStore scmParamTrackerStore =
            ctx.getServiceDataProvider().getScmParamTrackerStore();

        byte[] keytab = ReplicationUtils.getCustomKerberosKeytab(scmParamTrackerStore);
        String principalName = ReplicationUtils.getCustomPrincipalName(scmParamTrackerStore);
        if (keytab != null && principalName != null) {
          // Zips the keytab bytes under HDFS_KEYTAB_FILENAME as a single entry.
          kerberosConfig = ZipUtil.toZipFromBytes(ReplicationUtils.HDFS_KEYTAB_FILENAME, keytab);
          env.put("SCM_KERBEROS_PRINCIPAL", principalName);
        }
      } catch (IOException e) {
        LOG.error("Error loading custom keytab: ", e);
        // A load failure returns right away, so no fallback to role-based Kerberos config is
        // attempted.
        kerberosWorkOutput = WorkOutputs.failure(ctx.getCommandId(), customKeytabLoadErrorKey);
        return this;
      }

      // The role-based fallback dereferences sourceRoleForKerberos, so that role must be non-null
      // whenever no custom keytab is set.
      if (kerberosConfig == null) {
        ServiceHandler serviceHandler = ctx.getServiceDataProvider().getServiceHandlerRegistry().get(dfsService);
        if (serviceHandler.getRoleHandler(sourceRoleForKerberos.getRoleType()) instanceof AbstractGatewayRoleHandler) {
          // A gateway source role needs a custom keytab
          LOG.warn("Custom keytab is required as configured source role is a gateway role");
          kerberosWorkOutput = WorkOutputs.failure(ctx.getCommandId(), customKeytabMissingKey);
          return this;
        }
        // Builds the Kerberos config from the source role and passes the same env map along.
        kerberosConfig = CommandUtils.configForKerberos(ctx.getServiceDataProvider(), ctx.getCmfEM(),
            sourceRoleForKerberos, env);
      }
      return this;
    }
  }

  // This check is used for an existing resource, hence when only either of hdfsCloudArguments or
  // hiveCloudArguments are set, this is a strong signal that this is a cloud replication schedule
  public static boolean isCloudReplicationSchedule(ApiReplicationSchedule schedule) {
    // Example: a schedule with only hiveCloudArguments returns true, while one with hdfsArguments
    // and hdfsCloudArguments returns false.
    return schedule.getHiveArguments() == null
        && schedule.getHdfsArguments() == null
        && (schedule.getHdfsCloudArguments() != null
          || schedule.getHiveCloudArguments() != null);
  }

  public static void checkReplicationArgs(ApiReplicationSchedule schedule) {
    // Collects the names of the argument kinds that are set. Having none is allowed; having two or
    // more throws IllegalArgumentException, e.g. with "hdfsArguments,hiveCloudArguments".
    List<String> args = Lists.newLinkedList();

    if (schedule.getHdfsArguments() != null) {
      args.add("hdfsArguments");
    }

    if (schedule.getHiveArguments() != null) {
      args.add("hiveArguments");
    }

    if (schedule.getHdfsCloudArguments() != null) {
      args.add("hdfsCloudArguments");
    }

    if (schedule.getHiveCloudArguments() != null) {
      args.add("hiveCloudArguments");
    }

    if (args.size() > 1) {
      throw new IllegalArgumentException(
          I18n.t(DistCpCommand.I18nKeys.MORE_THAN_ONE_ARG_SPECIFIED,
              Joiner.on(",").join(args)));
    }
  }

  /**
   * Checks run in order: arguments present, non-empty MR name, local MR service found, service
   * type, then Kerberos and proxy-user rules. Each failed check throws IllegalArgumentException,
   * except a missing local MR service.
   */
  public static void validateHdfsArguments(ServiceDataProvider sdp,
      CmfEntityManager em, ApiHdfsReplicationArguments hdfsArguments, ApiServiceRef serviceRef, boolean isHdfsService) {
    if (hdfsArguments == null) {
      throw new IllegalArgumentException(I18n.t(DistCpCommand.I18nKeys.HDFS_ARGS_UNSPECIFIED));
    }

    String mrName = hdfsArguments.getMapreduceServiceName();
    Preconditions.checkArgument(!StringUtils.isEmpty(mrName), "mapreduceServiceName cannot be null/empty");

    DbService mr = em.findServiceByName(mrName);
    // An MR service not found locally logs a warning and returns, so none of the type or Kerberos
    // checks below run.
    if (mr == null) {
      // Might be using a peer, can't do validation here
      LOG.warn("Unable to locate MR service: {}, cannot validate service or kerberos requirements", mrName);
      return;
    }

    ServiceHandler mapreduceHandler = sdp.getServiceHandlerRegistry().get(mr);
    String mrServiceType = mapreduceHandler.getServiceType();
    if (!mrServiceType.equals("MAPREDUCE") &&
        !mrServiceType.equals("YARN")) {
      throw new IllegalArgumentException(I18n.t(
          DistCpCommand.I18nKeys.MR_SERVICE_WRONG_TYPE.getKey(), mrName));
    }

    // The target counts as kerberized when the MR handler reports that it needs credentials.
    boolean targetKerberized = mapreduceHandler.requiresCredentials(em, mr);

    if (targetKerberized && StringUtils.isEmpty(hdfsArguments.getUserName())) {
      throw new IllegalArgumentException(I18n.t(DistCpCommand.I18nKeys.MISSING_PROXY_USER));
    }

    boolean sourceKerberized = false;
    if (serviceRef != null) {
      // Only checked when a source reference exists. A kerberized source with an unkerberized
      // target is rejected.
      sourceKerberized = ReplicationUtils.isSourceClusterKerberized(em, serviceRef, isHdfsService);

      if (sourceKerberized) {
        // target must also be kerberized
        if (!targetKerberized) {
          throw new IllegalArgumentException(I18n.t(DistCpCommand.I18nKeys.SECURE_INSECURE_NOT_SUPPORTED));
        }
      }
    }

    // A proxy user name is required when there is no source reference and the target is
    // kerberized, or when both sides are kerberized.
    if ((serviceRef == null && targetKerberized) ||
        (sourceKerberized && targetKerberized)) {
      if (StringUtils.isEmpty(hdfsArguments.getUserName())) {
        throw new IllegalArgumentException(I18n.t(DistCpCommand.I18nKeys.MISSING_PROXY_USER));
      }
    }
  }

  public static void validateServiceNames(ApiServiceRef serviceRef) {
    // Null parts are allowed; each non-null part must pass Util.isNameValid, or
    // IllegalArgumentException is thrown.
    String peerName = serviceRef.getPeerName();
    String clusterName = serviceRef.getClusterName();
    String serviceName = serviceRef.getServiceName();

    if ((peerName != null && !Util.isNameValid(peerName)) ||
        (clusterName != null && !Util.isNameValid(clusterName)) ||
        (serviceName != null && !Util.isNameValid(serviceName))) {
      throw new IllegalArgumentException(I18n.t(DistCpCommand.I18nKeys.INVALID_PEER_INFO));
    }
  }

  /**
   * Name of a JVM system property. Boolean.getBoolean is true only when it is set to "true"
   * (case-insensitive), which turns off Hive function export.
   */
  public static final String SKIP_HIVE_FUNCTIONS_OPTION_NAME =
      "hive.replication.skipHiveFunction";
  public static final String SUMMARY_CATALOGD_FUNCTIONS = "functions";
  public static final String SUMMARY_HIVE_FUNCTIONS = "hiveFunctions";

  public static boolean allowHiveFunctionExport(Release cdhRelease) {
    // Both conditions must hold: the property is not "true", and the release is at least
    // MIN_HIVE_FUNCTIONS_VERSION.
    return !Boolean.getBoolean(SKIP_HIVE_FUNCTIONS_OPTION_NAME)
        && cdhRelease.atLeast(HiveReplicationCommand.MIN_HIVE_FUNCTIONS_VERSION);
  }

  public static boolean isImpalaUDFReplicationAvailable(Release cdhRelease) {
    // Half-open range: MIN_IMPALA_VERSION is included and MAX_IMPALA_VERSION is excluded.
    return Range.closedOpen(HiveReplicationCommand.MIN_IMPALA_VERSION, HiveReplicationCommand.MAX_IMPALA_VERSION).contains(cdhRelease);
  }

  public static boolean getImpalaReplicationDefault(Release cdhRelease) {
    // Returns false whenever Hive function export is allowed and the release is at least CDH5_7_0.
    // Otherwise it returns whether the release lies in the Impala UDF range.
    boolean impalaMetadataAllowed = isImpalaUDFReplicationAvailable(cdhRelease);
    boolean preferHiveFunctions = allowHiveFunctionExport(cdhRelease) &&
        cdhRelease.atLeast(CdhReleases.CDH5_7_0);

    return preferHiveFunctions ? false : impalaMetadataAllowed;
  }

  public static String buildLogPath(DbCommand command, String user) {
    DistCpCommand.DistCpCommandArgs distCpCommandArgs;
    // Picks the DistCp arguments by command name: Hive commands embed them as hdfsArguments, and
    // HDFS commands store them directly. A Hive command without hdfsArguments returns null.
    if (command.getName().equals("HiveReplicationCommand")) {
      HiveReplicationCmdArgs hiveReplicationCmdArgs = JsonUtil2
          .valueFromString(HiveReplicationCmdArgs.class, command.getArguments());
      distCpCommandArgs = hiveReplicationCmdArgs.hdfsArguments;
    } else if (command.getName().equals("HdfsReplicationCommand")) {
      distCpCommandArgs = JsonUtil2
          .valueFromString(DistCpCommand.DistCpCommandArgs.class, command.getArguments());
    } else {
      // checkState(false) always throws IllegalStateException; the null assignment after it only
      // satisfies definite assignment.
      Preconditions.checkState(false, "Unsupported command name");
      distCpCommandArgs = null;
    }
    if (distCpCommandArgs == null) {
      return null;
    }

    // A user-given log directory gets the per-command suffix added; otherwise a path under the
    // effective user's home directory is built.
    String logPath = distCpCommandArgs.log;
    if (logPath != null) {
      logPath = createCustomLogPath(logPath, command);
    } else {
      logPath = createDefaultLogPath(distCpCommandArgs, command, distCpCommandArgs.proxyUser, user);
    }
    return logPath;
  }

  public static String createCustomLogPath(String logPath, DbCommand command) {
    // %tF prints the start instant's date as yyyy-MM-dd. For example, log "/logs" and id 42 give
    // "/logs/.cm/distcp/<yyyy-MM-dd>_42"; a trailing slash on logPath yields a double slash.
    return String.format("%s/.cm/distcp/%tF_%d", logPath, command.getStartInstant().toDate(), command.getId());
  }

  public static String createDefaultLogPath(DistCpCommand.DistCpCommandArgs distCpCommandArgs, DbCommand command, String proxyUser, String user) {
    // The proxyUser parameter is used only when distCpCommandArgs.proxyUser is non-null; otherwise
    // user is used, e.g. "/user/alice/.cm/distcp/<yyyy-MM-dd>_42".
    return String.format("/user/%s/.cm/distcp/%tF_%d",
            distCpCommandArgs.proxyUser != null ? proxyUser : user,
            command.getStartInstant().toDate(),
            command.getId());
  }

  public static void checkCloudArgs(ApiHdfsCloudReplicationArguments hdfsCloudArgs, CmfEntityManager em) {
    // The account is resolved from the destination name, or the source name if the destination is
    // empty. It must exist, or IllegalArgumentException is thrown.
    String sourceAccountName = hdfsCloudArgs.getSourceAccount();
    String destinationAccountName = hdfsCloudArgs.getDestinationAccount();
    DbExternalAccount account = tryGetCloudAccount(sourceAccountName, destinationAccountName, em);

    // The destination path's scheme is checked only when the resolved account is the destination
    // account. A schedule naming only a source account skips the check.
    if (account.getName().equals(destinationAccountName)) {
      checkPathUriScheme(hdfsCloudArgs.getDestinationPath(), account);
    }
  }

  public static void checkCloudArgs(ApiHiveCloudReplicationArguments hiveCloudArgs, CmfEntityManager em) {
    String sourceAccountName = hiveCloudArgs.getSourceAccount();
    String destinationAccountName = hiveCloudArgs.getDestinationAccount();
    // For Hive only the existence of the resolved account is validated; no path scheme is checked.
    tryGetCloudAccount(sourceAccountName, destinationAccountName, em);
  }

  private static DbExternalAccount tryGetCloudAccount(
      String sourceAccountName, String destinationAccountName, CmfEntityManager em) {
    // Two-step lookup: pick the name, then require that account to exist.
    String accountName = tryGetCloudAccountName(sourceAccountName, destinationAccountName);
    return tryGetCloudAccount(accountName, em);
  }

  private static String tryGetCloudAccountName(String sourceAccountName, String destinationAccountName) {
    String accountName;
    // The destination account takes precedence whenever its name is non-empty.
    if (!StringUtils.isEmpty(destinationAccountName)) {
      accountName = destinationAccountName;
    } else {
      accountName = sourceAccountName;
    }

    // Both names null or empty throws IllegalArgumentException, with the empty name put into the
    // message.
    if (StringUtils.isEmpty(accountName)) {
      throw new IllegalArgumentException(I18n.t(DistCpCommand.I18nKeys.CLOUD_ACCOUNT_NAME_INVALID, accountName));
    }
    return accountName;
  }

  private static DbExternalAccount tryGetCloudAccount(
      String accountName, CmfEntityManager em) {
    // An unknown account name throws IllegalArgumentException, using the same message key as an
    // empty name.
    DbExternalAccount account = em.findExternalAccountByName(accountName);
    if (account == null) {
      throw new IllegalArgumentException(I18n.t(DistCpCommand.I18nKeys.CLOUD_ACCOUNT_NAME_INVALID, accountName));
    }
    return account;
  }

  public static void checkPathUriScheme(String path, DbExternalAccount account) {
    // Only AZURE and AWS account categories get a scheme check. For every other category the
    // pattern stays null and nothing is thrown.
    DbExternalAccountCategory accountCategory = account.getType()
        .getCategory();

    Pattern uriSchemeRegexp = null;
    if (accountCategory == DbExternalAccountCategory.AZURE) {
      uriSchemeRegexp = AZURE_SCHEME_REGEXP;
    } else if (accountCategory == DbExternalAccountCategory.AWS) {
      uriSchemeRegexp = AWS_SCHEME_REGEXP;
    }

    // The scheme is the text before the first colon; a path with no colon yields the whole path.
    // For example, an AZURE account with "/data" yields "/data", which fails the Azure pattern, so
    // an IllegalArgumentException naming the category is thrown.
    String uriScheme = StringUtils.substringBefore(path, ":");
    if (matches(uriSchemeRegexp, uriScheme)) {
      String errorMessage = I18n.t(DistCpCommand.I18nKeys.WRONG_DESTINATION_PATH_URI_SCHEME, accountCategory);
      throw new IllegalArgumentException(errorMessage);
    }
  }

  /**
   * Returns true when a pattern applies and the scheme is null or does not match it; a true result
   * is what makes checkPathUriScheme throw.
   */
  private static boolean matches(Pattern uriSchemeRegexp, String uriScheme) {
    return uriSchemeRegexp != null &&
        (uriScheme == null || !uriSchemeRegexp.matcher(uriScheme).matches());
  }

  public static String buildHiveLogPath(DbCommand command) {
    // For Hive commands, returns the parent directory of the export file, or null when the export
    // file name has no parent. HDFS commands return null, and any other name throws
    // IllegalStateException.
    String logPath = null;

    if (command.getName().equals("HiveReplicationCommand")) {
      HiveReplicationCmdArgs hiveReplicationCmdArgs = JsonUtil2
          .valueFromString(HiveReplicationCmdArgs.class, command.getArguments());
      File exportFile = new File(hiveReplicationCmdArgs.exportFile);
      logPath = exportFile.getParent();
    } else if (command.getName().equals("HdfsReplicationCommand")) {
      // There is no specific log path
      logPath = null;
    } else {
      Preconditions.checkState(false, "Unsupported command name");
    }
    return logPath;
  }

  public static HadoopConfiguration getClientConfig(ServiceDataProvider sdp, DbService hdfs)
      throws IOException, ConfigGenException {
    // Local variant: asks the service's client-config handler to generate the archive, then loads
    // it as a HadoopConfiguration.
    byte[] confArchive = sdp.getServiceHandlerRegistry().get(hdfs).
        getClientConfigHandler().createClientConfig(hdfs).getConfigArchive();
    return new HadoopConfiguration(confArchive);
  }

  public static HadoopConfiguration getClientConfig(CmfEntityManager em, String sourcePeer, String clusterName,
                                                    String serviceName) throws IOException {
    // Remote variant: downloads the client-config archive through the peer's v2 API, reads it
    // fully into memory, and closes both the stream and the client in finally.
    ApiClient apiClient = createApiClientForPeer(em, sourcePeer, AppContext.getBeanByClass(SslHelper.class), false);
    InputStream in = null;
    try {
      DataSource ids = apiClient.getRootV2().getClustersResource().getServicesResource(clusterName).
          getClientConfig(serviceName);
      in = ids.getInputStream();
      byte[] confArchive = IOUtils.toByteArray(in);
      return new HadoopConfiguration(confArchive);
    } finally {
      IOUtils.closeQuietly(in);
      apiClient.close();
    }
  }

  public static KerberosCredentials getKerberosCredentials(CmfEntityManager cmfEm, String peer,
                                                           String cluster, String service) {
    // Returns null when no credentials are found or when any exception occurs; failures are only
    // logged at info level, never rethrown.
    KerberosCredentials credentials = null;
    String clusterPrefix = null;

    try {
      // A non-null peer fetches credentials from that peer's service; otherwise the local service
      // manager supplies them for the given cluster and service.
      if (peer != null) {
        clusterPrefix = "remote";
        credentials = ReplicationUtils.getCredentialsForRemoteHdfsService(
            cmfEm, peer, cluster, service, AppContext.getBeanByClass(SslHelper.class));
      } else {
        clusterPrefix = "local";
        credentials = ScmDAOFactory.getSingleton().newServiceManager().getKerberosCredentials(cluster, service);
      }

      if (credentials == null) {
        LOG.info("Error getting credentials for " + clusterPrefix + " hdfs service");
        return null;
      }
      LOG.info("Fetched " + cluster + " kerberos credentials for principal {} from source service {} from source " +
          "cluster {}",
          credentials.getPrincipal(), service, cluster);
    } catch (Exception e) {
      LOG.info("Error getting credentials for " + cluster + " hdfs service : " + e.getMessage());
    }

    return credentials;
  }

  public static UserGroupInformation getUgi(CmfEntityManager cmfEm, String peer,
                                            String cluster, String service, HadoopConfiguration hadoopConfiguration,
                                            String proxyUser) throws IOException {
    // Builds a UGI from the fetched TGT. Returns null whenever getKerberosCredentials does, so
    // callers must handle null.
    KerberosCredentials credentials = getKerberosCredentials(cmfEm, peer, cluster, service);
    if (credentials == null) {
      return null;
    }
    File tempPath = null;
    UserGroupInformation ugi = null;
    try {
      String sourcePrincipal = credentials.getPrincipal();
      // The TGT bytes go to a temporary ticket-cache file. The file is deleted in finally, both on
      // success and when building the UGI fails.
      tempPath = File.createTempFile("source", ".tgt");
      FileOutputStream stream = new FileOutputStream(tempPath);

      try {
        stream.write(credentials.getTgt());
      } finally {
        stream.close();
      }
      ugi = CdhContext.getCurrentContext().getHadoopFactory()
          .getUGIFromTicketCache(tempPath.getAbsolutePath(),
              sourcePrincipal, hadoopConfiguration);
      // A non-empty proxy user wraps the ticket-cache UGI, so operations run as that user on top
      // of the source principal.
      if (StringUtils.isNotEmpty(proxyUser)) {
        ugi = CdhContext.getCurrentContext().getHadoopFactory().createProxyUser(
            proxyUser, ugi);
      }
    } finally {
      if (tempPath != null) {
        tempPath.delete();
      }
    }
    return ugi;
  }

  /**
   * Nulls every field of args that the source cannot accept. An API-version annotation takes
   * precedence: a field carrying both annotations is judged only by API version. For example,
   * srcApiVersion 18 with an annotation minimum of 19 sets the field to null.
   */
  public static void clearUnsupportedBdrArgs(Object args, int srcApiVersion, String srcCmVersion) {
    Class<?> clazz = args.getClass();
    // Only fields declared on the runtime class are visited; inherited fields are not. Annotated
    // fields must be reference types and reachable by Field.set, or the null assignment fails.
    for (Field field : clazz.getDeclaredFields()) {
      if (field.isAnnotationPresent(BdrParamApiVersion.class)) {
        BdrParamApiVersion bdrParamVersion = field.getAnnotation(BdrParamApiVersion.class);
        int fieldMinVersion = bdrParamVersion.apiVersion().getMinVersion();
        if (srcApiVersion < fieldMinVersion) {
          try {
            field.set(args, null);
          } catch (IllegalAccessException e) {
            // An inaccessible field is turned into IllegalStateException, with the exception as
            // its cause.
            Preconditions.checkState(false, "Failed to access field " +
                field.getName() + " of " + clazz.getName(), e);
          }
        }
      } else if (field.isAnnotationPresent(BdrParamCMVersion.class)) {
        BdrParamCMVersion bdrParamVersion = field.getAnnotation(BdrParamCMVersion.class);
        // The CM-version annotation names a ReplicationFeatures constant, and its availability is
        // judged against the source manager's version string.
        if (!bdrParamVersion.cmVersion().isAvailable(srcCmVersion)) {
          try {
            field.set(args, null);
          } catch (IllegalAccessException e) {
            Preconditions.checkState(false, "Failed to access field " +
                field.getName() + " of " + clazz.getName(), e);
          }
        }
      }
    }
  }

  @VisibleForTesting
  public static Map getSummaryFromBag(CmdWorkCtx ctx, String key, String callerContext) {
    // The bag value under key must be a file path. A missing value throws NullPointerException
    // naming the key, and a read or parse failure is logged with callerContext and rethrown
    // unchecked.
    String summaryFile = ctx.getFromBag(key);
    Preconditions.checkNotNull(summaryFile, "summary file location is not present as a value of " + key);
    try {
      LOG.info("Summary file is {}", summaryFile);
      HashMap summary = JsonUtil2.valueFromStream(HashMap.class, new FileInputStream(summaryFile));
      return summary;
    } catch (IOException e) {
      LOG.error("Error while reading " + callerContext + ".", e);
      throw Throwables.propagate(e);
    }
  }

  public static boolean sourceSupportsKMSFix(String sourceVersion) {
    // Returns true for versions from 5.13.3 within 5.13, from 5.14.2 within 5.14, any 5.15 or
    // later 5.x, and any major above 5. For example, "5.14.1" returns false and "6.0.0" returns
    // true; empty input returns false.
    if (StringUtils.isEmpty(sourceVersion)) {
      return false;
    }

    VersionString peerVersion = VersionString.of(sourceVersion);
    // Parts are parsed with Integer.parseInt, so a non-numeric major, minor or maintenance part
    // throws NumberFormatException.
    int major = Integer.parseInt(peerVersion.getNthPart(0).toString());
    if (major >= 5) {
      if (major == 5) {
        int minor = Integer.parseInt(peerVersion.getNthPart(1).toString());
        int maint = Integer.parseInt(peerVersion.getNthPart(2).toString());

        // Supported from 5.13.3, 5.14.2 and 5.15.0 on
        if (minor == 13) {
          if (maint >= 3) {
            return true;
          }
        } else if (minor == 14) {
          if (maint >= 2) {
            return true;
          }
        } else if (minor >= 15) {
          return true;
        }
      } else {
        return true;
      }
    }

    return false;
  }

  public static String loadFileLocally(FileSystem fs, String remoteFsPath, CmfEntityManager em, long cmdId,
      String key) throws IOException {
    // Copies a remote file into the command's temporary storage file for key and returns its
    // absolute local path. A stale copy from an earlier run is deleted first.
    CommandStorage storage = AppContext.getBeanByClass(CommandStorage.class);
    File target;
    try {
      target = storage.getTempFile(em, cmdId, key);
    } catch (IOException ioe) {
      // A storage IOException is rethrown unchecked, while IOException from the copy itself
      // propagates as checked.
      throw Throwables.propagate(ioe);
    }

    // Download file locally
    if (target.exists()) {
      target.delete();
    }
    FSDataInputStream in = null;
    FileOutputStream out = null;
    try {
      in = fs.open(remoteFsPath);
      out = new FileOutputStream(target.getAbsolutePath());

      IOUtils.copy(in.getInputStream(), out);
      LOG.info("Successfully downloaded {} to {}", remoteFsPath, target.getAbsolutePath());
      return target.getAbsolutePath();
    } finally {
      IOUtils.closeQuietly(out);
      IOUtils.closeQuietly(in);
    }
  }

  // Builds a FileSystem for the path (or the default one) and applies the given S3 keys to it
  public static FileSystem getFileSystem(String path, Map<String, String> s3keys,
                                         Map<String, String> configMap) throws IOException {
    // A null path gives the default file system for the given config; otherwise the file system
    // for the path's URI. ImmutableMap.copyOf rejects null keys or values in configMap.
    FileSystem fs;
    if (path == null) {
      fs = CdhContext.getCurrentContext().getHadoopFactory().getFileSystem(
          ImmutableMap.<String, String>copyOf(configMap));
    } else {
      fs = CdhContext.getCurrentContext().getHadoopFactory().getFileSystem(
          URI.create(path), ImmutableMap.<String, String>copyOf(configMap));
    }

    // The S3 keys are applied after the file system is created, through setConf, one entry at a
    // time.
    for (String s : s3keys.keySet()) {
      fs.setConf(s, s3keys.get(s));
    }
    return fs;
  }

  /**
   * Helper to determine if a particular key/value are in a set of configs
   */
  @VisibleForTesting
  public static boolean checkIfConfigPresentWithValue(InputStream inputStream,
      List<String> configNames, List<String> values) {

    // configNames and values are parallel lists: the value expected for configNames[i] is
    // values[i]. Returns true at the first property whose value list contains that value. Any
    // failure, including a missing name or value element, returns false.
    try {
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      dbFactory.setFeature(DISALLOW_DOCTYPE_DECL, true);
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document doc = dBuilder.parse(inputStream);
      NodeList nodes = doc.getElementsByTagName("property");
      for (int i = 0; i < nodes.getLength(); i++) {
        Node node = nodes.item(i);
        Element element = (Element) node;

        // Only the first name and the first value element of each property are read.
        String propName =
            element.getElementsByTagName("name").item(0).getTextContent();
        int idx = configNames.indexOf(propName);
        if (idx >= 0) {
          String value =
              element.getElementsByTagName("value").item(0).getTextContent();
          if (checkIfValueContains(value, values.get(idx))) {
            return true;
          }
        }
      }
      return false;
    } catch (Exception e) {
      LOG.warn("Error in getting config." + e);
      // Treat errors as the config not being present
      return false;
    }
  }

  /**
   * Splits on commas and compares each trimmed part with exact, case-sensitive equality. For
   * example, "a, true" contains "true", but "TRUE" does not.
   */
  protected static boolean checkIfValueContains(String valueStr,
      String expectedVal) {
    String[] values = valueStr.split(",");
    for (String element : values) {
      if (element.trim().equals(expectedVal)) {
        return true;
      }
    }
    return false;
  }


  private static boolean checkIfImmutableSnapshotIsEnabled(
      DbService dfsService) {
    // ANDs the check over every NameNode's generated hdfs-site.xml. Starting from true means a
    // service with no NameNodes counts as enabled.
    LOG.info("Checking if immutable snapshots is enabled.");

    boolean immutableSnapshotEnabled = true;
    Set<DbRole> namenodes = dfsService.
        getRolesWithType(HdfsServiceHandler.RoleNames.NAMENODE.name());

    ScmDAOFactory daoFactory = ScmDAOFactory.getSingleton();
    for (DbRole namenode : namenodes) {
      InputStream inputStream = null;

      String clusterName = dfsService.getCluster().getName();
      String hdfsServiceName = dfsService.getName();
      String roleName = namenode.getName();
      inputStream = daoFactory.newProcessManager().
              getConfigFile(clusterName,
                      hdfsServiceName,
                      roleName,
                      "hdfs-site.xml");
      // A single NameNode whose config lacks a true value for the property makes the result false
      // for the whole service.
      immutableSnapshotEnabled &= checkIfConfigPresentWithValue(inputStream,
              com.google.common.collect.Lists.newArrayList(DFS_NAMENODE_SNAPSHOT_CAPTURE_OPENFILES),
              com.google.common.collect.Lists.newArrayList(Boolean.TRUE.toString()));
    }

    return immutableSnapshotEnabled;
  }
  /**
   * Sets ignoreSnapshotDiff to true if the following is satisfied:
   *  1. forceSnapshotDiff is not set explicitly by user.
   *  2. useSnapshotDiff is required to be true.
   *  3. hdfs-site configuration "dfs.namenode.snapshot.capture.openfiles"
   *     is not set to true for HDFS.
   */
  public static void setIgnoreSnapshotDiffIfRequired(DistCpCommand.DistCpCommandArgs args,
      DbService dfsService) {
    // The condition short-circuits, so NameNode configs are only fetched when the user left
    // forceSnapshotDiff unset and snapshot diff is requested. This method can only set the flag to
    // true, never clear it.
    if (args.forceSnapshotDiff == DistCpCommand.DistCpCommandArgs.ForceSnapshotDiff.NOT_SET &&
            args.useSnapshotsDiff &&
            !ReplicationUtils.checkIfImmutableSnapshotIsEnabled(dfsService)) {
      LOG.info("Making ignoreSnapshotDiff as true as immutable snapshots is " +
              "disabled.");
      args.ignoreSnapshotDiff = true;
    }
  }

  /**
   * Returns true if a given cloud replication job is using ABFS
   * in a CDH5 cluster, where dfsService is the destination cluster.
   */
  public static boolean isCloudUsingAbfsWithCdh5(DbService dfsService, DistCpCommand.DistCpCommandArgs args) {
    // for now only handle cloud cases.
    if (args instanceof DistCpCloudCommand.DistCpCloudCommandArgs) {
      // Only cloud argument objects are considered, and only when the destination's release shares
      // its major version with the latest 5.x release.
      DistCpCloudCommand.DistCpCloudCommandArgs cloudCommandArgs =
          (DistCpCloudCommand.DistCpCloudCommandArgs) args;
      // only CDH5 is considered here
      if (dfsService.getServiceVersion().sameMajor(CdhReleases.LATEST_CDH5_RELEASE)) {
        List<String> paths = null;
        // When the cloud account is the source, the source paths are checked; otherwise only the
        // destination path is checked.
        if (cloudCommandArgs.isAccountSource()) {
          paths = cloudCommandArgs.sourcePaths;
        } else {
          paths = ImmutableList.of(cloudCommandArgs.destinationPath);
        }
        if (isCloudAbfsPath(paths)) {
          return true;
        }
      }
    }
    return false;
  }


  /**
   * Returns true if a given cloud replication job uses the distcp command to transfer data,
   * where dfsService is the destination cluster.
   */
  public static boolean useDistCpToXFer(DbService dfsService, DistCpCommand.DistCpCommandArgs args) {
    // for now only handle cloud cases.
    if (args instanceof DistCpCloudCommand.DistCpCloudCommandArgs) {
      // Same path choice as isCloudUsingAbfsWithCdh5, but both 5.x and 6.x destination majors
      // qualify. Any other major, or non-cloud arguments, returns false.
      DistCpCloudCommand.DistCpCloudCommandArgs cloudCommandArgs =
          (DistCpCloudCommand.DistCpCloudCommandArgs) args;

      if (dfsService.getServiceVersion().sameMajor(CdhReleases.LATEST_CDH5_RELEASE)
          || dfsService.getServiceVersion().sameMajor(CdhReleases.LATEST_CDH6_RELEASE)) {
        List<String> paths = null;
        if (cloudCommandArgs.isAccountSource()) {
          paths = cloudCommandArgs.sourcePaths;
        } else {
          paths = ImmutableList.of(cloudCommandArgs.destinationPath);
        }
        if (isCloudAbfsPath(paths)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns true if any of the given paths uses an ABFS scheme.
   */
  public static boolean isCloudAbfsPath(List<String> paths) {
    // Prefixes are the two ABFS scheme values plus a colon, compared case-sensitively. An empty
    // list returns false, and a null list or null element throws NullPointerException.
    for (String f: paths) {
      if (f.startsWith(Enums.Scheme.AZURE_BLOB_FS_SCHEME.toString()+ ":") ||
              f.startsWith(Enums.Scheme.AZURE_BLOB_FS_SECURE_SCHEME.toString() + ":")) {
        return true;
      }
    }
    return false;
  }
}
