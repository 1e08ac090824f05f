/*
 * Builds and starts a one-off process on a host of a DFS service, then reports the process's
 * progress through the WorkOutput interface by delegating to the stored output. createProcess
 * reads the process user, group and environment safety valve from the service configuration, picks
 * the target role, and assembles a merged zip of configuration data: Kerberos config, source
 * client config and ticket cache, the source path list and exclusion filters. Only then does it
 * build the command arguments. That order matters, because building the config sets
 * sourcePrincipal, which the arguments read. Handled failures set errorOutput and make
 * createProcess return null. Subclasses name the process and may extend the environment, arguments
 * and config through hook methods.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.api.ApiClient;
import com.wellerix.api.internal.KerberosCredentials;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.OneOffProc;
import com.wellerix.cmf.command.flow.ResultFetcherWorkOutput;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.activation.DataSource;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for hdfs source listing and filtering, which launches a one-off process,
 * and parses the resulting data upon completion.
 */
public abstract class HdfsOneOffProcessCmdWork extends AbstractCmdWork implements WorkOutput {
  private static Logger LOG = LoggerFactory.getLogger(HdfsOneOffProcessCmdWork.class);

  /**
   * File name of the newline-separated source path list in the config zip; it is written, and
   * passed to the command arguments, only when there is more than one source path.
   */
  @VisibleForTesting
  static final String SOURCE_LIST_FILE_NAME = "source.list";

  @VisibleForTesting
  static final String EXCLUSION_FILTER_FILE_NAME = "exclusion-filter.list";

  /**
   * Directory that the source client configuration zip is rebased under; the same name is passed
   * to the command arguments so the process can locate it.
   */
  private static final String SOURCE_CONF_DIR = "source-client-conf";
  /**
   * Zip entry holding the source cluster's ticket; it is named in the arguments only when
   * sourcePrincipal is set.
   */
  private static final String SOURCE_TKT_CACHE = "source.tgt";

  /**
   * Must be set before createProcess runs; it is read while building the config and the arguments,
   * and the addToCmdArguments hook may change it.
   */
  @VisibleForTesting
  public DistCpCommand.DistCpCommandArgs args;
  protected Long dfsServiceId;
  /**
   * Every WorkOutput method except getResultFile dereferences this without a null check, so it
   * must be assigned before they are called.
   */
  protected WorkOutput output;
  /**
   * Set by whichever step fails; when createProcess returns null for a handled failure, this holds
   * the failure to report.
   */
  protected WorkOutput errorOutput;
  /**
   * Set during config generation when the source cluster is Kerberized; null otherwise, which also
   * drops the ticket cache argument.
   */
  private String sourcePrincipal;

  /**
   * Returns the created process, or null after recording a failure in errorOutput.
   * IllegalStateException, NullPointerException and IllegalArgumentException raised by
   * precondition checks propagate instead.
   */
  protected DbProcess createProcess(CmdWorkCtx ctx, DbService dfsService,
                                    String programName, boolean sourceConfigRequired) {
    Release serviceVersion= dfsService.getServiceVersion();
    String user, group;
    Map<String, String> envSafetyValve;

    try {
      Map<String, String> serviceConfigs = dfsService.getServiceConfigsMap();
      user = HdfsParams.HDFS_PROCESS_USER_NAME.extractFromStringMap(serviceConfigs, serviceVersion);
      group = HdfsParams.HDFS_PROCESS_GROUP_NAME.extractFromStringMap(serviceConfigs, serviceVersion);
      envSafetyValve = HdfsParams.HDFS_REPLICATION_ENV_SAFETY_VALVE.extractFromStringMap(serviceConfigs, serviceVersion);
    } catch (ParamParseException ppe) {
      // Only the exception message is logged; the user-facing failure carries just the message
      // key.
      LOG.info("Failed to extract user/group/envSafetyValve: " + ppe.getMessage());
      errorOutput = WorkOutputs.failure(ctx.getCommandId(),
          DistCpCommand.I18nKeys.EXTRACT_USER_INFO_FAILURE.getKey());
      return null;
    }

    // HOST_WHITELIST from the environment safety valve, if present, narrows which host is chosen.
    DbRole target = getTargetRole(ctx, dfsService, envSafetyValve);

    // Generate configuration for distCp command.
    Map<String, String> env = Maps.newHashMap();
    // Must run before generateCmdArguments: it assigns sourcePrincipal, and the Kerberos generator
    // may add entries to env.
    byte[] configs = generateConfigStream(ctx, dfsService, env, sourceConfigRequired);
    if (configs == null && errorOutput != null) {
      // Error occurred and reported to user already.
      return null;
    }

    // Generate command arguments.
    List<String> cmdArguments = generateCmdArguments(ctx, dfsService, user, sourceConfigRequired);
    if (cmdArguments == null && errorOutput != null) {
      // Error occurred and reported to user already.
      return null;
    }

    // Order of puts sets precedence: safety valve entries override Kerberos entries with the same
    // key, the Java home override beats both, and the subclass hook runs last.
    if (envSafetyValve != null) {
      env.putAll(envSafetyValve);
    }
    env.putAll(CommandHelpers.getJavaHomeOverride(target.getHost()));
    addToEnvironment(ctx, dfsService, env);

    // Build process.
    OneOffProc oneOff = OneOffProc.of(target.getHost(), makeProcessName());
    DbProcess process = oneOff.getProc();
    process.setArguments(cmdArguments);
    process.setUser(user);
    process.setGroup(group);
    process.setProgram(programName);
    process.setConfigurationData(configs);
    process.setEnvironment(env);
    process.setResources(Collections.emptyList());
    ParcelHelpers.setParcelsForProcess(process, target);

    // Creates the process through the context; the target host is then added to the command's
    // context.
    oneOff.create(ctx);
    ctx.addContext(target.getHost());
    return process;
  }

  /**
   * Throws IllegalStateException when no role is found, rather than setting errorOutput.
   */
  protected DbRole getTargetRole(CmdWorkCtx ctx, DbService dfsService, Map<String, String> envSafetyValve) {
    String hostList = envSafetyValve != null ? envSafetyValve.get("HOST_WHITELIST") : null;
    DbRole target = ReplicationUtils.findTargetRole(ctx.getServiceDataProvider(), dfsService, hostList);
    Preconditions.checkState(target != null, "Cannot find host for replication job in service %s.", dfsService.getName());
    return target;
  }

  private List<String> generateCmdArguments(final CmdWorkCtx ctx, final DbService dfsService, String user,
                                            boolean sourceConfigRequired) {
    // The command record supplies the log path and, for the staging directory, its start time.
    DbCommand cmd = ctx.getCmfEM().findCommand(ctx.getCommandId());
    String logPath = args.log;
    // A caller-supplied log path is customised per command; otherwise a default path is built with
    // a proxy-user placeholder.
    if (logPath != null) {
      logPath = ReplicationUtils.createCustomLogPath(logPath, cmd);
    } else {
      logPath = ReplicationUtils.createDefaultLogPath(args, cmd, "PROXY_USER_PLACEHOLDER", user);
    }

    // Non-HDFS services get an explicit job staging directory under the user's home.
    boolean noHdfs = !dfsService.getServiceType().equals("HDFS");
    String stagingDirPath = null;
    boolean skipDefaultJobStagingDir = false;
    boolean skipOwnershipCheck = false;
    if (noHdfs) {
      // Example: user hdfs, no proxy user, command id 42 gives
      // /user/hdfs/.cm/distcp-job-staging/<yyyy-MM-dd>_42, with the date formatted by %tF from the
      // command's start.
      stagingDirPath = String.format("/user/%s/.cm/distcp-job-staging/%tF_%d",
          args.proxyUser != null ? "PROXY_USER_PLACEHOLDER" : user,
          cmd.getStartInstant().toDate(), ctx.getCommandId());
      skipOwnershipCheck = true;
      skipDefaultJobStagingDir = true;
    }

    // Runs before toCommandArguments so that any changes the subclass makes to args reach the
    // argument list.
    addToCmdArguments(ctx, dfsService, args);

    List<String> cmdArguments = null;
    try {
      // Each file name is passed under the same condition that wrote its entry into the config
      // zip. The names must match exactly, or the process would look for files it was never given.
      cmdArguments = args.toCommandArguments(
          logPath,
          sourceConfigRequired && args.sourceService != null ? SOURCE_CONF_DIR : null,
          sourcePrincipal,
          sourcePrincipal == null ? null : SOURCE_TKT_CACHE,
          args.sourcePaths.size() > 1 ? SOURCE_LIST_FILE_NAME : null,
          args.exclusionFilters != null ? EXCLUSION_FILTER_FILE_NAME : null,
          skipOwnershipCheck,
          stagingDirPath,
          skipDefaultJobStagingDir);
    } catch (IllegalArgumentException e) {
      // The IllegalArgumentException message becomes the user-visible failure text.
      LOG.info("Failed to setup distcp command arguments: " + e.getMessage());
      errorOutput = WorkOutputs.failure(ctx.getCommandId(), e.getMessage());
      return null;
    }

    return cmdArguments;
  }

  /**
   * Generate a byte array with necessary information, for a one-off distcp command, to be placed in its
   * process configuration directory.
   */
  private byte[] generateConfigStream(CmdWorkCtx ctx, DbService dfsService, Map<String, String> env,
                                      boolean sourceConfigRequired) {
    // Each piece is a separate zip buffer; all are merged into one at the end.
    List<byte[]> configStreams = Lists.newArrayList();

    // If necessary, generate kerberos keytab and krb5 conf.
    ServiceHandler dfsServiceHandler = ctx.getServiceDataProvider()
        .getServiceHandlerRegistry()
        .get(dfsService);

    // Kerberos material is added only when the service handler says credentials are required.
    if (dfsServiceHandler.requiresCredentials(ctx.getCmfEM(), dfsService)) {
      ServiceHandlerRegistry shr = ctx.getServiceDataProvider().getServiceHandlerRegistry();
      // Throws NullPointerException if no role can be chosen to source Kerberos credentials.
      DbRole sourceRoleForKerberos = Preconditions.checkNotNull(ReplicationUtils.chooseDfsSourceRole(dfsService, shr));
      ReplicationUtils.KerberosConfigGenerator kerberosConfigGenerator =
          new ReplicationUtils.KerberosConfigGenerator(ctx, dfsService,
              sourceRoleForKerberos, env, DistCpCommand.I18nKeys.CUSTOM_KEYTAB_REQUIRED.getKey(),
              DistCpCommand.I18nKeys.CUSTOM_KEYTAB_LOAD_ERROR.getKey()).invoke();
      WorkOutput kerberosWorkOutput = kerberosConfigGenerator.getKerberosWorkOutput();
      byte[] kerberosConfig = kerberosConfigGenerator.getKerberosConfig();

      // A non-null work output from the generator signals failure; the config is then left unused.
      if (kerberosWorkOutput != null) {
        LOG.error("Failed to generate kerberos configuration for local service {}: {}",
            dfsService.getName(), kerberosWorkOutput.getMessage());
        errorOutput = kerberosWorkOutput;
        return null;
      }

      Preconditions.checkNotNull(kerberosConfig);
      configStreams.add(kerberosConfig);
    }

    // If there is a source service, generate its config information.
    if (sourceConfigRequired && args.sourceService != null) {
      byte[] sourceClientConfig = getSourceClientConfig(ctx, args);
      if (sourceClientConfig != null) {
        configStreams.add(sourceClientConfig);

        // Adds the ticket cache entry when the source is Kerberized. A non-null errorOutput
        // afterwards means the credentials were missing.
        sourcePrincipal = addSourceKerberosTicketCacheToConfigStream(ctx, sourceClientConfig, configStreams);
        if (errorOutput != null) {
          return null;
        }
      }
    }

    // The list is newline-delimited, so a path containing CR or LF would split into extra entries
    // and is rejected instead. (?s) lets the pattern match a line break anywhere in the path.
    if (args.sourcePaths.size() > 1) {
      StringBuilder input = new StringBuilder();
      for (String path : args.sourcePaths) {
        if (path.matches("(?s).*?[\r\n].*")) {
          errorOutput = WorkOutputs.failure(ctx.getCommandId(),
              com.wellerix.cmf.service.hdfs.DistCpCommand.I18nKeys.INVALID_INPUT_PATH.getKey(),
              path.replaceAll("\r", "\\\\r").replaceAll("\n", "\\\\n"));
          return null;
        }
        input.append(path).append("\n");
      }
      configStreams.add(ZipUtil.toZip(ImmutableMap.of(SOURCE_LIST_FILE_NAME,
          input.toString())));
    }
    if (args.exclusionFilters != null) {
      StringBuilder input = new StringBuilder();
      for (String path : args.exclusionFilters) {
        input.append(path).append("\n");
      }
      configStreams.add(ZipUtil.toZip(ImmutableMap.of(EXCLUSION_FILTER_FILE_NAME,
          input.toString())));
    }

    // Include necessary information in config stream.
    addToConfigStream(ctx, dfsService, env, args, configStreams);
    return ZipUtil.mergeZipBuffers(configStreams);
  }

  /**
   * A remote source fetches client config over the peer's API; a local one builds it from the
   * entity manager. Either way the zip is rebased under SOURCE_CONF_DIR. On an IOException it
   * returns null and sets errorOutput.
   */
  private byte[] getSourceClientConfig(CmdWorkCtx ctx, DistCpCommand.DistCpCommandArgs args) {
    byte[] srcConfigBytes;
    CmfEntityManager em = ctx.getCmfEM();
    if (args.sourcePeer != null) { // remote source service
      ApiClient apiClient = ReplicationUtils.createApiClientForPeer(em, args.sourcePeer,
          AppContext.getBeanByClass(SslHelper.class), false);
      InputStream in = null;
      try {
        DataSource src = apiClient.getRootV2().getClustersResource().getServicesResource(args.sourceCluster)
            .getClientConfig(args.sourceService);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in = src.getInputStream();
        IOUtils.copy(in, out);
        srcConfigBytes = out.toByteArray();
      } catch (IOException ioe) {
        LOG.info("Failed to generate source service config: " + ioe.getMessage());
        errorOutput = WorkOutputs.failure(ctx.getCommandId(),
            DistCpCommand.I18nKeys.SOURCE_SERVICE_CONFIG_FAILURE.getKey());
        return null;
      } finally {
        // The stream and the API client are closed on success and failure alike.
        IOUtils.closeQuietly(in);
        apiClient.close();
      }
    } else { // local source service
      DbService source = em.findServiceByName(args.sourceService);
      // Both checks throw IllegalArgumentException. A null sourceCluster accepts the service in
      // any cluster; otherwise the cluster's name or display name must match.
      Preconditions.checkArgument(source != null, "Source service %s cannot be found.", args.sourceService);
      Preconditions.checkArgument(args.sourceCluster == null ||
              source.getCluster().getName().equals(args.sourceCluster) ||
              source.getCluster().getDisplayName().equals(args.sourceCluster),
          "Source service %s cannot be found in cluster %s.", args.sourceService, args.sourceCluster);

      srcConfigBytes = CommandUtils.buildClientConfigBytes(ctx.getServiceDataProvider(), em, source);
    }
    // The source service configuration directory is defined by SOURCE_CONF_DIR.
    return ZipUtil.rebaseZip(srcConfigBytes, SOURCE_CONF_DIR);
  }

  /**
   * Returns the source principal, or null when the source is not Kerberized. It also returns null
   * when credentials are missing, and in that case sets errorOutput.
   */
  private String addSourceKerberosTicketCacheToConfigStream(CmdWorkCtx ctx,
                                                            byte[] srcClientConfig,
                                                            List<byte[]> configStreams) {
    String sourcePrincipal = null;
    if (srcClientConfig != null) {
      ApiServiceRef srcSvc = args.sourceService != null ? new ApiServiceRef(args.sourcePeer,
          args.sourceCluster, args.sourceService) : null;
      boolean srcClusterSecure = ReplicationUtils.isSourceClusterKerberized(ctx.getCmfEM(), srcSvc, true);

      if (srcClusterSecure) {
        KerberosCredentials credentials = ReplicationUtils.getKerberosCredentials(ctx.getCmfEM(),
            args.sourcePeer,
            args.sourceCluster, args.sourceService);
        if (credentials == null) {
          errorOutput = WorkOutputs.failure(ctx.getCommandId(),
              DistCpCommand.I18nKeys.HDFS_CRED_FAILURE.getKey());
          return null;
        }
        sourcePrincipal = credentials.getPrincipal();
        // the source ticket cache is defined by SOURCE_TKT_CACHE
        configStreams.add(ZipUtil.toZipFromBytes(SOURCE_TKT_CACHE, credentials.getTgt()));
      }
    }
    return sourcePrincipal;
  }

  /**
   * Subclasses may add environment variables by overriding this method.
   */
  protected void addToEnvironment(CmdWorkCtx ctx, DbService dfsService, Map<String, String> env) {
  }

  /**
   * Subclasses may add distcp command arguments.
   */
  protected void addToCmdArguments(CmdWorkCtx ctx, DbService dfsService, DistCpCommand.DistCpCommandArgs args) {
  }


  /**
   * Subclasses may add information to the configuration stream of the process.
   */
  protected void addToConfigStream(CmdWorkCtx ctx,
      DbService dfsService,
      Map<String, String> env,
      DistCpCommand.DistCpCommandArgs args,
      List<byte[]> configStreams) {
  }

  /**
   * Name given to the one-off process; each subclass supplies its own.
   */
  protected abstract String makeProcessName();

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(PreCopyListingCheckCmdWork.I18nKeys.DISPLAY_NAME);
  }

  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    return output.onAbort(ctx);
  }

  @Override
  public WorkOutputType getType() {
    return output.getType();
  }

  @Override
  public MessageWithArgs getMessage() {
    return output.getMessage();
  }

  @Override
  public boolean inWait() {
    return output.inWait();
  }

  /**
   * Replaces the stored output with the updated one, so later delegated calls see the new state.
   */
  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    output = output.update(ctx);
    return output;
  }

  /**
   * Returns null before any output exists; otherwise the output must be a ResultFetcherWorkOutput,
   * or checkState throws.
   */
  public File getResultFile() {
    if (output == null) {
      return null;
    }
    Preconditions.checkState(output instanceof ResultFetcherWorkOutput);
    return ((ResultFetcherWorkOutput) output).getFile();
  }
}
