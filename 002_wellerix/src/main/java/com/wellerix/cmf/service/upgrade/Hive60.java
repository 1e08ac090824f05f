/*
 * Upgrade handler for HIVE that prepares log4j safety valves for a log4j2-compatible setup and
 * schedules metastore upgrade work. Before upgrading, it runs a Sentry policy-file check and
 * gathers user confirmations. convertConfigs then rewrites each non-blank log4j safety valve, at
 * role config group scope and at role scope, so every line starts with "# " beneath a fixed
 * warning line. After a non-rolling upgrade HiveUpgradeMetastore runs, and HiveValidateMetastore
 * runs as post-validation either way.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleCommandServiceWrapper;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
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
 * Upgrade handling for HIVE 6 upgrade
 */
@RegisteredVersion("6.0.0")
public class Hive60 extends AbstractUpgradeHandler {

  /**
   * Warning message that will be inserted to the beginning of the new
   * Log4J Safety Valve content.
   */
  @VisibleForTesting
  static final String WARNING_COMMENT = "# COMMENTED OUT BY CLOUDERA MANAGER DURING UPGRADE to " +
      "CDH 6 OR HIGHER, PLEASE UPDATE THE CONTENT TO LOG4J2 COMPATIBLE VALUE\n";

  /**
   * Keys resolve to their lowercased names under the cdh60 prefix and take no arguments.
   */
  public static enum I18nKeys implements I18nKey {
    HIVE_LOG4J_SAFETY_VALVE,
    HIVE_LOG4J_SAFETY_VALVE_CONFIRMATION,
    HIVE_CHANGE_UNION_SEMANTICS,
    HIVE_CHANGE_UNION_SEMANTICS_CONFIRMATION;

    @Override
    public String getKey() {
      return "message.command.cluster.upgrade.hive.cdh60." + name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  private final ServiceDataProvider sdp;

  public Hive60(ServiceDataProvider sdp) {
    super("HIVE");
    this.sdp = sdp;
  }

  @Override
  protected boolean hasSingleDbToBackup() {
    return true;
  }

  @Override
  public List<ConfirmInfo> getConfirmations(DbService hive) {
    Set<DbRole> roles = hive.getRoles();

    ImmutableList.Builder<ConfirmInfo> confirmations =
        new ImmutableList.Builder<ConfirmInfo>();
    // The union-semantics confirmation is always present and always first in the list.
    confirmations.add(new ConfirmInfo(
        I18n.t(I18nKeys.HIVE_CHANGE_UNION_SEMANTICS),
        I18n.t(I18nKeys.HIVE_CHANGE_UNION_SEMANTICS_CONFIRMATION)));

    // One safety-valve confirmation is added for each role whose value is non-blank, so N such
    // roles add N identical entries. Roles with a blank or missing value add none.
    for (DbRole role : roles) {
      if (StringUtils.isNotBlank(role.getConfigValue("log4j_safety_valve"))) {
        confirmations.add(new ConfirmInfo(
            I18n.t(I18nKeys.HIVE_LOG4J_SAFETY_VALVE),
            I18n.t(I18nKeys.HIVE_LOG4J_SAFETY_VALVE_CONFIRMATION)));
      }
    }

    return confirmations.build();
  }

  @Override
  public void convertConfigs(CmfEntityManager em,
      DbService hive) {
    OperationsManager om = sdp.getOperationsManager();
    ServiceHandler svcHandler = sdp.getServiceHandlerRegistry().get(hive);
    // With MULTILINE, ^ matches at the start of input and after each line terminator except one
    // that ends the input. So "a\nb\n" becomes "# a\n# b\n", with no stray "# " at the end.
    Pattern pattern = Pattern.compile("^", Pattern.MULTILINE);

    Set<DbRole> roles = hive.getRoles();
    Set<DbRoleConfigGroup> rcgs = hive.getRoleConfigGroups();
    // Group-level values are handled first, then role-level ones. Each scope is read and rewritten
    // on its own, so a value set at both scopes gets commented out at both.
    for (DbRoleConfigGroup rcg : rcgs) {
      RoleHandler roleHandler = svcHandler.getRoleHandler(rcg.getRoleType());
      ParamSpec log4jSvPs = roleHandler.getConfigSpec().getParam(
          "log4j_safety_valve");
      // Reads the value set exactly at this group's scope, with role, host and host group passed
      // as null.
      DbConfig valLog4JSV = om.getConfig(em, log4jSvPs, hive, null, rcg, null, null);
      commentOutLog4jSafetyValve(em, hive, om, pattern, null, rcg, log4jSvPs, valLog4JSV);
    }

    for (DbRole role : roles) {
      RoleHandler roleHandler = svcHandler.getRoleHandler(role.getRoleType());
      ParamSpec log4jSvPs = roleHandler.getConfigSpec().getParam(
          "log4j_safety_valve");
      DbConfig valLog4JSV = om.getConfig(em, log4jSvPs, hive, role, null, null, null);
      commentOutLog4jSafetyValve(em, hive, om, pattern, role, null, log4jSvPs, valLog4JSV);
    }
  }

  /**
   * Does nothing when the value is absent or blank, so scopes without a safety valve get no new
   * config written.
   */
  private void commentOutLog4jSafetyValve(CmfEntityManager em, DbService hive, OperationsManager om,
      Pattern pattern, DbRole role, DbRoleConfigGroup rcg,
      ParamSpec log4jSvPs, DbConfig valLog4JSV) {
    if (valLog4JSV != null && StringUtils.isNotBlank(valLog4JSV.getValue())) {
      String newValLog4JSV = WARNING_COMMENT;
      // For example, the value "log4j.a=1\nlog4j.b=2" is stored as WARNING_COMMENT followed by "#
      // log4j.a=1\n# log4j.b=2". Because the warning ends in a newline, the first commented line
      // starts on its own line.
      newValLog4JSV = newValLog4JSV + pattern.matcher(valLog4JSV.getValue()).replaceAll("# ");
      // Writes back at the same scope it was read from, since role and rcg are passed through
      // unchanged.
      om.setConfig(em, log4jSvPs, newValLog4JSV, hive, role, rcg, null, null);
    }
  }

  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em,
      DbService service, boolean isServiceUpgradeRolling) {
    // skip metastore updates during rolling service update
    if (isServiceUpgradeRolling) {
      return ImmutableList.of();
    }
    return ImmutableList.of(
        RoleCommandServiceWrapper.constructName("HiveUpgradeMetastore"));
  }


  @Override
  public List<String> getPostUpgradePostValidationCommandNames(DbService service) {
    return ImmutableList.of(
        RoleCommandServiceWrapper.constructName("HiveValidateMetastore"));
  }

  /**
   * Validates Sentry policy file authorization for this service, using
   * {@link HiveParams#SENTRY_ENABLED}.
   */
  @Override
  public ValidationCollection getPreUpgradeValidations(DbService service,
      CmfEntityManager em) {
    // Delegates to UpgradeUtils, passing SENTRY_ENABLED as the parameter that decides whether
    // Sentry policy-file authorization is in use.
    return UpgradeUtils.validateSentryPolicyFileAuthorization(service, HiveParams.SENTRY_ENABLED);
  }
}
