/*
 * Enriches incoming events with extra attributes, some looked up in the management descriptor and
 * some derived from the event's own attributes. The constructor fixes four steps in order:
 * service, host, role and HBase. processEvent passes the event through them, each step receiving
 * the previous step's output. A step either returns its input unchanged when it has nothing to
 * add, or wraps it in a new SimpleEvent carrying the extra attributes. The service and host steps
 * share addClusterInfoToBuilder to attach cluster attributes, and lookup misses go to a throttled
 * logger with a five-minute window.
 */
package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyClusterDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventAttributeConverters;
import com.wellerix.cmf.event.EventAttributeMapBuilder;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.collect.ImmutableList;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class annotates incoming Event objects with additional attributes.
 * {@link EventProcessorStep} objects are executed in the order specified in the
 * {@link EventProcessor} constructor.
 */
public class EventProcessor {
  private static final Logger LOG = LoggerFactory.getLogger(EventProcessor.class);

  /**
   * Static, so all instances share one throttle window. Warnings about missing descriptors can
   * recur for many events, and throttling keeps them from flooding the log.
   */
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(5));

  /**
   * One enrichment stage. Its result becomes the next stage's input, so a stage with nothing to
   * add must hand back the event it was given.
   */
  private interface EventProcessorStep {
    Event processEvent(Event unprocessed);
  }

  private final PollingScmProxy proxy;
  /**
   * Immutable and fixed at construction; processEvent applies the steps in exactly this list
   * order.
   */
  private final ImmutableList<EventProcessorStep> processingSteps;

  public EventProcessor(PollingScmProxy proxy) {
    this.proxy = proxy;
    // Each anonymous step just delegates to one private method, so reordering this list reorders
    // the pipeline.
    this.processingSteps = ImmutableList.of(
        new EventProcessorStep() {
          @Override
          public Event processEvent(Event unprocessed) {
            return processServiceEvent(unprocessed);
          }
        },
        new EventProcessorStep() {
          @Override
          public Event processEvent(Event unprocessed) {
            return processHostEvent(unprocessed);
          }
        },
        new EventProcessorStep() {
          @Override
          public Event processEvent(Event unprocessed) {
            return processRoleEvent(unprocessed);
          }
        },
        new EventProcessorStep() {
          @Override
          public Event processEvent(Event unprocessed) {
            return processHbaseEvent(unprocessed);
          }
        }
    );
  }

  /**
   * This method adds the SERVICE_DISPLAY_NAME attribute for the event's service,
   * along with the cluster information of that service.
   *
   * @param unprocessed the original event to augment
   * @return the augmented event (ideally) or the original ({@code unprocessed}) parameter
   */
  private Event processServiceEvent(Event unprocessed) {
    String service = EventUtil.getService(unprocessed);
    // Events without a service attribute are outside this step's concern and pass through
    // untouched.
    if (service == null) {
      return unprocessed;
    }
    // This one service name is not resolved through the descriptor; it gets a fixed display name
    // and no cluster attributes.
    if ("ClouderaManager".equals(service)) {
      return new SimpleEvent(unprocessed,
          new EventAttributeMapBuilder()
              .put(EventAttribute.SERVICE_DISPLAY_NAME, "Cloudera Manager")
              .build());
    }

    // The descriptor is fetched on every call. Without it nothing can be resolved, so the event
    // passes on with only a warning.
    ReadOnlyScmDescriptorPlus descriptor = proxy.getScmDescriptor();
    if (descriptor == null) {
      THROTTLED_LOG.warn("Null descriptor fetched, not annotating event {}", unprocessed);
      return unprocessed;
    }

    // Services are keyed by the name taken from the event; an unknown name means no display name
    // can be added.
    ReadOnlyServiceDescriptor serviceDescriptor =
        descriptor.getServices().get(service);
    if (serviceDescriptor == null) {
      THROTTLED_LOG.warn("Service descriptor could not be found, not annotating event {}",
          unprocessed);
      return unprocessed;
    }

    EventAttributeMapBuilder builder = new EventAttributeMapBuilder()
        .put(EventAttribute.SERVICE_DISPLAY_NAME, serviceDescriptor.getDisplayName());
    // Cluster attributes are added only if the service has a cluster id and that id resolves.
    // Otherwise the event gains just SERVICE_DISPLAY_NAME.
    addClusterInfoToBuilder(builder, serviceDescriptor.getClusterId(), descriptor);

    return new SimpleEvent(unprocessed, builder.build());
  }

  private Event processHostEvent(Event unprocessed) {
    // Only the first host id is used, so an event naming several hosts is annotated with the first
    // host's cluster.
    String hostId = EventUtil.getFirstHostId(unprocessed);
    if (hostId == null) {
      return unprocessed;
    }

    ReadOnlyScmDescriptorPlus descriptor = proxy.getScmDescriptor();
    if (descriptor == null) {
      THROTTLED_LOG.warn("Null descriptor fetched, not annotating event {}", unprocessed);
      return unprocessed;
    }

    ReadOnlyHostDescriptor hostDescriptor = descriptor.getHosts().get(hostId);
    if (hostDescriptor == null) {
      THROTTLED_LOG.warn("Host descriptor could not be found, not annotating event {}",
          unprocessed);
      return unprocessed;
    }

    EventAttributeMapBuilder builder = new EventAttributeMapBuilder();
    // If the host has no cluster or the cluster is unknown, the builder stays empty and a new
    // SimpleEvent with no added attributes is still returned.
    addClusterInfoToBuilder(builder, hostDescriptor.getClusterId(), descriptor);

    return new SimpleEvent(unprocessed, builder.build());
  }

  private Event processRoleEvent(Event unprocessed) {
    String roleType = EventUtil.getRoleType(unprocessed);
    String hostname = EventUtil.getFirstHost(unprocessed);
    // Both the role type and a host name are needed to build the humanized role name; lacking
    // either, the event is left as is.
    if ((roleType != null) && (hostname != null)) {
      return new SimpleEvent(unprocessed, EventAttribute.ROLE_DISPLAY_NAME,
          MgmtHumanize.humanizeRoleName(roleType, hostname));
    }
    return unprocessed;
  }

  private Event processHbaseEvent(Event unprocessed) {
    EventCategory category = EventUtil.getCategory(unprocessed);
    // Every later check depends on HBase-specific attributes, so other categories exit here.
    if (category != EventCategory.HBASE) {
      return unprocessed;
    }

    EventAttributeMapBuilder builder = new EventAttributeMapBuilder();

    // Add "table" attribute derived from the region name
    String table = EventUtil.getTable(unprocessed);
    String region = EventUtil.getRegion(unprocessed);
    // A table is derived only when the event has none and has a region. If the converter cannot
    // parse the region name, no table attribute is added.
    if ((table == null) && (region != null)) {
      table = EventAttributeConverters.getTableNameFromRegionName(region);
      if (table != null) {
        builder.put(EventAttribute.TABLE.name(), table);
      }
    }

    // Add "duration_ms" attribute
    EventCode code = EventUtil.getFirstCode(unprocessed);
    if (code == null) {
      return unprocessed;
    }
    // Only these completion/abort codes carry a human-readable duration worth converting into
    // milliseconds.
    switch (code) {
      case EV_HBASE_COMPACTION_REGION_COMPLETED:
      case EV_HBASE_COMPACTION_COLUMN_FAMILY_ABORTED:
      case EV_HBASE_COMPACTION_COLUMN_FAMILY_COMPLETED:
      case EV_HBASE_FLUSH_COMPLETED:
      case EV_HBASE_SPLIT_COMPLETED:
        String duration = EventUtil.getDuration(unprocessed);
        // An existing DURATION_MS wins, so the conversion never overwrites a value the event
        // already has.
        if ((EventUtil.getDurationMs(unprocessed) == null) && (duration != null)) {
          Long ms = EventAttributeConverters.getMsFromDuration(duration);
          if (ms != null) {
            builder.put(EventAttribute.DURATION_MS.name(), ms.toString());
          }
        }
      // Falling through into default is harmless, since default only breaks.
      default:
        break;
    }

    // Add "file_size_bytes" attribute
    switch (code) {
      // Only the column-family compaction codes carry a file size. The conversion runs only when
      // FILE_SIZE_BYTES is absent and the text parses.
      case EV_HBASE_COMPACTION_COLUMN_FAMILY_ABORTED:
      case EV_HBASE_COMPACTION_COLUMN_FAMILY_COMPLETED:
        String fileSize = EventUtil.getFileSize(unprocessed);
        if ((EventUtil.getFileSizeBytes(unprocessed) == null) && (fileSize != null)) {
          Long bytes = EventAttributeConverters.getBytesFromFileSize(fileSize);
          if (bytes != null) {
            builder.put(EventAttribute.FILE_SIZE_BYTES.name(), bytes.toString());
          }
        }
      default:
        break;
    }

    // If no attribute was derived, the original event is returned rather than an identical
    // wrapper.
    if (builder.isEmpty()) {
      return unprocessed;
    }
    return new SimpleEvent(unprocessed, builder.build());
  }

  /**
   * Entry point. Runs every step in list order, each on the previous step's output, and returns
   * the last result.
   */
  public Event processEvent(Event unprocessed) {
    Event result = unprocessed;
    for (EventProcessorStep step : processingSteps) {
      result = step.processEvent(result);
    }
    return result;
  }

  private void addClusterInfoToBuilder(EventAttributeMapBuilder builder,
      Long clusterId, ReadOnlyScmDescriptorPlus descriptor) {
    // A null cluster id (entity not in a cluster) adds nothing and logs nothing. An id with no
    // matching cluster adds nothing but logs a warning.
    if (clusterId != null) {
      ReadOnlyClusterDescriptor cluster =
          descriptor.getClusters().get(clusterId);
      if (cluster != null) {
        // The id written comes from the cluster descriptor itself, and is stored as a decimal
        // string like the other attribute values.
        builder.put(EventAttribute.CLUSTER_ID, Long.toString(cluster.getId()));
        builder.put(EventAttribute.CLUSTER, cluster.getName());
        builder.put(EventAttribute.CLUSTER_DISPLAY_NAME, cluster.getDisplayName());
      } else {
        THROTTLED_LOG.warn("Could not find cluster descriptor for cluster with ID {}",
            clusterId);
      }
    }
  }
}
