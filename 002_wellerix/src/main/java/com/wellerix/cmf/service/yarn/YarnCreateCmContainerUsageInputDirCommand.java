/*
 * A create-directory command that makes the input directory for container usage data. The
 * directory path comes from the CM_CONTAINER_USAGE_INPUT_DIR monitoring parameter and the owner
 * from the container usage job user parameter. The permissions are fixed at 770, and the command
 * sits under the operational reports feature. Availability needs both the superclass checks and a
 * configured job user.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.AbstractCreateDirCommand;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;

/**
 * This class is to manage the YARN_CREATE_CONTAINER_USAGE_INPUT_DIR command.
 */
public class YarnCreateCmContainerUsageInputDirCommand extends AbstractCreateDirCommand {

  public static final String COMMAND_NAME = "CreateCmContainerUsageInputDir";

  protected YarnCreateCmContainerUsageInputDirCommand(
      YarnServiceHandler serviceHandler, ServiceDataProvider sdp) {
    super(serviceHandler, sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_YARN_CREATE_CM_CONTAINER_USAGE_INPUT_DIR;
  }

  @Override
  public String getDirectoryName(DbService service)
      throws ParamParseException {
    return MonitoringParams.CM_CONTAINER_USAGE_INPUT_DIR.extract(service);
  }

  @Override
  public String getPerms(DbService service) {
    // Gives owner and group full access and others none.
    return "770";
  }

  @Override
  public String getUser(DbService service) {
    try {
      // A parse failure of the job-user parameter is rethrown as an unchecked RuntimeException,
      // because this override declares no checked exception.
      return MonitoringParams.CM_CONTAINER_USAGE_JOB_USER.extract(service);
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String getDirectoryDescription(DbService service) {
    return "CM container metrics directory";
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.YARN_CREATE_CONTAINER_USAGE_INPUT_DIR;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.yarn.createCmContainerUsageInputDir.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.yarn.createCmContainerUsageInputDir.help");
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.OPERATIONAL_REPORTS;
  }

  @Override
  public MessageWithArgs checkAvailabilityImpl(DbService service) {
    // A non-null message means unavailable. The superclass reason wins first. Then a null job user
    // gives the noJobUser message. Returning null means the command is available.
    MessageWithArgs createDirAvailabilityImpl =
        super.checkAvailabilityImpl(service);
    if (createDirAvailabilityImpl != null) {
      return createDirAvailabilityImpl;
    }
    try {
      if (MonitoringParams.CM_CONTAINER_USAGE_JOB_USER.extract(service) != null) {
        return null;
      }
      return MessageWithArgs.of(
          "message.command.service.yarn.createCmContainerUsageInputDir.noJobUser");
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

}
