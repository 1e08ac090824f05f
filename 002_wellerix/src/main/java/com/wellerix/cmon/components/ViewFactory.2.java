package com.wellerix.cmon.components;

import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewBinder;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Component;

@Component
public class ViewFactory {

  private final PredefinedViews views;

  @JsonInclude(value = JsonInclude.Include.NON_NULL)
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
  public static class Topic {
    private final String name;

    public Topic(String name) {
      Preconditions.checkNotNull(name);
      this.name = name;
    }

    @JsonProperty("name")
    public String getName() {
      return name;
    }

    @JsonProperty("displayName")
    public String getDisplayName() {
      // The display name is looked up at serialization time from a message key built from the
      // topic name, for example "message.topic.io".
      return I18n.t("message.topic." + name);
    }

    public static class Builder {
      private String name;

      public Builder setName(String name) {
        Preconditions.checkNotNull(name);
        this.name = name;
        return this;
      }

      public Topic build() {
        return new Topic(name);
      }
    }
  }

  /**
   * A collection of views, each identified by unique name tag.
   */
  @JsonInclude(value = JsonInclude.Include.NON_NULL)
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
  public static class Section {
    private final String name;
    private final ImmutableList<Topic> topics;

    private final String entityType;
    private final boolean displayEntities;
    private final ImmutableList<Topic> entityTypeTopics;

    private final ImmutableMap<String, View> views;
    private final ImmutableMap<String, View> entityViews;

    private final boolean defaultSection;

    // Sections with no entity types to show on them.
    public Section(String name, boolean defaultSection, ImmutableList<Topic> topics, ImmutableMap<String, View> views) {
      Preconditions.checkNotNull(name);
      Preconditions.checkNotNull(topics);
      Preconditions.checkNotNull(views);

      this.name = name;
      this.defaultSection = defaultSection;
      this.topics = topics;
      this.views = views;

      this.entityType = null;
      this.displayEntities = false;
      this.entityTypeTopics = null;
      this.entityViews = null;

    }

    // Sections with an entity type and its own topics and views.
    public Section(String name, boolean defaultSection, ImmutableList<Topic> topics, ImmutableMap<String, View> views, TimeSeriesEntityType entityType, ImmutableList<Topic> entityTypeTopics, ImmutableMap<String, View> entityViews, boolean displayEntities) {
      Preconditions.checkNotNull(name);
      Preconditions.checkNotNull(topics);
      Preconditions.checkNotNull(views);
      Preconditions.checkNotNull(entityType);
      Preconditions.checkNotNull(entityTypeTopics);
      Preconditions.checkNotNull(entityViews);

      this.name = name;
      this.defaultSection = defaultSection;
      this.topics = topics;
      this.views = views;

      this.entityType = entityType.toString();
      this.entityTypeTopics = entityTypeTopics;
      this.entityViews = entityViews;
      this.displayEntities = displayEntities;
    }

    @JsonProperty("name")
    public String getName() {
      return name;
    }

    @JsonProperty("displayName")
    public String getDisplayName() {
      return I18n.t("message.section." + name);
    }

    @JsonProperty("defaultSection")
    public boolean getDefaultSection() {
      return defaultSection;
    }

    @JsonProperty("topics")
    public ImmutableList<Topic> getTopics() {
      return topics;
    }

    @JsonProperty("entityType")
    public String getEntityType() {
      return entityType;
    }

    @JsonProperty("displayEntities")
    public boolean getDisplayEntities() {
      return displayEntities;
    }

    @JsonProperty("entityTypeTopics")
    public ImmutableList<Topic> getEntityTypeTopics() {
      return entityTypeTopics;
    }

    public View getView(String topic) {
      Preconditions.checkNotNull(topic);
      return views.get(topic);
    }

    public View getEntityView(String topic, String entityName) {
      Preconditions.checkNotNull(topic);
      Preconditions.checkNotNull(entityName);
      // A fresh binder per call fills the stored entity view with the given entity name, so the
      // views kept in the section stay unbound and can be reused for other entities.
      ViewBinder binder = new ViewBinder();
      Map<String, String> context = binder.getEntityNameContext(entityName);
      // entityViews is null for sections built without an entity type, so calling this on such a
      // section throws NullPointerException. An unknown topic passes a null view to bind.
      View view = entityViews.get(topic);
      return binder.bind(view, context);
    }

    public static class Builder {

      private final String name;
      private ImmutableList.Builder<Topic> topics;
      private TimeSeriesEntityType entityType;
      private ImmutableList.Builder<Topic> entityTypeTopics;
      private final ImmutableMap.Builder<String, View> views;
      private final ImmutableMap.Builder<String, View> entityViews;
      private boolean defaultSection;
      private boolean displayEntities;

      public Builder(String name) {
        Preconditions.checkNotNull(name);
        topics = ImmutableList.builder();
        entityTypeTopics = ImmutableList.builder();
        views = ImmutableMap.builder();
        entityViews = ImmutableMap.builder();
        // New sections are not the default and do display their entities unless told otherwise.
        defaultSection = false;
        displayEntities = true;

        this.name = name;
      }

      public Builder addTopic(String topicName, View.Builder viewBuilder) {
        Preconditions.checkNotNull(topicName);
        Preconditions.checkNotNull(viewBuilder);
        topics.add(new Topic(topicName));
        // The view is named "<section>.<topic>". ImmutableMap.Builder fails at build() on a
        // repeated topic name, so topic names must be unique within a section.
        views.put(topicName, viewBuilder.setName(name + "." + topicName).build());
        return this;
      }

      public Builder setEntityType(TimeSeriesEntityType entityType) {
        Preconditions.checkNotNull(entityType);
        this.entityType = entityType;
        return this;
      }

      public Builder setDisplayEntities(boolean displayEntities) {
        this.displayEntities = displayEntities;
        return this;
      }

      public Builder addEntityTypeTopic(String topicName, View.Builder viewBuilder) {
        Preconditions.checkNotNull(topicName);
        Preconditions.checkNotNull(viewBuilder);
        // name is final and was checked in the constructor, so this check always passes.
        Preconditions.checkNotNull(name);
        entityTypeTopics.add(new Topic(topicName));
        // The view name puts the entity type between the section
        // and topic name.
        entityViews.put(topicName, viewBuilder.setName(
            name + "." + entityType.toString() + "." + topicName).build());
        return this;
      }

      public Builder setDefaultSection(boolean value) {
        defaultSection = value;
        return this;
      }

      public Section build() {
        // Without an entity type the builder drops any entity-type topics and views that were
        // added and ignores displayEntities. The serialized section then omits entityType,
        // entityTypeTopics and displayEntities is false.
        if (entityType == null) {
          return new Section(name, this.defaultSection, topics.build(), views.build());
        } else {
          return new Section(name, this.defaultSection, topics.build(), views.build(), entityType, entityTypeTopics.build(), entityViews.build(), displayEntities);
        }
      }
    }
  }

  /**
   * A collection of sections, each containing a set of views.
   */
  @JsonInclude(value = JsonInclude.Include.NON_NULL)
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
  public static class ChartsLibrary {

    private final ImmutableList<Section> sections;

    public ChartsLibrary(ImmutableList<Section> sections) {
      Preconditions.checkNotNull(sections);
      this.sections = sections;
    }

    @JsonProperty("sections")
    public ImmutableList<Section> getSections() {
      return sections;
    }

    /**
     * Only sections that have an entity type and display entities contribute. The result keeps
     * section order and may hold duplicates if two sections share a type.
     */
    public List<String> getDisplayedEntityTypes() {
      List<String> entityTypes = Lists.newArrayList();
      for (Section section : sections) {
        String entityType = section.getEntityType();
        if (entityType != null && section.getDisplayEntities()) {
          entityTypes.add(entityType);
        }
      }
      return entityTypes;
    }

    /**
     * Only the first section with a matching name is used. A matching section with an unknown
     * topic returns null rather than throwing.
     */
    public View getView(String sectionName, String topicName) {
      Preconditions.checkNotNull(sectionName);
      Preconditions.checkNotNull(topicName);
      for (Section section : sections) {
        if (sectionName.equals(section.getName())) {
          return section.getView(topicName);
        }
      }
      throw new IllegalArgumentException("Unknown section: " + sectionName);
    }

    public View getEntityView(String sectionName, String entityTypeTopicName, String entityName) {
      Preconditions.checkNotNull(sectionName);
      Preconditions.checkNotNull(entityTypeTopicName);
      Preconditions.checkNotNull(entityName);
      for (Section section : sections) {
        if (sectionName.equals(section.getName())) {
          return section.getEntityView(entityTypeTopicName, entityName);
        }
      }
      throw new IllegalArgumentException("Unknown section: " + sectionName);
    }

    public static class Builder {

      private ImmutableList.Builder<Section> sections;

      public Builder() {
        sections = ImmutableList.builder();
      }

      /**
       * Builds a section out of a standard view.
       */
      public Builder addSingleTopicSection(String name, View.Builder viewBuilder) {
        addSingleTopicSection(name, false, viewBuilder);
        return this;
      }

      public Builder addSingleTopicSection(String name, boolean defaultSection, View.Builder viewBuilder) {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(viewBuilder);
        // A single-topic section uses its own name as the topic name, so the view is called
        // "<name>.<name>". For example, section "overview" yields the view "overview.overview".
        View view = viewBuilder.setName(name + "." + name).build();
        sections.add(new Section(name, defaultSection, ImmutableList.of(new Topic(name)), ImmutableMap.of(name, view)));
        return this;
      }

      public Builder addSection(Section section) {
        Preconditions.checkNotNull(section);
        sections.add(section);
        return this;
      }

      public ChartsLibrary build() {
        return new ChartsLibrary(sections.build());
      }
    }
  }

  @JsonInclude(value = JsonInclude.Include.NON_NULL)
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
  public static class EntityDescription {
    private final String name;
    private final String displayName;

    @JsonProperty("name")
    public String getName() {
      return name;
    }

    @JsonProperty("displayName")
    public String getDisplayName() {
      return displayName;
    }

    public EntityDescription(String name, String displayName) {
      Preconditions.checkNotNull(name);
      Preconditions.checkNotNull(displayName);
      this.name = name;
      this.displayName = displayName;
    }
  }

  /**
   * A null unitOverride means the metric's own unit is used.
   */
  private static class MetricParams {
    private String metricName;
    private String unitOverride;

    /** Create parameters for a metric, using the metric's default unit. */
    public static MetricParams of(String metricName) {
      MetricParams metricParams = new MetricParams();
      metricParams.metricName = metricName;
      return metricParams;
    }

    /** Create parameters for a metric, overriding the metric's default unit. */
    public static MetricParams of(String metricName, String unitOverride) {
      MetricParams metricParams = of(metricName);
      metricParams.unitOverride = unitOverride;
      return metricParams;
    }

    public String getMetricName() {
      return metricName;
    }

    public String getUnitOverride() {
      return unitOverride;
    }

    public boolean hasUnitOverride() {
      return unitOverride != null;
    }
  }

  public String getTsqueryForEntitiesOfType(
      SubjectType subjectType,
      String entityType) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(entityType);
    // fromString may return null for an unknown type name, and the check below turns that into a
    // NullPointerException before any branch runs. As a result, an unrecognised name never reaches
    // the UnsupportedOperationException.
    TimeSeriesEntityType tsEntityType =
        TimeSeriesEntityType.fromString(entityType);
    Preconditions.checkNotNull(tsEntityType);
    if (MonitoringTypes.HTABLE_ENTITY_TYPE.equals(tsEntityType)) {
      return "SELECT 1 WHERE category = HTABLE"
          + " and systemTable = false and serviceName = $SERVICENAME";
    } else if (MonitoringTypes.HBASE_REPLICATION_PEER_ENTITY_TYPE.equals(tsEntityType)) {
      return "SELECT 1 WHERE category = HBASE_REPLICATION_PEER"
          + " and serviceName = $SERVICENAME";
    } else if (subjectType.equals(MonitoringTypes.HOST_SUBJECT_TYPE)
        && MonitoringTypes.DISK_ENTITY_TYPE.equals(tsEntityType)) {
      return "SELECT 1 WHERE category = DISK and "
          + "hostId=$HOSTID and logicalPartition=false";
    } else if (subjectType.equals(MonitoringTypes.HOST_SUBJECT_TYPE)
        && MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE.equals(tsEntityType)) {
      return "SELECT 1 WHERE category = NETWORK_INTERFACE and hostId=$HOSTID";
    } else if (subjectType.equals(MonitoringTypes.HOST_SUBJECT_TYPE)
        && MonitoringTypes.FILESYSTEM_ENTITY_TYPE.equals(tsEntityType)) {
      return "SELECT 1 WHERE category = FILESYSTEM and hostId=$HOSTID";
    } else if (subjectType.equals(MonitoringTypes.HOST_SUBJECT_TYPE)
        && MonitoringTypes.DIRECTORY_ENTITY_TYPE.equals(tsEntityType)) {
      return "SELECT 1 WHERE category = DIRECTORY and hostId=$HOSTID";
    } else if (subjectType.isRoleSubjectType()
        && MonitoringTypes.DIRECTORY_ENTITY_TYPE.equals(tsEntityType)) {
      return "SELECT 1 WHERE category = DIRECTORY and roleName=$ROLENAME";
    } else if ("KAFKA_TOPIC".equals(entityType)) {
      return "SELECT 1 WHERE category = KAFKA_TOPIC"
          + " and kafkaInternalTopic = false and serviceName = $SERVICENAME";
    } else if ("KAFKA_BROKER_TOPIC".equals(entityType)) {
      return "SELECT 1 WHERE category = KAFKA_BROKER_TOPIC"
          + " and kafkaInternalTopic = false and roleName = $ROLENAME";
    } else if ("KUDU_TABLE".equals(entityType)) {
      return "SELECT 1 WHERE category = KUDU_TABLE and serviceName = $SERVICENAME";
    } else if ("KUDU_TABLET".equals(entityType)) {
      return "SELECT 1 WHERE category = KUDU_TABLET and serviceName = $SERVICENAME";
    } else if ("KUDU_REPLICA".equals(entityType)) {
      // A Kudu replica can be listed per service or per role. Any other subject type is
      // unsupported.
      if (subjectType.isServiceSubjectType()) {
        return "SELECT 1 WHERE category = KUDU_REPLICA and serviceName = $SERVICENAME";
      } else if (subjectType.isRoleSubjectType()) {
        return "SELECT 1 WHERE category = KUDU_REPLICA and roleName = $ROLENAME";
      } else {
        throw new UnsupportedOperationException();
      }
    } else {
      throw new UnsupportedOperationException();
    }
  }

  public String getNameAttributeNameForEntitiesOfType(String entityType) {
    Preconditions.checkNotNull(entityType);
    TimeSeriesEntityType tsEntityType = TimeSeriesEntityType.fromString(entityType);
    Preconditions.checkNotNull(tsEntityType);

    if (MonitoringTypes.HTABLE_ENTITY_TYPE.equals(tsEntityType)) {
      return MonitoringTypes.HTABLE_NAME_ATTRIBUTE.toString();
    } else if (MonitoringTypes.HBASE_REPLICATION_PEER_ENTITY_TYPE.equals(tsEntityType)) {
      return MonitoringTypes.HBASE_REPLICATION_PEER_ID_ATTRIBUTE.toString();
    } else if (MonitoringTypes.DISK_ENTITY_TYPE.equals(tsEntityType)) {
      return MonitoringTypes.DEVICE_ATTRIBUTE.toString();
    } else if (MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE.equals(tsEntityType)) {
      return MonitoringTypes.INTERFACE_ATTRIBUTE.toString();
    } else if (MonitoringTypes.FILESYSTEM_ENTITY_TYPE.equals(tsEntityType)) {
      return MonitoringTypes.MOUNTPOINT_ATTRIBUTE.toString();
    } else if (MonitoringTypes.DIRECTORY_ENTITY_TYPE.equals(tsEntityType)) {
      return MonitoringTypes.PATH_ATTRIBUTE.toString();
    } else if ("KAFKA_TOPIC".equals(entityType) || "KAFKA_BROKER_TOPIC".equals(entityType)) {
      return "kafkaTopicName";
    } else if ("KUDU_TABLE".equals(entityType)) {
      return "kuduTableName";
    } else if ("KUDU_TABLET".equals(entityType)) {
      return "kuduTabletId";
    } else if ("KUDU_REPLICA".equals(entityType)) {
      return "kuduTabletId";
    } else {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Determines if a metric is applicable to an entity for a given version.
   */
  private boolean isApplicableMetric(String metricName, SubjectType subjectType, Release version) {
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(version);

    TimeSeriesEntityType entityType =
        MonitoringTypes.entityTypeFromSubjectType(subjectType);
    MetricInfo metricInfo = MetricSchema.getCurrentSchema()
        .getMetricInfoByNameForUserFacingReadPath(metricName);

    // Every metric passed here must exist in the current schema for the user-facing read path. An
    // unknown name fails fast with the metric name in the message rather than silently dropping
    // the plot.
    Preconditions.checkNotNull(metricInfo, metricName + " not in schema");
    return metricInfo.isApplicableToEntity(entityType, version);
  }

  /**
   * Add a plot to a view if the corresponding metric is applicable to the
   * version and entity type.
   */
  private void addSimplePlotIfApplicable(
      View.Builder builder,
      String metricName,
      SubjectType subjectType,
      Release version) {
    // Thin wrapper that reuses the list version for a single metric.
    addSimplePlotsIfApplicable(builder, ImmutableList.of(metricName), subjectType, version);
  }

  /**
   * Add plots for all the applicable metrics out of the given list to a view.
   */
  private void addSimplePlotsIfApplicable(
      View.Builder builder,
      List<String> metricNames,
      SubjectType subjectType,
      Release version) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(metricNames);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(version);

    // Metrics that do not apply to this entity type and release are skipped, so the resulting view
    // may hold fewer plots than names given, or none. The plots keep the order of the list.
    for (String metricName : metricNames) {
      if (isApplicableMetric(metricName, subjectType, version)) {
        builder.addPlot(views.plots.getSimplePlotBuilder(
              metricName,
              views.plots.forceLowThroughput(subjectType, metricName),
              PredefinedPlots.NO_TITLE_OVERRIDE,
              PredefinedPlots.NO_DESCRIPTION_OVERRIDE,
              views.plots.getEntityFilter(subjectType)
            ).build());
      }
    }
  }

  private View.Builder getHostDiskAggregatesViewBuilder() {
    return new View.Builder()
        .addPlot(views.plots.getSimplePlot(
          "total_read_bytes_rate_across_disks",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_write_bytes_rate_across_disks",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_read_ios_rate_across_disks",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_write_ios_rate_across_disks",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "utilization_across_disks",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "await_time_across_disks",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "service_time_across_disks",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "average_queue_length_across_disks",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "average_request_size_across_disks",
          MonitoringTypes.HOST_SUBJECT_TYPE));
  }

  private View.Builder getHostDiskComparisonViewBuilder() {
    return new View.Builder()
        .addPlot(views.plots.createDiskComparisonPlot("read_bytes"))
        .addPlot(views.plots.createDiskComparisonPlot("write_bytes"))
        .addPlot(views.plots.createDiskComparisonPlot("read_ios"))
        .addPlot(views.plots.createDiskComparisonPlot("write_ios"))
        .addPlot(views.plots.createDiskComparisonPlot("utilization"))
        .addPlot(views.plots.createDiskComparisonPlot("await_time"))
        .addPlot(views.plots.createDiskComparisonPlot("service_time"))
        .addPlot(views.plots.createDiskComparisonPlot("average_queue_length"))
        .addPlot(views.plots.createDiskComparisonPlot("average_request_size"));
  }

  private View.Builder getHostNICAggregatesViewBuilder() {
    return new View.Builder()
        .addPlot(views.plots.getSimplePlot(
          "total_bytes_receive_rate_across_network_interfaces",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_bytes_transmit_rate_across_network_interfaces",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_packets_receive_rate_across_network_interfaces",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_packets_transmit_rate_across_network_interfaces",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.HOST_TCP_CONNECTIONS)
        .addPlot(views.plots.getSimplePlot(
          "dns_name_resolution_duration",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_drop_receive_rate_across_network_interfaces",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_drop_transmit_rate_across_network_interfaces",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_errs_receive_rate_across_network_interfaces",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_errs_transmit_rate_across_network_interfaces",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_frame_receive_rate_across_network_interfaces",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_colls_transmit_rate_across_network_interfaces",
          MonitoringTypes.HOST_SUBJECT_TYPE));
  }

  private View.Builder getHostNICComparisonViewBuilder() {
    return new View.Builder()
        .addPlot(views.plots.createNICComparisonPlot("bytes_receive"))
        .addPlot(views.plots.createNICComparisonPlot("bytes_transmit"))
        .addPlot(views.plots.createNICComparisonPlot("packets_receive"))
        .addPlot(views.plots.createNICComparisonPlot("packets_transmit"))
        .addPlot(views.plots.createNICComparisonPlot("drop_receive"))
        .addPlot(views.plots.createNICComparisonPlot("drop_transmit"))
        .addPlot(views.plots.createNICComparisonPlot("errs_receive"))
        .addPlot(views.plots.createNICComparisonPlot("errs_transmit"))
        .addPlot(views.plots.createNICComparisonPlot("frame_receive"))
        .addPlot(views.plots.createNICComparisonPlot("colls_transmit"));
  }

  /**
   * Entity-scoped filters that use $HOSTID and $ENTITYNAME placeholders.
   */
  private final String SINGLE_NIC_FILTER =
      "where category=network_interface and hostId=$HOSTID and iface=$ENTITYNAME";
  private final String SINGLE_DISK_FILTER =
      "where category=disk and hostId=$HOSTID and device=$ENTITYNAME";

}
