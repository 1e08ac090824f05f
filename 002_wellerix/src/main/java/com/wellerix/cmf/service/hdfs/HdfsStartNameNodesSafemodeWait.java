/*
 * Builds a sequential command that runs the HDFS service's START command and then, in parallel,
 * runs the safemode WAIT role command on each NameNode of the service. The service handler is
 * looked up from the registry at construction time and cast to HdfsServiceHandler. Step messages
 * take their keys from MSG_KEY_INFIX joined with the lowercased constant name. Retries go through
 * advancedRetry.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Starts the HDFS service and waits for all the NameNodes to leave
 * safe mode.
 */
public class HdfsStartNameNodesSafemodeWait extends
  AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  public static final String COMMAND_NAME = "HdfsStartNameNodesSafemodeWait";

  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    START_HDFS,
    NN_WAIT;

    /**
     * Example: START_HDFS gives "message.command.service.hdfs.startAndSafemodeWait.start_hdfs",
     * and NN_WAIT ends in ".nn_wait".
     */
    @Override
    public String getKey() {
      return String.format("message.command.%s.%s", MSG_KEY_INFIX,
          name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  private static final String MSG_KEY_INFIX = "service.hdfs.startAndSafemodeWait";

  protected HdfsStartNameNodesSafemodeWait(ServiceDataProvider sdp) {
    super(sdp);
  }
  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return null;
  }

  @Override
  public CmdWork constructWork(DbService hdfs, SvcCmdArgs args)
    throws CmdNoopException {
    List<CmdStep> steps = Lists.newArrayList();
    // A registry handler of another type makes this cast throw ClassCastException, so the command
    // must only be built for HDFS services.
    HdfsServiceHandler sh = (HdfsServiceHandler) sdp.getServiceHandlerRegistry()
      .get(hdfs);
    // The start step runs whatever command the handler registers for the START purpose, under that
    // command's own name.
    ServiceCommandHandler<?> sch = sh.getServiceCommand(CommandPurpose.START);
    steps.add(CmdStep.of(ExecSvcCmdWork.of(hdfs, sch.getName(),
        SvcCmdArgs.of(), true),
        MessageWithArgs.of(I18nKeys.START_HDFS)));

    List<CmdWork> safeModeWaitWorks = Lists.newArrayList();
    // One WAIT work is built for each NameNode returned, so with two NameNodes the scatter holds
    // two works that wait side by side.
    for (DbRole nn : sh.getNameNodes(hdfs)) {
      safeModeWaitWorks.add(ExecRoleCmdWork.of(nn,
          NameNodeSafemodeCommand.Operation.WAIT.getCommandName(),
          BasicCmdArgs.of()));
    }
    // With no NameNodes the safemode step is left out and only the start step runs.
    if (!safeModeWaitWorks.isEmpty()) {
      steps.add(CmdStep.of(ScatterCmdWork.of(safeModeWaitWorks),
          MessageWithArgs.of(I18nKeys.NN_WAIT)));
    }
    return SeqCmdWork.of(steps);
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_KEY_INFIX;
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return advancedRetry(cmd, dryRun);
  }

  @Override
  public boolean isAvailable(DbService target) {
    return true;
  }
}
