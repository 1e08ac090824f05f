package com.wellerix.server.web.cmf.events.typeahead;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * Completions on role names by querying the database.
 */
public class RoleNameCompletionGenerator implements CompletionGenerator {
  @Override
  public List<String> getCompletions(ServiceHandlerRegistry registry,
      CmfEntityManager cmfEM, String query) {
    // Get roles with name or type matching query.
    Set<DbRole> roles = Sets.newHashSet();
    List<DbRole> rolesByNameOrType = cmfEM.searchRoles(query);
    roles.addAll(rolesByNameOrType);

    // Get all roles that are on a hostname matching query.
    List<DbHost> hosts = cmfEM.searchHosts(query);
    for (DbHost host : hosts) {
      // Every role on a matching host is included, even if the role's own name does not match the
      // query.
      roles.addAll(host.getRoles());
    }

    // Set iteration order is unspecified, so the order of completions is not stable.
    List<String> result = Lists.newArrayListWithCapacity(roles.size());
    for (DbRole role : roles) {
      // Use the full role name.
      result.add(role.getDisplayName());
    }
    return result;
  }
}
