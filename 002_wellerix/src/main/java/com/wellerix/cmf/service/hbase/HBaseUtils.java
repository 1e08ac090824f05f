package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.HadoopConfigXmlUtils;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helpers for the snapshots of HBase services that are kept in S3: their location, the staging
 * names and root directory used while they are copied, and the settings of the copying job.
 */
public final class HBaseUtils {

  /** Releases before this one reach S3 through the s3n file system, later ones through s3a. */
  static final Release S3A_SINCE = CdhReleases.CDH5_3_0;

  private HBaseUtils() {
  }

  /**
   * The S3 location of the snapshots of the service: the configured snapshot S3 path as a URI,
   * whose scheme is chosen by the service's release when the path names none.
   *
   * @throws IllegalArgumentException if the service has no snapshot S3 path
   */
  public static String getS3Path(DbService service) {
    String path = getS3PathNoThrow(service);
    Preconditions.checkArgument(path != null, "No S3 path is configured for snapshots of %s.",
        service.getDisplayName());
    return path;
  }

  /**
   * As {@link #getS3Path}, but null if the service has no snapshot S3 path.
   */
  public static String getS3PathNoThrow(DbService service) {
    Preconditions.checkNotNull(service);
    String path;
    try {
      path = HbaseParams.SNAPSHOT_S3_PATH.extractFromStringMap(service.getServiceConfigsMap(),
          service.getServiceVersion());
    } catch (ParamParseException e) {
      throw new IllegalArgumentException(e);
    }
    return toS3Uri(service, path);
  }

  /**
   * The S3 location given by the user for one snapshot, as a URI, or the service's snapshot S3
   * path when none is given.
   *
   * @throws IllegalArgumentException if neither is set
   */
  public static String getS3Path(DbService service, String storageLocation) {
    return StringUtils.isBlank(storageLocation)
        ? getS3Path(service) : toS3Uri(service, storageLocation);
  }

  /**
   * As {@link #getS3Path(DbService, String)}, but null if neither is set.
   */
  public static String getS3PathNoThrow(DbService service, String storageLocation) {
    return StringUtils.isBlank(storageLocation)
        ? getS3PathNoThrow(service) : toS3Uri(service, storageLocation);
  }

  private static String toS3Uri(DbService service, String path) {
    if (StringUtils.isBlank(path)) {
      return null;
    }
    path = path.trim();
    if (path.contains("://")) {
      return path;
    }
    Release version = service.getServiceVersion();
    String scheme = version != null && version.atLeast(S3A_SINCE) ? "s3a" : "s3n";
    return scheme + "://" + StringUtils.removeStart(path, "/");
  }

  /**
   * The HBase root directory (hbase.rootdir) of the service, where its local snapshots live.
   */
  public static String getHBaseRoot(DbService hbase) {
    try {
      return HbaseParams.HDFS_ROOTDIR.extract(hbase);
    } catch (ParamParseException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * A local name under which a snapshot kept in S3 is staged while it is exported or imported,
   * so that it cannot clash with a local snapshot of the user's name.
   */
  public static String genTmpSnapshotName(String snapshotName) {
    return snapshotName + "-tmp-" + System.currentTimeMillis();
  }

  /**
   * The file system settings (core-site.xml) that reach the service's snapshot S3 location with
   * the access key configured for HBase snapshots; empty when no key is configured.
   */
  public static ImmutableMap<String, String> getRemoteFsConfig(CmfEntityManager em,
      DbService hbase) {
    String keyId;
    String secret;
    try {
      keyId = HbaseParams.SNAPSHOT_S3_ACCESS_KEY_ID.extract(hbase);
      secret = HbaseParams.SNAPSHOT_S3_SECRET_ACCESS_KEY.extract(hbase);
    } catch (ParamParseException e) {
      throw new IllegalArgumentException(e);
    }
    ImmutableMap.Builder<String, String> conf = ImmutableMap.builder();
    if (StringUtils.isNotBlank(keyId) && StringUtils.isNotBlank(secret)) {
      // The keys of the file system of the snapshot location (s3a from S3A_SINCE, else s3n).
      String scheme = StringUtils.substringBefore(toS3Uri(hbase, "/"), "://");
      conf.put("fs." + scheme + ".awsAccessKeyId", keyId)
          .put("fs." + scheme + ".awsSecretAccessKey", secret);
    }
    return conf.build();
  }

  public static ImmutableMap<String, String> getRemoteFsConfig(CmfEntityManager em,
      DbService hbase, ServiceDataProvider sdp) {
    return getRemoteFsConfig(em, hbase);
  }

  public static byte[] getMRConfigForExportTool(ServiceDataProvider sdp, CmfEntityManager em,
      DbService hbase, Map<String, String> env) {
    return getMRConfigForExportTool(sdp, em, hbase, env, null, null);
  }

  /**
   * The client configuration (zipped) for the MapReduce job that copies snapshots between the
   * HBase root and S3: that of a YARN (else MapReduce) service of the cluster, with the S3 credentials of the
   * named external account (or else those configured for HBase snapshots) and the scheduler
   * pool (or else the one configured for HBase snapshots).
   *
   * @throws IllegalStateException if the cluster has no YARN or MapReduce service
   */
  public static byte[] getMRConfigForExportTool(ServiceDataProvider sdp, CmfEntityManager em,
      DbService hbase, Map<String, String> env, String externalAccount,
      String schedulerPoolName) {
    DbService mrService = Iterables.getFirst(
        em.findServicesInClusterByType(hbase.getCluster(), "YARN"), null);
    if (mrService == null) {
      mrService = Iterables.getFirst(
          em.findServicesInClusterByType(hbase.getCluster(), "MAPREDUCE"), null);
    }
    Preconditions.checkState(mrService != null,
        "A YARN or MapReduce service is needed to copy snapshots of %s to or from S3.",
        hbase.getDisplayName());
    DbExternalAccount account =
        externalAccount == null ? null : em.findExternalAccountByName(externalAccount);
    Map<String, Map<String, String>> additional = Maps.newHashMap();
    if (account == null) {
      additional.put("core-site.xml", getRemoteFsConfig(em, hbase));
    } else {
      // The copy job reads the account's keys in plain from its core-site.xml, as it reads those
      // configured for HBase snapshots.
      String keyId = account.getConfigValue(ExternalAccountParams.AWS_ACCESS_KEY.getTemplateName());
      String secret = account.getConfigValue(ExternalAccountParams.AWS_SECRET_KEY.getTemplateName());
      if (keyId != null && secret != null) {
        additional.put("core-site.xml",
            ImmutableMap.of("fs.s3a.access.key", keyId, "fs.s3a.secret.key", secret));
      }
    }
    String pool = schedulerPoolName;
    if (StringUtils.isBlank(pool)) {
      try {
        pool = HbaseParams.SNAPSHOT_S3_SCHEDULER_POOL.extract(hbase);
      } catch (ParamParseException e) {
        throw new IllegalArgumentException(e);
      }
    }
    Map<String, String> mapredSite = Maps.newLinkedHashMap();
    if (StringUtils.isNotBlank(pool)) {
      mapredSite.put(CommandUtils.getMRSchedulerPoolProperty(mrService), pool);
    }
    // The snapshot safety valve of HBase adds its properties to the job's mapred-site.xml.
    try {
      String safetyValve = HbaseParams.HBASE_SNAPSHOT_MAPREDUCE_CONFIG_SAFETY_VALVE.extract(hbase);
      if (StringUtils.isNotBlank(safetyValve)) {
        NodeList properties =
            HadoopConfigXmlUtils.getProperties(HadoopConfigXmlUtils.parse(safetyValve));
        for (int i = 0; i < properties.getLength(); i++) {
          String name = HadoopConfigXmlUtils.getPropertyName(properties.item(i));
          String value = HadoopConfigXmlUtils.getPropertyValue(properties.item(i));
          if (name != null && value != null) {
            mapredSite.put(name.trim(), value);
          }
        }
      }
    } catch (ParamParseException | ParserConfigurationException | IOException | SAXException e) {
      throw new IllegalArgumentException(e);
    }
    if (!mapredSite.isEmpty()) {
      additional.put("mapred-site.xml", mapredSite);
    }
    return CommandUtils.buildClientConfigBytes(sdp, em, mrService, "mr-conf", null, env,
        additional);
  }
}
