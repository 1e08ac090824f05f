package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Shared checks over a YARN service's NodeManager roles, reporting at most ten offending host
 * names in each error.
 */
public class YarnValidatorHelper {
    // Returns true for all DbRole. Used when we want to handle every host in the service.
    private final static Predicate<DbRole> ACCEPT_ALL_HOSTS = (r) -> true;
    // The error message supplied by the caller class, used by validatePrerequisite.
    private String errorMessage;

    public YarnValidatorHelper(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Calls {@link #validatePrerequisite(Predicate, ValidationContext, List, ParamSpec)} with a Predicate which
     * straight returns true without any evaluations, to check every NodeManager in the cluster.
     *
     * @param ctx
     * @param validations
     * @param paramSpec
     */
    void validatePrerequisite(ValidationContext ctx, List<Validation> validations, ParamSpec<Boolean> paramSpec) {
        validatePrerequisite(ACCEPT_ALL_HOSTS, ctx, validations, paramSpec);
    }

    /**
     * Method for validating a boolean {@link ParamSpec}. Given a paramspec this method checks all NodeManagers
     * to see their config values given by the paramSpec. If there are hosts with 'false' value it emits a
     * Validation.error with errorMessage argument of the constructor.
     *
     * @param filter a Predicate that filters selected DbRoles that should be evaluated.
     * @param ctx
     * @param validations
     * @param paramSpec
     */
    void validatePrerequisite(Predicate<DbRole> filter, ValidationContext ctx, List<Validation> validations, ParamSpec<Boolean> paramSpec) {
        DbService yarn = ctx.getService();
        Set<DbRole> nodeManagers = yarn.getRolesWithType(YarnServiceHandler.RoleNames.NODEMANAGER.name());
        // Hosts are gathered into a set, so several NodeManagers on one host count once in
        // badHostCount.
        Set<String> badHosts = getHostsWhereParamIsFalse(filter, paramSpec, nodeManagers);
        int badHostCount = badHosts.size();
        List<String> firstBadHosts = firstTenHosts(badHosts);
        if (!badHosts.isEmpty()) {
            validations.add(Validation.error(ctx, MessageWithArgs.of(errorMessage,
                String.join(",", firstBadHosts),
                Integer.toString(badHostCount),
                paramSpec.getDisplayName())));
        }
    }

    /**
     * Calls {@link #validateNonNull(Predicate, String, ValidationContext, List, ParamSpec)} with a Predicate which
     * straight returns true without any evaluations, to check every NodeManager in the cluster.
     *
     * @param ctx
     * @param validations
     * @param paramSpec
     */
    void validateNonNull(String nullErrorMessage, ValidationContext ctx, List<Validation> validations, ParamSpec<?> paramSpec) {
        validateNonNull(ACCEPT_ALL_HOSTS, nullErrorMessage, ctx, validations, paramSpec);
    }

    /**
     * Method for validating a generic {@link ParamSpec}. Given a paramspec this method checks all NodeManagers
     * to see if their config values are null. If there are hosts with 'null' config values it emits
     * a Validation.error.
     *
     * @param filter a Predicate that filters selected DbRoles that should be evaluated.
     * @param nullErrorMessage the exit message to show when it finds NodeManager roles with null config values.
     * @param ctx
     * @param validations
     * @param paramSpec
     */
    void validateNonNull(Predicate<DbRole> filter, String nullErrorMessage, ValidationContext ctx, List<Validation> validations, ParamSpec<?> paramSpec) {
        DbService yarn = ctx.getService();
        Set<DbRole> nodeManagers = yarn.getRolesWithType(YarnServiceHandler.RoleNames.NODEMANAGER.name());
        // Roles whose value is missing are reported; roles whose value fails to parse are not.
        Set<String> badHosts = getHostsWhereParamIsUndefined(filter, paramSpec, nodeManagers);
        int badHostCount = badHosts.size();
        List<String> firstBadHosts = firstTenHosts(badHosts);
        if (!badHosts.isEmpty()) {
            validations.add(Validation.error(ctx, MessageWithArgs.of(nullErrorMessage,
                String.join(",", firstBadHosts),
                Integer.toString(badHostCount),
                paramSpec.getDisplayName())));
        }
    }

    /**
     * Filters down the supplied set of DbRoles whose ParamSpec is set false.
     *
     * @param hostFilter further filter the DbRoles to evaluate.
     * @param param The ParamSpec to query the ValidationContext with
     * @param nodeManagers
     * @return Set of hostnames which has ParamSpec set false.
     */
    private static Set<String> getHostsWhereParamIsFalse(Predicate<DbRole> hostFilter, ParamSpec<Boolean> param, Set<DbRole> nodeManagers) {
        return getMatchingHosts(hostFilter, r -> {
            try {
                // Unboxing means a null value throws NullPointerException here instead of
                // matching, so validateNonNull is the check for missing values.
                return !param.extract(r);
            } catch (ParamParseException e) {
                // TODO: should this really not be an error?
                return false;
            }
        }, param, nodeManagers);
    }

    /**
     * Filters down the supplied set of DbRoles whose ParamSpec is null
     *
     * @param hostFilter further filter the DbRoles to evaluate.
     * @param param The ParamSpec to query the ValidationContext with
     * @param nodeManagers
     * @return Set of hostnames which has ParamSpec set to null.
     */
    private static Set<String> getHostsWhereParamIsUndefined(Predicate<DbRole> hostFilter, ParamSpec<?> param, Set<DbRole> nodeManagers) {
        return getMatchingHosts(hostFilter, r -> {
            try {
                return param.extract(r) == null;
            } catch (ParamParseException e) {
                // TODO: should this really not be an error?
                return false;
            }
        }, param, nodeManagers);
    }

    /**
     * Returns a set of hostnames of supplied DbRoles filtered by Predicate chain ``hostFilter and paramSpecFilter``
     *
     * @param hostFilter    Filter for selecting roles by user defined criteria.
     * @param paramSpecFilter User supplied query for further filter the roles based on ParamSpec
     * @param param The ParamSpec to query the ValidationContext with
     * @param nodeManagers
     * @return set of matching host names.
     */
    private static Set<String> getMatchingHosts(Predicate<DbRole> hostFilter, Predicate<DbRole> paramSpecFilter, ParamSpec<?> param, Set<DbRole> nodeManagers) {
        Set<String> badHosts = nodeManagers.stream().filter(hostFilter)
            .filter(paramSpecFilter)
            .map(r -> r.getHost().getName())
            .collect(Collectors.toSet());
        return badHosts;
    }

    /**
     * Given a set of hostnames this method returns at most 10 of them, in the set's iteration order.
     * The use of this method is to not overwhelm the caller with a long list of hostnames when
     * the cluster has a large number of nodes.
     *
     * @param badHosts The entire set of badHostnames.
     *                 If there are down filters applied to the set then this should contain the
     *                 filtered hostnames.
     * @return List of first 10 hostnames.
     */
    @VisibleForTesting
    static List<String> firstTenHosts(Set<String> badHosts) {
        // The source is a hash set, so which ten names appear is not predictable.
        return badHosts.stream().limit(10).collect(Collectors.toList());
    }


    /**
     * Only role and role-config-group levels carry per-role values; every other level returns
     * null, and callers skip the check.
     */
    public static ConfigValueProvider getConfigValueProvider(ValidationContext ctx) {
        switch (ctx.getLevel()) {
            case ROLE:
                return ctx.getRole();
            case ROLE_CONFIG_GROUP:
                return ctx.getRoleConfigGroup();
            default:
                return null;
        }
    }

    /**
     * The allowed values (a comma separated list) should contain the default values.
     * This method takes these values along with the error message and if the defaults
     * are not a subset of allowed it adds a validation error.
     *
     * @param ctx The ValidationContext this service is associated with.
     * @param validations
     * @param allowed The StringListParam describing the a list of allowed values.
     * @param defaults The StringListParam describing list of comma separated default values.
     * @param errorMessage The error message a.k.a. the reason the defaults is not in the allowed values.
     */
    public static void validateListParamSpecIsContained(ValidationContext ctx, List<Validation> validations,
                                                        StringListParamSpec allowed, StringListParamSpec defaults, String errorMessage) {
        try {
            ConfigValueProvider provider = getConfigValueProvider(ctx);
            if (provider == null)
                return;
            List<String> allowedList = allowed.extract(provider);
            if (allowedList == null)
                return;
            // Entries are trimmed on both sides so stray spaces around commas do not cause false
            // mismatches.
            allowedList = allowedList.stream().map(String::trim).collect(Collectors.toList());
            List<String> defaultList = defaults.extract(provider);
            // A missing allowed or default list skips the check instead of reporting an error.
            if (defaultList == null)
                return;
            defaultList = defaultList.stream().map(String::trim).collect(Collectors.toList());
            // Containment ignores duplicates and order, e.g. defaults "a,a" against allowed "a"
            // passes.
            if (!CollectionUtils.containsAll(allowedList, defaultList)) {
                validations.add(Validation.error(ctx, MessageWithArgs.of(errorMessage, String.join(",", defaultList), String.join(",", allowedList))));
            }
        } catch (ParamParseException ignored) { }
    }
}
