/*
 * Internal role command that asks the activity-monitoring nozzle to kill a job. Execution expects
 * exactly two arguments, the job id and then the service name, copies them into a KillJobRequest
 * and sends it over the nozzle IPC returned by the locator. The locator is built once in the
 * constructor from the data provider's entity manager factory and handler registry, and is reused
 * for every execution.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.AbstractExecutorRoleCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.firehose.nozzle.KillJobRequest;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.util.List;

/**
 * Kill a MR job.
 * 
 */
public class FirehoseKillJobCommand<A extends CmdArgs> extends
  AbstractExecutorRoleCommand<A> {

  public static final String COMMAND_NAME = "killJob";

  private final MgmtServiceLocator mgmtServiceLocator;

  protected FirehoseKillJobCommand(
    FirehoseActivityMonitoringRoleHandler roleHandler, ServiceDataProvider sdp) {
    super(sdp);
    this.mgmtServiceLocator = new MgmtServiceLocator(sdp.getEntityManagerFactory(), sdp.getServiceHandlerRegistry());
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.role.killJob.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.role.killJob.help");
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_MR_KILL_JOB;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // A base of 60 seconds is passed to getHBAdjustedTimeout rather than returned directly.
    return getHBAdjustedTimeout(60);
  }

  @Override
  protected void executeAsyncImpl(DbRole role, CmdArgs arg) throws IOException,
    MgmtServiceLocatorException {
    List<String> arguments = arg.getArgs();

    // Any other argument count fails with a localized RuntimeException before a request is built
    // or sent.
    if (arguments.size() != 2) {
      String msg = I18n.t("message.command.badNumberOfArgs");
      throw new RuntimeException(msg);
    }

    // Argument order matters: index 0 is the job id and index 1 is the service name.
    String jobId = arguments.get(0);
    String serviceName = arguments.get(1);

    KillJobRequest request = new KillJobRequest();
    request.setJobId(jobId);
    request.setMrServiceName(serviceName);

    // IOException and MgmtServiceLocatorException from the lookup or the call propagate to the
    // caller.
    mgmtServiceLocator.getNozzleIPC(NozzleType.ACTIVITY_MONITORING).killJob(request);
  }

}
