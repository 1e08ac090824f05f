package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SingleRequestAgentResultFetcherWorkOutput;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.work.OneOffHostProcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.service.AbstractHostCmdWorkCommand;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Run host perf sanity check
 *
 */
public class HostPerfInspectorCommand extends AbstractHostCmdWorkCommand<HostPerfInspectorCmdArgs> {
  public static final String COMMAND_NAME = "HostPerfInspector";
  private static final String MSG_KEY_INFIX = "hostPerfInspector";

  private static final Logger LOG = LoggerFactory.getLogger(HostPerfInspectorCommand.class);

  private final HostHandler hostHandler;

  enum I18nKeys implements I18nKey {
    NO_TARGET_HOSTS(1);

    private final int argc;
    I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // The key is derived from the enum name, so NO_TARGET_HOSTS becomes
      // "message.command.hostPerfInspector.no_target_hosts"; renaming a constant changes its
      // message key.
      return String.format("message.command.%s.%s", MSG_KEY_INFIX, name().toLowerCase());
    }
    @Override
    public int getNumArgs() {
      return argc;
    }
  }


  public HostPerfInspectorCommand(HostHandler hostHandler,
      ServiceDataProvider sdp) {
    super(sdp);
    this.hostHandler = hostHandler;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }
  @Override
  public CmdWork constructWork(DbHost srcHost, HostPerfInspectorCmdArgs cmdArgs)
      throws CmdNoopException {
    // An empty target list aborts work creation with a message naming the source host; a null list
    // would throw instead.
    if (cmdArgs.getHosts().isEmpty()) {
      throw new CmdWorkCreationException(
          MessageWithArgs.of(
              HostPerfInspectorCommand.I18nKeys.NO_TARGET_HOSTS,
              srcHost.getDisplayName()));
    }
    // The work keeps only the host id and the args, which lets it be rebuilt from its JSON
    // properties.
    return new HostPerfInspectorCmdWork(srcHost.getId(), cmdArgs);
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_KEY_INFIX;
  }

  @Override
  protected List<String> getFailureMsgArgs(DbHost target,
      HostPerfInspectorCmdArgs args) {
    return ImmutableList.of(target.getName());
  }

  @Override
  protected List<String> getSuccessMsgArgs(DbHost target,
      HostPerfInspectorCmdArgs args) {
    return ImmutableList.of(target.getName());
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.HOST_PERF_INSPECTOR;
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

  /**
   * Command work implementation of HostPerfInspectorCommand. This runs a fixed
   * program on the specified host. All the inputs are provided via a json document
   * specified in the input file: 'input.json'.
   *
   * The result file is fetched from the agent through the
   * {@link com.wellerix.cmf.command.flow.SingleRequestAgentResultFetcherWorkOutput}
   * object returned from this class. Once the work completes the result file is
   * attached to the command as a JSON result file.
   */
  public static class HostPerfInspectorCmdWork extends OneOffHostProcCmdWork {

    /**
     * Each run of this command will only ever result in starting a single process
     * on the target host(s).
     */
    private static final String PROCESS_NAME = "host-perf-inspector";
    private static final String PROGRAM = "perf/host_perf_diag.py";
    private static final String INPUT_FILE_NAME = "input.json";
    private static final String OUTPUT_FILE_REL_PATH = "logs/result.json";

    /**
     * The main input to the diagnostic program running on the Agent.
     * This is marshalled into a JSON file and supplied as an input.
     */
    public static class HostPerfInspectorInput {
      public Collection<String> hostNames;
      public Integer pingTimeoutSecs;
      public Integer pingPacketSizeBytes;
      public Integer pingCount;
      public boolean runBandwidthDiagnostics;
      public Integer bandwidthTimeoutSecs;

      static HostPerfInspectorInput of(Collection<String> hostNames,
          Integer pingTimeoutSecs, Integer pingPacketSizeBytes,
          Integer pingCount, boolean runBandwidthDiagnostics, Integer bandwidthTimeoutSecs) {
        // Host names and all ping fields are required, while the bandwidth timeout may be null and
        // still gets written into the input JSON.
        Preconditions.checkNotNull(hostNames);
        Preconditions.checkNotNull(pingTimeoutSecs);
        Preconditions.checkNotNull(pingPacketSizeBytes);
        Preconditions.checkNotNull(pingCount);

        HostPerfInspectorInput input = new HostPerfInspectorInput();
        input.hostNames = hostNames;
        input.pingTimeoutSecs = pingTimeoutSecs;
        input.pingPacketSizeBytes = pingPacketSizeBytes;
        input.pingCount = pingCount;
        input.runBandwidthDiagnostics = runBandwidthDiagnostics;
        input.bandwidthTimeoutSecs = bandwidthTimeoutSecs;
        return input;
      }
    }

    private HostPerfInspectorCmdArgs cmdArgs;

    public HostPerfInspectorCmdWork(
        @JsonProperty("hostId") Long hostId,
        @JsonProperty("cmdArgs") HostPerfInspectorCmdArgs cmdArgs) {
      super(hostId);
      this.cmdArgs = cmdArgs;
    }

    /**
     * Generate JSON containing the data used by the runner script.
     */
    private String getConfigDataJson() {
      LOG.debug("Generating config data json for host {}", getHostId());

      // pingArgs is dereferenced without a check, so args built outside of with no ping args fail
      // here; bandwidth args default to a new instance.
      PerfInspectorPingArgs pingArgs = cmdArgs.getPingArgs();
      PerfInspectorBandwidthArgs bwArgs = cmdArgs.getBandwidthArgs();

      HostPerfInspectorInput inputObj = HostPerfInspectorInput.of(cmdArgs.getHosts(),
            pingArgs.pingTimeoutSecs,
            pingArgs.pingPacketSizeBytes,
            pingArgs.pingCount,
            bwArgs.runBandwidthDiagnostics,
            bwArgs.bandwidthTimeoutSecs
          );
      return JsonUtil2.valueAsString(inputObj, true);
    }

    @Override
    protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc,
        DbHost host) {
      // Update the program to be run, and set the input file using config data
      LOG.debug("Before process creation for host {}", host.getName());
      proc.setProgram(PROGRAM);
      setUserGroup(ctx, proc, "cloudera-scm", "cloudera-scm");
      // The program gets the input file name and the relative output path as arguments; the output
      // path must match what transformWorkOutput fetches and onFinish attaches.
      proc.setArguments(Lists.newArrayList(INPUT_FILE_NAME, OUTPUT_FILE_REL_PATH));
      // The input JSON is shipped as a zip with a single entry named input.json, matching the
      // first program argument.
      proc.setConfigurationData(ZipUtil.toZip(ImmutableMap.of(INPUT_FILE_NAME, getConfigDataJson())));
    }

    @Override
    public String getProcessName() {
      return PROCESS_NAME;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      DbHost host = Preconditions.checkNotNull(ctx.getCmfEM()
           .findHost(hostId));
       return MessageWithArgs.of("message.command." + MSG_KEY_INFIX + ".description",
           host.getName());
    }

    /**
     * Wrap the generated WorkOutput in an object which fetches the result file
     * from the agent.
     *
     * @param output The result of running the agent command
     * @return An object wrapping the output.
     */
    @Override
    protected WorkOutput transformWorkOutput(WorkOutput output) {
      return new SingleRequestAgentResultFetcherWorkOutput(output, OUTPUT_FILE_REL_PATH, true);
    }

    /**
     * Once a result file has been fetched, attach it to the command as a JSON
     * result file, then expire the fetched result.
     */
    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
      // The cast holds because transformWorkOutput always wraps output in the fetcher type.
      SingleRequestAgentResultFetcherWorkOutput fetcherWorkOutput =
          (SingleRequestAgentResultFetcherWorkOutput) output;
      DbHost host = Preconditions.checkNotNull(ctx.getCmfEM()
          .findHost(hostId));
      try {
        // Command failure or a missing fetched file is only logged; the command still finishes
        // without a result file.
        if (output.getType() != WorkOutputType.SUCCESS || fetcherWorkOutput.getFile() == null) {
          LOG.error("Either command {} or fetching result file from host {} failed", ctx.getCommandId(), host.getName());
          return;
        }
        // The result is added as a file with JSON content type.
        ctx.setResultFile(OUTPUT_FILE_REL_PATH, "application/json",
            fetcherWorkOutput.getFile());
      } catch (IOException ioe) {
        LOG.error("Failed to set result file for host {}", host.getName());
      } finally {
        // The fetched result is expired on every path, including early return and IOException, so
        // it is released after one attempt.
        ctx.getServiceDataProvider()
            .getAgentResultFetcher()
            .expire(ctx.getCommandId(), fetcherWorkOutput.getFetcherKey());
      }
    }
  }
}
