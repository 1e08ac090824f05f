/*
 * Checks that the Hue create-database command reports itself available only when Hue's database
 * type is set to PostgreSQL. setupTest initializes the config registry and builds a one-host CDH
 * 5.8.0 cluster with only Hue. The test then stubs the service data provider to return a mock
 * embedded database manager with fixed admin and per-role properties. It writes Hue's host, port,
 * name, user and password configs once, then changes only the type config for each of the four
 * listed types before calling isAvailable.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.DatabaseParamSpecs.DBType;
import com.wellerix.cmf.service.hue.HueCreateDatabaseCommand;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.ORMProperties;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.components.EmbeddedDbManager;
import com.wellerix.server.web.cmf.dbsetup.ConfigRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.junit.Test;

public class HueCreateDatabaseCommandTest extends MockBaseTest {

  private static final String EMBEDDED_DB_MOCK_HOST = "mockHost";
  /**
   * Kept as a long so it can be stored as Hue's port config. It is also joined into the activity
   * monitor address below, giving mockHost:3306.
   */
  private static final long EMBEDDED_DB_MOCK_PORT = 3306L;
  private static final String EMBEDDED_DB_MOCK_NAME = "hue";
  private static final String EMBEDDED_DB_MOCK_USER = "hue";
  private static final String EMBEDDED_DB_MOCK_PASSWORD = "random_password";

  /**
   * Admin properties returned by the mocked embedded manager, using PostgreSQL at localHost:3306.
   */
  private static final ORMProperties EMBEDDED_ORM_PROPERTIES = new ORMProperties(
      DbType.POSTGRESQL, "localHost:3306", "cmfDbName",
      "cmfUser", "cmfPassword", false, false);

  /**
   * One entry, keyed by the activity monitor's config locator, whose address mockHost:3306 equals
   * the host and port written into Hue's configs.
   */
  private static final Map<ConfigLocator, ORMProperties> EMBEDDED_MGMT_MAP = ImmutableMap.of(
      MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.getConfigLocator(), new ORMProperties(
          DbType.POSTGRESQL, EMBEDDED_DB_MOCK_HOST + ":"
          + EMBEDDED_DB_MOCK_PORT, "amonDbName",
          "amonUser", "amonPassword", false, false));

  /**
   * Of these four types, only POSTGRESQL is expected to make the command available.
   */
  private static final ImmutableList<DBType> HUE_SUPPORTED_DBS =
      ImmutableList.of(DBType.SQLITE3, DBType.MYSQL, DBType.ORACLE, DBType.POSTGRESQL);

  private MockTestCluster cluster;

  private void setupTest() {
    ConfigRegistry.getInstance().init();
    cluster = MockTestCluster.builder(this)
        .hostCount(1)
        .cdhVersion(CdhReleases.CDH5_8_0)
        .services("HUE")
        .build();
  }

  @Test
  public void testConfigsParsing() {
    setupTest();
    DbService hue = cluster.getService("hue1");
    HueServiceHandler hueSh = (HueServiceHandler) shr.get(hue);
    EmbeddedDbManager embeddedDbManager = mock(EmbeddedDbManager.class);

    // sdp comes from the base test; these stubs are in place before the command is constructed and
    // queried.
    when(sdp.getEmbeddedDbManager()).thenReturn(embeddedDbManager);
    when(embeddedDbManager.getDbAdminProperties()).
        thenReturn(EMBEDDED_ORM_PROPERTIES);
    when(embeddedDbManager.getDbProperties()).
        thenReturn(EMBEDDED_MGMT_MAP);

    HueCreateDatabaseCommand cmd = new HueCreateDatabaseCommand(hueSh, sdp);
    // Only need to set this once, in addition to DATABASE_TYPE as we run
    // the tests
    createConfig(hue, HueParams.DATABASE_HOST, EMBEDDED_DB_MOCK_HOST);
    createConfig(hue, HueParams.DATABASE_PORT, EMBEDDED_DB_MOCK_PORT);
    createConfig(hue, HueParams.DATABASE_NAME, EMBEDDED_DB_MOCK_NAME);
    createConfig(hue, HueParams.DATABASE_USER, EMBEDDED_DB_MOCK_USER);
    createConfig(hue, HueParams.DATABASE_PASSWORD,
        EMBEDDED_DB_MOCK_PASSWORD);

    // Let's test that isAvailable returns the expected result based on the
    // property HueParams.DATABASE_TYPE
    for (DBType supportedDb : HUE_SUPPORTED_DBS) {

      // Only the type changes between iterations; the five values written above stay the same.
      createConfig(hue, HueParams.DATABASE_TYPE, supportedDb);

      // Only availability is checked, not the actual strings.
      boolean isAvailable = cmd.isAvailable(hue);

      // POSTGRESQL is also the DbType in both sets of properties that the mocked embedded manager
      // returns.
      if (supportedDb.equals(DBType.POSTGRESQL)) {
        assertTrue(isAvailable);
      } else {
        assertFalse(isAvailable);
      }
    }
  }
}
