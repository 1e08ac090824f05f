/*
 * Checks, for one service, that the service's roles sit on hosts in line with the colocation rules
 * its role handlers declare. The constructor keeps only handlers that report a rule when probed
 * with a null service. Each validate call rebuilds the rule maps for the actual service from those
 * handlers and inverts the service's roles into a host-to-role-types index. It then visits hosts
 * in name order, checking each against the always-with, always-with-any and never-with rules, so
 * errors come out grouped by host in a stable order. Any scope other than SERVICE yields no
 * errors.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Validates that roles exist on the correct hosts as indicated by
 * the alwaysWith, alwaysWithAny or neverWith methods of RoleHandler.
 */
public class RoleColocationValidator extends AbstractValidator {
  /**
   * Only store RoleHandlers that declared rules.
   */
  private final Set<RoleHandler> handlersDeclaringRestrictions;

  /**
   * Message keys for the four kinds of failure. Each takes four arguments: the service, a role
   * type or list of types, the host, and the other role type or types.
   */
  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    ALWAYS_WITH_FAILURE(4),
    ALWAYS_WITH_ANY_FAILURE_TO(4),
    ALWAYS_WITH_ANY_FAILURE_WITH(4),
    NEVER_WITH_FAILURE(4),
    ;

    private final int argc;

    I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // For example, NEVER_WITH_FAILURE becomes
      // "message.roleColocationValidator.never_with_failure".
      return "message.roleColocationValidator." + name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * Each handler is probed with a null service, and it is kept if any of the three calls reports a
   * rule. Only the rules seen for a null service therefore decide whether a handler takes part in
   * validate.
   */
  public RoleColocationValidator(ServiceHandler sh) {
    super(false, "role_colocation_validator");

    ImmutableSet.Builder<RoleHandler> builder = ImmutableSet.builder();
    for (RoleHandler rh : sh.getRoleHandlers()) {
      if (null != rh.alwaysWith(null) ||
          !rh.neverWith(null).isEmpty() ||
          !rh.alwaysWithAny(null).isEmpty()) {
        builder.add(rh);
      }
    }
    handlersDeclaringRestrictions = builder.build();
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
                                         ValidationContext context) {
    // If no handlersDeclaringRestrictions or if not a service validation,
    // run quick.
    if (context.getLevel() != ConfigScope.SERVICE ||
        handlersDeclaringRestrictions.isEmpty()) {
      // The empty result is returned without reading the service or any handler.
      return Collections.emptyList();
    } else {
      DbService service = context.getService();

      // Organize the handlers into a cross product multimap matching
      // role types to alwaysWith, alwaysWithAny, or neverWith. Note: the scope
      // is a single service, as RoleHandlers may only register restrictions with
      // RoleHandlers of the same service.
      Map<String, String> alwaysWithChecks = Maps.newHashMap();
      // alwaysWithChecks is a plain map, so each role type holds one always-with partner and a
      // later put for the same key replaces it. The multimaps can hold several partners per role
      // type.
      Multimap<String, String> alwaysWithAnyChecks = HashMultimap.create();
      Multimap<String, String> neverWithChecks = HashMultimap.create();
      // The rules are collected again on every call with the real service, so they may differ per
      // service. A failed checkArgument in the construct methods throws IllegalArgumentException
      // out of validate instead of producing a Validation.
      for (RoleHandler rh : handlersDeclaringRestrictions) {
        constructAlwaysWithMapping(rh, service, alwaysWithChecks);
        constructAlwaysWithAnyMapping(rh, service, alwaysWithAnyChecks);
        constructNeverWithMapping(rh, service, neverWithChecks);
      }

      // If no rules apply to this service, run quick.
      if (alwaysWithChecks.isEmpty() &&
          alwaysWithAnyChecks.isEmpty() &&
          neverWithChecks.isEmpty()) {
        return Collections.emptyList();
      }

      // Construct an inverted index from hosts to encapsulated
      // role types on the host.
      Multimap<DbHost, String> roleTypesByHost = HashMultimap.create();
      // HashMultimap stores a role type once per host even when several roles of that type share
      // the host, so the checks test only presence. Hosts with none of this service's roles never
      // appear and are never checked.
      for (DbRole role : service.getRoles()) {
        roleTypesByHost.put(role.getHost(), role.getRoleType());
      }

      List<DbHost> sortedHosts = Lists.newArrayList(roleTypesByHost.keySet());
      // Sorting by host name makes the order of the returned errors repeatable.
      Collections.sort(sortedHosts, DbHost.COMPARE_BY_NAME);

      List<Validation> errors = Lists.newArrayList();
      for (DbHost h : sortedHosts) {
        checkAlwaysWith(context, roleTypesByHost, errors, service, h, alwaysWithChecks);
        checkAlwaysWithAny(context, roleTypesByHost, errors, service, h, alwaysWithAnyChecks);
        checkNeverWith(context, roleTypesByHost, errors, service, h, neverWithChecks);
      }
      return errors;
    }
  }

  /**
   * Maps the role type of rh to the role type it must always be colocated
   * with, rejecting rules whose inverse is already present.
   */
  private void constructAlwaysWithMapping(RoleHandler rh,
                                          DbService service,
                                          Map<String, String> alwaysWithChecks) {
    RoleHandler alwaysWith = rh.alwaysWith(service);
    if (null != alwaysWith) {
      // Both handlers must belong to the same ServiceHandler, otherwise IllegalArgumentException
      // is thrown.
      Preconditions.checkArgument(alwaysWith.getServiceHandler().equals(
              rh.getServiceHandler()),
          "cross-service colocation rules not supported");

      alwaysWithChecks.put(rh.getRoleName(), alwaysWith.getRoleName());
      // The rule is stored first and then the inverse is looked up. If B always-with A is already
      // stored and A always-with B arrives, A->B is put, get(B) returns A, and the check throws. A
      // role that is always-with itself also fails, because get(A) returns A.
      Preconditions.checkArgument(!rh.getRoleName().equals(
          alwaysWithChecks.get(alwaysWith.getRoleName())),
          "Inverse key detected, which will cause duplicate error " +
              "messages: " + rh.getRoleName() + ", " + alwaysWith.getRoleName());
    }
  }

  /**
   * Maps the role type of rh to the role types it must be colocated with
   * at least one of, rejecting rules whose inverse is already present.
   */
  private void constructAlwaysWithAnyMapping(RoleHandler rh,
                                             DbService service,
                                             Multimap<String, String> alwaysWithAnyChecks) {
    for (RoleHandler alwaysWithAny : rh.alwaysWithAny(service)) {
      Preconditions.checkArgument(alwaysWithAny.getServiceHandler().equals(
              rh.getServiceHandler()),
          "cross-service colocation rules not supported");
      // Inverse check after the put: with B->{A} stored, adding A->C puts A->C, and get(C) is
      // empty, so it passes. Adding A->B instead finds A among get(B)'s values and throws.
      alwaysWithAnyChecks.put(rh.getRoleName(), alwaysWithAny.getRoleName());

      Preconditions.checkArgument(
          !alwaysWithAnyChecks.get(alwaysWithAny.getRoleName()).contains(rh.getRoleName()),
          "Inverse key detected, which will cause duplicate error " +
              "messages: " + rh.getRoleName() + ", " + alwaysWithAny.getRoleName());
    }
  }

  /**
   * Takes an rh and sticks relationships into neverWithChecks, but only
   * if the inverse relationship does not already exist.
   */
  private void constructNeverWithMapping(RoleHandler rh,
                                         DbService service,
                                         Multimap<String, String> neverWithChecks) {
    // Unlike the other two kinds, an inverse never-with rule is skipped silently rather than
    // rejected, because the check is symmetric. A never B plus B never A leaves one entry, keyed
    // by whichever handler was visited first, so the host gets one error instead of two.
    for (RoleHandler neverWith : rh.neverWith(service)) {
      if (!neverWithChecks.containsEntry(neverWith.getRoleName(),
          rh.getRoleName())) {
        neverWithChecks.put(rh.getRoleName(), neverWith.getRoleName());
      }
    }
  }

  /**
   * Reports one error per rule whose two role types are not both present or both absent on host h.
   */
  private void checkAlwaysWith(ValidationContext context,
                               Multimap<DbHost, String> roleTypesByHost,
                               List<Validation> errors,
                               DbService service,
                               DbHost h,
                               Map<String, String> alwaysWithChecks) {
    for (Map.Entry<String, String> alwaysWithRule : alwaysWithChecks.entrySet()) {
      String firstType = alwaysWithRule.getKey();
      String secondType = alwaysWithRule.getValue();

      boolean hasFirst = roleTypesByHost.containsEntry(h, firstType);
      boolean hasSecond = roleTypesByHost.containsEntry(h, secondType);

      // XOR fires when exactly one type is present. For rule A->B, a host with A only reports A as
      // present and B as missing. A host with B only reports the reverse, so the rule is enforced
      // in both directions.
      if (hasFirst ^ hasSecond) {
        String firstTypeDisplay = Humanize.humanizeRoleType(firstType);
        String secondTypeDisplay = Humanize.humanizeRoleType(secondType);

        String serviceName = service.getDisplayName();

        String presentType = hasFirst ?
            firstTypeDisplay : secondTypeDisplay;
        String missingType = hasFirst ?
            secondTypeDisplay : firstTypeDisplay;
        errors.add(Validation.error(context,
            MessageWithArgs.of(
                RoleColocationValidator.I18nKeys.ALWAYS_WITH_FAILURE,
                serviceName,
                presentType,
                h.getDisplayName(),
                missingType)));
      }
    }
  }

  /**
   * Reports an error when the key role type and its group of partner types are out of step on host
   * h. Either the key type is present with none of the partners, or a partner is present without
   * the key type.
   */
  private void checkAlwaysWithAny(ValidationContext context,
                                  Multimap<DbHost, String> roleTypesByHost,
                                  List<Validation> errors,
                                  DbService service,
                                  DbHost h,
                                  Multimap<String, String> alwaysWithAnyChecks) {
    for (Map.Entry<String, Collection<String>> entry : alwaysWithAnyChecks.asMap().entrySet()) {
      String firstType = entry.getKey();

      boolean hasFirst = roleTypesByHost.containsEntry(h, firstType);
      boolean hasSecond = false;
      // The loop stops at the first partner found on the host.
      for (String secondType : entry.getValue()) {
        if (roleTypesByHost.containsEntry(h, secondType)) {
          hasSecond = true;
          break;
        }
      }

      if (hasFirst ^ hasSecond) {
        String firstTypeDisplay = Humanize.humanizeRoleType(firstType);

        // The partner list is sorted so the message text is stable. It shows raw role type names,
        // for example "[B, C]", while the key type is humanized.
        SortedSet<String> secondTypesSet = Sets.newTreeSet(entry.getValue());
        String secondTypesDisplay = Arrays.toString(secondTypesSet.toArray());

        String serviceName = service.getDisplayName();

        // The WITH key reports a key type that lacks a partner. The TO key reports partners
        // present without the key type, with the argument order swapped.
        if (hasFirst) {
          errors.add(Validation.error(context,
              MessageWithArgs.of(
                  RoleColocationValidator.I18nKeys.ALWAYS_WITH_ANY_FAILURE_WITH,
                  serviceName,
                  firstTypeDisplay,
                  h.getDisplayName(),
                  secondTypesDisplay)));
        } else {
          errors.add(Validation.error(context,
              MessageWithArgs.of(
                  RoleColocationValidator.I18nKeys.ALWAYS_WITH_ANY_FAILURE_TO,
                  serviceName,
                  secondTypesDisplay,
                  h.getDisplayName(),
                  firstTypeDisplay)));
        }
      }
    }
  }

  /**
   * Reports one error for each never-with pair whose two role types are both on host h.
   */
  private void checkNeverWith(ValidationContext context,
                              Multimap<DbHost, String> roleTypesByHost,
                              List<Validation> errors,
                              DbService service,
                              DbHost h,
                              Multimap<String, String> neverWithChecks) {
    for (Map.Entry<String, String> neverWithRule : neverWithChecks.entries()) {
      String firstType = neverWithRule.getKey();
      String secondType = neverWithRule.getValue();

      boolean hasFirst = roleTypesByHost.containsEntry(h, firstType);
      boolean hasSecond = roleTypesByHost.containsEntry(h, secondType);

      if (hasFirst && hasSecond) {
        String firstTypeDisplay = Humanize.humanizeRoleType(firstType);
        String secondTypeDisplay = Humanize.humanizeRoleType(secondType);

        String serviceName = service.getDisplayName();

        errors.add(Validation.error(context,
            MessageWithArgs.of(
                RoleColocationValidator.I18nKeys.NEVER_WITH_FAILURE,
                serviceName,
                firstTypeDisplay,
                h.getDisplayName(),
                secondTypeDisplay)));
      }
    }
  }
}
