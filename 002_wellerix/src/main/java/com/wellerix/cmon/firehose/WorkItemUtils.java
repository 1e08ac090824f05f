package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.nozzle.AvroFilterType;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.enterprise.Translator;
import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.AnalysisRule;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.wellerix.ipe.rules.ImpalaAnalysisRules;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * Helpers shared by the work items (Impala queries, YARN applications): their analysis rules and
 * the Avro form of their attribute metadata.
 */
public class WorkItemUtils {

  private WorkItemUtils() {
  }

  /** The rules that derive attributes of Impala queries from their runtime profiles. */
  public static ImmutableList<AnalysisRule<ImpalaRuntimeProfileTree>>
      generateAnalysisRulesForIMPALA() {
    return ImpalaAnalysisRules.getRules();
  }

  /** The rules that derive attributes of YARN applications from their details. */
  public static ImmutableList<AnalysisRule<AvroYarnApplicationDetails>>
      generateAnalysisRulesForYARN() {
    return ImmutableList.<AnalysisRule<AvroYarnApplicationDetails>>of(
        new MR2CountersAnalysisRule());
  }

  /** The Avro form of an attribute type. */
  public static AvroFilterType getAvroFilterType(AttributeDataType type) {
    Preconditions.checkNotNull(type);
    return AvroFilterType.valueOf(type.name());
  }

  /**
   * The Avro form of an attribute's metadata, with its name and description in the current
   * locale, and whether the pages show it by default.
   */
  public static AvroFilterMetadata toAvroFilterMetadata(AttributeMetadata metadata,
      Collection<String> workloadAttributes, Collection<String> singleItemAttributes) {
    Preconditions.checkNotNull(metadata);
    return AvroFilterMetadata.newBuilder()
        .setName(metadata.getName())
        .setDisplayName(Translator.t(metadata.getDisplayNameKey()))
        .setDescription(Translator.t(metadata.getDescriptionKey()))
        .setFilterType(getAvroFilterType(metadata.getFilterType()))
        .setSupportsHistograms(metadata.getSupportsHistograms())
        .setWorkloadDefault(workloadAttributes.contains(metadata.getName()))
        .setSingleItemDefault(singleItemAttributes.contains(metadata.getName()))
        .setValidValues(metadata.getValidValues().isEmpty() ?
            null : ImmutableList.copyOf(metadata.getValidValues()))
        .build();
  }
}
