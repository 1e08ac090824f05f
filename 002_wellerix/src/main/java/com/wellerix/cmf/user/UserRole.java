package com.wellerix.cmf.user;

import com.wellerix.cmf.FeatureAware;
import com.wellerix.cmf.ProductState;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The built-in user roles and the authorities that each grants. Every role grants read access
 * (the authority ROLE_USER); ROLE_ADMIN grants all authorities. A role is covered by another when
 * its authorities are a subset of the other's.
 */
public class UserRole implements FeatureAware, Serializable {
  private static final long serialVersionUID = 1L;

  private static final String READ = "ROLE_USER";
  private static final String USERS_CONFIG = "AUTH_USERS_CONFIG";
  private static final String FULL_ADMIN_CONFIG = "AUTH_FULL_ADMIN_CONFIG";

  private static final Set<String> LIMITED_AUTHS = ImmutableSet.of(READ,
      "AUTH_DECOMMISSION_HOST");
  private static final Set<String> OPERATOR_AUTHS = plus(LIMITED_AUTHS,
      "AUTH_POWER_OPS", "AUTH_DECOMMISSION_OTHER", "AUTH_SEND_DIAG_BUNDLE");
  private static final Set<String> CONFIGURATOR_AUTHS = plus(OPERATOR_AUTHS,
      "AUTH_SERVICE_CONFIG", "AUTH_MAINTENANCE_MODE");
  private static final Set<String> LIMITED_CLUSTER_ADMIN_AUTHS = plus(CONFIGURATOR_AUTHS,
      "AUTH_PARCEL_OPERATOR", "AUTH_UPGRADE_CLUSTER", "AUTH_ADD_REMOVE_TAGS",
      "AUTH_EXTERNAL_ACCOUNT_CONFIG", "AUTH_INSPECT_HOSTS");
  private static final Set<String> CLUSTER_CREATOR_AUTHS = ImmutableSet.of(READ,
      "AUTH_CREATE_CLUSTER", "AUTH_SEE_AVAILABLE_HOSTS");
  private static final Set<String> CLUSTER_ADMIN_AUTHS = plus(
      union(LIMITED_CLUSTER_ADMIN_AUTHS, CLUSTER_CREATOR_AUTHS), "AUTH_IMPORT_CLUSTER_TEMPLATE");

  private static final Set<String> AUDITOR_AUTHS = ImmutableSet.of(READ, "AUTH_AUDITS");
  private static final Set<String> NAVIGATOR_ADMIN_AUTHS =
      ImmutableSet.of(READ, "AUTH_AUDITS", "AUTH_NAVIGATOR");
  private static final Set<String> USER_ADMIN_AUTHS = ImmutableSet.of(READ, USERS_CONFIG);
  private static final Set<String> KEY_ADMIN_AUTHS = ImmutableSet.of(READ, "AUTH_KEY_ADMIN");
  private static final Set<String> BDR_ADMIN_AUTHS = ImmutableSet.of(READ, "AUTH_BDR_ADMIN");
  private static final Set<String> DASHBOARD_USER_AUTHS =
      ImmutableSet.of(READ, "AUTH_DASHBOARDS");
  /** Everything any other role grants, and the full administration. */
  private static final Set<String> ADMIN_AUTHS = ImmutableSet.<String>builder()
      .addAll(CLUSTER_ADMIN_AUTHS).addAll(AUDITOR_AUTHS).addAll(NAVIGATOR_ADMIN_AUTHS)
      .addAll(USER_ADMIN_AUTHS).addAll(KEY_ADMIN_AUTHS).addAll(BDR_ADMIN_AUTHS)
      .addAll(DASHBOARD_USER_AUTHS)
      .add("ROLE_ADMIN", FULL_ADMIN_CONFIG, "AUTH_MGMT_SERVICE_CONFIG", "AUTH_MGMT_POWER_OPS",
          "AUTH_REDACTION")
      .build();

  /** Scope of a role granted for all of the deployment. */
  public static final String SCOPE_GLOBAL = "GLOBAL";
  /** Scope of a role granted for single clusters only. */
  public static final String SCOPE_CLUSTER = "CLUSTER";

  private static final List<UserRole> ALL = new ArrayList<UserRole>();

  // The codes are the order below; they are stored in external mappings, so they never change.

  /** Full administrator: every authority. */
  public static final UserRole ROLE_ADMIN = new UserRole("ROLE_ADMIN", "label.userRole.admin",
      ProductState.NO_FEATURE, FULL_ADMIN_CONFIG, ADMIN_AUTHS);
  /** Read-only access. */
  public static final UserRole ROLE_USER = new UserRole("ROLE_USER", "label.userRole.user",
      ProductState.NO_FEATURE, USERS_CONFIG, ImmutableSet.of(READ));
  /** Limited operator: decommissions hosts. */
  public static final UserRole ROLE_LIMITED = new UserRole("ROLE_LIMITED_OPERATOR",
      "label.userRole.limitedOperator", ProductState.Feature.FINE_GRAINED_USER_ROLES,
      USERS_CONFIG, LIMITED_AUTHS);
  public static final UserRole ROLE_OPERATOR = new UserRole("ROLE_OPERATOR",
      "label.userRole.operator", ProductState.Feature.FINE_GRAINED_USER_ROLES, USERS_CONFIG,
      OPERATOR_AUTHS);
  public static final UserRole ROLE_CONFIGURATOR = new UserRole("ROLE_CONFIGURATOR",
      "label.userRole.configurator", ProductState.Feature.FINE_GRAINED_USER_ROLES, USERS_CONFIG,
      CONFIGURATOR_AUTHS);
  public static final UserRole ROLE_CLUSTER_ADMIN = new UserRole("ROLE_CLUSTER_ADMIN",
      "label.userRole.clusterAdmin", ProductState.Feature.FINE_GRAINED_USER_ROLES, USERS_CONFIG,
      CLUSTER_ADMIN_AUTHS);
  public static final UserRole ROLE_BDR_ADMIN = new UserRole("ROLE_BDR_ADMIN",
      "label.userRole.bdrAdmin", ProductState.Feature.BDR, USERS_CONFIG, BDR_ADMIN_AUTHS);
  public static final UserRole ROLE_NAVIGATOR_ADMIN = new UserRole("ROLE_NAVIGATOR_ADMIN",
      "label.userRole.navigatorAdmin", ProductState.Feature.NAVIGATOR, USERS_CONFIG,
      NAVIGATOR_ADMIN_AUTHS);
  public static final UserRole ROLE_USER_ADMIN = new UserRole("ROLE_USER_ADMIN",
      "label.userRole.userAdmin", ProductState.Feature.FINE_GRAINED_USER_ROLES,
      FULL_ADMIN_CONFIG, USER_ADMIN_AUTHS);
  public static final UserRole ROLE_AUDITOR = new UserRole("ROLE_AUDITOR",
      "label.userRole.auditor", ProductState.Feature.FINE_GRAINED_USER_ROLES, USERS_CONFIG,
      AUDITOR_AUTHS);
  public static final UserRole ROLE_KEY_ADMIN = new UserRole("ROLE_KEY_ADMIN",
      "label.userRole.keyAdmin", ProductState.Feature.KEYTRUSTEE, USERS_CONFIG,
      KEY_ADMIN_AUTHS);
  public static final UserRole ROLE_DASHBOARD_USER = new UserRole("ROLE_DASHBOARD_USER",
      "label.userRole.dashboardUser", ProductState.Feature.FINE_GRAINED_USER_ROLES, USERS_CONFIG,
      DASHBOARD_USER_AUTHS);
  public static final UserRole ROLE_CLUSTER_CREATOR = new UserRole("ROLE_CLUSTER_CREATOR",
      "label.userRole.clusterCreator", ProductState.Feature.FINE_GRAINED_USER_ROLES,
      USERS_CONFIG, CLUSTER_CREATOR_AUTHS);
  public static final UserRole ROLE_LIMITED_CLUSTER_ADMIN = new UserRole(
      "ROLE_LIMITED_CLUSTER_ADMIN", "label.userRole.limitedClusterAdmin",
      ProductState.Feature.FINE_GRAINED_USER_ROLES, USERS_CONFIG, LIMITED_CLUSTER_ADMIN_AUTHS);

  private static final List<UserRole> VALUES = ImmutableList.copyOf(ALL);

  /** The authorities that this role grants. */
  public final Set<String> auth;
  private final String name;
  private final int code;
  private final String label;
  private final ProductState.Feature feature;
  private final String modifyAuth;

  private UserRole(String name, String label, ProductState.Feature feature, String modifyAuth,
      Set<String> auth) {
    this.name = name;
    this.code = ALL.size();
    this.label = label;
    this.feature = feature;
    this.modifyAuth = modifyAuth;
    this.auth = ImmutableSet.copyOf(auth);
    ALL.add(this);
  }

  private static Set<String> plus(Set<String> base, String... more) {
    return ImmutableSet.<String>builder().addAll(base).add(more).build();
  }

  private static Set<String> union(Set<String> a, Set<String> b) {
    return ImmutableSet.<String>builder().addAll(a).addAll(b).build();
  }

  /** All built-in roles; a role's code is its index here. */
  public static List<UserRole> values() {
    return VALUES;
  }

  /**
   * The role of the given name.
   *
   * @throws IllegalArgumentException if no role has that name.
   */
  public static UserRole valueOf(String name) {
    UserRole r = getByName(name);
    Preconditions.checkArgument(r != null, "No user role named %s", name);
    return r;
  }

  /**
   * The role of the given name, with or without its "ROLE_" prefix, or null if there is none.
   */
  public static UserRole getByName(String name) {
    if (name == null) {
      return null;
    }
    for (UserRole r : VALUES) {
      if (r.name.equals(name) || r.name.equals("ROLE_" + name)) {
        return r;
      }
    }
    return null;
  }

  /** The role with the given code, or null if there is none. */
  public static UserRole getByCode(int code) {
    return code >= 0 && code < VALUES.size() ? VALUES.get(code) : null;
  }

  public String name() {
    return name;
  }

  public int getCode() {
    return code;
  }

  /** The role's code, as stored in SAML script mappings. */
  public int code() {
    return code;
  }

  /** The exit code by which an external authentication program grants this role. */
  public int externalScriptCode() {
    return code;
  }

  /** The group (attribute value) that names this role, e.g. "admin" for ROLE_ADMIN. */
  public String group() {
    return (name.startsWith("ROLE_") ? name.substring("ROLE_".length()) : name).toLowerCase();
  }

  /** The message key of the role's display name. */
  public String getLabel() {
    return label;
  }

  public Set<String> getAuthorities() {
    return auth;
  }

  /** The message key of the role's description: its label key plus ".description". */
  public String getDescription() {
    return label + ".description";
  }

  /**
   * The authorities of this role, sorted, each mapped to the message key of its description
   * ("label.authority." plus the authority name).
   */
  public Map<String, String> getAuthorityDescriptions() {
    ImmutableSortedMap.Builder<String, String> b = ImmutableSortedMap.naturalOrder();
    for (String a : auth) {
      b.put(a, "label.authority." + a);
    }
    return b.build();
  }

  /**
   * The scopes the role can be granted in. Every role can be granted globally; a role whose
   * authorities are all cluster operations (those of the limited cluster administrator) can
   * also be granted for single clusters.
   */
  public Set<String> getAllowedScopes() {
    return LIMITED_CLUSTER_ADMIN_AUTHS.containsAll(auth)
        ? ImmutableSet.of(SCOPE_GLOBAL, SCOPE_CLUSTER) : ImmutableSet.of(SCOPE_GLOBAL);
  }

  /** The authority needed to give this role to a user or take it away. */
  public String getModifyAuth() {
    return modifyAuth;
  }

  /** The name of the role; built-in roles are their own effective role. */
  public String getEffectiveUserRoleName() {
    return name;
  }

  @Override
  public ProductState.Feature getFeature() {
    return feature;
  }

  @Override
  public String toString() {
    return name;
  }

  private Object readResolve() {
    return getByName(name);
  }
}
