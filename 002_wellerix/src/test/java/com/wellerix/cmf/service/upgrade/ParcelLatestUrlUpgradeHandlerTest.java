/*
 * Checks the handler that replaces a literal "latest" path segment in REMOTE_PARCEL_REPO_URLS with
 * "{latest_supported}". Every other entry is expected to come back unchanged, and exactly one read
 * and one updateConfig may reach the manager resource.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.v6.impl.ClouderaManagerResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.cmf.CDHResources;
import com.google.common.collect.ImmutableList;

import org.junit.Before;
import org.junit.Test;

public class ParcelLatestUrlUpgradeHandlerTest extends
    BaseAutoUpgradeHandlerTest {

  private ParcelLatestUrlUpgradeHandler upgrader =
      new ParcelLatestUrlUpgradeHandler();

  private ClouderaManagerResourceV6Impl cmr;

  @Before
  public void setupCluster() {
    // The ", " separator and trailing slashes appear unchanged in the expected value, so this
    // handler keeps existing formatting instead of trimming entries.
    ApiConfigList configs = new ApiConfigList(ImmutableList.of(
        new ApiConfig("REMOTE_PARCEL_REPO_URLS",
            CDHResources.BASE_ARCHIVE_URL
              + "/cdh5/parcels/latest/, http://foo.com/bar/")));
    cmr = mock(ClouderaManagerResourceV6Impl.class);
    when(cmr.getConfigRaw()).thenReturn(configs);
    RootResourceV6Impl root = api.getRootV6();
    when(root.getClouderaManagerResource()).thenReturn(cmr);
}

  @Test
  public void testUpgrader() {
    upgrader.upgrade(api);
    ApiConfigList expected = new ApiConfigList(ImmutableList.of(
          new ApiConfig("REMOTE_PARCEL_REPO_URLS",
            CDHResources.BASE_ARCHIVE_URL
            + "/cdh5/parcels/{latest_supported}/, http://foo.com/bar/")));

    // Requiring exactly one read and one write, with verifyNoMoreInteractions, fails the test on
    // any extra call to the resource.
    verify(cmr).getConfigRaw();
    verify(cmr).updateConfig(expected);
    verifyNoMoreInteractions(cmr);
  }
}
