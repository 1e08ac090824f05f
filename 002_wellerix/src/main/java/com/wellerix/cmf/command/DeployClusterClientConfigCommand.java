/*
 * Defines the cluster-wide client configuration deployment command. It gives the parent class a
 * purpose and three flags, and supplies the command's name, event code, and localized display,
 * help, success and confirmation texts.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.cluster.AbstractSerialClusterServiceCommand;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.web.common.I18n;

/**
 * Command to deploy client configurations to all hosts in a cluster.
 */
public class DeployClusterClientConfigCommand extends AbstractSerialClusterServiceCommand {

  /**
   * The command name identifies the command, while DESC is the localization key for its display
   * name.
   */
  public static final String COMMAND_NAME = "DeployClusterClientConfig";
  public static final String DESC = "message.command.cluster.deployClientConfig.name";

  public DeployClusterClientConfigCommand(ServiceDataProvider sdp) {
    super(sdp, CommandPurpose.DEPLOY_CLIENT_CONFIG, false, false, false);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(DESC);
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_DEPLOY_CLIENT_CONFIG;
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.cluster.deployClientConfig.help");
  }

  @Override
  protected String getSuccessMessage() {
    return I18n.t("message.command.cluster.deployClientConfig.success");
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbCluster cluster,
          CmdArgs cmdArgs) {
    // The confirmation prompt is localized with the cluster's name filled in as its argument.
    return ConfirmCommandInfo.i18n("message.command.cluster.deployClientConfig.confirm", cluster.getName());
  }

  @Override
  public boolean isValidationNeeded() {
    // This command always reports that validation is needed.
    return true;
  }
}
