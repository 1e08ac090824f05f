/*
 * Lists, for the name node, data node, job tracker and task tracker classes, each directly
 * implemented interface whose simple name ends in Protocol. It prints one line per distinct method
 * name, in the form CLASS::Protocol::method.
 */
package com.wellerix.cmf.cdh3client.metrics;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.Set;

import org.apache.hadoop.hdfs.server.datanode.DataNode;
import org.apache.hadoop.hdfs.server.namenode.NameNode;
import org.apache.hadoop.mapred.JobTracker;
import org.apache.hadoop.mapred.TaskTracker;

/**
 * Prints the methods of every protocol implemented by CDH3 RPC components
 * to standard output.
 */
public class MetricGenerator {

  public static void main(String[] args) {
    for (Class<?> clazz : ImmutableSet.of(NameNode.class, DataNode.class,
        JobTracker.class, TaskTracker.class)) {
      // getInterfaces returns only the interfaces declared directly on the class, so interfaces
      // inherited through superclasses are not scanned.
      for (Class<?> protocol : clazz.getInterfaces()) {
        // The tree set sorts the names and drops overloads, so two overloads of one method print a
        // single line.
        Set<String> methods = Sets.newTreeSet();
        if (protocol.getSimpleName().endsWith("Protocol")) {
          for (Method method : protocol.getMethods()) {
            methods.add(method.getName());
          }
          for (String method : methods) {
            System.out.println(String.format("%s::%s::%s",
                clazz.getSimpleName().toUpperCase(),
                protocol.getSimpleName(),
                method));
          }
        }
      }
    }
  }

}
