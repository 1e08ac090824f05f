/*
 * Runs the yarn/yarn.sh program on a role's agent with "application-diagnostic-data" to collect
 * diagnostics for a list of YARN application ids. The inherited diagnostic flow drives the run;
 * this class supplies the program, arguments, role configuration, environment and download naming.
 * When the agent result arrives, onFinish records the fetched archive in the command's bag under a
 * caller-chosen key, and it expires the fetcher entry whatever the outcome.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SingleRequestAgentResultFetcherWorkOutput;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.AbstractSimpleRoleDiagnosticCmdWork;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.enterprise.JsonUtil2;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YarnApplicationDiagnosticsCollectionCmdWork extends
    AbstractSimpleRoleDiagnosticCmdWork {

  public static final Logger LOG =
      LoggerFactory.getLogger(YarnApplicationDiagnosticsCollectionCmdWork.class);

  /**
   * Passed to the script as a single comma-joined argument.
   */
  private final List<String> applicationIds;
  // Bag key under which the collected diagnostics files are stored once the
  // command work completes.
  private final String diagnosticsFilesKey;

  /**
   * Used for JSON deserialization; no argument is null-checked here.
   */
  private YarnApplicationDiagnosticsCollectionCmdWork(
      @JsonProperty("roleId") Long roleId,
      @JsonProperty("serviceType") String serviceType,
      @JsonProperty("roleName") String roleName,
      @JsonProperty("applicationIds") List<String> applicationIds,
      @JsonProperty("diagnosticsFilesKey") String diagnosticsFilesKey) {
    super(roleId, serviceType, roleName);
    this.applicationIds = applicationIds;
    this.diagnosticsFilesKey = diagnosticsFilesKey;
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    Preconditions.checkNotNull(output);
    // A wrong output type throws before the try, so the fetcher entry is not expired in that case.
    Preconditions.checkState(output instanceof
        SingleRequestAgentResultFetcherWorkOutput);
    Preconditions.checkNotNull(ctx);

    SingleRequestAgentResultFetcherWorkOutput workOutput =
        (SingleRequestAgentResultFetcherWorkOutput) output;
    try {
      // A non-success output skips recording, but the finally block still expires the fetcher
      // entry.
      if (output.getType() != WorkOutputType.SUCCESS) {
        return;
      }
      Preconditions.checkNotNull(workOutput.getFile());
      DbCommand command = ctx.getCmfEM().findCommand(ctx.getCommandId());
      Map<String, String> resultFiles = Maps.newHashMap();
      // One entry maps the download file name to the fetched file's absolute path, stored in the
      // bag as a JSON string.
      resultFiles.put(getFilenameForUserDownload(command),
          workOutput.getFile().getAbsolutePath());
      ctx.putIntoBag(diagnosticsFilesKey,
          JsonUtil2.mapToJsonString(resultFiles));
    } finally {
      // Runs after success, early return or exception alike, releasing the fetched result for this
      // command.
      ctx.getServiceDataProvider().getAgentResultFetcher().expire(
          ctx.getCommandId(), workOutput.getFetcherKey());
    }
  }

  @Override
  protected String getFilenameForUserDownload(DbCommand command) {
    Preconditions.checkNotNull(command);
    // A command named X with id 42 yields "X-42.tgz".
    return String.format("%s-%d.tgz", command.getName(), command.getId());
  }

  @Override
  protected String getContentTypeForUserDownload() {
    return "application/x-gzip";
  }

  @Override
  protected String getAgentDownloadUrlSuffix() {
    return "diagnostics_linked_data";
  }

  @Override
  protected String getName() {
    return "YarnApplicationDiagnosticsCollection";
  }

  @Override
  protected String getProgram() {
    return "yarn/yarn.sh";
  }

  @Override
  protected ImmutableList<String> getArguments(CmdWorkCtx ctx, DbRole role) {
    Preconditions.checkNotNull(ctx);
    Preconditions.checkNotNull(role);
    // With ids a and b, the arguments are application-diagnostic-data -use_cli true|false
    // -applicationIds a,b, where useCli is true only for config releases in that constant's set.
    boolean useCli = Constants.SERVICE_VERSIONS_SINCE_CDH7_0_2
        .contains(role.getConfigRelease());
    return ImmutableList.<String>builder()
        .add("application-diagnostic-data")
        .add("-use_cli")
        .add(Boolean.toString(useCli))
        .add("-applicationIds")
        .add(Joiner.on(',').join(applicationIds)).build();
  }

  @Override
  protected byte[] getConfigurationData(CmdWorkCtx ctx, DbRole role) {
    // Assumes the role's handler is an AbstractDaemonRoleHandler; any other handler type fails
    // with ClassCastException.
    AbstractDaemonRoleHandler rh =
        (AbstractDaemonRoleHandler) ctx.getServiceDataProvider()
            .getServiceHandlerRegistry().getRoleHandler(role);
    Map<String, Object> configData = rh.prepareConfiguration(role);
    return rh.generateConfiguration(role, configData);
  }

  @Override
  protected Map<String, String> getEnvironment(CmdWorkCtx ctx, DbRole role) {
    AbstractDaemonRoleHandler rh =
        (AbstractDaemonRoleHandler) ctx.getServiceDataProvider()
            .getServiceHandlerRegistry().getRoleHandler(role);
    String heapDumpDir = rh.getHeapDumpDir(role);
    // The script needs HEAP_DUMP_DIR, so a role without one fails instead of running.
    if (heapDumpDir == null) {
      throw new RuntimeException("Could not determine role heap dump directory.");
    }
    Map<String, String> env = Maps.newHashMap();
    env.put("HEAP_DUMP_DIR", heapDumpDir);
    // Kerberos variables are added to the same map after HEAP_DUMP_DIR is set.
    HadoopCommonHelpers.addKerberosEnvironments(rh, role, env);
    return env;
  }

  @VisibleForTesting
  public List<String> getApplicationIds() {
    return applicationIds;
  }

  /**
   * Reads the id, service type and name from the role, so role and its service must be non-null.
   */
  public static YarnApplicationDiagnosticsCollectionCmdWork of(DbRole role,
      List<String> applicationIds, String diagnosticsFilesKey) {
    return new YarnApplicationDiagnosticsCollectionCmdWork(role.getId(),
        role.getService().getServiceType(), role.getName(), applicationIds,
        diagnosticsFilesKey);
  }
}
