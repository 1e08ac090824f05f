package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.MR2Counter;
import com.wellerix.ipe.rules.AnalysisRule;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Keeps the MapReduce counters of a MapReduce application as attributes of the application,
 * named by a prefix that stands for the counter's group and the counter's name in lower case,
 * e.g. "task_counter_map_input_records". Counters of other groups than the standard ones are
 * not kept. The attributes are many and raw, so they are not offered as filters.
 */
public class MR2CountersAnalysisRule implements AnalysisRule<AvroYarnApplicationDetails> {

  /** The prefix of each standard counter group. */
  private static final ImmutableMap<String, String> GROUP_PREFIXES =
      ImmutableMap.<String, String>builder()
          .put("org.apache.hadoop.mapreduce.FileSystemCounter", "file_system_counter_")
          .put("org.apache.hadoop.mapreduce.JobCounter", "job_counter_")
          .put("org.apache.hadoop.mapreduce.TaskCounter", "task_counter_")
          .put("org.apache.hadoop.mapreduce.lib.input.FileInputFormatCounter",
              "file_input_format_counter_")
          .put("org.apache.hadoop.mapreduce.lib.output.FileOutputFormatCounter",
              "file_output_format_counter_")
          .put("Shuffle Errors", "shuffle_errors_counter_")
          .build();

  /** The prefixes of the attributes that the rule makes. */
  public static final ImmutableList<String> PREFIXES =
      ImmutableList.copyOf(GROUP_PREFIXES.values());

  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    return ImmutableList.of();
  }

  @Override
  public Map<String, String> process(AvroYarnApplicationDetails details) {
    Preconditions.checkNotNull(details);
    Map<String, String> attributes = Maps.newHashMap();
    if (details.getMr2Data() == null || details.getMr2Data().getCounters() == null) {
      return attributes;
    }
    for (MR2Counter counter : details.getMr2Data().getCounters()) {
      String prefix = GROUP_PREFIXES.get(counter.getGroup());
      if (prefix != null) {
        attributes.put(prefix + counter.getName().toLowerCase(),
            String.valueOf(counter.getValue()));
      }
    }
    return attributes;
  }
}
