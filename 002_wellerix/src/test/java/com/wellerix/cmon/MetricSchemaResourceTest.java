/*
 * Guards the metric schema's user-facing text. For each metric not skipped, it looks up the
 * translated name, description and unit labels, collects every missing message key, and fails once
 * at the end with a sorted list to paste into the properties file. Each translated name must equal
 * its own normalized form, which is built by capitalizing every word and then restoring fixed
 * spellings from REPLACEMENTS. Names ending in _avg_time or _num_ops must also end in a matching
 * phrase. A second test requires every weighting metric to be a counter, and main prints the
 * cross-entity aggregate texts that the resource check skips.
 */
package com.wellerix.cmon;

import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.WordUtils;
import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests for MetricSchema.
 */
public class MetricSchemaResourceTest {

  private static final Logger LOG = LoggerFactory.getLogger(MetricSchemaResourceTest.class);

  /**
   * Holds the exact spelling that a capitalized word is turned back into. With ignoreIfFirst set,
   * the word is left capitalized when it opens a title.
   */
  private static class Replacement {
    public final String word;
    public final boolean ignoreIfFirst;
    Replacement(String word) { this(word, false); }
    Replacement(String word, boolean ignoreIfFirst) {
      this.word = word;
      this.ignoreIfFirst = ignoreIfFirst;
    }
  }

  /**
   * Keyed by WordUtils.capitalizeFully of the word, the same transform normalizeTitle applies
   * before its lookup. So "HDFS" is stored as "Hdfs", "Non-HDFS" as "Non-hdfs" because a hyphen is
   * not a word break, and "(RPC)" as "(rpc)". Two words with the same capitalized form give
   * duplicate keys, which the ImmutableMap builder rejects in build(), and class initialization
   * then fails.
   */
  public static final ImmutableMap<String, Replacement> REPLACEMENTS;
  static {
    ImmutableMap.Builder<String, Replacement> builder = ImmutableMap.builder();
    addReplacement(builder, new Replacement("HiveServer2"));
    addReplacement(builder, new Replacement("API"));
    addReplacement(builder, new Replacement("ApplicationMaster"));
    addReplacement(builder, new Replacement("IO"));
    addReplacement(builder, new Replacement("MB"));
    addReplacement(builder, new Replacement("ID"));
    addReplacement(builder, new Replacement("IDs"));
    addReplacement(builder, new Replacement("CPU"));
    addReplacement(builder, new Replacement("CPUs"));
    addReplacement(builder, new Replacement("JVM"));
    addReplacement(builder, new Replacement("DDL"));
    addReplacement(builder, new Replacement("ACL"));
    addReplacement(builder, new Replacement("ACLs"));
    addReplacement(builder, new Replacement("RPC"));
    addReplacement(builder, new Replacement("RPCs"));
    addReplacement(builder, new Replacement("(RPC)"));
    addReplacement(builder, new Replacement("IPC"));
    addReplacement(builder, new Replacement("IPCs"));
    addReplacement(builder, new Replacement("IOPS"));
    addReplacement(builder, new Replacement("JSON"));
    addReplacement(builder, new Replacement("WAL"));
    addReplacement(builder, new Replacement("HBase"));
    addReplacement(builder, new Replacement("HDFS"));
    addReplacement(builder, new Replacement("Non-HDFS"));
    addReplacement(builder, new Replacement("(Receive)"));
    addReplacement(builder, new Replacement("(Transmit)"));
    addReplacement(builder, new Replacement("(NameNode)"));
    addReplacement(builder, new Replacement("(JournalNode)"));
    addReplacement(builder, new Replacement("(Cumulative)"));
    addReplacement(builder, new Replacement("(Allocated"));
    addReplacement(builder, new Replacement("(Internal"));
    addReplacement(builder, new Replacement("IOWait"));
    addReplacement(builder, new Replacement("IRQ"));
    addReplacement(builder, new Replacement("TCP"));
    addReplacement(builder, new Replacement("ESTABLISHED"));
    addReplacement(builder, new Replacement("SYN_SENT"));
    addReplacement(builder, new Replacement("SYN_RECV"));
    addReplacement(builder, new Replacement("FIN_WAIT1"));
    addReplacement(builder, new Replacement("FIN_WAIT2"));
    addReplacement(builder, new Replacement("TIME_WAIT"));
    addReplacement(builder, new Replacement("CLOSING"));
    addReplacement(builder, new Replacement("LISTEN"));
    addReplacement(builder, new Replacement("LAST_ACK"));
    addReplacement(builder, new Replacement("CLOSE_WAIT"));
    addReplacement(builder, new Replacement("TaskTracker"));
    addReplacement(builder, new Replacement("TaskTrackers"));
    addReplacement(builder, new Replacement("JobTracker"));
    addReplacement(builder, new Replacement("JobTrackers"));
    addReplacement(builder, new Replacement("ResourceManager"));
    addReplacement(builder, new Replacement("NodeManager"));
    addReplacement(builder, new Replacement("NodeManagers"));
    addReplacement(builder, new Replacement("DataNode"));
    addReplacement(builder, new Replacement("DataNodes"));
    addReplacement(builder, new Replacement("NameNode"));
    addReplacement(builder, new Replacement("NameNodes"));
    addReplacement(builder, new Replacement("JournalNode"));
    addReplacement(builder, new Replacement("JournalNodes"));
    addReplacement(builder, new Replacement("RegionServer"));
    addReplacement(builder, new Replacement("RegionServers"));
    addReplacement(builder, new Replacement("ZooKeeper"));
    addReplacement(builder, new Replacement("YARN"));
    addReplacement(builder, new Replacement("StateStore"));
    addReplacement(builder, new Replacement("HLog"));
    addReplacement(builder, new Replacement("HFile"));
    addReplacement(builder, new Replacement("HFiles"));
    addReplacement(builder, new Replacement("HRegion"));
    addReplacement(builder, new Replacement("HRegions"));
    addReplacement(builder, new Replacement("HTable"));
    addReplacement(builder, new Replacement("HServer"));
    addReplacement(builder, new Replacement("HServerInfo"));
    addReplacement(builder, new Replacement("MultiPut"));
    addReplacement(builder, new Replacement("CheckAndPut"));
    addReplacement(builder, new Replacement("IncrementColumnValue"));
    // A lone "s" token is put back in lower case; it has no ignoreIfFirst flag, so this holds even
    // as the first word.
    addReplacement(builder, new Replacement("s"));
    // The small joining words from here on carry ignoreIfFirst, so a title may begin with "A" or
    // "In" but must use lower case for them anywhere else.
    addReplacement(builder, new Replacement("a", true));
    addReplacement(builder, new Replacement("in", true));
    addReplacement(builder, new Replacement("of", true));
    addReplacement(builder, new Replacement("to", true));
    addReplacement(builder, new Replacement("per", true));
    addReplacement(builder, new Replacement("with", true));
    addReplacement(builder, new Replacement("without", true));
    addReplacement(builder, new Replacement("the", true));
    addReplacement(builder, new Replacement("and", true));
    addReplacement(builder, new Replacement("DNS"));
    addReplacement(builder, new Replacement("MapReduce"));
    addReplacement(builder, new Replacement("StdDev"));
    addReplacement(builder, new Replacement("VCores"));
    addReplacement(builder, new Replacement("VCore"));
    addReplacement(builder, new Replacement("PostgreSQL"));
    addReplacement(builder, new Replacement("TCMalloc"));
    addReplacement(builder, new Replacement("MemTracker"));
    addReplacement(builder, new Replacement("CSV"));
    addReplacement(builder, new Replacement("ServiceMonitor"));
    addReplacement(builder, new Replacement("HostMonitor"));
    addReplacement(builder, new Replacement("CGroup"));
    addReplacement(builder, new Replacement("CGroups"));
    addReplacement(builder, new Replacement("Non-Heap"));
    addReplacement(builder, new Replacement("Hard-Stopped"));
    addReplacement(builder, new Replacement("Single-Line"));
    addReplacement(builder, new Replacement("Multi-Line"));
    addReplacement(builder, new Replacement("FsImage"));
    addReplacement(builder, new Replacement("GC"));
    addReplacement(builder, new Replacement("WALs"));
    addReplacement(builder, new Replacement("LDAP"));
    addReplacement(builder, new Replacement("PAM"));
    addReplacement(builder, new Replacement("SPNEGO"));
    addReplacement(builder, new Replacement("SAML"));
    addReplacement(builder, new Replacement("SAML2"));
    addReplacement(builder, new Replacement("OAUTH"));
    addReplacement(builder, new Replacement("OpenID"));
    addReplacement(builder, new Replacement("APIs"));
    addReplacement(builder, new Replacement("S3A"));
    addReplacement(builder, new Replacement("ADL"));
    addReplacement(builder, new Replacement("KDC"));
    addReplacement(builder, new Replacement("AcquireReadWriteLocks"));
    addReplacement(builder, new Replacement("ClonePlan"));
    addReplacement(builder, new Replacement("GetInputSummary"));
    addReplacement(builder, new Replacement("GetSplits"));
    addReplacement(builder, new Replacement("LineageLogger"));
    addReplacement(builder, new Replacement("PostHook"));
    addReplacement(builder, new Replacement("ReleaseLocks"));
    addReplacement(builder, new Replacement("RunTasks"));
    addReplacement(builder, new Replacement("SemanticAnalyze"));
    addReplacement(builder, new Replacement("SerializePlan"));
    addReplacement(builder, new Replacement("TimeToSubmit"));
    REPLACEMENTS = builder.build();
  }

  private static void addReplacement(ImmutableMap.Builder<String, Replacement> builder,
      Replacement replacement) {
    String key = WordUtils.capitalizeFully(replacement.word);
    builder.put(key, replacement);
  }

  /**
   * The set of keys that don't fit our normal naming schemes.
   */
  private static final ImmutableSet<String> SPECIAL_CASED = ImmutableSet.<String>builder()
      .add("message.metrics.tcp_connection_count_close.title")
      .add("message.metrics.cm_time_since_last_fsimage_fetch.title")
      .add("message.metrics.cm_time_since_last_fsimage_index.title")
      .build();

  /**
   * Builds the expected form of a title in two passes: every space-separated word is capitalized
   * with capitalizeFully, then each word found in REPLACEMENTS is swapped for its stored spelling.
   * For example, "total cpu time in the jvm" becomes Total, Cpu, Time, In, The, Jvm and then
   * "Total CPU Time in the JVM". Double spaces yield empty words that pass through and keep the
   * spacing. Trailing spaces are dropped by split, so a title with one never equals its normalized
   * form.
   */
  public static String normalizeTitle(String title) {
    Assert.assertNotNull(title);
    String[] words = title.split(" ");

    for (int i = 0; i < words.length; i++) {
      // words containing "_method_calls" keep their case
      if (!words[i].contains("_method_calls")) {
        words[i] = WordUtils.capitalizeFully(words[i]);
      }
    }

    for (int i = 0; i < words.length; i++) {
      Replacement replacement = REPLACEMENTS.get(words[i]);
      if (replacement != null) {
        // The swap is skipped only for an ignoreIfFirst word at index 0; every other match is
        // replaced wherever it appears.
        if (!replacement.ignoreIfFirst || i != 0) {
          words[i] = replacement.word;
        }
      }
    }
    return Joiner.on(" ").join(words);
  }

  /**
   * Sorts the collected keys in place, prints them as a paste-ready block and then asserts the
   * list is empty, so one failure reports every missing key together.
   */
  private void checkNoAdditionsRequired(List<String> adds) {
    StringBuilder helpfulMessage = new StringBuilder();
    if (adds.size() > 0) {
      helpfulMessage.append(
          "Insert the following to web/src/main/resources/message.properties:\n");
      Collections.sort(adds);

      for (String add : adds) {
        helpfulMessage.append(add);
        helpfulMessage.append("\n");
      }
    }
    String msg = helpfulMessage.toString();
    System.out.print(msg);
    Assert.assertTrue(msg, adds.isEmpty());
  }

  /**
   * Returns true when the key has a translation or was already recorded, and false only the first
   * time a missing key is seen, so adds never holds a key twice.
   */
  private boolean checkResource(String key, List<String> adds) {
    String resource = I18n.t(key);
    // A result that is the very same String object as the key is taken to mean no resource exists;
    // this compares references, not contents.
    if (resource != key) {
      // we found the resource
      return true;
    } else {
      if (adds.contains(key)) {
        // we've already listed it as missing
        return true;
      }
      adds.add(key);
      return false;
    }
  }

  /**
   * This test checks that every metric name has a resource, every metric description has a resource, and all metric
   * names conform to our normalization scheme. It also checks that all metric units have resources.
   *
   * If any resource is missing, it will fail and print the missing keys that need entries in message.properties.
   */
  @Test
  public void checkMetricAndUnitResources() {
    List<String> adds = Lists.newArrayList();
    MetricSchema schema = MetricSchema.getCurrentSchema();
    for (MetricInfo info : schema.getAllMetricInfo()) {
      // Skip CSD metrics.
      if (info.isCsdMetric()) {
        continue;
      }
      // Skip work aggregate metrics.
      if (info.isWorkAggregate()) {
        continue;
      }

      // Skip cross entity aggregate metrics.
      if (info.isCrossEntityAggregate()) {
        continue;
      }

      // Skip service rpc metrics.
      if (info.isServiceRPCMetric()) {
        continue;
      }

      HumanizeBase.PreTranslatedResultAndArgs nameInfo = info.getNameI18NDetails();
      // Only the name lookup decides whether the title checks run; the description lookup only
      // adds to adds.
      boolean okay = checkResource(nameInfo.key, adds);
      checkResource(info.getDescI18nDetails().key, adds);

      // Only check titles if we found resources for them.
      if (okay) {
        // The translated name must already be in normalized form, except for the keys in
        // SPECIAL_CASED; the failure message carries the key and the actual text.
        if (!SPECIAL_CASED.contains(nameInfo.key)) {
          Assert.assertEquals(
              nameInfo.key, normalizeTitle(I18n.t(nameInfo)), I18n.t(nameInfo));
        }

        if (info.getName().endsWith("_avg_time")) {
          validateAverageTimeMetric(info);
        }

        if (info.getName().endsWith("_num_ops")) {
          validateNumOpsMetric(info);
        }
      }
    }

    // This second pass checks unit labels and, unlike the first, also skips hidden metrics. Hidden
    // metrics still need name and description resources but not unit ones.
    for (MetricInfo info : schema.getAllMetricInfo()) {
      // Skip hidden metrics.
      if (info.isHidden()) {
        continue;
      }
      // Skip CSD metrics.
      if (info.isCsdMetric()) {
        continue;
      }
      // Skip work aggregate metrics.
      if (info.isWorkAggregate()) {
        continue;
      }

      // Skip cross entity aggregate metrics.
      if (info.isCrossEntityAggregate()) {
        continue;
      }

      // Skip service rpc metrics.
      if (info.isServiceRPCMetric()) {
        continue;
      }

      // Each unit needs both a plural and a singular key, for the numerator and also for the
      // denominator when one is set.
      checkResource(info.getUnitI18nKey(info.getNumerator()), adds);
      checkResource(info.getUnitSingularI18nKey(info.getNumerator()), adds);
      if (info.getDenominator() != null) {
        checkResource(info.getUnitI18nKey(info.getDenominator()), adds);
        checkResource(info.getUnitSingularI18nKey(info.getDenominator()), adds);
      }
    }

    // Runs after both passes, so missing names, descriptions and units are all reported in one
    // failure.
    checkNoAdditionsRequired(adds);
  }

  /**
   * Requires the translated name of an _avg_time metric to end in "Average Time", unless its
   * internal name is in the exception set below.
   */
  private void validateAverageTimeMetric(MetricInfo metric) {
    // Skip check if the metric name is one of the following.
    ImmutableSet<String> nonStandardAvgMetrics = ImmutableSet.of(
        "fs_read_latency_avg_time",
        "fs_sync_latency_avg_time",
        "fs_write_latency_avg_time",
        "rpc_queue_time_avg_time",
        "rpc_processing_time_avg_time",
        "syncs_avg_time",
        "send_heartbeat_avg_time",
        "block_received_and_deleted_avg_time",
        "flush_nanos_avg_time",
        "fsync_nanos_avg_time",
        "transactions_avg_time",
        "login_success_avg_time",
        "login_failure_avg_time",
        "get_block_locations_rpc_avg_time");

    if (nonStandardAvgMetrics.contains(metric.getName())) {
      return;
    }

    String name = I18n.t(metric.getNameI18NDetails());
    Assert.assertTrue(String.format("%s name ('%s') does not end with 'Average Time'", metric.getName(), name),
        name.endsWith("Average Time"));
  }

  /**
   * Requires the translated name of a _num_ops metric to end in "Operations", counting only the
   * text before its first colon. When the internal name contains above_one_sec, it must end in
   * "Operations Above One Second" instead. Names in the set below are exempt.
   */
  private void validateNumOpsMetric(MetricInfo metric) {
    // Skip check if the metric name is one of the following.
    ImmutableSet<String> nonStandardNumOpsMetrics = ImmutableSet.of(
        "heartbeats_num_ops",
        "flush_num_ops",
        "compaction_num_ops",
        "fs_read_latency_num_ops",
        "fs_write_latency_num_ops",
        "fs_sync_latency_num_ops",
        "rpc_processing_time_num_ops",
        "rpc_queue_time_num_ops",
        "ipc_process_num_ops",
        "ipc_queue_num_ops",
        "wal_sync_num_ops",
        "syncs_num_ops",
        "send_heartbeat_num_ops",
        "block_received_and_deleted_num_ops",
        "flush_nanos_num_ops",
        "fsync_nanos_num_ops",
        "transactions_num_ops",
        "login_failure_num_ops",
        "login_success_num_ops",
        "get_block_locations_rpc_num_ops",
        "callablequeue_time_in_queue_histogram_num_ops");

    if (nonStandardNumOpsMetrics.contains(metric.getName())) {
      return;
    }

    String name = I18n.t(metric.getNameI18NDetails());
    String ending = "Operations";
    if (metric.getName().contains("above_one_sec")) {
      ending = "Operations Above One Second";
    }

    Assert.assertTrue(String.format("%s name ('%s') does not end with 'Operations'", metric.getName(), name),
        name.split(":")[0].endsWith(ending));
  }

  /**
   * Prints the name and description of each cross-entity aggregate metric, the ones the resource
   * test skips, so their text can be read outside the test.
   */
  public static void main(String[] args) {
    MetricSchema schema = MetricSchema.getCurrentSchema();
    for (MetricInfo info : schema.getAllMetricInfo()) {
      if (!info.isCrossEntityAggregate()) {
        continue;
      }
      System.out.println(I18n.t(info.getNameI18NDetails()));
      System.out.println(I18n.t(info.getDescI18nDetails()));
    }
  }

  /**
   * Collects each weighting metric named by a non-deprecated metric whose own schema entry is not
   * a counter. The set removes repeats, and the whole set is printed before the test fails.
   */
  @Test
  public void testWeightingMetricsShouldBeCounters() {
    Set<String> notCounters = Sets.newHashSet();
    for (MetricInfo metricInfo : MetricSchema.getCurrentSchema().getAllMetricInfo()) {
      // A weighting metric named only by deprecated metrics is never checked, but it is checked if
      // any other metric also names it.
      if (metricInfo.getDeprecated()) {
        // Skip deprecated metric.
        continue;
      }
      String weightingMetric = metricInfo.getWeightingMetricName();
      if (weightingMetric != null) {
        MetricInfo weightingMetricInfo = MetricSchema.getCurrentSchema().getMetricInfoByName(weightingMetric);
        if (!weightingMetricInfo.isCounter()) {
          notCounters.add(weightingMetric);
        }
      }
    }
    if (notCounters.size() > 0) {
      System.out.println("Should be counters: " + Joiner.on(",").join(notCounters));
      Assert.fail();
    }
  }
}
