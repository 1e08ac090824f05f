/*
 * Carries out management API requests on role config groups by calling an operations manager
 * against an entity manager, then converts the resulting database entities back into API model
 * objects. Each write begins config work with a descriptive message before it changes anything,
 * while reads only look up the group or service and convert it. Config changes from create, update
 * and setConfig all pass through one private helper that picks the role handler for the group's
 * role type. Moving roles targets either one named group or, role by role, the base group for each
 * role's type.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.RoleConfigGroupDetails;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.RoleConfigGroupManagerDao;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.cmf.MessageException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

/**
 * Manager DAO used by the management API implementation to create, update, or
 * delete Role Config Groups and move Roles into Role Config Groups.
 */
public class RoleConfigGroupManagerDaoImpl extends ManagerDaoBase implements
    RoleConfigGroupManagerDao {

  /**
   * The factory goes to the base class; operationsManager, cmfEM, modelFactory and
   * serviceHandlerRegistry used below are not declared here, so they come from that base class.
   */
  protected RoleConfigGroupManagerDaoImpl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  @TxCommit
  public ApiRoleConfigGroupList createRoleConfigGroups(String clusterName,
      String serviceName, ApiRoleConfigGroupList groupList) {
    // Config work begins once for the whole batch, before any group exists; the config helper
    // begins config work again for each group that carries config.
    operationsManager.beginConfigWork(cmfEM, "API create role config group", false);
    ApiRoleConfigGroupList newGroups = new ApiRoleConfigGroupList();
    for (ApiRoleConfigGroup group : groupList) {
      DbRoleConfigGroup dbGroup = operationsManager.createRoleConfigGroup(cmfEM, serviceName,
          group.getRoleType(), group.getName(), null);
      // A display name is applied only when supplied, as a rename after creation.
      if (group.getDisplayName() != null) {
        operationsManager.renameRoleConfigGroup(cmfEM, dbGroup, group.getDisplayName());
      }
      // The service is looked up again for every group in the list and is used only by the config
      // helper.
      DbService service = findService(clusterName, serviceName);
      if (group.getConfig() != null) {
        // A null message lets the helper build its own from the new group's display name; raw
        // update and lenient are both off, so the handler's config spec applies.
        updateConfigsHelper(dbGroup, service, group.getConfig(), null, false, false);
      }
      ApiRoleConfigGroup newGroup = modelFactory.newRoleConfigGroup(
          clusterName, serviceName, dbGroup, DataView.SUMMARY, false);
      newGroups.add(newGroup);
    }
    return newGroups;
  }

  @Override
  @TxReadOnly
  public ApiRoleConfigGroup getRoleConfigGroup(String clusterName,
      String serviceName, String roleConfigGroupName) {
    DbRoleConfigGroup group = findRoleConfigGroup(clusterName, serviceName,
        roleConfigGroupName);
    return modelFactory.newRoleConfigGroup(clusterName, serviceName,
        group, DataView.SUMMARY, false);
  }

  @Override
  @TxReadOnly
  public ApiRoleConfigGroupList getRoleConfigGroups(String clusterName,
      String serviceName) {
    DbService service = findService(clusterName, serviceName);
    ApiRoleConfigGroupList groups = new ApiRoleConfigGroupList();
    // No filter is applied, so every group the service returns is listed, in the order the service
    // gives them.
    for (DbRoleConfigGroup group : service.getRoleConfigGroups()) {
      groups.add(modelFactory.newRoleConfigGroup(
          clusterName, serviceName, group, DataView.SUMMARY, false));
    }
    return groups;
  }

  @Override
  @TxCommit
  public ApiRoleConfigGroup updateRoleConfigGroup(final RoleConfigGroupDetails roleConfigGroupDetails) {
    DbRoleConfigGroup dbGroup = findRoleConfigGroup(roleConfigGroupDetails.getClusterName(),
        roleConfigGroupDetails.getServiceName(), roleConfigGroupDetails.getRoleConfigGroupName());
    // Setting the default on the details object changes the caller's object. The default is read
    // before the rename below, so it names the group's old display name.
    if (roleConfigGroupDetails.getMessage() == null) {
      roleConfigGroupDetails.setMessage(String.format("Role config group '%s' update from API.",
          dbGroup.getDisplayName()));
    }
    operationsManager.beginConfigWork(cmfEM, roleConfigGroupDetails.getMessage(), false);

    // Get service
    DbService service = findService(roleConfigGroupDetails.getClusterName(),
        roleConfigGroupDetails.getServiceName());

    // Config is applied before the rename. The message is already non-null here, so the helper
    // uses it as given.
    if (roleConfigGroupDetails.getRoleConfigGroup().getConfig() != null) {
      updateConfigsHelper(dbGroup, service, roleConfigGroupDetails.getRoleConfigGroup().getConfig(),
          roleConfigGroupDetails.getMessage(), roleConfigGroupDetails.isRawUpdate(),
          roleConfigGroupDetails.isLenient());
    }
    if (roleConfigGroupDetails.getRoleConfigGroup().getDisplayName() != null) {
      operationsManager.renameRoleConfigGroup(cmfEM, dbGroup,
          roleConfigGroupDetails.getRoleConfigGroup().getDisplayName());
    }
    // A raw update returns the export view with the raw flag on, for example rawUpdate true gives
    // EXPORT and true; otherwise SUMMARY and false.
    return modelFactory.newRoleConfigGroup(roleConfigGroupDetails.getClusterName(),
        roleConfigGroupDetails.getServiceName(), dbGroup,
        roleConfigGroupDetails.isRawUpdate() ? DataView.EXPORT : DataView.SUMMARY,
        roleConfigGroupDetails.isRawUpdate());
  }

  @Override
  @TxCommit
  public ApiRoleConfigGroup updateRoleConfigGroup(String clusterName,
      String serviceName, String roleConfigGroupName,
      ApiRoleConfigGroup roleConfigGroup, String message) {
    // Raw update is not set here, so it keeps whatever default RoleConfigGroupDetails has; lenient
    // is fixed to false.
    return updateRoleConfigGroup(new RoleConfigGroupDetails()
        .setClusterName(clusterName)
        .setServiceName(serviceName)
        .setRoleConfigGroupName(roleConfigGroupName)
        .setRoleConfigGroup(roleConfigGroup)
        .setMessage(message)
        .setLenient(false));
  }

  /**
   * @deprecated Use {@link #updateRoleConfigGroup(RoleConfigGroupDetails)} instead.
   */
  @Deprecated
  private ApiRoleConfigGroup updateRoleConfigGroup(String clusterName,
      String serviceName, String roleConfigGroupName,
      ApiRoleConfigGroup roleConfigGroup, String message, boolean rawUpdate, boolean lenient) {
    // Same delegation, but rawUpdate and lenient are passed through.
    return updateRoleConfigGroup(new RoleConfigGroupDetails()
        .setClusterName(clusterName)
        .setServiceName(serviceName)
        .setRoleConfigGroupName(roleConfigGroupName)
        .setRoleConfigGroup(roleConfigGroup)
        .setMessage(message)
        .setRawUpdate(rawUpdate)
        .setLenient(lenient));
  }

  @Override
  @TxCommit
  public ApiRoleConfigGroup deleteRoleConfigGroup(String clusterName,
      String serviceName, String roleConfigGroupName) {
    DbRoleConfigGroup group = findRoleConfigGroup(clusterName, serviceName,
        roleConfigGroupName);
    // Base groups are rejected before config work begins; checkArgument throws
    // IllegalArgumentException with the group name put into the %s.
    Preconditions.checkArgument(!group.isBase(), "Group '%s' is a base group, and cannot be deleted.",
        roleConfigGroupName);
    operationsManager.beginConfigWork(cmfEM, "API delete role config group", false);
    // The API view is built before the delete call, so the response shows the group as it was just
    // before removal.
    ApiRoleConfigGroup deletedGroup = modelFactory.newRoleConfigGroup(
        clusterName, serviceName, group, DataView.SUMMARY, false);
    operationsManager.deleteRoleConfigGroup(cmfEM, group);

    return deletedGroup;
  }

  @Override
  @TxReadOnly
  public ApiRoleList getRoles(String clusterName, String serviceName,
      String roleConfigGroupName) {
    DbRoleConfigGroup group = findRoleConfigGroup(clusterName, serviceName,
        roleConfigGroupName);

    ApiRoleList roles = new ApiRoleList();
    for (DbRole dbRole : group.getRoles()) {
      roles.add(modelFactory.newRole(dbRole, DataView.SUMMARY));
    }
    return roles;
  }

  @Override
  @TxCommit
  public ApiRoleList moveRoles(String clusterName, String serviceName,
      String roleConfigGroupName, ApiRoleNameList roleNames) {
    DbRoleConfigGroup group = findRoleConfigGroup(clusterName, serviceName,
        roleConfigGroupName);
    ApiRoleList movedRoles = new ApiRoleList();

    // The message names the target group's display name, not its internal name.
    String message = String.format("API move roles to group '%s'.", group.getDisplayName());
    operationsManager.beginConfigWork(cmfEM, message, false);

    try {
      // All names are resolved first, and the whole set is then moved in one call that names the
      // target group by its internal name.
      Iterable<DbRole> roles = findRoles(clusterName, serviceName, roleNames);
      operationsManager.changeRoleConfigGroup(cmfEM, roles, group.getName());
      // The summaries are built after the move, from the same role entities.
      for (DbRole role : roles) {
        movedRoles.add(modelFactory.newRole(role, DataView.SUMMARY));
      }
    } catch (MessageException me) {
      // Only the message text is kept; the original MessageException is not attached as a cause.
      throw new IllegalArgumentException(me.getMessage());
    }
    return  movedRoles;
  }

  @Override
  @TxCommit
  public ApiRoleList moveRolesToBaseGroup(String clusterName,
      String serviceName, ApiRoleNameList roles) {
    DbService service = findService(clusterName, serviceName);
    ApiRoleList movedRoles = new ApiRoleList();

    String message = "API move roles to base group.";
    operationsManager.beginConfigWork(cmfEM, message, false);

    // Roles are moved one at a time, each to the base group of its own role type, so a list of
    // mixed types ends up in several base groups.
    for (String roleName : roles) {
      DbRole role = findRole(clusterName, serviceName, roleName);
      DbRoleConfigGroup baseGroup = service.getBaseRoleConfigGroup(role.getRoleType());
      // A one-element list reuses the same bulk move call that moveRoles uses.
      operationsManager.changeRoleConfigGroup(cmfEM, Lists.newArrayList(role), baseGroup.getName());
      movedRoles.add(modelFactory.newRole(role, DataView.SUMMARY));
    }
    return movedRoles;
  }

  @Override
  @TxReadOnly
  public ApiConfigList getConfig(String clusterName, String serviceName,
      String roleConfigGroupName, DataView dataView, boolean rawView) {
    DbRoleConfigGroup group = findRoleConfigGroup(clusterName, serviceName,
        roleConfigGroupName);
    return modelFactory.newRoleConfigGroupConfig(group, dataView, rawView);
  }

  @Override
  @TxCommit
  public ApiConfigList setConfig(String clusterName,
      String serviceName, String roleConfigGroupName, ApiConfigList config,
      String message, boolean rawUpdate) {
    DbRoleConfigGroup group = findRoleConfigGroup(clusterName, serviceName,
        roleConfigGroupName);
    DbService service = findService(clusterName, serviceName);
    // Lenient is always off here, and a null message makes the helper build a default.
    updateConfigsHelper(group, service, config, message, rawUpdate, false);

    // The returned view follows the same rule as the update method: EXPORT with raw on for a raw
    // update, SUMMARY otherwise.
    return modelFactory.newRoleConfigGroupConfig(group,
        rawUpdate ? DataView.EXPORT : DataView.SUMMARY, rawUpdate);
  }

  private void updateConfigsHelper(
      DbRoleConfigGroup group,
      DbService service,
      ApiConfigList configs,
      String message,
      boolean rawUpdate,
      boolean lenient) {

    // The handler is found by service and then by the group's role type; it is used only for its
    // config spec.
    RoleHandler handler = serviceHandlerRegistry.get(service).getRoleHandler(group.getRoleType());

    // The default message names the group's display name at the time of the call.
    if (message == null) {
      message = String.format("Role config group '%s' config update from API.",
          group.getDisplayName());
    }
    // This call runs even when the caller has already begun config work, so create and update
    // begin it twice for one group.
    operationsManager.beginConfigWork(cmfEM, message, false);
    // Only the group and its own service are set as targets, with host, role and container null.
    // On a raw update the spec is null, so the configs are passed without the handler's spec.
    updateConfigs(new OperationsManager.ConfigDetails()
                      .setHost(null)
                      .setService(group.getService())
                      .setRole(null)
                      .setGroup(group)
                      .setContainer(null)
                      .setLenient(lenient),
        rawUpdate ? null : handler.getConfigSpec(),
        configs);
  }
}
