package com.wellerix.server.web.cmf.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.cmf.ConfigWidgetManager;
import com.wellerix.server.web.cmf.config.ParamSpecProperty.Id;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;

/**
 * Values, errors and warnings necessary for rendering configuration for
 * services, roles, and other resources.
 *
 * This class follows the builder pattern (see {@link Builder}). The typical
 * workflow for building config is to instantiate a builder, specify the desired
 * filter strategy, populate the builder with properties via
 * {@link Builder#addProperties}, and then call {@link Builder#build} to get the
 * final result.
 *
 * @see CommonConfigOperation
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
public class GenericConfigResponse
{

  /**
   * Properties to render, already filtered and ordered by the builder's comparator; the builder
   * always passes an immutable copy.
   */
  @JsonProperty
  private final List<ParamSpecProperty> paramSpecProperties;

  /**
   * Configuration warnings not tied to a single parameter; empty when the builder suppressed
   * non-param validations.
   */
  @JsonProperty
  private final List<GroupableValidationMessage> nonParamWarnings;

  @JsonProperty
  private final List<GroupableValidationMessage> nonParamErrors;

  /**
   * Private so instances come only from Builder.build, which hands in immutable lists.
   */
  private GenericConfigResponse(List<ParamSpecProperty> paramSpecProperties,
      List<GroupableValidationMessage> nonParamWarnings,
      List<GroupableValidationMessage> nonParamErrors)
  {
    this.paramSpecProperties = paramSpecProperties;
    this.nonParamWarnings = nonParamWarnings;
    this.nonParamErrors = nonParamErrors;
  }

  @VisibleForTesting
  static final Comparator<ParamSpecProperty> DEFAULT_PROPERTY_COMPARATOR = new Comparator<ParamSpecProperty>() {
    @Override
    public int compare(ParamSpecProperty o1, ParamSpecProperty o2) {
      if (StringUtils.isEmpty(o1.getServiceType()) || StringUtils.isEmpty(o2.getServiceType())) {
        return ComparisonChain.start()
          .compare(o1.getScope(), o2.getScope())
          .compare(o1.getParamSpec().getDisplayGroup(), o2.getParamSpec().getDisplayGroup(),
            Ordering.<String>natural().nullsFirst())
          .result();
      } else {
        return ComparisonChain.start()
          .compare(o1.getServiceType(), o2.getServiceType())
          .compare(o1.getParamSpec().getDisplayGroup(), o2.getParamSpec().getDisplayGroup(),
            Ordering.<String>natural().nullsFirst())
          .result();
      }
    }
  };

  @VisibleForTesting
  static final Comparator<ParamSpecProperty> TEMPLATE_NAME_COMPARATOR = new Comparator<ParamSpecProperty>() {
    @Override
    public int compare(ParamSpecProperty o1, ParamSpecProperty o2) {
      return ComparisonChain.start()
        .compare(o1.getTemplateName(), o2.getTemplateName())
        .result();
    }
  };

  /**
   * A builder to construct a {@link GenericConfigResponse}.
   * <p/>
   * You can do most operations of this Builder in any order, with two
   * exceptions. 1) You must call {@link #addProperties} or
   * {@link #addPropertiesNoFilter} before {@link #build}. 2) Do not call any
   * mutating operations after calling {@link #build}. This can potentially
   * result in some unpredictable results, such as adding values that do not
   * obey the desired filtering strategy.
   * <p/>
   * The builder assumes the {@link ConfigFilterStrategy} set via
   * {@link #filterStrategy} will remain consistent when adding properties via
   * subsequent calls of {@link #addProperties}. If you need to change the
   * filter strategy between methods such as {@link #addProperties}, it is
   * better to use {@link #emptyClone} and {@link #mergePropertiesFrom} than
   * multiple calls to {@link #addProperties}.
   *
   * @see #emptyClone
   */
  public static final class Builder
  {
    /**
     * Keyed by the property's ParamSpec id and insertion-ordered, so later additions for the same
     * spec reuse one property and the unsorted output follows first-insertion order.
     */
    private final Map<Id, ParamSpecProperty> filteredProperties = Maps.newLinkedHashMap();
    private final List<GroupableValidationMessage> nonParamWarnings = Lists.newArrayList();
    private final List<GroupableValidationMessage> nonParamErrors = Lists.newArrayList();
    /**
     * The default filter lets every property through unless another strategy is set.
     */
    private ConfigFilterStrategy filterStrategy = CommonConfigOperation.ALL;
    private Comparator<ParamSpecProperty> sortingComparator =
        DEFAULT_PROPERTY_COMPARATOR;
    private boolean suppressNonParamValidations = false;
    private boolean multiServiceContext = false;

    private Builder() {
    }

    /**
     * Return a new builder which will not contain any properties, but will
     * contain the same {@link #filterStrategy}, etc. as the original builder.
     */
    public Builder emptyClone() {
      // Copies settings only; properties and validations start empty so the clone can be filled
      // and merged back.
      Builder emptyBuilder = new Builder();
      emptyBuilder.filterStrategy = this.filterStrategy;
      emptyBuilder.sortingComparator = this.sortingComparator;
      emptyBuilder.suppressNonParamValidations = this.suppressNonParamValidations;
      emptyBuilder.multiServiceContext = this.multiServiceContext;
      return emptyBuilder;
    }

    /**
     * Restrict properties to only return information relevant to a multi-service
     * context (e.g. for a service or host monitor page).
     * <p/>
     * Any operation involving more than one service is considered to be
     * multiService context, e.g. looking at dashboards for multiple services or
     * looking at a service-wide trigger which aggregates data across multiple
     * services.
     * <p/>
     * Operations that are single-service include looking at dashboards or
     * changing config within a single service.
     */
    public Builder multiServiceContext() {
      this.multiServiceContext = true;
      return this;
    }

    /**
     * Suppress the request to add non-param-specific validations (including
     * warnings and errors) to the built {@link GenericConfigResponse}.
     */
    public Builder suppressNonParamValidations() {
      this.suppressNonParamValidations = true;
      return this;
    }

    /**
     * Set the comparator to use when ordering the {@link ParamSpecProperty}
     * objects in the built {@link GenericConfigResponse}.
     */
    public Builder sortByCustomComparator(Comparator<ParamSpecProperty> comparator) {
      this.sortingComparator = comparator;
      return this;
    }

    /**
     * Group properties sharing a {@link ParamSpec} template name together in
     * the built {@link GenericConfigResponse}.
     */
    public Builder sortByTemplateName() {
      return sortByCustomComparator(TEMPLATE_NAME_COMPARATOR);
    }

    /**
     * Set the {@link ConfigFilterStrategy} to use when adding props. Note:
     * In order to keep results consistent, the filter strategy should not
     * be changed when adding properties via {@link #addProperties}. If the
     * filter strategy needs to change, special consideration should be taken
     * before calling {@link #build}. Please see the class JavaDoc for more
     * details.
     */
    public Builder filterStrategy(ConfigFilterStrategy filterStrategy) {
      this.filterStrategy = filterStrategy;
      return this;
    }

    /**
     * This method must be used in conjunction with {@link #mergePropertiesFrom}
     * in order to function properly.
     *
     * The general usage pattern looks like this: <br/>
     * 1) Populate a child Builder using {@link #addProperties} or
     * {@link #addPropertiesNoFilter} <br/>
     * 2) Call {@link #onlyAddOverridingValues} on the parent builder. <br/>
     * This will set up a filter so that only child values which differ from
     * values in the parent get added. <br/>
     * 3) Merge the child in to the parent with {@link #mergePropertiesFrom}. <br/>
     * <b>Warning</b>: Calling other methods in-between steps 2 and 3 may
     * result in erroneous results. Steps 2 and 3 <i>must</i> occur one after
     * the other for expected results.
     */
    public Builder onlyAddOverridingValues() {
      // Snapshots the single value of every property gathered so far; throws if any property holds
      // more or fewer than one value.
      Map<ParamSpecProperty.Id, ParamSpecValue> roleConfigGroupValues =
          mapPropertiesToValues(this.filteredProperties);
      // Wraps the current strategy, so the primary filter still applies and the parent snapshot is
      // fixed at this call.
      this.filterStrategy = new OnlyOverriddenValuesFilter(filterStrategy,
          roleConfigGroupValues);
      return this;
    }

    /**
     * Merges properties and validations from another {@link Builder} in to this
     * Builder. Values of properties already present in this Builder are added
     * to the existing property.
     * <p/>
     * See the class JavaDoc for details on when this method can be used.
     *
     * @see #addPropertiesNoFilter
     * @see #onlyAddOverridingValues
     */
    public Builder mergePropertiesFrom(Builder otherBuilder) {
      // Properties new to this builder are taken by reference, so later edits through either
      // builder affect the same object.
      for (Id propertyId : otherBuilder.filteredProperties.keySet()) {
        ParamSpecProperty existingProperty = this.filteredProperties.get(propertyId);
        ParamSpecProperty newProperty = otherBuilder.filteredProperties.get(propertyId);
        if (existingProperty == null) {
          this.filteredProperties.put(propertyId, newProperty);
        } else {
          // Values for a property already present are appended to it rather than replacing it.
          for (ParamSpecValue newValue : newProperty.getParamSpecValues()) {
            existingProperty.addParamSpecValue(newValue);
          }
        }
      }
      // Validations are concatenated without removing duplicates.
      this.nonParamErrors.addAll(otherBuilder.nonParamErrors);
      this.nonParamWarnings.addAll(otherBuilder.nonParamWarnings);

      return this;
    }

    /**
     * Adds a set of properties to this Builder without consulting
     * {@link #filterStrategy}.
     * <p/>
     * See the class JavaDoc for more detailed descriptions of when this method
     * can be used.
     *
     * @see #mergePropertiesFrom
     */
    public Builder addPropertiesNoFilter(Collection<ParamSpecProperty> propertiesOfSpecificType) {
      for (ParamSpecProperty paramSpecProp : propertiesOfSpecificType) {
        // A later property with the same ParamSpec replaces an earlier one here, unlike
        // mergePropertiesFrom, which adds values.
        Id paramSpecPropId = new Id(paramSpecProp.getParamSpec());
        this.filteredProperties.put(paramSpecPropId, paramSpecProp);
      }

      return this;
    }

    /**
     * @see #addProperties(ServiceHandlerRegistry, ValidationCollection,
     *      ConfigWidgetManager, String, Release)
     */
    public Builder addProperties(
        ServiceHandlerRegistry serviceHandlerRegistry,
        ValidationCollection validationCollection,
        ConfigWidgetManager configWidgetManager,
        String apiUrl) {
      // Release.NULL is passed when the caller has no release to target.
      return addProperties(serviceHandlerRegistry, validationCollection, configWidgetManager,
          apiUrl, Release.NULL);
    }
    /**
     * Adds properties and validations to this builder via the provided
     * parameters.
     */
    public Builder addProperties(
        ServiceHandlerRegistry serviceHandlerRegistry,
        ValidationCollection validationCollection,
        ConfigWidgetManager configWidgetManager,
        String apiUrl,
        Release desiredRelease) {

      // Fetch all the non-param-specific validations by state.
      Collection<Validation> nonParamWarningValidations = validationCollection
          .getNonParamValidations(Validation.ValidationState.WARNING,
              ValidationContext.Category.CONFIGURATION);
      // Non-param validations are collected even if suppression is set; suppression only drops
      // them in build.
      for (Validation nonParamWarningValidation : nonParamWarningValidations) {
        nonParamWarnings.add(new GroupableValidationMessage(
            serviceHandlerRegistry, nonParamWarningValidation));
      }

      Collection<Validation> nonParamErrorValidations = validationCollection
          .getNonParamValidations(Validation.ValidationState.ERROR,
              ValidationContext.Category.CONFIGURATION);
      for (Validation nonParamErrorValidation : nonParamErrorValidations) {
        nonParamErrors.add(new GroupableValidationMessage(serviceHandlerRegistry,
                nonParamErrorValidation));
      }

      // next, fetch all the param-specific validations by state, and put each
      // validation into its bucket
      Collection<Validation> paramValidations =
          validationCollection.getParamValidations();

      for (Validation validation : paramValidations) {

        ValidationContext vc = validation.getContext();

        ParamSpec<?> paramSpec = vc.getParamSpec();
        // Each param validation yields one value; all values of the same ParamSpec collect under
        // one property.
        Id paramSpecPropId = new Id(paramSpec);

        ParamSpecProperty paramSpecProperty =
            this.filteredProperties.get(paramSpecPropId);

        // build the property
        if (paramSpecProperty == null) {
          // A new property is created only to hold this value; it enters the map only if the value
          // passes the filter.
          paramSpecProperty = new ParamSpecProperty(configWidgetManager, vc, desiredRelease);
        }

        ParamSpecValue paramSpecValue = new ParamSpecValue(
            serviceHandlerRegistry, vc, apiUrl, desiredRelease,
            validationCollection.getAllSingleParamValidations(paramSpec, vc),
            multiServiceContext, configWidgetManager);

        // If we have a post creation filter, do not filter this value out.
        // Otherwise, screen this value out based on whether or not it matches
        // the filter requirements.
        if (filterStrategy.isPostCreationFilter() ||
            (filterStrategy.filterMatchesProperty(paramSpecProperty) &&
             filterStrategy.filterMatchesValue(paramSpecValue))) {
          paramSpecProperty.addParamSpecValue(paramSpecValue);
          // Avoids re-putting an existing entry.
          if (this.filteredProperties.get(paramSpecPropId) == null) {
            this.filteredProperties.put(paramSpecPropId, paramSpecProperty);
          }
        }
      }

      return this;
    }

    /**
     * Build the {@link GenericConfigResponse} using the given arguments.
     *
     * @return A built {@link GenericConfigResponse}.
     */
    public GenericConfigResponse build() {

      List<ParamSpecProperty> propertiesList = extractParamSpecProperties();

      // A null comparator leaves properties in map insertion order.
      if (sortingComparator != null) {
        Collections.sort(propertiesList, sortingComparator);
      }

      // skip non-param validations if desired
      if (suppressNonParamValidations) {
        // Both lists are replaced with empty ones rather than omitted, so the serialized fields
        // are still present.
        return new GenericConfigResponse(ImmutableList.copyOf(propertiesList),
            ImmutableList.<GroupableValidationMessage>of(),
            ImmutableList.<GroupableValidationMessage>of());
      }

      return new GenericConfigResponse(ImmutableList.copyOf(propertiesList),
          ImmutableList.copyOf(nonParamWarnings),
          ImmutableList.copyOf(nonParamErrors));
    }

    @VisibleForTesting
    List<ParamSpecProperty> extractParamSpecProperties() {
      // If we have a filter that can only be applied post-creation, take one extra
      // step to apply the filter to each individual property and value.
      List<ParamSpecProperty> propertiesList;
      // Mutates the stored properties in place, so calling build twice reapplies the filter to
      // already-trimmed properties.
      if (filterStrategy.isPostCreationFilter()) {
        // need to check each property and value (so that we can trim the resulting set
        // if only some match the filter
        propertiesList = Lists.newLinkedList();
        for (ParamSpecProperty property : this.filteredProperties.values()) {
          if (filterStrategy.filterMatchesProperty(property)) {
            // This property passes the first criteria.
            List<ParamSpecValue> remainingValues = Lists.newLinkedList();
            for (ParamSpecValue value : property.getParamSpecValues()) {
              if (filterStrategy.filterMatchesValue(value)) {
                remainingValues.add(value);
              }
            }

            // When every value passes nothing is rebuilt; when none pass the property is just
            // dropped, keeping its values untouched.
            if (remainingValues.size() < property.getParamSpecValues().size() &&
                !remainingValues.isEmpty()) {
              // not all values passed; trim off the ones that didn't
              property.removeAllParamSpecValues();
              for (ParamSpecValue value : remainingValues) {
                property.addParamSpecValue(value);
              }
            }

            if (!remainingValues.isEmpty()) {
              // keep the property as long as at least one value remains
              propertiesList.add(property);
            }
          }
        }
      } else {
        // Non-post-creation filters already screened each value in addProperties, so the map is
        // taken as is.
        propertiesList = Lists.newLinkedList(this.filteredProperties.values());
      }
      return propertiesList;
    }

    @VisibleForTesting
    ConfigFilterStrategy getFilterStrategy() {
      return filterStrategy;
    }

    @VisibleForTesting
    Comparator<ParamSpecProperty> getSortingComparator() {
      return sortingComparator;
    }
  }

  /**
   * Returns an empty {@link Builder}.
   */
  public static Builder builder() {
    // Fresh builder using the ALL filter, default comparator and no suppression.
    return new Builder();
  }

  /**
   * A {@link ConfigFilterStrategy} that lets through only values that differ
   * from a parent scope. It is a composite filter, delegating most calls to
   * primaryFilter. In addition to being delegated to the primaryFilter, every
   * value is also compared to the parent scope values. If there is no matching
   * parent scope value, the value is included.
   *
   */
  private static final class OnlyOverriddenValuesFilter extends BaseConfigFilterStrategy {

    private final ConfigFilterStrategy primaryFilter;
    private final Map<Id, ParamSpecValue> parentScopeValues;

    /**
     *
     * @param primaryFilter The filter to which most calls will be delegated.
     * @param parentScopeValues The parent scope (e.g. service config group)
     *  values to compare with the other values.
     */
    private OnlyOverriddenValuesFilter(ConfigFilterStrategy primaryFilter,
                                       Map<Id, ParamSpecValue> parentScopeValues) {
      this.primaryFilter = primaryFilter;
      this.parentScopeValues = parentScopeValues;
    }

    /**
     * Properties have no parent comparison, so only the primary filter decides.
     */
    @Override public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      // Use the property filter, since we lack parent values at this point.
      return primaryFilter.filterMatchesProperty(paramSpecProperty);
    }

    @Override public boolean filterMatchesValue(ParamSpecValue paramSpecValue) {
      if (!primaryFilter.filterMatchesValue(paramSpecValue)) {
        // Fails the primary filter, so reject.
        return false;
      }

      // Looked up by the ParamSpec id, the same key used by mapPropertiesToValues.
      Id parentScopePropertyId = new Id(paramSpecValue.getParamSpec());
      ParamSpecValue parentScopeValue = this.parentScopeValues.get(parentScopePropertyId);
      if (parentScopeValue == null) {
        // There was no parent scope value, so this value is by definition overriding
        // nothing. In other words, it will appear to the user as "new config."
        return true;
      }

      // If values are equal, we want to return false.
      return !Objects.equal(parentScopeValue.getCurrentValue(), paramSpecValue.getCurrentValue());
    }
  }

  public List<ParamSpecProperty> getParamSpecProperties() {
    return paramSpecProperties;
  }

  /**
   * Result keeps the input's iteration order; an empty input gives an empty map.
   */
  private static Map<Id, ParamSpecValue> mapPropertiesToValues(Map<Id, ParamSpecProperty> propertiesToMap) {
    Map<Id, ParamSpecValue> values = Maps.newLinkedHashMap();
    for (Map.Entry<Id, ParamSpecProperty> entry : propertiesToMap.entrySet()) {
      // The restriction to one value is based on the ConfigType of the property.
      // At this point, we can expect properties to have 1 and only 1 value. Attempting
      // to get a single value that does not obey this rule will likely result in
      // failed assertions.
      SortedSet<ParamSpecValue> paramSpecValues = entry.getValue().getParamSpecValues();
      // Fails with IllegalArgumentException on properties holding zero or several values.
      Preconditions.checkArgument(paramSpecValues.size() == 1);
      values.put(entry.getKey(), paramSpecValues.first());
    }
    return values;
  }
}
