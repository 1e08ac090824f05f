/*
 * Checks that YarnController decorates completed YARN applications with links. Class setup
 * initializes a shared controller and locale support, then runs CLI commands that create a cluster
 * with one YARN service, yarn1, and a JOBHISTORY role on host foo; teardown reverses this. The
 * test stubs event publishing and the nozzle IPC so the controller's YarnDao receives one mock
 * completed MapReduce application. It then queries through the controller and asserts that the
 * single result carries both app links and external links.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.firehose.YarnApplication;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplication;
import com.wellerix.cmon.firehose.nozzle.GetWorkRequest;
import com.wellerix.cmon.firehose.nozzle.GetWorkResponse;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.enterprise.LocaleTestBase;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.cmf.work.WorkDaoResponse;
import com.wellerix.server.web.cmf.yarn.components.YarnDao;
import com.wellerix.server.web.cmf.yarn.components.YarnRelatedWorkLinkGeneratorTest;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests for YARN controller.
 */
public class YarnControllerTest extends BaseTest {

  /**
   * Shared by every test in the class; it is initialized in setUp and destroyed in tearDown.
   */
  private static final YarnController CONTROLLER = new YarnController();

  @BeforeClass
  public static void setUp() {
    CONTROLLER.initialize(emf, sdp, cp);
    LocaleTestBase.beforeClass();

    // The query in testDecoration names yarn1, so this service must exist before any test runs.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createcluster cdh4 5",
                                                   "createservice yarn1 YARN cdh4",
                                                   "createhost foo foo 1.1.1.1 /default",
                                                   "createrole jh1 yarn1 foo JOBHISTORY"));
  }

  @AfterClass
  public static void tearDown() {
    LocaleTestBase.afterClass();
    cleanDatabase();
    CONTROLLER.destroy();
  }

  @Test
  public void testDecoration() throws MgmtServiceLocatorException, IOException {
    // Publisher stub that reports every event as published and sends nothing.
    EventStorePublishAPI publishAPI = new EventStorePublishAPI() {
      @Override
      public boolean publishEvent(Event event) throws IOException {
        return true;
      }

      @Override
      public void closePublishAPI() throws IOException {
        // No-op
      }
    };
    EventPublishClientFactory factory = new EventPublishClientFactory() {
      @Override
      public EventStorePublishAPI getPublishAPI() {
        return publishAPI;
      }
    };

    GetWorkResponse completedResponse = new GetWorkResponse();
    completedResponse.setYarnApplications(
        Lists.<AvroYarnApplication>newArrayList(
            YarnRelatedWorkLinkGeneratorTest.createMockApplication(
                YarnRelatedWorkLinkGeneratorTest.createCommonMRAttrs(), true)
                .getAvro()));

    NozzleIPC nozzleIPC = Mockito.mock(NozzleIPC.class);
    // Any request, whatever its filters, gets the same response holding exactly one application.
    Mockito.when(nozzleIPC.getCompletedWork(Mockito.any(GetWorkRequest.class)))
        .thenReturn(completedResponse);

    MgmtServiceLocator locator = Mockito.mock(MgmtServiceLocator.class);
    // Any nozzle type and flag yield the stubbed IPC, so the DAO never reaches a real management
    // service.
    Mockito.when(locator.getNozzleIPC(Mockito.any(NozzleType.class), Mockito.anyBoolean()))
        .thenReturn(nozzleIPC);

    YarnDao dao =
        new YarnDao(sdp, locator, new DatabaseExecutor(emf), factory,
            SupportedLocale.ENGLISH, currentUserMgr);
    // Replaces the controller's DAO directly; because CONTROLLER is static, the replacement stays
    // in place for later tests in this class.
    CONTROLLER.yarnDao = dao;

    WorkDaoResponse<YarnApplication> decorated =
        CONTROLLER.completedApplicationsQuery("", 1L, 1L, 1, 1, "yarn1", Collections.emptyList(), "");
    Assert.assertNotNull(decorated);
    Assert.assertEquals(1, decorated.getItems().size());

    YarnApplication application = Iterables.getOnlyElement(decorated.getItems());
    Assert.assertTrue(application.getAppLinks().size() > 0);
    Assert.assertTrue(application.getExternalLinks().size() > 0);
  }
}
