/*
 * Specializes the directory-creation command to create /tmp in HDFS, owned by the service's HDFS
 * user and the HDFS superuser group. Callers pass no arguments; makeProcess looks up the user and
 * group and hands the parent's makeProcess the four arguments it requires. The class also supplies
 * a confirmation prompt naming the role, is user-visible rather than internal, and requires
 * service-config authority.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class NameNodeCreateTmpCommand extends NameNodeCreateDirCommand {
  public static final String COMMAND_NAME = "CreateTmp";
  public static final String PROCESS_NAME = "hdfs-NAMENODE-createtmp";

  public NameNodeCreateTmpCommand(NameNodeRoleHandler roleHandler, ServiceDataProvider sdp) {
    super(roleHandler, sdp);
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hdfs.nameNodeCreateTmp.help");
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.HDFS_CREATE_TMPDIR;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hdfs.nameNodeCreateTmp.name");
  }

  @Override
  protected DbProcess makeProcess(DbRole role, List<String> arguments) {
    // Callers must pass nothing; the directory, owner, group and mode are fixed or derived below.
    Preconditions.checkArgument(arguments.isEmpty());
    DbService service = role.getService();
    ServiceHandler serviceHandler = sdp.getServiceHandlerRegistry().get(service);
    String user;
    String supergroup;
    try {
      user = serviceHandler.getHdfsUser(service);
      supergroup = HdfsParams.HDFS_SUPERUSER_GROUP.extractFromStringMap(service.getServiceConfigsMap(), service.getServiceVersion());
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }

    // Mode 1777 is the sticky bit plus read, write and execute for everyone: any user can create
    // files in /tmp, but only a file's owner can delete it.
    return super.makeProcess(role, ImmutableList.of("/tmp", user, supergroup, "1777"));
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbRole role, CmdArgs args) {
    // The confirmation prompt gets the role's display name as its single argument.
    return ConfirmCommandInfo.i18n("message.roleInstance.commandConfirm.hdfs.nameNode.createTmp", role.getDisplayName());
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  public String getAuthority() {
    return "AUTH_SERVICE_CONFIG";
  }
}
