package com.wellerix.cmon.firehose;

import com.wellerix.cmon.YarnCounterDescription;
import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;

/**
 * The attributes of YARN applications: those every application has, those of MapReduce jobs,
 * and one for each MapReduce counter that the service monitor is set to keep.
 */
public class YarnApplicationFilterHandlerFactory {
  private static final String KEY_FORMAT = "yarn.analysis.%s.%s";

  /** The attributes every application (or MapReduce job) has, with their types. */
  private static final ImmutableMap<String, AttributeDataType> PREDEFINED =
      ImmutableMap.<String, AttributeDataType>builder()
          .put("application_id", AttributeDataType.STRING)
          .put("name", AttributeDataType.STRING)
          .put("user", AttributeDataType.STRING)
          .put("pool", AttributeDataType.STRING)
          .put("state", AttributeDataType.STRING)
          .put("executing", AttributeDataType.BOOLEAN)
          .put("application_duration", AttributeDataType.MILLISECONDS)
          .put("progress", AttributeDataType.NUMBER)
          .put("application_tags", AttributeDataType.STRING)
          .put("allocated_memory_seconds", AttributeDataType.NUMBER)
          .put("allocated_vcore_seconds", AttributeDataType.NUMBER)
          .put("allocated_mb", AttributeDataType.NUMBER)
          .put("allocated_vcores", AttributeDataType.NUMBER)
          .put("running_containers", AttributeDataType.NUMBER)
          .put("maps_total", AttributeDataType.NUMBER)
          .put("maps_completed", AttributeDataType.NUMBER)
          .put("reduces_total", AttributeDataType.NUMBER)
          .put("reduces_completed", AttributeDataType.NUMBER)
          .build();

  private YarnApplicationFilterHandlerFactory() {
  }

  /** The names of the attributes that every application has. */
  public static ImmutableSet<String> getPredefinedFilterPredicates() {
    return PREDEFINED.keySet();
  }

  /** The metadata of the attributes that every application has. */
  public static ImmutableSet<AttributeMetadata> getPredefinedAttributeMetadata() {
    ImmutableSet.Builder<AttributeMetadata> builder = ImmutableSet.builder();
    for (Map.Entry<String, AttributeDataType> entry : PREDEFINED.entrySet()) {
      builder.add(metadata(entry.getKey(), entry.getValue()));
    }
    return builder.build();
  }

  /**
   * The metadata of the attributes of the counters, each named after the counter in lower case,
   * e.g. "combine_input_records". Byte counters count bytes, "MILLIS" counters milliseconds.
   */
  public static ImmutableList<AttributeMetadata> getCounterAttributeMetadata(
      List<YarnCounterDescription> counters) {
    Preconditions.checkNotNull(counters);
    ImmutableList.Builder<AttributeMetadata> builder = ImmutableList.builder();
    for (YarnCounterDescription counter : counters) {
      String name = counter.getCounterName().toLowerCase();
      AttributeDataType type = AttributeDataType.NUMBER;
      if (name.contains("bytes")) {
        type = AttributeDataType.BYTES;
      } else if (name.contains("millis")) {
        type = AttributeDataType.MILLISECONDS;
      }
      builder.add(metadata(name, type));
    }
    return builder.build();
  }

  private static AttributeMetadata metadata(String name, AttributeDataType type) {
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
