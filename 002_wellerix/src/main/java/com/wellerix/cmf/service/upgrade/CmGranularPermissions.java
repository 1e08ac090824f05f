/*
 * Auto-upgrade step registered for 6.0.0 that moves users and external-auth settings to a granular
 * role model. upgrade first converts the database users, then reads the configured external auth
 * type. For LDAP or Active Directory it passes a map from each role to its configured LDAP group
 * list. For SAML or script auth it calls the matching entity-manager upgrade. An unset or other
 * auth type gets only the user conversion.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.user.UserRole;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrades CM to 6.0.0
 * to support the new granular permissions model in CM.
 * Database users are upgraded, as well as the configuration of
 * the external auth type in use (SAML, external programs or AD/LDAP).
 */
@RegisteredVersion("6.0.0")
public class CmGranularPermissions extends AbstractAutoUpgradeHandler {
  private static final Logger LOG = LoggerFactory.getLogger(CmGranularPermissions.class);

  private List<String> getLdapConfigGroupsParam(ParamSpec<List<String>> group,
      CmfEntityManager cmfEM) {
    List<String> groups = Lists.newArrayList();
    // A null config value yields an empty list, so no role in the resulting map carries null.
    if (ScmHandler.getScmConfigValue(group, cmfEM.getScmConfigProvider()) != null) {
      groups = ScmHandler.getScmConfigValue(group, cmfEM.getScmConfigProvider());
    }
    return groups;
  }

  /**
   * Returns a map of roles to the ldap groups that correspond to them
   */
  private Map<UserRole, List<String>> getLdapGroupsToUpgrade(
      CmfEntityManager cmfEM) {
    // Always holds exactly twelve roles, each read from its own LDAP group parameter. Unconfigured
    // roles map to empty lists rather than being left out.
    Map<UserRole, List<String>> groups = Maps.newHashMap();
    groups.put(UserRole.ROLE_USER_ADMIN, 
        getLdapConfigGroupsParam(ScmParams.LDAP_USER_ADMIN_GROUPS, cmfEM));
    groups.put(UserRole.ROLE_ADMIN, getLdapConfigGroupsParam(
        ScmParams.LDAP_ADMIN_GROUPS, cmfEM));
    groups.put(UserRole.ROLE_USER, getLdapConfigGroupsParam(
        ScmParams.LDAP_USER_GROUPS, cmfEM));
    groups.put(UserRole.ROLE_OPERATOR, getLdapConfigGroupsParam(
        ScmParams.LDAP_OPERATOR_GROUPS, cmfEM));
    groups.put(UserRole.ROLE_AUDITOR, getLdapConfigGroupsParam(
        ScmParams.LDAP_AUDITOR_GROUPS, cmfEM));
    groups.put(UserRole.ROLE_LIMITED, getLdapConfigGroupsParam(
        ScmParams.LDAP_LIMITED_GROUPS, cmfEM));
    groups.put(UserRole.ROLE_BDR_ADMIN, getLdapConfigGroupsParam(
        ScmParams.LDAP_BDR_ADMIN_GROUPS, cmfEM));
    groups.put(UserRole.ROLE_NAVIGATOR_ADMIN, getLdapConfigGroupsParam(
        ScmParams.LDAP_NAVIGATOR_ADMIN_GROUPS, cmfEM));
    groups.put(UserRole.ROLE_DASHBOARD_USER, getLdapConfigGroupsParam(
        ScmParams.LDAP_DASHBOARD_USER_GROUPS, cmfEM));
    groups.put(UserRole.ROLE_CLUSTER_ADMIN, getLdapConfigGroupsParam(
        ScmParams.LDAP_CLUSTER_ADMIN_GROUPS, cmfEM));
    groups.put(UserRole.ROLE_CONFIGURATOR,  getLdapConfigGroupsParam(
        ScmParams.LDAP_CONFIGURATOR_GROUPS, cmfEM));
    groups.put(UserRole.ROLE_KEY_ADMIN, getLdapConfigGroupsParam(
        ScmParams.LDAP_KEY_ADMIN_GROUPS, cmfEM));
    return groups;
  }

  @Override
  public void upgrade(UpgradeCmfEntityManager cmfEM, ServiceDataProvider sdp) {
    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkArgument(cmfEM.isOpen(), "em must be open");

    LOG.debug("Upgrading DB users to the new granular permissions model.");
    // Users are converted whatever the auth type, and before any auth-specific step.
    cmfEM.upgradeUsersInDatabase();
    // details are specific to LDAP, scripts and saml. Need to upgrade groups and attr
    // to database
    ScmParams.ExternalAuthType eAuth =
        ScmHandler.getScmConfigValue(ScmParams.EXTERNAL_AUTH_TYPE, cmfEM.getScmConfigProvider());
    // With no external auth configured, the user conversion above is the only change.
    if (eAuth != null) {
      // LDAP and Active Directory share one path, using the same per-role group parameters.
      if (eAuth == ScmParams.ExternalAuthType.LDAP ||
          eAuth == ScmParams.ExternalAuthType.ACTIVE_DIRECTORY) {
        LOG.debug("Upgrading LDAP group configs to the new granular permissions model.");
        cmfEM.upgradeLdapGroups(getLdapGroupsToUpgrade(cmfEM));
      } else if (eAuth == ScmParams.ExternalAuthType.SAML) {
        LOG.debug("Upgrading SAML script/attribute configs to the new granular permissions model.");
        cmfEM.upgradeSAML();
      } else if (eAuth == ScmParams.ExternalAuthType.SCRIPT) {
        LOG.debug("Upgrading external program configs to the new granular permissions model.");
        cmfEM.upgradeExternalProgram();
      }
    }
  }

  @Override
  public String getRevisionMessage(CmfEntityManager em) {
    return "Cloudera Manager now provides fine-grained access control.";
  }
}
