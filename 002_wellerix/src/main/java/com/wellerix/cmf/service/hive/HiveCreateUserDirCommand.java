/*
 * Defines the command that creates the Hive user's home directory in HDFS, giving the shared
 * directory-creation command its path, description, permissions and naming. The path is /user/
 * plus the service user, prefixed with the data context base path on local compute clusters.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.dataContextConnector.DataContextConnectorServiceHandler;
import com.wellerix.cmf.service.hdfs.AbstractCreateDirCommand;
import com.wellerix.server.web.common.I18n;

public class HiveCreateUserDirCommand extends AbstractCreateDirCommand {

  public static final String COMMAND_NAME = "CreateHiveUserDir";
  /**
   * Octal mode: the sticky bit plus rwxrwxr-x.
   */
  private static final String HIVE_USERDIR_PERMS = "1775";

  public HiveCreateUserDirCommand(AbstractHiveServiceHandler serviceHandler,
      ServiceDataProvider sdp) {
    super(serviceHandler, sdp);
  }

  @Override
  public String getDirectoryDescription(DbService service) {
    return "Hive user directory";
  }

  @Override
  public String getDirectoryName(DbService service) throws ParamParseException {
    DbCluster cluster = service.getCluster();
    // For example, with a user of hive this is "/user/hive" before any prefix is added.
    String directory =  "/user/" + getUser(service);
    // Because of the short-circuit, the data context is only consulted for compute clusters. Only
    // a compute cluster whose data context is not remote gets the base path prefix.
    if (cluster.isCompute() && !cluster.getFromDataContext().isRemote()) {
      return DataContextConnectorServiceHandler.getBasePathPrefix(cluster) +
          directory;
    } else {
      return directory;
    }
  }

  @Override
  public String getPerms(DbService service) {
    return HIVE_USERDIR_PERMS;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.HIVE_CREATE_USERDIR;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hive.hiveCreateUserDir.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hive.hiveCreateUserDir.help");
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HIVE_CREATE_USER_DIR;
  }
}
