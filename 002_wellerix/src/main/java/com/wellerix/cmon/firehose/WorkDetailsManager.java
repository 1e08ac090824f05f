package com.wellerix.cmon.firehose;

import com.wellerix.ipe.rules.AnalysisRule;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the analysis rules of a work type over the details of a work item and gathers the
 * attributes they derive. A rule may not set an attribute that the work item itself has (a
 * predefined one), and a rule that fails leaves out only its own attributes.
 *
 * @param <T> the type of the details
 */
public class WorkDetailsManager<T> {
  private static final Logger LOG = LoggerFactory.getLogger(WorkDetailsManager.class);

  private final ImmutableList<AnalysisRule<T>> rules;
  private final ImmutableSet<String> predefinedAttributes;
  private final ImmutableList<AttributeMetadata> attributeMetadata;

  public WorkDetailsManager(ImmutableList<AnalysisRule<T>> rules,
      ImmutableSet<String> predefinedAttributes) {
    this.rules = Preconditions.checkNotNull(rules);
    this.predefinedAttributes = Preconditions.checkNotNull(predefinedAttributes);
    ImmutableList.Builder<AttributeMetadata> builder = ImmutableList.builder();
    for (AnalysisRule<T> rule : rules) {
      for (AttributeMetadata metadata : rule.getFilterMetadata()) {
        Preconditions.checkArgument(!predefinedAttributes.contains(metadata.getName()),
            "Analysis rule attribute %s clashes with a predefined attribute",
            metadata.getName());
        builder.add(metadata);
      }
    }
    this.attributeMetadata = builder.build();
  }

  /** The attributes that the rules may derive. */
  public ImmutableList<AttributeMetadata> getAttributeMetadata() {
    return attributeMetadata;
  }

  /** The attributes that the rules derive from the details. */
  public Map<String, String> process(T details) {
    Preconditions.checkNotNull(details);
    Map<String, String> attributes = Maps.newHashMap();
    for (AnalysisRule<T> rule : rules) {
      Map<String, String> derived;
      try {
        derived = rule.process(details);
      } catch (RuntimeException e) {
        LOG.warn("Analysis rule " + rule.getClass().getSimpleName() + " failed", e);
        continue;
      }
      for (Map.Entry<String, String> entry : derived.entrySet()) {
        if (!predefinedAttributes.contains(entry.getKey())) {
          attributes.put(entry.getKey(), entry.getValue());
        }
      }
    }
    return attributes;
  }
}
