/*
 * Inherits all of MetricsCommandResultsArchiver's behavior and points it at the inspector
 * subcommand by passing that command's name, adding no logic of its own.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.inspector.InspectorCommand;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.service.ServiceDataProvider;

import java.io.File;

/**
 * Archives the merged host inspector output of the inspector subcommand.
 */
public class InspectorCommandResultsArchiver extends MetricsCommandResultsArchiver {
  public InspectorCommandResultsArchiver(File archiveDir, ServiceDataProvider sdp,
      DbCommand command) {
    super(archiveDir, sdp, command, InspectorCommand.COMMAND_NAME);
  }
}
