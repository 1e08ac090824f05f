/*
 * A command that creates the MapReduce history directory. The base create-dir command drives the
 * work and asks this class for the name, path, owner, group and permissions. The path, user and
 * group all come from the service's single job history role: the path is that role's AM staging
 * dir with history appended, and the user and group are its MR2 process user and group.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hdfs.AbstractCreateDirCommand;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;

public class MR2CreateHistoryDirCommand extends AbstractCreateDirCommand {

  public static final String COMMAND_NAME = "CreateHistoryDir";

  @VisibleForTesting
  static final String HISTORY_DIR = "history";

  public MR2CreateHistoryDirCommand(YarnServiceHandler serviceHandler,
      ServiceDataProvider sdp) {
    super(serviceHandler, sdp);
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.yarn.mr2CreateHistoryDir.help");
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_MR2_CREATE_HISTORY_DIR;
  }

  @Override
  public String getDisplayName() {
     return I18n.t("message.command.service.yarn.mr2CreateHistoryDir.name");
  }

  @Override
  public String getDirectoryName(DbService service) {
    // Location of the history directory.
    DbRole jhs = service.getSingleRoleWithType(
        YarnServiceHandler.RoleNames.JOBHISTORY.name());
    // Joins the evaluated staging path with the history subdirectory, e.g. a staging dir of /user
    // yields /user/history.
    return new File(evaluateRolePath(jhs, MR2Params.AM_STAGING_DIR),
        HISTORY_DIR).getPath();
  }

  @Override
  public String getDirectoryDescription(DbService service) {
    return I18n.t("message.command.service.yarn.mr2CreateHistoryDir.desc");
  }

  @Override
  public String getGroup(DbService service) {
    return getString(service, MR2Params.MR2_PROCESS_GROUP_NAME);
  }

  @Override
  public String getPerms(DbService service) {
    // With 1777 everyone may read, write and enter, and the sticky bit allows only an entry's
    // owner to delete it.
    return "1777";
  }

  @Override
  public String getUser(DbService service) {
    return getString(service, MR2Params.MR2_PROCESS_USER_NAME);
  }

  /**
   * Shared by getUser and getGroup, so both read from the same job history role.
   */
  private String getString(DbService service, StringParamSpec param) {
    DbRole jh = service.getSingleRoleWithType(
        YarnServiceHandler.RoleNames.JOBHISTORY.name());
    // Throws NullPointerException if the service has no job history role.
    Preconditions.checkNotNull(jh);
    try {
      // Reads from the role's raw config map for the service's version; a parse failure is
      // rethrown unchecked, so callers do not have to handle a checked exception.
      return param.extractFromStringMap(jh.getConfigsMap(),
          service.getServiceVersion());
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.MAPRED_CREATE_HISTORY_DIR;
  }
}
