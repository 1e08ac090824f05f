/*
 * Runs inside a diagnostics collection command before archiving. It creates the local directory
 * for bundle data and fills the command arguments with the file map from the work bag and with
 * service diagnostics results from child commands. It then stores these in the per-command state
 * held by DiagnosticsDataUploadHelper, which later steps read by command id. It also closes the
 * data gathering stage and opens the collection stage.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.io.Files;

import java.io.File;
import java.util.List;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles work to be done in preparation for archiving a new diagnostics bundle.
 */
public class DiagnosticsBundlePreArchivingSetupCmdWork
    extends AbstractCmdWork {
  private static final Logger LOG = LoggerFactory.getLogger(DiagnosticsBundlePreArchivingSetupCmdWork.class);

  private final DiagnosticsDataUploadCmdArgs args;
  private final String diagnosticsFilesKey;
  private final Instant commandStartInstant;

  /**
   * Jackson binds the parameters by their JsonProperty names, so the work can be restored with its
   * args, the bag key of the file map and the command's start time; other code builds it through
   * of().
   */
  private DiagnosticsBundlePreArchivingSetupCmdWork(@JsonProperty("args") DiagnosticsDataUploadCmdArgs args,
      @JsonProperty("diagnosticsFilesKey") String diagnosticsFilesKey,
      @JsonProperty("commandStartInstant") Instant commandStartInstant) {
    this.args = args;
    this.diagnosticsFilesKey = diagnosticsFilesKey;
    this.commandStartInstant = commandStartInstant;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    // Taken first, so the data gathering stage ends when this step begins, before any directory
    // work.
    Instant dataGatheringEndInstant = new Instant();
    DiagnosticsDataUploadHelper dduh = ctx.getServiceDataProvider().getDiagnosticsDataUploadHelper();

    CmfEntityManager em = ctx.getCmfEM();
    DbConfigContainerConfigProvider configProvider = em.getScmConfigProvider();

    boolean isTmpLocationOverridden = false;

    // Archive to specified tmp location or to local tmp dir if not set
    String tmpDirectory = ScmHandler.getScmConfigValue(ScmParams.CLUSTER_STATS_TMP_PATH,
      configProvider);

    // Composes a local location where to write archived bundle data to.
    File archiveDir = null;
    // With no configured path, Guava makes a fresh directory under the JVM temp dir; otherwise a
    // subdirectory such as diagnostic-data-12345 (current millis) is made under the configured
    // path.
    if (tmpDirectory == null) {
      archiveDir = Files.createTempDir();
    } else {
      archiveDir = new File(tmpDirectory, "diagnostic-data-" + System.currentTimeMillis());
      // mkdirs also returns false when the directory already exists; the step then fails with the
      // path as message argument, and the command state is never set.
      if (!archiveDir.mkdirs()) {
        LOG.warn("Could not create bundle directory in " + archiveDir.toString());
        return WorkOutputs.failure(ctx.getCommandId(), "message.command.datacollection.errorCreatingFolder",
            archiveDir.toString());
      }
      // Records whether the configured path, rather than an auto-created temp dir, was used.
      isTmpLocationOverridden = true;
    }

    // Populates the command's args with needed artifacts and post work needed data to other downstream command work.
    args.setFiles(JsonUtil2.jsonStringToMap(ctx.getFromBag(diagnosticsFilesKey)));
    // Adds per-service results into args before args is stored in the command state below.
    constructServiceDiagnostics(ctx);

    DiagnosticsDataUploadHelper.DiagnosticsDataCollectionCommandState commandState =
        dduh.getCommandState(ctx.getCommandId());
    commandState.setArchiveDir(archiveDir);
    commandState.setArguments(args);
    commandState.setTmpLocationOverridden(isTmpLocationOverridden);
    // DATA_GATHERING spans from the command's start to the start of this step; COLLECTION starts
    // now, after setup.
    commandState.setStartInstant(DiagnosticsDataUploadHelper.CommandStage.DATA_GATHERING, commandStartInstant);
    commandState.setEndInstant(DiagnosticsDataUploadHelper.CommandStage.DATA_GATHERING, dataGatheringEndInstant);
    commandState.setStartInstant(DiagnosticsDataUploadHelper.CommandStage.COLLECTION, new Instant());

    return WorkOutputs.success("");
  }

  /**
   * Gathers results of DIAGNOSTICS-purpose, SERVICE-scoped child commands that have result data,
   * decoding each JSON payload as a list of ServiceDiagnosticsResult.
   */
  private void constructServiceDiagnostics(CmdWorkCtx ctx) {
    DbCommand cmd = ctx.getCmfEM().findCommand(ctx.getCommandId());
    ServiceDataProvider sdp = ctx.getServiceDataProvider();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();

    for (DbCommand child : cmd.getChildren()) {
      CommandHandler ch = shr.getCommandHandler(child);
      CommandPurpose purpose = ch.getPurpose();
      if (CommandPurpose.DIAGNOSTICS.equals(purpose) &&
        child.getCommandScope().equals(Enums.CommandScope.SERVICE) &&
        child.getResultData() != null) {

        List<ServiceDiagnosticsCommand.ServiceDiagnosticsResult> results = JsonUtil2.valueFromBytes(
          new TypeReference<List<ServiceDiagnosticsCommand.ServiceDiagnosticsResult>>() { },
          child.getResultData()
        );
        // Empty lists are skipped, so no key is added for a service that reported nothing.
        if (results.isEmpty()) {
          continue;
        }
        String clusterName = child.getService().getCluster().getName();
        String serviceName = child.getService().getName();
        // The key joins cluster and service name with '>', e.g. cluster c1 and service s1 give
        // c1>s1; a repeated key appends to the earlier results.
        String key = String.format("%s>%s", clusterName, serviceName);
        this.args.addToServiceDiagnostics(key, results);
      }
    }
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.datacollection.substage.pre_archiving");
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // Nothing to do.
  }

  public static CmdWork of(DiagnosticsDataUploadCmdArgs args, String diagnosticsFilesKey, Instant commandStartInstant) {
    return new DiagnosticsBundlePreArchivingSetupCmdWork(args, diagnosticsFilesKey, commandStartInstant);
  }
}
