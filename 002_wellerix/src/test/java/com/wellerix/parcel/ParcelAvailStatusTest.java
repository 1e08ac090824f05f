/*
 * Tests check how ParcelAvailStatus.of turns a list of DbParcel rows, a map of downloads keyed by
 * parcel filename, and the set of distros in use into one Info per ProductVersion. Each Info
 * carries a summary Status, available and required counts, summed download bytes and a map of
 * errors. The fixture parcels and lookup keys are built as fields. before() seeds downloadInfos
 * with one SLES11 download before every test. Tests that want no downloads pass noDownloads
 * instead, and one test clears the seeded map to swap in its own entry.
 */
package com.wellerix.parcel;

import static com.wellerix.cmf.VersionData.getRelease;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.CDHResources.Distro;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.parcel.ParcelAvailStatus.Status;
import com.wellerix.parcel.ParcelDownloader.ParcelDownloadInfo;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for {@link ParcelAvailStatus}.
 */
public class ParcelAvailStatusTest extends BaseTest {

  private static final String PRODUCT = "foo";
  private static final String VERSION = "1.0";
  private static final String DIFF_VERSION_1 = "1.1";
  private static final String DIFF_VERSION_2 = "1.2";
  /**
   * Derived from the running release's next major version, so this parcel stays one major ahead of
   * whatever release the tests run under; testAvailableButTooNew expects this to add exactly one
   * error.
   */
  private static final String TOO_NEW_VERSION =
      VersionData.getRelease().nextMajorRelease().getVersion().toString();

  private DbParcel rhel6Avail = ParcelTestUtils.createParcel(PRODUCT, VERSION, Distro.RHEL6, ParcelStatus.AVAILABLE);
  /**
   * The seven-argument overload with "source" gives this INVALID_HASH parcel a remote origin; the
   * tests expect it to count as AVAILABLE_REMOTELY.
   */
  private DbParcel sles11InvalidRemote = ParcelTestUtils.createParcel(PRODUCT, VERSION, Distro.SLES11, ParcelStatus.INVALID_HASH, "source", null, null);
  /**
   * Same status as sles11InvalidRemote but built without the source argument; testUnavailable
   * expects this one to be UNAVAILABLE, not AVAILABLE_REMOTELY.
   */
  private DbParcel sles11InvalidLocal = ParcelTestUtils.createParcel(PRODUCT, VERSION, Distro.SLES11, ParcelStatus.INVALID_HASH);
  private DbParcel squeezeRemote = ParcelTestUtils.createParcel(PRODUCT, VERSION, Distro.DEBIAN_SQUEEZE, ParcelStatus.AVAILABLE_REMOTELY, "source", null, null);
  /**
   * Diff parcels are built on top of rhel6Avail and get their own versions (1.1 and 1.2), so
   * status.get with diffParcel1 or diffParcel2 looks them up apart from the base parcel.
   */
  private DbParcel rhel6Diff1 = ParcelTestUtils.createDiff(rhel6Avail, DIFF_VERSION_1, Distro.RHEL6, ParcelStatus.AVAILABLE);
  private DbParcel rhel6Diff2 = ParcelTestUtils.createDiff(rhel6Avail, DIFF_VERSION_2, Distro.RHEL6, ParcelStatus.AVAILABLE);

  private DbParcel rhel6TooNew =
      ParcelTestUtils.createParcel("CDH", TOO_NEW_VERSION,
          Distro.RHEL6, ParcelStatus.AVAILABLE);
  /**
   * A CDH 5.15.0 parcel whose expected error count depends on the running release: one error under
   * the 6.0 minor line and none otherwise.
   */
  private DbParcel rhel515TooNew = ParcelTestUtils.createParcel("CDH", CdhReleases.CDH5_15_0.getVersion().toString(),
    Distro.RHEL6, ParcelStatus.AVAILABLE);

  /**
   * Lookup keys for status.get; each must match a parcel's product and version exactly, or get
   * returns null as in testUnknown.
   */
  private final ProductVersion parcel = new ProductVersion(PRODUCT, VERSION);
  private final ProductVersion diffParcel1 = new ProductVersion(PRODUCT, DIFF_VERSION_1);
  private final ProductVersion diffParcel2 = new ProductVersion(PRODUCT, DIFF_VERSION_2);
  /**
   * Taken from the built parcel rather than from TOO_NEW_VERSION again, so the key matches
   * whatever product and version createParcel stored.
   */
  private final ProductVersion cdhParcel =
    new ProductVersion(rhel6TooNew.getProduct(), rhel6TooNew.getVersion());
  private final ProductVersion cdh515parcel =
    new ProductVersion(rhel515TooNew.getProduct(), rhel515TooNew.getVersion());

  private final Map<String, ParcelDownloadInfo> noDownloads =
    ImmutableMap.<String, ParcelDownloadInfo>of();
  /**
   * A download 1000 of 2000 bytes in; the tests compare against these getters rather than the
   * literals.
   */
  private final ParcelDownloadInfo sles11Dl =
      makeDownloadInfo(sles11InvalidRemote, 1000L, 2000L);
  /**
   * A mutable HashMap because tests add and clear entries; JUnit 4 builds a fresh test instance
   * per method, so changes do not carry into other tests.
   */
  private final Map<String, ParcelDownloadInfo> downloadInfos = Maps.newHashMap();

  @Before
  public void before() {
    // Keyed by parcel filename; testDownloadingError also expects download errors to come back
    // under this same filename.
    downloadInfos.put(sles11InvalidRemote.getFilename(), sles11Dl);
  }

  /**
   * Stubs progress and total both on the mock's getters and on a real DownloadDetail, so either
   * path gives the same numbers. isStopped and getError are left unstubbed, so Mockito returns
   * false and null and the download counts as still running.
   */
  private ParcelDownloadInfo makeDownloadInfo(DbParcel parcel, long progress, long total) {
    ParcelDownloadInfo downloadInfo = mock(ParcelDownloadInfo.class);
    when(downloadInfo.getBytesDownloaded()).thenReturn(progress);
    when(downloadInfo.getSize()).thenReturn(total);
    when(downloadInfo.getParcelName()).thenReturn(parcel.getFilename());
    DownloadDetail detail = new DownloadDetail();
    detail.setDownloadedBytes(progress);
    detail.setTotalBytes(total);
    when(downloadInfo.getDetail()).thenReturn(detail);
    return downloadInfo;
  }

  /**
   * Builds the map key for retrieving distro-specific unavailability
   * errors.
   */
  private String makeDistroErrorKey(ProductVersion pv, Distro distro) {
    // Joins the ProductVersion string, a hyphen and the distro suffix; testNoParcelsForDistros and
    // testNoParcelsForSomeDistros expect the per-distro errors under exactly this key.
    return String.format("%s-%s", pv.toString(), distro.getSuffix());
  }

  @Test
  public void testUnknown() {
    ParcelAvailStatus status = ParcelAvailStatus.of(
      ImmutableList.of(rhel6Avail, sles11InvalidRemote, squeezeRemote), noDownloads, ImmutableSet.of(Distro.RHEL6, Distro.SLES11, Distro.DEBIAN_SQUEEZE) );
    // A product that none of the parcels has gives null rather than an empty Info.
    assertNull(status.get(new ProductVersion("meh", "3.0")));
  }

  @Test
  public void testAvailableRemotely() {
    ParcelAvailStatus status = ParcelAvailStatus.of(
      ImmutableList.of(squeezeRemote), noDownloads, ImmutableSet.of(Distro.DEBIAN_SQUEEZE));
    ParcelAvailStatus.Info info = status.get(parcel);
    assertEquals(Status.AVAILABLE_REMOTELY, info.getStatus());
    // Only a remote copy exists, so none are available, and one parcel is required for the single
    // distro.
    assertEquals(0, info.getAvailableCount());
    assertEquals(1, info.getRequiredParcelCount());
  }

  @Test
  public void testUnavailable() {
    // Parcel is available, but its hash is invalid
    ParcelAvailStatus status =
        ParcelAvailStatus.of(ImmutableList.of(sles11InvalidLocal), noDownloads, ImmutableSet.of(Distro.SLES11));
    ParcelAvailStatus.Info info = status.get(parcel);
    assertEquals(Status.UNAVAILABLE, info.getStatus());
    assertEquals(0, info.getAvailableCount());
    assertEquals(1, info.getRequiredParcelCount());
  }

  @Test
  public void testMixedAvailableRemotely() {
    // Two remote parcels for two distros: nothing is available yet and two are required, giving
    // AVAILABLE_REMOTELY.
    ParcelAvailStatus status = ParcelAvailStatus.of(ImmutableList.of(sles11InvalidRemote, squeezeRemote), noDownloads, ImmutableSet.of(Distro.SLES11, Distro.DEBIAN_SQUEEZE));
    ParcelAvailStatus.Info info = status.get(parcel);
    assertEquals(ParcelAvailStatus.Status.AVAILABLE_REMOTELY, info.getStatus());
    assertEquals(0, info.getAvailableCount());
    assertEquals(2, info.getRequiredParcelCount());
  }

  @Test
  public void testAvailable() {
    ParcelAvailStatus status = ParcelAvailStatus.of(
      ImmutableList.of(rhel6Avail), noDownloads, ImmutableSet.of(Distro.RHEL6));
    ParcelAvailStatus.Info info = status.get(parcel);
    assertEquals(Status.AVAILABLE, info.getStatus());
    assertEquals(1, info.getAvailableCount());
    assertEquals(1, info.getRequiredParcelCount());
    assertEquals(0, info.getErrors().size());
  }

  @Test
  public void testMixedAvailableAndUnavailable() {
    ParcelAvailStatus status = ParcelAvailStatus.of(
      ImmutableList.of(rhel6Avail, squeezeRemote), noDownloads, ImmutableSet.of(Distro.RHEL6, Distro.DEBIAN_SQUEEZE));
    ParcelAvailStatus.Info info = status.get(parcel);
    // One parcel is local and one is only remote, so the summary takes the less ready state,
    // AVAILABLE_REMOTELY, while availableCount still counts the local one.
    assertEquals(Status.AVAILABLE_REMOTELY, info.getStatus());
    assertEquals(1, info.getAvailableCount());
    assertEquals(2, info.getRequiredParcelCount());
    assertEquals(0, info.getErrors().size());
  }

  @Test
  public void testAvailableButTooNew() {
    ParcelAvailStatus status = ParcelAvailStatus.of(
        ImmutableList.of(rhel6TooNew), noDownloads, ImmutableSet.of(Distro.RHEL6));
    ParcelAvailStatus.Info info = status.get(cdhParcel);
    assertEquals(Status.AVAILABLE, info.getStatus());
    assertEquals(1, info.getAvailableCount());
    assertEquals(1, info.getRequiredParcelCount());
    // A too-new parcel is still reported AVAILABLE, but one error is recorded alongside the
    // status.
    assertEquals(1, info.getErrors().size());
  }

  @Test
  public void testCm600AvailableButCdh5_15() {
    // Skipped unless the running release shares the 6.0 minor line; testCm6xAvailableButCdh5_15
    // uses the opposite assumption, so exactly one of the pair runs.
    Assume.assumeTrue(getRelease().sameMinor(Release.of("CM", 6, 0, 0)));
    final ParcelAvailStatus status = ParcelAvailStatus.of(
      ImmutableList.of(rhel515TooNew), noDownloads, ImmutableSet.of(Distro.RHEL6));
    final ParcelAvailStatus.Info info = status.get(cdh515parcel);
    assertEquals(Status.AVAILABLE, info.getStatus());
    assertEquals(1, info.getAvailableCount());
    assertEquals(1, info.getRequiredParcelCount());
    assertEquals(1, info.getErrors().size());
  }

  @Test
  public void testCm6xAvailableButCdh5_15() {
    Assume.assumeFalse(getRelease().sameMinor(Release.of("CM", 6, 0, 0)));
    final ParcelAvailStatus status = ParcelAvailStatus.of(
      ImmutableList.of(rhel515TooNew), noDownloads, ImmutableSet.of(Distro.RHEL6));
    final ParcelAvailStatus.Info info = status.get(cdh515parcel);
    assertEquals(Status.AVAILABLE, info.getStatus());
    assertEquals(1, info.getAvailableCount());
    assertEquals(1, info.getRequiredParcelCount());
    // Outside the 6.0 line the same CDH 5.15 parcel gives no error.
    assertEquals(0, info.getErrors().size());
  }

  @Test
  public void testDownloading() {
    ParcelAvailStatus status = ParcelAvailStatus.of(
        ImmutableList.of(sles11InvalidRemote), downloadInfos, ImmutableSet.of(Distro.SLES11));
    ParcelAvailStatus.Info info = status.get(parcel);
    // The seeded downloadInfos entry matches this parcel's filename, which turns its remote status
    // into DOWNLOADING.
    assertEquals(Status.DOWNLOADING, info.getStatus());
    assertEquals(0, info.getAvailableCount());
    assertEquals(1, info.getRequiredParcelCount());
    // The byte counts are copied from the matching download: 1000 of 2000 here.
    assertEquals(sles11Dl.getBytesDownloaded(), info.getBytesDownloaded());
    assertEquals(sles11Dl.getSize(), info.getBytesTotal());
  }

  @Test
  public void testDownloadingError() {
    // Removes the seeded running download so that only the stopped one below is present.
    downloadInfos.clear();
    ParcelDownloadInfo di = makeDownloadInfo(sles11InvalidRemote, 1000L, 2000L);
    // A stopped download with an error no longer counts as DOWNLOADING; the tests expect
    // AVAILABLE_REMOTELY, with the error stored under the parcel filename.
    when(di.isStopped()).thenReturn(true);
    when(di.getError()).thenReturn(new IllegalStateException());
    downloadInfos.put(sles11InvalidRemote.getFilename(), di);

    ParcelAvailStatus status = ParcelAvailStatus.of(
        ImmutableList.of(sles11InvalidRemote), downloadInfos, ImmutableSet.of(Distro.SLES11));
    ParcelAvailStatus.Info info = status.get(parcel);
    assertEquals(Status.AVAILABLE_REMOTELY, info.getStatus());
    assertEquals(0, info.getAvailableCount());
    assertEquals(1, info.getRequiredParcelCount());
    assertEquals(di.getError(), info.getErrors().get(sles11InvalidRemote.getFilename()));
  }

  @Test
  public void testMixedDownloading() {
    // sles11: downloading
    // sq: downloading
    // rhel: available
    // Summary: downloading
    ParcelDownloadInfo squeezeDl = makeDownloadInfo(squeezeRemote, 123L, 456L);
    downloadInfos.put(squeezeRemote.getFilename(), squeezeDl);

    ParcelAvailStatus status = ParcelAvailStatus.of(
        ImmutableList.of(sles11InvalidRemote, squeezeRemote, rhel6Avail),
        downloadInfos,
        ImmutableSet.of(Distro.SLES11, Distro.DEBIAN_SQUEEZE, Distro.RHEL6));
    ParcelAvailStatus.Info info = status.get(parcel);
    // One parcel is still downloading, so the summary is DOWNLOADING even though rhel6 is already
    // available.
    assertEquals(Status.DOWNLOADING, info.getStatus());
    assertEquals(1, info.getAvailableCount());
    assertEquals(3, info.getRequiredParcelCount());
    // Bytes are summed over all running downloads: 1000 + 123 = 1123 downloaded of 2000 + 456 =
    // 2456 in total.
    assertEquals(sles11Dl.getBytesDownloaded() + squeezeDl.getBytesDownloaded(),
        info.getBytesDownloaded());
    assertEquals(sles11Dl.getSize() + squeezeDl.getSize(),
        info.getBytesTotal());
  }

  @Test
  public void testNoParcelsForDistros() {
    ParcelAvailStatus status = ParcelAvailStatus.of(
      ImmutableList.of(rhel6Avail), noDownloads, ImmutableSet.of(Distro.DEBIAN_SQUEEZE, Distro.SLES11));
    ParcelAvailStatus.Info info = status.get(parcel);
    assertEquals(Status.UNAVAILABLE, info.getStatus());
    assertEquals(0, info.getAvailableCount());
    // The required count follows the two requested distros, not the one parcel; the rhel6 parcel
    // is not counted at all because RHEL6 is not in the set.
    assertEquals(2, info.getRequiredParcelCount());
    assertEquals(2, info.getErrors().size());
    Throwable t =
        info.getErrors().get(makeDistroErrorKey(info.getParcel(), Distro.DEBIAN_SQUEEZE));
    assertNotNull(t);
    // Each missing distro gets an error whose message is the localized unavailableForDistro text
    // with that distro's name filled in.
    assertTrue(t.getMessage().equals(
        I18n.t("message.parcel.avail.error.unavailableForDistro",
            new String[] { Distro.DEBIAN_SQUEEZE.toString() } ) ) );
    t = info.getErrors().get(makeDistroErrorKey(info.getParcel(), Distro.SLES11));
    assertNotNull(t);
    assertTrue(t.getMessage().equals(
        I18n.t("message.parcel.avail.error.unavailableForDistro",
            new String[] { Distro.SLES11.toString() } ) ) );
  }

  @Test
  public void testNoParcelsForSomeDistros() {
    ParcelAvailStatus status = ParcelAvailStatus.of(
        ImmutableList.of(rhel6Avail), noDownloads, ImmutableSet.of(Distro.RHEL6, Distro.SLES11));
    ParcelAvailStatus.Info info = status.get(parcel);
    // One distro with a local parcel is enough for AVAILABLE; the missing SLES11 parcel only adds
    // a keyed error.
    assertEquals(Status.AVAILABLE, info.getStatus());
    assertEquals(1, info.getAvailableCount());
    assertEquals(2, info.getRequiredParcelCount());
    assertEquals(1, info.getErrors().size());
    Throwable t =
        info.getErrors().get(makeDistroErrorKey(info.getParcel(), Distro.SLES11));
    assertNotNull(t);
    assertTrue(t.getMessage().equals(
        I18n.t("message.parcel.avail.error.unavailableForDistro",
            new String[] { Distro.SLES11.toString() } ) ) );
  }

  @Test
  public void testNoHostsInCluster() {
    ParcelAvailStatus status = ParcelAvailStatus.of(
        ImmutableList.of(rhel6Avail), noDownloads, ImmutableSet.<Distro>of());
    ParcelAvailStatus.Info info = status.get(parcel);
    assertEquals(Status.AVAILABLE, info.getStatus());
    assertEquals(1, info.getAvailableCount());
    assertEquals(1, info.getRequiredParcelCount());
    assertEquals(0, info.getErrors().size());
  }

  @Test
  public void testAvailableDiffParcel() {
    // rhel6Avail is available
    // rhel6Diff1 is available
    // Summary: available
    ParcelAvailStatus status = ParcelAvailStatus.of(ImmutableList.of(rhel6Avail,
        rhel6Diff1), noDownloads, ImmutableSet.of(Distro.RHEL6), ImmutableMap.<DbParcel, Throwable>of());
    ParcelAvailStatus.Info info = status.get(parcel);
    assertEquals(Status.AVAILABLE, info.getStatus());
    assertEquals(1, info.getAvailableCount());
    assertEquals(1, info.getRequiredParcelCount());
    assertEquals(0, info.getErrors().size());

    info = status.get(diffParcel1);
    assertEquals(Status.AVAILABLE, info.getStatus());
    assertEquals(1, info.getAvailableCount());
    assertEquals(1, info.getRequiredParcelCount());
    assertEquals(0, info.getErrors().size());
  }

  @Test
  public void testIgnoredDiffParcel() {
    // rhel6Avail is available
    // rhel6Diff1 is available but ignored, so it's unavailable
    // Summary: available
    ParcelAvailStatus status = ParcelAvailStatus.of(
        ImmutableList.of(rhel6Avail, rhel6Diff1), noDownloads, ImmutableSet.of(Distro.RHEL6));
    ParcelAvailStatus.Info info = status.get(parcel);
    assertEquals(Status.AVAILABLE, info.getStatus());
    assertEquals(1, info.getAvailableCount());
    assertEquals(1, info.getRequiredParcelCount());
    assertEquals(0, info.getErrors().size());

    info = status.get(diffParcel1);
    assertEquals(Status.UNAVAILABLE, info.getStatus());
    // Even while UNAVAILABLE, the diff's Info reports one available parcel with no errors.
    assertEquals(1, info.getAvailableCount());
    assertEquals(1, info.getRequiredParcelCount());
    assertEquals(0, info.getErrors().size());
  }

  @Test
  public void testUnavailableDiffParcel() {
    // rhel6Avail is available
    // rhel6Diff1 is available
    // rhel6Diff2 is unavailable, because unsatisfied diff
    // Summary: available
    ParcelAvailStatus status = ParcelAvailStatus.of(
        ImmutableList.of(rhel6Avail, rhel6Diff1, rhel6Diff2),
        noDownloads, ImmutableSet.of(Distro.RHEL6),
        ImmutableMap.of(rhel6Diff2, new Throwable("foobar")));
    ParcelAvailStatus.Info info = status.get(parcel);
    assertEquals(Status.AVAILABLE, info.getStatus());
    assertEquals(1, info.getAvailableCount());
    assertEquals(1, info.getRequiredParcelCount());
    assertEquals(0, info.getErrors().size());

    info = status.get(diffParcel1);
    assertEquals(Status.AVAILABLE, info.getStatus());
    assertEquals(1, info.getAvailableCount());
    assertEquals(1, info.getRequiredParcelCount());
    assertEquals(0, info.getErrors().size());

    info = status.get(diffParcel2);
    assertEquals(Status.UNAVAILABLE, info.getStatus());
    assertEquals(1, info.getAvailableCount());
    assertEquals(1, info.getRequiredParcelCount());
    assertEquals(1, info.getErrors().size());

    // The error comes back under the ProductVersion string rather than a filename, and its message
    // is passed through unchanged.
    Throwable t =
        info.getErrors().get(diffParcel2.toString());
    assertNotNull(t);
    assertTrue(t.getMessage().equals("foobar"));
  }
}
