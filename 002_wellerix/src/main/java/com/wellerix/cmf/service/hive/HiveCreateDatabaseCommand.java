/*
 * Defines the command that creates Hive's metastore database by passing the HIVE config locator,
 * the command name, its message key, the purpose and the event code to CreateDatabaseCommand, and
 * adds no other behaviour.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.service.CreateDatabaseCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigLocator;

public class HiveCreateDatabaseCommand
    extends CreateDatabaseCommand {

  public static final String COMMAND_NAME = "CreateHiveDatabase";

  public HiveCreateDatabaseCommand(HiveServiceHandler serviceHandler,
                                   ServiceDataProvider sdp) {

    super(serviceHandler, sdp, ConfigLocator.getConfigLocator("HIVE"),
        COMMAND_NAME,
        "message.command.service.hive.createDatabase",
        CommandPurpose.HIVE_CREATE_METASTORE_DB,
        CommandEventCode.EV_HIVE_CREATE_DB);
  }
}
