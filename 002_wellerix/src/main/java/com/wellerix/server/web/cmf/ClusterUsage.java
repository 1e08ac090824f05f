/*
 * Computes six per-product usage counts for one cluster in the constructor and keeps them in a map
 * for getUsage. Each count is a number of distinct hosts. CORE, RTD, RTQ and RTS count hosts that
 * carry listed role types, and RTD, RTQ and RTS first require a service of a given type to exist.
 * BDR and NAVIGATOR count billable hosts across the whole cluster once their condition holds. The
 * ReplicationManagerDao is used only by the BDR check. The constructor performs every query, so
 * getUsage does no database work.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.ReplicationManagerDao;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiReplicationScheduleList;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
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
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class to determine product usage within a single Cluster.
 */
public class ClusterUsage {

  ////////////////////////////////////////////////////////////
  // static

  /**
   * Products that track usage (corresponding to Licensing products).
   */
  public static enum Product {
    /**
     * Each constant pairs a display label with a message key for help text.
     */
    CORE("Enterprise Core", "message.productHelp.core"),
    BDR("Enterprise BDR", "message.productHelp.bdr"),
    RTD("Enterprise RTD", "message.productHelp.rtd"),
    RTQ("Enterprise RTQ", "message.productHelp.rtq"),
    RTS("Enterprise RTS", "message.productHelp.rts"),
    NAVIGATOR("Navigator", "message.productHelp.navigator");

    private final String display;
    private final String helpKey;

    Product(String display, String helpKey) {
      this.display = display;
      this.helpKey = helpKey;
    }

    public String getHelpKey() {
      return this.helpKey;
    }

    /**
     * Printing a Product yields its display label, not the constant name; use name() for the
     * latter.
     */
    @Override
    public String toString() {
      return this.display;
    }
  }

  ////////////////////////////////////////////////////////////
  // non-static

  private final Map<Product, Integer> productToUsage = Maps.newHashMap();
  private final String name;
  /**
   * Must be assigned before the usage methods run, because the constructor calls getBDRUsage,
   * which uses it.
   */
  private ReplicationManagerDao rmd;

  public ClusterUsage(DbCluster cluster, CmfEntityManager cmfEM, ReplicationManagerDao rmd) {
    this.rmd = rmd;

    name = cluster.getName();

    // All six entries are filled here, so getUsage finds a value for every Product.
    productToUsage.put(Product.CORE, getCoreUsage(cluster, cmfEM));
    productToUsage.put(Product.BDR, getBDRUsage(cluster, cmfEM));
    productToUsage.put(Product.RTD, getRTDUsage(cluster, cmfEM));
    productToUsage.put(Product.RTQ, getRTQUsage(cluster, cmfEM));
    productToUsage.put(Product.RTS, getRTSUsage(cluster, cmfEM));
    productToUsage.put(Product.NAVIGATOR, getNavigatorUsage(cluster, cmfEM));
  }

  public ClusterUsage(DbCluster cluster, CmfEntityManager cmfEM) {
    // Falls back to a replication DAO from the shared factory singleton.
    this(cluster, cmfEM, ScmDAOFactory.getSingleton().newReplicationManager());
  }

  ////////////////////////////////////////////////////////////
  // Methods

  private int getCoreUsage(DbCluster cluster, CmfEntityManager cmfEM) {
    // Roles go into a set and their hosts are deduplicated afterwards; for example, a host running
    // both a DataNode and a ZooKeeper server counts as 1.
    Set<DbRole> roles = Sets.newHashSet();
    roles.addAll(cmfEM.findRolesInClusterByType(cluster, HdfsServiceHandler.RoleNames.DATANODE.toString()));
    roles.addAll(cmfEM.findRolesInClusterByType(cluster, HdfsServiceHandler.RoleNames.NAMENODE.toString()));
    roles.addAll(cmfEM.findRolesInClusterByType(cluster, ZooKeeperServiceHandler.RoleNames.SERVER.toString()));
    roles.addAll(cmfEM.findRolesInClusterByType(cluster, HiveServiceHandler.RoleNames.HIVEMETASTORE.toString()));
    roles.addAll(cmfEM.findRolesInClusterByType(cluster, HiveServiceHandler.RoleNames.HIVESERVER2.toString()));
    roles.addAll(cmfEM.findRolesInClusterByType(cluster, HiveServiceHandler.RoleNames.WEBHCAT.toString()));
    return getUniqueHostCount(roles);
  }

  /**
   * For BDR, Replication Schedules must exist for either HDFS or Hive services.
   */
  private int getBDRUsage(DbCluster cluster, CmfEntityManager cmfEM) {
    Set<DbService> services = Sets.newHashSet();
    services.addAll(cmfEM.findServicesInClusterByType(cluster, "HDFS"));
    services.addAll(cmfEM.findServicesInClusterByType(cluster, "HIVE"));

    // Stops at the first HDFS or HIVE service that has any replication schedule; with none, the
    // result is 0.
    for (DbService service : services) {
      ApiReplicationScheduleList arsl = rmd.getAllSchedules(cluster.getName(),
          service.getName(), DataView.FULL);
      if (arsl.size() > 0) {
        // The count covers billable hosts in the whole cluster, not just the hosts of the service
        // that has schedules.
        return getBillableHostCount(cluster.getHosts());
      }
    }
    return 0;
  }

  /**
   * To use RTD, HBASE must be installed.
   */
  private int getRTDUsage(DbCluster cluster, CmfEntityManager cmfEM) {
    List<DbService> services = cmfEM.findServicesInClusterByType(cluster, "HBASE");
    // With no HBASE service, the result is 0 and no role queries run. Otherwise the role lookups
    // are by type across the cluster, so ZooKeeper and NameNode hosts count as well.
    if (services.isEmpty()) {
      return 0;
    }
    Set<DbRole> roles = Sets.newHashSet();
    roles.addAll(cmfEM.findRolesInClusterByType(cluster, HbaseServiceHandler.RoleNames.MASTER.toString()));
    roles.addAll(cmfEM.findRolesInClusterByType(cluster, HbaseServiceHandler.RoleNames.REGIONSERVER.toString()));
    roles.addAll(cmfEM.findRolesInClusterByType(cluster, ZooKeeperServiceHandler.RoleNames.SERVER.toString()));
    roles.addAll(cmfEM.findRolesInClusterByType(cluster, HdfsServiceHandler.RoleNames.NAMENODE.toString()));
    return getUniqueHostCount(roles);
  }

  /**
   * To use RTQ, Impala must be installed.
   */
  private int getRTQUsage(DbCluster cluster, CmfEntityManager cmfEM) {
    List<DbService> services = cmfEM.findServicesInClusterByType(cluster, "IMPALA");
    if (services.isEmpty()) {
      return 0;
    }
    Set<DbRole> roles = Sets.newHashSet();
    roles.addAll(cmfEM.findRolesInClusterByType(cluster, ImpalaServiceHandler.RoleNames.STATESTORE.toString()));
    roles.addAll(cmfEM.findRolesInClusterByType(cluster, ImpalaServiceHandler.RoleNames.IMPALAD.toString()));

    // The catalog server role may not exist, so the lookup can come back empty or null.
    List<DbRole> catalogServer = cmfEM.findRolesInClusterByType(cluster, ImpalaServiceHandler.RoleNames.CATALOGSERVER.toString());
    // Only this lookup is null-checked; the other results go straight into addAll.
    if (catalogServer != null) {
      roles.addAll(catalogServer);
    }

    roles.addAll(cmfEM.findRolesInClusterByType(cluster, HdfsServiceHandler.RoleNames.NAMENODE.toString()));
    return getUniqueHostCount(roles);
  }

  /**
   * To use RTS, Solr must be installed.
   */
  private int getRTSUsage(DbCluster cluster, CmfEntityManager cmfEM) {
    List<DbService> services = cmfEM.findServicesInClusterByType(cluster, "SOLR");
    if (services.isEmpty()) {
      return 0;
    }
    Set<DbRole> roles = Sets.newHashSet();
    roles.addAll(cmfEM.findRolesInClusterByType(cluster, SolrServiceHandler.RoleNames.SOLR_SERVER.toString()));
    return getUniqueHostCount(roles);
  }

  /**
   * Navigator is in use if a Navigator management role exists.
   */
  private int getNavigatorUsage(DbCluster cluster, CmfEntityManager cmfEM) {
    // This lookup takes no cluster argument, so a Navigator role anywhere makes every cluster
    // report its billable host count.
    List<DbRole> roles = cmfEM.findRolesByType(
        "MGMT", MgmtServiceHandler.RoleNames.NAVIGATOR.toString());
    if (roles.isEmpty()) {
      return 0;
    }

    return getBillableHostCount(cluster.getHosts());
  }

  /**
   * Get count of billable hosts (comprising all hosts, excluding hosts with only Gateway,
   * Flume Agent or management roles).
   */
  private int getBillableHostCount(Set<DbHost> hosts) {
    // A host counts once, when it has at least one role outside the excluded set, and the break
    // prevents double counting. A host with an HDFS gateway and a DataNode gives 1; one with only
    // a Flume agent and a gateway gives 0; one with no roles gives 0.
    int count = 0;

    for (DbHost host : hosts) {
      for (DbRole role : host.getRoles()) {
        String roleType = role.getRoleType();
        if (!(FlumeServiceHandler.RoleNames.AGENT.toString().equals(roleType) ||
            HdfsServiceHandler.RoleNames.GATEWAY.toString().equals(roleType) ||
            MapReduceServiceHandler.RoleNames.GATEWAY.toString().equals(roleType) ||
            YarnServiceHandler.RoleNames.GATEWAY.toString().equals(roleType) ||
            HiveServiceHandler.RoleNames.GATEWAY.toString().equals(roleType) ||
            HbaseServiceHandler.RoleNames.GATEWAY.toString().equals(roleType) ||
            isManagementRole(roleType))) {
          count++;
          break;
        }
      }
    }

    return count;
  }

  /**
   * Determine if a role type corresponds to a management role.
   */
  private boolean isManagementRole(String roleType) {
    // Checks the name of every management role type, so roles added to that enum are excluded
    // automatically.
    for (MgmtServiceHandler.RoleNames rn : MgmtServiceHandler.RoleNames.values()) {
      if (rn.toString().equals(roleType)) {
        return true;
      }
    }
    return false;
  }

  private int getUniqueHostCount(Set<DbRole> roles) {
    // Distinct hosts are decided by DbHost equality, so two roles on the same host add 1.
    Set<DbHost> hosts = Sets.newHashSet();
    for (DbRole role : roles) {
      hosts.add(role.getHost());
    }
    return hosts.size();
  }

  public String getName() {
    return name;
  }

  public int getUsage(Product product) {
    // Returns 0 for a key with no entry, such as a null product.
    if (productToUsage.get(product) != null) {
      return productToUsage.get(product);
    }
    return 0;
  }
}
