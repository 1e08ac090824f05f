/*
 * Runs the archivers of one data collection category as a command step, then waits on their
 * results through the inherited futures-waiting output. doWork asks the diagnostics upload helper
 * to submit the category's archivers and stores the returned futures in the per-command state,
 * keyed by category. It then calls tryGetResult, and getFutures reads that same map back.
 * Description, partial-success and failure messages come from message keys, with the failure
 * strings joined into one argument.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.FuturesWaitOutput;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Work that runs the archivers corresponding to a particular archiving
 * category - logs, health etc. - in the diagnostic data collection process.
 */
public class DataArchiverCmdWork extends FuturesWaitOutput<Void> implements CmdWork {

  private static final Logger LOG = LoggerFactory.getLogger(DataArchiverCmdWork.class);

  /**
   * Joins failure strings for the messages, so ["a", "b"] becomes "a; b".
   */
  private static final Joiner SEMICOLON = Joiner.on("; ");

  private DataArchiverCategory archiverCategory;

  private static final String KEY_PREFIX = "message.command.datacollection.";

  /**
   * Private: instances come from of(), and the parameter is bound to the JSON property
   * "archiverCategory".
   */
  private DataArchiverCmdWork(
      @JsonProperty("archiverCategory") DataArchiverCategory archiverCategory) {
    this.archiverCategory = archiverCategory;
  }

  /**
   * Submits the archivers of this work's category and records their
   * futures in the command state.
   */
  @Override
  public DataArchiverCmdWork doWork(CmdWorkCtx ctx) {

    DiagnosticsDataUploadHelper dduh = ctx.getServiceDataProvider().getDiagnosticsDataUploadHelper();

    try {
      // An InterruptedException while submitting becomes a CommandException, so the step fails
      // instead of going on with no recorded futures.
      List<Future<Void>> futures = dduh.runArchivers(archiverCategory, ctx);
      DiagnosticsDataUploadHelper.DiagnosticsDataCollectionCommandState commandState = dduh.getCommandState(ctx.getCommandId());
      // getFutures can only find these futures once this put has run, so the put must come before
      // tryGetResult. A second run for the same category replaces the earlier list.
      commandState.getDataArchiverFutures().put(archiverCategory, futures);
    } catch (InterruptedException e) {
      LOG.error("Error in submitting DataArchiving tasks");
      throw new CommandException("Error in submitting DataArchiving tasks");
    }

    tryGetResult(ctx);
    return this;
  }

  /**
   * Creates a work object for the given category.
   */
  public static DataArchiverCmdWork of(DataArchiverCategory category) {
    return new DataArchiverCmdWork(category);
  }

  @VisibleForTesting
  public DataArchiverCategory getArchiverCategory() {
    return archiverCategory;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    // e.g. message.command.datacollection.substage.collect_logs
    return MessageWithArgs.of(KEY_PREFIX + "substage." +
        (archiverCategory.name().toLowerCase()));
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {

  }

  @Override
  protected List<Future<Void>> getFutures(CmdWorkCtx ctx) {
    DiagnosticsDataUploadHelper dduh = ctx.getServiceDataProvider().getDiagnosticsDataUploadHelper();
    DiagnosticsDataUploadHelper.DiagnosticsDataCollectionCommandState commandState = dduh.getCommandState(ctx.getCommandId());
    // Falls back to an empty list, so a category whose archivers were never submitted gives no
    // futures rather than null.
    return commandState.getDataArchiverFutures().getOrDefault(archiverCategory, Lists.newArrayList());
  }

  @Override
  protected MessageWithArgs getPartialSuccessMessage(CmdWorkCtx ctx, List<String> failures) {
    return MessageWithArgs.of(I18n.t("message.command.datacollection.collection.partialSuccess"),
        SEMICOLON.join(failures));
  }

  @Override
  protected MessageWithArgs getFailureMessage(CmdWorkCtx ctx, List<String> failures) {
    return MessageWithArgs.of(I18n.t("message.command.datacollection.collection.failure"),
        SEMICOLON.join(failures));
  }

  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    // This step has no retry; a retry request always throws.
    throw new UnsupportedOperationException();
  }
}
