/*
 * Registers the single-host inspector under the name hostInspector. It passes the host-inspector
 * process name, a zero, and localized help, display-name and unavailable-message keys to
 * AbstractHostInspectorCommand. Runs are reported with EV_HOST_INSPECTOR_RUN.
 */
package com.wellerix.cmf.command.inspector;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;

/**
 * A command that runs the Host Inspector
 */
public final class HostInspectorCommand extends AbstractHostInspectorCommand {

    /**
     * InspectorCommand passes this name when it runs the inspector over every host.
     */
    public static final String COMMAND_NAME = "hostInspector";
    private static final String PROCESS_NAME = "host-inspector";

    public HostInspectorCommand(HostHandler hostHandler, ServiceDataProvider sdp) {
      super(hostHandler, sdp,
              PROCESS_NAME,
              0,
              I18n.t("message.command.hostInspector.help"),
              COMMAND_NAME,
              I18n.t("message.command.hostInspector.name"),
              MessageWithArgs.of(
                      "message.command.hostInspector.unavailable"));
    }

    @Override
    public CommandEventCode getCommandEventCode() {
        return CommandEventCode.EV_HOST_INSPECTOR_RUN;
    }
}
