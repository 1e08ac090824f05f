/*
 * Final upload step of a diagnostics collection command. It reads the per-command state left by
 * earlier steps, builds an upload task for the command's result data file, queues it on
 * DiagnosticsDataUploadHelper and stores the returned future in that state. The work returns
 * itself as its WorkOutput, and as a FuturesWaitOutput it reports on the future that getFutures
 * fetches back from the state. On failure, getFailureMessage turns the first error into advice for
 * the user.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.FuturesWaitOutput;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.CmfPath;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Handles the work associated with enqueueing the result data to be sent to the phone home server.
 */
public class DiagnosticsBundleUploaderCmdWork
  extends FuturesWaitOutput<Void>
  implements CmdWork {
  /**
   * Help link built once at class load and included in both failure messages.
   */
  private static final String SUPPORT_DOCUMENTATION_LINK = CmfPath.Help.generateTinyUrlWithMajor("cm-send-diagnostic-data-cm");

  @SuppressWarnings("unchecked")
  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    DiagnosticsDataUploadHelper dduh = ctx.getServiceDataProvider().getDiagnosticsDataUploadHelper();
    DiagnosticsDataUploadHelper.DiagnosticsDataCollectionCommandState commandState =
        dduh.getCommandState(ctx.getCommandId());

    CmfEntityManager cmfEM = ctx.getCmfEM();
    DbCommand command = cmfEM.findCommand(ctx.getCommandId());
    // The pre-archiving step stored these arguments in the command state; only the free flag is
    // used here, and it is passed to either upload task.
    DiagnosticsDataUploadCmdArgs arguments = commandState.getArguments();

    DbConfigContainerConfigProvider configProvider = cmfEM.getScmConfigProvider();
    Boolean isUseHttp = ScmHandler.getScmConfigValue(ScmParams.CLUSTER_STATS_HTTP,
      configProvider);

    Callable<Void> uploadCallable;
    // The CLUSTER_STATS_HTTP setting picks the task: an HTTP task carrying the proxy settings, or
    // PhoneHomeCallable; both send the file given by the command's result data filename and path.
    if (isUseHttp) {
      uploadCallable = createPhoneHomeHttpCallable(command, arguments.isFree(),
        configProvider);
    } else {
      uploadCallable = new PhoneHomeCallable(command.getResultDataFilename(),
          new File(command.getResultDataPath()), arguments.isFree());
    }
    // The future is kept in the command state, not in this object, so getFutures can look it up by
    // command id.
    commandState.setUploadFuture(dduh.enqueuePhoneHome(uploadCallable));
    // Checks for a result straight after queueing, before returning.
    tryGetResult(ctx);

    return this;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.datacollection.substage.uploading");
  }

  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    // This class does not support step retries.
    throw new UnsupportedOperationException();
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // Nothing to do.
  }

  @Override
  protected List<Future<Void>> getFutures(CmdWorkCtx ctx) {
    DiagnosticsDataUploadHelper dduh = ctx.getServiceDataProvider().getDiagnosticsDataUploadHelper();
    DiagnosticsDataUploadHelper.DiagnosticsDataCollectionCommandState commandState =
        dduh.getCommandState(ctx.getCommandId());

    Future<Void> uploadFuture = commandState.getUploadFuture();
    return Lists.newArrayList(uploadFuture);
  }

  @Override
  protected MessageWithArgs getFailureMessage(CmdWorkCtx ctx, List<String> failures) {
    // Only the first failure is reported; an empty list is rejected with IllegalArgumentException.
    Preconditions.checkArgument(failures.size() > 0);
    String error = failures.get(0);

    StringBuilder errorMessage = new StringBuilder();
    errorMessage.append("Unable to send support bundle to Cloudera servers due to exception: ");
    errorMessage.append(error);
    errorMessage.append(". ");

    // A failure text naming UnknownHostException or SocketTimeoutException, e.g.
    // "java.net.UnknownHostException: host", gets advice about missing internet access; any other
    // text gets advice to file a ticket with the server logs.
    if (error.contains("UnknownHostException") || error.contains("SocketTimeoutException")) {
      errorMessage.append(
          "Usually this means your cluster is not connected to the internet. " +
          "Please download the result data and send it to us by following " +
          "the instructions at " + SUPPORT_DOCUMENTATION_LINK + " or attaching it to " +
          "a support ticket."
      );
    } else {
      errorMessage.append(
        "Please file a ticket with the exception and the relevant section " +
        "of the CM server logs. In the meantime, you may download the data and " +
        "send it to us using these instructions: " + SUPPORT_DOCUMENTATION_LINK +
        " or attach the bundle to a support ticket."
        );
    }

    return MessageWithArgs.of(errorMessage.toString());
  }

  public static DiagnosticsBundleUploaderCmdWork of() {
    return new DiagnosticsBundleUploaderCmdWork();
  }

  /**
   * Reads proxy server, port, protocol name, user and password from the SCM config and passes
   * them, with the result file and free flag, to PhoneHomeHttpCallable.
   */
  private PhoneHomeHttpCallable createPhoneHomeHttpCallable(DbCommand command,
      boolean isFree, DbConfigContainerConfigProvider configProvider) {
    String proxyServer = ScmHandler.getScmConfigValue(ScmParams.PROXY_SERVER, configProvider);
    Long proxyServerPort = ScmHandler.getScmConfigValue(ScmParams.PROXY_PORT, configProvider);
    String proxyProtocol = ScmHandler.getScmConfigValue(ScmParams.PROXY_PROTOCOL, configProvider).name();
    String proxyUser = ScmHandler.getScmConfigValue(ScmParams.PROXY_USER, configProvider);
    String proxyPassword = ScmHandler.getScmConfigValue(ScmParams.PROXY_PASSWORD, configProvider);

    return new PhoneHomeHttpCallable(
        command.getResultDataFilename(), new File(command.getResultDataPath()),
        proxyServer, proxyServerPort, proxyProtocol, proxyUser, proxyPassword, isFree);
  }
}
