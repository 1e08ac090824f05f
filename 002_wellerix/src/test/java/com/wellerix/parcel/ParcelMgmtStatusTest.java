/*
 * Checks how ParcelMgmtStatus.of turns the state of a two-host cluster into a per-parcel Info.
 * That Info holds a status, a primary progress summed from each host's download percent, a
 * secondary count of hosts that hold the parcel, and errors keyed by host. Each test writes
 * heartbeat data through the helpers below (download entries, inventory error maps and available
 * parcels) and stubs whether the cluster manages parcels. It then rebuilds the status with
 * assertMgmtStatus and checks it. JUnit rebuilds the fields for every test, so the cluster,
 * heartbeats and mocks start fresh, while the application context from beforeClass is shared by
 * all tests.
 */
package com.wellerix.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.ParcelDownload;
import com.wellerix.cmf.protocol.ParcelErr;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.parcel.components.ParcelTrackStatus;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ParcelMgmtStatusTest {
  private DbHost h0 = new DbHost("h0", "h0", "203.0.113.1", "/def");
  private DbHost h1 = new DbHost("h1", "h1", "203.0.113.2", "/def");
  /**
   * Every expected total below comes from these two hosts: 2 * 100 = 200 for primary progress and
   * 2 for the secondary count.
   */
  private List<DbHost> hosts = ImmutableList.of(h0, h1);
  /**
   * This cluster and the container below start empty in each test instance until before() adds the
   * hosts.
   */
  private DbCluster c = new DbCluster("foo", 4L);
  private DbConfigContainer cc = new DbConfigContainer(
      Enums.ConfigContainerType.ALL_HOSTS);
  /**
   * Mocked so health can be set per host; before() makes every host GOOD.
   */
  private HostHandler hostHandler = mock(HostHandler.class);
  /**
   * Mock whose MANAGES_PARCELS answer is set only through managesParcels.
   */
  private ScmParamTrackerStore scmPts = mock(ScmParamTrackerStore.class);

  /**
   * The parcel every test queries; its product and version also key the inventory error map and
   * the managed release.
   */
  private final ProductVersion parcel = new ProductVersion("foo", "1.0");
  private final String version = "5.0";
  private final String os = "redhat";
  /**
   * setDownloadInHb matches a host's download entry by this suffix of its URL, so repeated calls
   * replace that entry rather than adding another.
   */
  private final String parcelFileName = "foo-1.0-el5.parcel";

  private static AppContextTestUtil util;

  @BeforeClass
  public static void beforeClass() {
    // Runs once for the class and registers a ParcelTrackStatus bean built with null before any
    // test runs.
    util = new AppContextTestUtil();
    util.before();
    util.addBean(ParcelTrackStatus.class, new ParcelTrackStatus(null));
  }

  @Before
  public void before() {
    c.addHost(h0);
    c.addHost(h1);

    cc.addScope(h0);
    cc.addScope(h1);

    // Gives both heartbeats the same OS name and version.
    DbTestUtils.setDistroInHeartbeat(h0, os, version);
    DbTestUtils.setDistroInHeartbeat(h1, os, version);

    // All hosts report good health by default.
    when(hostHandler.health(any(DbHost.class)))
        .thenReturn(com.wellerix.cmf.service.Enums.ScmHealth.GOOD);
  }

  @Test
  public void testUnmanagedAndUnavailable() {
    managesParcels(true);
    ParcelMgmtStatus status = ParcelMgmtStatus.of(c, hostHandler, scmPts);
    // Parcels are managed, yet no release is added and no host holds the parcel, so get returns
    // null instead of an Info.
    assertNull(status.get(parcel));
  }

  @Test
  public void testUnmanagedAndWithErrors() {
    managesParcels(true);

    // There is a download error on one host.
    ParcelError h1Error = new ParcelError("503", "Service unavailable");
    setDownloadInHb(h1, -1, h1Error.getCode(), h1Error.getMsg());

    ParcelMgmtStatus status = ParcelMgmtStatus.of(c, hostHandler, scmPts);
    // A download error alone, with progress -1 and no managed release, still yields no Info.
    assertNull(status.get(parcel));
  }

  @Test
  public void testUnavailableWithError() {
    managesParcels(false);

    // report inventory error information
    ParcelError h1Error = new ParcelError("700", "Something unexpected");
    setInvErrorInHb(h1, h1Error);
    // With parcels unmanaged and nothing available, an inventory error alone makes the parcel
    // UNAVAILABLE at 0 of 0, and getErrors() reports h1's error.
    ParcelMgmtStatus status = assertMgmtStatus(
        ParcelMgmtStatus.Status.UNAVAILABLE, 0, 0);
    assertEquals(1, status.get(parcel).getErrors().size());
    assertEquals(h1Error, status.get(parcel).getErrors().get(h1));
  }

  @Test
  public void testDistributing() {
    // Simulate an in-progress distribute.
    managesParcels(true);
    distribute(c, parcel);
    // Right after the release is added, no download is reported, giving 0 of 200 and 0 of 2 hosts.
    assertMgmtStatus(ParcelMgmtStatus.Status.DISTRIBUTING,
        0, hosts.size() * 100,
        0, hosts.size());

    // Progress both hosts.
    setDownloadInHb(h0, 70);
    setDownloadInHb(h1, 40);
    // Host percentages add: 70 + 40 = 110 of 200.
    assertMgmtStatus(ParcelMgmtStatus.Status.DISTRIBUTING,
        110, hosts.size() * 100,
        0, hosts.size());

    // Download done, but still not propagated.
    setDownloadInHb(h0, 100);
    setDownloadInHb(h1, 100);
    // Both downloads at 100 give 200 of 200, yet the status stays DISTRIBUTING while no host
    // reports the parcel available.
    assertMgmtStatus(ParcelMgmtStatus.Status.DISTRIBUTING,
        hosts.size() * 100, hosts.size() * 100,
        0, hosts.size());
    available(h0, parcel);
    // Each host that reports the parcel raises the secondary count by one, first to 1 and then to
    // 2, and even at 2 of 2 the status here stays DISTRIBUTING.
    assertMgmtStatus(ParcelMgmtStatus.Status.DISTRIBUTING,
        hosts.size() * 100, hosts.size() * 100,
        1, hosts.size());
    available(h1, parcel);
    assertMgmtStatus(ParcelMgmtStatus.Status.DISTRIBUTING,
        hosts.size() * 100, hosts.size() * 100,
        hosts.size(), hosts.size());
  }

  @Test
  public void testDistributingNoProgressAvailable() {
    managesParcels(true);

    // No download progress is reported by either host.
    distribute(c, parcel);
    setDownloadInHb(h0, -1);
    setDownloadInHb(h1, -1);
    // A progress of -1 counts as 0 per host, giving 0 of 200; the secondary values are not checked
    // here.
    assertMgmtStatus(ParcelMgmtStatus.Status.DISTRIBUTING,
        0, hosts.size() * 100);
    available(h1, parcel);
    // Once h1 holds the parcel it counts as 100 although its download entry still says -1, giving
    // 100 of 200.
    assertMgmtStatus(ParcelMgmtStatus.Status.DISTRIBUTING,
        100, hosts.size() * 100,
        1, hosts.size());
  }

  @Test
  public void testDistributingDownloadError() {
    managesParcels(true);

    // There is a download error in h1.
    distribute(c, parcel);
    setDownloadInHb(h0, 17);
    ParcelError h1Error = new ParcelError("503", "Service unavailable");
    setDownloadInHb(h1, -1, h1Error.getCode(), h1Error.getMsg());
    // h0 at 17 plus h1's failed -1 entry counted as 0 gives 17.
    ParcelMgmtStatus status = assertMgmtStatus(
        ParcelMgmtStatus.Status.DISTRIBUTING, 17, hosts.size() * 100,
        0, hosts.size());
    // getErrors() leaves out h1's download error at -1, while getErrors with an empty set includes
    // it.
    assertEquals(0, status.get(parcel).getErrors().size());
    assertEquals(1,
        status.get(parcel).getErrors(Collections.<String>emptySet()).size());
    assertEquals(h1Error,
        status.get(parcel).getErrors(Collections.<String>emptySet()).get(h1));

    // There is also a download error in h0.
    ParcelError h0Error = new ParcelError("999", "Out of disk space");
    setDownloadInHb(h0, 68, h0Error.getCode(), h0Error.getMsg());
    // h0's failed entry still adds its 68 to progress, and unlike h1's error it appears in
    // getErrors() as well as in the empty-set form.
    status = assertMgmtStatus(ParcelMgmtStatus.Status.DISTRIBUTING, 68, hosts.size() * 100,
        0, hosts.size());
    assertEquals(1, status.get(parcel).getErrors().size());
    assertEquals(h0Error, status.get(parcel).getErrors().get(h0));
    assertEquals(2,
        status.get(parcel).getErrors(Collections.<String>emptySet()).size());
    assertEquals(h0Error,
        status.get(parcel).getErrors(Collections.<String>emptySet()).get(h0));
    assertEquals(h1Error,
        status.get(parcel).getErrors(Collections.<String>emptySet()).get(h1));
  }

  @Test
  public void testDistributingOneDoneOneError() {
    managesParcels(true);

    distribute(c, parcel);
    available(h0, parcel);
    ParcelError h1Error = new ParcelError("503", "Service unavailable");
    setDownloadInHb(h1, 0, h1Error.getCode(), h1Error.getMsg());
    // One host holding the parcel while the other failed at 0 gives DISTRIBUTED at 100 of 200 and
    // 1 of 2.
    ParcelMgmtStatus status = assertMgmtStatus(ParcelMgmtStatus.Status.DISTRIBUTED, 100,
        hosts.size() * 100, 1, hosts.size());
    assertEquals(0, status.get(parcel).getErrors().size());
    assertEquals(1,
        status.get(parcel).getErrors(Collections.<String>emptySet()).size());
    assertEquals(h1Error,
        status.get(parcel).getErrors(Collections.<String>emptySet()).get(h1));
  }

  @Test
  public void testDistributingInventoryError() {
    managesParcels(true);

    // There is an error processing the inventory of one host.
    distribute(c, parcel);
    setDownloadInHb(h0, 17);
    setDownloadInHb(h1, 100);
    ParcelError h1Error = new ParcelError("700", "Something unexpected");
    // Inventory errors come from the host status map, not the download list, and they appear in
    // getErrors() without the empty-set argument.
    setInvErrorInHb(h1, h1Error);
    // 17 + 100 = 117 of 200; the inventory error does not change progress.
    ParcelMgmtStatus status = assertMgmtStatus(ParcelMgmtStatus.Status.DISTRIBUTING, 117,
        hosts.size() * 100, 0, hosts.size());
    assertEquals(1, status.get(parcel).getErrors().size());
    assertEquals(h1Error, status.get(parcel).getErrors().get(h1));

    // There is also an error processing the inventory of another host.
    setDownloadInHb(h0, 100);
    ParcelError h0Error = new ParcelError("702", "Invalid JSON");
    setInvErrorInHb(h0, h0Error);
    // Both hosts at 100 give 200 of 200, and both inventory errors are listed.
    status = assertMgmtStatus(ParcelMgmtStatus.Status.DISTRIBUTING, 200, hosts.size() * 100, 0,
        hosts.size());
    assertEquals(2, status.get(parcel).getErrors().size());
    assertEquals(h0Error, status.get(parcel).getErrors().get(h0));
  }

  @Test
  public void testDistributed() {
    // Simulate a distributed state.
    managesParcels(true);
    distribute(c, parcel);
    available(hosts, parcel);
    // With a managed release, every host holding the parcel and no download entries, the status is
    // DISTRIBUTED at 200 of 200.
    assertMgmtStatus(ParcelMgmtStatus.Status.DISTRIBUTED, hosts.size() * 100,
        hosts.size() * 100);
  }

  @Test
  public void testUndistributing() {
    managesParcels(true);
    available(h1, parcel);
    // Parcels are managed with no managed release while h1 still holds the parcel, giving
    // UNDISTRIBUTING with 1 of 2 hosts.
    assertMgmtStatus(ParcelMgmtStatus.Status.UNDISTRIBUTING, 1, hosts.size());
    // Simulate removal of the parcel from the last host that had it.
    available(h1, (ProductVersion) null);
    ParcelMgmtStatus status = ParcelMgmtStatus.of(c, hostHandler, scmPts);
    assertNull(status.get(parcel));
  }

  @Test
  public void testManuallyFullyDistributed() {
    // Simulate a fully available state.
    managesParcels(false);
    available(hosts, parcel);
    // Without parcel management, hosts holding the parcel are enough for DISTRIBUTED.
    assertMgmtStatus(ParcelMgmtStatus.Status.DISTRIBUTED, hosts.size() * 100,
        hosts.size() * 100);
  }

  @Test
  public void testManuallyPartiallyDistributed() {
    // Simulate a partially available state.
    managesParcels(false);
    available(h0, parcel);
    // Even one of two hosts (100 of 200) counts as DISTRIBUTED when parcels are unmanaged.
    assertMgmtStatus(ParcelMgmtStatus.Status.DISTRIBUTED, 100,
        hosts.size() * 100);
  }

  @Test
  public void testHostWithBadHealth() {
    // All hosts are in a good health state, except h1.
    managesParcels(true);
    distribute(c, parcel);
    available(h0, parcel);
    // This stub for h1 alone is newer than the any() stub in before(), so h1 reports BAD while h0
    // stays GOOD.
    when(hostHandler.health(h1)).thenReturn(com.wellerix.cmf.service.Enums.ScmHealth.BAD);
    ParcelMgmtStatus status = assertMgmtStatus(
        ParcelMgmtStatus.Status.DISTRIBUTED, 100, hosts.size() * 100);
    // h1 gets an error carrying the localized bad-host-health message, although it reported no
    // download or inventory error.
    Map<DbHost, ParcelError> errors = status.get(parcel).getErrors();
    assertNotNull(errors.get(h1));
    assertEquals(I18n.t("message.parcel.distribute.errorBadHostHealth"),
        errors.get(h1).getMsg());
  }

  private ParcelMgmtStatus assertMgmtStatus(ParcelMgmtStatus.Status stat,
      int progress, int total) {
    // The null secondary values skip the secondary asserts.
    return assertMgmtStatus(stat, progress, total, null, null);
  }

  private ParcelMgmtStatus assertMgmtStatus(ParcelMgmtStatus.Status stat,
      int progress, int total, Integer secProg, Integer secTotal) {
    // Reads the current cluster and heartbeat state on each call. If get returns null, the next
    // lines throw a NullPointerException instead of failing an assertion.
    ParcelMgmtStatus status = ParcelMgmtStatus.of(c, hostHandler, scmPts);
    ParcelMgmtStatus.Info info = status.get(parcel);
    assertEquals(parcel, info.getParcel());
    assertEquals(stat, info.getStatus());
    assertEquals(progress, info.getProgress().current);
    assertEquals(total, info.getProgress().total);
    if (secProg != null) {
      // The cast unboxes the Integer so the numeric assertEquals is chosen over the Object form.
      assertEquals((int) secProg, info.getSecondaryProgress().current);
    }
    if (secTotal != null) {
      assertEquals((int) secTotal, info.getSecondaryProgress().total);
    }
    return status;
  }

  private void setDownloadInHb(DbHost host, int progress) {
    // No error code or message, so the entry stays active.
    setDownloadInHb(host, progress, null, null);
  }

  private void setInvErrorInHb(DbHost host, ParcelError error) {
    // Get the error map, instantiate it if we need to.
    Map<String, Map<String, ParcelErr>> prod2ver2err =
            host.getHeartbeat().getHostStatus().getParcelErr();
    if (prod2ver2err == null) {
      prod2ver2err = Maps.newHashMap();
      host.getHeartbeat().getHostStatus().setParcelErr(prod2ver2err);
    }

    Map<String, ParcelErr> ver2err = prod2ver2err.get(parcel.product);
    if (ver2err == null) {
      ver2err = Maps.newHashMap();
      prod2ver2err.put(parcel.product, ver2err);
    }

    // Set the error
    ver2err.put(parcel.version, ParcelErr.newBuilder()
            .setCode(error.getCode())
            .setMsg(error.getMsg())
            .build());
  }

  private void setDownloadInHb(DbHost host, int progress,
                               String errorCode, String errorMsg) {
    HostStats hostStats = host.getHeartbeat().getHostStats();

    // Create if needed.
    if (hostStats.getParcelDownloads() == null) {
      // The list is created when missing so the add at the end always has a list to append to.
      hostStats.setParcelDownloads(Lists.<ParcelDownload>newArrayList());
    }

    // Delete one if it exists. Or else we will get duplicate downloads.
    Iterator<ParcelDownload> itr = hostStats.getParcelDownloads().iterator();
    while (itr.hasNext()) {
      ParcelDownload dl = itr.next();
      if (dl.getUrl().endsWith(parcelFileName)) {
        itr.remove();
      }
    }

    // Turns a percent into a byte count out of Long.MAX_VALUE: 70 gives about 0.7 *
    // Long.MAX_VALUE, 100 gives exactly Long.MAX_VALUE because the double-to-long cast caps there,
    // and -1 gives a negative count.
    long downloaded = (long) ((progress / 100.0) * Long.MAX_VALUE);
    ParcelDownload.Builder builder = ParcelDownload.newBuilder()
        .setUrl("http://foo.com/" + parcelFileName)
        .setTotalBytes(Long.MAX_VALUE)
        .setDownloadedBytes(downloaded)
        .setStartTime(System.currentTimeMillis())
        .setEndTime(null)
        .setActive(true);
    // Either an error code or a message marks the entry failed: it carries a ParcelErr and is no
    // longer active.
    if (errorCode != null || errorMsg != null) {
      builder
          .setParcelErr(ParcelErr.newBuilder().setCode(errorCode).setMsg(errorMsg).build())
          .setActive(false);
    }
    builder.setState("unknown");
    hostStats.getParcelDownloads().add(builder.build());
  }

  private void available(Iterable<DbHost> hosts, ProductVersion pv) {
    for (DbHost host : hosts) {
      available(host, pv);
    }
  }

  private void available(DbHost host, ProductVersion pv) {
    // A null ProductVersion passes null product and version; testUndistributing uses this to take
    // the parcel off a host.
    ParcelTestUtils.setAvailableParcels(host,
        pv == null ? null : pv.product,
        pv == null ? null : pv.version);
  }

  private void distribute(DbCluster cluster, ProductVersion pv) {
    // Adding a managed release also stubs management on. The tests above show UNDISTRIBUTING
    // without this release and DISTRIBUTING with it.
    managesParcels(true);
    cluster.addManagedRelease(new DbRelease(pv.product, pv.version));
  }

  private void managesParcels(boolean manages) {
    // Each call restubs the mock and Mockito answers with the latest stub, so the last call in a
    // test decides.
    when(scmPts.get((ParamSpec) ScmParams.MANAGES_PARCELS)).thenReturn(manages);
  }
}
