package com.wellerix.server.cmf.fake;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.FirehoseClient;
import com.wellerix.cmon.firehose.event.AgentMessages;
import com.wellerix.cmon.firehose.event.AgentMsg;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.WriteMetricsRequest;
import com.wellerix.cmon.firehose.event.WriteStatusRecordsRequest;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates SMON or HMON agent messages and MetricRequests at a configured rate. Users can extend this
 * class to override the protected methods so they can generate the fake data they want. See FakeSMONAgent
 * and FakeHMONAgent for examples. The period of this agent is configured in getPeriodInSeconds().
 */
public abstract class FakeAgent {
  protected final static Logger LOG = LoggerFactory.getLogger(FakeAgent.class);
  final static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private final MetricSchema metricSchema = MetricSchema.getCurrentSchema();
  
  private final Counter numberOfSentAgentMessages = Metrics.newCounter(FakeAgent.class, "NumberOfSentAgentMessages");
  protected final Set<MetricInfo> eventMetrics;
  private final FirehoseClient client;

  public FakeAgent(FirehoseClient client) {
    this.client = client;
    
    eventMetrics = ImmutableSet.of(
        metricSchema.getMetricInfo(MetricEnum.ALERTS),
        metricSchema.getMetricInfo(MetricEnum.EVENTS_INFORMATIONAL),
        metricSchema.getMetricInfo(MetricEnum.EVENTS_IMPORTANT),
        metricSchema.getMetricInfo(MetricEnum.EVENTS_CRITICAL));
  }
  
  /**
   * Sends AgentMessages, metrics and status records to firehose. Never throws an exception.
   */
  public void sendAgentMessage() {
    // Any exception from generating or sending is caught below, so a failed step skips the steps
    // after it for this tick only; later ticks still run.
    try {
      // Send Agent Messages
      AgentMessages agentMsgs = generateAgentMessages();
      // An empty batch is never sent and never counted; the base generator returns an empty list,
      // so an agent that does not override it sends no heartbeats.
      if (agentMsgs.getAgentMsgs().size() > 0) {
        client.send(agentMsgs);
        // Counts individual AgentMsg entries, not calls to send, so one batch of three messages
        // adds three.
        numberOfSentAgentMessages.inc(agentMsgs.getAgentMsgs().size());
        
        // The guard keeps the per-message loop and string building off the path when trace logging
        // is off.
        if(LOG.isTraceEnabled()) {
          for(AgentMsg agentMsg: agentMsgs.getAgentMsgs()) {
            LOG.trace("Sent agent message from hostId=" + agentMsg.getHostId());
          }
        }
      }
      
      // Send Metrics Messages
      WriteMetricsRequest metricsToPublish = generateWriteMetricsRequest();
      if (metricsToPublish.getWriteRecords().size() > 0) {
        client.writeMetrics(metricsToPublish);
      }
      
      // Status records are generated and sent even when the agent-message or metrics steps sent
      // nothing; each of the three steps is independent.
      WriteStatusRecordsRequest recordsToPublish = generateWriteStatusRecordsRequest();
      if (recordsToPublish.getRecords().size() > 0) {
        client.writeStatusRecords(recordsToPublish);
      }
    }catch (Exception e) {
      // The callers of this method are scheduled tasks; just logging here will prevent
      // the scheduler from dying on an exception.
      THROTTLED_LOG.error("Error sending AgentMsg", e);
    }
  }
  
  /**
   * Attempt to send an agent heartbeat to firehose. This differs from sendAgentMessage
   * since exceptions are simply re-thrown.
   */
  public void tryToSendAgentMessage() throws IOException {
    // Same three steps in the same order as sendAgentMessage, but the first failure propagates to
    // the caller and the remaining steps are not attempted.
    AgentMessages agentMsgs = generateAgentMessages();
    if (agentMsgs.getAgentMsgs().size() > 0) {
      client.send(agentMsgs);
      numberOfSentAgentMessages.inc(agentMsgs.getAgentMsgs().size());
      
      if(LOG.isTraceEnabled()) {
        for(AgentMsg agentMsg: agentMsgs.getAgentMsgs()) {
          LOG.trace("Sent agent message from hostId=" + agentMsg.getHostId());
        }
      }
    }
    
    // Send Metrics Messages
    WriteMetricsRequest metricsToPublish = generateWriteMetricsRequest();
    if (metricsToPublish.getWriteRecords().size() > 0) {
      client.writeMetrics(metricsToPublish);
    }
    
    WriteStatusRecordsRequest recordsToPublish = generateWriteStatusRecordsRequest();
    if (recordsToPublish.getRecords().size() > 0) {
      client.writeStatusRecords(recordsToPublish);
    }
  }
  
  /**
   * Override to send actual metrics data. The subclasses that do not send any metrics do not
   * have to override this method. Note that this is called at every tick of the sender.
   */
  protected WriteMetricsRequest generateWriteMetricsRequest() {
    // Default is an empty record list, which the size check in the senders treats as nothing to
    // write.
    return WriteMetricsRequest.newBuilder()
                              .setWriteRecords(Lists.newArrayList())
                              .build();
  }
  
  /**
   * Override to send actual Status Records. The subclasses that do not send any records do not
   * have to override this method. Note that this is called at every tick of the sender.
   */
  protected WriteStatusRecordsRequest generateWriteStatusRecordsRequest() {
    // Default is an empty record map, so nothing is written; the schema version and timestamp are
    // still set because the builder is given them in every request.
    return WriteStatusRecordsRequest.newBuilder()
        .setRecords(Maps.newHashMap())
        .setSubjectRecordSchemaVersion(9L)
        .setTimestampMillis(Instant.now().getMillis())
        .build();
  }
  
  /**
   * Override to actually send some fake data.
   */
  protected AgentMessages generateAgentMessages() {
    // An empty message list makes the senders skip both the send and the counter.
    List<AgentMsg> msgs = Lists.newArrayList();
    AgentMessages agentMsgs = new AgentMessages();
    agentMsgs.setAgentMsgs(msgs);
    return agentMsgs;
  }
  
  /**
   * Builds one value per metric, using each metric's test value, in the collection's iteration
   * order; an empty collection yields an empty list.
   */
  protected List<MetricValue> generateMetricValues(Collection<MetricInfo> metrics){
    List<MetricValue> metricValues = Lists.newArrayListWithCapacity(metrics.size());
    for (MetricInfo metric : metrics) {
      metricValues.add(MetricValue.newBuilder()
                                  .setId(metric.getId())
                                  .setValue(metric.getTestValue())
                                  .build());
    }
    return metricValues;
  }
  
  /**
   * Subclass to set the period at which to actually send data.
   */
  public abstract long getPeriodInSeconds();
}
