package com.wellerix.server.web.cmf.conn;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * This class contains utility services (e.g., accessor methods for configuration, shared logic,
 * etc.) for extracting config-values from a Hive/Impala service, its roles, its role
 * config-groups, and hosts for various fields required in Connection String Generation
 * (as supported by ConnectionStringGenerator).
 */
abstract class ConfigExtractorForConnectionStringGenerator {
  /**
   * Fields are filled in by the subclass constructors and then read directly by
   * ConnectionStringGenerator, so each subclass must assign every field it wants used.
   */
  String loadBalancerAndPort;
  String daemonHost;
  long daemonPort;
  long beeswaxPort;
  String kerberosServicePrincipal;
  String sslTruststoreFile;
  String sslTruststorePEM;
  boolean usingSSL;
  boolean usingLDAP;

  /**
   * This method returns the biggest role-config-group for a given service for a particular role-type.
   * The biggest role-config-group the role-config-group for a particular role-type with most members (i.e. roles)
   * This method will return null if there is no valid role-config-group for that role-type.
   */
  DbRoleConfigGroup getBiggestGroup(DbService service, String roleType) {
    Set<DbRoleConfigGroup> groups = service.getRoleConfigGroups(roleType);

    // The maximum-sized group should be picked for displaying data to user
    // Note that we iterate over all groups and not only the Base group,
    // to account for the unlikely scenario where only a selected-subset of hosts are assigned to the roles
    // of a Custom role-config-group and so the Custom role-config-group would be a valid group candidate
    DbRoleConfigGroup maxGroup = null;
    // Ties keep the group seen first, so with equal role counts the result depends on the set's
    // iteration order. An empty set yields null.
    for (DbRoleConfigGroup group: groups) {
      if (maxGroup == null)
        maxGroup = group;
      else if (maxGroup.getRoles().size() < group.getRoles().size())
        maxGroup = group;
    }

    return maxGroup;
  }

  /**
   * Returns the hostname from the first role in the provided role-config-group.
   */
  String getFirstHostname(DbRoleConfigGroup group) {
    // Sorting by display name makes the chosen host stable across calls instead of following the
    // group's internal order.
    List<DbRole> roles = Humanize.sortRolesByDisplayName(group.getRoles());

    if (!roles.isEmpty()) {
      final DbHost host = roles.get(0).getHost();
      if (host != null)
        return host.getName();
    }

    // In case we don't have any hosts for the current role-config-group, we use empty-string. The end-user will then
    // have to fill in the appropriate value themselves.
    return "";
  }

  /**
   * Returns the hostname from the first Impala coordinator role in the provided role-config-group.
   */
  String getFirstImpaladCoordinator(DbRoleConfigGroup group) {
    List<DbRole> roles = Humanize.sortRolesByDisplayName(group.getRoles());

    for (DbRole role : roles) {
      final DbHost host = role.getHost();
      // A role whose impalad_specialization is EXECUTOR_ONLY is skipped, so the first
      // coordinator-capable role with a host wins. A null setting counts as a coordinator.
      if (host != null && !"EXECUTOR_ONLY".equals(role.getConfigValue("impalad_specialization"))) {
        return host.getName();
      }
    }

    // In case we don't have any hosts for the current role-config-group, we use empty-string. The end-user will then
    // have to fill in the appropriate value themselves.
    return "";
  }

  /**
   * Helper method to extract the value of a configuration parameter. If the desired configuration parameter
   * cannot be parsed, then its default-value is returned instead.
   */
  <T> T extract(ConfigValueProvider provider, ParamSpec<T> ps) {
    // Only ps is checked here; a null provider, such as a missing group, fails later inside
    // ps.extract.
    Preconditions.checkNotNull(ps);
    try {
      return ps.extract(provider);
    } catch (ParamParseException ex) {
      // Only parse failures fall back to the default for the provider's release; other exceptions
      // propagate.
      return ps.getDefaultValue(provider.getConfigRelease());
    }
  }

  /**
   * Returns the load-balancer address that should be set in the Connection-String (e.g. for Impala-shell).
   */
  String getLoadBalancer() {
    // Maps null or whitespace-only values to "" so callers can test with isNotBlank alone.
    return StringUtils.isNotBlank(loadBalancerAndPort) ? loadBalancerAndPort : "";
  }

  /**
   * Returns the username that should be set in the Connection-String (e.g. for Impala-shell)
   * Placeholder username is used by default. Overridden getUsername must be used to provide a username.
   */
  String getUsername() {
    return "<username>";
  }

  /**
   * Returns the name of the Default Database that should be set in the Connection-String (e.g. for Impala-shell)
   * By default, the default DB "default" is being used.
   * Overridden getDefaultDatabase can be used to provide an alternatively-named database.
   */
  String getDefaultDatabase() {
    return "default";
  }
}
