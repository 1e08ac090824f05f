/*
 * Registers monitoring metadata with the global registries of SubjectType, TimeSeriesEntityType
 * and TimeSeriesAttribute, using service descriptors keyed by service and monitoring-definition
 * descriptors looked up under the same keys. initialize runs in a fixed order: first the CSD time
 * series attributes, then a service subject type and entity type per service with a subject type
 * and entity type per role, and last the CSD metric entity types. Anything already registered is
 * not rebuilt; its fields are checked against the descriptor and any mismatch fails with
 * IllegalStateException. removeNonBuiltInTypes clears every non-built-in entry from those
 * registries.
 */
package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.Constants;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesAttribute;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.kaiser.RoleTypeMonitorParams;
import com.wellerix.cmon.kaiser.SingletonRoleMonitorParams;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.csd.ProvidesConnectorHelper;
import com.wellerix.csd.descriptors.MetricEntityAttributeDescriptor;
import com.wellerix.csd.descriptors.MetricEntityTypeDescriptor;
import com.wellerix.csd.descriptors.RoleDescriptor;
import com.wellerix.csd.descriptors.RoleMonitoringDefinitionsDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.ServiceMonitoringDefinitionsDescriptor;
import com.wellerix.csd.descriptors.health.HealthAggregationDescriptor;
import com.wellerix.csd.descriptors.health.HealthAggregationDescriptor.NonSingletonAggregationDescriptor;
import com.wellerix.csd.descriptors.health.HealthAggregationDescriptor.SingletonAggregationDescriptor;
import com.wellerix.csd.validation.monitoring.MonitoringConventions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Support for defining monitoring types using CSDs.
 */
public class CsdBasedMonitoringTypeInitializer {

  /**
   * Attributes are registered before any role is processed, because makeAttributeSet resolves role
   * attribute names through TimeSeriesAttribute.fromString and fails with NullPointerException on
   * a name that is not yet registered.
   */
  public void initialize(Map<String, ServiceDescriptor> descriptors,
                         Map<String, ServiceMonitoringDefinitionsDescriptor> monitoringDescriptors) {
    Preconditions.checkNotNull(descriptors);
    Preconditions.checkNotNull(monitoringDescriptors);

    // Create time series attributes.
    for (ServiceMonitoringDefinitionsDescriptor service : monitoringDescriptors.values()) {
      createTimeSeriesAttributes(service.getMetricEntityAttributeDefinitions(),
          service.getName());
    }

    // Create SubjectTypes and Service TimeSeriesEntityTypes.
    for (Map.Entry<String, ServiceDescriptor> entry : descriptors.entrySet()) {
      // monitoringDescriptor is null when the monitoring map has no entry under this service's
      // key; the helpers below accept that and fall back to conventional names and
      // NO_ADDITIONAL_ATTRIBUTES.
      ServiceDescriptor serviceDescriptor = entry.getValue();
      ServiceMonitoringDefinitionsDescriptor monitoringDescriptor =
          monitoringDescriptors.get(entry.getKey());

      String serviceType = serviceDescriptor.getName();
      boolean mgmtUsingClientConfigs = ProvidesConnectorHelper.getProvidesDfs(serviceDescriptor) != null;
      boolean providesDfs = ProvidesConnectorHelper.getProvidesDfs(serviceDescriptor) != null;
      // A name given in the monitoring descriptor wins; with no descriptor, or one that returns
      // null, the MonitoringConventions name for the service type is used.
      String nameForCrossEntityAggregates =
          null == monitoringDescriptor ? null :
              monitoringDescriptor.getNameForCrossEntityAggregateMetrics();
      if (null == nameForCrossEntityAggregates) {
        nameForCrossEntityAggregates = MonitoringConventions
            .getNameForServiceCrossEntityAggregateMetrics(serviceType);
      }

      // Both lookups are keyed by the service type, so a second initialize call with the same
      // service finds the types registered by the first call.
      SubjectType existingSubjectType = SubjectType.fromServiceType(serviceType);
      TimeSeriesEntityType existingEntityType = TimeSeriesEntityType.fromServiceType(serviceType);
      // A service already registered must agree on health test prefix, associated service type,
      // both connector flags and aggregate metric name; otherwise checkState throws
      // IllegalStateException carrying the conflict message.
      if (existingSubjectType != null) {
        // A registered subject type without a matching entity type fails here with
        // NullPointerException, before any field comparison.
        Preconditions.checkNotNull(existingEntityType);
        final String message = "Conflicting definitions for service " + serviceType;
        Preconditions.checkState(Objects.equal(
            existingSubjectType.getHealthTestPrefix(), serviceType), message);
        Preconditions.checkState(Objects.equal(
            existingSubjectType.getAssociatedServiceType(), serviceType), message);
        Preconditions.checkState(Objects.equal(
            existingSubjectType.isMgmtUsingClientConfigs(), mgmtUsingClientConfigs), message);
        Preconditions.checkState(Objects.equal(
            existingSubjectType.providesDfs(), providesDfs), message);
        Preconditions.checkState(Objects.equal(
            existingEntityType.getNameForAggregateMetrics(),
            nameForCrossEntityAggregates), message);
      }

      TimeSeriesEntityType serviceEntityType;
      // Reusing the registered entity type means roles of a re-initialized service are attached to
      // the same service entity type instead of a new one.
      if (existingSubjectType != null) {
        serviceEntityType = existingEntityType;
      } else {
        SubjectType.Builder serviceSubjectTypeBuilder = new SubjectType.Builder()
            .setType(SubjectType.Type.SERVICE)
            .setApplicableVersions(Constants.SUPPORTED_RELEASE_RANGE)
            .setHealthTestPrefix(serviceType)
            .setAssociatedServiceType(serviceType)
            .setMgmtUsingClientConfigs(mgmtUsingClientConfigs)
            .setProvidesDfs(providesDfs)
            .setBuiltIn(false);
        // Monitored and tracked role sets must be set on the builder before buildAndRegister,
        // since the built subject type is what gets registered.
        addServiceSubjectTypeAttributes(serviceDescriptor, serviceSubjectTypeBuilder);
        SubjectType serviceSubjectType = serviceSubjectTypeBuilder.buildAndRegister();
        // The service entity type is built from the freshly registered subject type, so the
        // subject type is always registered first.
        serviceEntityType = MonitoringTypes.serviceTimeSeriesEntityTypeBuilder(serviceSubjectType,
            nameForCrossEntityAggregates, serviceDescriptor.getName())
            .setCsdServiceName(serviceDescriptor.getName())
            .buildAndRegister();
      }

      // Create SubjectTypes and Role TimeSeriesEntityTypes.
      if (serviceDescriptor.getRoles() != null) {
        for (RoleDescriptor roleDescriptor : serviceDescriptor.getRoles()) {
          String roleType = roleDescriptor.getName();
          // For ACCUMULO and SPARK the prefix is the bare role type; other services use
          // SubjectType.toRoleHealthTestPrefix.
          String healthTestPrefix = constructHealthTestPrefix(serviceType, roleType);
          String aggregateMetricName =
              getNameForRoleCrossEntityAggregates(serviceDescriptor, monitoringDescriptor,
                  roleDescriptor);
          // Only the service and role pair KMS and KMS gets the fixed aggregate name
          // "kms_servers", overriding whatever the descriptor or convention produced.
          if (serviceType.equals("KMS") &&
              roleType.equals("KMS")) {
            aggregateMetricName = "kms_servers";
          }
          // With no logging section the log directory name is null; with logging but no config
          // name it defaults to "log_dir".
          String logDirectoryName =
              null == roleDescriptor.getLogging() ? null : Objects.firstNonNull(
                  roleDescriptor.getLogging().getConfigName(), "log_dir");

          // Each of these helpers looks up the role's monitoring descriptor again by scanning the
          // monitoring roles by name.
          Set<TimeSeriesAttribute> additionalImmutableAttributes =
              getAdditionalImmutableAttributes(serviceDescriptor, monitoringDescriptor,
                  roleDescriptor);
          Set<TimeSeriesAttribute> additionalMutableAttributes =
              getAdditionalMutableAttributes(serviceDescriptor, monitoringDescriptor,
                  roleDescriptor);

          // Role lookups are keyed by the service and role type pair, so equal role names under
          // different services do not collide.
          existingSubjectType = SubjectType.fromRoleType(serviceType, roleType);
          existingEntityType = TimeSeriesEntityType.fromRoleType(serviceType, roleType);
          if (existingSubjectType != null) {
            Preconditions.checkNotNull(existingEntityType);
            final String message = "Conflicting definitions for role " +
                serviceType + "-" + roleType;
            Preconditions.checkState(Objects.equal(
                existingSubjectType.getHealthTestPrefix(), healthTestPrefix), message);
            Preconditions.checkState(Objects.equal(
                existingSubjectType.getAssociatedServiceType(), serviceType), message);
            Preconditions.checkState(Objects.equal(
                existingSubjectType.getAssociatedRoleType(), roleType), message);
            Preconditions.checkState(Objects.equal(
                existingSubjectType.getLogDirectoryName(), logDirectoryName), message);
            Preconditions.checkState(Objects.equal(
                existingEntityType.getNameForAggregateMetrics(),
                aggregateMetricName), message);
            // For a registered role only containment is checked: the registered type may carry
            // more attributes than the descriptor lists, but every listed one must be present.
            for (TimeSeriesAttribute attribute: additionalImmutableAttributes) {
              Preconditions.checkState(existingEntityType.getImmutableAttributes().contains(attribute),
                  message + ": " + attribute.toString() + " is missing.");
            }
            for (TimeSeriesAttribute attribute: additionalMutableAttributes) {
              Preconditions.checkState(existingEntityType.getMutableAttributes().contains(attribute),
                  message + ": " + attribute.toString() + " is missing.");
            }
          } else {
            // Register with MonitoringTypes as a side-effect.
            SubjectType roleSubjectType = new SubjectType.Builder()
                .setType(SubjectType.Type.ROLE)
                .setApplicableVersions(Constants.SUPPORTED_RELEASE_RANGE)
                .setHealthTestPrefix(healthTestPrefix)
                .setAssociatedServiceType(serviceType)
                .setAssociatedRoleType(roleType)
                .setLogDirectoryName(logDirectoryName)
                .setBuiltIn(false)
                .buildAndRegister();
            // The role entity type is linked to serviceEntityType, which is either the one just
            // built or the registered one reused above.
            MonitoringTypes.roleTimeSeriesEntityTypeBuilder(roleSubjectType, serviceEntityType,
                aggregateMetricName, additionalImmutableAttributes,
                additionalMutableAttributes, serviceDescriptor.getName())
                .setCsdServiceName(serviceDescriptor.getName())
                .buildAndRegister();
          }
        }
      }
    }

    // Create time series entity types.
    for (ServiceMonitoringDefinitionsDescriptor service : monitoringDescriptors.values()) {
      // Metric entity types are created last, after all service and role types of every service
      // are registered.
      createTimeSeriesEntityTypes(service.getMetricEntityTypeDefinitions(), service.getName());
    }
  }

  // Find the RoleMonitoringDefinitionsDescriptor for this RoleDescriptor (if it exists).
  private RoleMonitoringDefinitionsDescriptor getRoleMonitoringDescriptor(
      ServiceDescriptor serviceDescriptor,
      @Nullable
      ServiceMonitoringDefinitionsDescriptor monitoringDescriptor,
      RoleDescriptor roleDescriptor) {
    // The service descriptor is only null-checked here; matching uses the role name alone.
    Preconditions.checkNotNull(serviceDescriptor);
    Preconditions.checkNotNull(roleDescriptor);
    // A null monitoring descriptor or a null role list both mean the role has no monitoring
    // definitions.
    if (null == monitoringDescriptor || null == monitoringDescriptor.getRoles()) {
      return null;
    }

    // The first monitoring role whose name equals the role descriptor's name is returned; later
    // entries with the same name are never reached.
    for (RoleMonitoringDefinitionsDescriptor monitoringRoleDescriptor : monitoringDescriptor
        .getRoles()) {
      if (monitoringRoleDescriptor.getName().equals(roleDescriptor.getName())) {
        return monitoringRoleDescriptor;
      }
    }
    return null;
  }

  private String getNameForRoleCrossEntityAggregates(
      ServiceDescriptor serviceDescriptor,
      @Nullable ServiceMonitoringDefinitionsDescriptor monitoringDescriptor,
      RoleDescriptor roleDescriptor) {
    Preconditions.checkNotNull(serviceDescriptor);
    Preconditions.checkNotNull(roleDescriptor);
    RoleMonitoringDefinitionsDescriptor monitoringRoleDescriptor =
        getRoleMonitoringDescriptor(serviceDescriptor, monitoringDescriptor, roleDescriptor);
    // A matching monitoring role that leaves the aggregate name null still falls back to the
    // conventional name built from service and role names.
    if (null != monitoringRoleDescriptor &&
        null != monitoringRoleDescriptor.getNameForCrossEntityAggregateMetrics()) {
      return monitoringRoleDescriptor.getNameForCrossEntityAggregateMetrics();
    } else {
      return MonitoringConventions.getNameForRoleCrossEntityAggregateMetrics(
          serviceDescriptor.getName(), roleDescriptor.getName());
    }
  }

  private Set<TimeSeriesAttribute> makeAttributeSet(List<String> attributeNames) {
    Preconditions.checkNotNull(attributeNames);
    // Using a hash set means duplicate names in the list collapse into one attribute.
    Set<TimeSeriesAttribute> attributes = Sets.newHashSet();
    for (final String attributeName: attributeNames) {
      TimeSeriesAttribute attribute = TimeSeriesAttribute.fromString(attributeName);
      // An unknown name fails here with NullPointerException, naming the missing attribute in the
      // message.
      Preconditions.checkNotNull(attribute, "No attribute found called " + attributeName);
      attributes.add(attribute);
    }
    return attributes;
  }

  private Set<TimeSeriesAttribute> getAdditionalImmutableAttributes(
      ServiceDescriptor serviceDescriptor,
      @Nullable ServiceMonitoringDefinitionsDescriptor monitoringDescriptor,
      RoleDescriptor roleDescriptor) {
    Preconditions.checkNotNull(serviceDescriptor);
    Preconditions.checkNotNull(roleDescriptor);
    RoleMonitoringDefinitionsDescriptor monitoringRoleDescriptor =
        getRoleMonitoringDescriptor(serviceDescriptor, monitoringDescriptor, roleDescriptor);
    // A monitoring role whose immutable attribute name list is null gives the same result as
    // having no monitoring role.
    if (null != monitoringRoleDescriptor &&
        null != monitoringRoleDescriptor.getAdditionalImmutableAttributeNames()) {
      return makeAttributeSet(monitoringRoleDescriptor.getAdditionalImmutableAttributeNames());
    } else {
      // The shared NO_ADDITIONAL_ATTRIBUTES constant is returned, so callers get the same set
      // object for every role without extras.
      return MonitoringTypes.NO_ADDITIONAL_ATTRIBUTES;
    }
  }

  private Set<TimeSeriesAttribute> getAdditionalMutableAttributes(
      ServiceDescriptor serviceDescriptor,
      @Nullable ServiceMonitoringDefinitionsDescriptor monitoringDescriptor,
      RoleDescriptor roleDescriptor) {
    Preconditions.checkNotNull(serviceDescriptor);
    Preconditions.checkNotNull(roleDescriptor);
    RoleMonitoringDefinitionsDescriptor monitoringRoleDescriptor =
        getRoleMonitoringDescriptor(serviceDescriptor, monitoringDescriptor, roleDescriptor);
    // A monitoring role whose mutable attribute name list is null falls back exactly like the
    // immutable case.
    if (null != monitoringRoleDescriptor &&
        null != monitoringRoleDescriptor.getAdditionalMutableAttributeNames()) {
      return makeAttributeSet(monitoringRoleDescriptor.getAdditionalMutableAttributeNames());
    } else {
      return MonitoringTypes.NO_ADDITIONAL_ATTRIBUTES;
    }
  }

  private void createTimeSeriesAttributes(
      @Nullable Collection<MetricEntityAttributeDescriptor> descriptors,
      String csdServiceName) {
    Preconditions.checkNotNull(csdServiceName);
    // A service with no attribute definitions contributes nothing and is not an error.
    if (descriptors == null) {
      return;
    }
    for (MetricEntityAttributeDescriptor descriptor: descriptors) {
      // An attribute already registered under this name, whether built-in or from an earlier CSD,
      // is only checked: its name and value case sensitivity must match the descriptor.
      TimeSeriesAttribute existing = TimeSeriesAttribute.fromString(descriptor.getName());
      if (existing != null) {
        final String message = "Conflicting definitions for attribute " + descriptor.getName();
        Preconditions.checkState(Objects.equal(
            existing.toString(), descriptor.getName()), message);
        Preconditions.checkState(Objects.equal(existing.isValueCaseSensitive(), descriptor.isValueCaseSensitive()),
            message);
      } else {
        // No need to keep a reference to the returned object -- the TimeSeriesAttribute is registered
        // as a side-effect.
        new TimeSeriesAttribute.Builder()
            .setAttributeName(descriptor.getName())
            .setValueCaseSensitive(descriptor.isValueCaseSensitive())
            .setCsdServiceName(csdServiceName)
            .buildAndRegister();
      }
    }
  }

  /**
   * Each CSD metric entity type is either registered fresh or, if one with the same name exists,
   * compared field by field with the descriptor.
   */
  private void createTimeSeriesEntityTypes(@Nullable Collection<MetricEntityTypeDescriptor> descriptors,
                                           String csdServiceName) {
    Preconditions.checkNotNull(csdServiceName);
    if (descriptors == null) {
      return;
    }
    for (MetricEntityTypeDescriptor descriptor: descriptors) {
      // A null descriptor value is replaced by the conventional name before
      // setNameForAggregateMetrics.
      String nameForCrossEntityAggregates = descriptor.getNameForCrossEntityAggregateMetrics();
      if (null == nameForCrossEntityAggregates) {
        nameForCrossEntityAggregates = MonitoringConventions
            .getNameForEntityTypeCrossEntityAggregateMetrics(descriptor, csdServiceName);
      }
      // The name is both the lookup key and, through setNameAndCategory, the category of a new
      // type, which is why the category is compared to the name below.
      TimeSeriesEntityType existing = TimeSeriesEntityType.fromString(descriptor.getName());
      if (existing != null) {
        // An existing CMSERVER type is left as it is.
        if (descriptor.getName().equals(MonitoringTypes.CMSERVER_ENTITY_TYPE.toString())) {
          continue;
        }
        final String message = "Conflicting definitions for type " + descriptor.getName();
        Preconditions.checkState(Objects.equal(existing.toString(), descriptor.getName()), message);
        Preconditions
            .checkState(Objects.equal(existing.getCategory(), descriptor.getName()), message);
        // Without a name of its own, the descriptor matches a type it registered before (the
        // conventional name) as well as a type that has none.
        Preconditions.checkState(Objects.equal(
            existing.getNameForAggregateMetrics(),
            descriptor.getNameForCrossEntityAggregateMetrics())
            || Objects.equal(existing.getNameForAggregateMetrics(), nameForCrossEntityAggregates),
            message);
        // Unlike the role check, these comparisons require exact equality with the converted
        // descriptor sets, so an extra or missing attribute or parent is a conflict.
        Preconditions
            .checkState(Objects.equal(
                existing.getOwnImmutableAttributes(),
                TimeSeriesEntityType.Builder.convertAttributeNamesSet(
                    descriptor.getImmutableAttributeNames())), message);
        Preconditions.checkState(Objects.equal(
            existing.getMutableAttributes(),
            TimeSeriesEntityType.Builder
                .convertAttributeNamesSet(descriptor.getMutableAttributeNames())), message);
        // Name formats and parent names are converted with the same Builder helpers the
        // registration path uses, so a type registered by this method compares equal to its own
        // descriptor.
        Preconditions.checkState(Objects.equal(
            existing.getNameFormat(),
            TimeSeriesEntityType.Builder.convertNameFormat(descriptor.getEntityNameFormat())),
            message);
        Preconditions.checkState(Objects.equal(
            existing.getParents(),
            TimeSeriesEntityType.Builder.convertTypeNamesSet(descriptor
                .getParentMetricEntityTypeNames())), message);
        // Label format is compared as given, without conversion, matching how
        // setEntityDisplayNameFormat receives it.
        Preconditions.checkState(Objects.equal(
            existing.getEntityDisplayNameFormat(),
            descriptor.getEntityLabelFormat()), message);
      } else {
        // No need to keep a reference to the returned object -- the TimeSeriesEntityType is registered
        // as a side-effect.
        new TimeSeriesEntityType.Builder()
            .setNameAndCategory(descriptor.getName())
            .setNameForAggregateMetrics(nameForCrossEntityAggregates)
            .setImmutableAttributesByName(descriptor.getImmutableAttributeNames())
            .setMutableAttributesByName(descriptor.getMutableAttributeNames())
            .setNameFormatByName(descriptor.getEntityNameFormat())
            .setParentsByName(descriptor.getParentMetricEntityTypeNames())
            .setEntityDisplayNameFormat(descriptor.getEntityLabelFormat())
            .setLongLived(true)
            .setCsdServiceName(csdServiceName)
            .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.VERY_LARGE)
            .buildAndRegister();
      }
    }
  }

  /**
   * Each registry is copied into a new set first so that removing entries does not change the
   * collection being iterated.
   */
  public static void removeNonBuiltInTypes() {
    Set<SubjectType> subjectTypes = Sets.newHashSet(SubjectType.getAllTypes());
    for (SubjectType subjectType : subjectTypes) {
      // Only entries flagged built-in survive; everything registered here is created with
      // setBuiltIn(false) or registered through CSD builders.
      if (!subjectType.isBuiltIn()) {
        SubjectType.remove(subjectType.toString());
      }
    }

    Set<TimeSeriesEntityType> entityTypes = Sets.newHashSet(TimeSeriesEntityType.getAllTypes());
    for (TimeSeriesEntityType entityType: entityTypes) {
      if (!entityType.isBuiltIn()) {
        TimeSeriesEntityType.remove(entityType.toString());
      }
    }

    // Attributes are removed last, after the subject and entity types that may refer to them.
    Set<TimeSeriesAttribute> attributes = Sets.newHashSet(TimeSeriesAttribute.getAllAttributes());
    for (TimeSeriesAttribute attribute: attributes) {
      if (!attribute.isBuiltIn()) {
        TimeSeriesAttribute.remove(attribute.toString());
      }
    }
  }

  /**
   * Example: service "SPARK" and role "MASTER" gives "MASTER"; any other service type goes through
   * SubjectType.toRoleHealthTestPrefix.
   */
  @VisibleForTesting
  public static String constructHealthTestPrefix(String serviceType, String roleType) {
    // Spark and Accumulo health tests are prefixed just by the role type.
    String healthTestPrefix;
    if (serviceType.equals("ACCUMULO") ||
        serviceType.equals("SPARK")) {
      healthTestPrefix = roleType;
    } else {
      healthTestPrefix = SubjectType.toRoleHealthTestPrefix(serviceType, roleType);
    }
    return healthTestPrefix;
  }

  /**
   * For each role monitored on this service, determine if it is monitored as a
   * singleton or not.
   */
  private void addServiceSubjectTypeAttributes(
      ServiceDescriptor serviceDescriptor,
      SubjectType.Builder builder) {
    // Service descriptor must be non-null; a null role list leaves all three sets empty.
    Preconditions.checkNotNull(serviceDescriptor);

    // We need separate builders for RoleTypeMonitorParams and SingletonRoleMonitorParams.
    ImmutableSet.Builder<RoleTypeMonitorParams> roleTypeMonitorParamsBuilder =
        ImmutableSet.builder();
    ImmutableSet.Builder<SingletonRoleMonitorParams> singletonRoleMonitorParamsBuilder =
        ImmutableSet.builder();
    ImmutableSet.Builder<String> trackedRoleTypeSetBuilder = ImmutableSet.builder();

    if (serviceDescriptor.getRoles() != null) {
      for (RoleDescriptor roleDescriptor : serviceDescriptor.getRoles()) {
        String roleType = roleDescriptor.getName();
        String healthTestPrefix = constructHealthTestPrefix(serviceDescriptor.getName(), roleType);
        HealthAggregationDescriptor healthAggregation = roleDescriptor.getHealthAggregation();
        // A role without health aggregation appears in none of the three sets and so is not
        // monitored for the service.
        if (healthAggregation == null) {
          // No health aggregation for this role, so it is not monitored here.
          continue;
        }

        // Singleton roles go into both the singleton monitor set and the tracked role type set;
        // non-singleton roles go only into the monitored role type set.
        if (healthAggregation instanceof SingletonAggregationDescriptor) {
          // The enabling config name is the prefix plus "_health_enabled"; a prefix "P" gives
          // "P_health_enabled".
          SingletonRoleMonitorParams singletonRoleMonitorParams =
              new SingletonRoleMonitorParams(
                  roleType,
                  healthTestPrefix + "_health_enabled",
                  null,
                  true,
                  Constants.SUPPORTED_RELEASE_RANGE);
          singletonRoleMonitorParamsBuilder.add(singletonRoleMonitorParams);
          trackedRoleTypeSetBuilder.add(roleType);
        } else if (healthAggregation instanceof NonSingletonAggregationDescriptor) {
          // Both percentages come straight from the descriptor and are passed through without
          // range checks here.
          double percentGreenForGreen = ((NonSingletonAggregationDescriptor)healthAggregation)
              .getPercentGreenForGreen();
          double percentYellowGreenForYellow = ((NonSingletonAggregationDescriptor)healthAggregation)
              .getPercentYellowGreenForYellow();
          // The names are derived from the prefix: a prefix "P" gives the threshold config
          // "P_healthy_thresholds" and the health test "P_HEALTHY".
          RoleTypeMonitorParams roleTypeMonitorParams =
              new RoleTypeMonitorParams(
                  roleType,
                  healthTestPrefix + "_healthy_thresholds",
                  healthTestPrefix + "_HEALTHY",
                  percentGreenForGreen,
                  percentYellowGreenForYellow,
              Constants.SUPPORTED_RELEASE_RANGE);
          roleTypeMonitorParamsBuilder.add(roleTypeMonitorParams);
        } else {
          // Any other aggregation subclass stops the whole service with IllegalArgumentException,
          // before anything for it is registered.
          throw new IllegalArgumentException(String.format("Unsupported health aggregation type: %s",
              healthAggregation.toString()));
        }
      }
    }
    // All three sets are always set, empty when no role qualifies, so the builder never keeps
    // earlier values.
    builder.setMonitoredSingletonRoles(singletonRoleMonitorParamsBuilder.build());
    builder.setTrackedRoleTypes(trackedRoleTypeSetBuilder.build());
    builder.setMonitoredRoleTypes(roleTypeMonitorParamsBuilder.build());
  }
}
