/*
 * Defines the CleanNodeManagerRecoveryDirectory command. It reuses CleanDirectoryCommand, pointed
 * at NodeManager roles and the NM_RECOVERY_DIR param, and before running it shows a confirmation
 * that names that param plus a warning.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.CleanDirectoryCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.common.I18n;

public class CleanNmRecoveryDirCommand extends CleanDirectoryCommand {
  public final static String COMMAND_NAME = "CleanNodeManagerRecoveryDirectory";

  public CleanNmRecoveryDirCommand(ServiceHandler serviceHandler,
      ServiceDataProvider sdp) {
    // The role type and directory param passed here decide which roles and which directory the
    // base command cleans.
    super(serviceHandler, sdp, YarnServiceHandler.RoleNames.NODEMANAGER.toString(),
        YarnParams.NM_RECOVERY_DIR);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbService service,
      SvcCmdArgs args) {
    // Both strings come from i18n keys; the confirmation inserts the directory param's display
    // name.
    return ConfirmCommandInfo.create(
        I18n.t("message.command.yarn.nm.cleanDirectory.confirm",
           YarnParams.NM_RECOVERY_DIR.getDisplayName()),
           I18n.t("message.command.yarn.nm.cleanDirectory.warn"));
  }
}
