/*
 * Moves a cluster's legacy KEYTRUSTEE KMS service into the RANGER_KMS_KTS service in two phases
 * that share state only through the upgrade session. convertConfigs saves the legacy ACL settings,
 * service configs, role configs and role host ids into the session, sets KT_KMS_PRESENT and then
 * deletes the legacy service. convertPostVersionChange later reads those saved values back and
 * creates one RANGER_KMS_SERVER_KTS role per saved host. It copies every saved config that the new
 * service or role spec knows, then points HDFS's KMS connector at the new service. Because the
 * source service is deleted, convertConfigs must run before convertPostVersionChange.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.EnvironmentParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.cmf.service.upgrade.annotations.MigrationHandler;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RegisteredVersion("7.1.1")
@MigrationHandler
public class KeyTrusteeKMStoRangerKMS711 extends AbstractUpgradeHandler {
  private static final Logger LOG = LoggerFactory.getLogger(KeyTrusteeKMStoRangerKMS711.class);

  /**
   * Session key that convertConfigs sets to the string "true" once all legacy state has been
   * saved.
   */
  public static final String KT_KMS_PRESENT = "KT_KMS_PRESENT";

  private final ServiceDataProvider sdp;
  /**
   * Registry and state manager resolved once in the constructor; convertPostVersionChange reads
   * the saved session through usm, while convertConfigs looks both up again from sdp.
   */
  private final UpgradeHandlerRegistry uhr;
  private final UpgradeStateManager usm;

  public KeyTrusteeKMStoRangerKMS711(ServiceDataProvider sdp) {
    // Registers this handler for the RANGER_KMS_KTS service type, which is the type the handled
    // service already carries when the conversion hooks run.
    super("RANGER_KMS_KTS");

    this.sdp = sdp;
    this.uhr = sdp.getUpgradeHandlerRegistry();
    this.usm = uhr.getUpgradeStateManager();
  }

  @Override
  public void convertConfigs(CmfEntityManager em, DbService service) {
    // NB: service type is RANGER_KMS_KTS at this point
    List<DbService> ktKmsServices = em.findServicesInClusterByType(service.getCluster(), "KEYTRUSTEE");
    // Exactly one KEYTRUSTEE service must exist in the handled service's cluster; zero or several
    // make checkState throw IllegalStateException and stop the conversion.
    Preconditions.checkState(ktKmsServices.size() == 1, "No services found with type %s", "KEYTRUSTEE");
    DbService ktKmsService = ktKmsServices.get(0);

    UpgradeHandlerRegistry upgradeHandlerRegistry = sdp.getUpgradeHandlerRegistry();
    UpgradeStateManager upgradeStateManager = upgradeHandlerRegistry.getUpgradeStateManager();

    // ACLs and role configs are read from the config group of the first KMS_KEYTRUSTEE role only,
    // so a service with no such role fails here.
    DbRoleConfigGroup kmsConfig = ktKmsService.getRolesWithType("KMS_KEYTRUSTEE").iterator().next().getRoleConfigGroup();
    // ACL saving swallows its own exceptions, so a bad ACL setup still lets the config and host-id
    // saving below run.
    saveKMSACLConfig(kmsConfig, upgradeStateManager);

    // The helper writes into the same session that convertPostVersionChange later reads through
    // KeytrusteeKMSConfigHelper's static getters.
    KeytrusteeKMSConfigHelper helper = new KeytrusteeKMSConfigHelper(upgradeStateManager.getSession());
    saveKMSConfig(helper, kmsConfig, ktKmsService, upgradeStateManager);
    saveKMSHostIds(helper, ktKmsService, upgradeStateManager);

    // Set only after every save call has returned, so the marker means the session holds the
    // legacy state.
    upgradeStateManager.getSession().putValue(KT_KMS_PRESENT, Boolean.TRUE.toString());

    OperationsManager om = sdp.getOperationsManager();
    // Deletion comes last because the saved session copy is afterwards the only record of the
    // legacy configuration and hosts.
    om.deleteService(em, ktKmsService.getName());
  }

  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService service) {
    // Without saved config there is nothing to migrate, so no roles are created and HDFS keeps its
    // current KMS dependency.
    if (!KeytrusteeKMSConfigHelper.savedConfigExists(usm.getSession())) {
      LOG.info("No saved config found for legacy Key Trustee KMS service; skipping Ranger KMS KTS service migration");
      return;
    }

    List<String> savedHostIds = KeytrusteeKMSConfigHelper.getSavedHostIds(usm.getSession());

    List<DbRole> roles = new ArrayList<>();
    List<DbRoleConfigGroup> rcgs = new ArrayList<>();

    OperationsManager om = sdp.getOperationsManager();
    // One new role per saved host: a legacy service with KMS roles on two hosts yields two
    // RANGER_KMS_SERVER_KTS roles on those same hosts.
    for (String hostId: savedHostIds) {
      roles.add(om.createRole(em, service.getName(), hostId, "RANGER_KMS_SERVER_KTS", false));
    }
    for (DbRole role: roles) {
      rcgs.add(role.getRoleConfigGroup());
    }

    ServiceHandler serviceHandler = sdp.getServiceHandlerRegistry().get(service);
    RoleHandler roleHandler = serviceHandler.getRoleHandler("RANGER_KMS_SERVER_KTS");

    // Service-level values are set with a null role config group, so they apply to the Ranger KMS
    // KTS service itself.
    for (Map.Entry<String, String> entry: KeytrusteeKMSConfigHelper.getSavedServiceConfigs(usm.getSession()).entrySet()) {
      setConfig(entry.getKey(), entry.getValue(), em, serviceHandler.getConfigSpec(), null, service);
    }
    for (DbRole role: roles) {
      // Every new role receives the same saved role configs, all taken from the single legacy
      // config group read in convertConfigs.
      for (Map.Entry<String, String> entry: KeytrusteeKMSConfigHelper.getSavedRoleConfigs(usm.getSession()).entrySet()) {
        setConfig(entry.getKey(), entry.getValue(), em, roleHandler.getConfigSpec(), role.getRoleConfigGroup(), service);
      }

    }
    // Run after roles and configs exist, so HDFS is switched only once the replacement service is
    // populated.
    switchHDFSKMSDependency(em, service);
  }

  @Override
  public List<String> getPostUpgradePostStartCommandNames(CmfEntityManager em,
      DbService service) {
    // Requests the ACL import after upgrade and start; it works from the ACL state that
    // saveKMSACLConfig put into the session.
    return ImmutableList.of("ImportKeytrusteeKmsAcl");
  }

  private void saveKMSACLConfig(DbRoleConfigGroup roleConfigGroup, UpgradeStateManager upgradeStateManager) {
    try {
      // A missing safety valve becomes an empty string so default ACL settings are used, while a
      // missing blacklist value is passed on as null.
      String safetyValve = roleConfigGroup.getConfigsMap().get("kms-acls.xml_role_safety_valve");
      if (safetyValve == null) {
        LOG.warn("No kms-acls.xml safety valve information found. Using default kms-acls.xml settings");
        safetyValve = "";
      }
      String blacklistUsers = roleConfigGroup.getConfigsMap().get("kms_blacklist_users");

      KeytrusteeKMSACLHelper helper = new KeytrusteeKMSACLHelper(safetyValve, blacklistUsers, upgradeStateManager.getSession());
      helper.saveACLUpgradeState();
    } catch (Exception e) {
      LOG.error("Unable to get kms-acls.xml string from configuration. Cannot convert KT KMS ACLs to Ranger KMS ACLs", e);
    }
  }

  private void saveKMSConfig(KeytrusteeKMSConfigHelper helper, DbRoleConfigGroup roleConfigGroup,
      DbService ktKmsService, UpgradeStateManager upgradeStateManager) {
    // The handler is looked up by the legacy service's own type and version so its service configs
    // are saved against the spec that defined them.
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(ktKmsService.getServiceType(), ktKmsService.getServiceVersion());
    helper.saveServiceConfig(ktKmsService, sh);
    helper.saveRoleConfig(roleConfigGroup);
  }

  private void saveKMSHostIds(KeytrusteeKMSConfigHelper helper, DbService ktKmsService,
      UpgradeStateManager upgradeStateManager) {
    // Collects the host id of each KMS_KEYTRUSTEE role, in the order the roles are returned.
    List<String> hostIds = ktKmsService.getRolesWithType("KMS_KEYTRUSTEE").stream()
        .map(r -> r.getHost().getHostId())
        .collect(Collectors.toList());
    helper.saveHostIdsUpgradeState(hostIds);
  }

  /**
   * Copies one saved string into the new service (rcg null) or into a role config group, parsing
   * it to the type the matching param spec takes. Keys absent from the spec's template names are
   * skipped with a debug log.
   */
  private void setConfig(String key, String value, CmfEntityManager em, ConfigSpec configSpec, DbRoleConfigGroup rcg, DbService rangerKmsKtsService) {
    OperationsManager om = sdp.getOperationsManager();
    if (!configSpec.getParamsByTemplateName().keySet().contains(key)) {
      LOG.debug("Param " + key + " not found in Ranger KMS KTS configuration");
      return;
    }
    ParamSpec<?> ps = configSpec.getParam(key);
    // The saved zookeeper_service value is a service name, so it is resolved to a DbService by
    // name before being set as the dependency.
    if (key.equals("zookeeper_service")) {
      ParamSpecId<ServiceTypeParamSpec> paramSpecId = ParamSpecId.of(key);
      ServiceTypeParamSpec paramSpec = configSpec.getParam(paramSpecId);
      if (paramSpec == null) {
        LOG.warn("Unable to set Zookeeper dependency for Ranger KMS with KTS service");
        return;
      }

      DbService zookeeper = em.findServiceByName(value);
      om.setConfig(em, paramSpec, zookeeper, rangerKmsKtsService, null, rcg, null, null);
    } else if (ps instanceof StringEnumParamSpec) {
      StringEnumParamSpec paramSpec = (StringEnumParamSpec) ps;
      om.setConfig(em, paramSpec, value, rangerKmsKtsService, null, rcg, null, null);
    } else if (ps instanceof EnvironmentParamSpec) {
      EnvironmentParamSpec paramSpec = (EnvironmentParamSpec) ps;
      try {
        // Environment values are parsed from the saved text into a map; text that fails to parse
        // is logged and that key is left unset.
        Map<String, String> values = paramSpec.parse(value);
        om.setConfig(em, paramSpec, values, rangerKmsKtsService, null, rcg, null, null);
      } catch (ParamParseException e) {
        LOG.warn("Unable to set EnvironmentParamSpec " + key + " for Ranger KMS KTS service");
      }
    } else if (ps instanceof DoubleParamSpec) {
      DoubleParamSpec paramSpec = (DoubleParamSpec) ps;
      // Parsing example: "1.5" becomes Double 1.5 here and "8" becomes Long 8 in the numeric
      // branch; non-numeric text throws NumberFormatException, which this method does not catch.
      om.setConfig(em, paramSpec, Double.valueOf(value), rangerKmsKtsService, null, rcg, null, null);
    } else if (ps instanceof NumericParamSpec) {
      NumericParamSpec paramSpec = (NumericParamSpec) ps;
      om.setConfig(em, paramSpec, Long.valueOf(value), rangerKmsKtsService, null, rcg, null, null);
    } else if (ps instanceof BooleanParamSpec) {
      BooleanParamSpec paramSpec = (BooleanParamSpec) ps;
      // Boolean.valueOf gives true only for "true" in any letter case; any other text, including
      // "yes", is stored as false.
      om.setConfig(em, paramSpec, Boolean.valueOf(value), rangerKmsKtsService, null, rcg, null, null);
    } else if (ps instanceof StringParamSpec) {
      StringParamSpec paramSpec = (StringParamSpec) ps;
      om.setConfig(em, paramSpec, value, rangerKmsKtsService, null, rcg, null, null);
    } else {
      // Params of any other spec type are skipped, so their legacy values are not carried over.
      LOG.warn("Unrecognized param type for " + key + ". Config will not be copied to Ranger KMS KTS service.");
    }
  }

  /**
   * Change HDFS KMS connector configuration to point to the new Ranger KMS with KTS.
   */
  private void switchHDFSKMSDependency(CmfEntityManager em, DbService rangerKmsKtsService) {
    // At least one HDFS service must exist in the cluster: checkElementIndex(0, 0) throws
    // IndexOutOfBoundsException when the list is empty, and only the first HDFS service is
    // repointed.
    List<DbService> hdfsServices = em.findServicesInClusterByType(rangerKmsKtsService.getCluster(), "HDFS");
    Preconditions.checkNotNull(hdfsServices);
    Preconditions.checkElementIndex(0, hdfsServices.size());
    DbService hdfs = hdfsServices.get(0);

    OperationsManager om = sdp.getOperationsManager();
    om.setConfig(em, CoreSettingsParams.KMS_CONNECTOR, rangerKmsKtsService, hdfs, null, null, null, null);
  }
}
