/*
 * Merges several evaluators into one by running each against the same context in list order and
 * returning their joined configs as an immutable list.
 */
package com.wellerix.cmf.service.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

public class NestedEvaluator extends AbstractGenericConfigEvaluator {

  private final List<? extends GenericConfigEvaluator> evals;

  public NestedEvaluator(GenericConfigEvaluator... evals) {
    this(null, Lists.newArrayList(evals));
  }

  public NestedEvaluator(List<? extends GenericConfigEvaluator> evals) {
    this(null, evals);
  }

  public NestedEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
      GenericConfigEvaluator... evals) {
    this(roleTypesToEmitFor, Lists.newArrayList(evals));
  }

  /**
   * The role-type set goes to the parent, and the two shorter constructors pass null for it.
   */
  public NestedEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
      List<? extends GenericConfigEvaluator> evals) {
    super(roleTypesToEmitFor, null);
    // A list passed in is stored as given, not copied, so the caller's later changes show up at
    // evaluation; varargs are first copied into a new ArrayList.
    this.evals = evals;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context, String propertyName)
      throws ConfigGenException {
    List<EvaluatedConfig> ecs = Lists.newArrayList();
    for (GenericConfigEvaluator eval : evals) {
      // propertyName is ignored here, and an empty evals list gives an empty immutable list.
      ecs.addAll(eval.evaluateConfig(context));
    }
    return ImmutableList.copyOf(ecs);
  }

}
