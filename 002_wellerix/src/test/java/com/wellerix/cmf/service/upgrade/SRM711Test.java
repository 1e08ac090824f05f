/*
 * Checks that SRM711.convertPostVersionChange rewrites the streams.replication.manager.config list
 * of a Streams Replication Manager service from semicolon to pipe separators. Before each test,
 * init opens upgrade session 0 and builds a fresh upgrader; afterwards, destroy closes that
 * session and wipes the database. The test creates its host, cluster, service, roles and config
 * through CLI commands. It then converts in a separate transaction and reads the stored value
 * back.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SRM711Test extends BaseTest {

  /**
   * Static but replaced in every init, so each test gets a new upgrader.
   */
  private static SRM711 upgrader;

  @Before
  public void init() {
    runInTransaction(
        em -> {
          UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();
          // Session id 0 is created here and destroyed with the same id in destroy, so the two
          // must stay in step.
          uhr.getUpgradeStateFactory().createSession(0L);
          upgrader = new SRM711(sdp);
        });
  }

  @BeforeClass
  public static void setup() throws Exception {
    ParcelHelpers.setCaching(false);
    // The internal bundles are read from target/classes/csd, so the CSDs must be built first.
    AbstractBaseTest.setup(true, true, true, true, CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  @After
  public void destroy() {
    runInTransaction(
        em -> {
          UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();
          uhr.getUpgradeStateFactory().destroySession(0L);
        });

    cleanDatabase();
  }

  @Test
  public void testConvertPostVersionChange() {
    // The CLI commands commit the fixture before the transaction below looks up srm1; "a=b;c=d" is
    // the value to convert.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createhost host1 host1 1.1.1.1 /default",
            "createcluster cdh5 5.15",
            "createservice srm1 STREAMS_REPLICATION_MANAGER cdh5",
            "createrole srmdriver1 srm1 host1 STREAMS_REPLICATION_MANAGER_DRIVER",
            "createrole srmservice1 srm1 host1 STREAMS_REPLICATION_MANAGER_SERVICE",
            "setconfig streams.replication.manager.config a=b;c=d srm1"));

    runInTransaction(
        em -> {
          DbService srmService = em.findServiceByName("srm1");
          upgrader.convertPostVersionChange(em, srmService);

          StringListParamSpec configParamSpec =
              (StringListParamSpec)
                  sdp.getServiceHandlerRegistry()
                      .get(srmService)
                      .getConfigSpec()
                      .getParam(ParamSpecId.of("streams.replication.manager.config"));

          // The null scope arguments read the service-level value, where setconfig put it.
          DbConfig config = om.getConfig(em, configParamSpec, srmService, null, null, null, null);

          Assert.assertNotNull(config);
          String configValue = config.getValue();
          // "a=b;c=d" becomes "a=b|c=d": only the separators change.
          Assert.assertEquals("a=b|c=d", configValue);
        });
  }
}
