/*
 * Supplies the Hive-specific answers AbstractCreateDirCommand asks for when creating a directory:
 * the path, read from the Hive service's warehouse external directory parameter, the fixed
 * permission string, a description, and the command's name, purpose, event code and localized
 * display name and help. Each getter returns a constant, except getDirectoryName, which delegates
 * to the static getHiveDirectoryName so the path can also be looked up without a command instance.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.AbstractCreateDirCommand;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A command that creates the warehouse external directory for a Hive service.
 */
public class HiveCreateWarehouseExternalDirCommand extends AbstractCreateDirCommand {

  public static final String COMMAND_NAME = "CreateHiveWarehouseExternalDir";
  /**
   * Octal mode 1777 grants read, write and execute to everyone and sets the sticky bit, so any
   * user can add entries but only an entry's owner can remove or rename it.
   */
  private static final String HIVE_WAREHOUSE_EXTERNAL_PERMS = "1777";

  private static Logger LOG = LoggerFactory.getLogger(HiveCreateWarehouseExternalDirCommand.class);

  public HiveCreateWarehouseExternalDirCommand(AbstractHiveServiceHandler serviceHandler,
      ServiceDataProvider sdp) {
    super(serviceHandler, sdp);
  }

  @Override
  public String getDirectoryDescription(DbService hive) {
    return "Hive warehouse external directory";
  }

  @Override
  public String getDirectoryName(DbService hive) {
    return getHiveDirectoryName(hive);
  }

  /**
   * Static so other code can resolve the configured path without building a command.
   */
  public static String getHiveDirectoryName(DbService hive) {
    // Fails with IllegalArgumentException unless the service type is exactly "HIVE"; a null type
    // also fails, because the literal is the receiver of equals.
    Preconditions.checkArgument("HIVE".equals(hive.getServiceType()));

    try {
      String hiveExternalDir =
          HiveParams.HIVE_WAREHOUSE_EXTERNAL_DIRECTORY.extract(hive);
      return hiveExternalDir;
    } catch (ParamParseException e) {
      // The checked ParamParseException is logged and rethrown unchecked, so overriding
      // getDirectoryName need not declare it.
      LOG.warn("Exception while creating Hive warehouse external directory", e);
      throw new RuntimeException("Exception while creating Hive warehouse external directory", e);
    }
  }

  @Override
  public String getPerms(DbService hive) {
    return HIVE_WAREHOUSE_EXTERNAL_PERMS;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.HIVE_CREATE_WAREHOUSE_EXTERNAL;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hive.hiveCreateWarehouseExternalDir.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hive.hiveCreateWarehouseExternalDir.help");
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HIVE_CREATE_WAREHOUSE_EXTERNAL_DIR;
  }
}
