/*
 * Checks that ParcelTrackStatus turns a series of status snapshots for one cluster into a single
 * distribute diagnostics event. Each test re-stubs one mocked info object through UNAVAILABLE,
 * DISTRIBUTING and DISTRIBUTED, calls update after each change, and then reads the events queue
 * directly. The tests differ only in per-host errors at the final snapshot: with none the event
 * must be SUCCESS, with one it must be FAILURE.
 */
package com.wellerix.parcel.components;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDiagnosticsEvent;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.parcel.ParcelError;
import com.wellerix.parcel.ParcelMgmtStatus;
import com.wellerix.parcel.ProductVersion;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;

import java.util.Map;

import org.junit.Test;

public class ParcelTrackStatusTest {
  ParcelUpdateService pud = mock(ParcelUpdateService.class);
  /**
   * The tracker under test is built on a mocked update service; JUnit creates a new test instance
   * per method, so its events queue starts empty in each test.
   */
  ParcelTrackStatus parcelTrackStatus = new ParcelTrackStatus(pud);
  /**
   * The cluster's release comes from the major version of the running build, so it follows
   * whatever VersionData reports.
   */
  Release cdhRelease = CdhReleases.of(VersionData.getRelease().major());
  final DbCluster cluster1 =
      new DbCluster("foo", cdhRelease);
  ProductVersion hdfs = new ProductVersion("hdfs", "1.9");

  @Test
  public void testDistribute() {
    ParcelMgmtStatus parcelMgmtStatus1 = mock(ParcelMgmtStatus.class);
    // The map only supplies the key set and one lookup; get(hdfs) runs while the stub is being set
    // up, so the stub returns info1 itself.
    Map<ProductVersion, ParcelMgmtStatus.Info> parcel2info1 = Maps.newHashMap();
    ParcelMgmtStatus.Info info1 = mock(ParcelMgmtStatus.Info.class);
    parcel2info1.put(hdfs, info1);
    when(parcelMgmtStatus1.getParcels()).thenReturn(parcel2info1.keySet());
    when(parcelMgmtStatus1.get(hdfs)).thenReturn(parcel2info1.get(hdfs));
    // Host state is stubbed empty, so the overall status is the only input this test varies.
    when(info1.getHost2state()).thenReturn(ImmutableMap.of());
    when(info1.getParcel()).thenReturn(hdfs);
    when(info1.getStatus()).thenReturn(ParcelMgmtStatus.Status.UNAVAILABLE);
    parcelTrackStatus.update(cluster1, parcelMgmtStatus1);
    when(info1.getStatus()).thenReturn(ParcelMgmtStatus.Status.DISTRIBUTING);
    parcelTrackStatus.update(cluster1, parcelMgmtStatus1);
    when(info1.getStatus()).thenReturn(ParcelMgmtStatus.Status.DISTRIBUTED);
    parcelTrackStatus.update(cluster1, parcelMgmtStatus1);
    // Three updates must leave exactly one queued event; poll removes it and returns it.
    assertEquals(1, parcelTrackStatus.events.size());
    DbDiagnosticsEvent event = parcelTrackStatus.events.poll();

    // Expected events are held as a multiset of phase, event type, product and version.
    Multiset<ParcelDiagnosticTestEvent> expected = HashMultiset.create();
    expected.add(ParcelDiagnosticTestEvent.of(Enums.DiagnosticsEventPhase.SUCCESS,
        Enums.DiagnosticsEventType.PARCEL_DISTRIBUTE, hdfs.product, hdfs.version));
    ParcelDiagnosticTestEvent.checkDiagEvents(ImmutableList.of(event),
        expected);
  }

  @Test
  public void testDistributeFail() {
    ParcelMgmtStatus parcelMgmtStatus1 = mock(ParcelMgmtStatus.class);
    Map<ProductVersion, ParcelMgmtStatus.Info> parcel2info1 = Maps.newHashMap();
    ParcelMgmtStatus.Info info1 = mock(ParcelMgmtStatus.Info.class);
    parcel2info1.put(hdfs, info1);
    when(parcelMgmtStatus1.getParcels()).thenReturn(parcel2info1.keySet());
    when(parcelMgmtStatus1.get(hdfs)).thenReturn(parcel2info1.get(hdfs));
    when(info1.getHost2state()).thenReturn(ImmutableMap.of());
    when(info1.getParcel()).thenReturn(hdfs);
    when(info1.getStatus()).thenReturn(ParcelMgmtStatus.Status.UNAVAILABLE);
    parcelTrackStatus.update(cluster1, parcelMgmtStatus1);
    when(info1.getStatus()).thenReturn(ParcelMgmtStatus.Status.DISTRIBUTING);
    parcelTrackStatus.update(cluster1, parcelMgmtStatus1);
    // One failing host is reported before the last update; with errors present, the event must
    // carry the FAILURE phase instead of SUCCESS.
    Map<DbHost, ParcelError> errors = ImmutableMap.of(
        new DbHost("1", "hello", "203.0.113.1", "/rack1"),
        new ParcelError("wild", "west"));
    when(info1.getErrors()).thenReturn(errors);
    when(info1.getStatus()).thenReturn(ParcelMgmtStatus.Status.DISTRIBUTED);
    parcelTrackStatus.update(cluster1, parcelMgmtStatus1);
    assertEquals(1, parcelTrackStatus.events.size());
    DbDiagnosticsEvent event = parcelTrackStatus.events.poll();

    Multiset<ParcelDiagnosticTestEvent> expected = HashMultiset.create();
    expected.add(ParcelDiagnosticTestEvent.of(Enums.DiagnosticsEventPhase.FAILURE,
        Enums.DiagnosticsEventType.PARCEL_DISTRIBUTE, hdfs.product, hdfs.version));
    ParcelDiagnosticTestEvent.checkDiagEvents(ImmutableList.of(event),
        expected);
  }
}
