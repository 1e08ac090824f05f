/*
 * Registers a node-configuration request for one host and then reports on it as it runs. doWork
 * builds the archive URLs, adds the request to the configurator service and returns the command
 * itself as its own output. update then polls the configurator by the stored id: it rolls back
 * when asked to and, once done, saves the log and reports success or failure. getMessage and
 * onAbort use the same id, so doWork has to run before any of them can reach a configurator.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.paywall.PaywallHelper;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.node.NodeConfigurator;
import com.wellerix.server.cmf.node.NodeConfiguratorProgress;
import com.wellerix.server.cmf.node.NodeConfiguratorService;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Configure a node.
 */
public class HostInstallCommand extends AbstractCmdWork
    implements WorkOutput {

  public static final String COMMAND_NAME = "HostInstall";

  private static final String KEY_PREFIX = "message.command.hostInstall.";

  private HostInstallCommandArgs args;

  /**
   * Holds -1 until doWork stores the id that req.add returns; update, getMessage and onAbort look
   * up the configurator with this value.
   */
  private long configId = -1;

  /**
   * Only update changes this, setting FAILURE when the configurator finishes in any state other
   * than COMPLETE; getType reports it.
   */
  private WorkOutputType outputType = WorkOutputType.SUCCESS;

  public HostInstallCommand() {
  }

  public HostInstallCommand(HostInstallCommandArgs args) {
    this.args = args;
  }

  /**
   * Used by retry. The copy shares the same args object and keeps configId and outputType, so it
   * goes on polling the same configurator.
   */
  public HostInstallCommand(HostInstallCommand cmd) {
    this.args = cmd.args;
    this.configId = cmd.configId;
    this.outputType = cmd.outputType;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();
    NodeConfiguratorService.Request req = ncs.getRequest(args.getReqId());
    PaywallHelper paywallHelper = new PaywallHelper();
    String cmRepo = paywallHelper.getBaseArchiveUrlWithCredentials(
        VersionData.getRelease(), ctx.getCmfEM());
    // cdhRepo stays empty unless the CDH version is at least 5 and the release is not "CUSTOM".
    // For version 5 with release R, the URL comes from parsing "CDH " + R; for version 4, or for
    // "CUSTOM", it stays empty.
    String cdhRepo = "";
    if (args.getCdhVersion() >= 5L
        && !StringUtils.equals(args.getCdhRelease(), "CUSTOM")) {
      cdhRepo = paywallHelper.getBaseArchiveUrlWithCredentials(
          Release.parse("CDH " + args.getCdhRelease()), ctx.getCmfEM());
    }
    // Returning this makes the command its own in-progress WorkOutput, and getType then reports
    // outputType.
    this.configId = req.add(args, ctx.getServiceDataProvider(), cmRepo, cdhRepo).getId();
    return this;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(
        KEY_PREFIX + "description",
        new String[] { args.getHost() }
    );
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
  }

  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    // A dry run hands back this same instance, while a real retry returns a fresh copy.
    if (dryRun) {
      return this;
    }
    return new HostInstallCommand(this);
  }

  /**
   * Each key is prefixed with KEY_PREFIX, and argc is the number of message arguments. SUCCESS and
   * FAILURE each take the host name.
   */
  public static enum I18nKeys implements I18nKey {
    COMMAND_HELP("help", 0),
    DISPLAY_NAME("name", 0),
    FAILURE("failure", 1),
    SUCCESS("success", 1);

    private String key;
    private int argc;
    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override public String getKey() { return KEY_PREFIX + key; };
    @Override public int getNumArgs() { return argc; };
  }

  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
                  fieldVisibility = JsonAutoDetect.Visibility.ANY)
  @VisibleForTesting
  public static class State {
    String host;

    State() {
    }
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this)
        .append("host", args.getHost())
        .toString();
  }

  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();
    NodeConfigurator configurator = ncs.getConfigurator(configId);
    // If no configurator is found yet, the command keeps waiting instead of failing.
    if (configurator == null) {
      return this;
    }
    NodeConfiguratorProgress ncProgress = configurator.getProgress();
    // While the work is unfinished, a WAITING_FOR_ROLLBACK state triggers rollback, and returning
    // this keeps the command in wait.
    if (!ncProgress.getIsDone()) {
      if (ncProgress.getConfiguratorState().getState() ==
          NodeConfiguratorProgress.ProgressState.WAITING_FOR_ROLLBACK) {
        configurator.rollback();
      }
      return this;
    }
    // The accumulated output lines are joined with newlines and stored as a result named
    // "<host>.log" before the outcome is decided.
    String log = Joiner.on("\n").join(configurator.getAccumulatedOutput());
    ctx.setResult(args.getHost() + ".log", log);
    if (ncProgress.getConfiguratorState().getState() ==
        NodeConfiguratorProgress.ProgressState.COMPLETE) {
      return WorkOutputs.success(I18n.t(I18nKeys.SUCCESS, args.getHost()));
    } else {
      outputType = WorkOutputType.FAILURE;
      return WorkOutputs.failure(ctx.getCommandId(), I18n.t(I18nKeys.FAILURE, args.getHost()));
    }
  }

  @Override
  public WorkOutputType getType() {
    return outputType;
  }

  @Override
  public MessageWithArgs getMessage() {
    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();
    NodeConfigurator configurator = ncs.getConfigurator(configId);
    // Before a configurator exists, a generic init message is shown in place of the progress
    // display state.
    if (configurator == null) {
      return MessageWithArgs.of(I18n.t("message.node.progress.init"),
          new String[]{});
    }

    NodeConfiguratorProgress ncProgress = configurator.getProgress();
    return MessageWithArgs.of(ncProgress.getDisplayState(), new String[] {});
  }

  @Override
  public boolean inWait() {
    // This always reports waiting, so progress arrives only through update.
    return true;
  }

  /**
   * Attempt to abort the HostInstall. Returns false if there is no
   * configurator to abort.
   */
  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();
    NodeConfigurator configurator = ncs.getConfigurator(configId);
    if (configurator == null) {
      return false;
    }
    configurator.abort();
    return true;
  }
}
