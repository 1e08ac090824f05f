/*
 * Wraps a one-off Hive role command so that its confirmation prompt uses a metastore-validation
 * message.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractOneOffRoleCommand;
import com.wellerix.cmf.service.RoleCommandServiceWrapper;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.web.common.I18n;

public class ValidateMetaStoreCommandServiceWrapper extends RoleCommandServiceWrapper {
  public ValidateMetaStoreCommandServiceWrapper(ServiceDataProvider serviceDataProvider,
                                                AbstractOneOffRoleCommand<CmdArgs> cmd, Enum<?> roleType) {
    super(serviceDataProvider, cmd, roleType);
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbService service, SvcCmdArgs args) {
    // The message is filled with the command's display name and the service's display name. It is
    // then paired with the warning that the base wrapper computes for the same service and
    // arguments.
    String commandConfirmInfo = I18n.t("message.command.service.hive.validateMetastore.commandConfirm",
            getDisplayName(), service.getDisplayName());
    return ConfirmCommandInfo.create(commandConfirmInfo, getConfirmCommandWarning(service, args));
  }
}
