package com.wellerix.enterprise;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registering beans with the JMX server.
 */
public class JmxUtil {
  private static final Logger LOG = LoggerFactory.getLogger(JmxUtil.class);

  private JmxUtil() {
  }

  /**
   * Registers the bean under the name with the platform server, in place of
   * a bean registered before under that name. A failure is logged: the
   * program runs on without the bean.
   */
  public static void register(Object bean, String name) {
    try {
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      ObjectName objectName = new ObjectName(name);
      if (server.isRegistered(objectName)) {
        server.unregisterMBean(objectName);
      }
      server.registerMBean(bean, objectName);
    } catch (JMException e) {
      LOG.warn("Could not register JMX bean " + name, e);
    }
  }
}
