/*
 * Builds per-component health summaries for a whole Flume service or a single Flume agent from
 * monitoring data. Both public summary methods feed into getFlumeComponentsSummary. It reads the
 * context-group request limit from the service config and asks the monitoring layer for source,
 * channel and sink contexts that match a serviceName or roleName attribute. It then fetches their
 * metrics over a window ending at the given instant and sorts each context into a channel, source
 * or sink summary tied to its owning role. METRICS_BY_CONTEXT_TYPE decides both which context
 * types are requested and which metrics are kept for each type.
 */
package com.wellerix.cmf.service.flume;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.Context;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.DoubleMetricValue;
import com.wellerix.cmon.firehose.nozzle.SingleMetricData;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.cmf.KaiserHealthProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avro.AvroRemoteException;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The health provider used by the Flume service.
 *
 */
public class FlumeHealthProvider extends KaiserHealthProvider {

  private static final Logger LOG =
      LoggerFactory.getLogger(FlumeHealthProvider.class);
  /**
   * Wraps LOG with a 30-minute duration; every log call in the summary path goes through this
   * wrapper rather than LOG directly.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  /**
   * Context types requested by getAgentComponentContexts; the summary path uses the keys of
   * METRICS_BY_CONTEXT_TYPE instead, which name the same three types.
   */
  private static Set<ContextType> FLUME_COMPONENT_CONTEXT_TYPES =
      ImmutableSet.of(ContextType.FLUME_CHANNEL, ContextType.FLUME_SINK,
          ContextType.FLUME_SOURCE);

  public FlumeHealthProvider(MgmtServiceLocator mgmtServiceLocator,
      Duration validityPeriod) {
    super(mgmtServiceLocator, validityPeriod);
  }

  /**
   * Reads the limit from the service's config map for its version. A ParamParseException is
   * rethrown unchecked, so it escapes the public summary methods, whose catch blocks only handle
   * locator and Avro errors.
   */
  private static int getFlumeContextGroupsRequestLimit(DbService flumeService) {
    Preconditions.checkNotNull(flumeService);
    try {
      int ret = MonitoringParams.FLUME_CONTEXT_GROUPS_REQUEST_LIMIT
          .extractFromStringMap(flumeService.getServiceConfigsMap(),
              flumeService.getServiceVersion()).intValue();
      return ret;
    } catch (ParamParseException e) {
      throw new RuntimeException("Exception while parsing flume groups request "
          + "limit", e);
    }
  }

  /**
   * Lists the source, channel and sink contexts whose roleName attribute equals this role's name,
   * capped by the service's request limit; only the context keys are returned and their attribute
   * maps are dropped.
   */
  public Collection<Context> getAgentComponentContexts(
      DbRole role) throws AvroRemoteException, MgmtServiceLocatorException {
    int groupsContextLimit = getFlumeContextGroupsRequestLimit(
        role.getService());
    Map<Context, Map<String, String>> flumeComponentContextsAndDetails =
        getContextsByAttribute(NozzleType.SERVICE_MONITORING,
            "roleName", role.getName(),
            FLUME_COMPONENT_CONTEXT_TYPES, groupsContextLimit, false);
    return flumeComponentContextsAndDetails.keySet();
  }

  /**
   * Get Flume service summary.
   */
  public FlumeComponentsSummary getFlumeServiceSummary(DbService service,
      Instant instant) {
    // Callers must handle null: if either lookup fails, the failure is logged and the method falls
    // through to return null.
    try {
      return getFlumeComponentsSummary(service,
          "serviceName", service.getName(),
          instant);
    } catch (MgmtServiceLocatorException e) {
      THROTTLED_LOG.error("Failed to fetch Flume service summary", e);
    } catch (AvroRemoteException e) {
      THROTTLED_LOG.error("Failed to fetch Flume service summary", e);
    }
    return null;
  }

  /**
   * Get Flume agent summary.
   */
  public FlumeComponentsSummary getFlumeRoleSummary(DbRole role,
      Instant instant) {
    try {
      // The limit and the role lookup use the agent's owning service, while the roleName filter
      // narrows the contexts to this one agent.
      return getFlumeComponentsSummary(role.getService(),
          "roleName",
          role.getName(), instant);
    } catch (MgmtServiceLocatorException e) {
      THROTTLED_LOG.error("Failed to fetch Flume service summary", e);
    } catch (AvroRemoteException e) {
      THROTTLED_LOG.error("Failed to fetch Flume service summary", e);
    }
    return null;
  }

  /**
   * Each key is a context type to request, and its set lists the only metrics kept for that type.
   * A new component type needs an entry here and a matching case in the switch below, or its
   * contexts are dropped.
   */
  private static final Map<ContextType, ImmutableSet<MetricEnum>>
      METRICS_BY_CONTEXT_TYPE = ImmutableMap.of(ContextType.FLUME_SOURCE,
      ImmutableSet.of(
          MetricEnum.EVENT_RECEIVED_COUNT,
          MetricEnum.EVENT_ACCEPTED_COUNT),
      ContextType.FLUME_CHANNEL, ImmutableSet.of(
          MetricEnum.CHANNEL_SIZE,
          MetricEnum.CHANNEL_CAPACITY,
          MetricEnum.EVENT_PUT_ATTEMPT_COUNT,
          MetricEnum.EVENT_PUT_SUCCESS_COUNT,
          MetricEnum.EVENT_TAKE_ATTEMPT_COUNT,
          MetricEnum.EVENT_TAKE_SUCCESS_COUNT),
      ContextType.FLUME_SINK, ImmutableSet.of(
          MetricEnum.CONNECTION_CREATED_COUNT,
          MetricEnum.CONNECTION_FAILED_COUNT,
          MetricEnum.EVENT_DRAIN_ATTEMPT_COUNT,
          MetricEnum.EVENT_DRAIN_SUCCESS_COUNT));

  private FlumeComponentsSummary getFlumeComponentsSummary(
      DbService flumeService, String attributeName, String attributeValue,
      Instant instant) throws MgmtServiceLocatorException, AvroRemoteException {
    int groupsContextLimit = getFlumeContextGroupsRequestLimit(flumeService);
    Map<Context, Map<String, String>> contexts =
        getContextsByAttribute(NozzleType.SERVICE_MONITORING,
            attributeName, attributeValue, METRICS_BY_CONTEXT_TYPE.keySet(),
            groupsContextLimit, true);

    // Compute union of all metric enums across all context types.
    Set<MetricEnum> allMetricEnums = Sets.newLinkedHashSet();
    for (ImmutableSet<MetricEnum> metricEnums : METRICS_BY_CONTEXT_TYPE
        .values()) {
      allMetricEnums.addAll(metricEnums);
    }

    // Fetch metrics over twice the validity period.
    Map<Context, AvroTimeSeries2ResponseElement> allMetrics =
        getMetricsForContexts(NozzleType.SERVICE_MONITORING, contexts.keySet(),
            allMetricEnums, instant.minus(2L *
                getValidityPeriod().getMillis()),
            instant);
    // Indexes the service's roles by name so each context's roleName attribute can be resolved; a
    // context naming a role that is not in this service is skipped below.
    Map<String, DbRole> roleMap = Maps.newHashMap();
    for (DbRole role : flumeService.getRoles()) {
      roleMap.put(role.getName(), role);
    }
    List<FlumeComponentsSummary.ChannelSummary> channelSummaries =
        Lists.newArrayList();
    List<FlumeComponentsSummary.SourceSummary> sourceSummaries =
        Lists.newArrayList();
    List<FlumeComponentsSummary.SinkSummary> sinkSummaries =
        Lists.newArrayList();
    for (Map.Entry<Context, Map<String, String>> contextEntry :
        contexts.entrySet()) {
      Context context = contextEntry.getKey();
      Map<String, String> contextAttributes = contextEntry.getValue();
      // Both attributes must be present; a context missing either one is logged and left out of
      // every summary list.
      String roleName = contextAttributes.get("roleName");
      String componentName = contextAttributes.get("componentName");
      if (roleName == null) {
        THROTTLED_LOG.error("Failed to get role name for context {}", context);
        continue;
      }
      if (componentName == null) {
        THROTTLED_LOG.error("Failed to get component name for context {}",
            context);
        continue;
      }
      DbRole role = roleMap.get(roleName);
      if (role == null) {
        THROTTLED_LOG.debug("Role {} not found in Flume service", roleName);
        continue;
      }
      // A context with no entry in the metrics response is dropped, but a response whose data is
      // null still yields a summary with an empty metric map.
      AvroTimeSeries2ResponseElement contextResponse =
          allMetrics.get(context);
      if (contextResponse == null) {
        THROTTLED_LOG.warn("No metrics found for context {}", context);
        continue;
      }
      Map<MetricEnum, List<DoubleMetricValue>> metricValuesById =
          Maps.newLinkedHashMap();
      Set<MetricEnum> relevantMetrics =
          METRICS_BY_CONTEXT_TYPE.get(context.getType());
      if (contextResponse.getData() != null) {
        for (SingleMetricData smd : contextResponse.getData()) {
          // Metric ids from the response are mapped back to MetricEnum through the schema
          // singleton, so they can be checked against the set for this context type.
          MetricEnum currMetric =
              CMONSchema.getSingleton().getMetricInfo(smd.getMetricId())
                  .getMetricEnum();
          if (!relevantMetrics.contains(currMetric)) {
            // Skip metrics not relevant to this context type.
            continue;
          }
          List<DoubleMetricValue> values = smd.getValues();
          // Null or empty series are left out, so a summary's map holds only metrics with at least
          // one value; if the same metric appears twice, the later series replaces the earlier
          // one.
          if (values == null || values.isEmpty()) {
            continue;
          }
          metricValuesById.put(currMetric, values);
        }
      }
      // Only the three mapped types are requested, so the default branch just ignores any other
      // type.
      switch (context.getType()) {
        case FLUME_CHANNEL:
          channelSummaries.add(
              new FlumeComponentsSummary.ChannelSummary(
                  role, componentName, metricValuesById));
          break;
        case FLUME_SINK:
          sinkSummaries.add(
              new FlumeComponentsSummary.SinkSummary(
                  role, componentName, metricValuesById));
          break;
        case FLUME_SOURCE:
          sourceSummaries.add(
              new FlumeComponentsSummary.SourceSummary(
                  role, componentName, metricValuesById));
          break;
        default:
          break;
      }
    }
    // The last flag is true only when fewer contexts came back than the limit. With a limit of 50,
    // for example, 49 contexts give true and exactly 50 give false.
    return new FlumeComponentsSummary(channelSummaries, sourceSummaries,
        sinkSummaries, groupsContextLimit, contexts.size() <
        groupsContextLimit);
  }
}
