/*
 * Defines a unit of command work that adds one role of a given type to a service on a host. The
 * factories validate the service and host but keep only their ids and the role settings, so
 * Jackson can rebuild the work through the private creator. doWork reloads both entities and opens
 * config work on the operations manager before creating the role, either with an explicit name or
 * without one. It then adds the role to the context and, when roleIdKey is set, publishes the
 * role's id in the context bag for later work.
 */
package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.Humanize;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

/**
 * Work to create a role.
 */
public class CreateRoleCmdWork extends AbstractCmdWork {
  /**
   * Taken from service.getId() at construction and turned back into an entity with findService
   * when the work runs.
   */
  private final long serviceId;

  /**
   * The host's string host id, not its numeric id, so it is resolved with findHostByHostId.
   */
  private final String hostId;

  private final String roleType;

  private final String roleName;

  /**
   * Optional bag key. When it is null, nothing is published; otherwise the new role's id is stored
   * under it.
   */
  private final String roleIdKey;

  /**
   * Passed unchanged to both create calls; the factories do not check it, so it may be null.
   */
  private final String roleConfigGroupName;

  @JsonCreator
  private CreateRoleCmdWork(
      @JsonProperty("serviceId") long serviceId,
      @JsonProperty("hostId") String hostId,
      @JsonProperty("roleType") String roleType,
      @JsonProperty("roleName") String roleName,
      @JsonProperty("roleIdKey") String roleIdKey,
      @JsonProperty("roleConfigGroupName") String roleConfigGroupName) {
    this.hostId = hostId;
    this.roleType = roleType;
    this.serviceId = serviceId;
    this.roleName = roleName;
    this.roleIdKey = roleIdKey;
    this.roleConfigGroupName = roleConfigGroupName;
  }

  @VisibleForTesting
  public String getHostId() {
    return hostId;
  }

  @VisibleForTesting
  public String getRoleType() {
    return roleType;
  }

  @VisibleForTesting
  public String getRoleName() {
    return roleName;
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.createRoleCmdWork.desc",
        Humanize.humanizeRoleType(roleType));
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    CmfEntityManager cmfEM = ctx.getCmfEM();
    DbService service = cmfEM.findService(serviceId);
    DbHost host = cmfEM.findHostByHostId(hostId);
    ServiceDataProvider sdp = ctx.getServiceDataProvider();
    OperationsManager om = sdp.getOperationsManager();
    // The role is created only after this call, inside the config work it opens, whose label reads
    // like "Add <roleType> to <service name>".
    om.beginConfigWork(cmfEM,
        String.format("Add %s to %s", roleType, service.getName()), false);
    DbRole newRole;
    // A null roleName selects createRole, which takes no name; a given name goes to
    // createNamedRole, which also receives the host's name.
    if (roleName == null) {
      newRole = om.createRole(cmfEM, service.getName(), host.getHostId(),
          roleType, roleConfigGroupName, false);
    } else {
      newRole = om.createNamedRole(cmfEM, roleName, service.getName(),
          host.getHostId(), host.getName(), roleType, roleConfigGroupName,
          false);
    }

    ctx.addContext(newRole);
    if (roleIdKey != null) {
      // Throws IllegalStateException if the key already holds a value, so an earlier entry is
      // never overwritten.
      Preconditions.checkState(ctx.getFromBag(roleIdKey) == null);
      // The id is stored as text, e.g. id 42 becomes "42".
      ctx.putIntoBag(roleIdKey, newRole.getId().toString());
    }

    return WorkOutputs.success("message.createRoleCmdWork.success",
        Humanize.humanizeRoleType(roleType), service.getDisplayName(),
        host.getDisplayName());
  }

  public static CreateRoleCmdWork of(DbService service, DbHost host,
      String roleType, String roleName) {
    return of(service, host, roleType, roleName, null); // roleIdKey is not needed
  }

  public static CreateRoleCmdWork of(DbService service, DbHost host,
      String roleType, String roleName, String roleNameKey) {
    // The key passed here becomes the roleIdKey field, and the config group defaults to null.
    return of(service, host, roleType, roleName, roleNameKey, null);
  }

  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    // Returning the same instance means a retry runs doWork again with the same settings.
    return this;
  }

  public static CreateRoleCmdWork of(DbService service, DbHost host,
      String roleType, String roleName, String roleNameKey, String roleConfigGroupName) {
    // All checks run before the ids are read, so a transient entity without an id is rejected here
    // rather than failing later in doWork.
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(host.getHostId());
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(service.getId());
    Preconditions.checkNotNull(roleType);
    return new CreateRoleCmdWork(service.getId(), host.getHostId(),
        roleType, roleName, roleNameKey, roleConfigGroupName);
  }
}
