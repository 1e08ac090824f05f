package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.command.AutoFailoverCommandArguments;
import com.wellerix.cmf.command.EnableNnHaJnArgs;
import com.wellerix.cmf.command.HaFedCommandArguments;
import com.wellerix.cmf.command.JournalNodeArguments;
import com.wellerix.cmf.command.QuorumJournalArguments;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.DisableNNHACmdArgs;
import com.wellerix.cmf.service.hdfs.EnableNNHACmdArgs;
import com.wellerix.cmf.service.hdfs.HdfsFailoverCommand;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.NameNodeRoleHandler;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.server.cmf.DbRoleNameGenerator;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Helpers shared by the wizards and commands that enable or disable NameNode high availability,
 * automatic failover and federation (nameservices) of an HDFS service.
 */
public class HaFedWizardUtils {

  /** The prefix of generated nameservice names. */
  private static final String NAMESERVICE_PREFIX = "nameservice";
  /** The form of a valid nameservice name. */
  private static final String NAMESERVICE_REGEX = "[a-zA-Z0-9-]+";
  private static final Pattern NAMESERVICE_PATTERN = Pattern.compile(NAMESERVICE_REGEX);
  /** The zookeeper name the wizards send when the user chose none. */
  private static final String NO_ZK = "none";

  /** Directory configs that a new or changed role must not leave empty. */
  private static final Set<ParamSpec<?>> NON_EMPTY_DIRS = ImmutableSet.<ParamSpec<?>>of(
      HdfsParams.DFS_NAME_DIR_LIST,
      HdfsParams.DFS_JOURNALNODE_EDITS_DIR,
      HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR,
      HdfsParams.FS_CHECKPOINT_DIR_LIST);

  private HaFedWizardUtils() {
  }

  /**
   * The quorum journal name for an HA pair: the one the active NameNode already has, else the
   * nameservice.
   */
  public static String getQjName(DbRole ann, String nameservice) {
    try {
      String existing = HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME.extractFromStringMap(
          ann.getConfigsMap(), ann.getService().getServiceVersion());
      return existing != null ? existing : nameservice;
    } catch (ParamParseException e) {
      throw new IllegalArgumentException(
          "Could not parse the quorum journal name of NameNode " + ann.getName(), e);
    }
  }

  /**
   * The nameservice of the NameNode, or a new one if it has none.
   */
  public static String getNameservice(ServiceHandlerRegistry shr, DbRole nn) {
    return generateNameservice((HdfsServiceHandler) shr.get(nn.getService()), nn);
  }

  /**
   * The nameservice of the NameNode, or a new unused one if it has none.
   */
  public static String generateNameservice(HdfsServiceHandler hdfsSH, DbRole nn) {
    String nameservice = hdfsSH.getNameNodeRoleHandler().getNameservice(nn);
    return nameservice != null ? nameservice : generateNameservice(hdfsSH, nn.getService());
  }

  /**
   * A new nameservice name for the HDFS service: "nameservice" and the number after the count of
   * the existing nameservices, or the first free number above it.
   */
  public static String generateNameservice(HdfsServiceHandler hdfsSH, DbService hdfs) {
    Set<String> existing = hdfsSH.getNameservices(hdfs);
    int i = existing.size() + 1;
    while (existing.contains(NAMESERVICE_PREFIX + i)) {
      i++;
    }
    return NAMESERVICE_PREFIX + i;
  }

  /**
   * The nameservice that the NameNode keeps when HA is disabled: none ("") if it is the only
   * nameservice of the service, else its own.
   */
  public static String getDisableHANameservice(HdfsServiceHandler hdfsSH, DbRole ann) {
    if (hdfsSH.getNameservices(ann.getService()).size() <= 1) {
      return "";
    }
    return Strings.nullToEmpty(hdfsSH.getNameNodeRoleHandler().getNameservice(ann));
  }

  /**
   * The NameNodes of the nameservice, or all NameNodes of the service if no nameservice is given.
   */
  public static Set<DbRole> getNameNodes(CmfEntityManager cmfEM, HdfsServiceHandler hdfsSH,
      DbService hdfs, String nameservice) {
    if (Strings.isNullOrEmpty(nameservice)) {
      return hdfsSH.getNameNodes(hdfs);
    }
    return hdfsSH.getNameNodes(hdfs, nameservice);
  }

  /**
   * The name of the role of the given type on the host: the existing role's, else the name a new
   * role there gets.
   */
  public static String getRoleName(CmfEntityManager cmfEM, DbService service, String roleType,
      String hostId) {
    DbHost host = cmfEM.findHostByHostId(hostId);
    Preconditions.checkArgument(host != null, "No host with id %s", hostId);
    for (DbRole role : service.getRolesWithType(roleType)) {
      if (host.equals(role.getHost())) {
        return role.getName();
      }
    }
    return DbRoleNameGenerator.generate(service, host, roleType);
  }

  /**
   * The role-type values that the wizard suggests for the active NameNode: its name directories
   * and, unless HA is enabled or no reconfiguration is generated, its shared edits directory.
   * Unset values are "".
   */
  public static Map<String, String> getAnnConfigs(HdfsServiceHandler hdfsSH, DbService hdfs,
      DbRole nn, boolean generateReconfigs, boolean haEnabled) {
    Map<String, String> configs = Maps.newHashMap();
    Map<String, String> groupConfigs = nn.getRoleConfigGroup().getConfigsMap();
    putConfig(configs, groupConfigs, HdfsParams.DFS_NAME_DIR_LIST);
    if (generateReconfigs && !haEnabled) {
      putConfig(configs, groupConfigs, HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR);
    }
    return configs;
  }

  /**
   * The role-type values that the wizard suggests for the secondary NameNode: its checkpoint
   * directories, "" if unset.
   */
  public static Map<String, String> getSNNConfigs(HdfsServiceHandler hdfsSH, DbService hdfs,
      DbRole snn) {
    Map<String, String> configs = Maps.newHashMap();
    putConfig(configs, snn.getRoleConfigGroup().getConfigsMap(),
        HdfsParams.FS_CHECKPOINT_DIR_LIST);
    return configs;
  }

  private static void putConfig(Map<String, String> configs, Map<String, String> from,
      ParamSpec<?> ps) {
    configs.put(ps.getTemplateName(), Strings.nullToEmpty(from.get(ps.getTemplateName())));
  }

  /**
   * Checks the values of all the automatic configurations.
   *
   * @return the error messages, empty if all values are valid
   */
  public static List<String> validateAutoConfigs(ServiceHandlerRegistry shr,
      HdfsServiceHandler hdfsSH, AutoConfigCollection acc) {
    List<String> errors = Lists.newArrayList();
    for (AutoConfig ac : acc.getAutoConfigs()) {
      errors.addAll(validateAutoConfig(shr, hdfsSH, ac, acc.getAutoConfigs()));
    }
    return errors;
  }

  /**
   * Whether the NameNode may hold the nameservice that ac gives its role: it is the role's HA
   * partner, or the same changes put it in that nameservice too (as enabling HA does for the
   * active NameNode and its new standby).
   */
  private static boolean sharesNameservice(NameNodeRoleHandler nnRH, AutoConfig ac, DbRole nn,
      List<AutoConfig> others) {
    if (ac.getRole() == null) {
      return false;
    }
    if (ac.getRole().equals(nnRH.getHAPartner(nn))) {
      return true;
    }
    for (AutoConfig other : others) {
      if (nn.equals(other.getRole()) && ac.getParamSpec().equals(other.getParamSpec())
          && ac.getNewValue().equals(other.getNewValue())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks the value of one automatic configuration: directories must not be empty, and a
   * nameservice must be well formed and not be used by another NameNode.
   *
   * @return the error messages, empty if the value is valid
   */
  public static List<String> validateAutoConfig(ServiceHandlerRegistry shr,
      HdfsServiceHandler hdfsSH, AutoConfig ac) {
    return validateAutoConfig(shr, hdfsSH, ac, ImmutableList.<AutoConfig>of());
  }

  /**
   * As above, where others are the automatic configurations applied together with ac.
   */
  private static List<String> validateAutoConfig(ServiceHandlerRegistry shr,
      HdfsServiceHandler hdfsSH, AutoConfig ac, List<AutoConfig> others) {
    List<String> errors = Lists.newArrayList();
    ParamSpec<?> ps = ac.getParamSpec();
    String value = ac.getNewValue();
    if (NON_EMPTY_DIRS.contains(ps) && Strings.isNullOrEmpty(value)) {
      String owner = ac.getRole() != null
          ? "role on " + ac.getRole().getHost().getHostId()
          : "role config group " + (ac.getRoleConfigGroup() != null
              ? ac.getRoleConfigGroup().getName() : ac.getService().getName());
      errors.add("Value of " + ps.getDisplayName() + " of " + owner + " cannot be empty");
    } else if (HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.equals(ps)
        && !Strings.isNullOrEmpty(value)) {
      if (!NAMESERVICE_PATTERN.matcher(value).matches()) {
        errors.add("Value of " + ps.getDisplayName() + " should match " + NAMESERVICE_REGEX);
      }
      DbService hdfs = ac.getRole() != null ? ac.getRole().getService() : ac.getService();
      NameNodeRoleHandler nnRH = hdfsSH.getNameNodeRoleHandler();
      for (DbRole nn : hdfsSH.getNameNodes(hdfs)) {
        if (!nn.equals(ac.getRole()) && value.equals(nnRH.getNameservice(nn))
            && !sharesNameservice(nnRH, ac, nn, others)) {
          errors.add("Nameservice " + value + " already exists");
          break;
        }
      }
    }
    return errors;
  }

  /**
   * The Hue services that use this HDFS service's WebHDFS through a NameNode and so must be
   * pointed at an HttpFS role once the NameNode may fail over. Empty if WebHDFS is disabled.
   */
  public static List<String> getHueServicesForReconfiguration(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr, HdfsServiceHandler hdfsSH, DbService hdfs) {
    List<String> names = Lists.newArrayList();
    Boolean webhdfs;
    try {
      webhdfs = HdfsParams.DFS_WEBHDFS_ENABLED.extractFromStringMap(
          hdfs.getConfigsMap(), hdfs.getServiceVersion());
    } catch (ParamParseException e) {
      throw new IllegalArgumentException("Could not parse WebHDFS setting of " + hdfs.getName(), e);
    }
    if (webhdfs == null || !webhdfs) {
      return names;
    }
    for (DbService hue : DependencyUtils.getDependentServicesOfType(cmfEM, shr, hdfs,
        HueServiceHandler.SERVICE_TYPE)) {
      String webhdfsRole = hue.getConfigsMap().get(HueParams.WEBHDFS.getTemplateName());
      DbRole role = webhdfsRole == null ? null : cmfEM.findRoleByName(webhdfsRole);
      if (role == null
          || !HdfsServiceHandler.RoleNames.HTTPFS.name().equals(role.getRoleType())) {
        names.add(hue.getName());
      }
    }
    return names;
  }

  /**
   * The ZooKeeper service for automatic failover: the one named, or any of the cluster if the
   * name is null or "none".
   *
   * @throws IllegalStateException if there is no such ZooKeeper service
   */
  public static DbService getZooKeeperForAutoFailover(CmfEntityManager cmfEM, DbCluster cluster,
      String zkName) {
    List<DbService> zks =
        cmfEM.findServicesInClusterByType(cluster, ZooKeeperServiceHandler.SERVICE_TYPE);
    if (zkName == null || NO_ZK.equals(zkName)) {
      if (zks.isEmpty()) {
        throw new IllegalStateException(I18n.t("message.command.service.hdfs.ha.noZKAvailable"));
      }
      return zks.get(0);
    }
    for (DbService zk : zks) {
      if (zkName.equals(zk.getName())) {
        return zk;
      }
    }
    throw new IllegalStateException(
        I18n.t("message.command.service.hdfs.ha.invalidZkName", zkName));
  }

  /**
   * Checks that the ZooKeeper service can serve automatic failover: at least one of its servers
   * runs.
   *
   * @throws IllegalStateException if no server runs
   */
  public static void checkZooKeeperSuitablilityForAutomaticFailover(DbService zk) {
    for (DbRole server : zk.getRolesWithType(ZooKeeperServiceHandler.RoleNames.SERVER.name())) {
      if (server.getConfiguredStatusEnum() == RoleState.RUNNING) {
        return;
      }
    }
    throw new IllegalStateException(
        I18n.t("message.command.service.hdfs.ha.noZKServerAvailable", zk.getName()));
  }

  /**
   * Runs a command of the HDFS service.
   */
  public static DbCommand executeServiceCommand(CmfEntityManager cmfEM,
      OperationsManager opsManager, DbService service, String commandName, SvcCmdArgs args) {
    return opsManager.executeServiceCmd(cmfEM, service, commandName, args);
  }

  /**
   * Makes the named NameNode active by failing over from its HA partner.
   */
  public static DbCommand executeHAFailoverCommand(CmfEntityManager cmfEM,
      OperationsManager opsManager, NameNodeRoleHandler nnRH, DbService service,
      String annName, boolean force) {
    DbRole ann = cmfEM.findRoleByName(annName);
    Preconditions.checkArgument(ann != null, "No NameNode named %s", annName);
    DbRole partner = nnRH.getHAPartner(ann);
    Preconditions.checkArgument(partner != null, "NameNode %s is not highly available", annName);
    return executeServiceCommand(cmfEM, opsManager, service, HdfsFailoverCommand.COMMAND_NAME,
        SvcCmdArgs.of(partner.getName(), annName, Boolean.toString(force)));
  }
  /**
   * The arguments to enable automatic failover of an HA nameservice: failover controllers on the
   * hosts of both NameNodes, automatic failover on both NameNodes, and the service's ZooKeeper
   * (or any of the cluster if none is set), which must have a running server.
   */
  public static AutoFailoverCommandArguments prepareEnableAutoFailoverArguemnts(
      CmfEntityManager cmfEM, HdfsServiceHandler hdfsSH, DbService hdfs, String nameservice) {
    NameserviceInfo nsi = getHaNameserviceInfo(hdfsSH, hdfs, nameservice);
    AutoFailoverCommandArguments args = new AutoFailoverCommandArguments();
    setHaPair(args, nsi);
    String fcType = HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.name();
    args.setAnnFCName(getRoleName(cmfEM, hdfs, fcType, args.getAnnHostId()));
    args.setSbnFCName(getRoleName(cmfEM, hdfs, fcType, args.getSbnHostId()));
    Map<String, String> nnConfigs =
        ImmutableMap.of(HdfsParams.AUTOFAILOVER_ENABLED.getTemplateName(), "true");
    args.setAnnConfigs(nnConfigs);
    args.setSbnConfigs(nnConfigs);
    String zkName = hdfs.getServiceConfigsMap().get(HdfsParams.ZOOKEEPER.getTemplateName());
    DbService zk = getZooKeeperForAutoFailover(cmfEM, hdfs.getCluster(), zkName);
    checkZooKeeperSuitablilityForAutomaticFailover(zk);
    args.setServiceConfigs(ImmutableMap.of(HdfsParams.ZOOKEEPER.getTemplateName(), zk.getName()));
    return args;
  }

  /**
   * The arguments to disable automatic failover of an HA nameservice: its failover controllers
   * (if any) go and both NameNodes fail over manually.
   */
  public static AutoFailoverCommandArguments prepareDisableAutoFailoverArguemnts(
      CmfEntityManager cmfEM, HdfsServiceHandler hdfsSH, DbService hdfs, String nameservice) {
    NameserviceInfo nsi = getHaNameserviceInfo(hdfsSH, hdfs, nameservice);
    AutoFailoverCommandArguments args = new AutoFailoverCommandArguments();
    setHaPair(args, nsi);
    args.setAnnFCName(nsi.getAnnfc() == null ? null : nsi.getAnnfc().getName());
    args.setSbnFCName(nsi.getSbnfc() == null ? null : nsi.getSbnfc().getName());
    Map<String, String> nnConfigs =
        ImmutableMap.of(HdfsParams.AUTOFAILOVER_ENABLED.getTemplateName(), "false");
    args.setAnnConfigs(nnConfigs);
    args.setSbnConfigs(nnConfigs);
    return args;
  }

  /**
   * The arguments to delete a nameservice: its active NameNode and its standby or secondary
   * NameNode.
   */
  public static HaFedCommandArguments prepareDeleteNameserviceArguments(CmfEntityManager cmfEM,
      DbService hdfs, NameserviceInfo nsi, boolean startDependentServices,
      boolean deployClientConfigs) {
    Preconditions.checkArgument(nsi != null && nsi.getAnn() != null,
        "Nameservice has no active NameNode");
    HaFedCommandArguments args = new HaFedCommandArguments();
    args.setAnnName(nsi.getAnn().getName());
    args.setAnnHostId(nsi.getAnn().getHost().getHostId());
    if (nsi.getSbn() != null) {
      args.setSbnName(nsi.getSbn().getName());
      args.setSbnHostId(nsi.getSbn().getHost().getHostId());
    } else if (nsi.getSnn() != null) {
      args.setSnnName(nsi.getSnn().getName());
      args.setSnnHostId(nsi.getSnn().getHost().getHostId());
    }
    args.setStartDependentServices(startDependentServices);
    args.setDeployClientConfigs(deployClientConfigs);
    return args;
  }

  private static NameserviceInfo getHaNameserviceInfo(HdfsServiceHandler hdfsSH, DbService hdfs,
      String nameservice) {
    NameserviceInfo nsi =
        hdfsSH.getNameserviceHandler().getNameserviceInfo(hdfs, nameservice);
    Preconditions.checkArgument(nsi != null && nsi.getAnn() != null && nsi.getSbn() != null,
        "Nameservice %s is not highly available", nameservice);
    return nsi;
  }

  private static void setHaPair(HaFedCommandArguments args, NameserviceInfo nsi) {
    args.setAnnName(nsi.getAnn().getName());
    args.setAnnHostId(nsi.getAnn().getHost().getHostId());
    args.setSbnName(nsi.getSbn().getName());
    args.setSbnHostId(nsi.getSbn().getHost().getHostId());
  }
  /**
   * The automatic configurations to enable HA for the NameNode: the nameservice of both
   * NameNodes, the name directories of the new standby, and either a shared edits directory or,
   * with quorum journal, the journal name and the edits directory of each JournalNode.
   */
  public static AutoConfigCollection getAutoConfigsForEnableHA(CmfEntityManager cmfEM,
      HdfsServiceHandler hdfsSH, DbRole ann, String sbnHostId, boolean enableQJ,
      Set<String> jnHostIds, AutoConfigComparator cmp) {
    DbService hdfs = ann.getService();
    NameNodeRoleHandler nnRH = hdfsSH.getNameNodeRoleHandler();
    String nnType = HdfsServiceHandler.RoleNames.NAMENODE.name();
    DbRole sbn = getRole(cmfEM, hdfs, nnType, sbnHostId);
    String nameservice = generateNameservice(hdfsSH, ann);
    Map<String, String> annConfigs = ann.getConfigsMap();

    List<AutoConfig> acs = Lists.newArrayList();
    ParamSpec<?> nsPS = HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE;
    acs.add(AutoConfig.updateRoleConfig(ann, nsPS,
        Strings.nullToEmpty(nnRH.getNameservice(ann)), nameservice));
    acs.add(roleConfig(sbn, nsPS, nameservice));
    acs.add(roleConfig(sbn, HdfsParams.DFS_NAME_DIR_LIST, groupValue(sbn,
        HdfsParams.DFS_NAME_DIR_LIST)));
    if (enableQJ) {
      ParamSpec<?> qjPS = HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME;
      String qjName = getQjName(ann, nameservice);
      acs.add(AutoConfig.updateRoleConfig(ann, qjPS,
          Strings.nullToEmpty(annConfigs.get(qjPS.getTemplateName())), qjName));
      acs.add(roleConfig(sbn, qjPS, qjName));
      String jnType = HdfsServiceHandler.RoleNames.JOURNALNODE.name();
      for (String jnHostId : jnHostIds) {
        DbRole jn = getRole(cmfEM, hdfs, jnType, jnHostId);
        acs.add(roleConfig(jn, HdfsParams.DFS_JOURNALNODE_EDITS_DIR,
            groupValue(jn, HdfsParams.DFS_JOURNALNODE_EDITS_DIR)));
      }
    } else {
      ParamSpec<?> sharedPS = HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR;
      String current = Strings.nullToEmpty(annConfigs.get(sharedPS.getTemplateName()));
      String shared = current.isEmpty() ? groupValue(ann, sharedPS) : current;
      acs.add(AutoConfig.updateRoleConfig(ann, sharedPS, current, shared));
      acs.add(roleConfig(sbn, sharedPS, shared));
    }
    // Fencing as the API's enable HA sets it: none needed with a quorum journal.
    ParamSpec<?> fencingPS = HdfsParams.DFS_HA_FENCING_METHODS;
    acs.add(AutoConfig.updateServiceConfig(hdfs, fencingPS,
        Strings.nullToEmpty(hdfs.getServiceConfigsMap().get(fencingPS.getTemplateName())),
        enableQJ ? "shell(true)" : "shell(./cloudera_manager_agent_fencer.py)"));
    return new AutoConfigCollection(acs, cmp);
  }

  /**
   * The arguments of the command that enables HA for the NameNode, with the values of the
   * automatic configurations.
   */
  public static QuorumJournalArguments prepareEnableHaArguments(CmfEntityManager cmfEM,
      HdfsServiceHandler hdfsSH, DbRole ann, String sbnHostId, boolean enableQJ,
      Set<String> jnHostIds, AutoConfigCollection acc, boolean startDependentServices,
      boolean deployClientConfigs) {
    DbService hdfs = ann.getService();
    String sbnName =
        getRoleName(cmfEM, hdfs, HdfsServiceHandler.RoleNames.NAMENODE.name(), sbnHostId);
    QuorumJournalArguments args = new QuorumJournalArguments();
    args.setAnnName(ann.getName());
    args.setAnnHostId(ann.getHost().getHostId());
    args.setSbnName(sbnName);
    args.setSbnHostId(sbnHostId);
    DbRole snn = getSecondaryNameNode(hdfsSH, ann);
    if (snn != null) {
      args.setSnnName(snn.getName());
      args.setSnnHostId(snn.getHost().getHostId());
    }
    args.setAnnConfigs(roleConfigs(acc, ann.getName()));
    args.setSbnConfigs(roleConfigs(acc, sbnName));
    args.setServiceConfigs(serviceConfigs(acc));
    args.setEnableQuorumJournal(enableQJ);
    if (enableQJ) {
      Set<JournalNodeArguments> jns = Sets.newLinkedHashSet();
      for (String jnHostId : jnHostIds) {
        JournalNodeArguments jn = new JournalNodeArguments();
        jn.setJnName(getRoleName(cmfEM, hdfs,
            HdfsServiceHandler.RoleNames.JOURNALNODE.name(), jnHostId));
        jn.setJnHostId(jnHostId);
        jn.setJnConfigs(roleConfigs(acc, jn.getJnName()));
        jns.add(jn);
      }
      args.setJns(jns);
    }
    args.setStartDependentServices(startDependentServices);
    args.setDeployClientConfigs(deployClientConfigs);
    return args;
  }

  /**
   * The arguments of the command that enables HA for the NameNode with quorum journal and
   * automatic failover. Role names are left to the command.
   */
  public static EnableNNHACmdArgs prepareEnableNnHaArguments(CmfEntityManager cmfEM,
      HdfsServiceHandler hdfsSH, DbRole ann, String sbnHostId, boolean enableQJ,
      Set<String> jnHostIds, AutoConfigCollection acc, String nameservice,
      boolean forceInitZNode, boolean clearExistingStandbyNameDirs,
      boolean clearExistingJnEditsDir) {
    Preconditions.checkArgument(enableQJ, "HA of the NameNode needs a quorum journal");
    DbService hdfs = ann.getService();
    String nnType = HdfsServiceHandler.RoleNames.NAMENODE.name();
    String sbnName = getRoleName(cmfEM, hdfs, nnType, sbnHostId);
    Map<String, String> annConfigs = roleConfigs(acc, ann.getName());
    Map<String, String> sbnConfigs = roleConfigs(acc, sbnName);

    EnableNNHACmdArgs args = new EnableNNHACmdArgs();
    args.setActiveNnName(ann.getName());
    args.setStandbyNnHostId(sbnHostId);
    String nameDirs = sbnConfigs.get(HdfsParams.DFS_NAME_DIR_LIST.getTemplateName());
    if (!Strings.isNullOrEmpty(nameDirs)) {
      args.setStandbyNameDirList(splitList(nameDirs));
    }
    String ns = !Strings.isNullOrEmpty(nameservice) ? nameservice
        : annConfigs.get(HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName());
    args.setNameservice(ns);
    args.setQjName(annConfigs.get(HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME.getTemplateName()));
    if (hdfs.getServiceConfigsMap().get(HdfsParams.ZOOKEEPER.getTemplateName()) == null) {
      args.setZkNameForAutoFailover(
          getZooKeeperForAutoFailover(cmfEM, hdfs.getCluster(), null).getName());
    }
    String jnType = HdfsServiceHandler.RoleNames.JOURNALNODE.name();
    Set<EnableNnHaJnArgs> jns = Sets.newLinkedHashSet();
    for (String jnHostId : jnHostIds) {
      EnableNnHaJnArgs jn = new EnableNnHaJnArgs();
      jn.setJnHostId(jnHostId);
      String editsDir = roleConfigs(acc, getRoleName(cmfEM, hdfs, jnType, jnHostId))
          .get(HdfsParams.DFS_JOURNALNODE_EDITS_DIR.getTemplateName());
      jn.setJnEditsDir(Strings.emptyToNull(editsDir));
      jns.add(jn);
    }
    args.setJns(jns);
    args.setForceInitZNode(forceInitZNode);
    args.setClearExistingStandbyNameDirs(clearExistingStandbyNameDirs);
    args.setClearExistingJnEditsDir(clearExistingJnEditsDir);
    return args;
  }

  /**
   * The automatic configurations to disable HA of the NameNode: the nameservice it keeps and the
   * checkpoint directories of the new secondary NameNode.
   */
  public static AutoConfigCollection getAutoConfigsForDisableHA(CmfEntityManager cmfEM,
      HdfsServiceHandler hdfsSH, DbRole ann, String snnHostId, AutoConfigComparator cmp) {
    DbService hdfs = ann.getService();
    DbRole snn = getRole(cmfEM, hdfs,
        HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(), snnHostId);
    List<AutoConfig> acs = Lists.newArrayList();
    ParamSpec<?> nsPS = HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE;
    acs.add(AutoConfig.updateRoleConfig(ann, nsPS,
        Strings.nullToEmpty(hdfsSH.getNameNodeRoleHandler().getNameservice(ann)),
        getDisableHANameservice(hdfsSH, ann)));
    acs.add(roleConfig(snn, HdfsParams.FS_CHECKPOINT_DIR_LIST,
        groupValue(snn, HdfsParams.FS_CHECKPOINT_DIR_LIST)));
    return new AutoConfigCollection(acs, cmp);
  }

  /**
   * The arguments of the command that disables HA of the NameNode: its standby goes and a
   * secondary NameNode comes on the given host.
   */
  public static QuorumJournalArguments prepareDisableHaArguments(CmfEntityManager cmfEM,
      HdfsServiceHandler hdfsSH, DbRole ann, String snnHostId, AutoConfigCollection acc,
      boolean startDependentServices, boolean deployClientConfigs,
      boolean disableQuorumJournal) {
    DbService hdfs = ann.getService();
    String snnName = getRoleName(cmfEM, hdfs,
        HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(), snnHostId);
    QuorumJournalArguments args = new QuorumJournalArguments();
    args.setAnnName(ann.getName());
    args.setAnnHostId(ann.getHost().getHostId());
    DbRole sbn = hdfsSH.getNameNodeRoleHandler().getHAPartner(ann);
    if (sbn != null) {
      args.setSbnName(sbn.getName());
      args.setSbnHostId(sbn.getHost().getHostId());
    }
    args.setSnnName(snnName);
    args.setSnnHostId(snnHostId);
    args.setAnnConfigs(roleConfigs(acc, ann.getName()));
    args.setSnnConfigs(roleConfigs(acc, snnName));
    args.setServiceConfigs(serviceConfigs(acc));
    args.setDisableQuorumJournal(disableQuorumJournal);
    args.setStartDependentServices(startDependentServices);
    args.setDeployClientConfigs(deployClientConfigs);
    return args;
  }

  /**
   * The arguments of the command that disables HA of the NameNode and puts a secondary NameNode
   * on the given host. The role name is left to the command.
   */
  public static DisableNNHACmdArgs prepareDisableNnHaArguments(CmfEntityManager cmfEM,
      HdfsServiceHandler hdfsSH, DbRole ann, String snnHostId, AutoConfigCollection acc) {
    String snnName = getRoleName(cmfEM, ann.getService(),
        HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(), snnHostId);
    DisableNNHACmdArgs args = new DisableNNHACmdArgs();
    args.setActiveNnName(ann.getName());
    args.setSnnHostId(snnHostId);
    String dirs = roleConfigs(acc, snnName)
        .get(HdfsParams.FS_CHECKPOINT_DIR_LIST.getTemplateName());
    if (!Strings.isNullOrEmpty(dirs)) {
      args.setSnnCheckpointDirList(splitList(dirs));
    }
    return args;
  }

  /**
   * The automatic configurations to add a nameservice: the nameservice and mount points of its
   * new NameNode, its name directories, the standby's (with a shared edits directory) if HA is
   * enabled, else the secondary NameNode's checkpoint directories.
   */
  public static AutoConfigCollection getAutoConfigsForAddNameservice(CmfEntityManager cmfEM,
      HdfsServiceHandler hdfsSH, DbService hdfs, NameserviceCreateInfo nsci,
      AutoConfigComparator cmp) {
    String nnType = HdfsServiceHandler.RoleNames.NAMENODE.name();
    List<AutoConfig> acs = Lists.newArrayList();
    List<DbRole> nns = Lists.newArrayList(getRole(cmfEM, hdfs, nnType, nsci.getAnnHostId()));
    if (nsci.isEnableHA()) {
      nns.add(getRole(cmfEM, hdfs, nnType, nsci.getSbnHostId()));
    }
    String mountPoints = nsci.getMountPoints() == null ? ""
        : Joiner.on(',').join(nsci.getMountPoints());
    for (DbRole nn : nns) {
      acs.add(roleConfig(nn, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, nsci.getName()));
      acs.add(roleConfig(nn, HdfsParams.NAMESERVICE_MOUNTPOINTS, mountPoints));
      acs.add(roleConfig(nn, HdfsParams.DFS_NAME_DIR_LIST,
          groupValue(nn, HdfsParams.DFS_NAME_DIR_LIST)));
      if (nsci.isEnableHA()) {
        acs.add(roleConfig(nn, HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR,
            groupValue(nn, HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR)));
      }
    }
    if (!nsci.isEnableHA()) {
      DbRole snn = getRole(cmfEM, hdfs,
          HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(), nsci.getSnnHostId());
      acs.add(roleConfig(snn, HdfsParams.DFS_SECONDARYNAMENODE_NAMESERVICE, nsci.getName()));
      acs.add(roleConfig(snn, HdfsParams.FS_CHECKPOINT_DIR_LIST,
          groupValue(snn, HdfsParams.FS_CHECKPOINT_DIR_LIST)));
    }
    return new AutoConfigCollection(acs, cmp);
  }

  /**
   * The arguments of the command that adds a nameservice, with the values of the automatic
   * configurations.
   */
  public static HaFedCommandArguments prepareAddNameserviceArguments(CmfEntityManager cmfEM,
      DbService hdfs, NameserviceCreateInfo nsci, AutoConfigCollection acc,
      boolean startDependentServices, boolean deployClientConfigs) {
    String nnType = HdfsServiceHandler.RoleNames.NAMENODE.name();
    HaFedCommandArguments args = new HaFedCommandArguments();
    args.setAnnName(getRoleName(cmfEM, hdfs, nnType, nsci.getAnnHostId()));
    args.setAnnHostId(nsci.getAnnHostId());
    args.setAnnConfigs(roleConfigs(acc, args.getAnnName()));
    if (nsci.isEnableHA()) {
      args.setSbnName(getRoleName(cmfEM, hdfs, nnType, nsci.getSbnHostId()));
      args.setSbnHostId(nsci.getSbnHostId());
      args.setSbnConfigs(roleConfigs(acc, args.getSbnName()));
    } else {
      args.setSnnName(getRoleName(cmfEM, hdfs,
          HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(), nsci.getSnnHostId()));
      args.setSnnHostId(nsci.getSnnHostId());
      args.setSnnConfigs(roleConfigs(acc, args.getSnnName()));
    }
    args.setServiceConfigs(serviceConfigs(acc));
    args.setStartDependentServices(startDependentServices);
    args.setDeployClientConfigs(deployClientConfigs);
    return args;
  }

  /**
   * The role of the given type on the host: the existing one, else a new one that is not
   * persisted and only carries the configuration that the role would see.
   */
  private static DbRole getRole(CmfEntityManager cmfEM, DbService service, String roleType,
      String hostId) {
    DbHost host = cmfEM.findHostByHostId(hostId);
    Preconditions.checkArgument(host != null, "No host with id %s", hostId);
    for (DbRole role : service.getRolesWithType(roleType)) {
      if (host.equals(role.getHost())) {
        return role;
      }
    }
    DbRole role = new DbRole(DbRoleNameGenerator.generate(service, host, roleType), roleType);
    role.setService(service);
    role.setHost(host);
    role.setRoleConfigGroup(service.getBaseRoleConfigGroup(roleType));
    return role;
  }

  /** A configuration of a new role, or a change of an existing one. */
  private static AutoConfig roleConfig(DbRole role, ParamSpec<?> ps, String value) {
    if (role.getId() == null) {
      return AutoConfig.createRoleConfig(role, ps, "", value);
    }
    String current = Strings.nullToEmpty(role.getConfigsMap().get(ps.getTemplateName()));
    return AutoConfig.updateRoleConfig(role, ps, current, value);
  }

  /** The value of the role's config group, "" if unset. */
  private static String groupValue(DbRole role, ParamSpec<?> ps) {
    DbRoleConfigGroup group = role.getRoleConfigGroup();
    return group == null ? ""
        : Strings.nullToEmpty(group.getConfigsMap().get(ps.getTemplateName()));
  }

  /** The new values of the automatic configurations of the named role. */
  private static Map<String, String> roleConfigs(AutoConfigCollection acc, String roleName) {
    Map<String, String> configs = Maps.newHashMap();
    for (AutoConfig ac : acc.getAutoConfigs()) {
      if (ac.getRole() != null && roleName.equals(ac.getRole().getName())
          && ac.getNewValue() != null) {
        configs.put(ac.getParamSpec().getTemplateName(), ac.getNewValue());
      }
    }
    return configs;
  }

  /** The new values of the automatic configurations of the service itself. */
  private static Map<String, String> serviceConfigs(AutoConfigCollection acc) {
    Map<String, String> configs = Maps.newHashMap();
    for (AutoConfig ac : acc.getAutoConfigs()) {
      if (ac.getResourceType() == AutoConfig.ResourceType.SERVICE && ac.getNewValue() != null) {
        configs.put(ac.getParamSpec().getTemplateName(), ac.getNewValue());
      }
    }
    return configs;
  }

  /**
   * The secondary NameNode of the NameNode's nameservice, or of the service if the NameNode has
   * no nameservice.
   */
  private static DbRole getSecondaryNameNode(HdfsServiceHandler hdfsSH, DbRole nn) {
    String nameservice = hdfsSH.getNameNodeRoleHandler().getNameservice(nn);
    if (nameservice != null) {
      return hdfsSH.getSecondaryNameNode(nn.getService(), nameservice);
    }
    Set<DbRole> snns = hdfsSH.getSecondaryNameNodes(nn.getService());
    return snns.size() == 1 ? Iterables.getOnlyElement(snns) : null;
  }

  private static List<String> splitList(String value) {
    return Lists.newArrayList(Splitter.on(',').trimResults().omitEmptyStrings().split(value));
  }
}
