package com.wellerix.server.web.cmf;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;

/**
 * Holds the server's Spring application context, which ApplicationContextProvider hands in
 * when Spring starts, so that code Spring does not create can look its beans up.
 */
public final class AppContext {
  private static volatile ApplicationContext applicationContext;

  private AppContext() {
  }

  public static ApplicationContext getApplicationContext() {
    return applicationContext;
  }

  public static void setApplicationContext(ApplicationContext ctx) {
    applicationContext = ctx;
  }

  /** The one bean of the given type, or null when the context holds none. */
  public static <T> T getBeanByClass(Class<T> clazz) {
    try {
      return applicationContext.getBean(clazz);
    } catch (NoSuchBeanDefinitionException e) {
      return null;
    }
  }
}
