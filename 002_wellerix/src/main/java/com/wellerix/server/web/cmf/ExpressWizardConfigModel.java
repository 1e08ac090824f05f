/*
 * Collects, for each selected service, the parameter validations that the express wizard shows.
 * The constructor runs validation for every service eagerly: first through the service's handler,
 * and then through each of that handler's role handlers. It keeps only the parameter validations
 * whose context matches one of five fixed service, role and template triples. The results sit in
 * an insertion-ordered map keyed by service, which getServiceValidationsMap returns without
 * copying. hasWarningOrErrors scans that map after construction.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A model class for the express wizard configuration page. Determines which configuration
 * items the user can change and validates these in the context of the selected services.
 */
public class ExpressWizardConfigModel {

  /**
   * A LinkedHashMap keeps the services in the order of the constructor's list. A duplicate service
   * keeps its first position, and its value is overwritten.
   */
  private final Map<DbService, Collection<Validation>> serviceValidationsMap = Maps.newLinkedHashMap();
  private final ServiceHandlerRegistry serviceHandlerRegistry;
  /**
   * Each entry means: service type, role type, and the parameter template name the wizard lets the
   * user change.
   */
  private static final List<ExpressWizardPredicate> expressWizardPredicates = Arrays.asList(
      new ExpressWizardPredicate("HDFS", "NAMENODE", "dfs_name_dir_list"),
      new ExpressWizardPredicate("HDFS", "SECONDARYNAMENODE", "fs_checkpoint_dir_list"),
      new ExpressWizardPredicate("HDFS", "DATANODE", "dfs_data_dir_list"),
      new ExpressWizardPredicate("MAPREDUCE", "JOBTRACKER", "jobtracker_mapred_local_dir_list"),
      new ExpressWizardPredicate("MAPREDUCE", "TASKTRACKER", "tasktracker_mapred_local_dir_list")
      );

  public ExpressWizardConfigModel(List<DbService> services, ServiceHandlerRegistry serviceHandlerRegistry) {
    // The registry must be assigned before the loop, because getFilteredValidations looks up
    // handlers in it.
    this.serviceHandlerRegistry = serviceHandlerRegistry;
    for (DbService service : services) {
      serviceValidationsMap.put(service, getFilteredValidations(service));
    }
  }

  public Map<DbService, Collection<Validation>> getServiceValidationsMap() {
    return serviceValidationsMap;
  }

  /**
   * Returns true as soon as any kept validation is in a state other than CHECK. An empty map, or
   * one with only empty collections, returns false.
   */
  public boolean hasWarningOrErrors() {
    for (Collection<Validation> validations : serviceValidationsMap.values()) {
      for (Validation validation : validations) {
        if (validation.getState() != Validation.ValidationState.CHECK) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns the filtered, relevant validations for a given service, and any of its roles.
   */
  private Collection<Validation> getFilteredValidations(DbService service) {
    Collection<Validation> ret = Lists.newArrayList();
    ServiceHandler serviceHandler = serviceHandlerRegistry.get(service.getServiceType());
    // Service-level results come first, followed by each role handler's results in the order the
    // handler returns them.
    ret.addAll(getFilteredValidations(serviceHandler.validateModel(serviceHandlerRegistry, service)));
    for (RoleHandler roleHandler : serviceHandler.getRoleHandlers()) {
      ret.addAll(getFilteredValidations(roleHandler.validateModel(serviceHandlerRegistry, service)));
    }
    return ret;
  }

  /**
   * Filters out validations using the predicates.
   */
  private Collection<Validation> getFilteredValidations(ValidationCollection validations) {
    Collection<Validation> ret = Lists.newLinkedList();
    // Only parameter validations are considered, and other kinds in the collection are dropped.
    for (Validation validation : validations.getParamValidations()) {
      for (ExpressWizardPredicate predicate : expressWizardPredicates) {
        // Example: a context with service type HDFS, role type DATANODE and template
        // dfs_data_dir_list matches the third entry and is kept. The same template with role
        // NAMENODE matches no entry and is dropped.
        if (predicate.apply(validation.getContext())) {
          ret.add(validation);
          //break out of loop once the first predicate has matched
          break;
        }
      }
    }
    return ret;
  }

  private static class ExpressWizardPredicate {
    private final String serviceType;
    private final String roleType;
    private final String templateName;

    private ExpressWizardPredicate(String serviceType, String roleType, String templateName) {
      this.serviceType = serviceType;
      this.roleType = roleType;
      this.templateName = templateName;
    }

    private boolean apply(ValidationContext context) {
      // equals is called on the predicate's constant, so a null service type, template name or
      // role type in the context gives no match rather than an exception.
      boolean matchingServiceType = serviceType.equals(context.getService().getServiceType());
      boolean matchingTemplateName = templateName.equals(context.getParamSpec().getTemplateName());
      boolean matchingRoleType = roleType.equals(context.getRoleType());

      // All three fields must match; matching the service type alone is not enough.
      return matchingServiceType && matchingTemplateName && matchingRoleType;
    }
  }
}
