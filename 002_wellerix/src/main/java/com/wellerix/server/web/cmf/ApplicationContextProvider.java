/*
 * Forwards the Spring application context, received as an ApplicationContextAware bean, to
 * AppContext's static setter.
 */
package com.wellerix.server.web.cmf;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ApplicationContextProvider implements ApplicationContextAware {

  @Override
  public void setApplicationContext(ApplicationContext applicationContext)
      throws BeansException {
    // Spring invokes this while initializing the bean, after its properties are set.
    AppContext.setApplicationContext(applicationContext);
  }

}
