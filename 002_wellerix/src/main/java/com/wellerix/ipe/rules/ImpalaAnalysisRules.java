package com.wellerix.ipe.rules;

import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.google.common.collect.ImmutableList;

/**
 * The analysis rules that derive attributes of Impala queries from their runtime profiles.
 */
public class ImpalaAnalysisRules {
  private static final String KEY_FORMAT = "impala.analysis.%s.%s";

  private ImpalaAnalysisRules() {
  }

  /** All the rules, in the order they run. */
  public static ImmutableList<AnalysisRule<ImpalaRuntimeProfileTree>>
      getRules() {
    return ImmutableList.<AnalysisRule<ImpalaRuntimeProfileTree>>of(
        new ImpalaSummaryAnalysisRule(), new ImpalaCounterAnalysisRule());
  }

  /** The metadata of a rule's attribute, with the message keys of its name and description. */
  static AttributeMetadata metadata(String name, AttributeDataType type) {
    return AttributeMetadata.newBuilder()
        .setName(name)
        .setDisplayNameKey(String.format(KEY_FORMAT, name, "name"))
        .setDescriptionKey(String.format(KEY_FORMAT, name, "description"))
        .setFilterType(type)
        .setValidValues(ImmutableList.<String>of())
        .setSupportsHistograms(type.isNumeric())
        .build();
  }
}
