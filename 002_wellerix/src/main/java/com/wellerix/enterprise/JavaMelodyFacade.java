package com.wellerix.enterprise;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitoring with JavaMelody when its library is on the class path; without
 * it, objects are used as they are.
 */
public class JavaMelodyFacade {
  private static final Logger LOG = LoggerFactory.getLogger(JavaMelodyFacade.class);
  private static final String PROXY_CLASS = "net.bull.javamelody.MonitoringProxy";

  private JavaMelodyFacade() {
  }

  /** Whether the JavaMelody library is present. */
  public static boolean isAvailable() {
    try {
      Class.forName(PROXY_CLASS);
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  /**
   * The object wrapped in a JavaMelody proxy that times its calls; the
   * object itself if JavaMelody is not present or cannot wrap it.
   */
  @SuppressWarnings("unchecked")
  public static <T> T createProxy(T object) {
    if (!isAvailable()) {
      return object;
    }
    try {
      Method create = Class.forName(PROXY_CLASS).getMethod("createProxy", Object.class);
      return (T) create.invoke(null, object);
    } catch (ReflectiveOperationException | ClassCastException e) {
      LOG.warn("Could not monitor " + object.getClass().getName() + " with JavaMelody", e);
      return object;
    }
  }
}
