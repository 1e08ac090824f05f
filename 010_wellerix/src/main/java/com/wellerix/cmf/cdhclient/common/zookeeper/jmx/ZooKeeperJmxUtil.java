package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * Holds only static helpers for invoking operations on ZooKeeper MBeans.
 */
public class ZooKeeperJmxUtil {

  /**
   * Performs the MBean operation specified by the operation parameter.
   * The operation is invoked without arguments.
   *
   * @param operation  name of the operation to invoke
   * @param objectName JMX object name of the MBean
   * @param mbsc       MBeanServer connection
   * @throws RuntimeException wrapping the cause of a failed invocation
   */
  protected static void doMBeanOperation(String operation, String objectName, MBeanServerConnection mbsc) {
    // Null arguments fail here with a NullPointerException before any remote call.
    Preconditions.checkNotNull(operation);
    Preconditions.checkNotNull(mbsc);
    Preconditions.checkNotNull(objectName);

    // Failures are collected so all three kinds are rethrown the same way.
    Exception exception = null;

    try {
      // No parameters and no signature are passed, so only operations taking no arguments can be
      // called.
      mbsc.invoke(new ObjectName(objectName), operation, new Object[0], new String[0]);
    } catch (JMException e) {
      exception = e;
    } catch (NullPointerException e) {
      exception = e;
    } catch (IOException e) {
      exception = e;
    }

    if (exception != null) {
      // The caught exception itself is wrapped, so its message and stack trace reach the caller.
      throw new RuntimeException(exception);
    }
  }
}
