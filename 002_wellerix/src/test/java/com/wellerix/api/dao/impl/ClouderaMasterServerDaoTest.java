/*
 * Tests the master server DAO in three areas: the CDP environment setting, admin-user checks on
 * deployments, and the telemetry publisher URL lookup. Before each test the built-in auth roles
 * are written to the test database and a shared DAO is built whose entity manager is swapped for a
 * Mockito mock. The CDP tests instead build their own DAO on a real entity manager and compare
 * what the API exports with what ScmHandler reads straight from storage. They expect that once the
 * setting holds a non-default value, later API updates leave it unchanged. The database is cleared
 * after every test.
 */
package com.wellerix.api.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.mockito.Mockito.doCallRealMethod;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiAuthRoleRef;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiDeployment;
import com.wellerix.api.model.ApiDeployment2;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiUser2;
import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.CommandLineOptionsConfiguration;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.Main;
import com.wellerix.server.cmf.components.CmGlobalEnv;
import com.wellerix.server.cmf.components.CurrentUserManagerMock;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ClouderaMasterServerDaoTest extends ApiBaseTest {
  private CurrentUserManager currentUserMgr = new CurrentUserManagerMock();
  private ClouderaMasterServerDaoImpl masterDao;
  private String[] args = {"test"};

  @Before
  public void init() {
    // setup roles for dao
    CmfEntityManager em = new CmfEntityManager(emf);
    // A failure here is rolled back and swallowed, so setup continues even if the roles could not
    // be created.
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }

    // setup dao
    ScmDAOFactory scmDao = ScmDAOFactory.getSingleton();
    scmDao.initialize(sdp);
    masterDao = new ClouderaMasterServerDaoImpl(scmDao, currentUserMgr, null);
    masterDao.initialize(sdp);
    // The mock lets checkDeploymentWithRole stub findAuthRoleByName instead of reading the
    // database through the DAO.
    CmfEntityManager cmfEM = mock(CmfEntityManager.class);
    masterDao.cmfEM = cmfEM;
  }

  /**
   * Exports the config and returns the value whose lowercased name equals propertyName, or null
   * when no such entry exists; a later match overwrites an earlier one.
   */
  private String getConfigApi(ClouderaMasterServerDaoImpl dao, String propertyName) {
    List<ApiConfig> configs = dao.getConfig(DataView.EXPORT, true).getConfigs();
    String value = null;
    for (ApiConfig config: configs) {
      if (config.getName().toLowerCase().equals(propertyName)) {
        value = config.getValue();
      }
    }
    return value;
  }

  /**
   * Wraps one name/value pair in a config list and sends it through updateConfig.
   */
  private void setConfigApi(ClouderaMasterServerDaoImpl dao, String propertyName, String propertyValue) {
    ApiConfig newConfig = new ApiConfig(propertyName, propertyValue);
    List<ApiConfig> list = new ArrayList<>();
    list.add(newConfig);
    ApiConfigList configList = new ApiConfigList(list);
    dao.updateConfig(configList, true);
  }

  /**
   * Reads the value from the current entity manager's config provider, bypassing the DAO; an
   * entity manager must already be current, which is why the tests call begin first.
   */
  private <T> T getConfigScmHandler(ParamSpec<T> ps) {
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    DbConfigContainerConfigProvider confProvider = cmfEM.getScmConfigProvider();
    T value = ScmHandler.getScmConfigValue(ps, confProvider);
    return value;
  }

  @Test
  public void updateCdpEnvCommandLine() throws Exception {
    // NOTE: This test is identical to updateCdpEnvApi, except here we test the command line too

    ClouderaMasterServerDaoImpl dao = new ClouderaMasterServerDaoImpl(ScmDAOFactory.getSingleton(), currentUserMgr, null);
    dao.initialize(sdp);
    // A real entity manager, unlike the mock from init, so config reads and writes reach the test
    // database.
    dao.cmfEM = new CmfEntityManager(emf);
    String propertyName = "cdp_environment";

    // Check that command line works
    ScmParams.CdpEnv env = ScmParams.CdpEnv.PUBLIC_CLOUD;

    // Main is a mock so that only setCdpEnv runs real code, with its options returning
    // PUBLIC_CLOUD and a fresh entity manager supplied for the write.
    Main mainMock = mock(Main.class);
    mainMock.commandLineOptions = mock(CommandLineOptionsConfiguration.class);
    mainMock.serviceProvider = sdp;
    // Check that the setCdpEnv method can write it to the db
    doCallRealMethod().when(mainMock).setCdpEnv();
    when(mainMock.commandLineOptions.getCdpEnv()).thenReturn(env);
    when(mainMock.openCmfEntityManager()).thenReturn(new CmfEntityManager(emf));
    // The global environment is built from the mocked options and initialized before setCdpEnv
    // runs.
    mainMock.cmGlobalEnv = new CmGlobalEnv(mainMock.commandLineOptions);
    mainMock.cmGlobalEnv.init();

    mainMock.setCdpEnv();

    // Opening the transaction makes this entity manager current for getConfigScmHandler and the
    // API reads.
    dao.cmfEM.begin();

    ScmParams.CdpEnv envFromScmHandler = getConfigScmHandler(ScmParams.CDP_ENV);
    assertEquals(envFromScmHandler, env);
    String envFromApi = getConfigApi(dao, propertyName);
    assertEquals(envFromApi, env.name());

    // Check that updating it via the dao does nothing
    ScmParams.CdpEnv env2 = ScmParams.CdpEnv.DATA_CENTER;

    assertNotEquals(env, env2);

    // An attempt to overwrite with DATA_CENTER; both reads must still return PUBLIC_CLOUD.
    setConfigApi(dao, propertyName, env2.name());

    envFromScmHandler = getConfigScmHandler(ScmParams.CDP_ENV);
    assertEquals(envFromScmHandler, env);
    envFromApi = getConfigApi(dao, propertyName);
    assertEquals(envFromApi, env.name());

    dao.cmfEM.close();
  }

  @Test
  public void updateCdpEnvApi() {
    ClouderaMasterServerDaoImpl dao = new ClouderaMasterServerDaoImpl(ScmDAOFactory.getSingleton(), currentUserMgr, null);
    dao.initialize(sdp);
    dao.cmfEM = new CmfEntityManager(emf);
    dao.cmfEM.begin();
    ScmParams.CdpEnv defaultEnv = ScmParams.CDP_ENV.getDefaultValueNoVersion();
    String propertyName = "cdp_environment";

    ScmParams.CdpEnv envFromScmHandler = getConfigScmHandler(ScmParams.CDP_ENV);
    // On an empty database the handler falls back to the default, while the export reports null
    // because nothing is stored.
    assertEquals(envFromScmHandler, defaultEnv);

    String envFromApi = getConfigApi(dao, propertyName);
    assertEquals(envFromApi, null);

    ScmParams.CdpEnv env = ScmParams.CdpEnv.PUBLIC_CLOUD;
    assertNotEquals(env, defaultEnv);

    // The first write, from the default to PUBLIC_CLOUD, takes effect.
    setConfigApi(dao, propertyName, env.name());

    envFromScmHandler = getConfigScmHandler(ScmParams.CDP_ENV);
    assertEquals(envFromScmHandler, env);
    envFromApi = getConfigApi(dao, propertyName);
    assertEquals(envFromApi, env.name());

    ScmParams.CdpEnv env2 = ScmParams.CdpEnv.PRIVATE_CLOUD;
    assertNotEquals(env, env2);

    // The second write, PRIVATE_CLOUD, is ignored: both reads still return PUBLIC_CLOUD.
    setConfigApi(dao, propertyName, env2.name());

    envFromScmHandler = getConfigScmHandler(ScmParams.CDP_ENV);
    assertEquals(envFromScmHandler, env);
    envFromApi = getConfigApi(dao, propertyName);
    assertEquals(envFromApi, env.name());

    dao.cmfEM.close();
  }

  /**
   * verifyAdminUser must reject a null deployment, a null user list and an empty user list with
   * IllegalArgumentException.
   */
  @Test(expected=IllegalArgumentException.class)
  public void deleteWithNullDeployment() {
    new ClouderaMasterServerDaoImpl(ScmDAOFactory.getSingleton(),
        currentUserMgr, null).verifyAdminUser(null);
  }

  @Test(expected=IllegalArgumentException.class)
  public void deleteWithNullUsers() {
    new ClouderaMasterServerDaoImpl(ScmDAOFactory.getSingleton(),
        currentUserMgr, null).verifyAdminUser(new ApiDeployment());
  }

  @Test(expected=IllegalArgumentException.class)
  public void deleteWithEmptyUsers() {
    ApiDeployment deployment = new ApiDeployment();
    deployment.setUsers(Lists.newArrayList());
    new ClouderaMasterServerDaoImpl(ScmDAOFactory.getSingleton(),
        currentUserMgr, null).verifyAdminUser(deployment);
  }

  /**
   * Builds a deployment with one user holding the named role, loads the matching DbAuthRole from
   * the database, stubs the mocked entity manager to return it by name, and runs verifyAdminUser2;
   * ROLE_ADMIN passes, ROLE_USER throws IllegalArgumentException.
   */
  private void checkDeploymentWithRole(String roleName) {
    ApiDeployment2 deployment = new ApiDeployment2();
    ApiUser2 user = new ApiUser2();
    user.setName("myuser");
    user.setPassword("secret");
    Set<ApiAuthRoleRef> roles = Sets.newHashSet();

    DbAuthRole dbrole;
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      // Relies on the built-in roles created in init.
      dbrole = em.findAuthRole(UserRole.valueOf(roleName));
    } finally {
      em.close();
    }

    ApiAuthRoleRef ref = new ApiAuthRoleRef();
    ref.setName(roleName);
    roles.add(ref);
    user.setAuthRoles(roles);
    deployment.setUsers2(Lists.newArrayList(user));
    // masterDao.cmfEM is the Mockito mock from init, so this stubs the lookup that
    // verifyAdminUser2 makes.
    when(masterDao.cmfEM.findAuthRoleByName(roleName)).thenReturn(dbrole);
    masterDao.verifyAdminUser2(deployment);
  }

  @Test(expected=IllegalArgumentException.class)
  public void deleteWithNonAdminUsers() {
    checkDeploymentWithRole("ROLE_USER");
  }

  @Test
  public void deleteWithAdminUser() {
    checkDeploymentWithRole("ROLE_ADMIN");
  }

  @After
  public void tearDown() {
    // Clears the database so roles, configs and services created by one test do not affect the
    // next.
    cleanDatabase();
  }

  /**
   * Tests that if the user, tries to fetch the TP url without the
   * MGMT service, it throws an exception.
   */
  @Test(expected=IllegalStateException.class)
  public void testGetTelemetryPublisherUrlNoMgmtService() {
    // No management service exists, so the lookup must throw IllegalStateException.
    ScmDAOFactory.getSingleton().newCmsManager().getTelemetryPublisherUrl();
  }

  /**
   * Tests that if the TP role is not configured, it throws an exception.
   */
  @Test(expected=IllegalStateException.class)
  public void testGetTelemetryPublisherUrlNoTPRole() {
    ApiTestUtils.createMgmtService(getRootProxy().getRootV15());
    // The management service exists but has no TELEMETRYPUBLISHER role, so the lookup still
    // throws.
    ScmDAOFactory.getSingleton().newCmsManager().getTelemetryPublisherUrl();
  }

  /**
   * Test that it returns the correct role url.
   */
  @Test
  public void testGetTelemetryPublisherUrl() {
    // Prepare the TP role.
    ApiTestUtils.createMgmtService(getRootProxy().getRootV15());
    ApiHost host = ApiTestUtils.createHost(getRootProxy().getRootV15(), "host-1", "1.1.1.1");
    ApiTestUtils.createMgmtRole(getRootProxy().getRootV15(), host, "TP",
        MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.name());

    // Check that the correct TP role url is returned.
    String result = ScmDAOFactory.getSingleton().newCmsManager().getTelemetryPublisherUrl();
    // The expected URL is http on the role's host name at the default telemetry publisher port.
    String expected = String.format("http://host-1:%d",
        MgmtParams.TELEMETRYPUBLISHER_SERVER_PORT.getDefaultValueNoVersion());
    Assert.assertEquals(expected, result);
  }
}
