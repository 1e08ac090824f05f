/*
 * This is the final step of a diagnostics collection. It reads the per-command state by command
 * id, ends the collection stage, and writes timing data into the staging directory. It then zips
 * that directory either into a configured local storage folder or into a temporary file. The zip's
 * path, file name and MIME type are recorded on the command. The staging directory is deleted
 * afterwards whether zipping succeeded or failed, and a missing staging directory aborts the step
 * with a CommandException.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.joda.time.Instant;
import org.joda.time.MutableInterval;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes a .zip out of diagnostics files and publishes it as 'result' data.
 */
public class DiagnosticsBundleArchiveCreatorCmdWork extends AbstractCmdWork {
  private static final Logger LOG =
      LoggerFactory.getLogger(DiagnosticsBundleArchiveCreatorCmdWork.class);

  /**
   * A 24-hour, second-resolution timestamp that forms part of the result file name.
   */
  private static final DateTimeFormatter DATA_FILENAME_DATE_FORMATTER =
      DateTimeFormat.forPattern("yyyyMMdd-HH-mm-ss");

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {

    DiagnosticsDataUploadHelper dduh =
        ctx.getServiceDataProvider().getDiagnosticsDataUploadHelper();

    DiagnosticsDataUploadHelper.DiagnosticsDataCollectionCommandState commandState =
        dduh.getCommandState(ctx.getCommandId());

    // Ending the collection stage here means its interval is already closed when
    // writePerfDataToArchive reads the stage stopwatches.
    commandState.setEndInstant(DiagnosticsDataUploadHelper.CommandStage.COLLECTION, new Instant());

    final DiagnosticsDataUploadCmdArgs args = commandState.getArguments();
    final File archiveDir = commandState.getArchiveDir();
    if (archiveDir == null) {
      throw new CommandException(
          "An archive directory should exist for this command but one could not be found.");
    }

    // The timing data is written into archiveDir before zipping, so it ends up inside the bundle.
    writePerfDataToArchive(archiveDir, ctx.getServiceDataProvider(),
        commandState);

    CmfEntityManager cmfEM = ctx.getCmfEM();
    final DbCommand command = cmfEM.findCommand(ctx.getCommandId());


    // Figure out if we're storing the result locally or just in a temp file.
    DbConfigContainerConfigProvider configProvider =
        cmfEM.getScmConfigProvider();
    String storageDirectory =
        ScmHandler.getScmConfigValue(ScmParams.CLUSTER_STATS_PATH,
            configProvider);
    Long storageCount =
        ScmHandler.getScmConfigValue(ScmParams.CMD_RESULTS_RETENTION_COUNT,
            configProvider);
    // Local storage is used only when the directory is non-empty and the retention count is not
    // zero; otherwise the zip goes to a temporary location.
    final boolean isLocalStorage =
        ((storageDirectory != null) && !storageDirectory.equals("")) &&
            (storageCount != 0);

    String systemIdentifier = ScmHandler
        .getScmConfigValue(ScmParams.SYSTEM_IDENTIFIER,
            cmfEM.getScmConfigProvider());

    // The parts are joined with ".", giving licenseKey.systemId.standard.stamp.support-bundle.zip
    // for free use. "trial" replaces "standard" when a trial is on, and neither appears otherwise;
    // the free check wins over the trial check.
    List<String> resultNameParts = Lists.newArrayList();
    resultNameParts.add(args.getLicenseKey());
    resultNameParts.add(systemIdentifier);
    if (args.isFree()) {
      resultNameParts.add("standard");
    } else if (ctx.getServiceDataProvider().getTrialManager().isOn()) {
      resultNameParts.add("trial");
    }
    resultNameParts.add(new Instant().toString(DATA_FILENAME_DATE_FORMATTER));
    resultNameParts.add("support-bundle.zip");
    String resultName = Joiner.on(".").join(resultNameParts);

    File outFile = null;

    ZipArchiveOutputStream zaos = null;
    try {
      if (isLocalStorage) {
        outFile = new File(storageDirectory, resultName);
        // createNewFile returns false when the name is taken, so an existing bundle is never
        // overwritten.
        if (!outFile.createNewFile()) {
          throw new CommandException("output file " + resultName + " in " +
              storageDirectory + " already existed");
        }
      } else {
        // Without local storage the result goes to a temporary file.
        if (commandState.isTmpLocationOverridden()) {
          // Place the file next to the archive dir when the temp location is overridden.
          outFile = new File(commandState.getArchiveDir().getParentFile(),
              command.getId() + "-scm-command-result-data.zip");
        } else {
          // Creates a uniquely named file in the platform's default temporary directory.
          outFile = File.createTempFile(
              command.getId() + "-scm-command-result-data", ".zip");
        }
      }
      zaos = new ZipArchiveOutputStream(outFile);
      // Zip64 is forced so that archives above the classic zip size and entry limits can still be
      // written.
      zaos.setUseZip64(Zip64Mode.Always);
      HandlerUtil.archiveDirectory(archiveDir, zaos);
      // Closing explicitly lets a close failure reach the IOException handler. The later
      // closeQuietly call ignores any further exceptions.
      zaos.close();
    } catch (IOException e) {
      if (outFile != null) {
        // Removes the partial or empty output so a failed run leaves no half-written zip behind.
        outFile.delete();
      }
      throw new CommandException(
          "Failure archiving result data in " + archiveDir + " to " + outFile +
              ": " + e.toString());
    } finally {
      IOUtils.closeQuietly(zaos);
      // Runs after both success and failure, so the staging directory never outlives this step.
      cleanupArchiveDir(archiveDir);
    }

    // outFile is non-null here, because every path that does not throw assigns it.
    command.setResultDataPath(outFile.getAbsolutePath());
    command.setResultDataFilename(resultName);
    command.setResultDataMimeType("application/zip");
    command.setResultMessage("Diagnostics Support Bundle.");

    return WorkOutputs.success("");
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs
        .of("message.command.datacollection.substage.archiving");
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {

  }

  private void writePerfDataToArchive(File archiveDir,
      ServiceDataProvider sdp,
      DiagnosticsDataUploadHelper.DiagnosticsDataCollectionCommandState commandState) {
    // A TreeMap keeps the keys sorted, so the written JSON lists the entries in key order.
    Map<String, Long> perfData = Maps.newTreeMap();
    perfData.putAll(commandState.getArchiverPerformance());
    Map<DiagnosticsDataUploadHelper.CommandStage, MutableInterval> stageStopwatches =
        commandState.getStageStopwatches();
    for (Map.Entry<DiagnosticsDataUploadHelper.CommandStage, MutableInterval> stageEntry : stageStopwatches
        .entrySet()) {
      DiagnosticsDataUploadHelper.CommandStage stage = stageEntry.getKey();
      MutableInterval interval = stageEntry.getValue();
      // A stopwatch whose interval still contains the current instant is treated as still running
      // and is closed now, so that a duration can be recorded.
      if (interval.containsNow()) {
        LOG.warn("Stopwatch for stage " + stage + " was still running");
        // Force the interval to end now if it hasn't been stopped yet.
        interval.setEnd(new Instant());
      }
      // Each stage gets a key made of this prefix plus the stage's string form, with its elapsed
      // milliseconds as the value.
      perfData.put("_global.stageElapsedTime." + stage,
          interval.toDurationMillis());
    }
    try {
      ObjectArchiver objectArchiver =
          new ObjectArchiver(commandState.getArchiveDir(), sdp,
              "performance-data.json", perfData);
      objectArchiver.archive();
    } catch (Exception e) {
      // A failure here is only logged, so the bundle is still archived, just without
      // performance-data.json.
      LOG.error("Exception while writing performance data to archive.", e);
    }
  }

  private void cleanupArchiveDir(File archiveDir) {
    try {
      // A failed delete is only warned about and does not fail the command.
      FileUtils.deleteDirectory(archiveDir);
    } catch (IOException e) {
      LOG.warn(
          "Failed to clean up archive directory " + archiveDir);
    }
  }

  public static DiagnosticsBundleArchiveCreatorCmdWork of() {
    return new DiagnosticsBundleArchiveCreatorCmdWork();
  }
}
