package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * Runs its evaluators only when the HDFS service of the context uses the quorum journal (has
 * JournalNodes), or, when built with nonQuorumJournal, only when it does not.
 */
public class QuorumJournalConditionalEvaluator extends AbstractGenericConfigEvaluator {

  private final boolean nonQuorumJournal;
  private final List<GenericConfigEvaluator> evaluators;

  public QuorumJournalConditionalEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
      boolean nonQuorumJournal, GenericConfigEvaluator... evaluators) {
    super(roleTypesToEmitFor, null);
    this.nonQuorumJournal = nonQuorumJournal;
    this.evaluators = ImmutableList.copyOf(evaluators);
  }

  /** Whether the HDFS service has JournalNodes. */
  static boolean usesQuorumJournal(DbService hdfs) {
    return hdfs != null && !hdfs.getRolesWithType(
        HdfsServiceHandler.RoleNames.JOURNALNODE.name()).isEmpty();
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    if (usesQuorumJournal(context.getService()) == nonQuorumJournal) {
      return ImmutableList.of();
    }
    List<EvaluatedConfig> result = Lists.newArrayList();
    for (GenericConfigEvaluator evaluator : evaluators) {
      result.addAll(evaluator.evaluateConfig(context));
    }
    return result;
  }
}
