/*
 * Verifies that ExternalAuthorizationConfig514 renames the AUTH_BACKEND_ORDER setting to
 * AUTHORIZATION_BACKEND_ORDER and keeps its value, DB_ONLY, using a mocked manager resource
 * reached through the API root.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.v6.impl.ClouderaManagerResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.google.common.collect.ImmutableList;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Test for {@link ExternalAuthorizationConfig514}.
 */
public class ExternalAuthorizationConfig514Test extends BaseAutoUpgradeHandlerTest {

  private ExternalAuthorizationConfig514 upgrader;
  private ClouderaManagerResourceV6Impl cmr;

  public ExternalAuthorizationConfig514Test() {
    upgrader = new ExternalAuthorizationConfig514();
  }

  @Before
  public void setupCluster() {
    ApiConfigList configs = new ApiConfigList(ImmutableList
        .of(new ApiConfig("AUTH_BACKEND_ORDER", "DB_ONLY")));
    cmr = Mockito.mock(ClouderaManagerResourceV6Impl.class);
    // The raw config read by the upgrader holds the single old key AUTH_BACKEND_ORDER=DB_ONLY.
    Mockito.when(cmr.getConfigRaw()).thenReturn(configs);
    RootResourceV6Impl root = api.getRootV6();
    // Stubbing with Mockito.when needs the root returned by api.getRootV6() to be a mock.
    Mockito.when(root.getClouderaManagerResource()).thenReturn(cmr);
  }

  @Test
  public void testUpgrader() {
    upgrader.upgrade(api);
    ApiConfigList expected = new ApiConfigList(ImmutableList
        .of(new ApiConfig("AUTHORIZATION_BACKEND_ORDER", "DB_ONLY")));
    Mockito.verify(cmr).getConfigRaw();
    Mockito.verify(cmr).updateConfigRaw(expected);
    // The upgrader must read the config once and write it once, with nothing else called on the
    // resource.
    Mockito.verifyNoMoreInteractions(cmr);
  }
}
