/*
 * Upgrade handler registered at 7.1.1 for SOLR services that comments out each non-blank log4j
 * safety valve value. getConfirmations adds one confirmation per role that has a non-blank value.
 * convertConfigs first walks the service's role config groups and then its roles, and for each one
 * reads the log4j_safety_valve config at that scope. It then hands the value to
 * commentOutLog4jSafetyValve, which writes it back at the same scope with every line prefixed by
 * "# " under a warning header.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.service.upgrade.annotations.SkipUpgradeHandlers;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Solr 7.1.1 upgrade handler; comments out existing log4j safety valve content.
 */
@RegisteredVersion("7.1.1")
@SkipUpgradeHandlers(@SkipUpgradeHandlers.OfServiceType(from = "6.0.0", to = "7.0.0", serviceType = "SOLR"))
public class Solr71 extends AbstractUpgradeHandler {

  /**
   * Supplies the operations manager and service handler registry that convertConfigs reads and
   * writes configs through.
   */
  private final ServiceDataProvider sdp;
  /**
   * The header ends in a newline, so the first commented line of the old value starts on its own
   * line.
   */
  @VisibleForTesting
  static final String WARNING_COMMENT = "# COMMENTED OUT BY CLOUDERA MANAGER DURING UPGRADE to CDH 7.1.1 OR HIGHER, " +
      "PLEASE UPDATE THE CONTENT TO LOG4J2 COMPATIBLE VALUE\n";

  public enum I18nKeys implements I18nKey {
    SOLR_LOG4J_SAFETY_VALVE(0),
    SOLR_LOG4J_SAFETY_VALVE_CONFIRMATION(0);

    private final int argc;

    I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // The key is built from the lowercased constant name; for example, SOLR_LOG4J_SAFETY_VALVE
      // gives "message.cluster.upgrade.solr.solr71.solr_log4j_safety_valve".
      return String.format("message.cluster.upgrade.solr.solr71.%s", name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return this.argc;
    }
  }

  public Solr71(ServiceDataProvider sdp) {
    super("SOLR");
    this.sdp = sdp;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ConfirmInfo> getConfirmations(DbService service) {

    // Only role-level values are inspected here; the result is an empty list when no role has a
    // value.
    Set<DbRole> roles = service.getRoles();
    ImmutableList.Builder<ConfirmInfo> confirmations = new ImmutableList.Builder<>();
    for (DbRole role: roles) {
      // Values that are only whitespace count as blank and add nothing. Each matching role adds
      // its own identical entry.
      if (StringUtils.isNotBlank(role.getConfigValue("log4j_safety_valve"))) {
        confirmations.add(new ConfirmInfo(I18n.t(I18nKeys.SOLR_LOG4J_SAFETY_VALVE),
            I18n.t(I18nKeys.SOLR_LOG4J_SAFETY_VALVE_CONFIRMATION)));
      }
    }
    return confirmations.build();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void convertConfigs(CmfEntityManager entityManager, DbService service) {
    OperationsManager operationsManager = sdp.getOperationsManager();
    ServiceHandler serviceHandler = sdp.getServiceHandlerRegistry().get(service);
    // In MULTILINE mode "^" matches at the start of every line, so replaceAll inserts "# " before
    // each line. For example, "a\nb\n" becomes "# a\n# b\n", because "^" does not match after the
    // final line terminator.
    Pattern pattern = Pattern.compile("^", Pattern.MULTILINE);
    Set<DbRole> roles = service.getRoles();
    Set<DbRoleConfigGroup> roleConfigGroups = service.getRoleConfigGroups();

    for (DbRoleConfigGroup dbRoleConfigGroup : roleConfigGroups) {
      // First get the corresponding role handler
      RoleHandler roleHandler = serviceHandler.getRoleHandler(dbRoleConfigGroup.getRoleType());

      // Get the param spec so that we can get at the old and new values.
      ParamSpec log4jSafetyValveParamSpec = roleHandler.getConfigSpec().getParam("log4j_safety_valve");

      // Group scope: the role argument is null, so this reads the value set on the group itself.
      DbConfig log4jConfig = operationsManager.getConfig(entityManager, log4jSafetyValveParamSpec,
          service, null, dbRoleConfigGroup, null, null);

      commentOutLog4jSafetyValve(entityManager, service, operationsManager, pattern, null, dbRoleConfigGroup,
          log4jSafetyValveParamSpec, log4jConfig);
    }

    for (DbRole role : roles) {
      // First get the corresponding role handler
      RoleHandler roleHandler = serviceHandler.getRoleHandler(role.getRoleType());

      // Get the param spec so that we can get at the old and new values.
      ParamSpec log4jSafetyValveParamSpec = roleHandler.getConfigSpec().getParam("log4j_safety_valve");

      // Role scope: the group argument is null, so this reads the value set directly on the role.
      DbConfig log4jConfig = operationsManager.getConfig(entityManager, log4jSafetyValveParamSpec, service,
          role, null, null, null);

      commentOutLog4jSafetyValve(entityManager, service, operationsManager, pattern, role,
          null, log4jSafetyValveParamSpec, log4jConfig);
    }
  }

  private void commentOutLog4jSafetyValve(CmfEntityManager entityManager, DbService service,
      OperationsManager operationsManager, Pattern pattern, DbRole role,
      DbRoleConfigGroup rcg, ParamSpec log4jSafetyValveParamSpec, DbConfig log4jConfig) {
    // Null or blank values are left untouched, so unset scopes never receive the warning header.
    if(log4jConfig != null && StringUtils.isNotBlank(log4jConfig.getValue())) {

      // For example, "rootLogger=INFO\nfoo=bar" becomes WARNING_COMMENT + "# rootLogger=INFO\n#
      // foo=bar".
      String newValue = WARNING_COMMENT + pattern.matcher(log4jConfig.getValue()).replaceAll("# ");
      operationsManager.setConfig(entityManager, log4jSafetyValveParamSpec, newValue, service, role, rcg, null, null);
    }
  }

}
