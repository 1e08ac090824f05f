package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Helper class for the service configuration page. Contains all the logic for finding
 * warnings and errors that need to be displayed on the page.
 */
public class AddServiceWizardConfigModel {

  // As LinkedMap so order is maintained
  private final Map<ConfigContext, ValidationCollection> contextToVC =
      Maps.newLinkedHashMap();

  /**
   * Shared with the per-service and per-group lookups, so the constructor must set it before any
   * validation is collected.
   */
  private final ServiceHandlerRegistry serviceHandlerRegistry;

  /**
   * Creates the backing model for the service configuration steps
   * @param services The created services
   * @param serviceHandlerRegistry
   */
  public AddServiceWizardConfigModel(List<DbService> services,
      ServiceHandlerRegistry serviceHandlerRegistry) {
    this.serviceHandlerRegistry = serviceHandlerRegistry;
    // Each service's entry is put before the entries of its role config groups, so iteration shows
    // a service directly followed by its groups.
    for (DbService service : services) {
      // put in service
      contextToVC.put(new ConfigContext(service), getFilteredServiceValidations(service));

      // put in role groups
      for (DbRoleConfigGroup group : service.getRoleConfigGroups()) {
        contextToVC.put(new ConfigContext(group),
            getFilteredRoleConfigGroupValidations(group));
      }
    }
  }

  /**
   * Gets the map of DbService or DbRoleGroup with the validations that need to be displayed
   * to the UI.
   */
  public Map<ConfigContext, ValidationCollection> getValidationsMap() {
    // Hands out the live map rather than a copy; changes made by the caller land in this model.
    return contextToVC;
  }

  /**
   * True as soon as any kept validation is in a state other than CHECK. Returns false when no
   * services were given or every non-editable validation was filtered out.
   */
  public boolean hasWarningOrErrors() {
    for (ValidationCollection validations : contextToVC.values()) {
      for (Validation validation : validations.getAllValidations()) {
        if (validation.getState() != Validation.ValidationState.CHECK) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Gets the service's validations, but it strips out non-editable parameters as the client
   * shouldn't see them.
   */
  private ValidationCollection getFilteredServiceValidations(DbService service) {
    ServiceHandler serviceHandler = serviceHandlerRegistry.get(service);
    return new ValidationCollection(
        getFilteredValidations(serviceHandler.validateModel(
            serviceHandlerRegistry, service)));
  }

  /**
   * Gets the role config group's role's validations, but it strips out non-editable
   * parameters as the client shouldn't see them
   */
  private ValidationCollection getFilteredRoleConfigGroupValidations(
      DbRoleConfigGroup group) {
    // Both handlers are resolved from the group's owning service and role type, so the group must
    // be attached to a service.
    ServiceHandler serviceHandler = serviceHandlerRegistry.get(group.getService());
    RoleHandler roleHandler = serviceHandler.getRoleHandler(group.getRoleType());
    return new ValidationCollection(
        getFilteredValidations(roleHandler.validateModel(
            serviceHandlerRegistry, group.getService(), group)));
  }

  /**
   * Filters a ValidationCollection's parameter validations, keeping only those for
   * parameters that are editable in the wizard.
   */
  private Collection<Validation> getFilteredValidations(
      ValidationCollection validations) {
    // Keeps the input order; validations that are not parameter validations are never included.
    Collection<Validation> ret = Lists.newLinkedList();
    for (Validation validation : validations.getParamValidations()) {
      ValidationContext context = validation.getContext();
      ConfigLocator locator;
      // The locator is built to match the level the validation was raised at. A new level without
      // a case here throws rather than being dropped silently.
      switch (context.getLevel()) {
      case SERVICE:
        locator = ConfigLocator.getConfigLocator(
            context.getService().getServiceType());
        break;
      case ROLE_CONFIG_GROUP:
        locator = ConfigLocator.getConfigLocator(
            context.getRoleConfigGroup().getService().getServiceType(),
            context.getRoleConfigGroup().getRoleType());
        break;
      case ROLE:
        locator = ConfigLocator.getConfigLocator(
            context.getRole().getService().getServiceType(),
            context.getRole().getRoleType());
        break;
      default:
        throw new IllegalStateException("Unhandled validation context level: " +
            context.getLevel());
      }

      // Only validations whose parameter spec is editable under this locator reach the page. The
      // locator must have an entry in the editable-config map, since the lookup result is used
      // directly.
      if (AutoConfig.getEditableConfigs().get(locator).contains(context.getParamSpec())) {
        ret.add(validation);
      }
    }
    return ret;
  }
}
