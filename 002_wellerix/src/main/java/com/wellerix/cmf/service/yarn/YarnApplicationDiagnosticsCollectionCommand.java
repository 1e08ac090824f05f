/*
 * Builds the work for an internal command that gathers diagnostics for one or more YARN
 * applications and then uploads them as a bundle. The caller's argument bean supplies the
 * application ids and the upload settings. constructWork checks these inputs and picks a Resource
 * Manager role to run the gathering step. It then wraps that step in the shared diagnostics upload
 * flow. Both halves name the gathered files with the same key constant.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.datacollection.DataArchiverCategory;
import com.wellerix.cmf.command.datacollection.DiagnosticsDataUploadCmdArgs;
import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal command that collects diagnostics data for YARN applications
 * through a Resource Manager and hands it to the diagnostics data upload flow.
 */
public class YarnApplicationDiagnosticsCollectionCommand
                extends AbstractServiceCmdWorkCommand<YarnApplicationDiagnosticsCollectionCommand.YarnApplicationDiagnosticsCollectionCommandArgs> {

  /**
   * Argument bean for the command. The application ids choose what is gathered. The ticket number,
   * comments, phone-home flag and license key are copied unchanged into the upload arguments in
   * constructWork.
   */
  public static class YarnApplicationDiagnosticsCollectionCommandArgs extends SvcCmdArgs {
    private List<String> applicationIds;
    private String ticketNumber;
    private String comments;
    private boolean phoneHome;
    private String licenseKey;

    public YarnApplicationDiagnosticsCollectionCommandArgs() {
    }

    /**
     * Stores the list reference as given, not a copy, so later changes to the caller's list show
     * through getApplicationIds.
     */
    public YarnApplicationDiagnosticsCollectionCommandArgs(
        List<String> applicationIds, String ticketNumber, String comments,
        boolean phoneHome, String licenseKey) {
      this.applicationIds = applicationIds;
      this.ticketNumber = ticketNumber;
      this.comments = comments;
      this.phoneHome = phoneHome;
      this.licenseKey = licenseKey;
    }

    public List<String> getApplicationIds() {
      return this.applicationIds;
    }

    public void setApplicationIds(List<String> applicationIds) {
      this.applicationIds = applicationIds;
    }

    public String getTicketNumber() {
      return ticketNumber;
    }

    public void setTicketNumber(String ticketNumber) {
      this.ticketNumber = ticketNumber;
    }

    public String getComments() {
      return comments;
    }

    public void setComments(String comments) {
      this.comments = comments;
    }

    public boolean isPhoneHome() {
      return phoneHome;
    }

    public void setPhoneHome(boolean phoneHome) {
      this.phoneHome = phoneHome;
    }

    public String getLicenseKey() {
      return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
      this.licenseKey = licenseKey;
    }

    /**
     * Relies on super.equals to reject objects that are not comparable before the cast.
     * Objects.equal compares each field null-safely, and phoneHome is boxed for the comparison.
     */
    @Override
    public boolean equals(Object obj) {
      if (!super.equals(obj)) {
        return false;
      }
      final YarnApplicationDiagnosticsCollectionCommandArgs that =
          (YarnApplicationDiagnosticsCollectionCommandArgs) obj;
      return Objects.equal(this.applicationIds, that.applicationIds)
          && Objects.equal(this.ticketNumber, that.ticketNumber)
          && Objects.equal(this.comments, that.comments)
          && Objects.equal(this.phoneHome, that.phoneHome)
          && Objects.equal(this.licenseKey, that.licenseKey);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(super.hashCode(), this.applicationIds,
          this.comments, this.phoneHome, this.licenseKey);
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
      return super.toStringHelper()
          .add("applicationIds", this.applicationIds)
          .add("comments", this.comments)
          .add("phoneHome", this.phoneHome)
          .add("licenseKey", this.licenseKey);
    }
  }

  private static final Logger LOG =
      LoggerFactory.getLogger(YarnApplicationDiagnosticsCollectionCommand.class);

  public static final String NAME = "YarnApplicationDiagnosticsCollection";

  /**
   * Passed both to the gathering work and to the upload helper, so the two steps refer to the
   * gathered files by one shared name. Change it in one call only and they no longer line up.
   */
  protected static final String YARN_APPLICATION_DIAGNOSTICS_FILES_KEY =
      "yarn-application-diagnostics-files-key";

  /**
   * Only these two archiver categories run during the upload, in the order listed.
   */
  private static final List<DataArchiverCategory> dataArchiverTypesToRun =
      ImmutableList.of(DataArchiverCategory.COLLECT_BASIC_METADATA,
          DataArchiverCategory.COLLECT_DATA_GATHERING);

  public YarnApplicationDiagnosticsCollectionCommand(
      ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_YARN_APPLICATION_DIAGNOSTICS_COLLECTION;
  }

  @Override
  public CmdWork constructWork(DbService service,
      YarnApplicationDiagnosticsCollectionCommandArgs args)
      throws CmdNoopException {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(args);
    Preconditions.checkNotNull(args.getArgs());
    // Requires at least one application id. An empty list throws IndexOutOfBoundsException, and a
    // null list throws NullPointerException before any work is built.
    Preconditions.checkElementIndex(0, args.getApplicationIds().size());
    Preconditions.checkArgument("YARN".equals(service.getServiceType()));

    DbRole role;
    // Looks for a Resource Manager role in the service. If none is found, work creation fails with
    // the no-healthy-roles message naming the service, so no upload flow is ever created.
    role = CommandUtils.findTargetRole(service, YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
    if (role == null) {
      throw new CmdWorkCreationException(MessageWithArgs
        .of("message.command.service.yarn.noHealthyRolesAvailable", service.getDisplayName()));
    }
    CmdWork yarnCmdWork = YarnApplicationDiagnosticsCollectionCmdWork.of(
        role, args.getApplicationIds(), YARN_APPLICATION_DIAGNOSTICS_FILES_KEY);

    // The upload arguments are fixed to the YARN application diagnostics bundle type. Only the
    // caller's four upload settings are carried over.
    DiagnosticsDataUploadCmdArgs diagnosticsDataUploadArgs =
        new DiagnosticsDataUploadCmdArgs(
            DiagnosticsDataUploadHelper.ArchiveType.YARN_APPLICATION_DIAGNOSTICS_BUNDLE);
    diagnosticsDataUploadArgs.setLicenseKey(args.getLicenseKey());
    diagnosticsDataUploadArgs.setTicketNumber(args.getTicketNumber());
    diagnosticsDataUploadArgs.setComments(args.getComments());
    diagnosticsDataUploadArgs.setPhoneHome(args.isPhoneHome());

    // The gathering work becomes the only step handed to the upload helper, and its returned work
    // is what this command runs.
    return sdp.getDiagnosticsDataUploadHelper()
      .createDiagnosticsDataUploadCmdWorkFor(
            Lists.newArrayList(CmdStep.of(yarnCmdWork)),
            YARN_APPLICATION_DIAGNOSTICS_FILES_KEY,
            diagnosticsDataUploadArgs,
            dataArchiverTypesToRun, false);
  }

  @Override
  public boolean isAvailable(DbService target) {
    return true;
  }

  @Override
  protected String getMsgKeyInfix() {
    return getName();
  }

  @Override
  protected boolean isExclusive() {
    // Not exclusive, so other commands on the service may run at the same time.
    return false;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  protected boolean useCustomFailureMsg() {
    return false;
  }
}
