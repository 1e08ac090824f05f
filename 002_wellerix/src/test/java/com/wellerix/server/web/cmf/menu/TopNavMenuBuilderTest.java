/*
 * Checks that the top navigation menu builder returns as many items as the current features,
 * authorities and dev mode call for. The before step builds a test application context and
 * registers a mock current-user manager. It then wires a mocked ServiceDataProvider whose SCM
 * handler, operations manager, feature manager and user manager are all set up here. The test
 * recomputes the expected count from those same sources and compares it with the builder's list.
 */
package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.externalAccounts.AwsExternalAccountCategoryHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.components.CurrentUserManagerMock;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class TopNavMenuBuilderTest {

  private AppContextTestUtil util = new AppContextTestUtil();
  private FeatureManager fm;
  private CurrentUserManager currentUserMgr;

  @Before
  public void before() {
    util.before();
    util.addParamSpecBeans();
    // Registered before the lookup below so that AppContext hands back this mock, and the test's
    // own authority checks use the same object the mocked data provider returns.
    util.addBean(CurrentUserManager.class, new CurrentUserManagerMock());
    fm = AppContext.getBeanByClass(FeatureManager.class);
    currentUserMgr = AppContext.getBeanByClass(CurrentUserManager.class);

    // The SCM config spec reports the admin and user-config authorities, reached through the
    // registry's SCM handler.
    ConfigSpec cs = Mockito.mock(ConfigSpec.class);
    Mockito.when(cs.getAuthorities())
        .thenReturn(ImmutableSet.of("ROLE_ADMIN", "AUTH_USERS_CONFIG"));

    ScmHandler sh = Mockito.mock(ScmHandler.class);
    Mockito.when(sh.getConfigSpec()).thenReturn(cs);

    ServiceHandlerRegistry shr = Mockito.mock(ServiceHandlerRegistry.class);
    Mockito.when(shr.getScmHandler()).thenReturn(sh);

    // The mocked operations manager offers exactly one external account category, the AWS one.
    OperationsManager om = Mockito.mock(OperationsManager.class);
    Mockito.when(om.getExternalAccountCategories()).thenReturn(
        ImmutableList.of(new AwsExternalAccountCategoryHandler()));

    ServiceDataProvider sdp = Mockito.mock(ServiceDataProvider.class);
    Mockito.when(sdp.getOperationsManager()).thenReturn(om);
    Mockito.when(sdp.getFeatureManager()).thenReturn(fm);
    Mockito.when(sdp.getCurrentUserManager()).thenReturn(currentUserMgr);
    Mockito.when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    // Registered last because its stubs return the feature manager, user manager and mocks fetched
    // or built above.
    util.addBean(ServiceDataProvider.class, sdp);
  }

  @After
  public void after() {
    util.after();
  }

  @Test
  public void test() {
    TopNavMenuBuilder menuBuilder = new TopNavMenuBuilder();
    List<MenuItem> menuItems = menuBuilder.getMenuItems();
    // Four items are expected in every case and each check below adds one; with navigator on, BDR
    // off, admin granted and dev mode off the total is 4 + 1 + 2 = 7.
    int expected = 4;
    if (fm.hasFeature(ProductState.Feature.NAVIGATOR)) {
      ++expected;
    }
    // BDR counts only when the feature is on and the global authority check through CurrentUser,
    // not the manager mock, passes.
    if (fm.hasFeature(ProductState.Feature.BDR) && CurrentUser.hasGlobalAuthority("AUTH_BDR_ADMIN")) {
      ++expected;
    }
    // The admin role is checked twice, so holding it adds two expected items.
    if (currentUserMgr.hasAuthority(AuthScope.global(), "ROLE_ADMIN")) {
      ++expected;
    }
    if (currentUserMgr.hasAuthority(AuthScope.global(), "ROLE_ADMIN")) {
      ++expected;
    }
    if (Environment.getDevMode()) {
      ++expected;
    }
    // Exact size comparison, so any extra or missing entry fails the test.
    Assert.assertEquals(expected, menuItems.size());
  }
}
