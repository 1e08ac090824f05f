/*
 * Defines the command that collects a diagnostics bundle for one role and optionally uploads it.
 * constructWork chains one ImpalaRoleDetailedDiagCmdWork step, limited to TIMEOUT, with an upload
 * work built by the diagnostics upload helper. Both share IMPALA_ROLE_DIAG_BAG_KEY, under which
 * the first step leaves its result file path for the upload to read. Availability depends only on
 * the service's release version.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.AbstractRoleCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Duration;

/**
 * Command for collecting Impala role diagnostics data bundles.
 */
public class ImpalaRoleDiagCommand
    extends AbstractRoleCmdWorkCommand<ImpalaRoleDiagArgs> {

  public static final String COMMAND_NAME = "ImpalaRoleDiagnosticsCollection";

  /**
   * The maximum time it takes for all diagnostic collection to complete.
   */
  public static final Duration TIMEOUT = Duration.standardMinutes(Integer.getInteger("com.wellerix.cmf.command.datacollection.ImpalaRoleDiagCommand.timeout.minutes", 60));

  /**
   * Package-visible so the cmd work can write into the bag under the same key the upload work
   * reads.
   */
  protected static final String IMPALA_ROLE_DIAG_BAG_KEY = "impala-role-diag-bag-key";

  public ImpalaRoleDiagCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_IMPALA_ROLE_DIAG;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.IMPALA_ROLE_DIAGNOSTICS;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // The whole-command timeout equals the step timeout. It defaults to 60 minutes (3600 seconds)
    // and can be changed with the integer system property read into TIMEOUT.
    return TIMEOUT.getStandardSeconds();
  }

  @Override
  public CmdWork constructWork(DbRole target, ImpalaRoleDiagArgs args)
      throws CmdNoopException {
    // A null args fails fast with IllegalArgumentException before any work is built.
    Preconditions.checkArgument(args != null, "args cannot be null");

    List<CmdStep> cmdWorks = Lists.newLinkedList();
    // The step is given TIMEOUT in milliseconds, which is 3600000 with the default.
    cmdWorks.add(CmdStep.of(
        new ImpalaRoleDetailedDiagCmdWork(
            target.getId(),
            target.getService().getServiceType(),
            target.getName(),
            args),
        MessageWithArgs.of("message.command.role.impala.diag"),
        false,
        TIMEOUT.getMillis()));
    DiagnosticsDataUploadCmdArgs diagnosticsDataUploadArgs =
              new DiagnosticsDataUploadCmdArgs(DiagnosticsDataUploadHelper.ArchiveType.IMPALA_DIAG_BUNDLE);
    // The upload uses the server's current license UUID, not the licenseKey field of args.
    diagnosticsDataUploadArgs.setLicenseKey(LicenseData.getLicense().getUUID().toString());
    diagnosticsDataUploadArgs.setTicketNumber(args.getTicketNumber());
    diagnosticsDataUploadArgs.setComments(args.getComments());
    diagnosticsDataUploadArgs.setPhoneHome(args.isPhoneHome());
    // Besides the role bundle, the upload work also runs the basic-metadata and data-gathering
    // archiver categories.
    return sdp.getDiagnosticsDataUploadHelper().createDiagnosticsDataUploadCmdWorkFor(
        cmdWorks,
        IMPALA_ROLE_DIAG_BAG_KEY,
        diagnosticsDataUploadArgs,
        ImmutableList.of(
            DataArchiverCategory.COLLECT_BASIC_METADATA,
            DataArchiverCategory.COLLECT_DATA_GATHERING),
        false);
  }

  /**
   * @return Whether the command is supported for a release.
   */
  public static boolean isAvailableForRelease(Release r) {
    // A release at least CDH5_16_0 but below CDH6_0_0 qualifies. Releases from CDH6_0_0 up to
    // CDH6_1_0 do not, and CDH6_1_0 or later does again.
    return (r.atLeast(CdhReleases.CDH5_16_0) && r.lessThan(CdhReleases.CDH6_0_0)) ||
        r.atLeast(CdhReleases.CDH6_1_0);
  }

  @Override
  public boolean isAvailable(DbRole target) {
    // Uses the version of the role's service, not anything stored on the role itself.
    return isAvailableForRelease(target.getService().getServiceVersion());
  }

  @Override
  protected String getMsgKeyInfix() {
    return "impalaRoleDiagCollection";
  }

  @Override
  protected boolean isExclusive() {
    return false;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  protected boolean useCustomFailureMsg() {
    return false;
  }
}
