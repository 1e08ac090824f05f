/*
 * Checks that every host running a role of the configured target types in the validated service
 * also runs a role of the configured primary types in the service that the validated service
 * depends on. The dependency comes from a service-level parameter, held either as a spec or as a
 * spec id that is looked up in the service handler's config spec on each call. Roles are reduced
 * to their hosts, and the target hosts minus the primary hosts are the offending set. If that set
 * is non-empty, a single error Validation is returned; otherwise, or when no dependency is
 * configured, an empty collection is returned. Instances come only from Builder, which enforces
 * the configuration rules.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class GenericRoleColocationValidator extends AbstractValidator {

  /**
   * This validator is used to figure out when a dependency service is being
   * added, removed, or modified and if that is resulting in a problem where
   * roles of targetRoleTypes are not collocated with roles of
   * primaryRoleTypes. In this case, an error is generated.
   */
  private static final Joiner JOINER = Joiner.on(", ");

  private final ImmutableSet<String> primaryRoleTypes;  // ex: DATANODE
  private final ImmutableSet<String> targetRoleTypes;  // ex: REGIONSERVER
  // Ex: service contains key-value param 'foo_service' whose value is the name
  // of the dependency service.
  private final ServiceTypeParamSpec dependencyOnPrimaryServicePs;
  // Setting this means that the param spec could come from the service dynamic
  // configuration.
  private final ParamSpecId<ServiceTypeParamSpec> dependencyOnPrimaryServicePsId;

  /**
   * Private, reached only through Builder.build; the spec id field is left null so that exactly
   * one dependency source is set.
   */
  private GenericRoleColocationValidator(
      ServiceTypeParamSpec dependencyOnPrimaryServicePs,
      ImmutableSet<String> primaryRoleTypes,
      ImmutableSet<String> targetRoleTypes,
      boolean suppressNotification) {
    super(suppressNotification, "generic_role_colocation_validator");
    this.dependencyOnPrimaryServicePs = dependencyOnPrimaryServicePs;
    this.dependencyOnPrimaryServicePsId = null;
    this.primaryRoleTypes = primaryRoleTypes;
    this.targetRoleTypes = targetRoleTypes;
  }

  /**
   * Counterpart of the spec constructor; here the spec field is null and the spec is resolved from
   * the id on each validate call.
   */
  private GenericRoleColocationValidator(
      ParamSpecId<ServiceTypeParamSpec> dependencyOnPrimaryServicePsId,
      ImmutableSet<String> primaryRoleTypes,
      ImmutableSet<String> targetRoleTypes,
      boolean suppressNotification) {
    super(suppressNotification, "generic_role_colocation_validator");
    this.dependencyOnPrimaryServicePs = null;
    this.dependencyOnPrimaryServicePsId = dependencyOnPrimaryServicePsId;
    this.primaryRoleTypes = primaryRoleTypes;
    this.targetRoleTypes = targetRoleTypes;
  }

  /**
   * The four arguments must be passed in the order given in getNumArgs, which is what validate
   * does.
   */
  @VisibleForTesting
  public static final I18nKey ERROR_KEY = new I18nKey() {
      public String getKey() {
        return "message.genericRoleColocationValidator.requiresColocation";
      }

      public int getNumArgs() {
        // {0} target role types
        // {1} primary role types
        // {2} primary service type
        // {3} hosts running target role types without primary role types
        return 4;
      }
    };

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
                                         ValidationContext vtx) {
    // Throws NullPointerException when the context has no service.
    DbService targetService = Preconditions.checkNotNull(vtx.getService());
    DbService primaryService;
    try {
      ServiceTypeParamSpec effectivePs = dependencyOnPrimaryServicePs;
      // A spec set by id is looked up through the handler that the registry returns for the target
      // service.
      if (effectivePs == null && dependencyOnPrimaryServicePsId != null) {
        ServiceHandler sh = shr.get(targetService);
        effectivePs =
            sh.getConfigSpec().getParam(dependencyOnPrimaryServicePsId);
      }
      // Yields the service named by the dependency parameter; a parse failure is rethrown
      // unchecked, so it aborts validation instead of producing a Validation.
      primaryService = effectivePs.extract(targetService);
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    if (null == primaryService) {
      // No dependency so no problem.
      return Collections.emptyList();
    }

    // Role types with no roles add nothing, and roles seen more than once collapse in the set.
    Set<DbRole> primaryRoles = Sets.newHashSet();
    for (String role : primaryRoleTypes) {
      primaryRoles.addAll(primaryService.getRolesWithType(role));
    }
    Set<DbRole> targetRoles = Sets.newHashSet();
    for (String role : targetRoleTypes) {
      targetRoles.addAll(targetService.getRolesWithType(role));
    }
    // Example: target roles on h1, h2 and h3 with primary roles on h2 give {h1, h3}; hosts that
    // have only primary roles never matter.
    Set<DbHost> targetRolesWithoutPrimaryRoleSet = Sets.difference(
        rolesToHosts(targetRoles), rolesToHosts(primaryRoles));
    // Also taken when the target service has no roles of the target types.
    if (targetRolesWithoutPrimaryRoleSet.isEmpty()) {
      return Collections.emptyList();
    }
    // Lazy views; each name is humanized only when toArray is called below.
    Collection<String> primaryRolesByName = Collections2.transform(
        primaryRoleTypes,
        new Function<String, String>() {
          @Nullable
          @Override
          public String apply(@Nullable String role) {
            return Humanize.humanizeRoleType(role);
          }
        }
    );
    Collection<String> targetRolesByName = Collections2.transform(
        targetRoleTypes,
        new Function<String, String>() {
          @Nullable
          @Override
          public String apply(@Nullable String role) {
            return Humanize.humanizeRoleType(role);
          }
        }
    );
    // Role type lists appear in bracketed, comma-separated form from Arrays.toString; host names
    // come last, sorted and joined.
    return ImmutableList.of(Validation.error(
        vtx,
        MessageWithArgs.of(
            ERROR_KEY,
            Arrays.toString(targetRolesByName.toArray()),
            Arrays.toString(primaryRolesByName.toArray()),
            Humanize.humanizeServiceType(
                primaryService.getServiceType()),
            formatHosts(targetRolesWithoutPrimaryRoleSet))));
  }

  private static Set<DbHost> rolesToHosts(Set<DbRole> roles) {
    // Several roles on one host collapse to a single entry, so the result can be smaller than the
    // input.
    Set<DbHost> ret = Sets.newHashSetWithExpectedSize(roles.size());
    for (DbRole role : roles) {
      ret.add(role.getHost());
    }
    return ret;
  }

  private static String formatHosts(Set<DbHost> hosts) {
    // Names are joined in the order Humanize.sortHosts returns.
    List<DbHost> sortedHosts = Humanize.sortHosts(hosts);
    List<String> names = Lists.newArrayListWithExpectedSize(sortedHosts.size());
    for (DbHost host : sortedHosts) {
      names.add(host.getName());
    }
    return JOINER.join(names);
  }

  /**
   * Setters may be called in any order, and build checks the combination. Role type sets that are
   * never set stay null.
   */
  public static class Builder {
    private ImmutableSet<String> primaryRoleTypes;
    private ImmutableSet<String> targetRoleTypes;
    private ServiceTypeParamSpec dependencyOnPrimaryServicePs;
    private ParamSpecId<ServiceTypeParamSpec> dependencyOnPrimaryServicePsId;

    private boolean suppressNotification;

    private Builder() {
    }

    public GenericRoleColocationValidator.Builder setDependencyOnPrimaryServicePs(
        ServiceTypeParamSpec dependencyOnPrimaryServicePs) {
      this.dependencyOnPrimaryServicePs = dependencyOnPrimaryServicePs;
      return this;
    }

    public GenericRoleColocationValidator.Builder setPrimaryRoleTypes(
        ImmutableSet<String> primaryRoleTypes) {
      this.primaryRoleTypes = primaryRoleTypes;
      return this;
    }

    public GenericRoleColocationValidator.Builder setDependencyOnPrimaryServicePsId(
        ParamSpecId<ServiceTypeParamSpec> dependencyOnPrimaryServicePsId) {
      this.dependencyOnPrimaryServicePsId =
          dependencyOnPrimaryServicePsId;
      return this;
    }

    public GenericRoleColocationValidator.Builder setTargetRoleTypes(
        ImmutableSet<String> targetRoleTypes) {
      this.targetRoleTypes = targetRoleTypes;
      return this;
    }

    public GenericRoleColocationValidator.Builder setSuppressNotification(
        boolean suppressNotification) {
      this.suppressNotification = suppressNotification;
      return this;
    }

    /**
     * Throws IllegalStateException when both sources or neither is set, or when a role type set is
     * empty.
     */
    public GenericRoleColocationValidator build() {
      // exactly one of the param spec and the param spec id must be set.
      Preconditions.checkState((this.dependencyOnPrimaryServicePs == null)
          ^ (this.dependencyOnPrimaryServicePsId == null));
      // A role type set that was never set fails here with NullPointerException rather than
      // IllegalStateException.
      Preconditions.checkState(!primaryRoleTypes.isEmpty());
      Preconditions.checkState(!targetRoleTypes.isEmpty());
      // The source that is non-null chooses the constructor; the check above guarantees that the
      // other one is null.
      if (this.dependencyOnPrimaryServicePs != null) {
        return new GenericRoleColocationValidator(
            dependencyOnPrimaryServicePs,
            primaryRoleTypes,
            targetRoleTypes,
            suppressNotification);
      } else {
        return new GenericRoleColocationValidator(
            dependencyOnPrimaryServicePsId,
            primaryRoleTypes,
            targetRoleTypes,
            suppressNotification);
      }
    }
  }

  /**
   * The only way to create an instance; every field starts unset and suppressNotification starts
   * false.
   */
  public static GenericRoleColocationValidator.Builder builder() {
    return new GenericRoleColocationValidator.Builder();
  }
}
