package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.Humanize;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configures the optimal Heap Size based on the Role RAM capacity.
 */
public class HeapSizeAllocator {

  private DbHost host; // Host for which we configure heap size
  private DbService hdfsService; // Represents HDFS Service

  // Helper class which represents each Role type and its RAM capacity
  static class HeapType {
    private DbRole role; // role
    private NumericParamSpec paramSpec; // config
    private long minimumRam; // minimum RAM capacity
    private long idealRam; // ideal RAM capacity (where more is of no use)

    /**
     * The ideal RAM defaults to the config's default value, so a role built this way never asks
     * for more than its default heap.
     */
    public HeapType(DbRole role, NumericParamSpec nps) {
      this(role, nps, nps.getDefaultValue());
    }

    public HeapType(DbRole role, NumericParamSpec nps, long idealRam) {
      this.role = role;
      this.paramSpec = nps;
      this.idealRam = idealRam;
      this.minimumRam = nps.getMin();
    }

    @VisibleForTesting
    DbRole getRole() {
      return role;
    }

    @VisibleForTesting
    NumericParamSpec getParamSpec() {
      return paramSpec;
    }

    @VisibleForTesting
    long getMinimumRam() {
      return minimumRam;
    }

    @VisibleForTesting
    long getIdealRam() {
      return idealRam;
    }

    @VisibleForTesting
    long getVariableRam() {
      return idealRam - minimumRam;
    }

    @VisibleForTesting
    long getHeapSize(double optimalAvailableRamRatio) {
      // Heap is the minimum plus the given share of the variable range. Example: min 256 MB, ideal
      // 1024 MB, ratio 0.5 gives 256 + 384 = 640 MB; ratio 0 gives the minimum, 1.0 the ideal.
      long heapSize = minimumRam + (long) (getVariableRam() * optimalAvailableRamRatio);
      return heapSize;
    }
  }

  private List<HeapType> heapTypesList; // HeapType for each Role on the host
  private double optimalAvailableRamRatio; // % of variable/excess RAM available on that host for Role
  // where 1.0 indicates variable RAM is fully available for every Role on that node.

  private static final Logger LOG = LoggerFactory.getLogger(HeapSizeAllocator.class);

  public HeapSizeAllocator(DbHost host, DbService hdfsService) {
    this.heapTypesList = Lists.newLinkedList();
    // -1 marks the ratio as not yet computed; it stays -1 when the host has no heartbeat, and
    // configureOptimalHeapSize then fails its state check.
    this.optimalAvailableRamRatio = -1;
    Preconditions.checkArgument(host != null);
    Preconditions.checkArgument(hdfsService != null);
    this.host = host;
    this.hdfsService = hdfsService;
    createHeapTypesForAllRolesOnHost();
  }

  @VisibleForTesting
  List<HeapType> getListOfHeapTypes() {
    return heapTypesList;
  }

  @VisibleForTesting
  double getOptimalAvailableRamRatio() {
    return optimalAvailableRamRatio;
  }

  /**
   * Returns the given amount of RAM divided by 1.3, the share of it that may be used for heaps.
   */
  @VisibleForTesting
  static long getRealRam(long heapSize) {
    // Only about 77% of physical RAM is counted as usable for heaps. Example: 13 GB of host RAM
    // gives 10 GB of real RAM.
    return (long) (heapSize / 1.3);
  }

  /**
   * Create a HeapType for each of the roles running on the current host. If the role is running a heap type,
   * add it to the list of heapTypes and compute the total minimum and variable RAM.
   */
  private void createHeapTypesForAllRolesOnHost() {
    DbHostHeartbeat hb = host.getHeartbeat();
    // Without a heartbeat the host RAM is unknown, so no heap types are built and the ratio is
    // left at -1.
    if (hb == null) {
      return;
    }

    // The RAM capacity is taken from the heartbeat.
    long hostRam = hb.getHostStats().physical_memory_total;

    Set<DbRole> rolesOnHost = host.getRoles();
    long totalMinimumRam = 0;
    long totalVariableRam = 0;

    for (DbRole role : rolesOnHost) {
      String roleType = role.getRoleType();
      HeapType ht = null;

      if (roleType.equals(HdfsServiceHandler.RoleNames.NAMENODE.name())) {
        ht = new HeapType(role, HdfsParams.NAMENODE_HEAPSIZE, ClusterUtils.computeRecommendedNNHeapSize(hdfsService));
      } else if (roleType.equals(HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name())) {
        // The secondary NN uses the same recommended heap size as the primary.
        ht =
            new HeapType(role, HdfsParams.SECONDARY_NAMENODE_HEAPSIZE, ClusterUtils
                .computeRecommendedNNHeapSize(hdfsService));
      } else if (roleType.equals(HdfsServiceHandler.RoleNames.BALANCER.name())) {
        ht = new HeapType(role, HdfsParams.BALANCER_JAVA_HEAPSIZE);
      } else if (roleType.equals(MapReduceServiceHandler.RoleNames.JOBTRACKER.name())) {
        // Account for the task children of each TaskTracker of the same service on this host.
        for (DbRole ttRole : rolesOnHost) {
          String ttRoleType = ttRole.getRoleType();
          // Only TaskTrackers of the same MapReduce service as this JobTracker count; roles of
          // another service are skipped.
          if (ttRoleType.equals(MapReduceServiceHandler.RoleNames.TASKTRACKER.name())
              && ttRole.getService() == role.getService()) {

            // Task children share one heap config, so their minimum and ideal RAM scale with the
            // number of children of the TaskTracker.
            long minimumRam =
                ClusterUtils.getMRTaskChildren(ttRole)
                    * MapReduceParams.MAPRED_CHILD_JAVA_OPTS_MAX_HEAP.getMin();
            long idealRam =
                ClusterUtils.getMRTaskChildren(ttRole)
                    * MapReduceParams.MAPRED_CHILD_JAVA_OPTS_MAX_HEAP.getDefaultValue();
            totalMinimumRam += minimumRam;
            totalVariableRam += idealRam - minimumRam;
            // Add one task child heap entry per TaskTracker.
            heapTypesList.add(new HeapType(ttRole, MapReduceParams.MAPRED_CHILD_JAVA_OPTS_MAX_HEAP));
          }
        }
        ht =
            new HeapType(role, MapReduceParams.JOBTRACKER_JAVA_HEAPSIZE, ClusterUtils
                .computeRecommendedNNHeapSize(hdfsService));
      } else if (roleType.equals(HbaseServiceHandler.RoleNames.MASTER.name())) {
        ht = new HeapType(role, HbaseParams.HBASE_MASTER_JAVA_HEAPSIZE);
      } else if (roleType.equals(HbaseServiceHandler.RoleNames.REGIONSERVER.name())) {
        ht = new HeapType(role, HbaseParams.HBASE_REGIONSERVER_JAVA_HEAPSIZE);
      } else if (roleType.equals(ZooKeeperServiceHandler.RoleNames.SERVER.name())) {
        ht = new HeapType(role, ZooKeeperParams.SERVER_JAVA_HEAPSIZE);
      } else if (roleType.equals(HdfsServiceHandler.RoleNames.DATANODE.name())) {
        ht = new HeapType(role, HdfsParams.DATANODE_JAVA_HEAPSIZE);
      } else if (roleType.equals(MapReduceServiceHandler.RoleNames.TASKTRACKER.name())) {
        ht = new HeapType(role, MapReduceParams.TASK_TRACKER_JAVA_HEAPSIZE);
      } else if (roleType.equals(HueServiceHandler.RoleNames.HUE_SERVER.name())) {
        // The Hue server is assumed to take a fixed 200 MB.
        totalMinimumRam += (200l << 20);
        // Fixed-size roles add only to the minimum total and get no heap entry, so their size is
        // never reconfigured.
        continue;
      } else if (roleType.equals(HueServiceHandler.RoleNames.BEESWAX_SERVER.name())) {
        ht = new HeapType(role, HueParams.BEESWAX_SERVER_HEAPSIZE);
      } else if (roleType.equals(HueServiceHandler.RoleNames.JOBSUBD.name())) {
        // Jobsubd is assumed to take a fixed 256 MB.
        totalMinimumRam += (256l << 20);
        continue;
      } else {
        // Unknown role types are only logged.
        LOG.debug("Unknown role type encountered while configuring heap size:" + roleType);
        continue;
      }
      // Every branch that reaches here has set ht; any branch that does not must continue first.
      Preconditions.checkState(ht != null);
      heapTypesList.add(ht);
      totalMinimumRam += ht.getMinimumRam();
      totalVariableRam += ht.getVariableRam();
    }
    // Runs even when the host has no roles, in which case both totals are 0 and the ratio becomes
    // 1.0.
    setOptimalAvailableRamRatio(hostRam, totalMinimumRam, totalVariableRam);
  }

  /**
   * Computes the optimal RAM ratio depending on the RAM requirements for this host.
   * If total variable RAM exceeds the RAM available we calculate a ratio so that optimal Heap Size
   * can be computed. If even the total minimum RAM does not fit, the ratio is 0.
   */
  private void setOptimalAvailableRamRatio(long hostRam, long totalMinimumRam, long totalVariableRam) {
    optimalAvailableRamRatio = 1.0;
    long realHostRam = getRealRam(hostRam);

    // Compares against the reduced real RAM; the message scales the minimum back up by 1.3 to
    // report the physical RAM needed.
    if (totalMinimumRam > realHostRam) {
      // Machine does not have enough RAM to accommodate this host.
      String insufficientRamMessage =
          "Machine " + host.getName() + " has only " + Humanize.humanizeBytes(hostRam)
              + " of RAM. This is insufficient"
              + " to host all the services that you've asked for. Please select fewer services"
              + " or use a machine with at least " + String.format("%.3g", totalMinimumRam * 1.3 / 1024d / 1024 / 1024)
              + " GB of RAM.";
      LOG.warn(insufficientRamMessage);
      // setting optimalAvailableRamRatio to 0
      optimalAvailableRamRatio = 0;
      return;
    } else {
      long hostRamAvailable = realHostRam - totalMinimumRam;
      if (totalVariableRam > hostRamAvailable) {
        // we need to know what % of extra RAM beyond miniumum that we can allocate to each Role.
        optimalAvailableRamRatio = hostRamAvailable / (double) totalVariableRam;
      }
    }

  }

  /**
   * Go through each of the roleTypes on this host and update them with the optimal Heap Size where required.
   */
  void configureOptimalHeapSize(CmfEntityManager cmfEM, OperationsManager opsManager) {
    // The ratio is only set by the constructor; -1 means no heartbeat was available.
    Preconditions.checkState(optimalAvailableRamRatio != -1, "optimalAvailableRamRatio is not yet set.");
    for (HeapType ht : heapTypesList) {
      long heapSize = ht.getHeapSize(optimalAvailableRamRatio);
      // Only set if not default
      if (heapSize == ht.getParamSpec().getDefaultValue()) {
        continue;
      }
      opsManager.setConfig(cmfEM, ht.getParamSpec().getTemplateName(), String.valueOf(heapSize), ht.getRole()
          .getService().getName(), ht.getRole().getRoleType(), true);
    }
  }

}
