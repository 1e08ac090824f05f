/*
 * Builds two name-to-metadata maps once, at class load: one for Impala queries and one for YARN
 * applications. Each map is filled first from the filter metadata of the work type's analysis
 * rules. It is then filled from the predefined attribute metadata, of which only numeric
 * attributes are added. getMetadata selects the map by work type and returns null for an unknown
 * name.
 */
package com.wellerix.cmon;

import com.wellerix.cmf.model.Work;
import com.wellerix.cmon.firehose.ImpalaQueryFilterHandlerFactory;
import com.wellerix.cmon.firehose.WorkItemUtils;
import com.wellerix.cmon.firehose.YarnApplicationFilterHandlerFactory;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.AnalysisRule;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Utilities around the various attributes (attribute names, attribute display
 * names, etc.) for all jobs.
 */
public class WorkAttributes {

  /**
   * Written only during static initialization and read afterwards by getMetadata.
   */
  private static Map<String, AttributeMetadata> impalaQueryMetadata = Maps.newHashMap();
  private static Map<String, AttributeMetadata> yarnAppMetadata = Maps.newHashMap();

  static {
    // Extract attributes for impala queries.
    addAnalysisRulesForIMPALA(impalaQueryMetadata);
    // Rules are added before the predefined attributes, so a numeric predefined attribute replaces
    // a rule attribute with the same name.
    addNonRuleBasedAttributes(ImpalaQueryFilterHandlerFactory.getPredefinedAttributeMetadata(),
        impalaQueryMetadata);

    // Extract attributes for yarn applications.
    addAnalysisRulesForYARN(yarnAppMetadata);
    addNonRuleBasedAttributes(YarnApplicationFilterHandlerFactory.getPredefinedAttributeMetadata(),
        yarnAppMetadata);
  }

  private static void addAnalysisRulesForYARN(Map<String, AttributeMetadata> filters) {
    Preconditions.checkNotNull(filters);

    ImmutableList<AnalysisRule<AvroYarnApplicationDetails>> rules =
        WorkItemUtils.generateAnalysisRulesForYARN();
    for (AnalysisRule<AvroYarnApplicationDetails> rule : rules) {
      List<AttributeMetadata> ruleMetadata = rule.getFilterMetadata();

      for (AttributeMetadata metadata : ruleMetadata) {
        // A later rule's metadata with the same name replaces an earlier one.
        filters.put(metadata.getName(), metadata);
      }
    }
  }

  private static void addAnalysisRulesForIMPALA(Map<String, AttributeMetadata> filters) {
    Preconditions.checkNotNull(filters);

    ImmutableList<AnalysisRule<ImpalaRuntimeProfileTree>> rules =
        WorkItemUtils.generateAnalysisRulesForIMPALA();
    for (AnalysisRule<ImpalaRuntimeProfileTree> rule : rules) {
      List<AttributeMetadata> ruleMetadata = rule.getFilterMetadata();

      for (AttributeMetadata metadata : ruleMetadata) {
        filters.put(metadata.getName(), metadata);
      }
    }
  }

  /**
   * Returns the attribute metadata for a work item type.
   */
  public static AttributeMetadata getMetadata(Work.WorkType workType, String name) {
    Preconditions.checkNotNull(workType);
    Preconditions.checkNotNull(name);

    if (workType.equals(Work.WorkType.IMPALA_QUERY)) {
      return impalaQueryMetadata.get(name);
    } else if (workType.equals(Work.WorkType.YARN_APPLICATION)) {
      return yarnAppMetadata.get(name);
    } else {
      // Any work type other than Impala query or YARN application is rejected, which also makes
      // WorkAggregatesConfig.fromJson throw for such types.
      throw new UnsupportedOperationException();
    }
  }

  private static void addNonRuleBasedAttributes(ImmutableSet<AttributeMetadata> allAttributes,
                                             Map<String, AttributeMetadata> metadataMap) {
    Preconditions.checkNotNull(allAttributes);
    Preconditions.checkNotNull(metadataMap);

    for (AttributeMetadata attributeMetadata : allAttributes) {
      // Non-numeric predefined attributes are skipped, so getMetadata returns null for them unless
      // a rule supplied the same name.
      if (attributeMetadata.isNumeric()) {
        metadataMap.put(attributeMetadata.getName(), attributeMetadata);
      }
    }
  }

}
