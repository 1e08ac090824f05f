/*
 * Runs the cluster host inspector on one host, configuring the shared host-inspector base with its
 * own process name, texts and event code.
 */
package com.wellerix.cmf.command.inspector;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;

/**
 * Runs the cluster host inspector on a single host.
 */
public class ClusterHostInspectorCommand extends
    AbstractHostInspectorCommand {
  public final static String COMMAND_NAME = "clusterHostInspector";
  private static final String PROCESS_NAME = "cluster-host-inspector";

  public ClusterHostInspectorCommand(HostHandler hostHandler,
                                     ServiceDataProvider sdp) {
    // An exit code of 0 is what the base class treats as a successful inspector run.
    super(hostHandler, sdp, PROCESS_NAME, 0 /*expected host inspector command
                                              exit code*/,
        I18n.t("message.command.clusterHostInspector.help"), COMMAND_NAME,
        I18n.t("message.command.clusterHostInspector.name"),
        MessageWithArgs.of("message.command.clusterHostInspector.unavailable"));
  }

  /**
   * Identifies this command's run in emitted events.
   */
  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_HOST_INSPECTOR_RUN;
  }
}
