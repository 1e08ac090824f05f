/*
 * Opens a remote JMX connection from a service URL string and builds typed MBean proxies over a
 * server connection. Checked URL and I/O failures are rethrown as JMException, so callers catch a
 * single exception type. A connector from the first method can supply, through
 * getMBeanServerConnection, the connection that the second method needs.
 */
package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.management.JMException;
import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JmxHelper {
  public static JMXConnector getJMXConnector(String agentUrlString)
      throws JMException {
    Preconditions.checkNotNull(agentUrlString);
    JMXServiceURL jmxServiceUrl = null;
    JMXConnector jmxConnector = null;
    try {
      jmxServiceUrl = new JMXServiceURL(agentUrlString);
    } catch (MalformedURLException mfe) {
      throw createJMException("JMX agent url string '" + agentUrlString + "' "
          + "is malformed", mfe);
    }
    try {
      // A null environment map means the connector defaults apply. The connector comes back
      // already connected, and the caller is responsible for closing it.
      jmxConnector = JMXConnectorFactory.connect(jmxServiceUrl, null);
    } catch (IOException ioe) {
      throw createJMException("Failed to get a JMXConnector to agent at '"
          + agentUrlString + "'", ioe);
    }
    return jmxConnector;
  }

  public static <T> T getMBeanProxy(MBeanServerConnection mBeanServerConnection,
      String objectName, Class<T> mBeanInterface)
      throws JMException {
    Preconditions.checkNotNull(mBeanServerConnection);
    Preconditions.checkNotNull(objectName);
    Preconditions.checkNotNull(mBeanInterface);
    // A name string that ObjectName cannot parse throws MalformedObjectNameException, which is
    // already a JMException, so it passes through unwrapped.
    return JMX.newMBeanProxy(mBeanServerConnection, new ObjectName(objectName),
        mBeanInterface);
  }

  //////////////////////////////////////////////////
  // Private helper methods:
  //////////////////////////////////////////////////
  private static JMException createJMException(String message,
      Throwable cause) {
    // JMException has no constructor that takes a cause, so the cause is attached afterwards with
    // initCause.
    JMException jme = new JMException(message);
    jme.initCause(cause);
    return jme;
  }

}
