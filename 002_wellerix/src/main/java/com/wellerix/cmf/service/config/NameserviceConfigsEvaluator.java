/*
 * Builds the HDFS nameservice configs for a service or role: the dfs.nameservices list,
 * per-nameservice HA proxy, auto-failover, ZooKeeper quorum and namenode-id keys, and per-namenode
 * address and directory keys. evaluateConfig picks one of two paths. A local compute cluster,
 * outside non-gateway HDFS roles, gets configs for both its base HDFS and its own HDFS, with their
 * nameservices merged into one dfs.nameservices entry. Every other case uses the current or
 * dependency HDFS service. Each path first groups namenode ids by nameservice with
 * getNameserviceNamenodes, then passes that grouping to evaluateConfigHelper, which also calls
 * addSNNConfigs for namenode and secondary namenode roles.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.NameNodeRoleHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.common.Util;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Generate both cross cluster and local cluster nameservice config chunk parameters.
 */
public class NameserviceConfigsEvaluator extends AbstractGenericConfigEvaluator {
  private static final Joiner COMMA_JOINER = Joiner.on(",");
  /**
   * Per-nameservice and per-namenode keys are formed by appending ".<nameservice>" and, for HA,
   * ".<namenode id>" to these names with String.format.
   */
  private static final String DFS_NAMESERVICES = "dfs.nameservices";
  private static final String DFS_HA_NAMENODES = "dfs.ha.namenodes";
  private static final String DFS_NAMENODE_SECONDARY_HTTPS_ADDRESS = "dfs.namenode.secondary.https-address";
  private static final String DFS_NAMENODE_HTTPS_ADDRESS = "dfs.namenode.https-address";
  private static final String HA_ZOOKEEPER_QUORUM = "ha.zookeeper.quorum";

  public NameserviceConfigsEvaluator() {
    super(null, null);
  }

  /**
   * Chooses between the compute-cluster path and the dependency path; the whole result list comes
   * from one of them.
   */
  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context,
      String propertyName)
      throws ConfigGenException {

    ServiceDataProvider sdp = context.getSdp();
    DbService service = context.getService();
    DbCluster cluster = service.getCluster();
    DbRole role = context.getRole();

    // HDFS roles other than the gateway only use their own HDFS service.
    boolean isHdfsConfig = false;
    // With no role, isHdfsConfig stays false, so the choice below depends only on the cluster.
    if (role != null) {
      if (!role.getRoleType().equals(HdfsServiceHandler.RoleNames.GATEWAY.name()) &&
        role.getService().getServiceType().equals("HDFS")) {
        isHdfsConfig = true;
      }
    }

    // A local compute cluster, outside of HDFS roles, gets configs for both
    // the base HDFS and the local HDFS.
    if (cluster.isCompute() &&
      !cluster.getFromDataContext().isRemote()
      && !isHdfsConfig) {
      // For example, a gateway role in a compute cluster whose data context is not remote takes
      // this path, while a NameNode role there does not.
      return computeClusterNameserviceConfigs(context);
    } else {
      // Otherwise the HDFS service and its nameservices are obtained via the dependency.
      HdfsConnector hdfsConnector = ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(
          sdp.getServiceHandlerRegistry(), service, HdfsConnector.TYPE);

      // No fallback name is given here, so a namenode with no nameservice set fails the null check
      // in getNameserviceNamenodes with a NullPointerException.
      Multimap<String, String> nameServiceNamenodes = getNameserviceNamenodes(hdfsConnector, null);

      return evaluateConfigHelper(context, hdfsConnector, nameServiceNamenodes);
    }
  }

  /**
   * Builds a map from each nameservice to its namenode ids, in host-name order. For example,
   * namenodes on hosts a and b, both in ns1, give ns1 -> [id of a, id of b]. A namenode whose
   * nameservice param is null or empty is filed under fallbackName.
   */
  private Multimap<String, String> getNameserviceNamenodes(HdfsConnector hdfsConnector, String fallbackName) throws ConfigGenException {
    NameNodeRoleHandler nNRH = hdfsConnector.getNameNodeRoleHandler();
    // Maps each nameservice to the ids of its namenodes.
    Release version = hdfsConnector.getService().getServiceVersion();

    // ArrayListMultimap keeps insertion order per key, so the ids joined later into
    // dfs.ha.namenodes follow the sorted host order.
    Multimap<String, String> multimap = ArrayListMultimap.create();
    for (DbRole nn : Util.sortRolesByHostNames(hdfsConnector.getNameNodes())) {
      String nnId = nNRH.getNameNodeId(nn);
      Map<String, String> nnConfigs = nn.getConfigsMap();
      // Fetch name service, if not set the fallback name is used.
      String name = null;
      try {
        name = HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.extractFromStringMap(nnConfigs,
          version);
      } catch (ParamParseException e) {
        // A param parse failure aborts the whole evaluation rather than skipping the namenode.
        throw new ConfigGenException(
          "Unable to generate federation configs", e);
      }

      if (StringUtils.isEmpty(name)) {
        name = fallbackName;
      }

      // Guava throws NullPointerException here when both the configured name and the fallback are
      // missing.
      Preconditions.checkNotNull(name);
      multimap.put(name, nnId);
    }
    return multimap;
  }

  /**
   * Evaluates the base HDFS and the cluster's local HDFS one after the other, then replaces their
   * two dfs.nameservices entries with one entry holding both lists. All other keys from both
   * services are kept side by side in the returned list.
   */
  public List<EvaluatedConfig> computeClusterNameserviceConfigs(
      ConfigEvaluationContext context
  ) throws ConfigGenException {
    ServiceDataProvider sdp = context.getSdp();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    DbService service = context.getService();
    DbDataContext dataContext = service.getCluster().getFromDataContext();

    // get() throws NoSuchElementException if the data context has no HDFS base service.
    DbService baseHdfs =
        dataContext
            .getBaseServices()
            .stream()
            .filter(s -> s.getServiceType().equals("HDFS"))
            // Only the first base HDFS service is used.
            .findFirst().get();

    HdfsConnector hdfsConnector = ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(
        shr, baseHdfs, HdfsConnector.TYPE);

    // Base namenodes without an explicit nameservice are grouped under "basehdfs".
    Multimap<String, String> nameServiceNamenodes = getNameserviceNamenodes(hdfsConnector, "basehdfs");

    List<EvaluatedConfig> configs = evaluateConfigHelper(context, hdfsConnector, nameServiceNamenodes);
    // The base service's dfs.nameservices entry is kept as the template for the merged entry added
    // at the end.
    EvaluatedConfig nameserviceConfig =
        configs.stream().filter(c -> c.getName().equals(DFS_NAMESERVICES)).findFirst().get();

    CmfEntityManager cmf = CmfEntityManager.currentCmfEntityManager();
    // Takes the first HDFS service found in this compute cluster, or null if there is none.
    DbService localHdfs =
        cmf.findServicesInClusterByType(service.getCluster(), "HDFS").stream().findFirst().orElse(null);

    hdfsConnector = ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(shr, localHdfs, HdfsConnector.TYPE);

    // Local namenodes without an explicit nameservice are grouped under "localhdfs", so they stay
    // apart from the base HDFS group.
    nameServiceNamenodes = getNameserviceNamenodes(hdfsConnector, "localhdfs");

    configs.addAll(evaluateConfigHelper(context, hdfsConnector, nameServiceNamenodes));

    // Joins the values in list order, base first. For example, "ns1" and "localhdfs" become
    // "ns1,localhdfs".
    String combined =
        configs.stream().filter(c -> c.getName().equals(DFS_NAMESERVICES)).map(EvaluatedConfig::getValue)
            .collect(Collectors.joining(","));

    // Both partial entries must be removed before the combined one is added, or dfs.nameservices
    // would appear three times.
    configs.removeIf(c -> c.getName().equals(DFS_NAMESERVICES));
    configs.add(nameserviceConfig.newValue(combined));
    return configs;
  }

  /**
   * Works in two phases. First it reads every namenode's host, ports and directories into maps
   * keyed by namenode id. Then it walks nameServiceNamenodes to emit keys. Ids present in
   * nameServiceNamenodes are looked up in these maps, so both must come from the same connector.
   */
  private List<EvaluatedConfig> evaluateConfigHelper(
      ConfigEvaluationContext context, HdfsConnector hdfsConnector, Multimap<String, String> nameServiceNamenodes) throws ConfigGenException {
    // Generates the nameservices config and the per-nameservice and
    // per-namenode configs of the given HDFS service.
    ServiceDataProvider sdp = context.getSdp();
    DbRole role = context.getRole();
    RoleHandler rh = context.getRh();
    DbService hdfsService = hdfsConnector.getService();
    Release version = hdfsService.getServiceVersion();
    NameNodeRoleHandler nNRH = hdfsConnector.getNameNodeRoleHandler();
    Enum<?> currentRoleType = rh.getRoleTypeEnum();

    Set<DbRole> namenodes = hdfsConnector.getNameNodes();

    // These maps are keyed by namenode id; only the edits and shared edits maps can lack an id.
    Map<String, String> nnHosts = Maps.newHashMap();
    Map<String, Integer> nnPorts = Maps.newHashMap();
    Map<String, Long> nnServiceRPCPorts = Maps.newHashMap();
    Map<String, Long> nnHttpPorts = Maps.newHashMap();
    Map<String, Long> nnHttpsPorts = Maps.newHashMap();
    Map<String, String> nnDirs = Maps.newHashMap();
    Map<String, String> nnSharedEditsDirs = Maps.newHashMap();
    Map<String, String> nnEditsDirs = Maps.newHashMap();

    for (DbRole nn : Util.sortRolesByHostNames(namenodes)) {
      Map<String, String> nnConfigs = nn.getConfigsMap();
      try {
        final String nnId = nNRH.getNameNodeId(nn);
        // The wildcard is applied only to the namenode being configured (nn equals the context
        // role); every other namenode is listed by its host name.
        if (nn.equals(role) &&
            HdfsParams.NAMENODE_BIND_WILDCARD.extractFromStringMap(nnConfigs,
                version)) {
          // The current namenode binds to the wildcard address.
          nnHosts.put(nnId, "0.0.0.0");
        } else {
          nnHosts.put(nnId, nn.getHost().getName());
        }
        nnPorts.put(nnId, nNRH.getPort(nn));
        nnServiceRPCPorts.put(nnId, HdfsParams.NAMENODE_HDFS_SERVICE_RPC_PORT.extractFromStringMap(
            nnConfigs, version));
        nnHttpPorts.put(nnId, HdfsParams.NAMENODE_WEB_UI_PORT.extractFromStringMap(nnConfigs,
            version));
        nnHttpsPorts.put(nnId, HdfsParams.DFS_HTTPS_PORT.extractFromStringMap(nnConfigs,
            version));

        // Name directories are rendered as file URIs, joined with the param's own separator.
        nnDirs.put(nnId, PathListEvaluators.PathListFileURIEvaluator.formatURIs(HdfsParams.DFS_NAME_DIR_LIST
                .extractFromStringMap(nnConfigs, version),
            HdfsParams.DFS_NAME_DIR_LIST.getSeparator()));
        List<String> editsDirList = HdfsParams.DFS_NAMENODE_EDITS_DIR.extractFromStringMap(
            nnConfigs, version);
        // editsDir stays null when the param is unset, which lets the quorum journal branch below
        // fill it.
        String editsDir =
            editsDirList == null ? null :
                HdfsParams.DFS_NAMENODE_EDITS_DIR.toConfigFileString(editsDirList);

        String sharedEditsDir = HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR.extractFromStringMap(
            nnConfigs, version);

        Map<String, Object> nnConfigsMap =
            HandlerUtil.getConfigs(sdp, hdfsService, nn, nNRH);

        // With quorum journal enabled, a missing directory is filled from the QJ URI evaluator:
        // the edits dir for a namenode without an HA partner, the shared edits dir for one with a
        // partner. A value set in the namenode's config is never replaced.
        if (hdfsConnector.isQuorumJournalEnabled()) {
          if (nNRH.getHAPartner(nn) == null) {
            // Non-HA Namenode, set only the edits dir.
            if (editsDir == null) {
              // Use the quorum journal URI as the edits dir.
              List<EvaluatedConfig> ecs =
                  ConfigEvaluatorHelpers
                      .makeQJUriEvaluator(HdfsParams.DFS_NAMENODE_EDITS_DIR)
                      .evaluateConfig(sdp, hdfsService, nn, nNRH, nnConfigsMap);
              // An empty evaluator result leaves the directory unset, so no key is emitted for it
              // later.
              editsDir = ecs.isEmpty() ? null : ecs.get(0).getValue();
            }
          } else {
            // HA Namenode, set only the shared edits dir.
            if (sharedEditsDir == null) {
              List<EvaluatedConfig> ecs = ConfigEvaluatorHelpers
                  .makeQJUriEvaluator(HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR)
                  .evaluateConfig(sdp, hdfsService, nn, nNRH, nnConfigsMap);
              sharedEditsDir = ecs.isEmpty() ? null : ecs.get(0).getValue();
            }
          }
        }

        // Only non-null directories are stored, so the later lookups return null and those keys
        // are skipped.
        if (editsDir != null) {
          nnEditsDirs.put(nnId, editsDir);
        }
        if (sharedEditsDir != null) {
          nnSharedEditsDirs.put(nnId, sharedEditsDir);
        }
      } catch (ParamParseException e) {
        throw new ConfigGenException(
            "Unable to generate federation configs", e);
      }
    }

    List<EvaluatedConfig> ecs = Lists.newArrayList();
    // A HashSet gives no fixed order, so for {ns1, ns2} the value may be "ns1,ns2" or "ns2,ns1".
    Set<String> nameservices = Sets.newHashSet();

    nameservices.addAll(nameServiceNamenodes.keySet());
    ecs.add(new EvaluatedConfig(DFS_NAMESERVICES, COMMA_JOINER.join(nameservices)));

    // Property names are looked up per service version, because the param maps a release to its
    // key name.
    String dfsHAProxyProviderPropertyName =
        HdfsParams.DFS_HA_PROXY_PROVIDER.getPropertyNameMap().get(version);
    ParamSpecEvaluator<String> haProxyProviderEvaluator = new ParamSpecEvaluator<String>(
        HdfsParams.DFS_HA_PROXY_PROVIDER);
    String dfsHAProxyProvider = haProxyProviderEvaluator.getParamSpecValue(context);
    // Fails with NullPointerException if the proxy provider param yields no value for this
    // context.
    Preconditions.checkNotNull(dfsHAProxyProvider);

    String autoFailoverEnabledPropertyName =
        HdfsParams.AUTOFAILOVER_ENABLED.getPropertyNameMap().get(version);

    DbService zkService = null;

    try {
      zkService = ConfigEvaluatorHelpers.getDependencyService(sdp.getConfigHelper(),
          hdfsService, "ZOOKEEPER");
    } catch (ConfigGenException e) {
      // ZK service will be null if not found as a dependency. This is fine and
      // we won't try to set the ZooKeeper quorum configuration.
    }

    // True if the HDFS service, the context service or the context role's service belongs to a
    // compute cluster. Any one of them is enough to force the HA-style keys below.
    boolean isComputeConfigs = hdfsService.getCluster().isCompute() ||
      context.getService().getCluster().isCompute() ||
      (context.getRole() != null && context.getRole().getService().getCluster().isCompute());

    // Spit out HA names and active and standby namenodes
    for (String nameService : nameServiceNamenodes.keySet()) {
      // For example, ns1 with a single namenode in a non-compute setup gets no proxy provider,
      // failover or dfs.ha.namenodes keys, while ns1 with two namenodes gets all of them.
      if (nameServiceNamenodes.get(nameService).size() > 1 || isComputeConfigs) {
        // Only write HA proxy information if the nameservice has HA namenodes
        // or for compute clusters.
        ecs.add(new EvaluatedConfig(String.format("%s.%s",
            dfsHAProxyProviderPropertyName,
            nameService),
            dfsHAProxyProvider));

        // Auto-failover is decided per nameservice by the connector; when it is off, neither the
        // failover key nor the quorum is written.
        boolean autoFailoverEnabled = hdfsConnector.isAutoFailoverEnabled(nameService);

        if (autoFailoverEnabled) {
          // The ZooKeeper quorum is only added if ZooKeeper is a dependency.
          ecs.add(new EvaluatedConfig(String.format("%s.%s",
              autoFailoverEnabledPropertyName, nameService),
              String.valueOf(autoFailoverEnabled)));
          // The quorum key has no nameservice suffix. Its value is built from all ZooKeeper server
          // roles and their client port, separated by commas.
          if (zkService != null ) {
            List<DbRole> zkServers = Lists.newLinkedList(zkService.getRolesWithType(
                ZooKeeperServiceHandler.RoleNames.SERVER.name()));
            String zkQuorum = ConfigEvaluatorHelpers.getHostPortForRoles(
                zkServers,
                ZooKeeperParams.CLIENT_PORT,
                sdp,
                ",",
                false);
            ecs.add(new EvaluatedConfig(
                String.format("%s", HA_ZOOKEEPER_QUORUM),
                zkQuorum
            ));
          }
        }

        // Spit out namenode IDs
        ecs.add(new EvaluatedConfig(
            String.format("%s.%s", DFS_HA_NAMENODES, nameService),
            COMMA_JOINER.join(nameServiceNamenodes.get(nameService))));
      }
    }

    // Only namenode and secondary namenode roles receive the secondary namenode addresses.
    if (currentRoleType == HdfsServiceHandler.RoleNames.NAMENODE ||
        currentRoleType == HdfsServiceHandler.RoleNames.SECONDARYNAMENODE) {
      // spit out the SNN HTTP address
      addSNNConfigs(hdfsConnector, ecs);
    }

    final String nameDirPropName =
        HdfsParams.DFS_NAME_DIR_LIST.getPropertyNameMap().get(version);
    final String nnSharedEditsDirPropName =
        HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR.getPropertyNameMap().get(version);
    final String nnEditsDirPropName =
        HdfsParams.DFS_NAMENODE_EDITS_DIR.getPropertyNameMap().get(version);
    final String nnHttpAddressPropName =
        HdfsParams.NAMENODE_WEB_UI_PORT.getPropertyNameMap().get(version);
    final String nnServiceRPCAddressPropName = HdfsParams.NAMENODE_HDFS_SERVICE_RPC_PORT.getPropertyNameMap()
        .get(version);

    // Generate other generic NN configs in context of nameservice and namenode ids
    for (Map.Entry<String, String> entry : nameServiceNamenodes.entries()) {
      // Visits each (nameservice, namenode id) pair once, so a nameservice with two namenodes
      // produces two sets of address keys.
      final String nameService = entry.getKey();
      final String nnID = entry.getValue();
      final String nnHost = nnHosts.get(nnID);

      String nnIDHASuffix = "";
      // For example, ns1 with nn1 and nn2 gives "dfs.namenode.rpc-address.ns1.nn1", while a lone
      // non-compute namenode gives "dfs.namenode.rpc-address.ns1".
      if (nameServiceNamenodes.get(nameService).size() > 1 || isComputeConfigs) {
        // HA Namenode.
        nnIDHASuffix = "." + nnID;
      }

      // Directory keys are written only for the NameNode role itself; other roles get only the
      // address keys.
      if (currentRoleType == HdfsServiceHandler.RoleNames.NAMENODE) {
        // Add the directories
        ecs.add(new EvaluatedConfig(String.format("%s.%s%s",
            nameDirPropName,
            nameService,
            nnIDHASuffix),
            nnDirs.get(nnID)));

        String nnSharedEditsDir = nnSharedEditsDirs.get(nnID);
        if (nnSharedEditsDir != null) {
          ecs.add(new EvaluatedConfig(String.format("%s.%s%s",
              nnSharedEditsDirPropName,
              nameService,
              nnIDHASuffix),
              nnSharedEditsDir));
        }

        String nnEditsDir = nnEditsDirs.get(nnID);
        if (nnEditsDir != null) {
          ecs.add(new EvaluatedConfig(String.format("%s.%s%s",
              nnEditsDirPropName,
              nameService,
              nnIDHASuffix),
              nnEditsDir));
        }
      }

      // Add DFS RPC address
      String rpcHost = nnHost;

      // If binding to wildcard address, we set the bind host and use the
      // role's host for the rpc address.
      if (rpcHost.equals("0.0.0.0")) {
        ecs.add(new EvaluatedConfig("dfs.namenode.rpc-bind-host",
            "0.0.0.0"));
        // The wildcard is set only when the namenode equals the context role, so role is non-null
        // here and this is the namenode's own host.
        rpcHost = role.getHost().getName();
      }

      ecs.add(new EvaluatedConfig(String.format("%s.%s%s",
          "dfs.namenode.rpc-address",
          nameService,
          nnIDHASuffix),
          String.format("%s:%s", rpcHost, nnPorts.get(nnID))));

      // If the NN service RPC port is set, we should add it.
      Long nnServiceRpcPort = nnServiceRPCPorts.get(nnID);
      // The service RPC, HTTP and HTTPS addresses use nnHost unchanged, unlike the RPC address
      // above.
      if (nnServiceRpcPort != null) {
        ecs.add(new EvaluatedConfig(String.format("%s.%s%s",
            nnServiceRPCAddressPropName,
            nameService,
            nnIDHASuffix),
            String.format("%s:%s", nnHost, nnServiceRpcPort)));
      }

      // http address
      ecs.add(new EvaluatedConfig(String.format("%s.%s%s",
          nnHttpAddressPropName,
          nameService,
          nnIDHASuffix),
          String.format("%s:%s", nnHost, nnHttpPorts.get(nnID))));

      // https address
      ecs.add(new EvaluatedConfig(String.format("%s.%s%s",
          DFS_NAMENODE_HTTPS_ADDRESS,
          nameService,
          nnIDHASuffix),
          String.format("%s:%s", nnHost, nnHttpsPorts.get(nnID))));
    }

    return ecs;
  }

  /**
   * For each secondary namenode, adds its HTTP and HTTPS addresses under keys suffixed with the
   * nameservice read from its own config. Unlike the namenode keys, these have no namenode-id
   * suffix.
   */
  private void addSNNConfigs(HdfsConnector connector, List<EvaluatedConfig> ecs)
      throws ConfigGenException {
    DbService hdfsService = connector.getService();
    final String snnHttpAddressPropName =
        HdfsParams.SECONDARY_NAMENODE_WEB_PORT.getPropertyNameMap().
            get(hdfsService.getServiceVersion());
    for (DbRole snn : connector.getSecondaryNameNodes()) {
      Map<String, String> snnConfigs = snn.getConfigsMap();
      try {
        // Read from the secondary namenode's config; no fallback name is applied here.
        String nameservice =
            HdfsParams.DFS_SECONDARYNAMENODE_NAMESERVICE.extractFromStringMap(
                snnConfigs, hdfsService.getServiceVersion());
        String snnHost = snn.getHost().getName();
        Long snnHttpPort =
            HdfsParams.SECONDARY_NAMENODE_WEB_PORT.extractFromStringMap(
                snnConfigs, hdfsService.getServiceVersion());
        Long snnHttpsPort =
            HdfsParams.SECONDARY_NAMENODE_HTTPS_PORT.extractFromStringMap(
                snnConfigs, hdfsService.getServiceVersion());
        // Produces "<host>:<port>" from the secondary namenode's host name and configured web
        // port.
        ecs.add(
            new EvaluatedConfig(String.format("%s.%s", snnHttpAddressPropName,
                nameservice), String.format("%s:%d", snnHost, snnHttpPort)));
        ecs.add(new EvaluatedConfig(String.format("%s.%s",
            DFS_NAMENODE_SECONDARY_HTTPS_ADDRESS, nameservice), String.format(
            "%s:%d",
            snnHost,
            snnHttpsPort)));
      } catch (ParamParseException e) {
        // Any param parse failure aborts evaluation for all secondary namenodes.
        throw new ConfigGenException(
            "Unable to generate federation configs", e);
      }
    }
  }
}
