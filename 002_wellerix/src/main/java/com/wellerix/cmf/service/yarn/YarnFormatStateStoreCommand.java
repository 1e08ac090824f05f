/*
 * Defines the command that formats the ResourceManager state store. checkAvailabilityImpl allows
 * it only when YARN is stopped, ResourceManager HA is enabled and a ZooKeeper service reached
 * through the dependency chain is running. It returns the message key of the first failing check,
 * or null when all pass. constructWork then hands the first ResourceManager to
 * RmFormatStateStoreCmdWork.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Iterables;

public class YarnFormatStateStoreCommand extends
    AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  private final YarnServiceHandler sh;
  public static final String COMMAND_NAME = "YarnFormatStateStore";

  YarnFormatStateStoreCommand(YarnServiceHandler sh,
      ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_YARN_FORMAT_STATE_STORE;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.yarn.formatStateStore";
  }

  @Override
  public CmdWork constructWork(DbService target, SvcCmdArgs args)
      throws CmdNoopException {
    // getFirst falls back to null, so a service with no ResourceManagers passes null to
    // RmFormatStateStoreCmdWork.of.
    return RmFormatStateStoreCmdWork.of(Iterables.getFirst(
        sh.getResourceManagers(target), null));
  }

  @Override
  public MessageWithArgs checkAvailabilityImpl(DbService target) {
    // The checks run in a fixed order and the first failure is reported, so a running service
    // reports notStopped even if HA is also off.
    if (sh.computeServiceState(target) != ServiceState.STOPPED) {
      return MessageWithArgs.of("message.command.service.yarn.formatStateStore."
          + "unavailable.notStopped");
    }
    if (!sh.isResourceManagerHA(target)) {
      return MessageWithArgs.of("message.command.service.yarn.formatStateStore."
          + "unavailable.rmNotHa");
    }

    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    // ZooKeeper may be a direct or transitive dependency; the lookup yields null when none is
    // found in the chain.
    DbService zk = DependencyUtils.getDependencyTypeFromChain(
        target, shr, CmfEntityManager.currentCmfEntityManager(), "ZOOKEEPER");
    // The null test comes first and short-circuits, so the state lookup never receives a null
    // service.
    if (zk == null || shr.get(zk).computeServiceState(zk) !=
        ServiceState.RUNNING) {
      return MessageWithArgs.of("message.command.service.yarn.formatStateStore."
          + "unavailable.zkNotRunning");
    }
    // Null means the command is available.
    return null;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.YARN_FORMAT_STATE_STORE;
  }
}
