/*
 * Acts as a JUnit rule that installs a Mockito-mocked Spring ApplicationContext into the static
 * AppContext around the tests it wraps. On that mock, getBean(FeatureManager.class) returns a mock
 * FeatureManager.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;

import org.junit.rules.ExternalResource;
import org.mockito.Mockito;
import org.springframework.context.ApplicationContext;

public class TestAppContext extends ExternalResource {
  @Override
  public void before() {
    ApplicationContext appCtx = Mockito.mock(ApplicationContext.class);
    AppContext.setApplicationContext(appCtx);

    FeatureManager featureManager = Mockito.mock(FeatureManager.class);
    Mockito.doReturn(featureManager)
        .when(appCtx)
        .getBean(FeatureManager.class);
  }

  @Override
  public void after() {
    // Clears the static context so the mock does not leak into later tests.
    AppContext.setApplicationContext(null);
  }
}
