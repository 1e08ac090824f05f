package com.wellerix.server.web.cmf.rman.pools;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.yarn.FSConfigRule;
import com.wellerix.cmf.service.yarn.QueuePlacementRule;
import com.wellerix.cmf.service.yarn.SchedulableAllocations;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The resource pools configuration of a YARN or Impala service as the pools configuration page
 * edits it: the allocations and the placement rules (the saved drafts when there are any, else
 * the deployed ones), whether a draft waits to be deployed, and the placement rules that apply
 * when none are configured.
 */
public class PoolsConfigurationData {
  private static final PoolsHelper HELPER = new PoolsHelper();

  @JsonProperty private final SchedulableAllocations allocations;
  @JsonProperty private final List<FSConfigRule> rules;
  @JsonProperty private final boolean hasDraft;
  @JsonProperty private final List<QueuePlacementRule> defaultQueuePlacementRules;

  public PoolsConfigurationData(DbService yarnOrImpalaService) throws ParamParseException {
    SchedulableAllocations draftAllocations =
        HELPER.getSchedulableAllocations(yarnOrImpalaService, true);
    List<FSConfigRule> draftRules = HELPER.getFairSchedulerConfigRules(yarnOrImpalaService, true);
    hasDraft = draftAllocations != null || draftRules != null;
    allocations = draftAllocations != null ? draftAllocations
        : HELPER.getSchedulableAllocations(yarnOrImpalaService, false);
    rules = draftRules != null ? draftRules
        : HELPER.getFairSchedulerConfigRules(yarnOrImpalaService, false);
    defaultQueuePlacementRules = HELPER.computeDefaultQueuePlacementRules(yarnOrImpalaService);
  }
}
