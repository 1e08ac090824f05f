/*
 * Describes the command that creates the YARN NodeManager remote application log directory in
 * HDFS, giving AbstractCreateDirCommand the path, permissions, owner and group it needs. The path
 * comes from one NodeManager role's configuration and is checked as a URI before use. Owner and
 * group come from the JobHistory role's base config group rather than from the NodeManager.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.AbstractCreateDirCommand;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Iterables;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class YarnCreateRemoteAppLogDirCommand extends AbstractCreateDirCommand {

  public static final String COMMAND_NAME = "CreateLogDir";

  private final ServiceHandlerRegistry shr;

  public YarnCreateRemoteAppLogDirCommand(YarnServiceHandler serviceHandler, ServiceDataProvider sdp) {
    super(serviceHandler, sdp);
    shr = sdp.getServiceHandlerRegistry();
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.yarn.nodeManagerCreateRemoteAppLogDir.help");
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_YARN_CREATE_REMOTE_APP_LOG_DIR;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.yarn.nodeManagerCreateRemoteAppLogDir.name");
  }

  @Override
  public String getDirectoryName(DbService service) throws ParamParseException {
    // Uses the last NodeManager returned by the role lookup, so the setting is read from one role
    // only; Iterables.getLast throws NoSuchElementException when the service has no NodeManager
    // roles.
    DbRole nm = Iterables.getLast(service.getRolesWithType(
        YarnServiceHandler.RoleNames.NODEMANAGER.name()));
    try {
      // Parsing with java.net.URI rejects malformed values; for a value that parses, toString
      // gives back the same string.
      return new URI(evaluateRoleURI(nm, YarnParams.NM_REMOTE_APP_LOG_DIR)).toString();
    } catch (URISyntaxException use) {
      // Rethrows as a ParamParseException that carries the raw parameter value, so the caller sees
      // which setting failed and why.
      throw new ParamParseException(YarnParams.NM_REMOTE_APP_LOG_DIR,
          YarnParams.NM_REMOTE_APP_LOG_DIR.extract(nm), "a proper URI", use);
    }
  }

  @Override
  public String getDirectoryDescription(DbService service) {
    return I18n.t("message.command.service.yarn.nodeManagerCreateRemoteAppLogDir.desc");
  }

  @Override
  public String getGroup(DbService service) {
    // Resolves the group from the JobHistory role handler and that role's base config group;
    // getUser below does the same for the owner.
    return ((DaemonRoleHandler) serviceHandler.getRoleHandler(YarnServiceHandler.RoleNames.JOBHISTORY
        .name())).getProcessGroupFromStringMap(getJobHistoryConfigs(service));
  }

  @Override
  public String getPerms(DbService service) {
    // Sticky bit plus full access for everyone, so any user can write logs but only an entry's
    // owner can remove it.
    return "1777";
  }

  @Override
  public String getUser(DbService service) {
    return ((DaemonRoleHandler) serviceHandler.getRoleHandler(YarnServiceHandler.RoleNames.JOBHISTORY
        .name())).getProcessUserFromStringMap(getJobHistoryConfigs(service));
  }

  private Map<String, String> getJobHistoryConfigs(DbService service) {
    return service.getBaseRoleConfigGroup(YarnServiceHandler.RoleNames.JOBHISTORY.name()).getConfigsMap();
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.YARN_CREATE_CONTAINER_LOG_DIR;
  }
}
