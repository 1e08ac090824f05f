package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.cmf.dbsetup.DbTestConnUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Internal data structure for auto-configurations.
 *
 * Presently stores a mapping of AutoConfig names to AutoConfig objects,
 * a multimap of DbService => existing role AutoConfigs (e.g. the new roleconfig value on an existing role),
 * and a multimap of DbService to new non-DB role AutoConfigs (e.g. new values for a roleconfig the user is adding to
 * their cluster).
 */
public class AutoConfigCollection {

  /**
   * Keyed by AutoConfig name in insertion order; a later AutoConfig with a duplicate name replaces
   * the earlier one here, but both stay in the multimaps and dbSettings, so size() can be smaller
   * than the input list.
   */
  private final Map<String, AutoConfig> namesToAutoConfigs = Maps.newLinkedHashMap();

  // Stores "Existing" AutoConfigs, which are part of the ResourceStatus.CREATED set.
  private final Multimap<DbService, AutoConfig> serviceToExistingRoleChanges;

  // Stores AutoConfigs that are not part of the ResourceStatus.CREATED set.
  private final Multimap<DbService, AutoConfig> serviceToNewNonDbRoleSettings;
  // Stores AutoConfigs relevant to database settings
  private final List<AutoConfig> dbSettings = Lists.newArrayList();

  /**
   * Builds a multimap from DbService to AutoConfig configuration values.
   *
   * @param autoConfigs List of auto-configs to populate the multimaps and mappings with.
   * @param acComp A comparator for AutoConfig.
   */
  public AutoConfigCollection(final List<AutoConfig> autoConfigs, final AutoConfigComparator acComp) {
    // Both multimaps are sorted: services by display name, then AutoConfigs by the comparator, so
    // views iterate in a stable display order. A TreeMultimap treats AutoConfigs that compare as 0
    // as one entry, so such an AutoConfig is dropped.
    serviceToExistingRoleChanges = TreeMultimap.create(DbService.COMPARE_BY_DISPLAY_NAME, acComp);
    serviceToNewNonDbRoleSettings = TreeMultimap.create(DbService.COMPARE_BY_DISPLAY_NAME, acComp);

    // Empty input leaves every structure empty, and isEmpty() then returns true.
    for (AutoConfig ac : autoConfigs) {
      this.namesToAutoConfigs.put(ac.getName(), ac);
      final DbService service = ac.getService();
      // Every AutoConfig must belong to a service, because the multimaps are keyed by DbService; a
      // null service fails here, after the name was already recorded.
      Preconditions.checkNotNull(service);

      if (ac.getResourceStatus() == AutoConfig.ResourceStatus.CREATED) {
        serviceToExistingRoleChanges.put(service, ac);
      } else {
        serviceToNewNonDbRoleSettings.put(service, ac);
      }

      // A DB test-connection setting is first put in a multimap by status and then taken out again
      // only from the new non-DB multimap, so a CREATED one stays in both the existing-role map
      // and dbSettings.
      if (DbTestConnUtil.isDbTestConnParamSpec(ac.getParamSpec())) {
        dbSettings.add(ac);
        // Remove DB test settings from newNonDbService list
        serviceToNewNonDbRoleSettings.remove(service, ac);
      }
    }
  }

  /**
   * Returns true if the collection of auto-configs is empty.
   */
  public boolean isEmpty() {
    return namesToAutoConfigs.isEmpty();
  }

  /**
   * Returns the number of AutoConfigs in the map;
   */
  int size() {
    return namesToAutoConfigs.size();
  }

  /**
   * Returns a view of the mapping between db services <-> existing (created db) service configs.
   */
  public ImmutableMultimap<DbService, AutoConfig> getServiceToExistingRoleChanges() {
    // Copies on each call, so callers get a snapshot that later changes to this collection will
    // not affect.
    return ImmutableMultimap.copyOf(serviceToExistingRoleChanges);
  }

  /**
   * Returns a view of the mapping between db services <-> new (uncreated db) service configs.
   */
  public ImmutableMultimap<DbService, AutoConfig> getServiceToNewNonDbRoleSettings() {
    return ImmutableMultimap.copyOf(serviceToNewNonDbRoleSettings);
  }

  public ImmutableList<AutoConfig> getDbSettings() {
    return ImmutableList.copyOf(dbSettings);
  }

  /**
   * Ensure the current regenerated cluster isn't in a state inconsistent with
   * the AutoConfigCollection (e.g. all of the expected auto-configurations are present).
   *
   * @param shr - A ServiceHandlerRegistry object.
   * @param requestParams - Map of request parameters (from the request).
   * @param excludedRequestParamNames - List of excluded request parameter names.
   * @return List of validation errors.
   */
  public Collection<Validation> validateClusterState(ServiceHandlerRegistry shr,
      Map<String, String[]> requestParams, List<String> excludedRequestParamNames) {
    AutoConfigurationValidator acv = new AutoConfigurationValidator(this, shr, requestParams, excludedRequestParamNames);
    return acv.validate();
  }

  /**
   * Updates the default-generated config values to any user-customized values, if they exist.
   *
   * @param requestParams - Map of request parameters (from the request).
   * @param excludedRequestParamNames - List of excluded request parameter names.
   */
  public void updateWithCustomizedValues(Map<String, String[]> requestParams,
      List<String> excludedRequestParamNames) {
    // Every non-excluded request parameter must name a known AutoConfig; the first unknown one
    // throws, and values already set by earlier entries are kept.
    for (Map.Entry<String, String[]> e : requestParams.entrySet()) {
      String requestParamName = e.getKey();

      // Only look at parameters that have not been excluded.
      if (excludedRequestParamNames.contains(requestParamName)) {
        continue;
      }

      // The request parameter should be associated with an AutoConfig.
      AutoConfig editedAutoConfig = findAutoConfig(requestParamName);
      if (editedAutoConfig != null) {
        // Assumes each value array has at least one element; an empty array throws
        // ArrayIndexOutOfBoundsException.
        String editedValue = e.getValue()[0]; // Only the first value is used.

        // Don't take changes to non-editable ACs whose value differs from the current value.
        if (!editedAutoConfig.isEditable() && !editedValue.equals(editedAutoConfig.getCurrentValue())) {
          continue;
        }

        // The value should not be a delete marker.
        if (editedValue.equals("*** ***DELETE*** ***")) {
          continue;
        }

        // Otherwise, we want to override the new value with the one from the web UI.
        editedAutoConfig.setNewValue(editedValue);
      } else {
        throw new IllegalStateException(
            "User-edited configuration " + requestParamName + " value cannot be applied.  " +
            "Keys we have: " + namesToAutoConfigs.keySet().toString());
      }
    }
  }

  /**
   * Return the AutoConfig, if any, associated with the given autoConfigName.
   */
  AutoConfig findAutoConfig(String autoConfigName) {
    return namesToAutoConfigs.get(autoConfigName);
  }

  /**
   * Applies all auto configs of a particular type.
   */
  private void applyAutoConfigs(CmfEntityManager cmfEM, OperationsManager opsManager,
                                AutoConfig.ResourceType type) {
    // Iterates in insertion order, so within one resource type AutoConfigs are applied in the
    // order they were given.
    for (AutoConfig autoConfig : namesToAutoConfigs.values()) {
      if (autoConfig.getResourceType() == type) {
        autoConfig.apply(cmfEM, opsManager);
      }
    }
  }

  /**
   * Applies the auto-configurations.
   *
   * The order of the configurations is: service-level -> roleconfig group-level -> role level.
   * This is to ensure that more granular auto-configurations aren't accidentally overwritten.
   */
  public void applyAutoConfigs(CmfEntityManager cmfEM, OperationsManager opsManager) {
    // Order matters: a later, more specific level can overwrite a value written by an earlier,
    // broader one, so role values must come last.
    applyAutoConfigs(cmfEM, opsManager, AutoConfig.ResourceType.SERVICE);
    applyAutoConfigs(cmfEM, opsManager, AutoConfig.ResourceType.ROLE_CONFIG_GROUP);
    applyAutoConfigs(cmfEM, opsManager, AutoConfig.ResourceType.ROLE);
  }

  public List<AutoConfig> getAutoConfigs() {
    return ImmutableList.copyOf(namesToAutoConfigs.values());
  }
}
