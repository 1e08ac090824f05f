/*
 * Builds beeline-site.xml entries for the cluster of the current service. It collects the Hive on
 * Tez and Hive LLAP services, sorts them by name, and asks getJdbcUrl for a ZooKeeper discovery
 * URL for each, skipping services without ZooKeeper. The default key comes first and names the
 * current service when it has a URL, otherwise the first named service that has one. With no URL
 * at all nothing is emitted.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hive.llap.HiveLlapParams;
import com.wellerix.cmf.service.hive.ontez.HiveOnTezParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Evaluates beeline-site.xml: for each HiveServer2 service of the cluster (Hive on Tez, Hive
 * LLAP) that announces itself in ZooKeeper, the JDBC URL that finds its servers there, and the
 * service beeline connects to by default (the current one if it has a URL).
 */
public class BeelineEvaluator extends AbstractGenericConfigEvaluator {

  public static final String URL_PREFIX = "beeline.hs2.jdbc.url.";
  public static final String DEFAULT_KEY = URL_PREFIX + "default";
  private static final String URL_FORMAT =
      "jdbc:hive2://%s/;serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=%s;retries=5";
  private static final String HIVE_ON_TEZ = "HIVE_ON_TEZ";
  private static final String HIVE_LLAP = "HIVE_LLAP";

  public BeelineEvaluator() {
    super(null, null);
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    // Needs a service context whose service belongs to a cluster.
    DbService current = context.getService();
    List<DbService> services = Lists.newArrayList();
    for (DbService s : current.getCluster().getServices()) {
      if (HIVE_ON_TEZ.equals(s.getServiceType()) || HIVE_LLAP.equals(s.getServiceType())) {
        services.add(s);
      }
    }
    // Sorting by name makes the entry order and the fallback default independent of the cluster's
    // order.
    Collections.sort(services, new Comparator<DbService>() {
      @Override
      public int compare(DbService a, DbService b) {
        return a.getName().compareTo(b.getName());
      }
    });

    List<EvaluatedConfig> urls = Lists.newArrayList();
    String defaultName = null;
    for (DbService s : services) {
      String url = getJdbcUrl(context, s);
      if (url == null) {
        continue;
      }
      urls.add(new EvaluatedConfig(URL_PREFIX + s.getName(), url));
      // E.g. with "hive_llap" and "hive_on_tez" and current hive_on_tez, the default is first
      // hive_llap and then is replaced; if hive_on_tez had no URL it would stay hive_llap.
      if (defaultName == null || s.equals(current)) {
        defaultName = s.getName();
      }
    }
    // No default key is written without at least one URL.
    if (urls.isEmpty()) {
      return ImmutableList.of();
    }
    List<EvaluatedConfig> result = Lists.newArrayList();
    result.add(new EvaluatedConfig(DEFAULT_KEY, defaultName));
    result.addAll(urls);
    return result;
  }

  /** The ZooKeeper discovery URL of the service, or null if it has no ZooKeeper. */
  private static String getJdbcUrl(ConfigEvaluationContext context, DbService service)
      throws ConfigGenException {
    // Only the two collected types reach here, so anything other than Hive on Tez reads the LLAP
    // parameters.
    boolean tez = HIVE_ON_TEZ.equals(service.getServiceType());
    try {
      DbService zk = tez ? HiveOnTezParams.ZOOKEEPER.extract(service)
          : HiveLlapParams.ZOOKEEPER.extract(service);
      if (zk == null) {
        return null;
      }
      String namespace = tez ? HiveOnTezParams.HS2_ZOOKEEPER_NAMESPACE.extract(service)
          : HiveLlapParams.HS2_ZOOKEEPER_NAMESPACE.extract(service);
      // The host and client port of each ZooKeeper server role, joined by commas.
      String quorum = ConfigEvaluatorHelpers.getHostPortForRoles(
          zk.getRolesWithType(ZooKeeperServiceHandler.RoleNames.SERVER.name()),
          ZooKeeperParams.CLIENT_PORT, context.getSdp(), ",", false);
      return String.format(URL_FORMAT, quorum, namespace);
    } catch (ParamParseException e) {
      // Parse failures of the service's parameters surface as a config generation failure.
      throw new ConfigGenException(e);
    }
  }
}
