package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.hdfs.AbstractSetAclsCommand;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.server.web.common.I18n;

/**
 * Gives the Impala user full access, through a default ACL, to the managed warehouse directory
 * of the Hive service that Impala uses, so that tables Hive creates there can be written by
 * Impala.
 */
public class ImpalaSetWarehouseAclsCommand extends AbstractSetAclsCommand {

  public static final String COMMAND_NAME = "SetImpalaUserAclsOnWarehouse";

  public ImpalaSetWarehouseAclsCommand(ImpalaServiceHandler serviceHandler,
      ServiceDataProvider sdp) {
    super(serviceHandler, sdp);
  }

  /** The warehouse directory parameter of the Hive service. */
  protected PathParamSpec getWarehouseDirParam() {
    return HiveParams.HIVE_WAREHOUSE_DIRECTORY;
  }

  @Override
  public String getDirectoryName(DbService impala) throws ParamParseException {
    DbService hive = ImpalaParams.HIVE.extractFromStringMap(impala.getServiceConfigsMap(),
        impala.getServiceVersion());
    if (hive == null) {
      throw new IllegalStateException("No Hive service configured for "
          + impala.getDisplayName());
    }
    return getWarehouseDirParam().extractFromStringMap(hive.getServiceConfigsMap(),
        hive.getServiceVersion());
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.impala.setUserAclsOnWarehouse.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.impala.setUserAclsOnWarehouse.help");
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.IMPALA_SET_USERACLS_ON_WAREHOUSE;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_IMPALA_SET_USER_ACLS_ON_WAREHOUSE;
  }
}
