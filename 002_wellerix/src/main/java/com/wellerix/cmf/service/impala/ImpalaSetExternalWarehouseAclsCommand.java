/*
 * Reuses the managed-warehouse ACL command and changes only which Hive directory parameter is
 * read, plus the name, text keys, purpose and event code that identify the command. The parent's
 * getDirectoryName first finds Impala's Hive service and then reads the directory named by
 * getWarehouseDirParam, so this override points the ACL at Hive's external warehouse directory
 * instead.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.server.web.common.I18n;

/**
 * Gives the Impala user full access, through a default ACL, to the external warehouse directory
 * of the Hive service that Impala uses.
 */
public class ImpalaSetExternalWarehouseAclsCommand extends ImpalaSetWarehouseAclsCommand {

  public static final String COMMAND_NAME = "SetImpalaUserAclsOnExternalWarehouse";

  public ImpalaSetExternalWarehouseAclsCommand(ImpalaServiceHandler serviceHandler,
      ServiceDataProvider sdp) {
    super(serviceHandler, sdp);
  }

  @Override
  protected PathParamSpec getWarehouseDirParam() {
    // Read from the Hive service's configs, not Impala's; the parent throws IllegalStateException
    // when Impala has no Hive service.
    return HiveParams.HIVE_WAREHOUSE_EXTERNAL_DIRECTORY;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.impala.setUserAclsOnExternalWarehouse.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.impala.setUserAclsOnExternalWarehouse.help");
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.IMPALA_SET_USERACLS_ON_EXTERNAL_WAREHOUSE;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_IMPALA_SET_USER_ACLS_ON_EXTERNAL_WAREHOUSE;
  }
}
