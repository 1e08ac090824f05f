package com.wellerix.server.testhelper;

import com.wellerix.cmf.LicenseBaseTest;
import com.wellerix.cmf.persist.DatabaseInterceptor;
import com.wellerix.cmon.MonitoringTypes;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Base class for tests that use the full Spring context, using cmf-root-config.xml,
 * cmf-security.xml and cmf-config.xml together with springIntegrationTests.xml.
 *
 * Tests are run by the SpringJUnit4ClassRunner.
 */
@ContextConfiguration({"classpath:com/wellerix/server/testhelper/springIntegrationTests.xml",
                       "classpath:webapp/WEB-INF/spring/cmf-root-config.xml",
                       "classpath:webapp/WEB-INF/spring/cmf-security.xml",
                       "classpath:webapp/WEB-INF/spring/cmf-config.xml"})
@RunWith(SpringJUnit4ClassRunner.class)
@DirtiesContext(classMode=DirtiesContext.ClassMode.AFTER_CLASS)
public abstract class SpringIntegrationTestBase extends LicenseBaseTest {

  // Runs once before the Spring context is used, so the monitoring types are loaded before any
  // bean needs them.
  @BeforeClass
  public static void setup() {
    // Force the loading of MonitoringTypes.
    MonitoringTypes.touch();
  }



  // Removes every interceptor registered while the context was up, so none carries over into the
  // next test class. The context itself is discarded after the class by DirtiesContext.
  @AfterClass
  public static void cleanup() {
    DatabaseInterceptor.removeAllInterceptor();
  }

}
