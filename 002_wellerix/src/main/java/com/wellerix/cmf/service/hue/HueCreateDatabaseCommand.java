/*
 * Defines the Hue database creation command by handing the shared CreateDatabaseCommand the Hue
 * service handler, the HUE config locator, and this command's name, message key prefix, purpose
 * and event code. All behaviour comes from the superclass.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.service.CreateDatabaseCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigLocator;

/**
 * Command to create the Hue database.
 */
public class HueCreateDatabaseCommand extends CreateDatabaseCommand {
  public static final String COMMAND_NAME = "CreateHueDatabase";

  public HueCreateDatabaseCommand(HueServiceHandler serviceHandler, ServiceDataProvider sdp) {
    super(serviceHandler, sdp, ConfigLocator.getConfigLocator("HUE"),
        COMMAND_NAME,
        "message.command.service.hue.createDatabase",
        CommandPurpose.HUE_CREATE_DB,
        CommandEventCode.EV_HUE_CREATE_DB);
  }
}
