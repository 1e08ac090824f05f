/*
 * Builds the work that rolls the edit log on one running NameNode of an HDFS service, optionally
 * limited to the nameservice given as the single argument. constructWork checks that nameservice
 * against the service's nameservices, takes the first NameNode in configured RUNNING state from
 * the matching set, and wraps it in a NameNodeRollEditsCmdWork. It throws CmdWorkCreationException
 * when the nameservice is unknown or no candidate NameNode is running. Messages and the
 * confirmation prompt name the nameservice when one is given and the service display name
 * otherwise.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

/**
 * Command to roll the edits on a running NN of some nameservice (or a
 * non-HA HDFS).
 */
public class HdfsRollEditsCommand
    extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  /**
   * Creates the DFS and HDFS connectors that list the service's nameservices and NameNodes.
   */
  private final HdfsServiceHandler hdfsSH;

  public static final String COMMAND_NAME = "Roll edits";

  /**
   * The second value of each key is its number of message arguments, e.g.
   * COMMAND_CONFIRM_NAMESERVICE takes the nameservice and the service name, so 2.
   */
  public enum I18nKeys implements I18nKey {
    HELP("message.command.service.hdfs.rollEdits.help", 0),
    NAME("message.command.service.hdfs.rollEdits.name", 0),
    INVALID_ARGUMENT("message.command.service.hdfs.rollEdits.invalidArg", 2),
    REQUIRE_RUNNING_NN(
        "message.command.service.hdfs.rollEdits.requireRunningNN", 1),
    SUCCESS("message.command.service.hdfs.rollEdits.success", 1),
    FAILED("message.command.service.hdfs.rollEdits.failure", 1),
    COMMAND_CONFIRM("message.command.service.hdfs.rollEdits.commandConfirm",
        1),
    COMMAND_CONFIRM_NAMESERVICE(
        "message.command.service.hdfs.rollEdits.commandConfirmNameservice", 2);

    private String key;
    private int argc;

    I18nKeys(String key, int argc) {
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

  public HdfsRollEditsCommand(HdfsServiceHandler hdfsSH,
      ServiceDataProvider sdp) {
    super(sdp);
    this.hdfsSH = hdfsSH;
  }

  @Override
  public String getHelp() {
    return I18n.t(I18nKeys.HELP.getKey());
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_NN_ROLL_EDITS;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(I18nKeys.NAME.getKey());
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.HDFS_ROLL_EDITS;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // A base of 60 seconds, passed through the parent's heartbeat adjustment.
    return getHBAdjustedTimeout(60L);
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public boolean isAvailable(DbService target) {
    // Only HDFS
    HdfsConnector connector = hdfsSH.createConnector(HdfsConnector.TYPE,
        target);
    // Offered only when the service has at least one NameNode, whatever its state.
    return !connector.getNameNodes().isEmpty();
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.hdfs.rollEdits";
  }

  @Override
  protected List<String> getFailureMsgArgs(DbService service, SvcCmdArgs arg) {
    // The optional first argument is the nameservice; when it is missing or null, the service
    // display name fills the single message argument instead.
    String name = null;
    List<String> arguments = arg.getArgs();
    if (!arguments.isEmpty()) {
      name = arguments.get(0);
    }

    // Nameservice field could be null which will lead to NPE.
    if (name == null) {
      name = service.getDisplayName();
    }
    return ImmutableList.of(Preconditions.checkNotNull(name));
  }

  @Override
  protected List<String> getSuccessMsgArgs(DbService service, SvcCmdArgs arg) {
    // Success and failure messages take the same one argument.
    return getFailureMsgArgs(service, arg);
  }

  @Override
  public CmdWork constructWork(DbService service, SvcCmdArgs arg)
      throws CmdNoopException {
    // The argument specifies the nameservice to roll an edit of. If not specified,
    // any running NameNode of the service is used.
    List<String> arguments = arg.getArgs();
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(arguments);
    // Only zero or one argument is accepted; two or more raise IllegalArgumentException.
    Preconditions.checkArgument(arguments.size() <= 1);

    DfsConnector connector = hdfsSH.createConnector(DfsConnector.TYPE, service);
    HdfsConnector hdfsConnector =
        hdfsSH.createConnector(HdfsConnector.TYPE, service);

    String nameservice = arguments.isEmpty() ? null : arguments.get(0);
    // An unknown nameservice fails work creation instead of falling back to the whole service.
    if (nameservice != null &&
        !connector.getNameservices().contains(nameservice)) {
      throw new CmdWorkCreationException(
          MessageWithArgs.of(I18nKeys.INVALID_ARGUMENT, nameservice,
              service.getDisplayName()));
    }

    Set<DbRole> nns;
    DbRole rollEditsNN = null;
    // Without a nameservice every NameNode of the service is a candidate; with one, only that
    // nameservice's NameNodes.
    nns =
        nameservice == null ? hdfsConnector.getNameNodes() :
            hdfsConnector.getNameNodes(nameservice);

    // The first RUNNING NameNode wins, so when several run the set's iteration order decides which
    // one rolls its edits.
    for (DbRole nn : nns) {
      if (nn.getConfiguredStatusEnum() == RoleState.RUNNING) {
        rollEditsNN = nn;
        break;
      }
    }

    String messageArg =
        nameservice == null ? service.getDisplayName() : nameservice;
    // An empty candidate set also ends here, reported against the nameservice or the service name.
    if (rollEditsNN == null) {
      throw new CmdWorkCreationException(
          MessageWithArgs.of(I18nKeys.REQUIRE_RUNNING_NN, messageArg));
    }

    return NameNodeRollEditsCmdWork.of(rollEditsNN);
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbService service,
      SvcCmdArgs args) {
    List<String> arguments = args.getArgs();
    String nameservice = arguments.isEmpty() ? null : arguments.get(0);
    // With a nameservice the two-argument key is used, naming both the nameservice and the
    // service.
    ConfirmCommandInfo cci =
        nameservice == null ?
            ConfirmCommandInfo.i18n(I18nKeys.COMMAND_CONFIRM.getKey(),
                service.getDisplayName()) :
            ConfirmCommandInfo.i18n(I18nKeys.COMMAND_CONFIRM_NAMESERVICE
                .getKey(), nameservice, service.getDisplayName());
    return cci;
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    // Retries go through the parent's advancedRetry.
    return super.advancedRetry(cmd, dryRun);
  }
}
