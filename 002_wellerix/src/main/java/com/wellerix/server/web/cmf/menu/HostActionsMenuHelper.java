package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.command.HostCommandHandler;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.HostHandler;

/**
 * This is a facade to the dropdown link menu builder, to simplify using the
 * host command handlers.
 */
public class HostActionsMenuHelper extends CmMenuItemHelper {
  private static final String DATA_EVENT_CATEGORY =
      "Host Actions Menu";

  private static final String FORM_SELECTOR = "#hostForm";

  public HostActionsMenuHelper(DbHost host, HostHandler hostHandler) {
    super(DATA_EVENT_CATEGORY);

    // Decommission and recommission are skipped here because addHostActionLinks adds them,
    // combined with maintenance mode where the user is allowed.
    for (HostCommandHandler<?> command : hostHandler.getHostCommands()) {
      if (!command.isInternal() &&
          !"HostsRecommission".equals(command.getName()) &&
          !"HostsDecommission".equals(command.getName())) {
        addHostCommand(host, command);
      }
    }

    // Decommission / Recommission / .. handling
    addHostActionLinks(host.getCluster(), FORM_SELECTOR);
  }
}
