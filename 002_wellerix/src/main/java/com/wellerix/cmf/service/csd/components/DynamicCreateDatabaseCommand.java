/*
 * Adapts the generic create-database command to any descriptor-defined service type by deriving
 * the command name and message arguments from that type. Upper-underscore types become upper camel
 * case, e.g. "MY_SERVICE" gives "MyService" and the command name "MyServiceCreateDatabaseCommand".
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.CreateDatabaseCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.CaseFormat;

/**
 * Create database command implementation for arbitrary services
 */
public class DynamicCreateDatabaseCommand extends CreateDatabaseCommand {

  private static final String SUFFIX = "CreateDatabaseCommand";
  private static final String MSG_PREFIX = "message.command.service.csd.createDatabase";

  private final AbstractServiceHandler sh;
  private final String serviceType;

  public DynamicCreateDatabaseCommand(DynamicServiceHandler serviceHandler,
      ServiceDataProvider sdp) {
    super(
        serviceHandler,
        sdp,
        ConfigLocator.getConfigLocator(serviceHandler.getServiceType()),
        CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL,
            serviceHandler.getServiceType()) + SUFFIX,
        MSG_PREFIX,
        CommandPurpose.DYNAMIC_CREATE_DB,
        CommandEventCode.EV_DYNAMIC_CREATE_DB);
    this.sh = serviceHandler;
    // The camel-case form is stored once and passed as the argument to every localized message
    // below; the failure message also receives the cause.
    this.serviceType = CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL,
        sh.getServiceType());
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.csd.createDatabase.name", serviceType);
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.csd.createDatabase.help", serviceType);
  }

  @Override
  protected String getSkippedMessage() {
    return I18n.t("message.command.service.csd.createDatabase.skipped", serviceType);
  }

  @Override
  protected String getFailureMessage(String cause) {
    return I18n.t("message.command.service.csd.createDatabase.failed", serviceType, cause);
  }
}
