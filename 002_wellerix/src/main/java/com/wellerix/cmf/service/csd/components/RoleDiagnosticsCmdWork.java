/*
 * Command work that runs a role's diagnostics program and turns the fetched archive into a
 * downloadable command result. It is built, through the factory method or by Jackson, from the
 * service and role identity plus the program, arguments and environment. beforeProcessCreation
 * hands those to the runner process factory. onFinish stores the fetched file as a .tgz result and
 * then expires the fetch on the agent result fetcher.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SingleRequestAgentResultFetcherWorkOutput;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.AbstractSimpleRoleDiagnosticCmdWork;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AppContext;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleDiagnosticsCmdWork extends AbstractSimpleRoleDiagnosticCmdWork {

  public static final String CMD_WORK_NAME = "RoleDiagnostics";

  private static final Logger LOG = LoggerFactory
          .getLogger(RoleDiagnosticsCmdWork.class);

  private final String serviceName;
  private final String roleName;
  private final String runProgram;
  private final List<String> runArgs;
  private final Map<String, String> runEnv;

  /**
   * Jackson builds the work through this constructor, matching each parameter to its named JSON
   * property.
   */
  @JsonCreator
  private RoleDiagnosticsCmdWork(@JsonProperty("serviceType") String serviceType,
                                 @JsonProperty("serviceName") String serviceName,
                                 @JsonProperty("roleId") Long roleId,
                                 @JsonProperty("roleName") String roleName,
                                 @JsonProperty("fetchRequired") boolean fetchRequired,
                                 @JsonProperty("runProgram") String runProgram,
                                 @JsonProperty("runArgs") List<String> runArgs,
                                 @JsonProperty("runEnv") Map<String, String> runEnv) {
    // The superclass takes the arguments in a different order from this constructor: role id
    // first, then service type, role name and fetch flag.
    super(roleId, serviceType, roleName, fetchRequired);
    this.serviceName = serviceName;
    this.roleName = roleName;
    this.runProgram = runProgram;
    this.runArgs = runArgs;
    this.runEnv = runEnv;
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess process, DbRole role) {
    RunnerDescriptorProcessFactory processFactory = AppContext
            .getBeanByClass(RunnerDescriptorProcessFactory.class);
    ServiceHandlerRegistry shr = ctx.getServiceDataProvider().getServiceHandlerRegistry();
    // The cast requires the role's handler to be a DaemonRoleHandler and throws ClassCastException
    // otherwise.
    DaemonRoleHandler drh = (DaemonRoleHandler) shr.getRoleHandler(role);
    // The process gets the stored program, arguments and environment under the RoleDiagnostics
    // work name.
    processFactory.prepareProcess(process, CMD_WORK_NAME, role, drh, runProgram,
            runArgs, runEnv, false);
  }

  @Override
  protected String getName() { return CMD_WORK_NAME; }

  @Override
  protected String getFilenameForUserDownload(DbCommand command) {
    // The command must be non-null even though the name uses only the service and role names; for
    // example, service svc1 and role r1 give svc1-r1.tgz.
    Preconditions.checkNotNull(command);
    return String.format("%s-%s.tgz", serviceName, roleName);

  }

  @Override
  protected String getAgentDownloadUrlSuffix() { return "diagnostics_linked_data"; }

  @Override
  protected String getContentTypeForUserDownload() { return "application/x-gzip"; }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.datacollection.role.RoleDiagnostics.help");
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    Preconditions.checkNotNull(output);
    Preconditions.checkNotNull(ctx);
    // Any other output type means there is no fetched file, so an error is logged and nothing is
    // expired.
    if (!(output instanceof SingleRequestAgentResultFetcherWorkOutput)) {
      LOG.error(
          String.format(
              "Failed to fetch output file for command id: %s.",
              ctx.getCommandId()));
      return;
    }
    SingleRequestAgentResultFetcherWorkOutput workOutput =
        (SingleRequestAgentResultFetcherWorkOutput)output;
    // A failed run or a missing file also returns early; like the return above, these paths skip
    // the expire in the finally block below.
    if ((output.getType() != WorkOutputType.SUCCESS) || workOutput.getFile() ==
        null) {
      return;
    }

    // The command record is looked up only to build the download file name and the error message.
    DbCommand command = ctx.getCmfEM().findCommand(ctx.getCommandId());
    try {
      ctx.setResultFile(getFilenameForUserDownload(command),
          getContentTypeForUserDownload(), workOutput.getFile());
    } catch (IOException e) {
      LOG.error(
          String.format(
              "Exception occurred while setting the command result for %s " +
              "with id %s: %s", command.getName(), command.getId(), e.getMessage()));
      // The finally block still runs after this return, so the fetched result is expired whether
      // storing it succeeded or failed.
      return;
    } finally {
      // Expire the fetched result once it has been handled.
      ctx.getServiceDataProvider().getAgentResultFetcher()
          .expire(ctx.getCommandId(), workOutput
          .getFetcherKey());
    }
  }

  /**
   * This is the public entry point, since the constructor is private; the arguments are passed
   * through in the same order.
   */
  public static RoleDiagnosticsCmdWork of(String serviceType, String serviceName,
                                          Long roleId, String roleName,
                                          boolean fetchRequired, String runProgram,
                                          List<String> runArgs,
                                          Map<String, String> runEnv) {
    return new RoleDiagnosticsCmdWork(serviceType, serviceName, roleId, roleName,
            fetchRequired, runProgram, runArgs, runEnv);
  }
}
