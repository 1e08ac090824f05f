/*
 * An internal create-directory command for the YARN node labels root directory. The path comes
 * from the node labels root-dir parameter, evaluated on a Resource Manager role. The directory is
 * owned by "yarn" with permissions 700, so only its owner can access it.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.AbstractCreateDirCommand;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Iterables;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * This command creates the root directory for YARN node labels.
 */
public class YarnCreateNodeLabelsRootDirCommand
extends AbstractCreateDirCommand {

  public static final String COMMAND_NAME = "CreateNodeLabelsRootDir";

  private static final String DIR_PERM = "700";

  public YarnCreateNodeLabelsRootDirCommand(
      YarnServiceHandler serviceHandler, ServiceDataProvider sdp) {
    super(serviceHandler, sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.yarn.createNodeLabelsRootDir.name");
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
    // Takes whichever Resource Manager comes last in the set's iteration order. Guava's getLast
    // throws NoSuchElementException if the service has no Resource Manager.
    DbRole rm = Iterables.getLast(service.getRolesWithType(YarnServiceHandler.RoleNames.RESOURCEMANAGER.name()));
    try {
      // Parsing the evaluated value as a URI checks its syntax. On failure, a ParamParseException
      // is raised with the raw parameter value and the expectation "a proper URI".
      return new URI(evaluateRoleURI(rm,
          YarnParams.YARN_NODE_LABELS_ROOT_DIR)).toString();
    } catch (URISyntaxException use) {
      throw new ParamParseException(YarnParams.YARN_NODE_LABELS_ROOT_DIR,
          YarnParams.YARN_NODE_LABELS_ROOT_DIR.extract(rm),
          "a proper URI", use);
    }
  }

  @Override
  public String getPerms(DbService service) {
    return DIR_PERM;
  }

  @Override
  public String getDirectoryDescription(DbService service) {
    return "YARN Node Labels root directory";
  }

  @Override
  public String getUser(DbService service) {
    // The owner is always the literal "yarn" and is not read from configuration.
    return "yarn";
  }

  @Override
  public boolean isInternal() {
    return true;
  }

}
