/*
 * Supplies the Oozie-specific values that the inherited directory-creation command works from: the
 * target path comes from the service's sharelib root directory setting, read for the service's
 * version, alongside a fixed 775 permission string and a description. It reports no help text or
 * event code and marks itself internal.
 */
package com.wellerix.cmf.service.oozie;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.AbstractCreateDirCommand;
import com.wellerix.server.web.common.I18n;

public class CreateOozieUserDirCommand extends AbstractCreateDirCommand {

  public static final String COMMAND_NAME = "CreateOozieUserDir";
  /**
   * Permission string returned for every service, whatever its configuration.
   */
  public static final String DIR_PERM = "775";

  public CreateOozieUserDirCommand(
      OozieServiceHandler serviceHandler,
      ServiceDataProvider sdp) {
    super(serviceHandler, sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.oozie.createOozieUserDir.name");
  }

  @Override
  public String getHelp() {
    return null;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return null;
  }

  @Override
  public String getDirectoryName(DbService service) throws ParamParseException {
    // Looked up in the service's raw config map against its version, so a value that cannot be
    // parsed reaches the caller as ParamParseException.
    return OozieParams.OOZIE_SHARELIB_ROOTDIR.extractFromStringMap(
            service.getServiceConfigsMap(), service.getServiceVersion());
  }

  @Override
  public String getPerms(DbService service) {
    return DIR_PERM;
  }

  @Override
  public String getDirectoryDescription(DbService service) {
    return "Oozie ShareLib root directory";
  }

  @Override
  public boolean isInternal() {
    return true;
  }
}
