package com.wellerix.server.web.cmf;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.support.StaticApplicationContext;

/**
 * An application context for tests that hands out the beans put into it; a bean added under a
 * name (or class) already taken replaces the earlier one.
 */
public class MockApplicationContext extends StaticApplicationContext {

  public MockApplicationContext() {
    refresh();
  }

  public <T> void addBean(String name, T bean) {
    DefaultListableBeanFactory factory = getDefaultListableBeanFactory();
    if (factory.containsSingleton(name)) {
      factory.destroySingleton(name);
    }
    factory.registerSingleton(name, bean);
  }

  public <T> void addBean(Class<? extends T> clazz, T bean) {
    addBean(clazz.getName(), bean);
  }
}
