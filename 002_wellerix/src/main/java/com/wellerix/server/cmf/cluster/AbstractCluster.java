package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents cluster composition and structure: which services exists, which
 * roles are created for each service, which host has which roles and
 * configurations.
 * 
 * The class is intended to be used to automate creating and configuring the
 * services using Cloudera Manager. For all services the configs which
 * specified override the defaults. That is, only the configs that do
 * NOT have default values are set.
 */
public abstract class AbstractCluster {
  
  /**
   * Entries are added by the assign* methods and consumed in order by createRoles(), which rejects
   * an empty list.
   */
  List<ServiceRoleHost> serviceRoleHostList = Lists.newArrayList();
  
  protected List<DbHost> allHosts;
  protected List<String> serviceTypes;
  /**
   * Maps service type to the chosen service name. Insertion order follows serviceTypes because
   * createServices() walks that list; at most one name per type.
   */
  private Map<String, String> createdServices = Maps.newLinkedHashMap();

  // All implementing classes must populate these, as well as SlaveHosts
  private DbHost nnHost;
  private DbHost snnHost;
  private DbHost jtHost;
  private SlaveHosts slaveHosts;
  protected static Logger LOG = LoggerFactory.getLogger(AbstractCluster.class);

  private static final String NAMENODE_DATA_DIR_BASE = "/dfs/nn";
  private static final String SECONDARY_NAMENODE_DATA_DIR_BASE = "/dfs/snn";
  private static final String JOBTRACKER_DATA_DIR_BASE = "/mapred/jt";
  private static final String DATANODE_DATA_DIR_BASE = "/dfs/dn";
  private static final String TASKTRACKER_DATA_DIR_BASE = "/mapred/local";

  /**
   * Upper bound only: a NameNode host with a single mount point gets one directory.
   */
  private static final int NAMENODE_NUM_MOUNTPOINTS = 2;
  /**
   * Exactly one mount point is taken with subList(0, 1), so the SecondaryNameNode host must report
   * at least one, or subList throws.
   */
  private static final int SECONDARY_NAMENODE_NUM_MOUNTPOINTS = 1;
  /**
   * As with the SecondaryNameNode, the JobTracker host must report at least one mount point.
   */
  private static final int JOBTRACKER_NUM_MOUNTPOINTS = 1;
  
  /**
   * Returns list of serviceTypes
   */
  public List<String> getServiceTypes() {
    return serviceTypes;
  }
  
  /**
   * Returns list of ServiceRoleHost
   */
  public List<ServiceRoleHost> getServiceRoleHostList() {
    return serviceRoleHostList;
  }

  public Map<String, String> getCreatedServices() {
    return createdServices;
  }
  
  /**
   * Sets the created services. Used only for testing
   */
  @VisibleForTesting
  public void setCreatedServices(Map<String, String> createdServices) {
    this.createdServices = createdServices;
  }

  public AbstractCluster(List<DbHost> allHosts, List<String> serviceTypes) {
    // Only the host list is checked here; serviceTypes may be empty at this point, because
    // makeServicesListConformant() adds HDFS later.
    Preconditions.checkArgument(!allHosts.isEmpty(), "Empty list of hosts.");
    this.allHosts = allHosts;
    this.serviceTypes = serviceTypes;
  }

  /*
   * All subclasses must call
   *  1) Either setSlaveHosts(List<DbHost>) or assignSlave and
   *  2) assignHDFSMasters and any other masters they want a
   *  constrained mapping for
   */
  protected ClusterUtils cu = new ClusterUtils();

  protected void setNNHost(DbHost nnHost) {
    this.nnHost = nnHost;
  }
  
  protected void setSNNHost(DbHost snnHost) {
    this.snnHost = snnHost;
  }
  
  protected void setJTHost(DbHost jtHost) {
    this.jtHost = jtHost;
  }
  
  protected void setSlaveHosts(List<DbHost> slaveHosts) {
    // Builds the aggregates immediately, so heartbeats must be available now, and an empty list
    // throws.
    this.slaveHosts = new SlaveHosts(slaveHosts);
  }
  
  @VisibleForTesting
  void setSlaveHosts(SlaveHosts slaveHosts) {
    this.slaveHosts = slaveHosts;
  }
  
  protected String getServiceName(String serviceType) {
    // Guards against lookups during createServices(), while the map is still partly filled. It
    // compares sizes only, so a duplicate type in serviceTypes leaves the sizes unequal and every
    // later lookup fails.
    Preconditions.checkArgument(createdServices.size() == serviceTypes.size(),
        "All services have not yet been created");
    return createdServices.get(serviceType);
  }
  
  public List<String> getCreatedServiceNames() {
    return Lists.newArrayList(createdServices.values());
  }

  /**
   * This function creates the services, roles and assigns them to hosts. It
   * then configures the services. It requires the service hosts to be already
   * computed.
   */
  public void createAndConfigureServices(
      CmfEntityManager cmfEM, OperationsManager opsManager) {
    // The order matters: the list is fixed first so every needed type gets a service name; names
    // must exist before roles are mapped to them; slaves are configured before the service-wide
    // settings.
    makeServicesListConformant();
    createServices(cmfEM, opsManager);
    // The subclass calls the assign* methods here, and those call getServiceName(), which needs
    // every service already created.
    computeServiceRoleHostMap();
    createRoles(cmfEM, opsManager);
    configureSlaves(cmfEM, opsManager);
    configureServices(cmfEM, opsManager);
  }

  /**
   * Includes HDFS in the list. Adds ZK if HBase requires it and moves ZK ahead
   * of HBase. Adds MR if the Hue service is present.
   */
  void makeServicesListConformant() {
    
    // Mandate that HDFS be present.
    if (!serviceTypes.contains("HDFS")) {
      LOG.info("HDFS is a required service. Adding it to the list of services.");
      // Inserting at index 0 puts HDFS first, so it is created before the services that reference
      // it.
      serviceTypes.add(0, "HDFS");
    }
    
    // hbase should come after zk
    if (serviceTypes.contains("HBASE")) {
      int hbaseIndex = serviceTypes.indexOf("HBASE");
      if (!serviceTypes.contains("ZOOKEEPER")) {
        LOG.info("HBase requires Zookeeper. Adding Zookeeper to the list of services.");
        // Inserting at HBase's index moves HBase one slot later, so ZooKeeper is created first.
        // Example: [HDFS, HBASE] becomes [HDFS, ZOOKEEPER, HBASE].
        serviceTypes.add(hbaseIndex, "ZOOKEEPER");
      } else {
        int zkIndex = serviceTypes.indexOf("ZOOKEEPER");
        // Swap the order of ZK and hbase service
        if (hbaseIndex < zkIndex) {
          // remove(zkIndex) happens before add. Because zkIndex is greater than hbaseIndex,
          // removing ZooKeeper does not shift HBase's index, and ZooKeeper lands just ahead of it.
          // Example: [HBASE, HDFS, ZOOKEEPER] becomes [ZOOKEEPER, HBASE, HDFS].
          serviceTypes.add(hbaseIndex, serviceTypes.remove(zkIndex));
          LOG.debug("Swapped position of ZK and HBase in list of services.");
        }
      }
    }
    
    // MR should be present if Hue service is present. Make HUE later in the list
    if (serviceTypes.contains("HUE")) {
      int hueIndex = serviceTypes.indexOf("HUE");
      if (!serviceTypes.contains("MAPREDUCE")) {
        LOG.info("Hue requires MapReduce. Adding MapReduce to the list of services.");
        // Only a missing MapReduce is inserted ahead of Hue. An existing MapReduce placed after
        // Hue is left where it is.
        serviceTypes.add(hueIndex, "MAPREDUCE");
      }
    }
  }
  
  /**
   * Create services using Cloudera Manager API.
   * Names the services using a convention.
   * 
   */
  public void createServices(CmfEntityManager cmfEM,
      OperationsManager opsManager) {
    for (String serviceType : serviceTypes) {
      // Names are the lower-cased type plus the first free counter value. Example: if "hdfs1" and
      // "hdfs2" exist, "hdfs3" is created.
      int i = 1;
      while (true) {
        String serviceName = serviceType.toLowerCase() + i;
        DbService service = cmfEM.findServiceByName(serviceName);
        if (service == null) {
          service = opsManager.createService(cmfEM, serviceName, serviceType);
          // TODO: check that service was actually created.
          createdServices.put(serviceType, serviceName);
          LOG.info("Created service of type " + serviceType + " with name " + serviceName);
          // created one service for this servicetype. Now exit.
          break;
        } else {
          LOG.debug("Service " + serviceName + " already exists.");
        }
        ++i;
      }
    }
  }
  
  /**
   * Computes host to role mapping. This function is to be called after
   * services are created using createServices(), because roles are created
   * based on serviceName. The goal of this function is to create role-host
   * mapping, so that a role can be created.
   */
  protected abstract void computeServiceRoleHostMap();

  /**
   * Must be called after assignHDFSMasters() for mapping in
   * computeServiceRoleHostMap()
   */
  private void createRoles(CmfEntityManager cmfEM, OperationsManager opsManager) {
    Preconditions.checkArgument(!serviceRoleHostList.isEmpty(),
       "Service roles have not been created on hosts.");
    
    for (ServiceRoleHost srh : serviceRoleHostList) {
      opsManager.createRole(cmfEM, srh.getRoleName(), srh.getServiceName(),
          srh.getHostId(), srh.getRoleType(), false);
      LOG.debug("Created role with name:" + srh.getRoleName());
    }
  }
  
  /**
   * Configures slaves (TT, DN and/or RegionServer) and mappers/reducers.
   * Must be called AFTER services have been created (using createServices())
   * Must be called BEFORE configureServices()
   */
  private void configureSlaves(CmfEntityManager cmfEM,
      OperationsManager opsManager) {
    // Set by assignSlaves() or setSlaveHosts() during computeServiceRoleHostMap().
    Preconditions.checkNotNull(this.slaveHosts, "Slave roles not yet assigned.");
    this.slaveHosts.configureSlaves(cmfEM, opsManager);
  }

  /**
   * Assigns configs to services.
   */
  private void configureServices(CmfEntityManager cmfEM,
      OperationsManager opsManager) {
    configureHdfsMasters(cmfEM, opsManager);

    if (serviceTypes.contains("MAPREDUCE")) {
      configureMapReduceServiceAndMaster(cmfEM, opsManager);
    }
    
    if (serviceTypes.contains("HBASE")) {
      configureHBaseService(cmfEM, opsManager);
    }
    
    if (serviceTypes.contains("HUE")) {
      configureHueService(cmfEM, opsManager);
    }

    // Runs last so heap sizing sees the master roles and configs already set above.
    configureHeapSizes(cmfEM, opsManager);
  }
  
  private void configureHeapSizes(CmfEntityManager cmfEM,
      OperationsManager opsManager) {
    List<DbHost> configuredHosts = Lists.newArrayList();
    
    // This uses the non-short-circuit &, so both sides are evaluated. It only needs both values to
    // be non-null.
    Preconditions.checkState(nnHost != null & snnHost != null);
    
    // TODO: HDFS HA?
    List<DbHost> hostsToOptimize = Lists.newArrayList(nnHost, snnHost);
    
    if (serviceTypes.contains("MAPREDUCE")) {
      Preconditions.checkState(jtHost != null);
      hostsToOptimize.add(jtHost);
    }
    
    for (DbHost host : hostsToOptimize) {
      // In a small cluster the NameNode, SecondaryNameNode and JobTracker are one host. This check
      // makes sure such a host is sized only once.
      if (!configuredHosts.contains(host)) {
        HeapSizeAllocator hsa = new HeapSizeAllocator(
            host, opsManager.getService(cmfEM, getServiceName("HDFS")));
        hsa.configureOptimalHeapSize(cmfEM, opsManager);
        configuredHosts.add(host);
      }
    }
  }

  /**
   * Configures Namenode and Secondary Namenode. Uses two different mountpoints
   * for the Namenode dir list and just one mountpoint for the Secondary
   * Namenode directory list. This is to be called only after services have been
   * created and roles created and assigned.
   */
  private void configureHdfsMasters(CmfEntityManager cmfEM,
      OperationsManager opsManager) {
    String hdfsServiceName = getServiceName("HDFS");
    // Configure NameNode
    String nnRoleType = HdfsServiceHandler.RoleNames.NAMENODE.name();
    List<String> nnMountPoints = ClusterUtils.getMountPointsForDataDirs(nnHost);
    // At most NAMENODE_NUM_MOUNTPOINTS mountpoints will be used
    String nnDirList = cu.generateDataDirList(nnMountPoints.subList(0,
        Math.min(nnMountPoints.size(), NAMENODE_NUM_MOUNTPOINTS)), NAMENODE_DATA_DIR_BASE);
    opsManager.setConfig(cmfEM,
        HdfsParams.DFS_NAME_DIR_LIST.getTemplateName(), nnDirList,
        hdfsServiceName, nnRoleType, true);
    
    // Configure SecondaryNameNode
    String snnRoleType = HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name();
    List<String> snnMountPoints = ClusterUtils.getMountPointsForDataDirs(
        snnHost);
    // SECONDARY_NAMENODE_NUM_MOUNTPOINTS mountpoints will be used
    String snnDirList = cu.generateDataDirList(snnMountPoints.subList(0,
        SECONDARY_NAMENODE_NUM_MOUNTPOINTS), SECONDARY_NAMENODE_DATA_DIR_BASE);
    opsManager.setConfig(cmfEM,
        HdfsParams.FS_CHECKPOINT_DIR_LIST.getTemplateName(), snnDirList,
        hdfsServiceName, snnRoleType, true);
    
    //TODO: Avatar
  }
  
  /**
   * Configures mapreduce service, using one mountpoint for JobTracker local
   * dir. Uses ClusterUtils.computeRecommendedMRTasks() to compute number of 
   * reduces. This is to be called only after services are created and roles have
   * been created and assigned.
   */
  private void configureMapReduceServiceAndMaster(CmfEntityManager cmfEM,
      OperationsManager opsManager) {
    String hdfsServiceName = getServiceName("HDFS");
    String mrServiceName = getServiceName("MAPREDUCE");
    String jtRoleType = MapReduceServiceHandler.RoleNames.JOBTRACKER.name();
    opsManager.setConfig(cmfEM, MapReduceParams.HDFS.getTemplateName(),
        hdfsServiceName, mrServiceName, null, true);
    // Only set the reduce tasks if the recommendation differs from the default
    long mrTasks = ClusterUtils.computeRecommendedMRTasks(
        opsManager.getService(cmfEM, mrServiceName));
    // The setting is written only when it differs from the default, so the default continues to
    // apply otherwise.
    if (mrTasks != MapReduceParams.MAPRED_REDUCE_TASKS.getDefaultValue()) {
      opsManager.setConfig(cmfEM, 
          MapReduceParams.MAPRED_REDUCE_TASKS.getTemplateName(),
          String.valueOf(mrTasks), mrServiceName, jtRoleType, true);
    }
    
    List<String> jtMountPoints =
        ClusterUtils.getMountPointsForDataDirs(jtHost);
    String jtDirList = cu.generateDataDirList(
        jtMountPoints.subList(0, JOBTRACKER_NUM_MOUNTPOINTS),
        JOBTRACKER_DATA_DIR_BASE);
    opsManager.setConfig(cmfEM,
        MapReduceParams.JOBTRACKER_MAPRED_LOCAL_DIR_LIST.getTemplateName(),
        jtDirList, mrServiceName, jtRoleType, true);
  }
  
  /**
   * Configures HBase service. Note that HBase service requires HDFS and ZK
   * services
   */
  private void configureHBaseService(CmfEntityManager cmfEM,
      OperationsManager opsManager) {
    String hdfsServiceName = getServiceName("HDFS");
    String hbaseServiceName = getServiceName("HBASE");
    String zkServiceName = getServiceName("ZOOKEEPER");
    opsManager.setConfig(cmfEM, HbaseParams.HDFS.getTemplateName(),
        hdfsServiceName, hbaseServiceName, null, true);
    opsManager.setConfig(cmfEM, HbaseParams.ZOOKEEPER.getTemplateName(),
        zkServiceName, hbaseServiceName, null, true);
  }
  
  /**
   * Configures Hue. Hue requires HDFS and MR services; specifically the
   * namenode and jobtracker hosts information. The services can be hosted on 
   * possibly more machines
   */
  private void configureHueService(CmfEntityManager cmfEM,
      OperationsManager opsManager) {
    String hdfsServiceName = getServiceName("HDFS");
    String mrServiceName = getServiceName("MAPREDUCE");
    String hueServiceName = getServiceName("HUE");
    opsManager.setConfig(cmfEM, HueParams.MAPREDUCE.getTemplateName(),
          mrServiceName, hueServiceName, null, true);
    
    // If HDFS Hue plugin is false, set it to true
    if (!HdfsParams.HUE_NAMENODE_PLUGIN.getDefaultValue().booleanValue()) {
      opsManager.setConfig(cmfEM,
          HdfsParams.HUE_NAMENODE_PLUGIN.getTemplateName(), "true",
          hdfsServiceName, HdfsServiceHandler.RoleNames.NAMENODE.name(), true);
    }
    
    // If MapReduce Hue plugin is false, set it to true
    if (!MapReduceParams.HUE_JOBTRACKER_PLUGIN.getDefaultValue().booleanValue()) {
      opsManager.setConfig(cmfEM,
          MapReduceParams.HUE_JOBTRACKER_PLUGIN.getTemplateName(), "true",
          mrServiceName, MapReduceServiceHandler.RoleNames.JOBTRACKER.name(), true);
    }
    
    // If HDFS authentication plugin is true, set it to false
    if (HdfsParams.CLOUDERA_NAMENODE_AUTH_PLUGIN.getDefaultValue().booleanValue()) {
      opsManager.setConfig(cmfEM,
          HdfsParams.CLOUDERA_NAMENODE_AUTH_PLUGIN.getTemplateName(), "false",
          hdfsServiceName, HdfsServiceHandler.RoleNames.NAMENODE.name(), true);
    }
    
    // If Mapreduce authentication plugin is true, set it to false
    if (MapReduceParams.CLOUDERA_JOBTRACKER_AUTH_PLUGIN.getDefaultValue().booleanValue()) {
      opsManager.setConfig(cmfEM,
          MapReduceParams.CLOUDERA_JOBTRACKER_AUTH_PLUGIN.getTemplateName(), "false",
          mrServiceName, MapReduceServiceHandler.RoleNames.JOBTRACKER.name(), true);
    }
  }

  /**
   * Assign the masters for only HDFS to their hosts. No configuration occurs
   * here
   */
  protected void assignHdfsMasters(DbHost nnHost, DbHost snnHost) {
    String hdfsServiceName = getServiceName("HDFS");
    serviceRoleHostList.add(new ServiceRoleHost
        (hdfsServiceName, HdfsServiceHandler.RoleNames.NAMENODE.name(), nnHost));
    serviceRoleHostList.add(new ServiceRoleHost
        (hdfsServiceName, HdfsServiceHandler.RoleNames.BALANCER.name(), nnHost));
    serviceRoleHostList.add(new ServiceRoleHost(
        hdfsServiceName, HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(),
        snnHost));
    // set the masters
    setNNHost(nnHost);
    setSNNHost(snnHost);
  }

  /**
   * Assigns MapReduce Jobtracker
   */
  protected void assignMapReduceJobTracker(DbHost jtHost) {
    serviceRoleHostList.add(new ServiceRoleHost(
        getServiceName("MAPREDUCE"),
        MapReduceServiceHandler.RoleNames.JOBTRACKER.name(), jtHost));
    // set master
    setJTHost(jtHost);
  }
  
  /**
   * Assigns HBase HMaster and ZooKeeper Server to their hosts. No configuration
   * occurs here
   */
  protected void assignHbaseMasters(DbHost hbaseMasterHost, DbHost zkServerHost) {
    serviceRoleHostList.add(new ServiceRoleHost(
        getServiceName("HBASE"),
        HbaseServiceHandler.RoleNames.MASTER.name(), hbaseMasterHost));
    serviceRoleHostList.add(new ServiceRoleHost(
        getServiceName("ZOOKEEPER"),
        ZooKeeperServiceHandler.RoleNames.SERVER.name(), zkServerHost));
  }
  
  /**
   * Assigns roles for Hue Service.
   */
  // TODO: Permit Hue service to be hosted on multiple machines.
  protected void assignHueServer(DbHost hueServerHost) {
    String hueServiceName = getServiceName("HUE");
    serviceRoleHostList.add(
        new ServiceRoleHost(hueServiceName,
        HueServiceHandler.RoleNames.HUE_SERVER.name(), hueServerHost));
    serviceRoleHostList.add(
        new ServiceRoleHost(hueServiceName,
        HueServiceHandler.RoleNames.BEESWAX_SERVER.name(), hueServerHost));
    serviceRoleHostList.add(
        new ServiceRoleHost(hueServiceName,
        HueServiceHandler.RoleNames.JOBSUBD.name(), hueServerHost));
  }
  
  /**
   * Assign slaves DN or TT and/or RegionServer.
   * Does not configure greedy roles.
   */
  protected void assignSlaves(List<DbHost> slaveHosts) {
    // TODO:
    //  (1) single thread for host choosing, and another for counting over
    //      slave hosts.
    //  (2) To paralellise greedy role assignment/ configuration introduce a
    //      post processing step.
    
    // create DataNodes
    serviceRoleHostList.addAll(ServiceRoleHost.createServiceRoleHosts(
        getServiceName("HDFS"),
        HdfsServiceHandler.RoleNames.DATANODE.name(), slaveHosts));
    
     // Create TTs
     if (serviceTypes.contains("MAPREDUCE")) {
      serviceRoleHostList.addAll(ServiceRoleHost.createServiceRoleHosts(
          getServiceName("MAPREDUCE"),
          MapReduceServiceHandler.RoleNames.TASKTRACKER.name(), slaveHosts));
    }
    
    // Create RegionServers
    if (serviceTypes.contains("HBASE")) {
      serviceRoleHostList.addAll(ServiceRoleHost.createServiceRoleHosts(
          getServiceName("HBASE"),
          HbaseServiceHandler.RoleNames.REGIONSERVER.name(), slaveHosts));
    }
    
    // This must come after the roles are added. It also builds the aggregates used by
    // configureSlaves().
    setSlaveHosts(slaveHosts);
  }
  
  /**
   * Holds (possibly) heterogeneous DbHosts; computes certain aggregate
   * statistics that are used in configuring slaves, DataNodes and TaskTrackers
   * to try and tune to the most common configuration.
   */
  class SlaveHosts {
    private List<DbHost> slaves;

    SlaveConfigAggregator<Long> mapSlotsAggregator =
        new SlaveConfigAggregator<Long>();
    SlaveConfigAggregator<List<String>> mountPointAggregator =
        new SlaveConfigAggregator<List<String>>();

    public SlaveHosts(List<DbHost> slaves) {
      Preconditions.checkArgument(!slaves.isEmpty(), "List of slaves should not be empty.");
      this.slaves = slaves;
      aggregateSlaves();
    }

    List<DbHost> getSlaves() {
      return slaves;
    }

    /**
     * Returns recommended number of reduce slots.
     * TODO: Improve this to support larger map slots between 3-5 and 5-7
     * Additionally maybe set a limit to max_reduce_slots_possible?
     */
    private long computeReduceSlots(long mapSlots) {
      // Integer division happens before rounding, so the result is floor(mapSlots / 3), but never
      // less than 1. Example: 8 gives 2, 2 gives 1.
      return Math.max(Math.round(mapSlots / 3), 1);
    }

    private void aggregateSlaves() {
      for (DbHost slave: slaves) {
        // get the number of CPUs
        DbHostHeartbeat hb = slave.getHeartbeat();
        // A host without a heartbeat keeps no aggregated settings of its own and falls back to the
        // service-wide defaults set later.
        if (hb == null) {
          // No heartbeat means no aggregation
          continue;
        }

        // Map slots are taken as one per core.
        long mapSlots = hb.getHostStatus().num_cores;
        Preconditions.checkState(mapSlots > 0, "Incorrectly detected number of cores.");
        // put it in the aggregator
        mapSlotsAggregator.put(mapSlots, slave);
        // get the mount points for data dirs
        List<String> mountPoints = ClusterUtils.getMountPointsForDataDirs(slave);
        // put it in the aggregator
        mountPointAggregator.put(mountPoints, slave);
      }
    }

    /** Configures all slaves, specifically DNs and TTs for the common mountPoints,
     * also configures map slots
     */
    private void configureSlaves(CmfEntityManager cmfEM, OperationsManager opsManager) {
      String hdfsServiceName = getServiceName("HDFS");

      // configure datanodes
      if (!mountPointAggregator.isEmpty()) {
        // get the top ranked value
        List<String> mostCommonMountPoints = mountPointAggregator.getRankedValue(0);
        // set these mount points for all DNs
        opsManager.setConfig(
            cmfEM, HdfsParams.DFS_DATA_DIR_LIST.getTemplateName(),
            cu.generateDataDirList(mostCommonMountPoints, DATANODE_DATA_DIR_BASE),
            hdfsServiceName, HdfsServiceHandler.RoleNames.DATANODE.name(), true);
        // set the mount points for the TT
        if (serviceTypes.contains("MAPREDUCE")) {
          String mrServiceName = getServiceName("MAPREDUCE");
          opsManager.setConfig(
              cmfEM, MapReduceParams.TASKTRACKER_MAPRED_LOCAL_DIR_LIST.getTemplateName(),
              cu.generateDataDirList(mostCommonMountPoints, TASKTRACKER_DATA_DIR_BASE),
              mrServiceName, MapReduceServiceHandler.RoleNames.TASKTRACKER.name(), true);
          // only if there are DBhosts set the map slots
          if (!mapSlotsAggregator.isEmpty()) {
            // set the common number of map slots in TT defaults
            // If it is same as scm default, no point setting
            long mostCommonMapSlots = mapSlotsAggregator.getRankedValue(0);
            if (mostCommonMapSlots !=
                MapReduceParams.MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM.getDefaultValue()) {
              opsManager.setConfig(
                  cmfEM, MapReduceParams.MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM.getTemplateName(),
                  String.valueOf(mostCommonMapSlots),
                  mrServiceName, MapReduceServiceHandler.RoleNames.TASKTRACKER.name(), true);
            }
            // Set the number of reduce slots for TT defaults
            // If it is same as scm default, dont change
            long reduceSlots = computeReduceSlots(mostCommonMapSlots);
            if (reduceSlots !=
                MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM.getDefaultValue()) {
              opsManager.setConfig(
                  cmfEM, MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM.getTemplateName(),
                  String.valueOf(reduceSlots),
                  mrServiceName, MapReduceServiceHandler.RoleNames.TASKTRACKER.name(), true);
            }
            // Hosts outside the most common core count get role-level overrides on top of the
            // type-level defaults just set.
            configureMRSlots(cmfEM, opsManager);
          }
        }
      }
      // configure non-common mount points
      // There may exist some different mount points on some hosts
      configureDataDirs(cmfEM, opsManager);
    }

    /** For non-common mapslots, sets role configurations */
    private void configureMRSlots(CmfEntityManager cmfEM, OperationsManager opsManager) {
      String mrServiceName = getServiceName("MAPREDUCE");
      // Starts at 1 because rank 0 was already written as the TaskTracker default.
      for (int i = 1; i < mapSlotsAggregator.getSize(); ++i) {
        long mapSlots = mapSlotsAggregator.getRankedValue(i);
        for (DbHost host : mapSlotsAggregator.getSimilarHostList(i)) {
          // generate role name
          String ttRoleName = ServiceRoleHost.generateRoleName(
              mrServiceName, MapReduceServiceHandler.RoleNames.TASKTRACKER.name(), host);
          // set map slots
          opsManager.setConfig(
              cmfEM, MapReduceParams.MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM.getTemplateName(),
              String.valueOf(mapSlots),
              mrServiceName, ttRoleName, true);
          // set reduce slots, computed based on host-specific map slots
          opsManager.setConfig(
              cmfEM, MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM.getTemplateName(),
              String.valueOf(computeReduceSlots(mapSlots)),
              mrServiceName, ttRoleName, true);
        }
      }
    }

    /** For non-common mount points, sets role configurations */
    private void configureDataDirs(CmfEntityManager cmfEM, OperationsManager opsManager) {
      String hdfsServiceName = getServiceName("HDFS");
      // set the mount points for non-common mount points
      for (int i = 1; i < mountPointAggregator.getSize(); ++i) {
        // Both directory lists are built once per mount-point group and shared by every host in
        // that group.
        String dnDataDirs = cu.generateDataDirList(
            mountPointAggregator.getRankedValue(i),
            DATANODE_DATA_DIR_BASE);
        String ttDataDirs = cu.generateDataDirList(
            mountPointAggregator.getRankedValue(i),
            TASKTRACKER_DATA_DIR_BASE);
        for (DbHost host : mountPointAggregator.getSimilarHostList(i)) {
          // configure each host
          // create the dn role name
          String dnRoleName = ServiceRoleHost.generateRoleName(
              hdfsServiceName, HdfsServiceHandler.RoleNames.DATANODE.name(), host);
          // configure the dataDirList for this DN
          opsManager.setConfig(
              cmfEM, HdfsParams.DFS_DATA_DIR_LIST.getTemplateName(),
              dnDataDirs,
              hdfsServiceName, dnRoleName, true);
          if (serviceTypes.contains("MAPREDUCE")) {
            String mrServiceName = getServiceName("MAPREDUCE");
            // set the mount points for the TT
            String ttRoleName = ServiceRoleHost.generateRoleName(
                mrServiceName, MapReduceServiceHandler.RoleNames.TASKTRACKER.name(), host);
            opsManager.setConfig(
                cmfEM, MapReduceParams.TASKTRACKER_MAPRED_LOCAL_DIR_LIST.getTemplateName(),
                ttDataDirs,
                mrServiceName, ttRoleName, true);
          }
        }
      }
    }
  }
}
