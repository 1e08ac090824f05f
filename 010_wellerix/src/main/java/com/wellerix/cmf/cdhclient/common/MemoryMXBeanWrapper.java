/*
 * Reduces JVM memory figures to five megabyte counts: heap committed and used, non-heap committed
 * and used, and a maximum. One factory reads a MemoryMXBean object directly; the other fetches the
 * two usage attributes from the "java.lang:type=Memory" bean over an MBeanServerConnection,
 * rebuilds MemoryUsage objects from their CompositeData, and checks that both arrived before
 * dividing. Instances are immutable.
 */
package com.wellerix.cmf.cdhclient.common;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * Wrapper class of memory stats which can be instantiated from either a
 * MemoryMXBean object or a remote MBean server connection.
 */
public class MemoryMXBeanWrapper {

  /**
   * Divisor for byte-to-megabyte conversion. Integer division truncates, so 1,572,864 bytes
   * becomes 1 and anything under 1,048,576 bytes becomes 0.
   */
  private static final int MEGABYTE = 1024 * 1024;

  private static final String HEAP_ATTR_NAME = "HeapMemoryUsage";
  private static final String NON_HEAP_ATTR_NAME = "NonHeapMemoryUsage";
  private static final String[] REQUIRED_ATTRIBUTES = new String[] {
      NON_HEAP_ATTR_NAME, HEAP_ATTR_NAME };

  private final Long heapMemoryCommitted;
  private final Long heapMemoryUsed;
  private final Long nonHeapMemoryCommitted;
  private final Long nonHeapMemoryUsed;
  /**
   * The local factory fills this from Runtime.maxMemory(), while the remote factory uses the heap
   * MemoryUsage maximum. An undefined maximum of -1 divides to 0.
   */
  private final Long maxMemory;

  public MemoryMXBeanWrapper(Long heapMemoryCommitted, Long heapMemoryUsed,
      Long nonHeapMemoryCommitted, Long nonHeapMemoryUsed, Long maxMemory) {

    this.heapMemoryCommitted = heapMemoryCommitted;
    this.heapMemoryUsed = heapMemoryUsed;
    this.nonHeapMemoryCommitted = nonHeapMemoryCommitted;
    this.nonHeapMemoryUsed = nonHeapMemoryUsed;
    this.maxMemory = maxMemory;
  }

  /**
   * Creates a new MemoryMXBeanWrapper object from a MemoryMXBean.
   */
  public static MemoryMXBeanWrapper create(MemoryMXBean memoryMXBean) {

    Preconditions.checkNotNull(memoryMXBean);

    MemoryUsage heapUsage = memoryMXBean.getHeapMemoryUsage();
    MemoryUsage nonHeapUsage = memoryMXBean.getNonHeapMemoryUsage();

    return new MemoryMXBeanWrapper(heapUsage.getCommitted()/MEGABYTE,
        heapUsage.getUsed()/MEGABYTE,
        nonHeapUsage.getCommitted()/MEGABYTE,
        nonHeapUsage.getUsed()/MEGABYTE,
        Runtime.getRuntime().maxMemory()/MEGABYTE);
  }

  /**
   * Creates a new MemoryMXBeanWrapper object from a remote MBean server
   * connection.
   */
  public static MemoryMXBeanWrapper create(MBeanServerConnection mbsc)
      throws JMException, IOException {

    Preconditions.checkNotNull(mbsc);

    MemoryUsage heapUsage = null;
    MemoryUsage nonHeapUsage = null;

    // getAttributes leaves out any attribute it cannot read rather than throwing, so the list may
    // hold only one of the two requested values.
    AttributeList attrList = mbsc.getAttributes(
        new ObjectName("java.lang:type=Memory"), REQUIRED_ATTRIBUTES);

    if (attrList != null && !attrList.isEmpty()) {
      for (Attribute attribute : attrList.asList()) {
        // The non-heap test must come first because "NonHeapMemoryUsage" also contains
        // "HeapMemoryUsage". With the branches swapped, non-heap data would overwrite heapUsage
        // and nonHeapUsage would stay null.
        if (attribute.getName().contains(NON_HEAP_ATTR_NAME)) {
          CompositeData cds = (CompositeData)attribute.getValue();
          nonHeapUsage = MemoryUsage.from(cds);
        } else if (attribute.getName().contains(HEAP_ATTR_NAME)) {
          CompositeData cds = (CompositeData)attribute.getValue();
          heapUsage = MemoryUsage.from(cds);
        }
      }
    } else {
      throw new JMException(
          "Could not retrieve required attributes from the MemoryMXBean");
    }

    // Catches a list that held only one of the two attributes. Without it, the divisions below
    // would throw NullPointerException instead of JMException.
    verifyRequiredAttributesPresent(heapUsage, nonHeapUsage);

    return new MemoryMXBeanWrapper(heapUsage.getCommitted()/MEGABYTE,
        heapUsage.getUsed()/MEGABYTE,
        nonHeapUsage.getCommitted()/MEGABYTE,
        nonHeapUsage.getUsed()/MEGABYTE,
        heapUsage.getMax()/MEGABYTE);
  }

  /**
   * Verifies that required attributes are present in the objects acquired from
   * the MBean server connection.
   * @throws JMException if attribute values do not exist
   */
  private static void verifyRequiredAttributesPresent(MemoryUsage heapUsage,
      MemoryUsage nonHeapUsage) throws JMException {

    // A null value means the matching attribute never appeared in the returned list.
    if (heapUsage == null || nonHeapUsage == null) {
      throw new JMException(
          "Unexpected memory usage values in MemoryMXBean");
    }
  }

  public Long getHeapMemoryCommitted() {
    return heapMemoryCommitted;
  }

  public Long getHeapMemoryUsed() {
    return heapMemoryUsed;
  }

  public Long getNonHeapMemoryCommitted() {
    return nonHeapMemoryCommitted;
  }

  public Long getNonHeapMemoryUsed() {
    return nonHeapMemoryUsed;
  }

  public Long getMaxMemory() {
    return maxMemory;
  }
}
