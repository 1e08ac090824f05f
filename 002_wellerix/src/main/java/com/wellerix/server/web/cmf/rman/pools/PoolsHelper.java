/*
 * Reads, validates and stores fair-scheduler pool settings (allocations and placement rules) for a
 * YARN or Impala service, where each setting has a draft and a live config parameter chosen by
 * service type. Getters decode values from the service's config map and version through the
 * matching param spec. The draft setters parse JSON, stop on the first validation error and write
 * only the draft parameter through OperationsManager. deployDraft then optionally copies the
 * drafts into the live parameters and deletes the drafts. The class also builds default placement
 * rules, plus the error text and repair link shown when stored config cannot be read.
 */
package com.wellerix.server.web.cmf.rman.pools;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.FSConfigParamSpec;
import com.wellerix.cmf.service.config.FSRulesParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.yarn.FSConfigRule;
import com.wellerix.cmf.service.yarn.FSConfigRuleValidator;
import com.wellerix.cmf.service.yarn.FSSerializer;
import com.wellerix.cmf.service.yarn.QueuePlacementRule;
import com.wellerix.cmf.service.yarn.SchedulableAllocations;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import java.util.List;

public class PoolsHelper {

    /**
     * Shared by every instance; getFirstRuleValidationError runs it on one placement rule at a
     * time.
     */
    private static final FSConfigRuleValidator FS_RULE_VALIDATOR = new FSConfigRuleValidator();

    /**
     * Used both to list queue names from allocations and to check allocations before they are
     * saved.
     */
    private static final FSSerializer FS_SCHEDULER_UTILS =
            new FSSerializer(true);

    static boolean isYARN(DbService service) {
        return "YARN".equals(service.getServiceType());
    }

    static boolean isImpala(DbService service) {
        return "IMPALA".equals(service.getServiceType());
    }

    /**
     * Decodes the draft or live allocations against this service's own config map and version; a
     * service that is neither YARN nor Impala fails with IllegalArgumentException from
     * getAllocationsParamSpec.
     */
    SchedulableAllocations getSchedulableAllocations(DbService yarnOrImpalaService, boolean draft) throws ParamParseException {
        Preconditions.checkNotNull(yarnOrImpalaService);
        return getAllocationsParamSpec(yarnOrImpalaService, draft).extractFromStringMap(yarnOrImpalaService.getServiceConfigsMap(), yarnOrImpalaService.getServiceVersion());
    }

    /**
     * Picks one of four allocation specs from service type and the draft flag, e.g. an Impala
     * service with draft=true gets IMPALA_FS_SCHEDULED_ALLOCATIONS_DRAFT; every reader and writer
     * of allocations goes through here, so they all address the same parameter.
     */
    private FSConfigParamSpec getAllocationsParamSpec(DbService yarnOrImpala, boolean draft) {
        if (isYARN(yarnOrImpala)) {
            if (draft) {
                return YarnParams.YARN_FS_SCHEDULED_ALLOCATIONS_DRAFT;
            } else {
                return YarnParams.YARN_FS_SCHEDULED_ALLOCATIONS;
            }
        } else if (isImpala(yarnOrImpala)) {
            if (draft) {
                return ImpalaParams.IMPALA_FS_SCHEDULED_ALLOCATIONS_DRAFT;
            } else {
                return ImpalaParams.IMPALA_FS_SCHEDULED_ALLOCATIONS;
            }
        } else {
            throw new IllegalArgumentException("The service must be either impala or YARN");
        }
    }

    /**
     * Same four-way choice as getAllocationsParamSpec, for the placement-rule parameters.
     */
    private FSRulesParamSpec getRulesParamSpec(DbService yarnOrImpala, boolean draft) {
        if (isYARN(yarnOrImpala)) {
            if (draft) {
                return YarnParams.YARN_FS_SCHEDULE_RULES_DRAFT;
            } else {
                return YarnParams.YARN_FS_SCHEDULE_RULES;
            }
        } else if (isImpala(yarnOrImpala)) {
            if (draft) {
                return ImpalaParams.IMPALA_FS_SCHEDULE_RULES_DRAFT;
            } else {
                return ImpalaParams.IMPALA_FS_SCHEDULE_RULES;
            }
        } else {
            throw new IllegalArgumentException("The service must be either impala or YARN");
        }
    }

    /**
     * Always targets the draft parameter; the JSON is parsed with the YARN allocations spec for
     * both service types, and a ParamParseException from parsing reaches the caller before any
     * validation runs.
     */
    void setDraftScheduledAllocations(CmfEntityManager cmfEM, OperationsManager opsManager, DbService yarnOrImpalaService, String dataJson) throws ParamParseException {

        SchedulableAllocations allocs = YarnParams.YARN_FS_SCHEDULED_ALLOCATIONS.parse(dataJson);
        // Validate the config before saving it
        String firstAllocError = getFirstAllocationsValidationError(allocs);
        if (firstAllocError != null) {
            // Only the first error is reported, and nothing is stored while any error exists.
            throw new IllegalStateException(firstAllocError);
        }
        setScheduledAllocations(cmfEM, opsManager, yarnOrImpalaService, allocs, true);
    }

    /**
     * Overwrites the draft or live allocations parameter of this service, depending on the flag.
     */
    private void setScheduledAllocations(CmfEntityManager cmfEM, OperationsManager opsManager, DbService yarnOrImpalaService, SchedulableAllocations allocs, boolean draft) {
        Preconditions.checkNotNull(yarnOrImpalaService);

        opsManager.setConfig(cmfEM, getAllocationsParamSpec(yarnOrImpalaService,draft), allocs, yarnOrImpalaService, null, null, null, null);
    }

    /**
     * Removes the parameter instead of storing an empty value; deployDraft uses this to clear the
     * draft once it has been handled.
     */
    private void deleteScheduledAllocations(CmfEntityManager cmfEM, OperationsManager opsManager, DbService yarnOrImpalaService, boolean draft) {
        Preconditions.checkNotNull(yarnOrImpalaService);
        opsManager.deleteConfig(cmfEM, getAllocationsParamSpec(yarnOrImpalaService, draft), yarnOrImpalaService, null, null, null, null);
    }

    /**
     * Reads the draft or live placement rules the same way getSchedulableAllocations reads
     * allocations.
     */
    List<FSConfigRule> getFairSchedulerConfigRules(DbService yarnOrImpalaService, boolean draft) throws ParamParseException {
        Preconditions.checkNotNull(yarnOrImpalaService);
        return getRulesParamSpec(yarnOrImpalaService,draft).extractFromStringMap(yarnOrImpalaService.getServiceConfigsMap(), yarnOrImpalaService.getServiceVersion());
    }

    /**
     * Draft-only counterpart of setDraftScheduledAllocations for rule lists, also parsed with the
     * YARN rules spec for both service types.
     */
    void setDraftFairSchedulerConfigRules(CmfEntityManager cmfEM, OperationsManager opsManager, DbService yarnOrImpalaService, String dataJson) throws ParamParseException {

        List<FSConfigRule> rules = YarnParams.YARN_FS_SCHEDULE_RULES.parse(dataJson);
        // Validate the rules before saving it.
        String firstRuleError = getFirstRuleValidationError(rules);
        if (firstRuleError != null) {
            // The whole list is rejected on the first invalid rule, so no partial list is stored.
            throw new IllegalStateException(firstRuleError);
        }
        setFairSchedulerConfigRules(cmfEM, opsManager, yarnOrImpalaService, rules, true);
    }

    private void setFairSchedulerConfigRules(CmfEntityManager cmfEM, OperationsManager opsManager, DbService yarnOrImpalaService, List<FSConfigRule> rules, boolean draft) {
        Preconditions.checkNotNull(yarnOrImpalaService);
        opsManager.setConfig(cmfEM, getRulesParamSpec(yarnOrImpalaService,draft), rules, yarnOrImpalaService, null, null, null, null);
    }

    private void deleteFairSchedulerConfigRules(CmfEntityManager cmfEM, OperationsManager opsManager, DbService yarnOrImpalaService, boolean draft) {
        Preconditions.checkNotNull(yarnOrImpalaService);
        opsManager.deleteConfig(cmfEM, getRulesParamSpec(yarnOrImpalaService,draft), yarnOrImpalaService, null, null, null, null);
    }

    /**
     * Names come from the decoded allocations, so a decoding failure surfaces here as
     * ParamParseException.
     */
    List<String> getQueueNames(DbService yarnOrImpalaService, boolean draft) throws ParamParseException {
        return FS_SCHEDULER_UTILS.getQueueNames(getSchedulableAllocations(yarnOrImpalaService, draft));
    }

    /**
     * Returns null when the allocations pass; otherwise only the first error is returned,
     * translated through I18n.
     */
    String getFirstAllocationsValidationError(SchedulableAllocations allocs) {
        List<FSSerializer.ValidationError> errors = FS_SCHEDULER_UTILS.getValidationErrors(allocs);
        return errors.isEmpty() ? null : I18n.t(errors.get(0).messageWithArgs);
    }

    /**
     * Scans rules in list order and returns the first error of the first failing rule, without the
     * I18n translation the allocations check applies; an empty list yields null.
     */
    String getFirstRuleValidationError(List<FSConfigRule> rules) {
        for (FSConfigRule rule : rules) {
            List<String> errors = FS_RULE_VALIDATOR.getValidationErrors(rule);
            if (!errors.isEmpty()) {
                return errors.get(0);
            }
        }
        return null;
    }

    /**
     * Starts from the inputs used for Impala and any other type (no undeclared pools, no user as
     * default, no default pool creation, default rule included), and only a YARN service overrides
     * them from its config.
     */
    List<QueuePlacementRule> computeDefaultQueuePlacementRules(DbService yarnOrImpalaService /* yarn or Impala*/) throws ParamParseException {
        boolean allowUndeclaredPools = false;
        boolean userAsDefault = false;
        boolean allowDefaultPoolCreation = false;
        boolean includeDefaultRule = true;
        // determine the default queue placement rules.
        if (isYARN(yarnOrImpalaService)) {
            // get the yarn service's config.
            DbService yarnService = yarnOrImpalaService;
            allowUndeclaredPools = YarnParams.YARN_SCHEDULER_FAIR_ALLOW_UNDECLARED_POOLS.extractFromStringMap(
                    yarnService.getServiceConfigsMap(),
                    yarnService.getServiceVersion());
            userAsDefault = YarnParams.RM_FAIR_USER_AS_DEFAULT_QUEUE.extractFromStringMap(
                    yarnService.getServiceConfigsMap(),
                    yarnService.getServiceVersion());
            // YARN always allows default pool creation, whatever the two config flags say.
            allowDefaultPoolCreation = true;
            // A YARN service at CDH7_1_0 or later gets includeDefaultRule=false; an older one
            // keeps true, as does Impala.
            if (yarnService.getServiceVersion().atLeast(CdhReleases.CDH7_1_0)) {
                includeDefaultRule = false;
            }
        } else if (isImpala(yarnOrImpalaService)) {
            // These equal the starting values, so Impala and unknown types end up with identical
            // inputs.
            allowUndeclaredPools = false;
            userAsDefault = false;
            allowDefaultPoolCreation = false;
        }
        List<QueuePlacementRule> rules = SchedulableAllocations.newDefaultQueuePlacementRules(allowUndeclaredPools,
                userAsDefault,
                allowDefaultPoolCreation,
                includeDefaultRule);
        return rules;
    }

    /**
     * Handles allocations first, then rules, each only when its draft value is non-null. With
     * updateActualVersion false the drafts are simply discarded and the live values are left
     * alone. With true the live value is written before the draft is deleted, so if the write
     * throws, the draft remains.
     */
    void deployDraft(CmfEntityManager cmfEM, OperationsManager opsManager, DbService service, boolean updateActualVersion)
            throws ParamParseException {

        SchedulableAllocations allocs = getSchedulableAllocations(service, true);
        if (allocs != null) {
            if (updateActualVersion) {
                setScheduledAllocations(cmfEM, opsManager, service, allocs, false);
            }
            deleteScheduledAllocations(cmfEM, opsManager, service, true);
        }

        List<FSConfigRule> rules = getFairSchedulerConfigRules(service, true);
        if (rules != null) {
            if (updateActualVersion) {
                setFairSchedulerConfigRules(cmfEM, opsManager, service, rules, false);
            }
            deleteFairSchedulerConfigRules(cmfEM, opsManager, service, true);
        }
    }

    /**
     * Combines the throwable's message and the repair link into one translated message.
     */
    String getErrorMessage(String errorRepairLink, Throwable t) {
        return I18n.t("message.rman.pools.repairErrorAjax", t.getMessage(), errorRepairLink);
    }

    /**
     * The link always points at the live allocations parameter, never the draft, in the generic
     * config dialog for this service.
     */
    String getErrorRepairLink(DbService yarnOrImpala) {
        ParamSpec<?> paramSpec = getAllocationsParamSpec(yarnOrImpala, false);
        String url = CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(yarnOrImpala, paramSpec);
        return url;
    }
}
