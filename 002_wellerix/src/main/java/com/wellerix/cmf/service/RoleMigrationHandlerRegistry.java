/*
 * Builds a fixed lookup from (service type, role type) locators to migration handlers when the
 * registry is constructed, then uses it to group roles by the handler that will migrate them. The
 * constructor registers every role type each handler reports and refuses to let two handlers share
 * a locator. assignHandlers resolves each role through the same kind of locator. It either returns
 * the complete grouping or throws one exception naming every role that had no handler, so callers
 * never get a partial result.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.hdfs.NameNodeMigrationHandler;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;

public class RoleMigrationHandlerRegistry {

  /** Exception for roles without handlers. */
  public static class HandlerNotFoundException extends Exception {
    /**
     * Kept as given, in the order the roles were examined in assignHandlers.
     */
    private final List<DbRole> rolesWithoutHandlers;

    public HandlerNotFoundException(List<DbRole> rolesWithoutHandlers) {
      this.rolesWithoutHandlers = rolesWithoutHandlers;
    }

    public List<DbRole> getRolesWithoutHandlers() {
      return rolesWithoutHandlers;
    }

    @Override
    public String getMessage() {
      // Builds the message from role names joined with ", "; for example, roles named a and b give
      // "Migration handlers not found for roles: a, b".
      List<String> roleNames = Lists.newArrayList();
      for (DbRole role : rolesWithoutHandlers) {
        roleNames.add(role.getName());
      }
      return "Migration handlers not found for roles: " + Joiner.on(", ").join(roleNames);
    }
  }

  private final Map<ConfigLocator, RoleMigrationHandler> handlers;

  public RoleMigrationHandlerRegistry(ServiceDataProvider sdp) {
    // NameNodeMigrationHandler is the only registered handler, so only its service and role types
    // can be resolved.
    ImmutableList<RoleMigrationHandler> handlerList = ImmutableList.of(
        new NameNodeMigrationHandler(sdp)
        );

    Map<ConfigLocator, RoleMigrationHandler> handlerMap = Maps.newHashMap();
    for (RoleMigrationHandler handler : handlerList) {
      for (String roleType : handler.getRoleTypes()) {
        ConfigLocator loc = ConfigLocator.getConfigLocator(handler.getServiceType(), roleType);
        // put returns the previous mapping, so a non-null result means a second handler claimed
        // the same locator; construction then fails instead of silently replacing the first
        // handler.
        if (handlerMap.put(loc, handler) != null) {
          throw new IllegalArgumentException(
              "More than one migration handler registered for " + loc);
        }
      }
    }
    // Copied into an ImmutableMap so the lookup cannot change after construction.
    this.handlers = ImmutableMap.copyOf(handlerMap);
  }

  /**
   * Returns the appropriate handlers to migrate the given DbRoles.
   * @param roles the roles to migrate
   * @return map from handler to List of roles to be handled
   * @throws HandlerNotFoundException if we can't find handlers for all roles.
   */
  public Multimap<RoleMigrationHandler, DbRole> assignHandlers(List<DbRole> roles)
      throws HandlerNotFoundException {
    ImmutableListMultimap.Builder<RoleMigrationHandler, DbRole> mapBuilder =
        ImmutableListMultimap.builder();
    // Unmatched roles are all collected before failing, so the exception reports every one of them
    // at once rather than only the first.
    List<DbRole> rolesWithoutHandlers = Lists.newArrayList();

    for (DbRole role : roles) {
      ConfigLocator loc =
          ConfigLocator.getConfigLocator(role.getService().getServiceType(), role.getRoleType());
      // The key is built from the role's service type and role type, matching how keys were built
      // at registration.
      RoleMigrationHandler handler = handlers.get(loc);
      if (handler == null) {
        rolesWithoutHandlers.add(role);
      } else {
        mapBuilder.put(handler, role);
      }
    }

    // A single missing handler discards the whole grouping; an empty input list passes and yields
    // an empty multimap.
    if (!rolesWithoutHandlers.isEmpty()) {
      throw new HandlerNotFoundException(rolesWithoutHandlers);
    }

    // The ImmutableListMultimap keeps each handler's roles in input order, and a handler appears
    // as a key only if it received at least one role.
    return mapBuilder.build();
  }
}
