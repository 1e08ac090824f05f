package com.wellerix.cmf.service;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.user.UserRole;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface to interact with a daemon role handler.
 */
public interface DaemonRoleHandler extends RoleHandler {

  /**
   * Key for the status entry in the map returned by getStatusLinks.
   */
  public static final String STATUS_LINK_KEY = "status";

  /**
   * Unchecked, so makeProcess can signal failure either with a message or by wrapping a cause.
   */
  public static class ProcessSupplierException extends RuntimeException {
    public ProcessSupplierException (String msg) {
      super(msg);
    }

    public ProcessSupplierException (Throwable cause) {
      super(cause);
    }
  }

  /**
   * Creates a process for this role.
   *
   * @param role role object
   * @param cgroups the cgroup identifiers the process should run under
   * @return created process
   *
   * @throws ProcessSupplierException if an error occurred while creating the
   *                                  process
   */
  DbProcess makeProcess(DbRole role, List<String> cgroups)
    throws ProcessSupplierException;

  /**
   * Constructs the status links map (name -> URL) for this role.
   */
  Map<String, String> getStatusLinks(DbRole role);

  /**
   * Constructs a display name for the role's process.
   */
  String makeProcessName(DbRole role);

  /**
   * Returns a parameter spec for the role's process user.
   */
  StringParamSpec getProcessUserParamSpec();

  /**
   * Returns a parameter spec for the role's process kerberos principal
   */
  StringParamSpec getKerberosPrincipalParamSpec();

  /**
  * Returns a parameter spec for the role's process group.
  */
  StringParamSpec getProcessGroupParamSpec();

  /**
  * Returns a role's process user from configs.
  */
  String getProcessUser(Map<String,Object> configs);

  /**
   * Returns a role's process user from a String map of configs.
   */
  String getProcessUserFromStringMap(Map<String,String> configs);

  /**
   * Returns a role's process group from configs.
   */
  String getProcessGroup(Map<String,Object> configs);

  /**
   * Returns a role's process group from a String map of configs.
   */
  String getProcessGroupFromStringMap(Map<String,String> configs);

  /**
   * Returns the minimum number of instances of this role type required by
   * the service to run properly.
   */
  int getMinRunningInstanceCount();

  /**
   * Returns the names of the config files of this role that are not
   * idempotent.
   */
  Set<String> getNonIdempotentConfigFiles(DbRole role);

  /**
   * Returns a list of config files that can be loaded on the fly for this role.
   */
  List<String> getRefreshableConfigFiles();

  /**
   * Updates the refreshable config files of the given role.
   * @param role role object
   * @param conf config content
   */
  void updateRefreshableConfigFiles(DbRole role, byte[] conf);

  /**
   * Updates the dynamically computed resources of the given role.
   * @param role role object
   * @param dynamicConfigs dynamically computed configs
   */
  void updateDynamicResources(DbRole role, Map<String, Object> dynamicConfigs);

  /**
   * Returns environment for the given role.
   */
  Map<String, String> getEnvironment(DbRole role,
      Map<String, Object> resolvedConfigs);

  /**
   * Whether the role requires an internal user.
   */
  boolean requiresInternalUser(DbRole role);

  /**
   * Returns the internal user role of the given role.
   *
   * @param role role object
   * @return the internal user role of the given role
   */
  UserRole getInternalUserRole(DbRole role);

  /**
   * Determines the Kerberos principal name for this role.
   */
  String getKerberosPrincipalName(DbRole role);

  /**
   * Indicates whether this role is using a JVM or is a binary ("native" code)
   *
   * @return true if the role uses a JVM, false otherwise
   */
  boolean isJVMBased();

  /**
   * Indicates if the web server UI is enabled for SSL.
   *
   * @param role role object
   * @return true if SSL for the UI is enabled, false otherwise
   */
  boolean isWebUISSLEnabled(DbRole role);

  /**
   * Returns the hdfs system user.
   *
   * @param role role object
   * @return hdfs superuser for role's service
   */
  String getHdfsUser(DbRole role);

  /**
   * Returns the password for JCEKS files used in the service.
   * @param provider config value provider
   * @return JCEKS password for the service
   */
  String getJceksPassword(ConfigValueProvider provider);

  /**
   * Returns whether the role may be started while uncommissioned.
   * @param role  the role object
   */
  boolean allowWithStartIfUncommissioned(DbRole role);

  /**
   * Returns the extended variables that can be used in the configs of
   * this role.
   * @param context config evaluation context
   * @return a map containing the extended values
   */
  Map<String, String> getExtendedVariables(
      ConfigEvaluationContext context);
}
