/*
 * Runs an agent install across a group of hosts as one global command, tied to a request held by
 * the NodeConfiguratorService singleton. constructWork looks up that request or rebuilds it from
 * the arguments, records a START diagnostic event, and turns each host that gets a configurator id
 * into a HostInstallCommand step. It then clears the request's retry list and scatters the steps.
 * onFinish zips the collected logs into the command's result data, records a SUCCESS or FAILURE
 * event and, when the request's retry list has entries again, retries the command. prepareForRetry
 * records a RETRY event for such retries.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.CmAgentInstallGroupDiagnosticsEventDetails;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbDiagnosticsEvent;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractGlobalCmdWorkCommand;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.node.NodeConfiguratorService;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalHostInstallCommand extends AbstractGlobalCmdWorkCommand<GlobalHostInstallCommandArgs> {

  /**
   * Shared by all instances; in the shown code it only logs a failed write of the outcome
   * diagnostic event in onFinish.
   */
  private static Logger LOG = LoggerFactory.getLogger(GlobalHostInstallCommand.class);

  public static final String COMMAND_NAME = "GlobalHostInstall";

  public GlobalHostInstallCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public boolean changesRoleState() {
    return false;
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.globalHostInstall.help");
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_GLOBAL_HOST_INSTALL;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.globalHostInstall.name");
  }

  @Override
  public boolean isAvailable(DbNull target) {
    // Available for any target, since the DbNull target carries nothing to check.
    return true;
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    // The precondition check runs before the dry-run test, so a dry run goes through the same
    // check as a real retry but stops before any event is written.
    retryPreconditions(cmd);

    if (dryRun) {
      // Dry runs return here, before the request is looked up or an event is persisted.
      return null;
    }

    // create the agent error retry diagnostic event.
    GlobalHostInstallCommandArgs args =
            (GlobalHostInstallCommandArgs) CommandUtils.getCmdArguments(cmd);

    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();
    // As in constructWork, a missing request is recreated from the command arguments.
    NodeConfiguratorService.Request req = ncs.getRequest(args.getReqId());
    if ( req == null ) {
      req = ncs.recreateRequest(args);
    }

    // The running version and the sdp's getCMGuid value are stamped on the event, as in
    // constructWork and onFinish.
    VersionString latestVersion = VersionString.of(VersionData.getVersion());
    String cmGuid = sdp.getCMGuid();

    CmfEntityManager cmf = CmfEntityManager.currentCmfEntityManager();
    // Unlike the START and outcome events, this one takes hosts, existing hosts and the thread
    // count from the request rather than from the arguments, along with the request's current
    // retry list.
    cmf.persistEntity(DbDiagnosticsEvent.builder()
            .eventName(Enums.DiagnosticsEventType.CM_AGENT_GROUP_INSTALL, Enums.DiagnosticsEventPhase.RETRY)
            .detailsEvent(
                    CmAgentInstallGroupDiagnosticsEventDetails.of(
                            Enums.DiagnosticsEventPhase.RETRY,
                            latestVersion.toString(),
                            cmGuid,
                            req.getHosts(), req.getExistingHosts(),
                            req.getRetryList(),
                            req.getBaseMaxThreads()))
            .build());

    // Always returns null once the event is written; no new command is built in this method.
    return null;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "globalHostInstall";
  }

  @Override
  public CmdWork constructWork(DbNull target, GlobalHostInstallCommandArgs args) throws CmdNoopException {

    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();

    // New hosts come first and existing hosts after, so the steps follow that order; a host listed
    // in both lists is visited twice.
    List<String> hosts = Lists.newArrayList();
    hosts.addAll(args.getHosts());
    hosts.addAll(args.getExistingHosts());

    List<CmdStep> workList = Lists.newArrayList();

    NodeConfiguratorService.Request req = ncs.getRequest(args.getReqId());

    if ( req == null ) {
      // recreate the request from the command arguments when it is missing.
      req = ncs.recreateRequest(args);
    }

    // Called before the START event is built, so the retry list that event records is the one left
    // after this call.
    req.prepareForRetry();


    VersionString latestVersion = VersionString.of(VersionData.getVersion());
    String cmGuid = sdp.getCMGuid();

    // Uses the thread's current entity manager, whereas onFinish writes through the manager it is
    // given.
    CmfEntityManager cmf = CmfEntityManager.currentCmfEntityManager();

    // create the agent start diagnostic event.
    cmf.persistEntity(DbDiagnosticsEvent.builder()
            .eventName(Enums.DiagnosticsEventType.CM_AGENT_GROUP_INSTALL, Enums.DiagnosticsEventPhase.START)
            .detailsEvent(
                    CmAgentInstallGroupDiagnosticsEventDetails.of(
                            Enums.DiagnosticsEventPhase.START,
                            latestVersion.toString(),
                            cmGuid,
                            args.getHosts(), args.getExistingHosts(),
                            req.getRetryList(),
                            args.getParallelInstallCount()))
            .build());

    for (String host : hosts) {

      // A null id skips the host with no step and no error, so a host can be left out of the
      // install entirely.
      Long configuratorId = req.getOrSetConfiguratorId(host);

      if ( configuratorId == null ) {
        // no id means there is no work to do for that host.
        continue;
      }

      // Each step gets its own host, the shared group arguments and the id the request returned
      // for that host.
      HostInstallCommandArgs agentArgs = new HostInstallCommandArgs(host, args, configuratorId);
      HostInstallCommand work = new HostInstallCommand(agentArgs);

      workList.add(CmdStep.of(work));
    }

    // Cleared only after the START event has read it and every step is built, so onFinish finds
    // entries only if they were added to the request after this point.
    req.clearRetryList();

    // If every host was skipped the scatter is empty, yet work is still returned and no
    // CmdNoopException is thrown; the scatter is the only step of the sequence.
    return SeqCmdWork.of(
            CmdStep.of(new ScatterCmdWorkForInstall(workList, false, false))
    );

  }

  /**
   * Stores the collected install logs, records the outcome diagnostic event and, if hosts are
   * left on the retry list, starts a retry of the command.
   *
   * @param em           The entity manager in use for the command.
   * @param command      The command that has completed (successfully, unsuccessfully, or otherwise)
   */
  @Override
  protected void onFinish(CmfEntityManager em, DbCommand command) {

    Map<String, String> logs = CmdWorkCtx.getDeserializedResultData(command);
    // The deserialized map of log texts is replaced in the result data by a zip made from it.
    command.setResultData(ZipUtil.toZip(logs));
    // For command id 42 the name is install-42- followed by the start date in year-month-day form,
    // then .zip.
    command.setResultDataFilename(
            String.format("install-%d-%tF.zip", command.getId(), command.getStartInstant().toDate()));

    VersionString latestVersion = VersionString.of(VersionData.getVersion());
    String cmGuid = sdp.getCMGuid();
    GlobalHostInstallCommandArgs args = (GlobalHostInstallCommandArgs) CommandUtils.getCmdArguments(command);

    Enums.DiagnosticsEventPhase phase = Enums.DiagnosticsEventPhase.SUCCESS;

    // Any command whose isSuccess is false is recorded as FAILURE.
    if ( ! command.isSuccess() ) {
      phase = Enums.DiagnosticsEventPhase.FAILURE;
    }

    try {

      // The outcome event reports an empty retry list and takes the thread count from the
      // arguments, not from the request.
      em.persistEntity(DbDiagnosticsEvent.builder()
            .eventName(Enums.DiagnosticsEventType.CM_AGENT_GROUP_INSTALL, phase)
            .detailsEvent(
                    CmAgentInstallGroupDiagnosticsEventDetails.of(
                            phase,
                            latestVersion.toString(),
                            cmGuid,
                            args.getHosts(), args.getExistingHosts(),
                            ImmutableList.of(),
                            args.getParallelInstallCount()))
            .build());

    } catch ( IllegalStateException e ) {
      // A failed write is only logged, so the automatic retry check below still runs.
      LOG.error("Cannot create diagnostic event for install of " + latestVersion);
    }

    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();
    NodeConfiguratorService.Request req =
            ncs.getRequest(args.getReqId());

    // automatically retry hosts that have failed to install.
    if ( req != null && ! CollectionUtils.isEmpty(req.getRetryList()) ) {
      DbCommand cmd = sdp.getServiceHandlerRegistry().retryCmd(command);
      // The request is pointed at the new command's id, so it now follows the retry instead of
      // this command.
      req.setCmdId(cmd.getId());
    }
  }

}
