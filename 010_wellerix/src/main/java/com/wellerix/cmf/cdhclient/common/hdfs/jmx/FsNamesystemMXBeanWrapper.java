/*
 * Turns FSNamesystem JMX JSON into an FsNamesystemMXBeanImpl using a shared capitalization naming
 * strategy, and exposes its capacity figures by delegating to the parsed bean. Instances come from
 * create, and each getter passes its value through unchanged, including null.
 */
package com.wellerix.cmf.cdhclient.common.hdfs.jmx;

import com.wellerix.cmf.cdhclient.jmx.CDHCapitalizationStrategy;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.google.common.base.Preconditions;

import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around an FsNamesystemMXBean parsed from JSON.
 */
public class FsNamesystemMXBeanWrapper {

  private static Logger LOG = LoggerFactory
      .getLogger(FsNamesystemMXBeanWrapper.class);
  /**
   * Parse failures are reported through this ThrottlingLogger, which is built on LOG with a
   * 30-minute duration.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration
      .standardMinutes(30));

  private final static CDHCapitalizationStrategy strategy = new CDHCapitalizationStrategy();
  private final FsNamesystemMXBean bean;

  protected FsNamesystemMXBeanWrapper(FsNamesystemMXBean bean) {
    Preconditions.checkNotNull(bean);
    this.bean = bean;
  }

  /**
   * A null json argument throws from the precondition. Unparsable JSON is logged and yields null
   * instead of an exception, so callers must null-check the result.
   */
  public static FsNamesystemMXBeanWrapper create(String json) {
    Preconditions.checkNotNull(json);
    ObjectMapper mapper = new ObjectMapper();
    // A new ObjectMapper is built on each call, but the static strategy instance is shared and
    // decides which JSON keys map to the bean properties.
    mapper.setPropertyNamingStrategy(strategy);
    try {
      return new FsNamesystemMXBeanWrapper(mapper.readValue(json,
          FsNamesystemMXBeanImpl.class));
    } catch (Exception e) {
      THROTTLED_LOG.warn("Failed to parse JSON: {}", json, e);
      return null;
    }
  }

  /**
   * @see FsNamesystemMXBean#getCapacityTotal()
   */
  public Long getCapacity() {
    return bean.getCapacityTotal();
  }

  /**
   * @see FsNamesystemMXBean#getCapacityRemaining()
   */
  public Long getRemaining() {
    return bean.getCapacityRemaining();
  }

  /**
   * @see FsNamesystemMXBean#getCapacityUsed()
   */
  public Long getUsed() {
    return bean.getCapacityUsed();
  }

}
