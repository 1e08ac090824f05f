/*
 * Tests MigrateCmcaToDbAutoUpgradeHandler711 through both of its upgrade entry points, judging
 * results only from text captured by an appender on the log4j root logger. setup replaces the base
 * fixture with an api whose latest root returns a mocked ClouderaManagerResourceV41Impl, plus a
 * mocked entity manager that reports itself open. The api-based tests cover a launch that fails
 * and a launch that returns a command. The entity-manager tests cover a case where no launch is
 * logged and a case where isUpgradeRequired is stubbed to true.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v41.impl.ClouderaManagerResourceV41Impl;
import com.wellerix.api.v43.impl.RootResourceV43Impl;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.testhelper.TestLogAppenderUtil;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class MigrateCmcaToDbAutoUpgradeHandler711Test
    extends BaseAutoUpgradeHandlerTest {

  /**
   * Because it is static, one spy is shared by every test, and a stub added to it in one test
   * stays in place for tests run later.
   */
  private static final MigrateCmcaToDbAutoUpgradeHandler711 upgrader =
      Mockito.spy(new MigrateCmcaToDbAutoUpgradeHandler711());

  protected ClouderaManagerResourceV41Impl clouderaManagerResourceV41;
  private TestLogAppenderUtil appender;
  /**
   * The root logger receives messages from any logger that propagates to it, so the appender sees
   * the handler's output.
   */
  private final Logger logger = Logger.getRootLogger();
  private UpgradeCmfEntityManager cmfEM;

  @Override
  @Before
  public void setup() {
    // Mocks
    api = Mockito.mock(ApiRootResourceImpl.class);
    RootResourceV43Impl apiRoot = Mockito.mock(RootResourceV43Impl.class);
    Mockito.when(api.getLatestRoot()).thenReturn(apiRoot);
    clouderaManagerResourceV41 =  Mockito.mock(ClouderaManagerResourceV41Impl.class);
    Mockito.when(apiRoot.getClouderaManagerResource()).thenReturn(clouderaManagerResourceV41);
    cmfEM = Mockito.mock(UpgradeCmfEntityManager.class);
    Mockito.doReturn(true).when(cmfEM).isOpen();
    appender = new TestLogAppenderUtil();
    logger.addAppender(appender);
  }

  @After
  public void cleanup() {
    appender.clear();
    // Removing the appender after each test stops later tests from reading stale messages or
    // stacking appenders.
    logger.removeAppender(appender);
  }

  @Test
  public void testLaunchFail() {
    // migrateCmcaToDb is not stubbed here, so the Mockito mock returns null. The expected log line
    // names the NullPointerException that results.
    upgrader.upgrade(api);
    Assert.assertTrue(appender.contains("Error launching MigrateCmcaToDb java.lang.NullPointerException"));
  }
  @Test
  public void testLaunchSucceed() {
    ApiCommand eCommand = Mockito.mock(ApiCommand.class);
    // 2020 is an arbitrary id that the assertion looks for in the log.
    Mockito.doReturn(2020l).when(eCommand).getId();
    Mockito.doReturn(eCommand)
        .when(clouderaManagerResourceV41).migrateCmcaToDb();
    upgrader.upgrade(api);
    Assert.assertTrue(appender.contains("MigrateCmcaToDb command Id 2020"));
  }

  @Test
  public void testNoAutoTLS() {
    ApiCommand eCommand = Mockito.mock(ApiCommand.class);
    Mockito.doReturn(2020l).when(eCommand).getId();
    Mockito.doReturn(eCommand)
        .when(clouderaManagerResourceV41).migrateCmcaToDb();
    DbConfigContainerConfigProvider provider = Mockito.mock(DbConfigContainerConfigProvider.class);
    Mockito.doReturn(provider).when(cmfEM).getScmConfigProvider();
    DbConfigContainer config = Mockito.mock(DbConfigContainer.class);
    Mockito.doReturn(config).when(provider).getConfigContainer();
    // The scm config container reports type SCM. The test then expects no log line mentioning
    // MigrateCmcaToDb at all.
    Mockito.doReturn(Enums.ConfigContainerType.SCM).when(config).getConfigTypeEnum();
    ServiceDataProvider sdp = Mockito.mock(ServiceDataProvider.class);
    upgrader.upgrade(cmfEM, sdp);
    Assert.assertFalse(appender.contains("MigrateCmcaToDb"));
  }

  @Test
  public void testAutoTLS() {
    ApiCommand eCommand = Mockito.mock(ApiCommand.class);
    Mockito.doReturn(2020l).when(eCommand).getId();
    Mockito.doReturn(eCommand)
        .when(clouderaManagerResourceV41).migrateCmcaToDb();
    // doReturn stubs the spy without invoking the real isUpgradeRequired, forcing the migration
    // path.
    Mockito.doReturn(true).when(upgrader).isUpgradeRequired(cmfEM);
    ServiceDataProvider sdp = Mockito.mock(ServiceDataProvider.class);
    upgrader.upgrade(cmfEM, sdp);
    Assert.assertTrue(appender.contains("MigrateCmcaToDb"));
  }
}
