package com.wellerix.cmf.cdhclient.common;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.util.Collection;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * Wrapper class of GC stats which can be instantiated from either a
 * collection of GarbageCollectorMXBeans or a remote MBean server connection.
 */
public class GarbageCollectorMXBeanWrapper {

  /**
   * Both totals are null only if built through the public constructor with nulls; the factory
   * methods always fill them.
   */
  private final Long gcCount;
  private final Long gcTimeMs;

  /**
   * Pattern query; the wildcard matches every collector the remote JVM registers, so a JVM with
   * two collectors yields two names.
   */
  private static final String GC_MXBEANS =
      "java.lang:type=GarbageCollector,*";
  private static final String COLLECTION_COUNT = "CollectionCount";
  private static final String COLLECTION_TIME = "CollectionTime";
  private static final String[] REQUIRED_ATTRIBUTES = new String[] {
      COLLECTION_COUNT, COLLECTION_TIME };

  public GarbageCollectorMXBeanWrapper(Long gcCount, Long gcTimeMs) {
    this.gcCount = gcCount;
    this.gcTimeMs = gcTimeMs;
  }

  /**
   * Creates a new GarbageCollectorMXBeanWrapper adding the count and time
   * values of each garbage collector MXBean given.
   */
  public static GarbageCollectorMXBeanWrapper create(
      Collection<GarbageCollectorMXBean> gcMXBeans) {

    Preconditions.checkNotNull(gcMXBeans);
    // An empty collection is rejected so that an all-zero result always means zero collections
    // rather than no data.
    Preconditions.checkArgument(gcMXBeans.size() > 0);

    Long gcCount = 0L;
    Long gcTimeMs = 0L;

    for (GarbageCollectorMXBean gcMXBean : gcMXBeans) {
      // Values are summed across collectors, e.g. 3 young and 1 old collection give a count of 4.
      // A collector reporting -1 for undefined would lower the total.
      gcCount += gcMXBean.getCollectionCount();
      gcTimeMs += gcMXBean.getCollectionTime();
    }

    return new GarbageCollectorMXBeanWrapper(gcCount, gcTimeMs);
  }

  /**
   * Creates a new GarbageCollectorMXBeanWrapper from an MBean
   * server connection.
   */
  public static GarbageCollectorMXBeanWrapper create(MBeanServerConnection mbsc)
      throws JMException, IOException {

    Preconditions.checkNotNull(mbsc);

    // Null until an attribute is seen, so a missing attribute can be told apart from a zero total.
    Long gcCount = null;
    Long gcTimeMs = null;

    Set<ObjectName> mBeanNames = mbsc.queryNames(
        new ObjectName(GC_MXBEANS), null);

    if (mBeanNames == null || mBeanNames.isEmpty()) {
      throw new JMException(
          "Could not retrieve the GarbageCollector MXBeans");
    }

    for (ObjectName name : mBeanNames) {
      AttributeList attrList = mbsc.getAttributes(name, REQUIRED_ATTRIBUTES);

      for (Attribute attribute : attrList.asList()) {
        // Matching uses contains rather than equals; the count check runs first, and neither name
        // contains the other.
        if (attribute.getName().contains(COLLECTION_COUNT)) {
          if (gcCount == null) {
            gcCount = 0L;
          }
          // The value is cast to Long; an attribute of another type throws ClassCastException.
          gcCount += (Long) attribute.getValue();
        } else if (attribute.getName().contains(COLLECTION_TIME)) {
          if (gcTimeMs == null) {
            gcTimeMs = 0L;
          }
          gcTimeMs += (Long) attribute.getValue();
        }
      }
    }

    // The remote server may omit attributes it cannot read, so both totals must be checked after
    // the loop.
    verifyRequiredAttributesPresent(gcCount, gcTimeMs);

    return new GarbageCollectorMXBeanWrapper(gcCount, gcTimeMs);
  }

  /**
   * Verifies that required attributes are present in the objects acquired from
   * the MBean server connection.
   * @throws JMException if attribute values do not exist
   */
  private static void verifyRequiredAttributesPresent(Long gcCount,
      Long gcTimeMs) throws JMException {

    if (gcCount == null || gcTimeMs == null) {
      throw new JMException(
          "Required values not present in GarbageCollectorMXBean");
    }
  }

  public Long getGcCount() {
    return gcCount;
  }

  public Long getGcTimeMs() {
    return gcTimeMs;
  }
}
