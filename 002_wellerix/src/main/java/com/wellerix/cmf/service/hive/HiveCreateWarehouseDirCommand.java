/*
 * Defines the command that creates the Hive warehouse directory, with the directory taken from the
 * service's HIVE_WAREHOUSE_DIRECTORY parameter and group-only permissions. The directory lookup is
 * also available as a static helper, so the configured path can be read without building the
 * command.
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

public class HiveCreateWarehouseDirCommand extends AbstractCreateDirCommand {

  public static final String COMMAND_NAME = "CreateHiveWarehouseDir";
  /**
   * Octal mode rwxrwx---, which gives others no access.
   */
  private static final String HIVE_WAREHOUSE_PERMS = "0770";
  private static Logger LOG
      = LoggerFactory.getLogger(HiveCreateWarehouseDirCommand.class);

  public HiveCreateWarehouseDirCommand(AbstractHiveServiceHandler serviceHandler,
      ServiceDataProvider sdp) {
    super(serviceHandler, sdp);
  }

  @Override
  public String getDirectoryDescription(DbService service) {
    return "Hive warehouse directory";
  }

  @Override
  public String getDirectoryName(DbService service) {
    // A parse failure surfaces here as the unchecked RuntimeException thrown by the helper, not as
    // a ParamParseException.
    return getHiveDirectoryName(service);
  }

  /**
   * Helper for parsing the hive warehouse directory value.
   * @param hive The HIVE Service
   * @return Name of the hive directory as configured.
   */
  public static String getHiveDirectoryName(DbService hive) {
    // Any service type other than HIVE or HIVE_EXEC makes checkArgument throw
    // IllegalArgumentException before the parameter is read.
    Preconditions.checkArgument("HIVE".equals(hive.getServiceType()) ||
        "HIVE_EXEC".equals(hive.getServiceType()));
    try {
      return HiveParams.HIVE_WAREHOUSE_DIRECTORY.extract(hive);
    } catch (ParamParseException e) {
      // The parse error is logged and then rethrown unchecked, so callers need no
      // ParamParseException handling.
      LOG.warn("Exception while creating Hive warehouse directory", e);
      throw new RuntimeException("Exception while creating Hive warehouse directory", e);
    }

  }

  @Override
  public String getPerms(DbService service) {
    return HIVE_WAREHOUSE_PERMS;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.HIVE_CREATE_WAREHOUSE;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hive.hiveCreateWarehouseDir.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hive.hiveCreateWarehouseDir.help");
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HIVE_CREATE_WAREHOUSE_DIR;
  }
}
