/*
 * Creates the Sqoop user's home directory in the file system by filling in the name, path,
 * permissions and description hooks that AbstractCreateDirCommand asks for.
 */
package com.wellerix.cmf.service.sqoop;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.AbstractCreateDirCommand;
import com.wellerix.server.web.common.I18n;

/**
 * Creates the Sqoop user's directory (/user/&lt;sqoop user&gt;) with
 * u=rwx, g=rwx, o=r-x permissions.
 */
public class CreateSqoopUserDirCommand extends AbstractCreateDirCommand {
  public static final String COMMAND_NAME = "CreateSqoopUserDir";
  /**
   * Octal mode string: 7 gives owner and group read, write and execute, and 5 gives others read
   * and execute.
   */
  private static final String DIR_PERM = "775";

  public CreateSqoopUserDirCommand(SqoopServiceHandler serviceHandler,
      ServiceDataProvider sdp) {
    super(serviceHandler, sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.sqoop.createSqoopUserDir.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.sqoop.createSqoopUserDir.help");
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_SQOOP_CREATE_USER_DIR;
  }

  @Override
  public String getDirectoryName(DbService service)
      throws ParamParseException {
    // The path is built from the user name that getUser resolves for the service, so a user
    // "sqoop" yields "/user/sqoop"; a ParamParseException from that lookup propagates to the
    // caller.
    return "/user/" + getUser(service);
  }

  @Override
  public String getPerms(DbService service) {
    return DIR_PERM;
  }

  @Override
  public String getDirectoryDescription(DbService service) {
    return "Sqoop user directory";
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.SQOOP_CREATE_USER_DIR;
  }
}
