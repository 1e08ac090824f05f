/*
 * Snapshots ZooKeeper data-tree metrics into an immutable DataTreeMXBean. One factory copies
 * values from an existing proxy. The other reads NodeCount and WatchCount as attributes from an
 * MBeanServerConnection and checks that both are present. It then gets the data size and ephemeral
 * count by invoking no-argument operations on the same object name. The getters only return the
 * stored values.
 */
package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class DataTreeMXBeanWrapper implements DataTreeMXBean {
  private static final String NODE_COUNT = "NodeCount";
  private static final String WATCH_COUNT = "WatchCount";
  private static final String APPROXIMATE_SIZE = "approximateDataSize";
  private static final String COUNT_EPHEMERALS = "countEphemerals";

  // These are the required attributes. All of them have to be populated in the
  // DataTree MXBean. The remaining values are read through operations.
  private static final String[] reqdAttributes =
    new String[]{NODE_COUNT, WATCH_COUNT};

  private final Integer nodeCount;
  private final Integer watchCount;
  private final Long approximateDataSize;
  private final Integer countEphemerals;

  /**
   * Package-private, so outside this package instances come only from the create methods. No
   * argument is checked for null here.
   */
  DataTreeMXBeanWrapper(
    Integer nodeCount, Integer watchCount,
    Long approximateDataSize, Integer countEphemerals) {
    this.nodeCount = nodeCount;
    this.watchCount = watchCount;
    this.approximateDataSize = approximateDataSize;
    this.countEphemerals = countEphemerals;
  }

  public static DataTreeMXBeanWrapper create(
      DataTreeMXBean dataTreeMXBeanProxy) {
    Preconditions.checkNotNull(dataTreeMXBeanProxy);

    // Each proxy getter is called once, so the wrapper holds a point-in-time copy rather than a
    // live view.
    return new DataTreeMXBeanWrapper(dataTreeMXBeanProxy.getNodeCount(),
      dataTreeMXBeanProxy.getWatchCount(),
      dataTreeMXBeanProxy.approximateDataSize(),
      dataTreeMXBeanProxy.countEphemerals());
  }

  public static DataTreeMXBeanWrapper create(
      String objectName,
      MBeanServerConnection mbsc)
      throws JMException, IOException {
    Preconditions.checkNotNull(objectName);
    Preconditions.checkNotNull(mbsc);

    // getAttributes returns only the attributes it could read, so a missing one is absent from the
    // list rather than raising an exception. The map and the check below turn that case into a
    // JMException.
    AttributeList attrList =
        mbsc.getAttributes(new ObjectName(objectName),
            reqdAttributes);

    // There doesn't seem to be an easy way to convert the list of
    // attributes to an object.
    Map<String, Object> attributeValues = Maps.newHashMap();
    for (Attribute attribute : attrList.asList()) {
      attributeValues.put(attribute.getName(), attribute.getValue());
    }

    verifyRequiredAttributesPresent(attributeValues);

    // The casts assume NodeCount and WatchCount arrive as Integer and that the operations return
    // Long and Integer. Each invoke is a separate remote call with no arguments and an empty
    // signature.
    return new DataTreeMXBeanWrapper(
      (Integer) attributeValues.get(NODE_COUNT),
      (Integer) attributeValues.get(WATCH_COUNT),
      (Long) mbsc.invoke(new ObjectName(objectName), APPROXIMATE_SIZE,
        new Object[]{}, new String[]{}),
      (Integer) mbsc.invoke(new ObjectName(objectName), COUNT_EPHEMERALS,
        new Object[]{}, new String[]{}));
  }

  /**
   * Verify that all required attributes are present.
   * @param attributeValues a map of attribute values, keyed by the name of the
   *                        attribute
   */
  private static void verifyRequiredAttributesPresent(
    Map<String, Object> attributeValues) throws JMException {
    if (attributeValues.get(NODE_COUNT) == null ||
        attributeValues.get(WATCH_COUNT) == null) {
      throw new JMException(
        "Required values not present in DataTreeMXBean");
    }
  }

  public Integer getNodeCount() {
    return nodeCount;
  }

  public Integer getWatchCount() {
    return watchCount;
  }

  public Long approximateDataSize() {
    return approximateDataSize;
  }

  public Integer countEphemerals() {
    return countEphemerals;
  }
}
