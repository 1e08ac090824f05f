/*
 * Exercises the HDFS nameservice controller against a test database. One controller is built per
 * class from the base test's emf, sdp and cp, and it is destroyed after all tests. Before each
 * test, fresh hosts and an HDFS service with two NameNodes and a SecondaryNameNode are created
 * through CLI commands, and the service's database id is captured in a transaction. Tests pass
 * that id to the page and edit endpoints and check the rendered view text or the JSON message. The
 * database is wiped after every test, so each test starts from the same entities.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.NameserviceInfoBase;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.collect.Lists;

import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.servlet.ModelAndView;

public class NameserviceControllerTest extends BaseTest {

  private static NameserviceController controller;

  @BeforeClass
  public static void setupController() {
    controller = new NameserviceController();
    controller.initialize(emf, sdp, cp);
  }

  @AfterClass
  public static void cleanup() {
    controller.destroy();
  }

  /**
   * Passed as a null return URL to the failover popup; that test only checks the rendered label.
   */
  private String returnUrl = null;
  private String nameserviceName = "foo";

  /**
   * Set by setupEntities before each test, because the service id is assigned on persist and can
   * differ between tests.
   */
  private long serviceId;

  @Before
  public void setupEntities() {
    // The CLI script below places roles on hosts h0 and h1, so those hosts must be persisted
    // before it runs.
    setupAndPersistHosts(10);

    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createcluster cdh4 5",

      "createservice hdfs1 HDFS cdh4",

      "createrole hdfs1_nn0 hdfs1 h0 NAMENODE",

      "createrole hdfs1_nn1 hdfs1 h1 NAMENODE",

      "createrole hdfs1_snn1 hdfs1 h0 SECONDARYNAMENODE"
    ));

    // The service lookup needs a CmfEntityManager, so the id is read inside a transaction and
    // copied out to the field.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          DbService hdfs1 = cmfEM.findServiceByName("hdfs1");
          serviceId = hdfs1.getId();
        }
      });
  }

  @After
  public void deleteEntities() {
    cleanDatabase();
  }

  @Test
  public void testEditNameservicePage() {
    ModelAndView mv = controller.editNameservicePage(serviceId, nameserviceName);
    assertViewContains(mv, I18n.t("label.hdfs.editNameservice", nameserviceName));
  }

  @Test
  public void testFailoverPage() {
    ModelAndView mv = controller.failoverPopup(serviceId, nameserviceName, returnUrl);
    assertViewContains(mv, I18n.t("label.hdfs.haFailover"));
  }

  @Test
  public void testEditNameservice() {
    // The payload's name differs from nameserviceName; the test checks only that the response
    // message is "OK".
    NameserviceInfoBase nsib = getNameserviceInfoBase("dontcare");
    String nameserviceJson =  JsonUtil.valueAsString(nsib);
    JsonResponse<String> response = controller.editNameservice(serviceId, nameserviceJson);
    assertJsonMessage(response, "OK");
  }

  /**
   * Builds a nameservice payload with two mount points for testEditNameservice to serialize to
   * JSON.
   */
  private NameserviceInfoBase getNameserviceInfoBase(String name) {
    NameserviceInfoBase nsib = new NameserviceInfoBase();
    nsib.setName(name);
    nsib.setMountPoints(Arrays.asList("/user", "/home"));
    return nsib;
  }

}
