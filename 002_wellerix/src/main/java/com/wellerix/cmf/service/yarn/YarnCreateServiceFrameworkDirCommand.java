/*
 * Supplies the settings AbstractCreateDirCommand uses to create the YARN service framework root
 * directory. The path is delegated to a static helper on YarnInstallServiceDependenciesCommand, so
 * both commands resolve the same location.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.AbstractCreateDirCommand;
import com.wellerix.server.web.common.I18n;

/**
 * Command create directory in HDFS, which is root directory of service framework files.
 * This command is "internal" meaning it is not invoked directly, but is part of another
 * command -- YarnInstallServiceDependenciesCommand.
 */
public class YarnCreateServiceFrameworkDirCommand extends AbstractCreateDirCommand {
  public static final String COMMAND_NAME = "YarnCreateServiceFrameworkDir";
  /**
   * Owner and group get full access; other users can only read and list.
   */
  private static final String DIR_PERM = "775";

  public YarnCreateServiceFrameworkDirCommand(YarnServiceHandler serviceHandler,
      ServiceDataProvider sdp) {
    super(serviceHandler, sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.yarn.createServiceFrameworkDir.name");
  }

  @Override
  public String getHelp() {
    // No help text or event code is supplied, since isInternal marks the command as internal.
    return null;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return null;
  }

  @Override
  public String getDirectoryName(DbService service) throws ParamParseException {
    // Sharing the static helper keeps this path the same as the one the dependency install command
    // uses.
    return YarnInstallServiceDependenciesCommand.getDirectoryName(service, sdp);
  }

  @Override
  public String getPerms(DbService service) {
    return DIR_PERM;
  }

  @Override
  public String getDirectoryDescription(DbService service) {
    // A fixed English string, while the display name goes through I18n.
    return "YARN Service framework root directory";
  }

  @Override
  public boolean isInternal() {
    return true;
  }
}
