package com.wellerix.cmon.firehose;

import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * The attributes of Impala queries: those every query has (its id, statement, type, state,
 * duration, ...) and those the analysis rules derive from its runtime profile.
 */
public class ImpalaQueryFilterHandlerFactory {
  public static final String QUERY_ID = "query_id";
  public static final String STATEMENT = "statement";
  public static final String QUERY_TYPE = "query_type";
  public static final String QUERY_STATE = "query_state";
  public static final String QUERY_DURATION = "query_duration";
  public static final String ROWS_PRODUCED = "rows_produced";
  public static final String USER = "user";
  public static final String DATABASE = "database";
  public static final String COORDINATOR_HOST_ID = "coordinator_host_id";
  public static final String EXECUTING = "executing";

  private ImpalaQueryFilterHandlerFactory() {
  }

  /** The names of the attributes that every query has. */
  public static ImmutableSet<String> getPredefinedFilterPredicates() {
    return ImmutableSet.of(QUERY_ID, STATEMENT, QUERY_TYPE, QUERY_STATE, QUERY_DURATION,
        ROWS_PRODUCED, USER, DATABASE, COORDINATOR_HOST_ID, EXECUTING);
  }

  /** The metadata of the attributes that every query has. */
  public static ImmutableSet<AttributeMetadata> getPredefinedAttributeMetadata() {
    return getPredefinedAttributeMetadata(Constants.DEFAULT_IMPALA_QUERY_STATES,
        Constants.DEFAULT_IMPALA_QUERY_TYPES);
  }

  private static ImmutableSet<AttributeMetadata> getPredefinedAttributeMetadata(
      Collection<String> queryStates, Collection<String> queryTypes) {
    return ImmutableSet.of(
        metadata(QUERY_ID, AttributeDataType.STRING, null),
        metadata(STATEMENT, AttributeDataType.STRING, null),
        metadata(QUERY_TYPE, AttributeDataType.STRING, queryTypes),
        metadata(QUERY_STATE, AttributeDataType.STRING, queryStates),
        metadata(QUERY_DURATION, AttributeDataType.MILLISECONDS, null),
        metadata(ROWS_PRODUCED, AttributeDataType.NUMBER, null),
        metadata(USER, AttributeDataType.STRING, null),
        metadata(DATABASE, AttributeDataType.STRING, null),
        metadata(COORDINATOR_HOST_ID, AttributeDataType.STRING, null),
        metadata(EXECUTING, AttributeDataType.BOOLEAN, null));
  }

  private static AttributeMetadata metadata(String name, AttributeDataType type,
      Collection<String> validValues) {
    return AttributeMetadata.newBuilder()
        .setName(name)
        .setDisplayNameKey(String.format("impala.analysis.%s.name", name))
        .setDescriptionKey(String.format("impala.analysis.%s.description", name))
        .setFilterType(type)
        .setValidValues(validValues == null ?
            ImmutableList.<String>of() : ImmutableList.copyOf(validValues))
        .setSupportsHistograms(type.isNumeric())
        .build();
  }

  /**
   * The filter handler factory of Impala queries: the predefined attributes (with the given
   * query states and types as the valid values of those attributes) and those of the analysis
   * rules of the details manager.
   */
  public static FilterHandlerFactory<ImpalaQuery> buildImpalaQueryFilterHandlerFactory(
      WorkDetailsManager<ImpalaRuntimeProfileTree> detailsManager,
      Collection<String> queryStates, Collection<String> queryTypes,
      ImpalaQueryAttributeGetter attributeGetter, Collection<String> workloadAttributes,
      Collection<String> singleQueryAttributes) {
    Preconditions.checkNotNull(detailsManager);
    List<AttributeMetadata> attributes =
        Lists.newArrayList(getPredefinedAttributeMetadata(queryStates, queryTypes));
    attributes.addAll(detailsManager.getAttributeMetadata());
    return new FilterHandlerFactory<ImpalaQuery>(attributes, attributeGetter,
        workloadAttributes, singleQueryAttributes);
  }
}
