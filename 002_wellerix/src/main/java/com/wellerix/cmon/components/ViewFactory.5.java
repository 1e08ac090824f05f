package com.wellerix.cmon.components;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.Translator;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Lists;
import java.util.List;
import org.springframework.stereotype.Component;

@Component
public class ViewFactory {
  private final PredefinedViews views;

  private List<Plot> getPlotsForHueTimer(String prefix, SubjectType entity) {
    Preconditions.checkNotNull(prefix);
    Preconditions.checkNotNull(entity);

    List<Plot> plots = Lists.newArrayList();
    // The meter plot comes before the histogram plot, so the rate chart shows first.
    plots.addAll(getPlotsForHueMeter(prefix, entity));
    plots.addAll(getPlotsForHueHistogram(prefix, entity));
    return plots;
  }

  private List<Plot> getPlotsForHueMeter(String prefix, SubjectType entity) {
    Preconditions.checkNotNull(prefix);
    Preconditions.checkNotNull(entity);

    List<Plot> plots = Lists.newArrayList();
    // Expects the Hue meter to expose <prefix>_1m_rate, _5m_rate and _15m_rate series, e.g. for
    // prefix "x": x_1m_rate, x_5m_rate and x_15m_rate. The inner translation key
    // message.plot.hue.<prefix>.title must exist for each prefix used.
    plots.add(new Plot.Builder()
        .setTsquery(String.format("select %s_1m_rate, %s_5m_rate, %s_15m_rate %s",
                                  prefix, prefix, prefix, views.plots.getEntityFilter(entity)))
        .setTitle(Translator.t("message.plot.hue.meter.title",
            Translator.t("message.plot.hue." + prefix + ".title")))
        .setDescription(Translator.t("message.plot.hue.meter.description",
            Translator.t("message.plot.hue." + prefix + ".description")))
        .build());
    return plots;
  }

  private List<Plot> getPlotsForHueHistogram(String prefix, SubjectType entity) {
    Preconditions.checkNotNull(prefix);
    Preconditions.checkNotNull(entity);

    List<Plot> plots = Lists.newArrayList();
    // The percentile names here use "_75_percentile", which differs from the Codahale histogram
    // form "_75th_percentile" further below. The two helpers are not interchangeable for the same
    // metric.
    plots.add(new Plot.Builder()
        .setTsquery(String.format("select %s_75_percentile, %s_95_percentile, %s_99_percentile %s",
                                  prefix, prefix, prefix, views.plots.getEntityFilter(entity)))
        .setTitle(Translator.t("message.plot.hue.histogram.title",
            Translator.t("message.plot.hue." + prefix + ".title")))
        .setDescription(Translator.t("message.plot.hue.histogram.description",
            Translator.t("message.plot.hue." + prefix + ".description")))
        .build());
    return plots;
  }

  /**
   * Left as placeholders: $ROLENAME and $ENTITYNAME are not filled in here. This is the only plot
   * filter in this class that targets one topic on one broker, and it is passed as a raw filter
   * string rather than built from a SubjectType.
   */
  private final String SINGLE_KAFKA_BROKER_TOPIC_FILTER =
      "where category=KAFKA_BROKER_TOPIC and roleName=$ROLENAME and kafkaTopicName=$ENTITYNAME";

  /**
   * The order sets the plot order in every Kafka topic view. Entries are meter base names: "_rate"
   * and the total_..._across_ prefix are added by the callers, so no suffix belongs here.
   */
  private static final ImmutableList<String> KAFKA_TOPIC_METRICS = ImmutableList.of(
      "kafka_bytes_received",
      "kafka_bytes_fetched",
      "kafka_bytes_rejected",
      "kafka_messages_received",
      "kafka_rejected_message_batches",
      "kafka_fetch_request_failures");

  private static final boolean METER = true;
  private static final boolean HISTOGRAM = false;

  /**
   * Returns a view builder that shows aggregates across topics on the given Kafka Broker
   */
  private View.Builder getKafkaBrokerTopicTotalAggregatesViewBuilder(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    View.Builder viewBuilder = new View.Builder();
    // Each plot queries total_<metric>_rate_across_kafka_broker_topics under this entity's filter.
    // The plot order follows KAFKA_TOPIC_METRICS.
    for (String metricName : KAFKA_TOPIC_METRICS) {
      viewBuilder.addPlots(getAggregatePlotsForCodahaleMeter(metricName, "kafka_broker_topics", subjectType));
    }
    return viewBuilder;
  }

  /**
   * Returns a view builder that compares Kafka Broker Topic stats among the Kafka Broker Topics on a given Kafka
   * Broker.
   */
  private View.Builder getKafkaBrokerTopicComparisonViewBuilder() {
    // One plot per topic metric, each comparing that metric's _rate across all non-internal topics
    // of the broker. The metric must exist in the current schema, or checkNotNull throws with the
    // missing name, e.g. "Did not find kafka_bytes_fetched_rate in schema". The title and
    // description come from the schema's i18n details.
    View.Builder viewBuilder = new View.Builder();
    for (String rateMetricName : KAFKA_TOPIC_METRICS) {
      String metricName = String.format("%s_rate", rateMetricName);
      MetricInfo metricInfo = MetricSchema.getCurrentSchema().getMetricInfoByNameForUserFacingReadPath(metricName);
      Preconditions.checkNotNull(metricInfo, "Did not find " + metricName + " in schema");
      String title = I18n.t(metricInfo.getNameI18NDetails());
      String description = I18n.t("message.plot.kafka_broker_topic_comparison.description",
          title, I18n.t(metricInfo.getDescI18nDetails()));
      viewBuilder.addPlot(new Plot.Builder()
          .setTsquery(String.format("select %s where category = KAFKA_BROKER_TOPIC and roleName=$ROLENAME and " +
              "kafkaInternalTopic = false", metricName))
          .setTitle(title)
          .setDescription(description)
          .build());
    }
    return viewBuilder;
  }

  /**
   * Returns a view builder that compares the per-topic totals among the Kafka topics of a Kafka service.
   */
  private View.Builder getKafkaTopicComparisonViewBuilder() {
    // Same pattern as the broker comparison, but at service scope. The queried name is
    // total_<metric>_rate_across_kafka_broker_topics, e.g.
    // total_kafka_bytes_received_rate_across_kafka_broker_topics, filtered to KAFKA_TOPIC entities
    // of the service, excluding internal topics. A name that is not in the schema throws.
    View.Builder viewBuilder = new View.Builder();
    for (String baseMetricName : KAFKA_TOPIC_METRICS) {
      String metricName = String.format("total_%s_rate_across_kafka_broker_topics", baseMetricName);
      MetricInfo metricInfo = MetricSchema.getCurrentSchema().getMetricInfoByNameForUserFacingReadPath(metricName);
      Preconditions.checkNotNull(metricInfo, "Did not find " + metricName + " in schema");
      String title = I18n.t(metricInfo.getNameI18NDetails());
      String description = I18n.t("message.plot.kafka_topic_comparison.description",
          title, I18n.t(metricInfo.getDescI18nDetails()));
      viewBuilder.addPlot(new Plot.Builder()
          .setTsquery(String.format("select %s where category = KAFKA_TOPIC and serviceName=$SERVICENAME and " +
              "kafkaInternalTopic = false", metricName))
          .setTitle(title)
          .setDescription(description)
          .build());
    }
    return viewBuilder;
  }

  private static class KafkaRpcStat {
    final String name;
    final String displayName;
    final boolean meter;

    KafkaRpcStat(String name, String displayName, boolean meter) {
      Preconditions.checkNotNull(name);
      Preconditions.checkNotNull(displayName);
      this.name = name;
      this.displayName = displayName;
      this.meter = meter;
    }
  }

  /**
   * The order here is the order of the topics in the "rpc" section. The boolean picks meter or
   * histogram plotting, and stat.name is the suffix of the metric name. Changing a name changes
   * every metric name built from it.
   */
  private static final ImmutableList<KafkaRpcStat> KAFKA_RPC_STATS = ImmutableList.of(
      new KafkaRpcStat("requests", "Request Rate", METER),
      new KafkaRpcStat("total_time", "Total Time", HISTOGRAM),
      new KafkaRpcStat("local_time", "Local Time", HISTOGRAM),
      new KafkaRpcStat("remote_time", "Remote Time", HISTOGRAM),
      new KafkaRpcStat("request_queue_time", "Request Queue Time", HISTOGRAM),
      new KafkaRpcStat("response_queue_time", "Response Queue Time", HISTOGRAM),
      new KafkaRpcStat("response_send_time", "Response Send Time", HISTOGRAM));


  /**
   * Ordered and compared only by displayName, so two RpcDetails with different metric names but
   * the same display name compare as equal. Put into one of the ImmutableSortedSets below, the
   * second such entry is silently dropped, because the set keeps only the first of equal elements.
   */
  private static class RpcDetail implements Comparable<RpcDetail> {
    final String name;
    final String displayName;

    RpcDetail(String name, String displayName) {
      Preconditions.checkNotNull(name);
      Preconditions.checkNotNull(displayName);
      this.name = name;
      this.displayName = displayName;
    }

    @Override
    public int compareTo(RpcDetail o) {
      Preconditions.checkNotNull(o);
      return this.displayName.compareTo(o.displayName);
    }

  }

  /**
   * The order here is the order of plots within each rpc topic. The name is the middle part of
   * kafka_<name>_<stat>, so it must match the broker metric names exactly. Unlike the HMS sets,
   * this list is not sorted by display name.
   */
  private static final ImmutableList<RpcDetail> KAFKA_RPCS = ImmutableList.of(
      new RpcDetail("consumer_metadata", "Consumer Metadata"),
      new RpcDetail("controlled_shutdown", "Controlled Shutdown"),
      new RpcDetail("fetch_consumer", "Fetch Consumer"),
      new RpcDetail("fetch_follower", "Fetch Follower"),
      new RpcDetail("fetch", "Fetch"),
      new RpcDetail("heartbeat", "Heartbeat"),
      new RpcDetail("join_group", "Join Group"),
      new RpcDetail("leader_and_isr", "Leader and ISR"),
      new RpcDetail("metadata", "Metadata"),
      new RpcDetail("offset_commit", "Offset Commit"),
      new RpcDetail("offset_fetch", "Offset Fetch"),
      new RpcDetail("offsets", "Offsets"),
      new RpcDetail("produce", "Produce"),
      new RpcDetail("stop_replica", "Stop Replica"),
      new RpcDetail("update_metadata", "Update Metadata"));

  private View getKafkaBrokerStatusPageView(SubjectType subjectType, Release version) {
    View.Builder view = new View.Builder()
        .setName(getStatusViewName(subjectType.toString(), version.major()))
        .addPlots(getPlotsForCodahaleMeter("kafka_messages_received", subjectType))
        .addPlots(getPlotsForCodahaleMeter("kafka_bytes_received", subjectType))
        .addPlots(getPlotsForCodahaleMeter("kafka_bytes_fetched", subjectType))
        .addPlots(getPlotsForCodahaleGauge("kafka_partitions", subjectType))
        .addPlots(getPlotsForCodahaleGauge("kafka_leader_replicas", subjectType))
        .addPlots(getPlotsForCodahaleGauge("kafka_offline_partitions", subjectType))
        .addPlots(getPlotsForCodahaleGauge("kafka_under_replicated_partitions", subjectType))
        .addPlots(views.getCommonRoleStatusPlots(subjectType, version));
    return view.build();
  }

  /**
   * Builds the charts library for a Kafka Broker role.
   */
  private ChartsLibrary getKafkaBrokerChartsLibrary(SubjectType subjectType, DbRole role) {
    TimeSeriesEntityType brokerTopicEntityType = TimeSeriesEntityType.fromString("KAFKA_BROKER_TOPIC");
    Preconditions.checkNotNull(brokerTopicEntityType);
    ChartsLibrary.Builder b = new ChartsLibrary.Builder();

    // The status section starts as an empty view. Its plots are not added here.
    b.addSingleTopicSection("status", new View.Builder());

    // Add the replica manager and broker topic charts
    b.addSection(new Section.Builder("kafkaBroker")
            .addTopic("replicaManager", new View.Builder()
                    .addPlots(getPlotsForCodahaleGauge("kafka_partitions", subjectType))
                    .addPlots(getPlotsForCodahaleGauge("kafka_leader_replicas", subjectType))
                    .addPlots(getPlotsForCodahaleGauge("kafka_under_replicated_partitions", subjectType))
                    .addPlots(getPlotsForCodahaleMeter("kafka_isr_expands", subjectType))
                    .addPlots(getPlotsForCodahaleMeter("kafka_isr_shrinks", subjectType)))
            .addTopic("brokerTopicMetrics", new View.Builder()
                    .addPlots(getPlotsForCodahaleMeter("kafka_bytes_received", subjectType))
                    .addPlots(getPlotsForCodahaleMeter("kafka_bytes_fetched", subjectType))
                    .addPlots(getPlotsForCodahaleMeter("kafka_bytes_rejected", subjectType))
                    .addPlots(getPlotsForCodahaleMeter("kafka_messages_received", subjectType))
                    .addPlots(getPlotsForCodahaleMeter("kafka_rejected_message_batches", subjectType))
                    .addPlots(getPlotsForCodahaleMeter("kafka_fetch_request_failures", subjectType)))
            .addTopic("replicaFetcherManager", new View.Builder()
                    .addPlots(getPlotsForCodahaleGauge("kafka_max_replication_lag", subjectType))
                    .addPlots(getPlotsForCodahaleGauge("kafka_min_replication_rate", subjectType)))
            .addTopic("purgatory", new View.Builder()
                    .addPlots(getPlotsForCodahaleGauge("kafka_producer_purgatory_size", subjectType))
                    .addPlots(getPlotsForCodahaleGauge("kafka_fetch_purgatory_size", subjectType)))
            .addTopic("controller", new View.Builder()
                    .addPlots(getPlotsForCodahaleGauge("kafka_active_controller", subjectType))
                    .addPlots(getPlotsForCodahaleGauge("kafka_offline_partitions", subjectType))
                    .addPlots(getPlotsForCodahaleGauge("kafka_preferred_replica_imbalance", subjectType))
                    .addPlots(getPlotsForCodahaleTimer("kafka_leader_election", "Leader Election", subjectType))
                    .addPlots(getPlotsForCodahaleMeter("kafka_unclean_leader_elections", subjectType)))
                    .addTopic("logFlush", new View.Builder()
                            .addPlots(getPlotsForCodahaleTimer("kafka_log_flush", "Log Flush", subjectType)))
                    .build());

    // Add the RPC sections
    Section.Builder rpcSection = new Section.Builder("rpc");
    // Nested loop gives one topic per stat and one chart group per RPC inside it, 7 x 15 = 105
    // groups. Each metric name is kafka_<rpc>_<stat>, e.g. kafka_fetch_follower_total_time. The
    // "requests" stat is a meter, so it adds a single _rate plot per RPC. The others are
    // histograms, which add a _rate plot plus a min/75th/99th/max plot titled "<RPC> <Stat>", e.g.
    // "Fetch Follower Total Time".
    for (KafkaRpcStat stat : KAFKA_RPC_STATS) {
      View.Builder view = new View.Builder();
      for (RpcDetail rpc : KAFKA_RPCS) {
        if (stat.meter) {
          view.addPlots(getPlotsForCodahaleMeter(String.format("kafka_%s_%s", rpc.name, stat.name), subjectType));
        } else {
          view.addPlots(getPlotsForCodahaleHistogram(String.format("kafka_%s_%s", rpc.name, stat.name),
              String.format("%s %s", rpc.displayName, stat.displayName), subjectType));
        }
      }
      rpcSection.addTopic(stat.name, view);
    }
    b.addSection(rpcSection.build());

    // Add the topics sections.
    Section.Builder topicSection = new Section.Builder("topics");
    topicSection.addTopic("topicAggregates", getKafkaBrokerTopicTotalAggregatesViewBuilder(subjectType));
    topicSection.addTopic("topicComparison", getKafkaBrokerTopicComparisonViewBuilder());
    // Marks the section as belonging to KAFKA_BROKER_TOPIC entities, which the "topic" entity-type
    // topic below relies on. fromString was already checked for null above, so a missing entity
    // type fails fast before any section is built.
    topicSection.setEntityType(brokerTopicEntityType);

    View.Builder topicView = new View.Builder();
    for (String metric : KAFKA_TOPIC_METRICS) {
      // Uses the String-filter overload so every plot is scoped to the single broker topic, giving
      // kafka_bytes_received_rate and the like for that topic only.
      topicView.addPlots(getPlotsForCodahaleMeter(metric, SINGLE_KAFKA_BROKER_TOPIC_FILTER));
    }
    topicSection.addEntityTypeTopic("topic", topicView);
    b.addSection(topicSection.build());

    // Added last, so the standard role sections follow the Kafka-specific ones.
    addDefaultRoleChartSections(role, subjectType, b);
    return b.build();
  }

  private View getImpalaNewStatusPageView(SubjectType entity, Release version) {
    return new View.Builder()
        .setName(getStatusViewName(entity.toString(), version.major()))
        .addPlots(views.plots.buildImpalaStatusPagePlots(version))
        .build();
  }

  private View getImpaladStatusPageView(SubjectType entity, Release version) {
    return new View.Builder()
        .setName(getStatusViewName(entity.toString(), version.major()))
        .addPlots(views.plots.buildImpaladStatusPagePlots(version))
        .build();
  }

  private List<Plot> getPlotsForCodahaleGauge(String metricName, String filter) {
    List<Plot> plots = Lists.newArrayList();
    plots.add(views.plots.getSimplePlot(metricName, filter));
    return plots;
  }

  private List<Plot> getPlotsForCodahaleGauge(String metricName, SubjectType entity) {
    return getPlotsForCodahaleGauge(metricName, views.plots.getEntityFilter(entity));
  }

  private List<Plot> getAggregatePlotsForCodahaleGauge(String metricName, String aggregateMetricType, String filter) {
    List<Plot> plots = Lists.newArrayList();
    // For example, metricName "a" with aggregate type "b" queries total_a_across_b. The gauge form
    // has no "_rate" suffix, unlike the meter aggregate.
    plots.add(views.plots.getSimplePlot(String.format("total_%s_across_%s", metricName, aggregateMetricType), filter));
    return plots;
  }

  private List<Plot> getAggregatePlotsForCodahaleGauge(String metricName, String aggregateMetricType,
      SubjectType entity) {
    return getAggregatePlotsForCodahaleGauge(metricName, aggregateMetricType, views.plots.getEntityFilter(entity));
  }

  private List<Plot> getPlotsForCodahaleMeter(String metricName, String filter) {
    List<Plot> plots = Lists.newArrayList();
    // Codahale meters are plotted only through their derived "_rate" series, so callers pass the
    // base name without "_rate".
    plots.add(views.plots.getSimplePlot(metricName + "_rate", filter));
    return plots;
  }

  private List<Plot> getPlotsForCodahaleMeter(String metricName, SubjectType entity) {
    return getPlotsForCodahaleMeter(metricName, views.plots.getEntityFilter(entity));
  }

  private List<Plot> getAggregatePlotsForCodahaleMeter(String metricName, String aggregateType, String filter) {
    List<Plot> plots = Lists.newArrayList();
    plots.add(views.plots.getSimplePlot(String.format("total_%s_rate_across_%s", metricName, aggregateType),
        filter));
    return plots;
  }

  private List<Plot> getAggregatePlotsForCodahaleMeter(String metricName, String aggregateType, SubjectType entity) {
    return getAggregatePlotsForCodahaleMeter(metricName, aggregateType, views.plots.getEntityFilter(entity));
  }

  //
  // Codahale timers combine a meter and a histogram. A meter captures how many events have occured. The histogram
  // captures the distribution of the timing of these events. They are useful for measuring distributions of operation
  // event times, such as RPCs.
  //
  private List<Plot> getPlotsForCodahaleTimer(String metricName, String metricDisplayName, String filter,
      boolean includeRate) {
    List<Plot> plots = Lists.newArrayList();
    // Only delegates to the histogram helper. The meter part of the timer shows up only as the
    // _rate plot, and only when includeRate is true, so a timer yields at most two plots.
    plots.addAll(getPlotsForCodahaleHistogram(metricName, metricDisplayName, filter, includeRate));
    return plots;
  }

  private List<Plot> getPlotsForCodahaleTimer(String metricName, String metricDisplayName, SubjectType entity,
      boolean includeRate) {
    return getPlotsForCodahaleTimer(metricName, metricDisplayName, views.plots.getEntityFilter(entity), includeRate);
  }

  private List<Plot> getPlotsForCodahaleTimer(String metricName, String metricDisplayName, SubjectType entity) {
    return getPlotsForCodahaleTimer(metricName, metricDisplayName, views.plots.getEntityFilter(entity), true);
  }

  private List<Plot> getPlotsForCodahaleHistogram(String metricName, String metricDisplayName, String filter,
      boolean includeRate) {
    List<Plot> plots = Lists.newArrayList();
    // When included, the rate plot comes first. The distribution plot always follows, selecting
    // <metric>_min, _75th_percentile, _99th_percentile and _max with the filter appended after the
    // select list, so the filter must begin with its own "where".
    if (includeRate) {
      plots.add(views.plots.getSimplePlot(metricName + "_rate", filter));
    }

    plots.add(new Plot.Builder()
        .setTsquery(String.format("select %s_min, %s_75th_percentile, %s_99th_percentile, %s_max %s",
            metricName, metricName, metricName, metricName, filter))
        .setTitleResourceId("message.plot.codahale.histogram.title")
        .setTitleResourceArgs(ImmutableList.of(metricDisplayName))
        .setDescriptionResourceId("message.plot.codahale.histogram.description")
        .setDescriptionResourceArgs(ImmutableList.of(metricDisplayName))
        .build());
    return plots;
  }

  private List<Plot> getPlotsForCodahaleHistogram(String metricName, String metricDisplayName, String filter) {
    return getPlotsForCodahaleHistogram(metricName, metricDisplayName, filter, true);
  }

  private List<Plot> getPlotsForCodahaleHistogram(String metricName, String metricDisplayName, SubjectType entity) {
    return getPlotsForCodahaleHistogram(metricName, metricDisplayName, views.plots.getEntityFilter(entity));
  }

  // Hive Metastore APIs grouped by kind, each set sorted by display name.
  private static final ImmutableSortedSet<RpcDetail> HMS_PARTITION_APIS =
      ImmutableSortedSet.<RpcDetail>naturalOrder()
          .add(new RpcDetail("hive_api_get_partitions_by_expr", "Get Partitions By Expr API"))
          .add(new RpcDetail("hive_api_add_partition", "Add Partition API"))
          .add(new RpcDetail("hive_api_get_partitions", "Get Partitions API"))
          .add(new RpcDetail("hive_api_get_partition_with_auth", "Get Partition with Auth API"))
          .add(new RpcDetail("hive_api_get_partition_names", "Get Partition Names API"))
          .add(new RpcDetail("hive_api_get_partition", "Get Partition API"))
          .add(new RpcDetail("hive_api_get_partitions_ps_with_auth", "Get Partitions Ps with Auth API"))
          .add(new RpcDetail("hive_api_alter_partition", "Alter Partition API"))
          .add(new RpcDetail("hive_api_get_partitions_by_filter_pspec", "Get Partitions By Filter Pspec API"))
          .add(new RpcDetail("hive_api_get_partitions_by_filter", "Get Partitions By Filter API"))
          .add(new RpcDetail("hive_api_alter_partitions", "Alter Partitions API"))
          .add(new RpcDetail("hive_api_drop_partition_by_name", "Drop Partition By Name API"))
          .add(new RpcDetail("hive_api_get_partitions_ps", "Get Partitions Ps API"))
          .add(new RpcDetail("hive_api_get_partitions_pspec", "Get Partitions Pspec API"))
          .add(new RpcDetail("hive_api_get_partition_by_name", "Get Partition By Name API"))
          .add(new RpcDetail("hive_api_append_partition", "Append Partition API"))
          .add(new RpcDetail("hive_api_get_partitions_names_ps", "Get Partitions Names Ps API"))
          .add(new RpcDetail("hive_api_get_partitions_by_names", "Get Partitions By Names API"))
          .add(new RpcDetail("hive_api_append_partition_by_name", "Append Partition By Name API"))
          .add(new RpcDetail("hive_api_drop_partition", "Drop Partition API"))
          .add(new RpcDetail("hive_api_get_partitions_with_auth", "Get Partitions with Auth API")).build();

  private static final ImmutableSortedSet<RpcDetail> HMS_FUNCITON_APIS =
      ImmutableSortedSet.<RpcDetail>naturalOrder()
          .add(new RpcDetail("hive_api_get_function", "Get Function API"))
          .add(new RpcDetail("hive_api_get_functions", "Get Functions API")).build();

  private static final ImmutableSortedSet<RpcDetail> HMS_DATABASE_APIS =
      ImmutableSortedSet.<RpcDetail>naturalOrder()
          .add(new RpcDetail("hive_api_create_database", "Create Database API"))
          .add(new RpcDetail("hive_api_get_databases", "Get Databases API"))
          .add(new RpcDetail("hive_api_get_database", "Get Database API"))
          .add(new RpcDetail("hive_api_drop_database", "Drop Database API")).build();

  private static final ImmutableSortedSet<RpcDetail> HMS_TABLE_APIS =
      ImmutableSortedSet.<RpcDetail>naturalOrder()
          .add(new RpcDetail("hive_api_drop_table", "Drop Table API"))
          .add(new RpcDetail("hive_api_alter_table", "Alter Table API"))
          .add(new RpcDetail("hive_api_get_tables", "Get Tables API"))
          .add(new RpcDetail("hive_api_get_table", "Get Table API"))
          .add(new RpcDetail("hive_api_get_schema_with_environment_context",
						  "Get Schema with Environment Context API"))
          .add(new RpcDetail("hive_api_get_table_names_by_filter", "Get Table Names By Filter API"))
          .add(new RpcDetail("hive_api_get_all_tables", "Get All Tables API"))
          .add(new RpcDetail("hive_api_create_table", "Create Table API")).build();
}
