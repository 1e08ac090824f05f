/*
 * Checks the YARN resource type list and the NodeManager allocation list for duplicate names and
 * for allocations that name no defined type. validate builds a config evaluation context, reads
 * the resource types, and checks their names only at service scope. At role or role config group
 * scope it reads the allocations and checks them against the types. The two static checks are also
 * called by the evaluators in YarnResourcesEvaluators, which log the messages and emit no config
 * when any are returned.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.NMResourceAllocationListParamSpec;
import com.wellerix.cmf.service.config.ResourceTypeListParamSpec;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Validate YARN resources definition and allocation.
 */
public class YarnResourcesValidator extends AbstractValidator {

  /**
   * i18n keys of the validation messages.
   */
  enum I18nKeys implements I18nKey {

    /**
     * There are multiple entries with the same name.
     */
    MULTIPLE_ENTRIES("multipleEntries", 1),

    /**
     *  The allocations contains entry which doesn't map to a resource
     *  definition.
     */
    BAD_REFERENCE("badReference", 3);

    /** The key. */
    private final String key;

    /** number of parameters message key expects. */
    private final int argc;

    /**
     * argc is the number of message arguments: MULTIPLE_ENTRIES takes the list's display name, and
     * BAD_REFERENCE takes the allocation name plus both display names, matching the calls below.
     */
    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // The short key gets a shared prefix, so "badReference" becomes
      // "message.yarn_resources_validator.badReference".
      return "message.yarn_resources_validator." + key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  private final ServiceDataProvider sdp;

  private final ResourceTypeListParamSpec psResourceTypes;
  private final NMResourceAllocationListParamSpec psAllocations;

  public YarnResourcesValidator(ServiceDataProvider sdp,
                                ResourceTypeListParamSpec psResourceTypes,
                                NMResourceAllocationListParamSpec psAllocations) {
    super(true, "yarn_resources_validator");
    this.sdp = sdp;
    this.psResourceTypes = psResourceTypes;
    this.psAllocations = psAllocations;
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {

    final List<Validation> results = Lists.newArrayList();

    // The context resolves parameter values at the level the validation context is running at, so
    // the same param specs give service-level or role-level values.
    final ConfigEvaluationContext cec = ConfigEvaluationContext.of(sdp, context);

    final List<ResourceType> resourceTypes;
    try {
      resourceTypes = ConfigEvaluatorHelpers.getParamSpecValue(cec, psResourceTypes);
    } catch (ConfigGenException e) {
      // If the resource types cannot be read, no validation messages are produced at all, not even
      // an error about the read.
      return ImmutableList.of();
    }

    // A null or empty type list is skipped here because validateResourceTypes rejects null.
    if (context.getLevel() == Enums.ConfigScope.SERVICE &&
        resourceTypes != null && !resourceTypes.isEmpty()) {
      validateResourceTypes(resourceTypes, psResourceTypes)
          .stream()
          .map(m -> Validation.error(context, m))
          .collect(Collectors.toCollection(() -> results));
    }

    if (context.getLevel() == Enums.ConfigScope.ROLE_CONFIG_GROUP ||
        context.getLevel() == Enums.ConfigScope.ROLE) {

      final List<NMResourceAllocation> allocations;
      try {
        // Allocations are read only at role or role config group scope; a failed read again
        // returns no messages.
        allocations = ConfigEvaluatorHelpers.getParamSpecValue(cec, psAllocations);
      } catch (ConfigGenException e) {
        return ImmutableList.of();
      }

      if (results.isEmpty()) {  // assuming general config is okay
        if (allocations != null && !allocations.isEmpty()) {
          // resourceTypes can be null here; validateResourceAllocation treats that as an empty
          // list, so every allocation is then reported as a bad reference.
          validateResourceAllocation(resourceTypes, allocations, psResourceTypes, psAllocations)
              .stream()
              .map(m -> Validation.error(context, m))
              .collect(Collectors.toCollection(() -> results));
        }
      }
    }

    return results;
  }

  /**
   * Validates a set of configured resource types.
   *
   * @return List of errors detected, empty list if all OK
   */
  static List<MessageWithArgs> validateResourceTypes(List<ResourceType> resourceTypes,
                                             ResourceTypeListParamSpec psResourceTypes) {
    // A null list throws a NullPointerException, so callers must pass an empty list instead, as
    // getCombinedResourceTypes does.
    Preconditions.checkNotNull(resourceTypes);

    final List<MessageWithArgs> results = Lists.newArrayList();

    // names have to be unique
    Set<String> uniques = resourceTypes.stream().map(a -> a.name).collect(Collectors.toSet());
    // Comparing set size with list size finds duplicates without naming them: names [a, a, b] give
    // a set of 2 against 3 entries and exactly one MULTIPLE_ENTRIES message, however many
    // duplicates exist.
    if (uniques.size() < resourceTypes.size()) {
      results.add(MessageWithArgs.of(I18nKeys.MULTIPLE_ENTRIES,
          psResourceTypes.getDisplayName()));
    }

    return results;
  }

  /**
   * Validates a set of configured allocations against resource types.
   *
   * @return List of errors detected, empty list if all OK
   */
  static List<MessageWithArgs> validateResourceAllocation(
      List<ResourceType> resourceTypes,
      List<NMResourceAllocation> allocations,
      ResourceTypeListParamSpec psResourceTypes,
      NMResourceAllocationListParamSpec psAllocations) {

    if (resourceTypes == null) {
      resourceTypes = ImmutableList.of();
    }

    Preconditions.checkNotNull(allocations);

    final List<MessageWithArgs> results = Lists.newLinkedList();

    // names have to be unique
    Set<String> uniques = allocations.stream().map(
        allocation -> allocation.name).collect(Collectors.toSet());

    if (uniques.size() < allocations.size()) {
      results.add(MessageWithArgs.of(I18nKeys.MULTIPLE_ENTRIES,
          psAllocations.getDisplayName()));
    }

    // referenced resource types have to be defined
    final Map<String, ResourceType> typeByName =
        resourceTypes.stream().collect(
            Collectors.toMap((ResourceType r) -> r.name, (ResourceType r) -> r, (x, y) -> x));

    // The toMap merge function keeps the first type for a repeated name, so duplicate types do not
    // throw here; they are reported by validateResourceTypes instead.
    for (NMResourceAllocation a : allocations) {
      ResourceType rtype = typeByName.get(a.name);
      // Each unresolved allocation gets its own message, so two allocations named x with no type x
      // give one duplicate message and two bad references.
      if (rtype == null) {
        results.add(MessageWithArgs.of(I18nKeys.BAD_REFERENCE, a.name,
            psAllocations.getDisplayName(),
            psResourceTypes.getDisplayName()));
      }
    }

    return results;
  }
}
