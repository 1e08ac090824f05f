/*
 * Checks a new HBase replication schedule before it is accepted; each public check throws
 * IllegalArgumentException with a localized message when it fails. The checks are: no stored
 * schedule already uses the same source peer, cluster and service; the cluster key has the
 * host:port:/path form; and the source peer is registered as a replication peer. Stored schedules
 * are read through the entity manager given to the constructor, and their JSON arguments are
 * parsed before comparison. All three checks read the schedule's HBase arguments, so those must be
 * non-null.
 */
package com.wellerix.api.dao.impl.replication;

import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CmPeerTestCommand;
import com.wellerix.cmf.service.hbase.HBaseReplicationCmdArgs;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class HBaseReplicationValidator {

  public static enum I18nKeys implements I18nKey {
    /**
     * The number is how many message arguments the text takes: here the peer, cluster and service
     * names.
     */
    HBASE_REPLICATION_SCHEDULE_ALREADY_EXISTS("hbaseReplicationScheduleAlreadyExists", 3),
    HBASE_CLUSTER_KEY_WRONG_FORMAT("hbaseClusterKeyWrongFormat", 1);

    private final String key;
    private final int argc;

    private I18nKeys(String key, int argc) {
      // Every key gets this shared prefix, so the enum constants hold only the last segment.
      this.key = "message.command.service.hbase.replication." + key;
      this.argc = argc;
    }

    public String getKey() {
      return key;
    }

    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * Only schedules saved under this command name are compared for duplicate sources.
   */
  private static final String REPLICATION_CMD_NAME = "hbase replication remote command";

  // Regexp for format: peerHostname:2181:/hbase
  public static final Pattern CLUSTER_KEY_REGEXP =
    Pattern.compile("([^\\s:]+:\\d+:/\\S+)");

  private final CmfEntityManager em;

  public HBaseReplicationValidator(CmfEntityManager em) {
    this.em = em;
  }

  public void validateNoScheduleExistsWithSameSource(ApiReplicationSchedule scheduleNew) {
    List<HBaseReplicationCmdArgs> cmdArgsFromDb = loadHBaseReplicationCmdArgs();

    // noneMatch is true on an empty list, so the first schedule ever created always passes.
    boolean noScheduleExistWithSameSource = cmdArgsFromDb
      .stream()
      .noneMatch(cmdArgFromDb -> peerAttributesEqual(cmdArgFromDb, scheduleNew));

    ApiServiceRef sourceArgsNew = scheduleNew
      .getHbaseArguments()
      .getSourceHBaseService();

    // The message is built even when the check passes, because Preconditions takes it as a plain
    // argument.
    String errorMessage = I18n.t(I18nKeys.HBASE_REPLICATION_SCHEDULE_ALREADY_EXISTS,
      sourceArgsNew.getPeerName(),
      sourceArgsNew.getClusterName(),
      sourceArgsNew.getServiceName());

    Preconditions.checkArgument(noScheduleExistWithSameSource, errorMessage);
  }

  private List<HBaseReplicationCmdArgs> loadHBaseReplicationCmdArgs() {
    List<DbCommandSchedule> schedulesFromDb = em.findCommandSchedulesByName(REPLICATION_CMD_NAME);

    return schedulesFromDb
      .stream()
      .map(scheduleFromDb -> scheduleFromDb.getCommandArguments())
      .map(cmdArgs -> HBaseReplicationCmdArgs.fromJson(cmdArgs))
      .collect(Collectors.toList());
  }

  private boolean peerAttributesEqual(HBaseReplicationCmdArgs cmdArgFromDb,
                                      ApiReplicationSchedule scheduleNew) {

    String sourcePeerNameFromDb = cmdArgFromDb.getSourcePeerName();
    String sourceClusterNameFromDb = cmdArgFromDb.getSourceClusterName();
    String sourceServiceNameFromDb = cmdArgFromDb.getSourceServiceName();

    ApiServiceRef sourceArgsNew = scheduleNew
      .getHbaseArguments()
      .getSourceHBaseService();

    String sourcePeerNameNew = sourceArgsNew.getPeerName();
    String sourceClusterNameNew = sourceArgsNew.getClusterName();
    String sourceServiceNameNew = sourceArgsNew.getServiceName();

    // StringUtils.equals counts two nulls as equal, so two schedules whose peer names are both
    // null still match when their cluster and service names agree.
    return StringUtils.equals(sourcePeerNameFromDb, sourcePeerNameNew) &&
      StringUtils.equals(sourceClusterNameFromDb, sourceClusterNameNew) &&
      StringUtils.equals(sourceServiceNameFromDb, sourceServiceNameNew);
  }

  public void validateHBaseClusterKey(ApiReplicationSchedule scheduleNew) {
    String hbaseClusterKey = scheduleNew
      .getHbaseArguments()
      .getHbaseClusterKey();

    // A null key fails instead of throwing NullPointerException. matches() needs the whole string
    // to fit: "zk1:2181:/hbase" passes, "zk1:2181/hbase" fails for lack of a colon before the
    // slash, and "zk1:abc:/hbase" fails because the port is not digits.
    boolean hbaseClusterKeyHasCorrectFormat = hbaseClusterKey != null &&
      HBaseReplicationValidator.CLUSTER_KEY_REGEXP.matcher(hbaseClusterKey).matches();

    String errorMessage = I18n.t(I18nKeys.HBASE_CLUSTER_KEY_WRONG_FORMAT, hbaseClusterKey);

    Preconditions.checkArgument(hbaseClusterKeyHasCorrectFormat, errorMessage);
  }

  public void validateSourcePeerAddedAsCmPeer(ApiReplicationSchedule scheduleNew) {
    String sourcePeerName = scheduleNew
      .getHbaseArguments()
      .getSourceHBaseService()
      .getPeerName();

    boolean cmPeerExists =  em.findCmPeerByNameAndType(sourcePeerName, CmPeerType.REPLICATION) != null;

    // Reuses the peer-test command's not-found message, which takes the peer name.
    String errorMessage = I18n.t(CmPeerTestCommand.I18nKeys.NOT_FOUND, sourcePeerName);

    Preconditions.checkArgument(cmPeerExists, errorMessage);
  }
}
