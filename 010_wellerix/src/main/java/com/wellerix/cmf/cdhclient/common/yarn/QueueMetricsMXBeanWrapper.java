/*
 * Parses the JSON text of one ResourceManager QueueMetrics bean into a QueueMetricsMXBean and
 * exposes its metrics through getters. create() is the only way to build an instance. It applies a
 * naming strategy that turns field names into the bean's JSON keys, drops per-user beans and beans
 * without a queue name, and returns null instead of throwing on bad JSON. Each getter returns one
 * boxed field of the bean directly, so a metric absent from the JSON comes back as null.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import com.wellerix.cmf.cdhclient.jmx.CDHCapitalizationStrategy2;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueMetricsMXBeanWrapper {
  private static final Logger LOG = LoggerFactory.getLogger(QueueMetricsMXBeanWrapper.class);
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(
          LOG, Duration.standardMinutes(15));

  /**
   * The constant starts with a double quote character, so it matches only text in which the bean
   * name appears inside quotes, as in raw JSON.
   */
  public static final String BEAN_PREFIX = "\"Hadoop:service=ResourceManager,name=QueueMetrics";

  /**
   * Shared by every create() call; convert maps each Java field name to the JSON key Jackson looks
   * for. Example: field queue becomes key tag.Queue, user becomes tag.User, running_60 stays
   * running_60, and any other name, such as appsRunning, is passed to the inherited conversion.
   */
  private static final PropertyNamingStrategy STRATEGY = new CDHCapitalizationStrategy2() {
    @Override
    protected String convert(String input) {
      // Null or empty names are returned untouched before any equals or startsWith check.
      if (input == null || input.length() == 0) {
        return input;
      }
      if (input.equals("queue")) {
        return "tag.Queue";
      }
      if (input.equals("user")) {
        return "tag.User";
      }
      // Without this branch, running_ names would go through the inherited conversion like every
      // other field.
      if (input.startsWith("running_")) {
        return input;
      }
      return super.convert(input);
    }
  };

  @VisibleForTesting
  final QueueMetricsMXBean bean;

  /**
   * Private, so instances come only from create(), which has already dropped per-user and unnamed
   * beans; the check still rejects a null bean.
   */
  private QueueMetricsMXBeanWrapper(QueueMetricsMXBean bean) {
    Preconditions.checkNotNull(bean);
    this.bean = bean;
  }

  /**
   * Construct a QueueMetrics wrapper from a "ResourceManager" json blob.
   * <p/>
   * The JSON uses property names such as "tag.Queue", which are mapped onto the bean fields
   * by a custom PropertyNamingStrategy.
   *
   * @param json the JSON of a single QueueMetrics bean
   * @return the wrapper, or null for per-user beans, beans without a queue name and unparseable JSON
   */
  public static QueueMetricsMXBeanWrapper create(String json) {
    // This check sits outside the try block, so a null json throws NullPointerException to the
    // caller rather than being logged and turned into null.
    Preconditions.checkNotNull(json);

    // A new mapper is built per call and given the shared strategy; the strategy must be set
    // before readValue, or the tag.Queue and tag.User keys would not reach the queue and user
    // fields.
    ObjectMapper mapper = new ObjectMapper();
    mapper.setPropertyNamingStrategy(STRATEGY);
    try {
      QueueMetricsMXBean bean = mapper.readValue(json, QueueMetricsMXBean.class);
      // Checked before the queue check, so a bean with both user and queue set is dropped
      // silently, with no warning.
      if (bean.user != null) {
        // Skip per-user beans
        return null;
      }
      if (bean.queue == null) {
        // Skip beans without a queue name
        THROTTLED_LOG.warn("Got QueueMetrics bean with null name, skipping {}", json);
        return null;
      }
      return new QueueMetricsMXBeanWrapper(bean);
    } catch (Exception e) {
      THROTTLED_LOG.warn("Failed to parse JSON: {}", json, e);
      return null;
    }
  }

  public String getQueueName() {
    return bean.queue;
  }

  /**
   * The four running_ getters return raw counts read from the keys running_0, running_60,
   * running_300 and running_1440.
   */
  public Long getAppsRunningWithin60Mins() {
    return bean.running_0;
  }

  public Long getAppsRunningBetween60To300Mins() {
    return bean.running_60;
  }

  public Long getAppsRunningBetween300To1440Mins() {
    return bean.running_300;
  }

  public Long getAppsRunningOver1440Mins() {
    return bean.running_1440;
  }

  public Long getAppsSubmitted() {
    return bean.appsSubmitted;
  }

  public Long getAppsRunning() {
    return bean.appsRunning;
  }

  public Long getAppsPending() {
    return bean.appsPending;
  }

  public Long getAppsCompleted() {
    return bean.appsCompleted;
  }

  public Long getAppsKilled() {
    return bean.appsKilled;
  }

  public Long getAppsFailed() {
    return bean.appsFailed;
  }

  /**
   * Memory getters return the MB fields as parsed; no unit conversion happens here.
   */
  public Long getAllocatedMemoryMB() {
    return bean.allocatedMB;
  }

  public Long getAllocatedContainers() {
    return bean.allocatedContainers;
  }

  public Long getAggregateContainersAllocated() {
    return bean.aggregateContainersAllocated;
  }

  public Long getAggregateContainersReleased() {
    return bean.aggregateContainersReleased;
  }

  public Long getAvailableMemoryMB() {
    return bean.availableMB;
  }

  public Long getPendingMemoryMB() {
    return bean.pendingMB;
  }

  public Long getPendingContainers() {
    return bean.pendingContainers;
  }

  public Long getReservedMemoryMB() {
    return bean.reservedMB;
  }

  public Long getReservedContainers() {
    return bean.reservedContainers;
  }

  public Long getActiveUsers() {
    return bean.activeUsers;
  }

  public Long getActiveApplications() {
    return bean.activeApplications;
  }

  public Long getAllocated() {
    return bean.activeApplications;
  }
  public Long getAllocatedVCores() {
    return bean.allocatedVCores;
  }
  public Long getFairShareMB() {
    return bean.fairShareMB;
  }
  public Long getFairShareVCores() {
    return bean.fairShareVCores;
  }
  public Long getSteadyFairShareMB() {
    return bean.steadyFairShareMB;
  }
  public Long getSteadyFairShareVCores() {
    return bean.steadyFairShareVCores;
  }
  public Long getAvailableVCores() {
    return bean.availableVCores;
  }
  public Long getMaxShareMB() {
    return bean.maxShareMB;
  }
  public Long getMaxShareVCores() {
    return bean.maxShareVCores;
  }
  public Long getMinShareMB() {
    return bean.minShareMB;
  }
  public Long getMinShareVCores() {
    return bean.minShareVCores;
  }
  public Long getPendingVCores() {
    return bean.pendingVCores;
  }
  public Long getReservedVCores() {
    return bean.reservedVCores;
  }

  public Long getUsedCapacity() {
    return bean.usedCapacity;
  }
  public Long getAbsoluteUsedCapacity() {
    return bean.absoluteUsedCapacity;
  }
  public Long getGuaranteedMB() {
    return bean.guaranteedMB;
  }
  public Long getGuaranteedVCores() {
    return bean.guaranteedVCores;
  }
  public Long getMaxCapacityMB() {
    return bean.maxCapacityMB;
  }
  public Long getMaxCapacityVCores() {
    return bean.maxCapacityVCores;
  }

}
