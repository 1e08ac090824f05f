/*
 * Recommissions a set of HBase region server roles through OperationsManager and completes
 * synchronously inside executeImpl, either succeeding or failing there, which is why update and
 * abort are empty. Every role is type-checked before any role is recommissioned, so one wrong role
 * type fails the whole command with no changes made. The command is available for every service
 * and requires the "AUTH_DECOMMISSION_OTHER" authority.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Set;

public class HbaseRecommissionCommand extends AbstractServiceCommand<SvcCmdArgs> {

  public static final String COMMAND_NAME = "HbaseRecommission";
  public static final String WITH_START_COMMAND_NAME = "HbaseRecommissionWithStart";
  // Service handler responsible for the HBase service
  private final ServiceHandler sh;

  protected HbaseRecommissionCommand(ServiceHandler sh,
                                     ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public boolean isAvailable(DbService target) {
    return true;
  }

  @Override
  public String getName() {
    return "HbaseRecommission";
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.recommission.name");
  }

  @Override
  public String getHelp() {
    // The help text is filled with the humanized HBASE service type and the region server role
    // type, humanized with a count of 2.
    return I18n.t("message.command.service.recommission.help",
        Humanize.humanizeServiceType("HBASE"),
        Humanize.humanizeRoleTypeWithCount(
            HbaseServiceHandler.RoleNames.REGIONSERVER.name(), 2));
  }

  @Override
  public boolean changesRoleState() {
    return true;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_RECOMMISSION;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.RECOMMISSION;
  }

  /**
   * Preconditions require a non-null service, a non-empty non-null role set and no extra arguments
   * (a null or empty list). Violations throw.
   */
  @Override
  protected void executeImpl(DbCommand cmd, DbService service,
                             Set<DbRole> roles, SvcCmdArgs arg) {
    // getArgs is called before the null checks below, so a null arg fails here with a
    // NullPointerException.
    final List<String> arguments = arg.getArgs();
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(roles);
    Preconditions.checkArgument(!roles.isEmpty());
    Preconditions.checkArgument(arguments == null || arguments.isEmpty());

    String slaveRoleType = HbaseServiceHandler.RoleNames.REGIONSERVER.name();

    // Check the role types.
    for (DbRole r : roles) {
      // Validation finishes over the whole set before anything changes, e.g. two region servers
      // plus one role of another type leaves all three untouched and the command failed.
      if (!slaveRoleType.equals(r.getRoleType())) {
        cmd.fail(I18n.t("message.recommission.error.wrongRoleType",
            Humanize.humanizeRoleType(slaveRoleType)));
        return;
      }
    }

    OperationsManager om = sdp.getOperationsManager();
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // Each role is recommissioned in set iteration order using the current entity manager, and the
    // command succeeds after the last one.
    for (DbRole r : roles) {
      om.recommission(em, r);
    }
    cmd.succeed(I18n.t("message.recommission.success",
        Humanize.humanizeRoleType(slaveRoleType)));
  }

  /**
   * Empty because executeImpl already succeeds or fails the command, leaving no state to poll.
   */
  @Override
  public void update(final CmfEntityManager cmfEM, final DbCommand command)
      throws CommandException {
  }

  @Override
  public void abort(final DbCommand command) throws CommandException {
  }

  @Override
  public String getAuthority() {
    return "AUTH_DECOMMISSION_OTHER";
  }
}
