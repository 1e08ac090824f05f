/*
 * This is the estimation step of a diagnostics command, written as a futures-wait work that serves
 * as its own WorkOutput. doWork has the helper start the estimators and appends their futures to
 * the per-command state found by command id. It then calls the inherited tryGetResult. getFutures
 * reads the same list back from that state, so outcome checks and the success message see exactly
 * the futures stored there. On success, getSuccessMessage converts the summed bytes into
 * compressed megabytes and stores the figure in a field, and onFinish later writes that field out
 * as a plain-text result for one command name.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.Utf8Utils;
import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.FuturesWaitOutput;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the data estimators and sums their estimated bytes. The sum, as
 * compressed megabytes, is published as the command's result data.
 */
public class DataEstimatorCmdWork extends FuturesWaitOutput<Long>
    implements CmdWork {

  private static final Logger LOG = LoggerFactory.getLogger(
      DataEstimatorCmdWork.class);

  /**
   * Joins the failure strings into the single argument that the partial-success and failure
   * messages take.
   */
  private static final Joiner SEMICOLON = Joiner.on("; ");

  private static final String KEY_PREFIX =
      "message.command.datacollection.";

  private DiagnosticsDataUploadCmdArgs args;
  /**
   * Holds the compressed-megabyte figure from getSuccessMessage, not a byte count. It starts at 0,
   * so onFinish writes "0" unless a success message has been built.
   */
  private Long estimateBytes;

  public DataEstimatorCmdWork(@JsonProperty("args") DiagnosticsDataUploadCmdArgs args) {
    this.args = args;
    this.estimateBytes = new Long(0);
  }

  public DiagnosticsDataUploadCmdArgs getArgs() {
    return args;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    DiagnosticsDataUploadHelper dduh =
        ctx.getServiceDataProvider().getDiagnosticsDataUploadHelper();
    try {
      // Interruption while submitting the estimators is turned into a CommandException that
      // carries the exception text.
      List<Future<Long>> futures = dduh.runEstimators(args, ctx);
      DiagnosticsDataUploadHelper.DiagnosticsDataCollectionCommandState commandState =
          dduh.getCommandState(ctx.getCommandId());

      // The futures are kept in the shared command state rather than in this object, because
      // getFutures looks them up by command id each time.
      commandState.getDataEstimatorFutures().addAll(futures);
    } catch (InterruptedException e) {
      LOG.error("Error in submitting DataEstimating tasks");
      throw new CommandException(
          "Error in submitting DataEstimating tasks: " + e.toString());
    }
    tryGetResult(ctx);

    // Returns itself because this object is both the work and its output, so the inherited
    // futures-wait logic decides the outcome.
    return this;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(
        KEY_PREFIX + "substage.estimating");
  }

  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    // Retrying is not supported; any retry attempt throws.
    throw new UnsupportedOperationException();
  }

  @Override
  protected Collection<Future<Long>> getFutures(CmdWorkCtx ctx) {
    DiagnosticsDataUploadHelper dduh =
        ctx.getServiceDataProvider().getDiagnosticsDataUploadHelper();
    DiagnosticsDataUploadHelper.DiagnosticsDataCollectionCommandState commandState =
        dduh.getCommandState(ctx.getCommandId());
    return commandState.getDataEstimatorFutures();
  }

  @Override
  protected String formatError(Exception error) {
    // A null error fails at once with NullPointerException.
    Preconditions.checkNotNull(error);
    Throwable cause = error.getCause();
    // When the error wraps a cause, the cause's message is reported instead of the wrapper's.
    // Otherwise the superclass formatting is used.
    if (cause != null) {
      return cause.getMessage();
    }
    return super.formatError(error);
  }

  @Override
  protected MessageWithArgs getPartialSuccessMessage(CmdWorkCtx ctx, List<
      String> failures) {
    return MessageWithArgs.of(
        I18n.t("message.command.datacollection.estimation.partialSuccess"),
        SEMICOLON.join(failures));
  }

  @Override
  protected MessageWithArgs getFailureMessage(CmdWorkCtx ctx, List<
      String> failures) {
    return MessageWithArgs.of(
        I18n.t("message.command.datacollection.estimation.failure"),
        SEMICOLON.join(failures));
  }

  @Override
  protected MessageWithArgs getSuccessMessage(CmdWorkCtx ctx) {
    long totalEstimatedBytes = 0L;
    Collection<Future<Long>> futures = getFutures(ctx);
    for (Future<Long> future : futures) {
      try {
        // Only finished futures are added, so a future that is still running counts as 0 bytes.
        if (future.isDone()) {
          totalEstimatedBytes += future.get();
        }
      } catch (Exception e) {
        // The first future whose get throws stops the summing and turns the result into the
        // failure message, carrying that exception's message.
        return MessageWithArgs.of(
            I18n.t("message.command.datacollection.estimation.failure"),
            e.getMessage());
      }
    }
    // Rounds up to whole megabytes after dividing by the compression factor, so a total of 0 bytes
    // gives 0 and 12582924 bytes gives 2.
    estimateBytes = DataCollectionUtils.bytesToCompressedMb(totalEstimatedBytes);
    return MessageWithArgs.of(
        I18n.t("message.command.datacollection.estimation.success"),
        String.valueOf(estimateBytes));
  }

  public static CmdWork of(DiagnosticsDataUploadCmdArgs args) {
    return new DataEstimatorCmdWork(args);
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    DbCommand cmd = ctx.getCmfEM().findCommand(ctx.getCommandId());
    // The estimate is published only for this command name; for other commands the figure appears
    // only in the success message.
    if (cmd.getName().equals("global-estimate-host-statistics")) {
      // Publish the estimate as the command's result data
      byte[] resultData =
          Utf8Utils.getBytes(Long.toString(estimateBytes));
      // The figure is stored as UTF-8 text, for example "2", in a plain-text result named
      // result.txt.
      ctx.setResultData(resultData, "result.txt", "text/plain");
    }
  }
}
