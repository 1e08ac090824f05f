package com.wellerix.cmf.service;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Reports an error when another service of the same type in the same cluster, or a role of the
 * given role type within it, has an equal value for the parameter. A null roleType means
 * service-level checking; a non-null one means role-level checking.
 */
public class UniqueConfigValidator<T> extends AbstractValidator {
  private final String serviceType;
  private final ParamSpec<T> ps;
  public String roleType;

  public UniqueConfigValidator(ParamSpec<T> ps, String serviceType, String roleType) {
    // The validator name is derived from the service type and template name, e.g.
    // "solr.some_param_validator".
    super(false, serviceType.toLowerCase() + "." + ps.getTemplateName()
        + "_validator");
    this.serviceType = serviceType;
    this.roleType = roleType;
    this.ps = ps;
  }

  public UniqueConfigValidator(ParamSpec<T> ps, String serviceType) {
    this(ps, serviceType, null);
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    List<Validation> validations = Lists.newArrayList();
    DbService currentService;
    ConfigValueProvider currentConfigValueProvider;
    DbRole currentRole = null;

    // Exactly one of the SERVICE or ROLE branches runs, chosen by this flag; any other scope level
    // yields no result.
    boolean roleValidation = roleType != null;
    // Get the current service/role that is being validated, and check for
    // service type & role type mismatches
    if (context.getLevel() == Enums.ConfigScope.SERVICE) {
      // Skip validation if this is a role-specific validator
      if (roleValidation) {
        return Collections.emptyList();
      }

      if (!context.getService().getServiceType().equals(serviceType)) {
        return Collections.emptyList();
      }

      currentService = context.getService();
      currentConfigValueProvider = currentService;

    } else if (context.getLevel() == Enums.ConfigScope.ROLE) {
      // Skip validation if this is a service-specific validator
      if (!roleValidation) {
        return Collections.emptyList();
      }

      if (!context.getRole().getRoleType().equals(roleType)) {
        return Collections.emptyList();
      }

      currentRole = context.getRole();
      currentService = currentRole.getService();
      currentConfigValueProvider = currentRole;
    } else {
      return Collections.emptyList();
    }

    // Find all the other services in the cluster which have the same type as
    // the service being validated
    List<DbService> otherServicesOfSameServiceType = CmfEntityManager.currentCmfEntityManager().
        findServicesInClusterByType(currentService.getCluster(), currentService.getServiceType())
        .stream()
        .filter(service -> !service.equals(currentService))
        .collect(Collectors.toList());

    // A hash set, so the iteration order here, and therefore the order of entries in the map, is
    // not fixed. Sorting later gives the message a stable order.
    Set<ConfigValueProvider> configValueProviders =  Sets.newHashSet();
    for (DbService otherService : otherServicesOfSameServiceType) {
      if (roleValidation) {
        // Find all the other roles of the same role type
        Set<DbRole> otherRolesOfSameRoleType = otherService.getRolesWithType(roleType);
        for (DbRole otherRole : otherRolesOfSameRoleType) {
          configValueProviders.add(otherRole);
        }
      } else {
        configValueProviders.add(otherService);
      }
    }

    // Found some other roles/services with same param
    Set<String> duplicateProviderTexts = Sets.newHashSet();

    // This is done in terms of the param spec so that we can get it in terms
    // of the Java object, which is easier to compare. This refers to either a
    // service or role depending on what we're validating
    String currentProviderName =
        roleValidation ? currentRole.getDisplayName() : currentService.getDisplayName();
    T currentConfigValue;
    try {
      // Key: service name, Value: set of provider names
      Map<String, Set<String>> serviceNameToProviderNameMap = new HashMap<>();
      // Every provider is extracted through the same spec, so values compare as typed objects
      // rather than raw strings.
      currentConfigValue = ps.extract(currentConfigValueProvider);

      // Check all the other roles or services which have the same role/service type
      for (ConfigValueProvider configValueProvider : configValueProviders) {
        T configValue = ps.extract(configValueProvider);
        // Called on the other provider's value, so a null extracted value there throws a
        // NullPointerException.
        if (configValue.equals(currentConfigValue)) {
          String serviceDisplayName;
          String displayName;
          if (roleValidation) {
            // Key component is the service
            serviceDisplayName = ((DbRole) configValueProvider).getService().getDisplayName();

            // Value component is the role name
            displayName = ((DbRole) configValueProvider).getDisplayName();
          } else {
            serviceDisplayName = ((DbService) configValueProvider).getDisplayName();
            displayName = serviceDisplayName;
          }

          // Groups matching providers by owning service, so one service with several matching
          // roles appears as a single "roles from service" entry.
          Set<String> providerNames = serviceNameToProviderNameMap.get(serviceDisplayName);
          if (providerNames == null) {
            providerNames = new HashSet<>();
            serviceNameToProviderNameMap.put(serviceDisplayName, providerNames);
          }
          providerNames.add(displayName);

        }
      }

      // If any roles or services had the same param, assemble a list
      // containing all the duplicate provider names
      for (Map.Entry<String, Set<String>> serviceNameToProviderNamesMap
          : serviceNameToProviderNameMap.entrySet()) {
        List<String> duplicateProviderNames
            = new ArrayList<>(serviceNameToProviderNamesMap.getValue());
        Collections.sort(duplicateProviderNames);
        // At service level, the entry is just the service name. At role level, it is the sorted
        // role names joined with ", " plus the service name.
        duplicateProviderTexts.add(
            roleValidation ? I18n.t("message.service.duplicateEntries.from",
                StringUtils.join(duplicateProviderNames, ", "), serviceNameToProviderNamesMap.getKey())
                : serviceNameToProviderNamesMap.getKey());
      }
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }

    if (!duplicateProviderTexts.isEmpty()) {
      // Add in the current provider and service
      duplicateProviderTexts.add(!roleValidation
          ? currentService.getDisplayName()
          : I18n.t("message.service.duplicateEntries.from",
              currentProviderName, currentService.getDisplayName()));

      List<String> listOfDuplicateProviderNames
          = new ArrayList<>(duplicateProviderTexts);
      Collections.sort(listOfDuplicateProviderNames);

      // The sorted list is split so the last entry is joined with an "and" phrase: [a, b, c]
      // becomes "a, b" and "c".
      String lastEntry
          = listOfDuplicateProviderNames.remove(
              listOfDuplicateProviderNames.size() - 1);
      String duplicateNamesText = I18n.t("message.service.duplicateEntries.and",
          StringUtils.join(listOfDuplicateProviderNames, ", "), lastEntry);

      // The error is attached to the service context even when a role is being validated.
      validations.add(Validation.error(ValidationContext.of(currentService),
          MessageWithArgs.of("message.service.uniqueParam.error",
              duplicateNamesText, currentConfigValue.toString(),
              ps.getDisplayName(), serviceType)));
    }

    // Reached only when no duplicate was found; a pass result is always returned, never an empty
    // list.
    if (validations.isEmpty()) {
      validations.add(Validation.check(
          context,
          MessageWithArgs.of("message.validator.uniqueConfig.check",
              ps.getDisplayName(),
              currentProviderName)));
    }
    return validations;
  }
}
