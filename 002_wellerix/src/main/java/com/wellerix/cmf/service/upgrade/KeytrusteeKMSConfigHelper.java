/*
 * Collects Key Trustee KMS service configs, role configs and host ids into one container. After
 * every save call it writes the whole container as JSON to the upgrade state session, so the
 * stored value reflects all saves made on this instance so far. Each instance starts with an empty
 * container, so the first save from a new instance replaces whatever was stored before. The static
 * getters parse the stored JSON again on each call.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Helper class for persisting the service and role configs for Key Trustee KMS
 */
public class KeytrusteeKMSConfigHelper {
  public final static String key = "kt-kms-config";
  private final static ObjectMapper mapper = new ObjectMapper();

  private final UpgradeStateSession upgradeStateSession;
  private final KeytrusteeKMSConfigContainer container;

  public KeytrusteeKMSConfigHelper(UpgradeStateSession upgradeStateSession) {
    this.upgradeStateSession = upgradeStateSession;
    container = new KeytrusteeKMSConfigContainer();
  }

  public void saveServiceConfig(DbService ktKmsService, ServiceHandler sh) {
    // Any other service type fails with IllegalArgumentException before anything is recorded.
    Preconditions.checkArgument(ktKmsService.getServiceType().equals("KEYTRUSTEE"));
    for (String serviceLevelConfig : KeytrusteeKMSConstants.SERVICE_LEVEL_ZK_CONFIG) {
      // Each ZooKeeper key that is not set explicitly is resolved to its effective value through
      // the config spec. That value goes into both the service map and the role map. Explicitly
      // set keys reach only the service map, through the loop below.
      if (!ktKmsService.getServiceConfigsMap().containsKey(serviceLevelConfig)) {
        ParamSpecId<?> config = ParamSpecId.of(serviceLevelConfig);
        try {
          Object configValue = sh.getConfigSpec().getParam(config).extract(ktKmsService);
          container.serviceConfigs.put(serviceLevelConfig, configValue.toString());
          container.roleConfigs.put(serviceLevelConfig, configValue.toString());
        } catch (ParamParseException e) {
          throw Throwables.propagate(e);
        }
      }
    }

    // Copy all explicitly set service configs, overwriting values collected above.
    for (Map.Entry<String, String> entry : ktKmsService.getServiceConfigsMap().entrySet()) {
      container.serviceConfigs.put(getKey(entry.getKey()), entry.getValue());
    }

    persistConfigState();
  }

  public void saveRoleConfig(DbRoleConfigGroup roleConfigGroup) {
    for (Map.Entry<String, String> entry : roleConfigGroup.getConfigsMap().entrySet()) {
      // Skip the KMS ACL safety valve
      if (entry.getKey().equals(KeytrusteeKMSConstants.KMS_ACL_NAME)) {
        continue;
      }
      // Keys are renamed by getKey. When several role config groups are saved, a later group
      // overwrites an earlier group's value for the same key.
      container.roleConfigs.put(getKey(entry.getKey()), entry.getValue());
    }
    persistConfigState();
  }

  /**
   * Example: "kms-acls.xml_role_safety_valve" becomes "conf/kms-acls.xml_role_safety_valve". Any
   * key ending in "_service_env_safety_valve" maps to one fixed name, so if several such keys
   * exist only the last one written survives. Other keys pass through unchanged.
   */
  private String getKey(String key) {
    if (key.endsWith(".xml_role_safety_valve")) {
      return "conf/" + key;

      // for environment files that are renamed
    } else if (key.endsWith("_service_env_safety_valve")) {
      return "RANGER_KMS_KTS_service_env_safety_valve";
    } else if (key.endsWith("_role_env_safety_valve")) {
      return "RANGER_KMS_SERVER_KTS_role_env_safety_valve";
    }
    return key;
  }

  public void saveHostIdsUpgradeState(List<String> hostIds) {
    // Ids are appended, so calling this twice keeps duplicates.
    container.hostIds.addAll(hostIds);
    persistConfigState();
  }

  private void persistConfigState() {
    try {
      // Serialization failures are rethrown unchecked, so callers of the save methods declare no
      // checked exception.
      upgradeStateSession.putValue(key, mapper.writeValueAsString(container));
    } catch (IOException e) {
      throw new RuntimeException("Unable to save Key Trustee KMS config state", e);
    }
  }

  public static boolean savedConfigExists(UpgradeStateSession upgradeStateSession) {
    // Only a null value counts as absent; an empty stored string still returns true.
    return upgradeStateSession.getValue(key) != null;
  }

  public static Map<String, String> getSavedServiceConfigs(UpgradeStateSession upgradeStateSession) {
    return getContainer(upgradeStateSession).serviceConfigs;
  }

  public static Map<String, String> getSavedRoleConfigs(UpgradeStateSession upgradeStateSession) {
    return getContainer(upgradeStateSession).roleConfigs;
  }

  public static List<String> getSavedHostIds(UpgradeStateSession upgradeStateSession) {
    return getContainer(upgradeStateSession).hostIds;
  }

  private static KeytrusteeKMSConfigContainer getContainer(UpgradeStateSession upgradeStateSession) {
    String json = upgradeStateSession.getValue(key);
    try {
      // Each getter gets a freshly parsed container, so changing the returned map or list does not
      // change the stored state. Parse failures surface as IllegalArgumentException.
      return mapper.readValue(json, KeytrusteeKMSConfigContainer.class);
    } catch (IOException e) {
      throw new IllegalArgumentException("Unable to get saved Key Trustee KMS config state", e);
    }
  }
}
