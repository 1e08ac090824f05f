/*
 * Creates the Impala user's directory by supplying AbstractCreateDirCommand with a path,
 * permissions, a description and display strings. The path is /user/ followed by the user that
 * getUser resolves for the service, and the permissions are the fixed octal mode 0775.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.AbstractCreateDirCommand;
import com.wellerix.server.web.common.I18n;

/**
 * Command for creating the Impala user directory.
 *
 */
public class ImpalaCreateUserDirCommand extends AbstractCreateDirCommand {

  public static final String COMMAND_NAME = "CreateImpalaUserDir";
  /**
   * Octal mode 0775 gives the owner and group read, write and execute, and gives others read and
   * execute.
   */
  private static final String IMPALA_USERDIR_PERMS = "0775";

  public ImpalaCreateUserDirCommand(ImpalaServiceHandler serviceHandler,
      ServiceDataProvider sdp) {
    super(serviceHandler, sdp);
  }

  @Override
  public String getDirectoryDescription(DbService service) {
    return "Impala user directory";
  }

  @Override
  public String getDirectoryName(DbService service) throws ParamParseException {
    // Example: if getUser returns impala, the directory is /user/impala. A ParamParseException
    // from getUser propagates to the caller.
    return "/user/" + getUser(service);
  }

  @Override
  public String getPerms(DbService service) {
    return IMPALA_USERDIR_PERMS;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.IMPALA_CREATE_USERDIR;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.impala.impalaCreateUserDir.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.impala.impalaCreateUserDir.help");
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_IMPALA_CREATE_USER_DIR;
  }
}
