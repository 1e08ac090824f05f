/*
 * Converts an HDFS service with one NameNode into an active/standby NameNode pair with automatic
 * failover, by checking the request and then building a single ordered sequence of command steps.
 * constructWork calls validateArgs first, which throws IllegalArgumentException for bad input. It
 * then adds steps that check directories, stop running dependents, create the standby NameNode,
 * two failover controllers and any new JournalNodes, delete the SecondaryNameNode, write configs,
 * initialize, format and start roles, and restart the dependents. Roles that do not yet exist when
 * the work is built are referred to by the string keys below, which are handed to the create-role
 * steps and reused by later config and exec steps, so creation must come before any step that uses
 * a key. checkAvailabilityImpl decides separately whether the command can be offered for a service
 * at all.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.EnableNnHaJnArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.CreateRoleCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.HostValidateWritableEmptyDirsCmdWork;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.common.HaUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Command for enabling HA in HDFS.
 */
public class EnableNNHACommand extends AbstractServiceCmdWorkCommand<EnableNNHACmdArgs> {

  /**
   * Keys for roles created during the run, given to CreateRoleCmdWork and reused by later
   * SetConfigCmdWork and ExecRoleCmdWork steps to refer to the same role. JN_KEY is a prefix: each
   * new JournalNode's key is JN_KEY followed by its host id.
   */
  static final String SBN_KEY = "__ENABLE_NN_HA_SBN__";
  static final String JN_KEY = "__ENABLE_NN_HA_JN__";
  static final String ANN_FC_KEY = "__ENABLE_NN_HA_ANN_FC__";
  static final String SBN_FC_KEY = "__ENABLE_NN_HA_SBN_FC__";

  /**
   * Role type strings compared with DbRole.getRoleType and passed to host validation and role
   * creation.
   */
  private static final String NN = HdfsServiceHandler.RoleNames.NAMENODE.name();
  private static final String FC = HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.name();
  private static final String JN = HdfsServiceHandler.RoleNames.JOURNALNODE.name();
  /**
   * One revision message shared by every config change this command makes.
   */
  private static final MessageWithArgs REV_MSG =
      MessageWithArgs.of(I18nKeys.REVISION_MESSAGE);
  /**
   * JournalNode edits directory parameter, read from the base JournalNode group and from each
   * existing JournalNode, and written either to the group or to each new JournalNode.
   */
  private static final PathParamSpec JN_EDITS_PS = HdfsParams.DFS_JOURNALNODE_EDITS_DIR;

  /**
   * The second constructor argument is the number of arguments the message expects, e.g.
   * BAD_CONFIG and MISSING_CONFIG take 2 (role display name, parameter display name) and START_ANN
   * takes 1 (active NameNode display name).
   */
  public enum I18nKeys implements I18nKey {
    ALREADY_HA("message.command.service.hdfs.enableNnHa.unavailable.alreadyHa", 0),
    ADD_NEW_ROLES("message.command.service.hdfs.enableNnHa.addNewRoles.name", 0),
    BAD_CONFIG("message.command.service.hdfs.enableNnHa.badConfig.name", 2),
    BOOTSTRAP_SBN("message.command.service.hdfs.enableNnHa.bootstrapSbn.name", 0),
    CREATE_TMP("message.command.service.hdfs.enableNnHa.createTmp.name", 0),
    DELETE_SNN("message.command.service.hdfs.enableNnHa.deleteSnn.name", 0),
    DEPLOY_CLIENT_CONFIG("message.command.service.hdfs.enableNnHa.deployClientConfig.name", 0),
    FORMAT_NAMENODE("message.command.service.hdfs.enableNnHa.formatNamenode.name", 0),
    INITIALIZE_SHARED_EDITS("message.command.service.hdfs.enableNnHa.initializeSharedEdits.name", 0),
    INITIALIZE_ZNODE("message.command.service.hdfs.enableNnHa.initializeZnode.name", 0),
    MISSING_CONFIG("message.command.service.hdfs.enableNnHa.missingConfig.name", 2),
    NO_NAMENODES("message.command.service.hdfs.enableNnHa.unavailable.noNameNodes", 0),
    SET_CONFIGS("message.command.service.hdfs.enableNnHa.setConfigs.name", 0),
    START_ANN("message.command.service.hdfs.enableNnHa.startAnn.name", 1),
    START_ANN_FC("message.command.service.hdfs.enableNnHa.startAnnFc.name", 0),
    START_JNS("message.command.service.hdfs.enableNnHa.startJns.name", 0),
    START_SBN("message.command.service.hdfs.enableNnHa.startSbn.name", 0),
    START_SBN_FC("message.command.service.hdfs.enableNnHa.startSbnFc.name", 0),
    START_SERVICES("message.command.service.startDependentServices.name", 1),
    STOP_SERVICES("message.command.service.stopDependentServices.name", 1),
    VALIDATE_JN_EDITS_DIR("message.command.service.hdfs.enableNnHa.validateJnEditsDir.name", 0),
    VALIDATE_SBN_NAME_DIRS("message.command.service.hdfs.enableNnHa.validateSbnNameDirs.name", 0),
    WAIT_ANN_START("message.command.service.hdfs.enableNnHa.waitAnnStart.name", 0),
    WAIT_FOR_GENERATE_CREDENTIALS("message.command.service.hdfs.enableNnHa.waitForGenerateCredentials.name", 0),
    WAIT_SBN_START("message.command.service.hdfs.enableNnHa.waitSbnStart.name", 0),
    REVISION_MESSAGE("message.configureForEnableNnHa.warning", 0);

    private final String key;
    private final int argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * The HDFS handler supplies the NameNode and JournalNode role handlers, the credentials check
   * and the fully-HA check used below.
   */
  protected EnableNNHACommand(HdfsServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  public static final String COMMAND_NAME = "EnableNNHA";

  private final HdfsServiceHandler sh;

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_ENABLE_HA;
  }

  /**
   * Checks the request against the current state in the current CmfEntityManager and throws
   * IllegalArgumentException on any problem; ParamParseException from config parsing is wrapped in
   * RuntimeException. Returns nothing, so constructWork looks up the same entities again.
   */
  @VisibleForTesting
  void validateArgs(DbService hdfs, EnableNNHACmdArgs args) {
    // Active NameNode name must be specified.
    if (args.getActiveNnName() == null) {
      throw new IllegalArgumentException("Name of Active NameNode must be specified");
    }

    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();

    String annName = args.getActiveNnName();
    DbRole ann = em.findRoleByName(annName);
    // That name must represent an actual NN.
    if (ann == null) {
      throw new IllegalArgumentException("Could not find NameNode with name " + annName);
    }

    String hdfsName = hdfs.getDisplayName();
    if (!hdfs.equals(ann.getService())) {
      throw new IllegalArgumentException(
          "Active NameNode doesn't belong to HDFS service " + hdfsName);
    }

    // That role must be a NN that is not already highly available.
    if (!NN.equals(ann.getRoleType())) {
      throw new IllegalArgumentException("Active NameNode with name " + annName +
          " is not of type NAMENODE");
    }
    NameNodeRoleHandler rh = sh.getNameNodeRoleHandler();
    // A NameNode that already has an HA partner cannot be paired again.
    if (rh.getHAPartner(ann) != null) {
      throw new IllegalArgumentException("NameNode " + annName +
          " is already Highly Available.");
    }

    // If a standby name is provided, make sure it's not already a role.
    String sbnName = args.getStandbyNnName();
    // A null standby name skips the collision check; a non-null one must not match any existing
    // role, of any type.
    if (sbnName != null && em.findRoleByName(sbnName) != null) {
      throw new IllegalArgumentException("A role with the specified Standby NameNode's " +
          "name " + sbnName + " already exists");
    }
    // SBN host must be valid.
    HaUtils.validateHost(args.getStandbyNnHostId(), hdfs, NN);

    // The active NameNode's prepared configuration is the source for the existing nameservice and
    // Quorum Journal name checked below.
    Map<String, Object> annConf = rh.prepareConfiguration(ann);
    // If a nameservice is provided, make sure it matches the one that NN already owns.
    String providedNS = args.getNameservice();
    String existingNS = HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.extract(annConf);
    // At least one of the provided and existing nameservice must be present, and if both are they
    // must be equal. Provided "ns1" with none existing passes; provided "ns1" against existing
    // "ns2" fails.
    if (providedNS == null && existingNS == null) {
      throw new IllegalArgumentException("Nameservice must be provided");
    }
    if (providedNS != null && existingNS != null && !providedNS.equals(existingNS)) {
      throw new IllegalArgumentException("Specified nameservice must match the Active " +
          "NameNode's nameservice: " + existingNS);
    }

    // The Quorum Journal name is only checked when provided, and only rejected when the active
    // NameNode already has a different one.
    if (args.getQjName() != null) {
      String existing = HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME.extract(annConf);
      if (existing != null && !args.getQjName().equals(existing)) {
        throw new IllegalArgumentException("Specified Quorum Journal name must match the " +
            "Active NameNode's Quorum Journal name: " + existing);
      }
    }

    // If provided, FC names must not already be roles.
    String afcName = args.getActiveFcName();
    if (afcName != null && em.findRoleByName(afcName) != null) {
      throw new IllegalArgumentException("A role with the specified Active Failover " +
          "Controller's name " + afcName +  " already exists");
    }
    String sfcName = args.getStandbyFcName();
    if (sfcName != null && em.findRoleByName(sfcName) != null) {
      throw new IllegalArgumentException("A role with the specified Standby Failover " +
          "Controller's name " + sfcName +  " already exists");
    }

    // A valid ZK dependency needs to exist.
    String zkName = args.getZkNameForAutoFailover();
    // The service config may already point at a ZooKeeper service. One of that or the named
    // service is required, and if both exist their names must match, so this command can never
    // switch ZooKeeper services.
    try {
      DbService zk = HdfsParams.ZOOKEEPER.extractFromStringMap(hdfs.getServiceConfigsMap(),
          hdfs.getServiceVersion());
      if (zk == null && zkName == null) {
        throw new IllegalArgumentException("ZooKeeper service must be specified for" +
            " Automatic Failover");
      }
      if (zk != null && zkName != null && !zk.getName().equals(zkName)) {
        throw new IllegalArgumentException("ZooKeeper service used by HDFS is already set." +
            " It cannot be changed in this command.");
      }
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    // Only an explicitly named ZooKeeper service is looked up and checked with HaUtils.validateZk;
    // an already configured one is not rechecked here.
    if (zkName != null) {
      DbService zk = em.findServiceByName(zkName);
      if (zk == null) {
        throw new IllegalArgumentException("ZooKeeper service " + zkName + " does not exist");
      }
      HaUtils.validateZk(sdp, zk, hdfs);
    }

    // JN hosts must be valid.
    // JN names, if provided, must not be existing roles.
    // Each new JN needs an edits directory, either its own or the default group's.
    if (args.getJns().isEmpty() && hdfs.getRolesWithType(JN).isEmpty()) {
      throw new IllegalArgumentException("JournalNodes must be described for HDFS High Availability.");
    }
    // With no new JournalNodes the request passes only if the service already has some. The base
    // group's edits directory is the fallback for any new JournalNode without its own; a new
    // JournalNode is rejected if it has neither.
    DbRoleConfigGroup baseJnRcg = hdfs.getBaseRoleConfigGroup(JN);
    String baseJnDir;
    try {
      baseJnDir = JN_EDITS_PS.extractFromStringMap(baseJnRcg.getConfigsMap(),
          hdfs.getServiceVersion());
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    // Each new JournalNode gets a name collision check, a host check against the service for the
    // JOURNALNODE type, and the edits directory rule.
    for (EnableNnHaJnArgs jn : args.getJns()) {
      String jnName = jn.getJnName();
      if (jnName != null && em.findRoleByName(jnName) != null) {
        throw new IllegalArgumentException("A role already exists with specified JournalNode name " + jnName);
      }

      HaUtils.validateHost(jn.getJnHostId(), hdfs, JN);

      if (jn.getJnEditsDir() == null && baseJnDir == null) {
        throw new IllegalArgumentException("Either specify each JournalNode edits directory " +
            "or configure the JournalNode Default Group.");
      }
    }
  }

  /**
   * Validates, then appends CmdSteps in execution order and wraps them in one SeqCmdWork. The
   * order carries the logic: directory checks and stopping dependents come before any role is
   * created, and all config writes come before any role is started or formatted.
   */
  @SuppressWarnings("deprecation")
  @Override
  public CmdWork constructWork(DbService hdfs, EnableNNHACmdArgs args)
      throws CmdNoopException, CmdWorkCreationException {

    // Must run first: the lookups below assume the active NameNode exists and that every host id
    // resolves.
    validateArgs(hdfs, args);

    String serviceName = hdfs.getName();
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();

    DbRole ann = em.findRoleByName(args.getActiveNnName());
    NameNodeRoleHandler nnRh = sh.getNameNodeRoleHandler();
    Map<String, Object> annConfigs = nnRh.prepareConfiguration(ann);
    DbHost sbnHost = em.findHostByHostId(args.getStandbyNnHostId());
    // Each add appends the next step; the returned SeqCmdWork runs them in this order.
    List<CmdStep> steps = Lists.newLinkedList();

    // First, validate that the standby name dirs are writable and empty.
    List<String> sbnDirs = args.getStandbyNameDirList() == null ?
        HdfsParams.DFS_NAME_DIR_LIST.extract(annConfigs) :
        args.getStandbyNameDirList();
    // Standby name dirs default to the active NameNode's name dir list when none are given, so
    // with no list provided the standby uses the same paths. They are checked on the standby host
    // as the NameNode process user and group, with null where the JournalNode checks pass the
    // Quorum Journal name.
    steps.add(CmdStep.of(
        HostValidateWritableEmptyDirsCmdWork.forExplicitDirs(
            sbnHost,
            nnRh.getProcessUser(annConfigs),
            nnRh.getProcessGroup(annConfigs),
            sbnDirs,
            null,
            args.isClearExistingStandbyNameDirs()),
        MessageWithArgs.of(I18nKeys.VALIDATE_SBN_NAME_DIRS)));

    // Second, validate that any JN edits dirs are writable and empty.
    String nameservice = args.getNameservice() == null ?
        HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.extract(annConfigs) :
        args.getNameservice();
    // Nameservice is the provided one or else the active NameNode's. The Quorum Journal name
    // prefers the active NameNode's existing name, then the provided one, then the nameservice:
    // with none existing and none provided, nameservice "ns1" gives Quorum Journal name "ns1".
    String existingQJ = HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME.extract(annConfigs);
    String qjName = existingQJ != null ?
        existingQJ :
        (args.getQjName() == null ? nameservice : args.getQjName());

    // Then, get edits dir paths from RCG.
    DbRoleConfigGroup baseJnRCG = hdfs.getBaseRoleConfigGroup(JN);
    Map<String, String> baseJnRCGConfigs = baseJnRCG.getConfigsMap();
    String baseJnDir;
    try {
      // Same base-group edits directory that validateArgs read; it may be promoted below.
      baseJnDir = JN_EDITS_PS.extractFromStringMap(baseJnRCGConfigs, hdfs.getServiceVersion());
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }

    // Collect the distinct edits dirs specified for new JNs.
    Set<String> jnEditsDirs = Sets.newHashSet();
    for (EnableNnHaJnArgs jnArgs : args.getJns()) {
      if (jnArgs.getJnEditsDir() != null) {
        jnEditsDirs.add(jnArgs.getJnEditsDir());
      }
    }

    // If we need to set an edits dir, and the user specified a uniform one, store that in RCG.
    boolean setJnEditsDirInRcg = false;
    // When the base group has no directory, validateArgs already forced each new JournalNode to
    // name one, so a set of size one means all of them agree, e.g. two JournalNodes both given
    // /data/jn. That value then becomes the base directory and is written once to the group
    // instead of per role.
    if (baseJnDir == null && jnEditsDirs.size() == 1) {
      baseJnDir = Iterables.getOnlyElement(jnEditsDirs);
      setJnEditsDirInRcg = true;
    }

    JournalNodeRoleHandler jnRh = sh.getJournalNodeRoleHandler();
    // New JournalNodes have no role config yet, so their process user and group come from the base
    // group.
    String newJnUser = jnRh.getProcessUserFromStringMap(baseJnRCGConfigs);
    String newJnGroup = jnRh.getProcessGroupFromStringMap(baseJnRCGConfigs);

    // Now, we have a path for every JN. We have to validate dirs on every host.
    List<CmdWork> validateJnEditsWorks = Lists.newArrayList();
    for (EnableNnHaJnArgs jnArgs : args.getJns()) {
      DbHost jnHost = em.findHostByHostId(jnArgs.getJnHostId());
      // validateArgs guarantees each new JournalNode has its own directory or a base one, so this
      // check only fails if that guarantee is broken.
      String editsDir = jnArgs.getJnEditsDir() != null ? jnArgs.getJnEditsDir() : baseJnDir;
      Preconditions.checkNotNull(editsDir);
      validateJnEditsWorks.add(
          HostValidateWritableEmptyDirsCmdWork.forExplicitDirs(
              jnHost,
              newJnUser,
              newJnGroup,
              ImmutableList.of(editsDir),
              qjName,
              args.isClearExistingJnEditsDir()));
    }
    // ...and also on existing JNs.
    for (DbRole existingJn : hdfs.getRolesWithType(JN)) {
      // Existing JournalNodes are checked too, using their own directory and falling back to the
      // base one. Here problems become CmdWorkCreationException: BAD_CONFIG when the value cannot
      // be parsed, MISSING_CONFIG when neither the role nor the base group has a directory.
      Map<String, String> jnConfigs = existingJn.getConfigsMap();
      String editsDir;
      try {
        editsDir = JN_EDITS_PS.extractFromStringMap(jnConfigs, hdfs.getServiceVersion());
      } catch (ParamParseException e) {
        throw new CmdWorkCreationException(MessageWithArgs.of(I18nKeys.BAD_CONFIG, existingJn.getDisplayName(),
            JN_EDITS_PS.getDisplayName()));
      }
      if (editsDir == null) {
        editsDir = baseJnDir;
        if (editsDir == null) {
          throw new CmdWorkCreationException(MessageWithArgs.of(I18nKeys.MISSING_CONFIG, existingJn.getDisplayName(),
              JN_EDITS_PS.getDisplayName()));
        }
      }
      validateJnEditsWorks.add(
          HostValidateWritableEmptyDirsCmdWork.forExplicitDirs(
              existingJn.getHost(),
              jnRh.getProcessUserFromStringMap(jnConfigs),
              jnRh.getProcessGroupFromStringMap(jnConfigs),
              ImmutableList.of(editsDir),
              qjName,
              args.isClearExistingJnEditsDir()));
    }
    // All JournalNode directory checks, new and existing, form a single ScatterCmdWork step.
    steps.add(CmdStep.of(ScatterCmdWork.of(validateJnEditsWorks),
        MessageWithArgs.of(I18nKeys.VALIDATE_JN_EDITS_DIR)));

    // Next, stop all dependent services.
    List<DbService> services = HaUtils.getRunningDependents(hdfs, em, shr, false);
    // The running dependents are captured once and reused at the end to start the same services
    // again; when there are none, both the stop and start steps are left out.
    if (!services.isEmpty()) {
      steps.add(CmdStep.of(
          CommandHelpers.createParallelServicesStopWork(hdfs.getCluster(), services),
          MessageWithArgs.of(I18nKeys.STOP_SERVICES, serviceName)));
    }

    // Create new roles (SBN, Active FC, Standby FC, new JNs).
    List<CmdStep> createRoleWorks = Lists.newArrayList();
    // The standby NameNode and standby failover controller go on the standby host. Role creation
    // runs as one sequential step, and each role's key is what later steps use to find it.
    createRoleWorks.add(CmdStep.of(CreateRoleCmdWork.of(hdfs, sbnHost, NN, args.getStandbyNnName(), SBN_KEY)));
    // The Active FC goes on the Active NameNode's host.
    createRoleWorks.add(CmdStep.of(CreateRoleCmdWork.of(hdfs, ann.getHost(), FC, args.getActiveFcName(), ANN_FC_KEY)));
    createRoleWorks.add(CmdStep.of(CreateRoleCmdWork.of(hdfs, sbnHost, FC, args.getStandbyFcName(), SBN_FC_KEY)));
    for (EnableNnHaJnArgs jn : args.getJns()) {
      createRoleWorks.add(CmdStep.of(
          CreateRoleCmdWork.of(hdfs, em.findHostByHostId(jn.getJnHostId()), JN, jn.getJnName(), JN_KEY+jn.getJnHostId())));
    }
    // All new roles are created in this single step, before credentials, config and start steps
    // need them.
    steps.add(CmdStep.of(SeqCmdWork.of(createRoleWorks), MessageWithArgs.of(I18nKeys.ADD_NEW_ROLES)));

    // Wait for credentials to be generated if the service needs them.
    if (sh.requiresCredentials(em, hdfs)) {
      // Only when the handler reports the service needs credentials does a global wait on
      // GenerateCredentials run, after the new roles exist.
      ExecGlobalCmdWork waitForCredentials =
          ExecGlobalCmdWork.of("GlobalWait", BasicCmdArgs.of("GenerateCredentials"));
      steps.add(CmdStep.of(waitForCredentials,
          MessageWithArgs.of(I18nKeys.WAIT_FOR_GENERATE_CREDENTIALS)));
    }

    // Delete the SecondaryNameNode role.
    DbRole snn = nnRh.getSecondaryNameNode(ann);
    // The active NameNode's SecondaryNameNode is deleted before configs are written and roles
    // started.
    steps.add(CmdStep.of(DeleteRoleCmdWork.of(snn), MessageWithArgs.of(I18nKeys.DELETE_SNN)));

    // Set configs on the NameNodes, JournalNodes and the service.
    List<CmdStep> configWorks = Lists.newArrayList();

    // Set new configs on the ANN: nameservice, QJ name, autofailover enabled,
    // and clear the shared edits dir.
    configWorks.add(CmdStep.of(SetConfigCmdWork.forRole(ann, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE,
        nameservice, REV_MSG)));
    // The active NameNode gets the resolved nameservice and Quorum Journal name, automatic
    // failover on, and a cleared shared edits dir.
    configWorks.add(CmdStep.of(SetConfigCmdWork.forRole(ann, HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME,
        qjName, REV_MSG)));
    configWorks.add(CmdStep.of(SetConfigCmdWork.forRole(ann, HdfsParams.AUTOFAILOVER_ENABLED, true, REV_MSG)));
    configWorks.add(CmdStep.of(SetConfigCmdWork.forRole(ann, HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR, null, REV_MSG)));

    // Now set configs on SBN. Copy over nameservice and QJ.
    configWorks.add(CmdStep.of(SetConfigCmdWork.forRole(SBN_KEY,
        HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, nameservice, REV_MSG)));
    // The standby is set by key to the same nameservice, Quorum Journal name and failover flag as
    // the active one. Its mountpoints are copied from the active NameNode's config as read at
    // build time, and its name dirs are the ones checked in the first step.
    configWorks.add(CmdStep.of(SetConfigCmdWork.forRole(SBN_KEY,
        HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME, qjName, REV_MSG)));
    // Enable autofailover.
    configWorks.add(CmdStep.of(SetConfigCmdWork.forRole(SBN_KEY,
        HdfsParams.AUTOFAILOVER_ENABLED, true, REV_MSG)));
    // Copy the nameservice mountpoints from the ANN.
    configWorks.add(CmdStep.of(SetConfigCmdWork.forRole(SBN_KEY,
        HdfsParams.NAMESERVICE_MOUNTPOINTS,
        HdfsParams.NAMESERVICE_MOUNTPOINTS.extract(annConfigs), REV_MSG)));
    // Set the name dirs to the ones that the user specified.
    configWorks.add(CmdStep.of(SetConfigCmdWork.forRole(SBN_KEY, HdfsParams.DFS_NAME_DIR_LIST, sbnDirs, REV_MSG)));
    // Clear the shared edits dir.
    configWorks.add(CmdStep.of(SetConfigCmdWork.forRole(SBN_KEY,
        HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR, null, REV_MSG)));

    // Set the QJ edits dir. If the RCG config is null and the user specified a uniform dir, store that in RCG.
    if (setJnEditsDirInRcg) {
      // The else branch sets each new JournalNode's own directory by key, passing null for one
      // that gave none; validateArgs ensured the base group then holds a directory.
      configWorks.add(CmdStep.of(SetConfigCmdWork.forRCG(baseJnRCG, JN_EDITS_PS, baseJnDir, REV_MSG)));
    } else {
      for (EnableNnHaJnArgs jn : args.getJns()) {
        configWorks.add(CmdStep.of(SetConfigCmdWork.forRole(JN_KEY+jn.getJnHostId(),
            JN_EDITS_PS, jn.getJnEditsDir(), REV_MSG)));
      }
    }

    // Clear the fencing methods on the hdfs service.
    configWorks.add(CmdStep.of(SetConfigCmdWork.forService(hdfs, HdfsParams.DFS_HA_FENCING_METHODS, null, REV_MSG)));

    // Set the ZK dependency if one was specified.
    if (args.getZkNameForAutoFailover() != null) {
      // The ZooKeeper dependency is only written when one was named; otherwise the existing
      // dependency is left as is.
      configWorks.add(CmdStep.of(SetConfigCmdWork.forService(hdfs, HdfsParams.ZOOKEEPER,
          em.findServiceByName(args.getZkNameForAutoFailover()), REV_MSG)));
    }

    // Every config write runs in order in one step, before any role is started.
    steps.add(CmdStep.of(SeqCmdWork.of(configWorks), MessageWithArgs.of(I18nKeys.SET_CONFIGS)));

    // Now, we can start JournalNodes, initialize ZK state and format the active NN.
    List<CmdWork> jnStartWorks = Lists.newArrayList();
    // New JournalNodes are started by key, existing ones by their DbRole; all starts go into one
    // scatter step added after the ZNode step.
    for (EnableNnHaJnArgs jnArgs : args.getJns()) {
      jnStartWorks.add(ExecRoleCmdWork.of(JN_KEY+jnArgs.getJnHostId(), "Start", BasicCmdArgs.of()));
    }
    // Also start existing JNs at this time.
    for (DbRole existingJN : hdfs.getRolesWithType(JN)) {
      jnStartWorks.add(ExecRoleCmdWork.of(existingJN, "Start", BasicCmdArgs.of()));
    }

    // Initialize the ZK znode through the ANN FC.
    List<String> initZkArgs = Lists.newArrayList();
    // The "force" argument is only passed when the request asks for a forced ZNode initialization.
    if (args.isForceInitZNode()) {
      initZkArgs.add("force");
    }
    // The active failover controller, found by key, initializes the ZNode before the JournalNodes
    // start and before the active NameNode is formatted.
    steps.add(CmdStep.of(ExecRoleCmdWork.of(ANN_FC_KEY, "FailoverControllerInitializeZNodeCommand", BasicCmdArgs.of(initZkArgs)),
        MessageWithArgs.of(I18nKeys.INITIALIZE_ZNODE)));

    steps.add(CmdStep.of(ScatterCmdWork.of(jnStartWorks), MessageWithArgs.of(I18nKeys.START_JNS)));

    // Format ANN and initialize shared edits.
    steps.add(CmdStep.of(ExecRoleCmdWork.of(ann, "Format", BasicCmdArgs.of()), MessageWithArgs.of(I18nKeys.FORMAT_NAMENODE), true));
    // Shared edits are initialized after the format step and after the JournalNode start step.
    steps.add(CmdStep.of(ExecRoleCmdWork.of(ann, "NameNodeInitializeSharedEditsCommand", BasicCmdArgs.of()), MessageWithArgs.of(I18nKeys.INITIALIZE_SHARED_EDITS), true));
    // Start ANN.
    steps.add(CmdStep.of(ExecRoleCmdWork.of(ann, "Start", BasicCmdArgs.of()), MessageWithArgs.of(I18nKeys.START_ANN, ann.getDisplayName())));

    // Wait for the NN to be ready to receive commands and bootstrap the SBN.
    steps.add(CmdStep.of(ExecRoleCmdWork.of(ann, "NamenodeRpcWait", BasicCmdArgs.of()), MessageWithArgs.of(I18nKeys.WAIT_ANN_START)));
    // Bootstrapping the standby waits until the active NameNode answers RPC, and the standby is
    // started only after bootstrapping.
    steps.add(CmdStep.of(ExecRoleCmdWork.of(SBN_KEY, "BootstrapStandbyNameNode", BasicCmdArgs.of()), MessageWithArgs.of(I18nKeys.BOOTSTRAP_SBN)));
    // Start SBN.
    steps.add(CmdStep.of(ExecRoleCmdWork.of(SBN_KEY, "Start", BasicCmdArgs.of()), MessageWithArgs.of(I18nKeys.START_SBN)));

    // Start ANN FC and SBN FC.
    steps.add(CmdStep.of(ExecRoleCmdWork.of(ANN_FC_KEY, "Start", BasicCmdArgs.of()), MessageWithArgs.of(I18nKeys.START_ANN_FC)));
    // Both failover controllers start after both NameNodes have been started; the standby RPC wait
    // follows them.
    steps.add(CmdStep.of(ExecRoleCmdWork.of(SBN_FC_KEY, "Start", BasicCmdArgs.of()), MessageWithArgs.of(I18nKeys.START_SBN_FC)));
    // Wait for the SBN to start, too.
    steps.add(CmdStep.of(ExecRoleCmdWork.of(SBN_KEY, "NamenodeRpcWait", BasicCmdArgs.of()), MessageWithArgs.of(I18nKeys.WAIT_SBN_START)));
    // Create the tmp dir.
    steps.add(CmdStep.of(ExecRoleCmdWork.of(ann, "CreateTmp", BasicCmdArgs.of()), MessageWithArgs.of(I18nKeys.CREATE_TMP), true));

    // Start all dependent services.
    if (!services.isEmpty()) {
      // Restarts exactly the dependents stopped earlier, after the tmp dir step.
      steps.add(CmdStep.of(
          CommandHelpers.createParallelServicesStartWork(hdfs.getCluster(), services),
          MessageWithArgs.of(I18nKeys.START_SERVICES, serviceName)));
    }

    // Deploy client config.
    steps.add(CmdStep.of(
        ExecClusterCmdWork.of(hdfs.getCluster(), "DeployClusterClientConfig", BasicCmdArgs.of()),
        MessageWithArgs.of(I18nKeys.DEPLOY_CLIENT_CONFIG)));

    // Client configuration is deployed to the whole cluster as the last step.
    return SeqCmdWork.of(steps);
  }

  @Override
  protected String getMsgKeyInfix() {
    // Infix used to build this command's message keys; it matches the prefix of the keys above.
    return "service.hdfs.enableNnHa";
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    // Returns the first reason the command is unavailable, or null when it is available: no
    // running ZooKeeper in the cluster, then no NameNodes, then a service that is already fully
    // HA.
    MessageWithArgs zkAvailMsg = HaUtils.checkServiceRunningInCluster(service.getCluster(), sdp, "ZOOKEEPER");
    if (zkAvailMsg != null) {
      return zkAvailMsg;
    }
    if (service.getRolesWithType(NN).isEmpty()) {
      return MessageWithArgs.of(I18nKeys.NO_NAMENODES);
    }
    if (sh.isFullyHA(service)) {
      return MessageWithArgs.of(I18nKeys.ALREADY_HA);
    }
    return null;
  }

  @Override
  public boolean isInternal() {
    // Always reports this command as internal.
    return true;
  }

  @Override
  public boolean changesRoleState() {
    // Always reports that this command changes role state, which it does by creating, deleting,
    // starting and formatting roles.
    return true;
  }

  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    // Config validation for this command covers only the service scope.
    return ImmutableSet.of(Enums.ConfigScope.SERVICE);
  }
}
