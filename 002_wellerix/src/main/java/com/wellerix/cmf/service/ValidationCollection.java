package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.ValidationContext.Category;
import com.wellerix.cmf.service.config.ParamSpec;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Indexes validations by state, and separates parameter validations from non-parameter ones. For
 * each key (spec plus context entities), it can pick the highest-priority result, where later
 * ValidationState constants outrank earlier ones.
 */
public class ValidationCollection {

  private static class ParamValidationKey {
    private ParamSpec<?> ps;
    private DbService service;
    private DbRoleConfigGroup group;
    private DbRole role;
    private DbHost host;
    private DbConfigContainer configContainer;

    /**
     * Any context level outside the listed cases is rejected with IllegalArgumentException. Unused
     * context fields are stored as null and take part in equality as null.
     */
    private ParamValidationKey(ParamSpec<?> ps, ValidationContext vc) {
      switch (vc.getLevel()) {
        case SERVICE:
        case ROLE_CONFIG_GROUP:
        case ROLE:
        case HOST:
        case EXTERNAL_ACCOUNT:
        case CONFIG_CONTAINER:
          break;
        default:
          Preconditions.checkArgument(false,
              "Unknown ValidationContext level");
          break;
      }
      this.ps = ps;
      this.service = vc.getService();
      this.group = vc.getRoleConfigGroup();
      this.role = vc.getRole();
      this.host = vc.getHost();
      this.configContainer = vc.getConfigContainer();
    }

    /**
     * Must stay consistent with equals, since keys are matched in hash-based multimaps.
     */
    @Override
    public int hashCode() {
      // all values should either be concrete (one of the key attributes) or null,
      // which the guava Objects.hashCode handles
      return Objects.hashCode(ps, service, group, role, host, configContainer);
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof ParamValidationKey)) {
        return false;
      }
      ParamValidationKey other = (ParamValidationKey) obj;
      return Objects.equal(this.ps, other.ps)
          && Objects.equal(this.service, other.service)
          && Objects.equal(this.group, other.group)
          && Objects.equal(this.role, other.role)
          && Objects.equal(this.host, other.host)
          && Objects.equal(this.configContainer, other.configContainer);
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("ps", ps)
          .add("service", service)
          .add("roleConfigGroup", group)
          .add("role", role)
          .add("host", host)
          .add("configContainer", configContainer)
          .toString();
    }
  }

  // to construct default values for Multimaps
  private final static Supplier<List<Validation>> LIST_SUPPLIER
    = new Supplier<List<Validation>>() {
    @Override
    public List<Validation> get() {
      return Lists.newArrayList();
    }
  };

  private List<Validation> allValidations = Lists.newArrayList();
  private List<Validation> nonParamValidations = Lists.newArrayList();
  /**
   * EnumMap keys keep the per-state lists in enum order. Insertion order is kept within each
   * state.
   */
  private Multimap<ValidationState, Validation> allValidationsByState =
          Multimaps.newListMultimap(new EnumMap<>(ValidationState.class),
              LIST_SUPPLIER);
  private Multimap<ValidationState, Validation> nonParamValidationsByState =
          Multimaps.newListMultimap(new EnumMap<>(ValidationState.class),
              LIST_SUPPLIER);
  // order of ParamValidationKeys has to be maintained
  private Set<ParamValidationKey> paramOrder = Sets.newLinkedHashSet();
  private Map<ValidationState, Multimap<ParamValidationKey, Validation>>
          paramValidationsByState = new EnumMap<>(ValidationState.class);

  public ValidationCollection() {
    // A multimap is pre-created for every state, so lookups never have to handle a missing state.
    for (ValidationState vs : ValidationState.values()) {
      paramValidationsByState.put(vs,
          LinkedHashMultimap.<ParamValidationKey,Validation> create());
    }
  }

  public ValidationCollection(Collection<Validation> validations) {
    this();
    add(validations);
  }

  public void add(Validation v) {
    Preconditions.checkNotNull(v);
    ValidationState state = v.getState();
    // Every validation lands in the all-lists before being routed to either the param or the
    // non-param index.
    allValidations.add(v);
    allValidationsByState.put(state, v);
    ParamSpec<?> ps = v.getContext().getParamSpec();
    if (ps == null) {
      nonParamValidations.add(v);
      nonParamValidationsByState.put(state, v);
    } else {
      Multimap<ParamValidationKey, Validation> forState =
              paramValidationsByState.get(state);
      ParamValidationKey key = new ParamValidationKey(ps, v.getContext());
      // Sanity checking to ensure spec, service, role group, and
      // config are consistent for the same validation key
      for (Validation prev : forState.get(key)) {
        // Validations sharing a key in the same state must agree on spec, service, and config
        // group, or an IllegalStateException is thrown. Two configs conflict only when both are
        // non-null.
        Preconditions.checkState(
            Objects.equal(prev.getContext().getParamSpec(),
                v.getContext().getParamSpec()));
        Preconditions.checkState(
            Objects.equal(prev.getContext().getService(),
                v.getContext().getService()));
        DbConfig prevConfig = prev.getContext().getConfig();
        DbConfig newConfig = v.getContext().getConfig();
        Preconditions.checkState(prevConfig == null
            || newConfig == null
            || Objects.equal(prevConfig, newConfig));
        Preconditions.checkState(
            Objects.equal(prev.getContext().getRoleConfigGroup(),
                v.getContext().getRoleConfigGroup()));
      }
      // LinkedHashMultimap ignores an entry equal to one already present under the same key.
      forState.put(key, v);
      paramOrder.add(key);
    }
  }

  public void add(Collection<Validation> validations) {
    for (Validation v : validations) {
      add(v);
    }
  }

  public void add(ValidationCollection otherValidationCollection) {
    add(otherValidationCollection.getAllValidations());
  }

  /**
   * Return the list of all validations, including all multiple validations
   * for the same parameter.
   */
  public Collection<Validation> getAllValidations() {
    // This is the live internal list, not a copy.
    return allValidations;
  }

  /**
   * For each parameter, return the validation for the parameter with the
   * maximum priority state, based on the ValidationState enum order
   * (at most one per parameter).
   */
  public Collection<Validation> getParamValidations() {
    List<Validation> ret = Lists.newArrayList();
    for (ParamValidationKey key : paramOrder) {
      Validation v = getSingleParamValidation(key);
      // Every key in paramOrder has at least one stored validation, so null here would mean the
      // indexes disagree.
      Preconditions.checkNotNull(v);
      ret.add(v);
    }
    return ret;
  }

  /**
   * For the given parameter and validation context, return the validation for
   * the parameter with the maximum priority state, based on the ValidationState
   * enum order (at most one per parameter).
   */
  public Validation getSingleParamValidation(ParamSpec<?> paramSpec,
      ValidationContext vc) {
    return getSingleParamValidation(new ParamValidationKey(paramSpec, vc));
  }

  /**
   * Helper method for the getSingleParamValidation that takes a
   * ParamValidationKey
   */
  private Validation getSingleParamValidation(ParamValidationKey key) {
    Validation ret = null;
    // loop through validation states, ascending in priority
    for (ValidationState state : ValidationState.values()) {
      Validation higherPriority = getSingleParamValidation(key, state);
      if (higherPriority != null) {
        ret = higherPriority;
      }
    }
    return ret;
  }

  /**
   * Get the most recently added validation for the given key (same parameter
   * and context) and state. Used primarily by getSingleParamValidation().
   */
  private Validation getSingleParamValidation(ParamValidationKey key, ValidationState state) {
    Validation ret = null;
    // loop through all validations at the given priority level, keeping the
    // most recently added one
    for (Validation validation : paramValidationsByState.get(state).get(key)) {
      ret = validation;
    }
    return ret;
  }

  public List<Validation> getAllSingleParamValidations(ParamSpec<?> paramSpec,
      ValidationContext vc) {
    ParamValidationKey key = new ParamValidationKey(paramSpec, vc);
    List<Validation> ret = Lists.newArrayList();
    // Loop through states in reverse order to provide the highest
    // priority validations first.
    for (ValidationState state : Lists.reverse(Arrays.asList(ValidationState.values()))) {
      // get all validations at the given priority level
      ret.addAll(paramValidationsByState.get(state).get(key));
    }
    return ret;
  }

  /**
   * Return all non-parameter validations.
   */
  public Collection<Validation> getNonParamValidations() {
    return nonParamValidations;
  }

  /**
   * Return all validations with the given state.
   * @param state
   */
  public Collection<Validation> getValidations(ValidationState state) {
    // Copies the list, so callers may modify the result without touching the index.
    return Lists.newArrayList(allValidationsByState.get(state));
  }

  /**
   * Return all non-parameter validations with the given state.
   * @param state
   */
  public Collection<Validation> getNonParamValidations(ValidationState state) {
    return Lists.newArrayList(nonParamValidationsByState.get(state));
  }

  /**
   * Return all single parameter validations with the given state.
   * @param state
   */
  public Collection<Validation> getParamValidations(ValidationState state) {
    List<Validation> ret = Lists.newArrayList();
    for (ParamValidationKey key : paramOrder) {
      Validation v = getSingleParamValidation(key, state);
      if (v != null) {
        ret.add(v);
      }
    }
    return ret;
  }

  /**
   * Helper method for filtering validations when the initial validation list is
   * provided by a method call. If no category is specified, then this method
   * does nothing. Otherwise it filters the given list to return only the
   * validations which match the given category.
   */
  private Collection<Validation> getValidationsFromList(
          Collection<Validation> validations, Category filterCategory) {
    if (filterCategory == null) {
      // A null category returns the given collection itself, not a filtered copy.
      return validations;
    }
    List<Validation> ret = Lists.newArrayList();
    for (Validation v : validations) {
      if (filterCategory != null
          && v.getContext().getCategory() != filterCategory) {
        continue;
      }
      ret.add(v);
    }
    return ret;
  }

  /**
   * Get all validations filtered by the category. If category is null, then
   * all validations are retrieved.
   */
  public Collection<Validation> getValidations(Category filterCategory) {
    return getValidationsFromList(allValidations, filterCategory);
  }

  /**
   * Get all non-parameter validations filtered by the category. If category
   * is null, then all non-parameter validations are retrieved.
   */
  public Collection<Validation> getNonParamValidations(Category filterCategory) {
    return getValidationsFromList(nonParamValidations, filterCategory);
  }

  /**
   * Get all parameter validations filtered by the category. If category is
   * null, then all parameter validations are retrieved.
   */
  public Collection<Validation> getParamValidations(Category filterCategory) {
    return getValidationsFromList(getParamValidations(), filterCategory);
  }

  /**
   * Get validations filtered by state and category. If category is null, then
   * all validations are retrieved.
   */
  public Collection<Validation> getValidations(ValidationState state,
          Category filterCategory) {
    // Unlike getValidations(state), a null category returns the live multimap view here.
    return getValidationsFromList(allValidationsByState.get(state),
            filterCategory);
  }

  /**
   * Get non-parameter validations filtered by state and category. If category
   * is null, then all validations are retrieved.
   */
  public Collection<Validation> getNonParamValidations(ValidationState state,
          Category filterCategory) {
    return getValidationsFromList(nonParamValidationsByState.get(state),
            filterCategory);
  }

  /**
   * Get parameter validations filtered by state and category. If category
   * is null, then all validations are retrieved.
   */
  public Collection<Validation> getParamValidations(ValidationState state,
          Category filterCategory) {
    return getValidationsFromList(getParamValidations(state),
            filterCategory);
  }

  public int getValidationCount(ValidationState state) {
    return allValidationsByState.get(state).size();
  }

  public Validation getFirstValidationWithState(ValidationState state) {
    // The first added validation with this state, or null if there is none.
    return Iterables.getFirst(allValidationsByState.get(state), null);
  }
}
