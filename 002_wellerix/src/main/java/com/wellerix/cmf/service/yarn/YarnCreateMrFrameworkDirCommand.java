/*
 * An internal create-directory command for the MapReduce framework root directory. The path is the
 * directory half of what YarnInstallMrFrameworkJarsCommand detects, and the permissions are fixed
 * at 775. Help text and event code are both null.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.AbstractCreateDirCommand;
import com.wellerix.server.web.common.I18n;

/**
 * This command creates the root directory for the YARN MapReduce framework.
 */
public class YarnCreateMrFrameworkDirCommand
extends AbstractCreateDirCommand {

  public static final String COMMAND_NAME = "YarnCreateMrFrameworkDir";

  private static final String DIR_PERM = "775";

  public YarnCreateMrFrameworkDirCommand(
      YarnServiceHandler serviceHandler, ServiceDataProvider sdp) {
    super(serviceHandler, sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.yarn.createMrFrameworkDir.name");
  }

  @Override
  public String getHelp() {
    return null;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return null;
  }

  @Override
  public String getDirectoryName(DbService service) throws ParamParseException {
    // detectDirAndFilename returns a two-element pair. Element 0 is the directory and becomes the
    // directory to create; the filename part is not used here.
    String[] dirFilenamePair =
        YarnInstallMrFrameworkJarsCommand.detectDirAndFilename(service, sdp);
    return dirFilenamePair[0];
  }

  @Override
  public String getPerms(DbService service) {
    return DIR_PERM;
  }

  @Override
  public String getDirectoryDescription(DbService service) {
    return "YARN MapReduce framework root directory";
  }

  @Override
  public boolean isInternal() {
    return true;
  }

}
