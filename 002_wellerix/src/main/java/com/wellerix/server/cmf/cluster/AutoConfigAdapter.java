/*
 * Turns stored DbConfig rows into AutoConfig objects, dropping a row when its value already equals
 * the effective value, unless the parameter's wizard marks it editable. It also proposes editable
 * AutoConfigs for ADD_SERVICE_AND_EXPRESS parameters on the created services and roles, skipping
 * parameters that the given configs already set. The created-services and created-roles sets
 * supplied at construction choose create versus update factories in adapt and decide which
 * resources getEditableConfigs scans. Current values come from AutoConfig.getParamValue in both
 * paths.
 */
package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.mgmt.HeadlampParams;
import com.wellerix.server.cmf.FeatureManager;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Set;

/**
 * Converts configs to auto-configs. The primary goal is to test which
 * config updates are "real" (vs. junk changes) and whether to keep
 * an auto-config because the ParamSpec's AutoConfigWizard implies
 * that it is editable.
 */
public class AutoConfigAdapter {

  private final ServiceHandlerRegistry shr;
  private final FeatureManager fm;
  /**
   * The sets are kept as given, not copied, so later changes to them affect both methods.
   */
  private final Set<DbService> createdServices;
  private final Set<DbRole> createdRoles;

  public AutoConfigAdapter(ServiceHandlerRegistry shr,
                           FeatureManager fm,
                           Set<DbService> createdServices,
                           Set<DbRole> createdRoles) {
    this.shr = shr;
    this.fm = fm;
    this.createdServices = createdServices;
    this.createdRoles = createdRoles;
  }

  public Collection<AutoConfig> adapt(Collection<DbConfig> configs) {
    Collection<AutoConfig> results = Lists.newArrayList();
    for (DbConfig config : configs) {
      final Enums.ConfigScope scope = config.getConfigScope();
      final ParamSpec<?> ps = shr.getParamSpec(config);

      // Replace the adapted group with the group on the service
      // representation (the one that could possibly have a ParamSpec).
      //
      // Otherwise, if the group is not created, then there's no harm
      // in skipping this check.
      DbService service = config.getService();
      DbRoleConfigGroup group = config.getRoleConfigGroup();
      // Swaps in the service's own group object with the same role type and name. If none matches,
      // the config's group is kept.
      if (group != null) {
        for (DbRoleConfigGroup rcg : service.getRoleConfigGroups()) {
          if (rcg.getRoleType().equals(group.getRoleType()) &&
              rcg.getName().equals(group.getName())) {
            group = rcg;
            break;
          }
        }
      }
      DbRole role = config.getRole();
      // The effective value before this config is applied, found from role up to the parameter
      // default.
      final String currentValue = AutoConfig.getParamValue(ps, false, service, group, role);
      final String newValue = config.getValueCoercingNull();

      // Example: new "5", current "5" and not editable means the row is skipped. The same values
      // with an editable wizard are kept.
      if (newValue.equals(currentValue) &&
          !ps.getAutoConfigWizard().impliesEditable()) {
        continue;
      }
      AutoConfig ac;
      switch (scope) {
      case SERVICE:
        ac = this.createdServices.contains(service) ?
             AutoConfig.createServiceConfig(service, ps, currentValue, newValue, config.getUpdateContext()) :
             AutoConfig.updateServiceConfig(service, ps, currentValue, newValue, config.getUpdateContext());
        break;
      case ROLE_CONFIG_GROUP:
        // Group configs choose create or update by whether their service is in createdServices;
        // there is no group set.
        ac = this.createdServices.contains(service) ?
             AutoConfig.createRoleConfigGroupConfig(group, ps, currentValue, newValue, config.getUpdateContext()) :
             AutoConfig.updateRoleConfigGroupConfig(group, ps, currentValue, newValue, config.getUpdateContext());
        break;
      case ROLE:
        // Role configs check createdRoles instead of createdServices.
        ac = this.createdRoles.contains(role) ?
             AutoConfig.createRoleConfig(role, ps, currentValue, newValue) :
             AutoConfig.updateRoleConfig(role, ps, currentValue, newValue);
        break;
      default:
        throw new IllegalArgumentException("Cannot adapt config with scope " + scope);
      }
      results.add(ac);
    }
    return results;
  }

  /**
   * Returns editable auto-configs for the created services and roles whose
   * parameters are not already set in {@code existingConfigs}.
   */
  public Collection<AutoConfig> getEditableConfigs(
      Collection<DbConfig> existingConfigs) {
    // Index of parameters already set, keyed by locator, used to avoid proposing a parameter
    // twice.
    ImmutableMultimap.Builder<ConfigLocator, ParamSpec<?>> existingSettingsBuilder =
        ImmutableMultimap.builder();
    for (DbConfig cfg : existingConfigs) {
      existingSettingsBuilder.put(AutoConfig.getConfigLocatorForDbConfig(cfg),
          shr.getParamSpec(cfg));
    }
    ImmutableMultimap<ConfigLocator, ParamSpec<?>> existingSettings =
        existingSettingsBuilder.build();

    Collection<AutoConfig> results = Lists.newArrayList();
    // Roles are processed before services, so their results come first in the list.
    for (DbRole role : this.createdRoles) {
      DbService service = role.getService();
      addEditableAutoConfigs(service, role, existingSettings, results);
    }
    for (DbService service : this.createdServices) {
      addEditableAutoConfigs(service, null, existingSettings, results);
    }
    return results;
  }

  /**
   * Compute editable AutoConfig instances for a new service or role. Do not
   * include an AutoConfig if the same parameter was already specified.
   */
  private void addEditableAutoConfigs(DbService service, DbRole role,
      Multimap<ConfigLocator, ParamSpec<?>> existingSettings,
      Collection<AutoConfig> results) {

    // For a role, the proposal targets its config group rather than the role itself.
    DbRoleConfigGroup group = (null==role)
            ? null : role.getRoleConfigGroup();
    // The parameter list comes from the role handler for a role, otherwise from the service
    // handler.
    ConfigSpec cs = role == null ?
        shr.get(service).getConfigSpec() :
        shr.getRoleHandler(role).getConfigSpec();
    ConfigLocator locator = ConfigLocator.getConfigLocator(service.getServiceType(),
            (null==role) ? null : role.getRoleType());
    for (ParamSpec<?> ps : cs.getParams()) {
      // Only ADD_SERVICE_AND_EXPRESS parameters are proposed, and only when their feature is
      // enabled.
      if (ps.getAutoConfigWizard() != AutoConfigWizard.ADD_SERVICE_AND_EXPRESS) {
        continue;
      }
      if (!fm.hasFeature(ps.getFeature())) {
        continue;
      }
      if (!existingSettings.containsEntry(locator, ps)) {
        // role is passed as null, so the lookup starts at the group, or at the service when there
        // is no role.
        String currentValue = AutoConfig.getParamValue(ps, false, service, group, null);
        // The proposal defaults to the current value, so it is kept only for the user to edit.
        String newValue = currentValue;
        // Database host parameters default to the role's own host.
        if (ps.getTemplateName().equals("firehose_database_host") ||
                ps.equals(HeadlampParams.HEADLAMP_DATABASE_HOST.getParamSpec()))
          newValue = role.getHost().getName();
        // With a role, a group-level config is created for its group; without one, a service-level
        // config is created.
        if(group != null)
          results.add(AutoConfig.createRoleConfigGroupConfig(group, ps, currentValue, newValue));
        else
          results.add(AutoConfig.createServiceConfig(service, ps, currentValue, newValue));
      }
    }
  }
}
