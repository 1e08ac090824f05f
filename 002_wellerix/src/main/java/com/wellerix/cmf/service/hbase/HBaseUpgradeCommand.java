/*
 * Upgrades a stopped HBase service by running a check process and then an execute process, in that
 * order, on the first master role. Before that, checkAvailabilityImpl must pass. The service must
 * be stopped and have a master, and its HDFS and ZooKeeper dependencies must be set and report
 * enough running roles. A null result means available; otherwise it is the message explaining why
 * not.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Iterables;

import java.util.Map;

public class HBaseUpgradeCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {
  public static final String COMMAND_NAME = "HBaseUpgrade";

  /**
   * Used only to compute the service state for the availability check.
   */
  private final HbaseServiceHandler sh;

  public HBaseUpgradeCommand(HbaseServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HBASE_UPGRADE;
  }

  @Override
  public CmdWork constructWork(DbService hbase, SvcCmdArgs args)
      throws CmdNoopException {
    // The upgrade check and execution run on the first master role.
    DbRole master = Iterables.getFirst(hbase.getRolesWithType(
                        HbaseServiceHandler.RoleNames.MASTER.name()), null);
    // Check is placed before execute in a sequence. If the service had no master, the null would
    // fail checkNotNull inside check; the availability check rules out that case.
    return SeqCmdWork.of(HBaseUpgradeProcCmdWork.check(master),
             HBaseUpgradeProcCmdWork.execute(master));
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.hbase.upgrade";
  }

  private String getUnavailabilityMsgKey(String suffix) {
    // For example, suffix "noMaster" gives
    // "message.command.service.hbase.upgrade.unavailable.noMaster".
    return String.format("message.command.%s.unavailable.%s",
                         getMsgKeyInfix(), suffix);
  }

  @Override
  protected final MessageWithArgs checkAvailabilityImpl(DbService service) {
    // Checks run in order and the first failure is returned, so a running service is reported
    // before a missing master.
    if (sh.computeServiceState(service) != ServiceState.STOPPED) {
      return MessageWithArgs.of(getUnavailabilityMsgKey("serviceMustBeStopped"));
    }
    // The upgrade needs a master role to run on.
    if (service.getRoleInstanceCountOfRoleType(HbaseServiceHandler.RoleNames.MASTER.name()) < 1) {
      return MessageWithArgs.of(getUnavailabilityMsgKey("noMaster"));
    }

    Map<String, String> cfgs = service.getServiceConfigsMap();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    try {
      DbService hdfs = HbaseParams.DFS_CONNECTOR.extractFromStringMap
          (cfgs, service.getServiceVersion());
      // A non-null result from hasSufficientRunningRoles is treated as not enough running roles. A
      // missing HDFS dependency gives the same message.
      if (hdfs == null || shr.get(hdfs).hasSufficientRunningRoles(hdfs)
          != null) {
        return MessageWithArgs.of(getUnavailabilityMsgKey("runningHdfs"));
      }

      DbService zk = HbaseParams.ZOOKEEPER.extractFromStringMap
          (cfgs, service.getServiceVersion());
      if (zk == null || shr.get(zk).hasSufficientRunningRoles(zk) != null) {
        return MessageWithArgs.of(getUnavailabilityMsgKey("runningZk"));
      }
      // Null signals that all conditions hold.
      return null;
    } catch (ParamParseException e) {
      // A parse failure is rethrown unchecked instead of being reported as unavailability.
      throw new RuntimeException(e);
    }
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.HBASE_UPGRADE;
  }
}
