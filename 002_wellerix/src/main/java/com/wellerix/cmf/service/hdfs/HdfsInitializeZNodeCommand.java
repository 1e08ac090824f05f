/*
 * Internal service command that initializes the failover controller znode of one nameservice.
 * executeImpl takes the nameservice as its only argument and starts
 * FailoverControllerInitializeZNodeCommand on the first failover controller found for it, attached
 * as the single child. Each update call waits for that child to stop. Once it has, update checks
 * that the child's role is a failover controller and finishes the parent with a message naming the
 * nameservice read from that controller. The command is offered only when some NameNode has an HA
 * partner and automatic failover enabled.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Set;

/**
 * Initializes the failover controller znode of a nameservice by running the
 * znode initialization command on one of its failover controllers. Only
 * available if HDFS automatic failover is enabled. This is an internal
 * command.
 */
public class HdfsInitializeZNodeCommand
    extends AbstractServiceCommand<SvcCmdArgs> {

  /**
   * The second constructor argument is the number of message arguments, 0 when omitted.
   */
  public static enum I18nKeys implements I18nKey {
    NAME("message.command.service.hdfs.hdfsInitializeZNode.name"),
    HELP("message.command.service.hdfs.hdfsInitializeZNode.help"),
    SUCCESS("message.command.service.hdfs.hdfsInitializeZNode.success", 1),
    FAILED("message.command.service.hdfs.hdfsInitializeZNode.fail", 2),
    MISSING_ROLE(
        "message.command.service.hdfs.hdfsInitializeZNode.missingRole", 1),
    MISSING_COMMAND_ROLE(
        "message.command.service.hdfs.hdfsInitializeZNode.missingCommandRole",
        1),
    WRONG_ROLETYPE("message.command.service.hdfs."
        + "hdfsInitializeZNode.unexpectedRoletype", 2);

    private String key;
    private int argc;

    I18nKeys(String key) {
      this(key, 0);
    }

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    public String getKey() {
      return this.key;
    }

    public int getNumArgs() {
      return this.argc;
    }
  }

  public static final String COMMAND_NAME = "HdfsInitalizeZNode";

  private HdfsServiceHandler hdfsSH;

  public HdfsInitializeZNodeCommand(HdfsServiceHandler hdfsSH,
                                    ServiceDataProvider sdp) {
    super(sdp);
    this.hdfsSH = hdfsSH;
  }

  @Override
  public boolean isAvailable(DbService target) {
    // HA alone is not enough: at least one NameNode must have both an HA partner and automatic
    // failover enabled.
    Set<DbRole> nns = hdfsSH.getNameNodes(target);
    if (nns.isEmpty()) {
      return false;
    }

    NameNodeRoleHandler nnRH = hdfsSH.getNameNodeRoleHandler();
    for (DbRole nn : nns) {
      if (nnRH.getHAPartner(nn) != null && nnRH.isAutofailoverEnabled(nn)) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbService service,
                             Set<DbRole> roles, SvcCmdArgs arg) {
    List<String> arguments = arg.getArgs();
    Preconditions.checkNotNull(service);
    // Runs on the service with no roles and exactly one argument; otherwise
    // IllegalArgumentException is thrown.
    Preconditions.checkArgument(roles.isEmpty());
    Preconditions.checkArgument(arguments.size() == 1);
    String nameservice = arguments.get(0);

    // Only the first controller returned for the nameservice is used; an empty result falls
    // through to the failure below.
    DbRole fc = Iterables.getFirst(
        hdfsSH.getFailoverControllers(service, nameservice), null);
    if (fc == null) {
      cmd.fail(I18n.t("message.command.service.hdfs.hdfsInitializeZNode."
          + "missingRole", nameservice));
      return;
    }
    // The child is added to the parent's children, which update reads back as its single child.
    DbCommand child = sdp.getServiceHandlerRegistry().executeRoleCommand(fc,
        "FailoverControllerInitializeZNodeCommand",
        BasicCmdArgs.of(), cmd);
    cmd.getChildren().add(child);
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
      throws CommandException {
    // Exactly one child is expected; getOnlyElement throws NoSuchElementException with none and
    // IllegalArgumentException with more than one.
    DbCommand child = Iterables.getOnlyElement(command.getChildren());

    // While the child runs nothing changes, and a later update call checks again.
    if (child.isActive()) {
      return;
    }
    // The child's result is read here but used only once its role passes the checks below.
    boolean success = child.isSuccess();
    DbRole fc = child.getRole();
    // A child with no role, or a role that is not a failover controller, fails the parent whatever
    // the child's own result.
    if (fc == null) {
      CommandHelpers.failCmd(command, I18n.t("message.command.service.hdfs."
          + "hdfsInitializeZNode.missingCommandRole", child.getName()));
      return;
    } else if (!HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.toString().equals(
        fc.getRoleType())) {
      CommandHelpers.failCmd(command, I18n.t("message.command.service.hdfs."
          + "hdfsInitializeZNode.unexpectedRoletype", fc.getRoleType(),
          child.getName()));
      return;
    }

    // The nameservice in the message comes from the controller role, not from the original
    // argument.
    String nameservice =
        hdfsSH.getFailoverControllerRoleHandler().getNameservice(fc);
    String msg;
    if (success) {
      msg = I18n.t("message.command.service.hdfs."
              + "hdfsInitializeZNode.success", nameservice);
    } else {
      // The failure message adds the child's result message to the nameservice.
      msg = I18n.t("message.command.service.hdfs."
          + "hdfsInitializeZNode.fail", nameservice, child.getResultMessage());
    }
    // The state is FINISHED either way; only the success flag tells success from failure.
    command.finish(Enums.CommandState.FINISHED, success, msg);
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    // Aborting also aborts the child command started by executeImpl.
    CommandHelpers.recursiveAbort(sdp, command);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_INITIALIZE_ZNODE;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hdfs.hdfsInitializeZNode.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hdfs.hdfsInitializeZNode.help");
  }

  @Override
  public boolean isInternal() {
    return true;
  }
}
