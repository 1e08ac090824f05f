package com.wellerix.server.web.cmf.accounts;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * The entries of an external account's connectivity, as the external accounts page shows them:
 * what in the deployment can reach the account, and whether it does.
 */
public final class ConnectivityInfo {

  private ConnectivityInfo() {
  }

  /**
   * A cluster's HDFS service and the object store service it reaches through its dependencies
   * (null when it has none).
   *
   * @param objectStoreType the object store service's type, e.g. AWS_S3
   * @param connected whether the object store service uses the account
   * @param s3Guard whether the object store is S3 on a release with S3Guard
   */
  public static Map<String, Object> forCluster(DbCluster cluster, DbService service,
      DbService objectStore, String objectStoreType, boolean connected, boolean s3Guard) {
    Map<String, Object> info = Maps.newLinkedHashMap();
    info.put("type", "cluster");
    info.put("clusterName", cluster.getName());
    info.put("clusterDisplayName", cluster.getDisplayName());
    info.put("serviceName", service.getName());
    info.put("serviceDisplayName", service.getDisplayName());
    info.put("objectStoreName", objectStore == null ? null : objectStore.getName());
    info.put("objectStoreDisplayName", objectStore == null ? null : objectStore.getDisplayName());
    info.put("objectStoreType", objectStoreType);
    info.put("connected", connected);
    info.put("s3Guard", s3Guard);
    return info;
  }

  /**
   * A Navigator Metadata Server role, which extracts from and sends telemetry to S3 with the
   * accounts of its configuration.
   */
  public static Map<String, Object> forNavigator(DbRole role, String telemetryBucket,
      boolean extractionConnected, boolean telemetryConnected) {
    Map<String, Object> info = Maps.newLinkedHashMap();
    info.put("type", "navigator");
    info.put("roleName", role.getName());
    info.put("roleDisplayName", role.getDisplayName());
    info.put("telemetryBucket", telemetryBucket);
    info.put("extractionConnected", extractionConnected);
    info.put("telemetryConnected", telemetryConnected);
    return info;
  }
}
