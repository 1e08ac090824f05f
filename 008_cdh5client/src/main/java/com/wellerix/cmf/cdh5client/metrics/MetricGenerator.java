package com.wellerix.cmf.cdh5client.metrics;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.Set;

import org.apache.hadoop.hdfs.server.datanode.DataNode;
import org.apache.hadoop.hdfs.server.protocol.NamenodeProtocols;
import org.apache.hadoop.yarn.api.ApplicationClientProtocol;
import org.apache.hadoop.yarn.api.ApplicationMasterProtocol;
import org.apache.hadoop.yarn.api.ContainerManagementProtocol;
import org.apache.hadoop.yarn.server.api.ResourceManagerAdministrationProtocol;
import org.apache.hadoop.yarn.server.api.ResourceTracker;
import org.apache.hadoop.yarn.server.nodemanager.api.LocalizationProtocol;

/**
 * Prints to standard output a sorted list of the rpc metric names, in the form
 * ROLE::Protocol::MethodName, derived from the rpc operations of the listed protocols.
 */
public class MetricGenerator {

  //
  // The rpc protocols are divided into two categories:
  //
  // 1. Expandable RPC Protocols: classes implementing several protocols.
  //
  // For these, the metrics are enumerated from every implemented interface
  // whose name ends in "Protocol".
  private static final ImmutableMap<Class<?>, String> expandableProtocols =
          new ImmutableMap.Builder<Class<?>, String>()
                  .put(NamenodeProtocols.class, "NAMENODE")
                  .put(DataNode.class, "DATANODE")
                  .build();
  //
  // 2. Simple RPC Protocols: These protocols are associated with a specific role.
  // For these, every method of the protocol itself is enumerated.
  //
  private static final ImmutableMap<Class<?>, String> simpleProtocols =
          new ImmutableMap.Builder<Class<?>, String>()
                  .put(ContainerManagementProtocol.class, "NODEMANAGER")
                  .put(LocalizationProtocol.class, "NODEMANAGER")
                  .put(ResourceManagerAdministrationProtocol.class, "RESOURCEMANAGER")
                  .put(ApplicationMasterProtocol.class, "RESOURCEMANAGER")
                  .put(ApplicationClientProtocol.class, "RESOURCEMANAGER")
                  .put(ResourceTracker.class, "RESOURCEMANAGER")
                  .build();

  public static void main(String args[]) {
    // A tree set removes duplicate names and prints them in sorted order.
    Set<String> methods = Sets.newTreeSet();

    for (Class<?> clazz : expandableProtocols.keySet()) {
      for (Class<?> protocol : clazz.getInterfaces()) {
        // Only interfaces whose simple name ends in "Protocol" are counted; other interfaces of
        // the class are skipped.
        if (protocol.getSimpleName().endsWith("Protocol")) {
          // getMethods includes methods inherited from superinterfaces, so shared methods may be
          // listed under several protocols.
          for (Method method : protocol.getMethods()) {
            methods.add(String.format("%s::%s::%s",
                    expandableProtocols.get(clazz), protocol.getSimpleName(), getRpcMetricName(method.getName())));
          }
        }
      }
    }

    // The same role may appear for several protocols; names stay distinct because the protocol
    // name is part of each entry.
    for (Class<?> clazz : simpleProtocols.keySet()) {
      for (Method method : clazz.getMethods()) {
        methods.add(String.format("%s::%s::%s",
                simpleProtocols.get(clazz), clazz.getSimpleName(), getRpcMetricName(method.getName())));
      }
    }

    for (String method : methods) {
      System.out.println(method);
    }
  }

  /**
   * Capitalizes the first letter, for example "getBlockLocations" becomes "GetBlockLocations"; an
   * empty name would throw.
   */
  private static String getRpcMetricName(String method) {
      return method.substring(0, 1).toUpperCase() + method.substring(1);
  }
}
