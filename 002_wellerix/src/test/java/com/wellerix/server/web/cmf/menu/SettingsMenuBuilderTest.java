/*
 * Checks SettingsMenuBuilder's item count against the features the feature manager reports. Setup
 * builds a chain of mocks: a data provider returns the real feature manager, a mock user manager
 * and a handler registry. The registry's SCM handler returns a config spec with two authorities.
 * That provider is registered in the app context, and the test reads the same feature manager to
 * compute the expected count.
 */
package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.components.CurrentUserManagerMock;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests for {@link SettingsMenuBuilder}
 */
public class SettingsMenuBuilderTest {
  private AppContextTestUtil util = new AppContextTestUtil();

  /**
   * Read from the context in before() and used again by testMenuItems, so the expected count
   * follows the same feature set the builder sees.
   */
  private FeatureManager fm;

  @Before
  public void before() {
    util.before();
    util.addParamSpecBeans();

    // Reads the FeatureManager bean already in the test context, so the builder and the test both
    // use this one instance.
    fm = AppContext.getBeanByClass(FeatureManager.class);
    CurrentUserManager um = new CurrentUserManagerMock();
    ConfigSpec cs = Mockito.mock(ConfigSpec.class);
    // The config spec reports the ROLE_ADMIN and AUTH_USERS_CONFIG authorities.
    Mockito.when(cs.getAuthorities()).thenReturn(
        ImmutableSet.of("ROLE_ADMIN", "AUTH_USERS_CONFIG"));
    ScmHandler sh = Mockito.mock(ScmHandler.class);
    Mockito.when(sh.getConfigSpec()).thenReturn(cs);
    ServiceHandlerRegistry shr = Mockito.mock(ServiceHandlerRegistry.class);
    Mockito.when(shr.getScmHandler()).thenReturn(sh);
    ServiceDataProvider sdp = Mockito.mock(ServiceDataProvider.class);
    Mockito.when(sdp.getFeatureManager()).thenReturn(fm);
    Mockito.when(sdp.getCurrentUserManager()).thenReturn(um);
    Mockito.when(sdp.getServiceHandlerRegistry()).thenReturn(shr);

    // Registers the mocked provider so the builder reaches the feature manager, user manager and
    // handler registry through it.
    util.addBean(ServiceDataProvider.class, sdp);
  }

  @After
  public void after() {
    util.after();
  }

  @Test
  public void test() {
    testMenuItems();
  }


  private void testMenuItems() {
    SettingsMenuBuilder menuBuilder = new SettingsMenuBuilder("Test Menu");
    List<MenuItem> menuItems = menuBuilder.getMenuItems();

    // check always present menuItems.
    int expected = 5;
    if (fm.hasFeature(ProductState.Feature.KERBEROS)) {
      expected += 1;
    }
    if (fm.hasFeature(ProductState.Feature.ENTERPRISE_SUPPORT)) {
      expected += 1;
    }

    Assert.assertEquals(expected, menuItems.size());
  }
}
