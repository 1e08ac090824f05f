/*
 * Upgrade handler registered for 7.0.0 and built with the RANGER type that removes every SENTRY
 * service in the cluster and then copies the HDFS LDAP group-mapping settings onto the Ranger
 * usersync role config groups. getConfirmations asks the user to confirm the permission export
 * only when the cluster has a HIVE or KAFKA service. convertConfigs first walks each Sentry
 * service's dependent services and deletes any service-level config whose value is that Sentry
 * service. It then deletes the Sentry service itself and records SENTRY_PRESENT in the upgrade
 * session. Once all Sentry services are handled, it calls updateLdapConfigs, which reads HDFS
 * settings and the core-site safety valve and writes usersync configs only when HDFS uses
 * LdapGroupsMapping.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.upgrade.annotations.MigrationHandler;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.service.upgrade.annotations.SkipUpgradeHandlers;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 *
 * Removes all Sentry services (and the configs of dependent services that
 * point to them) and carries the HDFS LDAP group mapping settings over to
 * Ranger usersync.
 *
 */
@RegisteredVersion("7.0.0")
@SkipUpgradeHandlers(
  @SkipUpgradeHandlers.OfServiceType(
    from = "5.15.0",
    to = "7.0.0",
    serviceType = "SENTRY"
  )
)
@MigrationHandler
public class SentryToRangerMigration700 extends AbstractUpgradeHandler {
  /**
   * Upgrade-session key that convertConfigs sets to "true" once at least one Sentry service has
   * been deleted; this class only writes it.
   */
  public static final String SENTRY_PRESENT = "SENTRY_PRESENT";

  /**
   * Gives access to the service handler registry, the upgrade handler registry and the operations
   * manager.
   */
  private final ServiceDataProvider sdp;
  /**
   * Taken from sdp once in the constructor and reused for every config and service deletion or
   * update.
   */
  private final OperationsManager om;

  public SentryToRangerMigration700(ServiceDataProvider sdp) {
    // Passes the RANGER type to the base handler, so convertConfigs receives the Ranger service as
    // its service argument.
    super("RANGER");
    this.sdp = sdp;
    this.om = sdp.getOperationsManager();
  }

  /**
   * Message keys for the confirmation returned by getConfirmations; getNumArgs returns 0, so
   * neither message takes arguments.
   */
  public static enum I18nKeys implements I18nKey {
    EXPORT_SENTRY_PERMISSIONS(
      "message.cluster.upgrade.sentry.to.ranger.migration.export.permission"
    ),
    EXPORT_SENTRY_PERMISSIONS_CONFIRMATION(
      "message.cluster.upgrade.sentry.to.ranger.migration.export.permission" +
      ".confirmation"
    );

    private final String key;

    I18nKeys(String key) {
      this.key = key;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  @Override
  public List<ConfirmInfo> getConfirmations(DbService service) {
    // This method receives no entity manager, so it uses the one returned by
    // CmfEntityManager.currentCmfEntityManager().
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // The confirmation is shown if the cluster has a HIVE service, a KAFKA service or both; with
    // neither, the empty list means no prompt.
    if (!hiveServiceExists(em, service.getCluster()) &&
      !kafkaServiceExists(em, service.getCluster())) {
      return ImmutableList.of();
    }

    return ImmutableList.of(new ConfirmInfo(
      I18n.t(I18nKeys.EXPORT_SENTRY_PERMISSIONS),
      I18n.t(I18nKeys.EXPORT_SENTRY_PERMISSIONS_CONFIRMATION)
    ));
  }

  @Override
  public void convertConfigs(CmfEntityManager em, DbService service) {

    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    // If the cluster has no SENTRY service this list is empty, the loop is skipped and only the
    // LDAP settings are carried over.
    List<DbService> sentryServices =
      em.findServicesInClusterByType(service.getCluster(), "SENTRY");
    UpgradeStateManager usm =
      sdp.getUpgradeHandlerRegistry().getUpgradeStateManager();

    // For each Sentry service, references to it are cleared from its dependents before the service
    // itself is deleted.
    for (DbService sentryservice : sentryServices) {
      List<DbService> dependents =
        DependencyUtils.getDependentServices(
          em, shr, sentryservice, true);

      for (DbService dependent : dependents) {
        // The handler is looked up by both type and version because the set of service params in
        // the config spec depends on the dependent's version.
        ServiceHandler sh = shr.get(dependent.getServiceType(),
          dependent.getServiceVersion());
        Set<ServiceParamSpec> serviceParams = sh.getConfigSpec()
          .getServiceParams(dependent.getServiceVersion());
        for (ServiceParamSpec sps : serviceParams) {
          try {
            // A param is deleted only when its extracted value equals this Sentry service; an
            // unset value (null) or a reference to another service is left in place.
            if ((null == sps.extract(dependent)) ||
              (!sentryservice.equals(sps.extract(dependent)))) {
              continue;
            } else {
              // If the config points to this Sentry instance, delete it
              om.deleteConfigIfFound(
                em, sps, dependent, null, null, null, null);
            }
          } catch (ParamParseException e) {
            // A parse failure is rethrown unchecked, which stops the whole conversion rather than
            // skipping the param.
            throw new RuntimeException(e);
          }
        }
      }

      // Remove the Sentry instance
      om.deleteService(em, sentryservice.getName());

      // Boolean.valueOf gives false for a missing value or any string other than "true", so the
      // first Sentry deletion stores "true" and later ones leave it unchanged.
      if (!Boolean.valueOf(usm.getSession().getValue(SENTRY_PRESENT))) {
        usm.getSession().putValue(SENTRY_PRESENT,
          Boolean.TRUE.toString());
      }
    }
    // Runs even when no Sentry service was found, so the LDAP carry-over does not depend on Sentry
    // being present.
    updateLdapConfigs(em, service);
  }

  /**
   * Reads the LDAP group-mapping settings from the first HDFS service in the cluster and, only for
   * LdapGroupsMapping, writes them to every RANGER_USERSYNC role config group of the given
   * service.
   */
  public void updateLdapConfigs(CmfEntityManager em, DbService service) {
    List<DbService> hdfsServices =
      em.findServicesInClusterByType(service.getCluster(), "HDFS");
    // checkElementIndex(0, size) throws IndexOutOfBoundsException when the cluster has no HDFS
    // service; when there are several, only the first one in the list is used.
    Preconditions.checkNotNull(hdfsServices);
    Preconditions.checkElementIndex(0, hdfsServices.size());
    DbService hdfs = hdfsServices.get(0);

    // The default sync source is the Unix builder; it is replaced with the LDAP builder only when
    // HDFS group mapping is LdapGroupsMapping.
    String rangerUserSync = "org.apache.ranger.unixusersync.process.UnixUserGroupBuilder";
    // The empty defaults remain for the user base and group base whenever the safety valve does
    // not define them, which triggers the fallback to the LDAP base below.
    String hadoopGroupMapping = "";
    String hadoopLdapUrl = "";
    Boolean hadoopLdapUseSSL = false;
    String hadoopLdapBindDn = "";
    String hadoopLdapBindPassword = "";
    String hadoopLdapBase = "";
    String hadoopLdapUserFilter = "";
    String hadoopLdapGroupFilter = "";
    String hadoopLdapMemberAttr = "";
    String hadoopLdapGroupNameAttr = "";
    String hadoopLdapUserBase = "";
    String hadoopLdapGroupBase = "";
    String extractSafetyValve = "";

    try {
      // Each HDFS value is parsed from the stored raw config value, together with the HDFS service
      // version, through its param spec.
      hadoopGroupMapping =
      HdfsParams.HADOOP_SECURITY_GROUP_MAPPING.extract(
        hdfs.getConfigValue(HdfsParams.HADOOP_SECURITY_GROUP_MAPPING.getTemplateName()),
        hdfs.getServiceVersion());

      hadoopLdapUrl =
        HdfsParams.GROUP_MAPPING_LDAP_URL.extract(
          hdfs.getConfigValue(HdfsParams.GROUP_MAPPING_LDAP_URL.getTemplateName()),
          hdfs.getServiceVersion());

      hadoopLdapUseSSL =
        HdfsParams.GROUP_MAPPING_LDAP_USE_SSL.extract(
          hdfs.getConfigValue(HdfsParams.GROUP_MAPPING_LDAP_USE_SSL.getTemplateName()),
          hdfs.getServiceVersion());

      hadoopLdapBindDn =
        HdfsParams.GROUP_MAPPING_LDAP_BIND_USER.extract(
          hdfs.getConfigValue(HdfsParams.GROUP_MAPPING_LDAP_BIND_USER.getTemplateName()),
          hdfs.getServiceVersion());

      hadoopLdapBindPassword =
        HdfsParams.GROUP_MAPPING_LDAP_BIND_PASSWORD.extract(
          hdfs.getConfigValue(HdfsParams.GROUP_MAPPING_LDAP_BIND_PASSWORD.getTemplateName()),
          hdfs.getServiceVersion());

      hadoopLdapBase =
        HdfsParams.GROUP_MAPPING_LDAP_BASE.extract(
          hdfs.getConfigValue(HdfsParams.GROUP_MAPPING_LDAP_BASE.getTemplateName()),
          hdfs.getServiceVersion());

      hadoopLdapUserFilter =
        HdfsParams.GROUP_MAPPING_LDAP_USER_FILTER.extract(
          hdfs.getConfigValue(HdfsParams.GROUP_MAPPING_LDAP_USER_FILTER.getTemplateName()),
          hdfs.getServiceVersion());

      hadoopLdapGroupFilter =
        HdfsParams.GROUP_MAPPING_LDAP_GROUP_FILTER.extract(
          hdfs.getConfigValue(HdfsParams.GROUP_MAPPING_LDAP_GROUP_FILTER.getTemplateName()),
          hdfs.getServiceVersion());

      hadoopLdapMemberAttr =
        HdfsParams.GROUP_MAPPING_LDAP_MEMBER_ATTR.extract(
          hdfs.getConfigValue(HdfsParams.GROUP_MAPPING_LDAP_MEMBER_ATTR.getTemplateName()),
          hdfs.getServiceVersion());

      hadoopLdapGroupNameAttr =
        HdfsParams.GROUP_MAPPING_LDAP_GROUP_NAME_ATTR.extract(
          hdfs.getConfigValue(HdfsParams.GROUP_MAPPING_LDAP_GROUP_NAME_ATTR.getTemplateName()),
          hdfs.getServiceVersion());

      // The user base and group base have no HDFS param of their own, so they are read from the
      // core-site safety valve XML.
      extractSafetyValve = CoreSettingsParams.CORE_SITE_SAFETY_VALVE.extract(hdfs);
      if (StringUtils.isNotEmpty(extractSafetyValve)) {
        List<EvaluatedConfig> evaluatedConfigs =
          ConfigEvaluatorHelpers.xmlStringToSafetyValveEvaluatedConfigs(extractSafetyValve);
        // If the same property name appears more than once in the safety valve, the last
        // occurrence wins, because each match overwrites the previous value.
        for (EvaluatedConfig evaluatedConfig: evaluatedConfigs) {
          if (evaluatedConfig.getName().equals("hadoop.security.group.mapping.ldap.userbase")){
            hadoopLdapUserBase = evaluatedConfig.getValue();
          }
          if (evaluatedConfig.getName().equals("hadoop.security.group.mapping.ldap.groupbase")){
            hadoopLdapGroupBase = evaluatedConfig.getValue();
          }
        }
      }

    } catch (ParamParseException | ConfigGenException e) {
      // A parse or safety-valve conversion error is rethrown unchecked, so no usersync config is
      // written.
      throw new RuntimeException(e);
    }

    // The comparison is an exact, case-sensitive match on the class name; any other mapping leaves
    // the usersync configs untouched.
    if (hadoopGroupMapping.equals("org.apache.hadoop.security.LdapGroupsMapping")) {
      rangerUserSync = "org.apache.ranger.ldapusersync.process.LdapUserGroupBuilder";
      // An unset user base or group base falls back to the general LDAP base. For example, with
      // base "dc=example,dc=com" and no userbase entry in the safety valve, the user search base
      // is set to "dc=example,dc=com".
      if (hadoopLdapUserBase.isEmpty()) {
        hadoopLdapUserBase = hadoopLdapBase;
      }
      if (hadoopLdapGroupBase.isEmpty()) {
        hadoopLdapGroupBase = hadoopLdapBase;
      }
      // The Ranger handler is looked up for the service being upgraded, not for HDFS, because the
      // usersync param specs belong to Ranger's RANGER_USERSYNC role.
      ServiceHandler rangerSh = sdp.getServiceHandlerRegistry().get(service);
      RoleHandler rangerUserSyncRh = rangerSh.getRoleHandler("RANGER_USERSYNC");
      // Define configs for ranger_usersync
      StringEnumParamSpec rangerUsersyncSyncSource =
        rangerUserSyncRh.getConfigSpec()
          .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_USERSYNC_SYNC_SOURCE);
      StringParamSpec rangerUsersyncLdapUrl =
        rangerUserSyncRh.getConfigSpec()
          .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_USERSYNC_LDAP_URL);
      StringParamSpec rangerUsersyncLdapBindDn =
        rangerUserSyncRh.getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_USERSYNC_LDAP_BIND_DN);
      StringParamSpec rangerUsersyncLdapBindPass =
        rangerUserSyncRh.getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_USERSYNC_LDAP_BIND_PASSWORD);
      BooleanParamSpec rangerUsersyncLdapSSL =
        rangerUserSyncRh.getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_USERSYNC_LDAP_SSL);
      StringParamSpec rangerUsersyncLdapSearchBase =
        rangerUserSyncRh.getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_USERSYNC_LDAP_SEARCHBASE);
      StringParamSpec rangerUsersyncLdapSearchUserBase =
        rangerUserSyncRh.getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_USERSYNC_LDAP_USER_SEARCHBASE);
      StringParamSpec rangerUsersyncLdapSearchGroupBase =
        rangerUserSyncRh.getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_USERSYNC_LDAP_GROUP_SEARCHBASE);
      StringParamSpec rangerUsersyncLdapUserFilter =
        rangerUserSyncRh.getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_USERSYNC_LDAP_USER_FILTER);
      StringParamSpec rangerUsersyncLdapGroupFilter =
        rangerUserSyncRh.getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_USERSYNC_LDAP_GROUP_FILTER);
      StringParamSpec rangerUsersyncLdapGroupMemAttr =
        rangerUserSyncRh.getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_USERSYNC_LDAP_GROUP_MEMBER_ATTR);
      StringParamSpec rangerUsersyncLdapGroupNameAttr =
        rangerUserSyncRh.getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_USERSYNC_LDAP_GROUP_NAME_ATTR);

      // Set configs
      Set<DbRoleConfigGroup> rcgs = service.getRoleConfigGroups("RANGER_USERSYNC");
      // The same twelve values are written to every usersync role config group; if the service has
      // no such group, nothing is written.
      for (DbRoleConfigGroup rcg : rcgs) {
        om.setConfig(em, rangerUsersyncSyncSource, rangerUserSync,
          service, null, rcg, null, null);
        om.setConfig(em, rangerUsersyncLdapUrl, hadoopLdapUrl,
          service, null, rcg, null, null);
        om.setConfig(em, rangerUsersyncLdapBindDn, hadoopLdapBindDn,
          service, null, rcg, null, null);
        om.setConfig(em, rangerUsersyncLdapBindPass, hadoopLdapBindPassword,
          service, null, rcg, null, null);
        om.setConfig(em, rangerUsersyncLdapSearchBase, hadoopLdapBase,
          service, null, rcg, null, null);
        // The SSL flag is passed as a Boolean to its BooleanParamSpec; the other values are
        // strings.
        om.setConfig(em, rangerUsersyncLdapSSL, hadoopLdapUseSSL,
          service, null, rcg, null, null);
        om.setConfig(em, rangerUsersyncLdapSearchUserBase, hadoopLdapUserBase,
          service, null, rcg, null, null);
        om.setConfig(em, rangerUsersyncLdapSearchGroupBase, hadoopLdapGroupBase,
          service, null, rcg, null, null);
        om.setConfig(em, rangerUsersyncLdapUserFilter, hadoopLdapUserFilter,
          service, null, rcg, null, null);
        om.setConfig(em, rangerUsersyncLdapGroupFilter, hadoopLdapGroupFilter,
          service, null, rcg, null, null);
        om.setConfig(em, rangerUsersyncLdapGroupMemAttr, hadoopLdapMemberAttr,
          service, null, rcg, null, null);
        om.setConfig(em, rangerUsersyncLdapGroupNameAttr, hadoopLdapGroupNameAttr,
          service, null, rcg, null, null);
      }
    }
  }

  /**
   * True when the cluster has at least one HIVE service; used only to decide whether to show the
   * confirmation.
   */
  private boolean hiveServiceExists(CmfEntityManager em, DbCluster cluster) {
    List<DbService> hiveServices =
      em.findServicesInClusterByType(cluster, "HIVE");
    return !hiveServices.isEmpty();
  }

  /**
   * True when the cluster has at least one KAFKA service; used only to decide whether to show the
   * confirmation.
   */
  private boolean kafkaServiceExists(CmfEntityManager em, DbCluster cluster) {
    List<DbService> kafkaServices =
      em.findServicesInClusterByType(cluster, "KAFKA");
    return !kafkaServices.isEmpty();
  }
}
