package com.wellerix.cmf.service;

import com.wellerix.cmf.command.components.CommandStorage;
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
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command work that runs a snapshot script as a one-off process and stores
 * its summary as the command result.
 */
public class ScheduledSnapshotsCmdWork extends AbstractCmdWork implements WorkOutput {
  private static final Logger LOG = LoggerFactory.getLogger(ScheduledSnapshotsCmdWork.class);

  private Long roleId;
  private String processNameBase;
  private String scriptPath;
  private List<String> scriptArgs;

  private MessageWithArgs description;
  private String user;
  private String group;

  @VisibleForTesting
  ResultFetcherWorkOutput output;

  public ScheduledSnapshotsCmdWork() {
  }

  /**
   * @param role               A role of the service the script runs for
   * @param scriptPath         The path to the script
   * @param scriptArgs         The arguments which should be passed to the script
   * @param processNameBase    The base name to give the process
   * @param userNameParamSpec  ParamSpec for userName service property
   * @param groupNameParamSpec ParamSpec for groupName service property
   * @param description        The description shown in the getDescription method.
   */
  public ScheduledSnapshotsCmdWork(DbRole role, String scriptPath, List<String> scriptArgs, String processNameBase, StringParamSpec userNameParamSpec, StringParamSpec groupNameParamSpec, MessageWithArgs description) {
    // Only the id is kept; the role is looked up again in doWork within that work's entity
    // manager.
    roleId = role.getId();
    this.scriptPath = scriptPath;
    this.scriptArgs = scriptArgs;
    this.processNameBase = processNameBase;
    this.description = description;
    // User and group are resolved once here from the service config, so later config changes do
    // not affect this work.
    try {
      Map<String, String> serviceConfigs = role.getService().getServiceConfigsMap();
      Release serviceVersion = role.getService().getServiceVersion();

      user = userNameParamSpec.extractFromStringMap(serviceConfigs, serviceVersion);
      group = groupNameParamSpec.extractFromStringMap(serviceConfigs, serviceVersion);
    } catch (ParamParseException ppe) {
      // A bad user or group setting fails construction as an unchecked exception.
      throw new RuntimeException(ppe);
    }
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return description;
  }

  @Override
  public final WorkOutput doWork(CmdWorkCtx ctx) {
    // Fails if the role has been deleted since the work was built.
    DbRole role = Preconditions.checkNotNull(ctx.getCmfEM().findRole(roleId));
    ServiceDataProvider sdp = ctx.getServiceDataProvider();
    CmfEntityManager em = ctx.getCmfEM();
    Map<String, String> env = Maps.newHashMap();
    byte[] clientConfig =
      CommandUtils.buildClientConfigWithKeytab(sdp, em, role.getService(), role.getRoleType(), env);
    // Extra config, when present, is merged into the same zip as the client config with keytab;
    // env may gain entries from either call.
    byte[] extraConfig = getAdditionalConfig(ctx, role, env);
    if (extraConfig != null) {
      clientConfig = ZipUtil.mergeZipBuffers(Arrays.asList(clientConfig, extraConfig));
    }

    // The script runs on any commissioned role of the service, which may be on a different host
    // than the target role.
    DbRole randomRole =
      CommandUtils.getRandomCommissionedRole(role.getService(), null, null, sdp);

    LOG.info("Starting one-off process for scheduled snapshot: "
      + "role={}/{}, launch role={}/{}, launch host={}/{}, user={}, group={}, program={}, scriptArgs={}",
             role.getId(), role.getName(), randomRole.getId(), randomRole.getName(),
             randomRole.getHost().getId(), randomRole.getHost().getName(),
             user, group, scriptPath, scriptArgs);

    OneOffProc oneOff = OneOffProc.of(randomRole, makeProcessName());
    DbProcess proc = oneOff.getProc();
    proc.setUser(user);
    proc.setGroup(group);
    proc.setProgram(scriptPath);
    proc.setArguments(scriptArgs);
    proc.setConfigurationData(clientConfig);
    proc.setEnvironment(env);
    oneOff.create(ctx);
    // The result fetcher waits for the one-off process and later pulls its logs/summary.json file.
    output = new ResultFetcherWorkOutput(
      WorkOutputs.withMessages(WorkOutputs.waitForOneOff(oneOff.getProc()), null, null),
      proc.getId(),
      "logs/summary.json");
    // This object is the output; the WorkOutput methods below delegate to the fetcher, so they
    // must not be called before doWork has run.
    return this;
  }

  /**
   * Subclasses may override this method in order to add extra config which
   * will be included with the client config directory.
   *
   * @param ctx  The context of command work
   * @param role The role
   * @param env  The proc's environment variables.  If the config needs to reference a
   *             env var, it can be added to the Map.
   */
  protected byte[] getAdditionalConfig(CmdWorkCtx ctx, DbRole role, Map<String, String> env) {
    return null;
  }

  /**
   * Appends the first UUID segment, e.g. "snapshot" plus "1b4e28ba" gives "snapshot1b4e28ba", to
   * keep process names distinct across runs.
   */
  private String makeProcessName() {
    return processNameBase +
      StringUtils.substringBefore(UUID.randomUUID().toString(), "-");
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // Nothing to do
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

  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    output = output.update(ctx);

    File result = output.getFile();
    // The summary is stored as the command result only once the fetched file exists; until then
    // updates just keep polling.
    if (result != null && result.isFile()) {
      CommandStorage storage = AppContext.getBeanByClass(CommandStorage.class);
      DbCommand cmd = ctx.getCmfEM().findCommand(ctx.getCommandId());
      try {
        storage.setCommandResult(ctx.getCmfEM(), cmd, "summary.json", "application/json", result);
      } catch (IOException ioe) {
        throw new CommandException(ioe);
      }
    }
    return this;
  }
}
