package com.wellerix.server.cmf;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandler;
import com.wellerix.cmf.service.flume.FlumeServiceHandler;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to compute usage data for the cluster for various
 * product types. The usages can be summed up in order to provide a summary of usage across all clusters.
 * Hosts in clusters without a CDH version, or running a CDH version below 6.0.0, are not counted for C6 usage.
 */
public class ClusterUsage {
  /**
   * Cluster display name captured at construction time.
   */
  private final String name;
  /**
   * Clusters below this CDH release contribute zero to C6 usage.
   */
  public static final Release FIRST_ENFORCED_C6_RELEASE = CdhReleases.CDH6_0_0;

  /**
  * The products that can be used to keep track of the number of nodes in an Cluster.
  */
  public enum Product {
    CORE("Core", "message.productHelp.core"),
    HBASE("HBase", "message.productHelp.hbase"),
    IMPALA("Impala", "message.productHelp.impala"),
    SEARCH("Search", "message.productHelp.search"),
    SPARK("Spark", "message.productHelp.spark"),
    ACCUMULO("Accumulo", "message.productHelp.accumulo"),
    NAVIGATOR("Navigator", "message.productHelp.navigator"),
    C6("C6", "message.productHelp.c6");

    // The display name.
    private final String display;
    private final String helpKey; // i18n key of the help text for the product.

    Product(String display, String helpKey) {
      this.display = display;
      this.helpKey = helpKey;
    }

    public String getHelpKey() {
      return helpKey;
    }

    @Override public String toString() {
      return display;
    }
  }

  // Map product to its hosts usage.
  private final Map<Product, Integer> productToUsage = Maps.newHashMap();

  /**
   * All usages are computed once here; later changes to the cluster are not reflected in this
   * object.
   */
  public ClusterUsage(DbCluster cluster, CmfEntityManager cmfEM) {
    this.name = cluster.getDisplayName();

    productToUsage.put(
        Product.CORE,
        getCoreUsage(cluster, cmfEM));
    productToUsage.put(
        Product.HBASE,
        getRTDUsage(cluster, cmfEM));
    productToUsage.put(
        Product.IMPALA,
        getRTQUsage(cluster, cmfEM));
    productToUsage.put(
        Product.SEARCH,
        getRTSUsage(cluster, cmfEM));
    productToUsage.put(
        Product.SPARK,
        getSparkUsage(cluster, cmfEM));
    productToUsage.put(
        Product.ACCUMULO,
        getAccumuloUsage(cluster, cmfEM));
    productToUsage.put(
        Product.NAVIGATOR,
        getNavigatorUsage(cluster, cmfEM));
    productToUsage.put(
        Product.C6,
        getC6Usage(cluster, cmfEM));
  }

  /**
   * Sums C6 usage over every cluster, so a host counts once per cluster it belongs to.
   */
  public static int getAllC6Usage(CmfEntityManager cmfEM) {
    int total = 0;

    for (DbCluster cluster : cmfEM.findAllClusters()) {
      total += ClusterUsage.getC6Usage(cluster, cmfEM);
    }

    return total;
  }

  public static MessageWithArgs getInsufficientLicenseMsg() {
    return MessageWithArgs.of("error.license.insufficientLicense",
        new String[] { Integer.toString(LicenseData.getC6NodeLimit()) });
  }

  /**
   * Delta is the number of hosts about to be added. For example, usage 8, delta 3 and limit 10
   * gives 11 > 10, so it throws; a total exactly equal to the limit passes.
   */
  public static void checkC6NodeLimit(CmfEntityManager cmfEM, int delta) {
    if(getAllC6Usage(cmfEM) + delta > LicenseData.getC6NodeLimit()) {
      throw new MessageException(I18n.t(getInsufficientLicenseMsg()));
    }
  }

  /* Get the c6 usage for a single cluster/DbCluster */
  private static int getC6Usage(DbCluster cluster, CmfEntityManager cmfEM) {
    // Don't track hosts in clusters running an older CDH Major Version
    if (cluster.getCdhVersion() == null ||
        cluster.getCdhVersion().lessThan(FIRST_ENFORCED_C6_RELEASE)) {
      // A missing CDH version counts as below the threshold.
      return 0;
    }

    // C6 usage counts every host in the cluster, whatever its roles, unlike the role-based product
    // counts.
    return cluster.getHosts().size();
  }

  /**
   * Computes the total number of unique DataNode, NameNode, ZooKeeper server, Hive Metastore,
   * HiveServer2 and WebHCat role hosts in the cluster.
   */
  private int getCoreUsage(DbCluster cluster, CmfEntityManager cmfEM) {
    // Collecting roles into a set before mapping them to hosts means a host with several counted
    // roles is counted once.
    Set<DbRole> roles = Sets.newHashSet();
    roles.addAll(cmfEM.findRolesInClusterByType(
        cluster,
        HdfsServiceHandler.RoleNames.DATANODE.toString()));
    roles.addAll(cmfEM.findRolesInClusterByType(
        cluster,
        HdfsServiceHandler.RoleNames.NAMENODE.toString()));
    roles.addAll(cmfEM.findRolesInClusterByType(
        cluster,
        ZooKeeperServiceHandler.RoleNames.SERVER.toString()));
    roles.addAll(cmfEM.findRolesInClusterByType(cluster, HiveServiceHandler.RoleNames.HIVEMETASTORE.toString()));
    roles.addAll(cmfEM.findRolesInClusterByType(cluster, HiveServiceHandler.RoleNames.HIVESERVER2.toString()));
    roles.addAll(cmfEM.findRolesInClusterByType(cluster, HiveServiceHandler.RoleNames.WEBHCAT.toString()));

    return getUniqueHostCount(roles);
  }

  /**
   * Computes the number of unique HBase Master, RegionServer, ZooKeeper server and NameNode
   * role hosts in the cluster.
   */
  private int getRTDUsage(DbCluster cluster, CmfEntityManager cmfEM) {
    // HBase usage is zero unless an HBASE service exists; if one does, ZooKeeper and NameNode
    // hosts are counted too.
    List<DbService> services =
        cmfEM.findServicesInClusterByType(cluster, "HBASE");
    if (services.isEmpty()) {
      return 0;
    }

    Set<DbRole> roles = Sets.newHashSet();
    roles.addAll(cmfEM.findRolesInClusterByType(
        cluster,
        HbaseServiceHandler.RoleNames.MASTER.toString()));
    roles.addAll(cmfEM.findRolesInClusterByType(
        cluster,
        HbaseServiceHandler.RoleNames.REGIONSERVER.toString()));
    roles.addAll(cmfEM.findRolesInClusterByType(
        cluster,
        ZooKeeperServiceHandler.RoleNames.SERVER.toString()));
    roles.addAll(cmfEM.findRolesInClusterByType(
        cluster,
        HdfsServiceHandler.RoleNames.NAMENODE.toString()));

    return getUniqueHostCount(roles);
  }

  /**
   * Computes the number of unique S, I, C and N role hosts in the cluster.
   */
  private int getRTQUsage(DbCluster cluster, CmfEntityManager cmfEM) {
    List<DbService> services =
        cmfEM.findServicesInClusterByType(cluster, "IMPALA");
    if (services.isEmpty()) {
      return 0;
    }

    Set<DbRole> roles = Sets.newHashSet();
    roles.addAll(cmfEM.findRolesInClusterByType(
        cluster,
        ImpalaServiceHandler.RoleNames.STATESTORE.toString()));
    roles.addAll(cmfEM.findRolesInClusterByType(
        cluster,
        ImpalaServiceHandler.RoleNames.IMPALAD.toString()));
    roles.addAll(cmfEM.findRolesInClusterByType(
        cluster,
        ImpalaServiceHandler.RoleNames.CATALOGSERVER.toString()));
    roles.addAll(cmfEM.findRolesInClusterByType(
        cluster,
        HdfsServiceHandler.RoleNames.NAMENODE.toString()));

    return getUniqueHostCount(roles);
  }

  /**
   * Computes the number of unique Solr server role hosts in the cluster.
   */
  private int getRTSUsage(DbCluster cluster, CmfEntityManager cmfEM) {
    List<DbService> services =
        cmfEM.findServicesInClusterByType(cluster, "SOLR");
    if (services.isEmpty()) {
      return 0;
    }

    Set<DbRole> roles = Sets.newHashSet();
    roles.addAll(cmfEM.findRolesInClusterByType(
        cluster,
        SolrServiceHandler.RoleNames.SOLR_SERVER.toString()));

    return getUniqueHostCount(roles);
  }

  /**
   * Computes the number of unique hosts running Spark roles in the given cluster.
   * @param cluster cluster
   *
   * @return the number of unique hosts running Spark roles in the given cluster
   */
  private int getSparkUsage(DbCluster cluster, CmfEntityManager cmfEM) {
    List<DbService> services =
            cmfEM.findServicesInClusterByType(cluster, "SPARK");
    // Either Spark service type enables the count. The role types queried are the same for both.
    services.addAll(cmfEM.findServicesInClusterByType(cluster, "SPARK_ON_YARN"));
    if (services.isEmpty()) {
      return 0;
    }

    Set<DbRole> roles = Sets.newHashSet();
    roles.addAll(cmfEM.findRolesInClusterByType(cluster, "SPARK_MASTER"));
    roles.addAll(cmfEM.findRolesInClusterByType(cluster, "SPARK_WORKER"));
    roles.addAll(cmfEM.findRolesInClusterByType(cluster, "SPARK_YARN_HISTORY_SERVER"));
    roles.addAll(cmfEM.findRolesInClusterByType(
            cluster,
            HdfsServiceHandler.RoleNames.NAMENODE.toString()));

    return getUniqueHostCount(roles);
  }

  /**
   * Computes the number of unique hosts running Accumulo roles in the given cluster.
   * @param cluster cluster
   *
   * @return the number of unique hosts running Accumulo roles in the given cluster
   */
  private int getAccumuloUsage(DbCluster cluster, CmfEntityManager cmfEM) {
    List<DbService> services =
            cmfEM.findServicesInClusterByType(cluster, "ACCUMULO16");
    if (services.isEmpty()) {
      return 0;
    }

    Set<DbRole> roles = Sets.newHashSet();
    roles.addAll(cmfEM.findRolesInClusterByType(cluster, "ACCUMULO16_MASTER"));
    roles.addAll(cmfEM.findRolesInClusterByType(cluster, "ACCUMULO16_TSERVER"));
    roles.addAll(cmfEM.findRolesInClusterByType(
            cluster,
            ZooKeeperServiceHandler.RoleNames.SERVER.toString()));
    roles.addAll(cmfEM.findRolesInClusterByType(
            cluster,
            HdfsServiceHandler.RoleNames.NAMENODE.toString()));

    return getUniqueHostCount(roles);
  }
  /**
   * Computes the number of billable hosts in the cluster if a Navigator role exists.
   */
  private int getNavigatorUsage(DbCluster cluster, CmfEntityManager cmfEM) {
    // Navigator roles are looked up across all MGMT services, not by cluster, so any Navigator
    // role enables counting for every cluster.
    List<DbRole> roles = cmfEM.findRolesByType(
        "MGMT",
        MgmtServiceHandler.RoleNames.NAVIGATOR.toString());
    if (roles.isEmpty()) {
      return 0;
    }

    return getBillableHostCount(cluster.getHosts());
  }

  /**
   * Computes the total number of hosts that have a role type other than any 'Gateway' types and MGMT
   * service types.
   * @param hosts
   *
   * @return the total number of hosts that have a role type other than any 'Gateway'
   *          types and MGMT service type
   */
  private int getBillableHostCount(Set<DbHost> hosts) {
    int count = 0;
    for (DbHost host : hosts) {
      // A host counts once as soon as any one of its roles falls outside the excluded types. A
      // host with only gateway, Flume agent or management roles, or with no roles, is not counted.
      for (DbRole role : host.getRoles()) {
        String roleType = role.getRoleType();
        if (!FlumeServiceHandler.RoleNames.AGENT.toString().equals(roleType) &&
                !HdfsServiceHandler.RoleNames.GATEWAY.toString().equals(roleType) &&
                !MapReduceServiceHandler.RoleNames.GATEWAY.toString().equals(roleType) &&
                !YarnServiceHandler.RoleNames.GATEWAY.toString().equals(roleType) &&
                !HiveServiceHandler.RoleNames.GATEWAY.toString().equals(roleType) &&
                !HbaseServiceHandler.RoleNames.GATEWAY.toString().equals(roleType) &&
                !SolrServiceHandler.RoleNames.GATEWAY.toString().equals(roleType) &&
                !DynamicServiceHandler.RoleNames.GATEWAY.toString().equals(roleType) &&
                !isManagementRole(roleType)) {
          count++;
          break;
        }
      }
    }
    return count;
  }

  /**
   * Returns true if roleType is one of the roles under MGMT service.
   * @param roleType
   * @return true is roleType is one of the roles under MGMT service. False otherwise.
   */
  private boolean isManagementRole(String roleType) {
    for(MgmtServiceHandler.RoleNames rn : MgmtServiceHandler.RoleNames.values()) {
      if (rn.toString().equals(roleType)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Computes the unique host count for the given collection of roles.
   */
  private int getUniqueHostCount(Set<DbRole> roles) {
    // Hosts are deduplicated with a set, relying on DbHost equality.
    Set<DbHost> hosts = Sets.newHashSet();
    for (DbRole role : roles) {
      hosts.add(role.getHost());
    }
    return hosts.size();
  }

  /**
   * @return The name of this cluster.
   */
  public String getName() {
    return name;
  }

  /** Get the usage for the product type. */
  public int getUsage(Product product) {
    // Products with no entry report zero instead of failing on unboxing null.
    if (productToUsage.get(product) != null) {
      return productToUsage.get(product);
    }
    return 0;
  }
}
