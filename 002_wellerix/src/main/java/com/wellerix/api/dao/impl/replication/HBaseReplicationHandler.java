/*
 * Builds, checks and removes HBase replication schedules. When a schedule is saved,
 * createCommandArgumentsImpl checks the API arguments against the stored ones, keeps or generates
 * a peer id, picks the peer state, finds the tables dropped from the schedule and derives the
 * operations to run; a null set of old arguments means the schedule is new.
 * createReplicationArguments maps stored arguments back onto an API schedule, the two validate
 * methods delegate to HBaseReplicationValidator, and deleteSchedule issues a remove-peer command
 * with the stored peer id. No command result or MapReduce job info is produced.
 */
package com.wellerix.api.dao.impl.replication;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiHBaseReplicationArguments;
import com.wellerix.api.model.ApiReplicationCommand;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiReplicationScheduleDataLimits;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.api.model.HBasePeerState;
import com.wellerix.api.model.HBaseTableArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hbase.HBaseReplicationCmdArgs;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections4.ListUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBaseReplicationHandler extends ReplicationHandler {

  private static final Logger LOG = LoggerFactory.getLogger(HBaseReplicationHandler.class);
  public static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  public static final String PEER_ID_DELIMITER = "_";

  /**
   * Create command arguments for the repeated replication commands and Dry Runs.
   * @param dbArgs JSON of the command arguments.
   * @param forceDryRun This is ignored
   */
  @Override
  protected SvcCmdArgs createCommandArgumentsImpl(String dbArgs, boolean forceDryRun) {
    // Rebuilds the arguments straight from the stored JSON; the dry-run flag has no effect here.
    return HBaseReplicationCmdArgs.fromJson(dbArgs);
  }


  /**
   * Create command arguments for the schedule.
   * @param oldCmdArgsStr JSON of the old command arguments.
   * @param allowDryRuns This is ignored
   */
  @Override
  protected SvcCmdArgs createCommandArgumentsImpl(DbService service, ApiReplicationSchedule apiSchedule,
      String oldCmdArgsStr, boolean allowDryRuns) {
    // A null result stands for a new schedule in every helper below.
    HBaseReplicationCmdArgs oldCmdArgs = HBaseReplicationCmdArgs.fromJsonSafely(oldCmdArgsStr);
    ApiHBaseReplicationArguments apiHBaseArgs = apiSchedule.getHbaseArguments();
    // Validation runs before anything is built, so an invalid request fails without side effects.
    checkCommandArguments(oldCmdArgs, apiHBaseArgs);

    HBaseReplicationCmdArgs cmdArgs = new HBaseReplicationCmdArgs(apiSchedule);

    String hbasePeerId = getOldOrGenerateHBasePeerId(oldCmdArgs, apiSchedule);
    cmdArgs.setHbasePeerId(hbasePeerId);

    HBasePeerState peerState = getOldOrApiHBasePeerState(oldCmdArgs, apiHBaseArgs);
    cmdArgs.setPeerState(peerState);

    // This must run before collectReplicationOperations, which reads the tables-to-disable list
    // from cmdArgs.
    List<String> tableNamesToDisable = collectTableNamesToDisable(oldCmdArgs, cmdArgs);
    cmdArgs.setTableNamesToDisable(tableNamesToDisable);

    List<HBaseReplicationCmdArgs.HBaseReplicationOperation> replicationOperations =
        collectReplicationOperations(oldCmdArgs, cmdArgs);
    cmdArgs.setReplicationOperations(replicationOperations);
    
    return cmdArgs;
  }

  private void checkCommandArguments(HBaseReplicationCmdArgs oldCmdArgs, ApiHBaseReplicationArguments apiHBaseArgs) {
    Preconditions.checkNotNull(apiHBaseArgs, "HBase replication arguments not provided.");
    checkApiPeerState(apiHBaseArgs, oldCmdArgs);
    checkTables(apiHBaseArgs, oldCmdArgs);
  }

  private void checkApiPeerState(ApiHBaseReplicationArguments apiHBaseArgs, HBaseReplicationCmdArgs oldCmdArgs) {
    HBasePeerState apiPeerState = apiHBaseArgs.getPeerState();

    // On creation the state must be exactly ENABLED; null is refused here, which also keeps
    // getOldOrApiHBasePeerState from reading the null old arguments.
    Preconditions.checkArgument(oldCmdArgs != null || apiPeerState == HBasePeerState.ENABLED,
        "Field 'peerState' must be ENABLED when creating HBase replication schedule!");

    // On update null is allowed and means that the stored state is kept.
    Preconditions.checkArgument(
        apiPeerState == null || apiPeerState == HBasePeerState.ENABLED || apiPeerState == HBasePeerState.DISABLED,
        "Field 'peerState' can contain one of the following values: null, %s, %s",
        HBasePeerState.ENABLED,
        HBasePeerState.DISABLED
    );
  }

  private void checkTables(ApiHBaseReplicationArguments apiHBaseArgs, HBaseReplicationCmdArgs oldCmdArgs) {
    // Disallow addition of new tables.
    if (oldCmdArgs != null) {
      List<String> apiTableNames = HBaseTableArgs.collectTableNames(apiHBaseArgs.getTables());
      List<String> oldCmdArgsTableNames = HBaseTableArgs.collectTableNames(oldCmdArgs.getTables());
      // The subtraction keeps the names in the request that are absent from the stored schedule.
      // For example, stored [a, b] against requested [a, c] gives [c], and the check fails.
      List<String> addedTableNames = ListUtils.subtract(apiTableNames, oldCmdArgsTableNames);

      Preconditions.checkArgument(
          addedTableNames.isEmpty(),
          "It is forbidden to add tables to an existing HBase replication schedule! "
              + "Remove the following tables from the request and try again: "
              + addedTableNames
      );
    }
  }

  private String getOldOrGenerateHBasePeerId(HBaseReplicationCmdArgs oldCmdArgs, ApiReplicationSchedule apiSchedule) {
    if (oldCmdArgs != null) {
      // An existing schedule keeps its peer id, so updates target the same peer.
      return oldCmdArgs.getHbasePeerId();
    }
    String uuid = UUID.randomUUID().toString();
    // Every hyphen is replaced, in the display name as well as in the UUID, so a schedule named
    // "my-sched" yields "my_sched_" followed by the UUID with underscores.
    return (apiSchedule.getDisplayName() + PEER_ID_DELIMITER + uuid)
        .replace("-", PEER_ID_DELIMITER);
  }

  private HBasePeerState getOldOrApiHBasePeerState(HBaseReplicationCmdArgs oldCmdArgs, ApiHBaseReplicationArguments apiHBaseArgs) {
    HBasePeerState apiPeerState = apiHBaseArgs.getPeerState();
    // Falls back to the stored state only when the request leaves it null; on creation the checks
    // above guarantee ENABLED.
    return apiPeerState == HBasePeerState.ENABLED || apiPeerState == HBasePeerState.DISABLED ?
        apiPeerState
        : oldCmdArgs.getPeerState();
  }

  private List<HBaseReplicationCmdArgs.HBaseReplicationOperation> collectReplicationOperations(HBaseReplicationCmdArgs oldCmdArgs, HBaseReplicationCmdArgs cmdArgs) {
    List<HBaseReplicationCmdArgs.HBaseReplicationOperation> replicationOperations = new ArrayList<>();
    // Schedule creation
    if (oldCmdArgs == null) {
      // A new schedule gets only CREATE_SCHEDULE, regardless of its state or tables.
      replicationOperations.add(HBaseReplicationCmdArgs.HBaseReplicationOperation.CREATE_SCHEDULE);
    } else {
      // Peer state
      if (oldCmdArgs.getPeerState() != cmdArgs.getPeerState()) {
        replicationOperations.add(HBaseReplicationCmdArgs.HBaseReplicationOperation.UPDATE_PEER_STATE);
      }

      // Peer tables
      if (!cmdArgs.getTableNamesToDisable().isEmpty()) {
        replicationOperations.add(HBaseReplicationCmdArgs.HBaseReplicationOperation.UPDATE_PEER_TABLES);
      }
    }
    return replicationOperations;
  }

  private List<String> collectTableNamesToDisable(HBaseReplicationCmdArgs oldCmdArgs, HBaseReplicationCmdArgs cmdArgs) {
    List<String> tableNamesToDisable = Collections.emptyList();
    if (oldCmdArgs != null) {
      List<String> oldCmdArgsTableNames = HBaseTableArgs.collectTableNames(oldCmdArgs.getTables());
      List<String> cmdArgsTableNames = HBaseTableArgs.collectTableNames(cmdArgs.getTables());
      // Stored names minus requested names. For example, stored [a, b, c] and requested [a, c]
      // give [b], which leads to UPDATE_PEER_TABLES.
      tableNamesToDisable = ListUtils.subtract(oldCmdArgsTableNames, cmdArgsTableNames);
    }
    return tableNamesToDisable;
  }

  /**
   * Fill the arguments field of a schedule with the information from the arguments.
   * @param tgtService unused for this handler, but used in other Impls
   * @param cmdArgs an SvcCmdArgs command arguments
   * @param apiSchedule the schedule to fill the arguments for.
   */
  @Override
  public void createReplicationArguments(DbService tgtService, SvcCmdArgs cmdArgs, ApiReplicationSchedule apiSchedule) {
    // Rejects arguments of any other handler type before the cast.
    Preconditions.checkArgument(cmdArgs instanceof HBaseReplicationCmdArgs);
    HBaseReplicationCmdArgs hbaseCmdArgs = (HBaseReplicationCmdArgs) cmdArgs;
    ApiServiceRef sourceService = null;
    // The source service reference is built only when a source service name is stored; otherwise
    // it stays null.
    if (hbaseCmdArgs.getSourceServiceName() != null) {
      sourceService = new ApiServiceRef();
      sourceService.setPeerName(hbaseCmdArgs.getSourcePeerName());
      sourceService.setClusterName(hbaseCmdArgs.getSourceClusterName());
      sourceService.setServiceName(hbaseCmdArgs.getSourceServiceName());
      sourceService.setServiceDisplayName(hbaseCmdArgs.getSourceServiceDisplayName());
      sourceService.setServiceType(hbaseCmdArgs.getSourceServiceType());
    }
    ApiHBaseReplicationArguments apiHBaseArgs = new ApiHBaseReplicationArguments();
    apiHBaseArgs.setSourceHBaseService(sourceService);
    apiHBaseArgs.setHbaseClusterKey(hbaseCmdArgs.getHbaseClusterKey());
    apiHBaseArgs.setTables(hbaseCmdArgs.getTables());
    apiHBaseArgs.setReplicationProperties(hbaseCmdArgs.getReplicationProperties());
    apiHBaseArgs.setPeerState(hbaseCmdArgs.getPeerState());
    apiSchedule.setHbaseArguments(apiHBaseArgs);
  }

  @Override
  public void createReplicationResult(ServiceDataProvider sdp,
      DbCommand cmd, ApiReplicationCommand apiCmd, DataView view,
      ApiReplicationScheduleDataLimits limits) {
    //No result to set
  }

  @Override
  public String getCommandName() {
    return "hbase replication remote command";
  }

  @Override
  public JobInfo getMapreduceJobInfo(DbCommand cmd) {
    // HBase replication does not use MapReduce
    return null;
  }

  /**
   * Validates the new schedule with the persisted data. Throws exception if not valid.
   * HBase specific validations:
   *  - no schedule exists with the same source
   *  - the HBase cluster key
   *  - a source peer has been added as ClouderaManager peer
   */
  @Override
  public void validateSchedule(ServiceDataProvider sdp, CmfEntityManager em,
      ApiReplicationSchedule apiScheduleNew) {
    // Runs three checks in order, and the first failure aborts the rest.
    HBaseReplicationValidator hbaseReplicationValidator = new HBaseReplicationValidator(em);
    hbaseReplicationValidator.validateNoScheduleExistsWithSameSource(apiScheduleNew);
    hbaseReplicationValidator.validateHBaseClusterKey(apiScheduleNew);
    hbaseReplicationValidator.validateSourcePeerAddedAsCmPeer(apiScheduleNew);
  }

  /**
   * Validates the whole updated schedule. Throws an exception if not valid.
   * @param sdp Service data provider
   * @param em EntityManager
   * @param apiScheduleUpdated the updated schedule.
   */
  @Override
  public void validateScheduleUpdate(ServiceDataProvider sdp, CmfEntityManager em, ApiReplicationSchedule apiScheduleUpdated) {
    // An update is checked only for the cluster key, not for source uniqueness or peer
    // registration.
    HBaseReplicationValidator hbaseReplicationValidator = new HBaseReplicationValidator(em);
    hbaseReplicationValidator.validateHBaseClusterKey(apiScheduleUpdated);
  }

  @Override
  public void deleteSchedule(OperationsManager operationsManager, CmfEntityManager em,
      DbService dbService, DbCommandSchedule dbSchedule, ApiReplicationSchedule apiSchedule) {
    // The peer id comes from the stored arguments, because the API schedule does not carry one.
    HBaseReplicationCmdArgs oldCmdArgs = HBaseReplicationCmdArgs.fromJson(dbSchedule.getCommandArguments());
    HBaseReplicationCmdArgs cmdArgs = new HBaseReplicationCmdArgs(apiSchedule);
    cmdArgs.setHbasePeerId(oldCmdArgs.getHbasePeerId());
    operationsManager.executeServiceCmd(em, dbService, "hbase remove_peer remote command", cmdArgs);
  }

}
