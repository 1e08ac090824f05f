/*
 * Checks the memory settings of each role against a minimum that depends on the service, the role
 * and how much RAM the host has. The static blocks build validatorMap through the addValidation
 * overloads. Each entry holds either a fixed byte count or the dynamic sentinel plus a calculator.
 * getMinConsumption picks a cluster tier from the host's physical RAM and returns the stored
 * figure. For a sentinel entry it instead returns the attached calculator's result.
 * performValidation walks every host and role, compares each registered, version-supported
 * parameter's consumption with that minimum, and prints each shortfall to standard error.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.sentry.SentryParams;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

/**
 * The state is static and filled once at class load; the public methods only read it.
 */
public class MemoryHeapSizeRulesHelper {

  /**
   * Tiers are chosen by determineClusterType from total physical RAM: under 10 GiB is
   * TRAINING_CLUSTER, under 20 GiB is SYSTEST_CLUSTER, anything larger is REAL_CLUSTER.
   */
  public enum ClusterType {
    TRAINING_CLUSTER, SYSTEST_CLUSTER, REAL_CLUSTER
  };

  /**
   * These are the roles treated as heavy memory users on a host. BaseMinConsumptionCalculator
   * counts them to split host RAM, and its checkState requires the role being measured to be one
   * of them.
   */
  private static Set<String> MEMORY_INTENSIVE_ROLES;

  static {
    // "SPARK_WORKER" is a literal because the Spark registrations below use the same literal role
    // type; both spellings must match for the calculator's membership check to pass.
    MEMORY_INTENSIVE_ROLES = ImmutableSet.of(
    ImpalaServiceHandler.RoleNames.IMPALAD.name(),
    YarnServiceHandler.RoleNames.NODEMANAGER.name(),
    HbaseServiceHandler.RoleNames.REGIONSERVER.name(),
    SolrServiceHandler.RoleNames.SOLR_SERVER.name(),
    MapReduceServiceHandler.RoleNames.TASKTRACKER.name(),
    "SPARK_WORKER");
  }

  /**
   * Default dynamic minimum: usable host RAM split into equal parts, one per memory-intensive role
   * on the host plus one, then scaled by the parameter's auto-config share for the service
   * version. Example: 48 GiB usable with 2 such roles gives 48 / 3 = 16 GiB; a share of 50 makes
   * it 8 GiB.
   */
  private static class BaseMinConsumptionCalculator {
    public long getMinValue(DbRole role, MemoryParamSpec mps) {
      // Throws IllegalStateException for any other role type, so a sentinel entry may only be
      // registered for a role type in MEMORY_INTENSIVE_ROLES.
      Preconditions.checkState(MEMORY_INTENSIVE_ROLES.contains(role.getRoleType()));
      DbHost host = role.getHost();
      Long ramSize = ComputationFunctions.convertHostRamToUsableRam(host.getTotalPhysMemBytes());
      int numMemIntensiveRoles = 0;
      // Every role on the same host is counted, whatever its service.
      for (DbRole hostRole : host.getRoles()) {
        if (MEMORY_INTENSIVE_ROLES.contains(hostRole.getRoleType())) {
          numMemIntensiveRoles++;
        }
      }
      // The extra one keeps the divisor at least one, so a host that reports no memory-intensive
      // roles still divides without error.
      long minMemory = ramSize / (numMemIntensiveRoles + 1);
      Integer autoConfigShare = mps.getAutoConfigShare(role.getService().getServiceVersion());
      if (autoConfigShare != null) {
        // autoConfigShare is a percentage
        minMemory = minMemory * autoConfigShare / 100;
      }
      return minMemory;
    }
  }

  /**
   * Minimum for the two TaskTracker slot-count parameters, based on host cores rather than RAM.
   * The slot count is derived from the core count, the smaller of half the slots and 1 is taken as
   * GiB of heap, and that heap is converted to RAM. Example: 8 slots gives min(4, 1) = 1, so 1 GiB
   * of heap; 1 slot gives min(0, 1) = 0, so zero heap.
   */
  private static class MrMinConsumptionCalculator extends BaseMinConsumptionCalculator {
    @Override
    public long getMinValue(DbRole role, MemoryParamSpec mps) {
      Preconditions.checkState(MEMORY_INTENSIVE_ROLES.contains(role.getRoleType()));
      DbHost host = role.getHost();

      Long numCores = null;
      // The spec is matched with equals against the two slot-count constants. numCores stays null
      // for any other spec, so this calculator is registered only for those two parameters (the
      // REAL_CLUSTER entries below).
      if (MapReduceParams.MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM.equals(mps)) {
        numCores = ComputationFunctions.calculateMapSlots(host.getNumCores());
      } else if (MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM.equals(mps)) {
        numCores = ComputationFunctions.calculateReduceSlots(host.getNumCores());
      }
      // Integer division, so odd slot counts round down before the comparison with 1.
      long expectedMinCores = Math.min(numCores / 2, 1L);
      long minMemory = expectedMinCores * 1024L * 1024 * 1024;
      return ComputationFunctions.convertJavaHeapToRam(minMemory);
    }
  }

  /**
   * RegionServer heap minimum: the default RAM-share result, capped at the RAM needed for a 31 GiB
   * heap, so very large hosts do not demand a larger heap than that.
   */
  private static class HbaseRegionServerMinConsumptionCalculator extends BaseMinConsumptionCalculator {
    @Override
    public long getMinValue(DbRole role, MemoryParamSpec mps) {
      // Accepts only the RegionServer heap spec; any other spec throws IllegalStateException.
      Preconditions.checkState(HbaseParams.HBASE_REGIONSERVER_JAVA_HEAPSIZE.equals(mps));
      // A fresh base instance gives the same result as calling the superclass method, because the
      // base calculator holds no state.
      long minMemory = new BaseMinConsumptionCalculator().getMinValue(role, mps);
      return Math.min(ComputationFunctions.convertJavaHeapToRam(31L * 1024 * 1024 * 1024), minMemory);
    }
  }

  /**
   * One table cell: the fixed minimum, or the sentinel, together with the calculator to run when
   * it is the sentinel. The calculator is null for fixed entries registered through the
   * five-argument overload.
   */
  public static class ExpectedMinValueInfo {
    long minValue;
    BaseMinConsumptionCalculator minValueCalculator;
    
    ExpectedMinValueInfo(long minValue, BaseMinConsumptionCalculator minValueCalculator) {
      this.minValue = minValue;
      this.minValueCalculator = minValueCalculator;
    }

    public long getMinValue() {
      return minValue;
    }

    public BaseMinConsumptionCalculator getMinValueCalculator() {
      return minValueCalculator;
    }
    
  }

  //Special value to indicate, dynamic calculation is required.
  private static final Long MEMORY_INTENSIVE_DYNAMIC_MIN = -1L;

  // Maps [serviceType, roletype] -> paramSpecTemplate name -> cluster type -> minValue.

  private static Map<ConfigLocator, Map<String, Map<ClusterType, ExpectedMinValueInfo>>> validatorMap = null;

  static {
    // This block runs after MEMORY_INTENSIVE_DYNAMIC_MIN is assigned because it comes later in the
    // source. A boxed Long is not a compile-time constant, so if this block moved above that
    // field, addValidation would see null instead of the sentinel.
    validatorMap = Maps.newHashMap();

    // Heap figures are stored after convertJavaHeapToRam, while a few limits further down (Impala
    // memory limit, YARN container memory, Spark executor total) are stored as raw byte counts.
    // Registering the same service, role, template and tier twice overwrites the earlier value.
    addValidation("HDFS",
            HdfsServiceHandler.RoleNames.DATANODE.name(),
            HdfsParams.DATANODE_JAVA_HEAPSIZE.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(256L * 1024 * 1024),
            ClusterType.TRAINING_CLUSTER);

    // Listing several tiers stores one entry per tier, all with the same value and calculator.
    addValidation("HDFS",
            HdfsServiceHandler.RoleNames.DATANODE.name(),
            HdfsParams.DATANODE_JAVA_HEAPSIZE.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(1024L * 1024 * 1024),
            ClusterType.SYSTEST_CLUSTER, ClusterType.REAL_CLUSTER);

    addValidation("HDFS",
            HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(),
            HdfsParams.SECONDARY_NAMENODE_HEAPSIZE.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(256L * 1024 * 1024),
            ClusterType.TRAINING_CLUSTER);

    addValidation("HDFS",
            HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(),
            HdfsParams.SECONDARY_NAMENODE_HEAPSIZE.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(800L * 1024 * 1024),
            ClusterType.SYSTEST_CLUSTER);

    addValidation("HDFS",
            HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(),
            HdfsParams.SECONDARY_NAMENODE_HEAPSIZE.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(4L * 1024 * 1024 * 1024),
            ClusterType.REAL_CLUSTER);

    addValidation("HDFS",
            HdfsServiceHandler.RoleNames.NAMENODE.name(),
            HdfsParams.NAMENODE_HEAPSIZE.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(256L * 1024 * 1024),
            ClusterType.TRAINING_CLUSTER);

    addValidation("HDFS",
            HdfsServiceHandler.RoleNames.NAMENODE.name(),
            HdfsParams.NAMENODE_HEAPSIZE.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(800L * 1024 * 1024),
            ClusterType.SYSTEST_CLUSTER);

    addValidation("HDFS",
            HdfsServiceHandler.RoleNames.NAMENODE.name(),
            HdfsParams.NAMENODE_HEAPSIZE.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(4L * 1024 * 1024 * 1024),
            ClusterType.REAL_CLUSTER);

    // The same HiveServer2 thresholds are registered under four service type strings, so roles of
    // any of these services find the table.
    for (String sh : Lists.newArrayList("HIVE", "HIVE_EXEC", "HIVE_ON_TEZ", "HIVE_LLAP")) {
      addValidation(sh,
              HiveServiceHandler.RoleNames.HIVESERVER2.name(),
              HiveParams.HS2_JAVA_HEAPSIZE.getTemplateName(),
              ComputationFunctions.convertJavaHeapToRam(256L * 1024 * 1024),
              ClusterType.TRAINING_CLUSTER);

      addValidation(sh,
              HiveServiceHandler.RoleNames.HIVESERVER2.name(),
              HiveParams.HS2_JAVA_HEAPSIZE.getTemplateName(),
              ComputationFunctions.convertJavaHeapToRam(800L * 1024 * 1024),
              ClusterType.SYSTEST_CLUSTER);

      addValidation(sh,
              HiveServiceHandler.RoleNames.HIVESERVER2.name(),
              HiveParams.HS2_JAVA_HEAPSIZE.getTemplateName(),
              ComputationFunctions.convertJavaHeapToRam(1L * 1024 * 1024 * 1024),
              ClusterType.REAL_CLUSTER);
    }

    // One fixed 1 GiB-heap minimum applies to all three tiers.
    addValidation("SENTRY",
            SentryServiceHandler.RoleNames.SENTRY_SERVER.name(),
            SentryParams.SENTRY_SERVER_JAVA_HEAPSIZE.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(1L * 1024 * 1024 * 1024),
            ClusterType.TRAINING_CLUSTER, ClusterType.SYSTEST_CLUSTER, ClusterType.REAL_CLUSTER);

    addValidation("ZOOKEEPER",
            ZooKeeperServiceHandler.RoleNames.SERVER.name(),
            ZooKeeperParams.SERVER_JAVA_HEAPSIZE.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(256L * 1024 * 1024),
            ClusterType.TRAINING_CLUSTER);

    addValidation("ZOOKEEPER",
            ZooKeeperServiceHandler.RoleNames.SERVER.name(),
            ZooKeeperParams.SERVER_JAVA_HEAPSIZE.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(800L * 1024 * 1024),
            ClusterType.SYSTEST_CLUSTER);

    addValidation("ZOOKEEPER",
            ZooKeeperServiceHandler.RoleNames.SERVER.name(),
            ZooKeeperParams.SERVER_JAVA_HEAPSIZE.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(1L * 1024 * 1024 * 1024),
            ClusterType.REAL_CLUSTER);

    // The Impala memory limit is stored as plain bytes, not as converted heap.
    addValidation("IMPALA",
            ImpalaServiceHandler.RoleNames.IMPALAD.name(),
            ImpalaParams.IMPALAD_MEMORY_LIMIT.getTemplateName(),
            256L * 1024 * 1024,
            ClusterType.TRAINING_CLUSTER);

    addValidation("IMPALA",
            ImpalaServiceHandler.RoleNames.IMPALAD.name(),
            ImpalaParams.IMPALAD_MEMORY_LIMIT.getTemplateName(),
            1L * 1024 * 1024 * 1024,
            ClusterType.SYSTEST_CLUSTER);

    // The sentinel makes the five-argument overload attach a default BaseMinConsumptionCalculator;
    // IMPALAD is in MEMORY_INTENSIVE_ROLES, so its checkState passes.
    addValidation("IMPALA",
            ImpalaServiceHandler.RoleNames.IMPALAD.name(),
            ImpalaParams.IMPALAD_MEMORY_LIMIT.getTemplateName(),
            MEMORY_INTENSIVE_DYNAMIC_MIN,
            ClusterType.REAL_CLUSTER);

    addValidation("IMPALA",
            ImpalaServiceHandler.RoleNames.IMPALAD.name(),
            ImpalaParams.IMPALAD_EMBEDDED_JAVA_HEAPSIZE.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(256L * 1024 * 1024),
            ClusterType.TRAINING_CLUSTER);

    addValidation("IMPALA",
            ImpalaServiceHandler.RoleNames.IMPALAD.name(),
            ImpalaParams.IMPALAD_EMBEDDED_JAVA_HEAPSIZE.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(800L * 1024 * 1024),
            ClusterType.SYSTEST_CLUSTER);

    addValidation("IMPALA",
            ImpalaServiceHandler.RoleNames.IMPALAD.name(),
            ImpalaParams.IMPALAD_EMBEDDED_JAVA_HEAPSIZE.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(4L * 1024 * 1024 * 1024),
            ClusterType.REAL_CLUSTER);

    // Sentinel entry for the real tier only; the training and systest tiers below use a fixed 1
    // GiB.
    addValidation("YARN",
            YarnServiceHandler.RoleNames.NODEMANAGER.name(),
            YarnParams.NM_CONTAINER_MEMORY.getTemplateName(),
            MEMORY_INTENSIVE_DYNAMIC_MIN,
            ClusterType.REAL_CLUSTER);

    addValidation("YARN",
            YarnServiceHandler.RoleNames.NODEMANAGER.name(),
            YarnParams.NM_CONTAINER_MEMORY.getTemplateName(),
            1L * 1024 * 1024 * 1024,
            ClusterType.TRAINING_CLUSTER);

    addValidation("YARN",
            YarnServiceHandler.RoleNames.NODEMANAGER.name(),
            YarnParams.NM_CONTAINER_MEMORY.getTemplateName(),
            1L * 1024 * 1024 * 1024,
            ClusterType.SYSTEST_CLUSTER);

    addValidation("HBASE",
            HbaseServiceHandler.RoleNames.REGIONSERVER.name(),
            HbaseParams.HBASE_REGIONSERVER_JAVA_HEAPSIZE.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(256L * 1024 * 1024),
            ClusterType.TRAINING_CLUSTER);

    addValidation("HBASE",
            HbaseServiceHandler.RoleNames.REGIONSERVER.name(),
            HbaseParams.HBASE_REGIONSERVER_JAVA_HEAPSIZE.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(1L * 1024 * 1024 * 1024),
            ClusterType.SYSTEST_CLUSTER);

    // Passes its own calculator, so the default one is not attached.
    addValidation("HBASE",
            HbaseServiceHandler.RoleNames.REGIONSERVER.name(),
            HbaseParams.HBASE_REGIONSERVER_JAVA_HEAPSIZE.getTemplateName(),
            MEMORY_INTENSIVE_DYNAMIC_MIN,
            new HbaseRegionServerMinConsumptionCalculator(),
            ClusterType.REAL_CLUSTER);

    addValidation("MAPREDUCE",
            MapReduceServiceHandler.RoleNames.TASKTRACKER.name(),
            MapReduceParams.TASK_TRACKER_JAVA_HEAPSIZE.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(256L * 1024 * 1024),
            ClusterType.TRAINING_CLUSTER);

    addValidation("MAPREDUCE",
            MapReduceServiceHandler.RoleNames.TASKTRACKER.name(),
            MapReduceParams.TASK_TRACKER_JAVA_HEAPSIZE.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(1L * 1024 * 1024 * 1024),
            ClusterType.SYSTEST_CLUSTER, ClusterType.REAL_CLUSTER);

    addValidation("MAPREDUCE",
            MapReduceServiceHandler.RoleNames.TASKTRACKER.name(),
            MapReduceParams.MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(1L * 1024 * 1024 * 1024),
            ClusterType.TRAINING_CLUSTER, ClusterType.SYSTEST_CLUSTER);

    // Slot-count parameter: fixed for the small tiers, cores-based for REAL_CLUSTER through
    // MrMinConsumptionCalculator.
    addValidation("MAPREDUCE",
            MapReduceServiceHandler.RoleNames.TASKTRACKER.name(),
            MapReduceParams.MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM.getTemplateName(),
            MEMORY_INTENSIVE_DYNAMIC_MIN,
            new MrMinConsumptionCalculator(),
            ClusterType.REAL_CLUSTER);

    addValidation("MAPREDUCE",
            MapReduceServiceHandler.RoleNames.TASKTRACKER.name(),
            MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(1L * 1024 * 1024 * 1024),
            ClusterType.TRAINING_CLUSTER, ClusterType.SYSTEST_CLUSTER);

    addValidation("MAPREDUCE",
            MapReduceServiceHandler.RoleNames.TASKTRACKER.name(),
            MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM.getTemplateName(),
            MEMORY_INTENSIVE_DYNAMIC_MIN, new
                    MrMinConsumptionCalculator(),
            ClusterType.REAL_CLUSTER);

    addValidation("SOLR",
            SolrServiceHandler.RoleNames.SOLR_SERVER.name(),
            SolrParams.SOLR_JAVA_HEAPSIZE.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(256L * 1024 * 1024),
            ClusterType.TRAINING_CLUSTER);

    addValidation("SOLR",
            SolrServiceHandler.RoleNames.SOLR_SERVER.name(),
            SolrParams.SOLR_JAVA_HEAPSIZE.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(900L * 1024 * 1024),
            ClusterType.SYSTEST_CLUSTER);

    addValidation("SOLR",
            SolrServiceHandler.RoleNames.SOLR_SERVER.name(),
            SolrParams.SOLR_JAVA_HEAPSIZE.getTemplateName(),
            MEMORY_INTENSIVE_DYNAMIC_MIN,
            ClusterType.REAL_CLUSTER);

    // 256 MiB times 2 is 512 MiB, stored raw without heap conversion, unlike the systest figure
    // below.
    addValidation("SOLR",
            SolrServiceHandler.RoleNames.SOLR_SERVER.name(),
            SolrParams.SOLR_JAVA_DIRECT_MEMORY_SIZE.getTemplateName(),
            256L * 1024 * 1024 * 2,
            ClusterType.TRAINING_CLUSTER);

    addValidation("SOLR",
            SolrServiceHandler.RoleNames.SOLR_SERVER.name(),
            SolrParams.SOLR_JAVA_DIRECT_MEMORY_SIZE.getTemplateName(),
            ComputationFunctions.convertJavaHeapToRam(900L * 1024 * 1024),
            ClusterType.SYSTEST_CLUSTER);

    addValidation("SOLR",
            SolrServiceHandler.RoleNames.SOLR_SERVER.name(),
            SolrParams.SOLR_JAVA_DIRECT_MEMORY_SIZE.getTemplateName(),
            MEMORY_INTENSIVE_DYNAMIC_MIN,
            ClusterType.REAL_CLUSTER);

    // Spark uses literal service, role and template names instead of handler constants; they must
    // match what ConfigLocator and the role's config spec use.
    addValidation("SPARK",
            "SPARK_WORKER",
            "worker_max_heapsize",
            ComputationFunctions.convertJavaHeapToRam(256L * 1024 * 1024),
            ClusterType.TRAINING_CLUSTER,
            ClusterType.SYSTEST_CLUSTER,
            ClusterType.REAL_CLUSTER);

    addValidation("SPARK",
            "SPARK_WORKER",
            "executor_total_max_heapsize",
            512L * 1024 * 1024,
            ClusterType.TRAINING_CLUSTER);

    addValidation("SPARK",
            "SPARK_WORKER",
            "executor_total_max_heapsize",
            1L * 1024 * 1024 * 1024,
            ClusterType.SYSTEST_CLUSTER);

    addValidation("SPARK",
            "SPARK_WORKER",
            "executor_total_max_heapsize",
            MEMORY_INTENSIVE_DYNAMIC_MIN,
            ClusterType.REAL_CLUSTER);

  }

  /**
   * Registers with a null role type, which is the key getValidations(DbService) looks up.
   */
  private static void addValidation(String serviceType, String paramSpecTemplateName, Long minValue, ClusterType... clusterType) {
    addValidation(serviceType, null, paramSpecTemplateName, minValue, clusterType);
  }

  /**
   * Attaches a new default calculator only when minValue is the sentinel. The == compares
   * references, which matches because callers pass the MEMORY_INTENSIVE_DYNAMIC_MIN field itself.
   */
  private static void addValidation(String serviceType, String roleType, String paramSpecTemplateName, Long minValue,
          ClusterType... clusterTypes) {
    addValidation(serviceType, roleType, paramSpecTemplateName, minValue, minValue == MEMORY_INTENSIVE_DYNAMIC_MIN ?
            new BaseMinConsumptionCalculator() : null, clusterTypes);
  }

  /**
   * Builds the nested maps on demand, locator to template name to tier, and then stores one
   * ExpectedMinValueInfo per listed tier.
   */
  private static void addValidation(String serviceType, String roleType, String paramSpecTemplateName, Long minValue,
          BaseMinConsumptionCalculator minValueCalculator, ClusterType... clusterTypes) {
    // An empty tier list throws IllegalStateException; inside the static block this fails class
    // initialization.
    Preconditions.checkState(clusterTypes.length > 0);
    ConfigLocator configLocator = ConfigLocator.getConfigLocator(serviceType, roleType);

    Map<String, Map<ClusterType, ExpectedMinValueInfo>> psMinValueInfoMap = validatorMap.get(configLocator);
    if (psMinValueInfoMap == null) {
      psMinValueInfoMap = Maps.newHashMap();
      validatorMap.put(configLocator, psMinValueInfoMap);
    }

    Map<ClusterType, ExpectedMinValueInfo> minValueMap = psMinValueInfoMap.get(paramSpecTemplateName);
    if (minValueMap == null) {
      minValueMap = Maps.newHashMap();
      psMinValueInfoMap.put(paramSpecTemplateName, minValueMap);
    }

    for (ClusterType clusterType : clusterTypes) {
      minValueMap.put(clusterType, new ExpectedMinValueInfo(minValue, minValueCalculator));
    }
  }

  /**
   * Uses total physical RAM, not the usable figure the calculators use. Bounds are strict: exactly
   * 10 GiB is SYSTEST_CLUSTER and exactly 20 GiB is REAL_CLUSTER; 16 GiB is SYSTEST_CLUSTER.
   */
  private static ClusterType determineClusterType(DbHost host) {
    Long ramSize = host.getTotalPhysMemBytes();
    if (ramSize < 10L * 1024 * 1024 * 1024) {
      return ClusterType.TRAINING_CLUSTER;
    } else if (ramSize < 20L * 1024 * 1024 * 1024) {
      return ClusterType.SYSTEST_CLUSTER;
    }
    return ClusterType.REAL_CLUSTER;
  }

  /**
   * Resolves the role's service and role type to a table, then the spec's template name, then the
   * host's tier. It returns either the stored figure or the calculator's result. It throws
   * NullPointerException when the service and role pair has no table.
   */
  public static Long getMinConsumption(DbRole role, MemoryParamSpec mps) {
    ConfigLocator configLocator = ConfigLocator.getConfigLocator(
            role.getService().getServiceType(),
            role.getRoleType());
    Map<String, Map<ClusterType, ExpectedMinValueInfo>> paramSpecMinValueInfoMap = validatorMap.get(configLocator);
    Preconditions.checkNotNull(paramSpecMinValueInfoMap);

    Map<ClusterType, ExpectedMinValueInfo> minValueMap = paramSpecMinValueInfoMap.get(mps.getTemplateName());
    DbHost host = role.getHost();
    ClusterType clusterType = determineClusterType(host);

    // Each template registered above has entries for all three tiers, so for those templates this
    // lookup finds an entry whatever the host RAM is.
    Long minConsumption = minValueMap.get(clusterType).getMinValue();
    // Here equals compares by value, unlike the reference check in addValidation.
    if (minConsumption.equals(MEMORY_INTENSIVE_DYNAMIC_MIN)) {
      BaseMinConsumptionCalculator minValueCalculator =
              minValueMap.get(clusterType).getMinValueCalculator();
      // Sentinel entries always carry a calculator, because the addValidation overloads supply one
      // for the sentinel.
      Preconditions.checkNotNull(minValueCalculator);
      return minValueCalculator.getMinValue(role, mps);
    }
    return minConsumption;
  }

  /**
   * Returns null when nothing is registered for the role's service and role type;
   * validateRegisteredParams treats that as a pass.
   */
  public static Map<String, Map<ClusterType, ExpectedMinValueInfo>> getValidations(DbRole role) {
    ConfigLocator configLocator = ConfigLocator.getConfigLocator(
            role.getService().getServiceType(),
            role.getRoleType());
    return validatorMap.get(configLocator);
  }

  /**
   * Uses a null role type, so it returns only entries added with a null role type.
   */
  public static Map<String, Map<ClusterType, ExpectedMinValueInfo>> getValidations(DbService service) {
    ConfigLocator configLocator = ConfigLocator.getConfigLocator(
            service.getServiceType(),
            null);
    return validatorMap.get(configLocator);
  }

  /**
   * Returns true only when no checked parameter on any host falls below its minimum. &= does not
   * short-circuit, so every role is still checked and reported after a failure. A
   * ParamParseException stops the walk and propagates.
   */
  public static boolean performValidation(ServiceHandlerRegistry shr,
          Release cdhVersion, CmfEntityManager cmfEM) throws ParamParseException {
    boolean noError = true;
    for (DbHost host : cmfEM.findAllHosts()) {
      for (DbRole role : host.getRoles()) {
        noError &= validateRegisteredParams(shr, host, role, cdhVersion);
      }
    }
    return noError;
  }

  private static boolean validateRegisteredParams(ServiceHandlerRegistry shr,
          DbHost host, DbRole role, Release cdhVersion) throws ParamParseException {
    // Only the template names registered for this role's service and role type are checked.
    Map<String, Map<ClusterType, ExpectedMinValueInfo>> paramSpecMinSizeMap = getValidations(role);
    if (paramSpecMinSizeMap == null) {
      return true;
    }

    Set<String> paramSpecs = paramSpecMinSizeMap.keySet();
    // Total RAM in MiB, used only in the failure message; for example 16 GiB prints as 16384MB.
    Long ramMBs = host.getTotalPhysMemBytes() / (1024L * 1024);
    boolean noError = true;
    for (String paramSpec : paramSpecs) {
      RoleHandler rh = shr.getRoleHandler(role);
      // The cast requires every registered template to resolve to a MemoryParamSpec. A null result
      // is skipped below, as is a spec the given release does not support.
      MemoryParamSpec mps = (MemoryParamSpec) rh.getConfigSpec().getParam(paramSpec);
      if (mps != null && mps.supportsVersion(cdhVersion)) {
        // Resolves the minimum through the same lookup as external callers, including the dynamic
        // calculators.
        Long minExpectedConsumption = MemoryHeapSizeRulesHelper.getMinConsumption(role, mps);
        Long actualConsumption = mps.getConsumption(role);

        // A shortfall is printed and recorded, but the loop continues so all of the role's
        // parameters are reported.
        if (actualConsumption < minExpectedConsumption) {

          System.err.println("Performance validation failed: Role:" +
                  role.getRoleType() + " ParamSpec:" + mps.getTemplateName() +
                  " actualConsumption:" + actualConsumption +
                  " minExpectedConsumption:" + minExpectedConsumption +
                  " Host: {name:" + host.getName() +
                  ", num_cores:" + host.getNumCores() +
                  ", PhysicalMemory:" + ramMBs + "MB}"
                  );
          noError = false;
        }
      }
    }
    return noError;
  }

}
