package com.wellerix.ipe.rules;

import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Takes attributes of an Impala query from the info strings of the summary node of its profile:
 * the admission pool and result, the session, the users, the client's address, the Impala
 * version, the status, and whether tables miss statistics.
 */
public class ImpalaSummaryAnalysisRule implements AnalysisRule<ImpalaRuntimeProfileTree> {

  /** Attribute name to the info string that holds its value. */
  private static final ImmutableMap<String, String> STRING_ATTRIBUTES =
      ImmutableMap.<String, String>builder()
          .put("pool", "Request Pool")
          .put("admission_result", "Admission result")
          .put("session_id", "Session ID")
          .put("session_type", "Session Type")
          .put("connected_user", "Connected User")
          .put("delegated_user", "Delegated User")
          .put("network_address", "Network Address")
          .put("impala_version", "Impala Version")
          .put("query_status", "Query Status")
          .build();

  /** Attributes that are true when the info string is present. */
  private static final ImmutableMap<String, String> PRESENCE_ATTRIBUTES = ImmutableMap.of(
      "stats_missing", "Tables Missing Stats",
      "stats_corrupt", "Tables With Corrupt Table Stats");

  private static final ImmutableList<AttributeMetadata> METADATA;
  static {
    ImmutableList.Builder<AttributeMetadata> builder = ImmutableList.builder();
    for (String name : STRING_ATTRIBUTES.keySet()) {
      builder.add(ImpalaAnalysisRules.metadata(name, AttributeDataType.STRING));
    }
    for (String name : PRESENCE_ATTRIBUTES.keySet()) {
      builder.add(ImpalaAnalysisRules.metadata(name, AttributeDataType.BOOLEAN));
    }
    METADATA = builder.build();
  }

  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    return METADATA;
  }

  @Override
  public Map<String, String> process(ImpalaRuntimeProfileTree tree) {
    Preconditions.checkNotNull(tree);
    Map<String, String> attributes = Maps.newHashMap();
    if (tree.getSummaryNode() == null) {
      return attributes;
    }
    for (Map.Entry<String, String> entry : STRING_ATTRIBUTES.entrySet()) {
      String value = tree.getSummaryInfoString(entry.getValue());
      if (value != null && !value.isEmpty()) {
        attributes.put(entry.getKey(), value);
      }
    }
    for (Map.Entry<String, String> entry : PRESENCE_ATTRIBUTES.entrySet()) {
      String value = tree.getSummaryInfoString(entry.getValue());
      attributes.put(entry.getKey(), String.valueOf(value != null && !value.isEmpty()));
    }
    return attributes;
  }
}
