/*
 * Handles roles known only by a type string. It offers them a stop command and nothing else: no
 * processes, no resources, no log files. The constructor stores the role type before calling
 * initialize(), so any override that initialize() reaches can already return it from getRoleName.
 * The remaining overrides either pass the proposed parameter specs and config generators through
 * unchanged or return empty or fixed values.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.GenericBringDownRoleCommand;
import com.wellerix.cmf.service.HostResources;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.cmf.log.LogSearcher;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link com.wellerix.cmf.service.RoleHandler} for roles that are unknown to CMF, a.k.a placeholder roles.
 * These roles cannot create processes.
 */
public class DynamicPlaceholderRoleHandler extends AbstractDaemonRoleHandler {

  private final String roleType;

  public DynamicPlaceholderRoleHandler(AbstractServiceHandler serviceHandler, ServiceDataProvider sdp,
                                       String roleType) {
    super(serviceHandler, sdp);
    // A null role type is rejected, and the field is assigned before initialize() so overridden
    // methods see it.
    this.roleType = Preconditions.checkNotNull(roleType);
    initialize();
  }

  @Override
  protected void addStandardCommands() {
    // only a stop command is offered for placeholder roles
    GenericBringDownRoleCommand bringDown = new GenericBringDownRoleCommand(this, serviceProvider);
    // This bring-down command is the only command registered for the role.
    addRoleCommand(bringDown);
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Parameter specs proposed by the base class are kept exactly; no daemon-specific ones are
    // added.
    return proposed;
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(ImmutableSet<ConfigFileGenerator> proposed) {
    return proposed;
  }

  @Override
  public DbProcess makeProcess(DbRole r, List<String> arguments) throws DaemonRoleHandler.ProcessSupplierException {
    String msg = "Placeholder role [%s] can't create process.";
    // Every attempt to start a process fails with ProcessSupplierException, whose message contains
    // the role's string form.
    throw new DaemonRoleHandler.ProcessSupplierException(String.format(msg, r));
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    // All placeholder handlers report this same enum value; the concrete type is told apart
    // through getRoleName.
    return DynamicServiceHandler.RoleNames.PLACEHOLDER;
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role, Map<String, Object> configData) {
    // no resources here
    return null;
  }

  @Override
  public String getRoleName() {
    return roleType;
  }

  @Override
  public HostResources computeHostResources(DbRole role) {
    // does anyone care about these resources?  Just in case, return a valid resource.
    return new HostResources();
  }

  @Override
  public LogSearcher.LogFileType getLogFileType() {
    // NONE tells the log searcher there is no log file type for these roles.
    return LogSearcher.LogFileType.NONE;
  }
}
