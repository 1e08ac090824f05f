/*
 * Checks how ClusterParcelStatus merges per-parcel reports from its sources into one Info. Each
 * source is a Mockito mock. before() points every source's lookup for the single product version
 * pv at an Info mock. Each test then stubs those Info mocks for one scenario, builds the object
 * under test through newStatus() and asserts on the stage and progress from getInfo(pv). The 503
 * error filter and the missing-base-parcel check are static helpers, tested directly.
 */
package com.wellerix.parcel;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.CDHResources.Distro;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.parcel.ClusterParcelStatus.Info;
import com.wellerix.parcel.ParcelMgmtStatus.Progress;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ClusterParcelStatusTest {

  /**
   * The one product version every test asks about. It is a real object, not a mock, so the get and
   * getInfo stubs in before() match it by equality.
   */
  private ProductVersionDetails pv =  new ProductVersionDetails("foo", "1.0", "Foo", "This describes Foo.");
  /**
   * Never stubbed, so any call on it returns Mockito defaults (null, zero, false or an empty
   * collection).
   */
  @Mock private DbCluster cluster;
  @Mock private ParcelAvailStatus  availStatus;
  @Mock private ParcelAvailStatus.Info availInfo;
  @Mock private ParcelMgmtStatus mgmtStatus;
  @Mock private ParcelMgmtStatus.Info mgmtInfo;
  @Mock private ParcelActiveStatus activeStatus;
  @Mock private ParcelActiveStatus.Info activeInfo;
  /**
   * Stubbed only in the test that needs it; elsewhere clusterNeedsUpgrading answers Mockito's
   * default false.
   */
  @Mock private ParcelClusterUpgradeStatus upgradeStatus;
  @Mock private ParcelUsageSummary.Info usageInfo;
  @Mock private ParcelUsageSummary usageSummary;
  /**
   * Stubbed only in testReleaseNotes; elsewhere getReleaseNotes answers null by default.
   */
  @Mock private ParcelReleaseNotesInfo releaseNotesStatus;
  @Mock private ParcelDetailsInfo parcelDetailsInfo;

  @Before
  public void before() {
    Set<ProductVersionDetails> parcelDetails = ImmutableSet.of(pv);
    Set<ProductVersion> parcels = ImmutableSet.of((ProductVersion) pv);
    // The raw Set cast lets the same single-element set be returned whatever element type
    // getParcels declares.
    when(availStatus.getParcels()).thenReturn((Set) parcelDetails);
    when(availStatus.get(pv)).thenReturn(availInfo);
    when(mgmtStatus.getParcels()).thenReturn((Set) parcels);
    when(mgmtStatus.get(pv)).thenReturn(mgmtInfo);
    when(activeStatus.getInfo(pv)).thenReturn(activeInfo);
    when(usageSummary.getInfo(pv)).thenReturn(usageInfo);
  }

  /**
   * Activation reports 100 of 100 while distribution is half done (50 of 100, secondary 1 of 2).
   * The stage is expected to be DISTRIBUTING, and 67 out of 100 is the combined value expected
   * from exactly these inputs.
   */
  @Test
  public void testActivateAndDistributing() throws Exception {
    // Parcel avail status
    when(availInfo.getAvailableCount()).thenReturn(2);
    when(availInfo.getStatus()).thenReturn(ParcelAvailStatus.Status.AVAILABLE);

    // Parcel mgmt status
    when(mgmtInfo.getActiveCount()).thenReturn(1);
    when(mgmtInfo.isManaged()).thenReturn(true);
    when(mgmtInfo.getCombinedProgress()).thenReturn(new Progress(50, 100));
    when(mgmtInfo.getProgress()).thenReturn(new Progress(50, 100));
    when(mgmtInfo.getSecondaryProgress()).thenReturn(new Progress(1, 2));
    when(mgmtInfo.getStatus()).thenReturn(ParcelMgmtStatus.Status.DISTRIBUTING);

    // Parcel activate status
    when(activeInfo.isActivated()).thenReturn(true);

    // Parcel usage summary
    when(usageInfo.getHostCount()).thenReturn(4L);
    when(usageInfo.getRoleCount()).thenReturn(16L);
    when(usageInfo.getServiceCount()).thenReturn(3L);

    when(activeInfo.getProgress()).thenReturn(new Progress(100, 100));

    Info info = newStatus().getInfo(pv);
    assertEquals(ParcelStage.DISTRIBUTING, info.getStage());
    assertEquals(100, info.getCombinedTotalProgress());
    assertEquals(67, info.getCombinedProgress());

    // Make sure usage info is copied correctly.
    assertEquals(4, info.getUsageInfo().getHostCount());
    assertEquals(16, info.getUsageInfo().getRoleCount());
    assertEquals(3, info.getUsageInfo().getServiceCount());
  }

  /**
   * Distribution is UNAVAILABLE and a download is under way. The stage follows the download even
   * though activation reports 100 of 100.
   */
  @Test
  public void testActivateAndDownloading() throws Exception {
    // Parcel avail status
    when(availInfo.getAvailableCount()).thenReturn(1);
    when(availInfo.getStatus()).thenReturn(ParcelAvailStatus.Status.DOWNLOADING);
    when(availInfo.getBytesDownloaded()).thenReturn(128L);
    when(availInfo.getBytesTotal()).thenReturn(256L);

    // Parcel mgmt status
    when(mgmtInfo.getStatus()).thenReturn(ParcelMgmtStatus.Status.UNAVAILABLE);

    // Parcel activate status
    when(activeInfo.isActivated()).thenReturn(true);
    when(activeInfo.getProgress()).thenReturn(new Progress(100, 100));

    Info info = newStatus().getInfo(pv);
    assertEquals(ParcelStage.DOWNLOADING, info.getStage());
    // Here stage progress is the raw byte count (128 of 256), not a percentage, while the combined
    // figure stays on a 0 to 100 scale and is expected to be 20.
    assertEquals(128, info.getProgress());
    assertEquals(256, info.getTotalProgress());
    assertEquals(20, info.getCombinedProgress());
    assertEquals(100, info.getCombinedTotalProgress());

  }

  /**
   * Three passes over the same parcel: distributed but not activated, partly activated, then fully
   * activated.
   */
  @Test
  public void testActivating() throws Exception {
    // Parcel avail status
    when(availInfo.getAvailableCount()).thenReturn(1);
    when(availInfo.getStatus()).thenReturn(ParcelAvailStatus.Status.AVAILABLE);

    // Parcel mgmt status
    when(mgmtInfo.getActiveCount()).thenReturn(1);
    when(mgmtInfo.isManaged()).thenReturn(true);
    when(mgmtInfo.getCombinedProgress()).thenReturn(new Progress(100, 100));
    when(mgmtInfo.getProgress()).thenReturn(new Progress(100, 100));
    when(mgmtInfo.getSecondaryProgress()).thenReturn(new Progress(8, 8));
    when(mgmtInfo.getStatus()).thenReturn(ParcelMgmtStatus.Status.DISTRIBUTED);

    // Parcel activate status
    when(activeInfo.isActivated()).thenReturn(false);

    // With isActivated false, the stage stays DISTRIBUTED although distribution is complete.
    Info info = newStatus().getInfo(pv);

    assertEquals(ParcelStage.DISTRIBUTED, info.getStage());

    // Parcel activate status
    when(activeInfo.isActivated()).thenReturn(true);
    // A later when(...) on the same call replaces the earlier stub, so the next newStatus() sees 6
    // of 8 hosts activated and 2 still waiting.
    when(activeInfo.getNumHosts()).thenReturn(8);
    when(activeInfo.getNumHostsAwaitingActivation()).thenReturn(2);
    when(activeInfo.getProgress()).thenReturn(new Progress(6, 8));

    info = newStatus().getInfo(pv);

    assertEquals(ParcelStage.ACTIVATING, info.getStage());

    // Stage progress is a percentage here: 6 of 8 hosts gives 75 of 100.
    assertEquals(75, info.getProgress());
    assertEquals(100, info.getTotalProgress());

    // Distribution is at 100 of 100 and activation at 6 of 8, and the combined value expected from
    // these inputs is 98 of 100.
    assertEquals(98, info.getCombinedProgress());
    assertEquals(100, info.getCombinedTotalProgress());


    // No host is waiting and progress is 8 of 8, which is expected to move the stage to ACTIVATED.
    when(activeInfo.getNumHosts()).thenReturn(8);
    when(activeInfo.getNumHostsAwaitingActivation()).thenReturn(0);
    when(activeInfo.getProgress()).thenReturn(new Progress(8, 8));

    info = newStatus().getInfo(pv);

    assertEquals(ParcelStage.ACTIVATED, info.getStage());

    // Once ACTIVATED, stage progress reads 0 of 0 rather than 100 of 100, while combined progress
    // reaches 100.
    assertEquals(0, info.getProgress());
    assertEquals(0, info.getTotalProgress());

    assertEquals(100, info.getCombinedProgress());
    assertEquals(100, info.getCombinedTotalProgress());

  }

  /**
   * Nothing is distributed and the parcel is only available remotely. The upgrade flag is expected
   * to come from upgradeStatus for pv.
   */
  @Test
  public void testClusterNeedsUpgrading() {
    when(mgmtInfo.getStatus()).thenReturn(ParcelMgmtStatus.Status.UNAVAILABLE);
    when(availInfo.getStatus()).thenReturn(ParcelAvailStatus.Status.AVAILABLE_REMOTELY);
    doReturn(true).when(upgradeStatus).clusterNeedsUpgrading(pv);

    assertTrue(newStatus().getInfo(pv).clusterNeedsUpgrading());
  }

  /**
   * The release note string is expected back unchanged; assertEquals compares it with equals.
   */
  @Test
  public void testReleaseNotes() {
    String releaseNote = "This is a note";
    when(mgmtInfo.getStatus()).thenReturn(ParcelMgmtStatus.Status.UNAVAILABLE);
    when(availInfo.getStatus()).thenReturn(ParcelAvailStatus.Status.AVAILABLE_REMOTELY);
    doReturn(releaseNote).when(releaseNotesStatus).getReleaseNotes(pv);

    assertEquals(releaseNote, newStatus().getInfo(pv).getReleaseNotes());
  }

  @Test
  public void testDetailWithoutRepositoryInfo() {
    // The hosts report the parcel, but the repository status does not know it.
    when(availStatus.get(pv)).thenReturn(null);
    when(mgmtInfo.getStatus()).thenReturn(ParcelMgmtStatus.Status.DISTRIBUTED);
    when(mgmtInfo.getCombinedProgress()).thenReturn(new Progress(100, 100));
    when(mgmtInfo.getSecondaryProgress()).thenReturn(new Progress(1, 1));

    // Missing repository info is expected to give an unavailable detail with an empty error list.
    ParcelDetail detail = newStatus().getInfo(pv).getDetail();
    assertFalse(detail.isAvailable());
    assertTrue(detail.getErrorMessages().isEmpty());
  }

  /**
   * Collections2.filter returns a live view of initialErrors that holds only the elements the
   * predicate accepts. Only the 503 error is dropped; codes 400 and 123 and the non-numeric xyz
   * pass.
   */
  @Test
  public void shouldNotAddHttpError503() {
    ParcelError peOne = new ParcelError("400", "HTTP Error 400");
    ParcelError peTwo = new ParcelError("503", "HTTP Error 503");
    ParcelError peThree = new ParcelError("123", "HTTP Error 123");
    ParcelError peFour = new ParcelError("xyz", "Other");

    ArrayList<ParcelError> initialErrors = Lists.newArrayList(peOne, peTwo, peThree, peFour);
    Collection<ParcelError> filtered = Collections2.filter(initialErrors, ClusterParcelStatus.EXCLUDE_503_PREDICATE);

    assertThat(filtered, hasItems(peOne, peThree, peFour));
    assertThat(filtered, not(hasItem(peTwo)));
  }

  /**
   * diff is built on base at version 1.1 for the same distro. The result maps parcels to a
   * Throwable. It is empty when the status is DISTRIBUTED, and every other status tried yields
   * exactly one entry.
   */
  @Test
  public void testIdentifyMissingBaseParcels() {
    DbParcel base =
        ParcelTestUtils.createParcel("foo", "1.0", Distro.RHEL6,
            ParcelStatus.AVAILABLE);
    DbParcel diff =
        ParcelTestUtils.createDiff(base, "1.1", Distro.RHEL6,
            ParcelStatus.AVAILABLE);
    List<DbParcel> parcels = ImmutableList.of(base, diff);

    when(mgmtInfo.getStatus()).thenReturn(ParcelMgmtStatus.Status.DISTRIBUTED);
    Map<DbParcel, Throwable> result =
        ClusterParcelStatus.identifyMissingBaseParcels(parcels, mgmtStatus);
    assertEquals(0, result.size());

    when(mgmtInfo.getStatus()).thenReturn(ParcelMgmtStatus.Status.DISTRIBUTING);
    result = ClusterParcelStatus.identifyMissingBaseParcels(parcels, mgmtStatus);
    assertEquals(1, result.size());

    when(mgmtInfo.getStatus()).thenReturn(ParcelMgmtStatus.Status.UNAVAILABLE);
    result = ClusterParcelStatus.identifyMissingBaseParcels(parcels, mgmtStatus);
    assertEquals(1, result.size());

    when(mgmtInfo.getStatus()).thenReturn(ParcelMgmtStatus.Status.UNDISTRIBUTING);
    result = ClusterParcelStatus.identifyMissingBaseParcels(parcels, mgmtStatus);
    assertEquals(1, result.size());

    // A null status is expected to count like any status other than DISTRIBUTED.
    when(mgmtInfo.getStatus()).thenReturn(null);
    result = ClusterParcelStatus.identifyMissingBaseParcels(parcels, mgmtStatus);
    assertEquals(1, result.size());
  }

  /**
   * Builds a new ClusterParcelStatus on each call from the same mocks. It is created after the
   * test's stubbing, so the values it reads come from the stubs in force at that point.
   */
  private ClusterParcelStatus newStatus() {
    return new ClusterParcelStatus(cluster, availStatus, mgmtStatus,
        activeStatus, upgradeStatus, usageSummary,
        releaseNotesStatus, parcelDetailsInfo);
  }
}
