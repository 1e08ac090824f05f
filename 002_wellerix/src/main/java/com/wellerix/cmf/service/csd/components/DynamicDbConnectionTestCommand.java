package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.service.AbstractDbConnectionTestCommand;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.google.common.base.CaseFormat;

/**
 *  Test the db connection of a dynamic service based its metadata/dbConfigReg entry.
 *  The command name is the camel-cased service type + DbConnectionTestCommand; e.g. KmsDbConnectionTestCommand.
 */
public class DynamicDbConnectionTestCommand extends AbstractDbConnectionTestCommand {
  private static final String SUFFIX = "DbConnectionTestCommand";

  private final String name; // The command name
  private final ConfigLocator locator;

  public DynamicDbConnectionTestCommand(DynamicServiceHandler sh, HostHandler hostHandler) {
    super(hostHandler, hostHandler.getServiceDataProvider());
    // The service type is taken as UPPER_UNDERSCORE, so "KMS" becomes "Kms" and the name
    // "KmsDbConnectionTestCommand".
    this.name = CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, sh.getServiceType()) + SUFFIX;
    // Built the same way as the locator in DynamicDbConfigFactory, so the test reads the same
    // service-level configs that entry points at.
    this.locator = ConfigLocator.getConfigLocator(sh.getServiceType(), null);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public ConfigLocator getConfigLocator() {
    return locator;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_TEST_DB_CONNECTION;
  }
}
