/*
 * Checks the two handlers that add versioned parcel repository URLs to REMOTE_PARCEL_REPO_URLS in
 * the manager-level config. setupCluster stubs getConfigRaw with an existing two-entry list. Each
 * test requires exactly one read, one updateConfig with the full new list, and no other calls on
 * that resource. A last test ties the number of handlers to the range of major releases.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.v6.impl.ClouderaManagerResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableList;

import org.junit.Before;
import org.junit.Test;

public class ParcelLatestUrlAddHandlerTest extends BaseAutoUpgradeHandlerTest {
  private ParcelLatestUrlAddHandler6 upgrader6 = new ParcelLatestUrlAddHandler6();
  private ParcelLatestUrlAddHandler7 upgrader7 = new ParcelLatestUrlAddHandler7();

  private ClouderaManagerResourceV6Impl cmr;

  @Before
  public void setupCluster() {
    // The second entry ends with a space, and the expected lists drop it, so the handlers trim
    // entries before rejoining with bare commas.
    ApiConfigList configs = new ApiConfigList(ImmutableList.of(
        new ApiConfig("REMOTE_PARCEL_REPO_URLS", CDHResources.BASE_ARCHIVE_URL
            + "/cdh5/parcels/{latest_supported},http://foo.com/bar ")));
    cmr = mock(ClouderaManagerResourceV6Impl.class);
    when(cmr.getConfigRaw()).thenReturn(configs);
    RootResourceV6Impl root = api.getRootV6();
    when(root.getClouderaManagerResource()).thenReturn(cmr);
  }

  @Test
  public void testUpgrader6() {
    upgrader6.upgrade(api);
    // Three new URLs are placed ahead of the two original entries, and the originals keep their
    // order.
    ApiConfigList expected = new ApiConfigList(ImmutableList.of(
        new ApiConfig("REMOTE_PARCEL_REPO_URLS", CDHResources.BASE_ARCHIVE_URL
          + "/p/cdh6/{latest_supported}/parcels/,"
          + CDHResources.BASE_ARCHIVE_URL
          + "/p/cdh5/parcels/latest,"
          + CDHResources.BASE_ARCHIVE_URL
          + "/cdh6/{latest_supported}/parcels/,"
          + CDHResources.BASE_ARCHIVE_URL
          + "/cdh5/parcels/{latest_supported},"
          + "http://foo.com/bar")));

    verify(cmr).getConfigRaw();
    verify(cmr).updateConfig(expected);
    verifyNoMoreInteractions(cmr);
  }

  @Test
  public void testUpgrader7() {
    upgrader7.upgrade(api);
    // The version 7 handler adds only two URLs and no "/p/cdh5/parcels/latest" entry.
    ApiConfigList expected = new ApiConfigList(ImmutableList.of(
        new ApiConfig("REMOTE_PARCEL_REPO_URLS", CDHResources.BASE_ARCHIVE_URL
          + "/p/cdh7/{latest_supported}/parcels/,"
          + CDHResources.BASE_ARCHIVE_URL
          + "/cdh7/{latest_supported}/parcels/,"
          + CDHResources.BASE_ARCHIVE_URL
          + "/cdh5/parcels/{latest_supported},"
          + "http://foo.com/bar")));

    verify(cmr).getConfigRaw();
    verify(cmr).updateConfig(expected);
    verifyNoMoreInteractions(cmr);
  }

  @Test
  public void testParcelLatestUrlAddHandlerForAllMajorVersions() {
    // There must be one handler per major release from the latest cdh6 major up to the current
    // one. With majors 7 and 6 that is 7 - 6 + 1 = 2, so a new major needs a new handler in this
    // list.
    assertEquals(
        VersionData.getRelease().major() - CdhReleases.LATEST_CDH6_RELEASE.major() + 1L,
        ImmutableList.of(upgrader7, upgrader6).size());
  }
}
