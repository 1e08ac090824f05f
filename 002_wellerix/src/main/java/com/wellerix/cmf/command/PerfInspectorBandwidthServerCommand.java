/*
 * Starts or stops a bandwidth server on one host by running a one-off process there. constructWork
 * accepts exactly one argument, "start" or "stop", and passes it to
 * PerfInspectorBandwidthServerCmdWork. That work runs a Python script under a fixed user and
 * group, with the same argument list. The success and failure messages take the localized
 * "starting" or "stopping" text followed by the host name. The command is internal and has no
 * event code. The work class takes hostId and cmdArgs through JSON-annotated constructor
 * parameters, so it can be rebuilt from stored JSON.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.work.OneOffHostProcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.service.AbstractHostCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerfInspectorBandwidthServerCommand
  extends AbstractHostCmdWorkCommand<BasicCmdArgs> {

  public static final String COMMAND_NAME = "PerfInspectorBandwidthServer";

  private static final String MSG_KEY_INFIX =
    "perfInspectorBandwidthServer";
  private static final Logger LOG =
    LoggerFactory.getLogger(PerfInspectorBandwidthServerCommand.class);

  public PerfInspectorBandwidthServerCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CmdWork constructWork(DbHost host, BasicCmdArgs cmdArgs)
    throws CmdNoopException {
    // Any other argument count throws IllegalArgumentException before the value is read.
    Preconditions.checkArgument(cmdArgs.getArgs().size() == 1);

    String operation = Iterables.getOnlyElement(cmdArgs.getArgs());
    // Any other value is rejected, so later code can treat anything that is not "start" as "stop".
    Preconditions.checkArgument(operation.equals("start") ||
      operation.equals("stop"), "Unsupported operation " + operation);

    return new PerfInspectorBandwidthServerCmdWork(host.getId(), cmdArgs);
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_KEY_INFIX;
  }

  static String getI18nOperationMsg(BasicCmdArgs args) {
    String operation = Iterables.getOnlyElement(args.getArgs());
    // Every value other than "start" maps to the stopping text, which holds because constructWork
    // has already validated the value.
    return operation.equals("start") ?
      I18n.t("message.operation.starting") :
      I18n.t("message.operation.stopping");
  }

  @Override
  protected List<String> getFailureMsgArgs(DbHost target, BasicCmdArgs args) {
    // The order of the arguments is the operation text, then the host name. The success message
    // uses the same order.
    return ImmutableList.of(getI18nOperationMsg(args), target.getName());
  }

  @Override
  protected List<String> getSuccessMsgArgs(DbHost target, BasicCmdArgs args) {
    return ImmutableList.of(getI18nOperationMsg(args), target.getName());
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.PERF_INSPECTOR_BANDWIDTH_SERVER;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return null;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbHost target) {
    return null;
  }

  public static class PerfInspectorBandwidthServerCmdWork
    extends OneOffHostProcCmdWork {
    private static final String PROCESS_NAME =
      "perf-inspector-bandwidth-server";
    private static final String PROGRAM = "perf/bandwidth_server_start_stop.py";

    private BasicCmdArgs cmdArgs;

    public PerfInspectorBandwidthServerCmdWork(
      @JsonProperty("hostId") Long hostId,
      @JsonProperty("cmdArgs") BasicCmdArgs cmdArgs) {
      super(hostId);
      this.cmdArgs = cmdArgs;
    }

    @Override
    protected void beforeProcessCreation(CmdWorkCtx ctx,
                                         DbProcess proc,
                                         DbHost host) {
      LOG.debug("Before process creation for host {}", host.getName());

      proc.setProgram(PROGRAM);
      setUserGroup(ctx, proc, "cloudera-scm", "cloudera-scm");
      // The script receives the validated argument list unchanged, for example ["start"].
      proc.setArguments(cmdArgs.getArgs());
    }

    @Override
    public String getProcessName() {
      return PROCESS_NAME;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      // This throws NullPointerException if the host can no longer be found by its id.
      DbHost host = Preconditions.checkNotNull(
        ctx.getCmfEM().findHost(hostId));

      return MessageWithArgs.of(
        "message.command.perfInspectorBandwidthServer.description",
        host.getName());
    }
  }
}
