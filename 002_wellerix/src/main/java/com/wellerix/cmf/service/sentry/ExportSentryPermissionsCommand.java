/*
 * Builds a two-step command that exports Sentry permissions into HDFS. It first ensures the Sentry
 * user's HDFS home directory exists, then runs the export into a fixed file under that directory.
 * HDFS access goes through the storage role of the DFS connector found on the service or on one of
 * its dependencies. For example, with HDFS user "sentry" the file is written to
 * /user/sentry/export-permissions/permissions.json.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.CreateDirCmdWork;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;

/**
 * A command used for exporting sentry permissions. At the end of this
 * command, permissions.json in the sentry user's HDFS directory holds the
 * exported sentry permissions.
 */
public class ExportSentryPermissionsCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  public static final String COMMAND_NAME = "ExportSentryPermissionsCommand";

  protected static final String MSG_KEY_INFIX = "service.sentry.export.permissions";

  /**
   * Appended to the user's home directory, so it must begin with a slash.
   */
  public static final String EXPORT_PATH = "/export-permissions/permissions.json";

  private final SentryServiceHandler sh;

  protected ExportSentryPermissionsCommand(SentryServiceHandler sh,
      ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_KEY_INFIX;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_SENTRY_EXPORT_PERMISSIONS;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.SENTRY_EXPORT_PERMISSIONS;
  }

  /**
   * Retries are delegated to the base class's simpleRetry.
   */
  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return simpleRetry(cmd, dryRun);
  }

  /**
   * Returning null means the command is always reported as available.
   */
  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    return null;
  }

  @Override
  public CmdWork constructWork(DbService service, SvcCmdArgs args)
      throws CmdNoopException {

    DfsConnector dfs = ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(
        sdp.getServiceHandlerRegistry(),
        service,
        DfsConnector.TYPE);

    // Fails with a NullPointerException when neither the service nor its dependencies provide a
    // DFS connector.
    Preconditions.checkNotNull(dfs);

    DbRole role = dfs.getRoleForStorageOperations();

    // These defaults are overwritten whenever both lookups succeed. A parse failure is rethrown
    // unchecked, so the defaults are never used for the directory.
    String sentryUser = "sentry";
    String sentryGroup = "sentry";
    try {
      sentryUser = sh.getHdfsUser(service);
      sentryGroup = sh.getProcessGroupParamSpec().extract(service);
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }

    String sentryUserdirectory = "/user/" + sentryUser;
    String upgradeExportPath = sentryUserdirectory
        + EXPORT_PATH;
    // The directory is created before the export runs, so the export's parent path exists. The
    // export targets the ID of the service's Sentry server as returned by the handler.
    return SeqCmdWork.of(CmdStep.of(CreateDirCmdWork.of(role,
            sentryUserdirectory, sentryUser, sentryGroup, "1775")),
        CmdStep.of(
            new SentryMigrationCloudExportCmdWork(sh.getSentryServer(service).getId(),
                upgradeExportPath, "", false, "")));
  }
}
