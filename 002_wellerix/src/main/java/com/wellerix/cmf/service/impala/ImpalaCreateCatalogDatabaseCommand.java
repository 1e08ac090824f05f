/*
 * Defines the internal command that creates the Impala Catalog Server database. It hands the
 * generic CreateDatabaseCommand the Catalog Server role's config locator, the command name, the
 * message key, the purpose and the event code.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.service.CreateDatabaseCommand;
import com.wellerix.cmf.service.ServiceDataProvider;

/**
 * Command for creating the Impala Catalog Server Database.
 *
 */
public class ImpalaCreateCatalogDatabaseCommand extends
    CreateDatabaseCommand {

  public static final String COMMAND_NAME = "CreateImpalaCatalogDatabase";

  public ImpalaCreateCatalogDatabaseCommand(ImpalaServiceHandler serviceHandler,
      ServiceDataProvider sdp) {
    // The Catalog Server role's locator tells the parent which role type's configuration to use.
    super(serviceHandler, sdp,
        ImpalaServiceHandler.RoleNames.CATALOGSERVER.getConfigLocator(),
        COMMAND_NAME,
        "message.command.service.impala.createCatalogDatabase",
        CommandPurpose.IMPALA_CREATE_CATALOG_DB,
        CommandEventCode.EV_IMPALA_CREATE_CATALOG_DB);
  }

  @Override
  public boolean isInternal() {
    return true;
  }
}
