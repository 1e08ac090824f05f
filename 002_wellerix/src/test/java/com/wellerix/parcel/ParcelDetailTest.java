/*
 * Tests how ParcelDetail rolls per-host HostParcelDetail records up into cluster-wide figures for
 * one parcel version. before() sets up six hosts as snapshots of successive stages: mid-download,
 * unpacking, distributed, failed, activating and active, each with 100 total bytes. Each test adds
 * a subset of these hosts to the detail and checks the host count per stage, the summed bytes, the
 * earliest start and latest end time, and the collected errors. JUnit creates a new instance for
 * every test method, so every test starts from new hosts and an empty detail.
 */
package com.wellerix.parcel;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.doReturn;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.parcel.HostParcelDetail.HostParcelState;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ParcelDetailTest {

  private DbCluster cluster = MockUtil.mockCluster();
  private final ProductVersion pv = new ProductVersion("foo", "1.0");
  private final DbHost h1 = mockHost();
  private final HostParcelDetail distributing = new HostParcelDetail(h1);
  private final DbHost h2 = mockHost();
  private final HostParcelDetail unpacking = new HostParcelDetail(h2);
  private final DbHost h3 = mockHost();
  private final HostParcelDetail unpacked = new HostParcelDetail(h3);
  private final DbHost h4 = mockHost();
  private final HostParcelDetail error = new HostParcelDetail(h4);
  private final DbHost h5 = mockHost();
  private final HostParcelDetail activating = new HostParcelDetail(h5);
  private final DbHost h6 = mockHost();
  private final HostParcelDetail active = new HostParcelDetail(h6);

  /**
   * Every test adds hosts to this detail, which is created at the DOWNLOADED stage for the mocked
   * cluster and the version above.
   */
  private ParcelDetail pd = new ParcelDetail(cluster, pv, ParcelStage.DOWNLOADED);

  /**
   * Wraps a MockUtil host so that its host id and name carry a prefix; the getName stub reads the
   * original name first, because the doReturn argument is evaluated before the stub is installed.
   */
  private DbHost mockHost() {
    DbHost h = MockUtil.mockHost();
    doReturn("host-id-" + h.getId()).when(h).getHostId();
    doReturn("host-name-" + h.getName()).when(h).getName();
    return h;
  }

  @Before
  public void before() {
    // 1. Distribution started, in progress.
    distributing.getDistribution().setStartTime(
        new DateTime(System.currentTimeMillis() - 10));
    // No end time is set for this host, which is what keeps the rolled-up end time null in any
    // test that includes it.
    distributing.getDistribution().setTotalBytes(100);
    distributing.getDistribution().setDownloadedBytes(7);

    // 2. Distributed, started, not finished.
    unpacking.getDistribution().setStartTime(
        new DateTime(System.currentTimeMillis() - 9));
    unpacking.getDistribution().setEndTime(
        new DateTime(System.currentTimeMillis() + 1));
    unpacking.getDistribution().setTotalBytes(100);
    unpacking.getDistribution().setDownloadedBytes(100);
    unpacking.setState(HostParcelState.UNPACKING);

    // 3. Distributed.
    unpacked.getDistribution().setStartTime(
        new DateTime(System.currentTimeMillis() - 8));
    unpacked.getDistribution().setEndTime(new DateTime(System.currentTimeMillis() + 2));
    unpacked.getDistribution().setTotalBytes(100);
    unpacked.getDistribution().setDownloadedBytes(100);
    unpacked.setState(HostParcelState.DISTRIBUTED);

    // 4. Error after start.
    error.getDistribution().setStartTime(
        new DateTime(System.currentTimeMillis() - 7));
    error.getDistribution().setEndTime(new DateTime(System.currentTimeMillis() + 3));
    error.getDistribution().setTotalBytes(100);
    error.getDistribution().setDownloadedBytes(80);
    // The failing host stops at 80 of 100 bytes, has an end time and carries one ParcelError, but
    // no state is set for it.
    error.getErrors().add(new ParcelError("123", "boo", h4));

    // 5. Activating.
    activating.getDistribution().setStartTime(
        new DateTime(System.currentTimeMillis() - 6));
    activating.getDistribution().setEndTime(new DateTime(System.currentTimeMillis() + 3));
    activating.getDistribution().setTotalBytes(100);
    activating.getDistribution().setDownloadedBytes(100);
    activating.setState(HostParcelState.ACTIVATING);

    // 6. Activated.
    active.getDistribution().setStartTime(
        new DateTime(System.currentTimeMillis() - 6));
    active.getDistribution().setEndTime(new DateTime(System.currentTimeMillis() + 3));
    active.getDistribution().setTotalBytes(100);
    active.getDistribution().setDownloadedBytes(100);
    active.setState(HostParcelState.ACTIVE);
  }

  @Test
  public void testDistributingUnpacking() throws Exception {
    pd.addHostDetails(distributing);
    pd.addHostDetails(unpacking);

    assertEquals(pv.product, pd.getParcelProduct());
    assertEquals(pv.version, pd.getParcelVersion());
    assertEquals(2, pd.getHostCount());
    assertEquals(0, pd.getActivatedHostCount());
    // Only unpacking counts as distributed, because distributing has downloaded 7 of 100 bytes and
    // has no end time.
    assertEquals(1, pd.getDistributedHostCount());
    assertEquals(0, pd.getUnpackedHostCount());
    assertEquals(distributing.getDistribution().getStartTime(),
        pd.getDistribution().getStartTime());
    // One host without an end time is enough to keep the aggregate end time null.
    assertEquals(null, pd.getDistribution().getEndTime());
    assertEquals(ImmutableList.of(), pd.getErrorMessages());
    assertEquals(200, pd.getDistribution().getTotalBytes());
    // Bytes are summed across hosts: 100 + 100 = 200 total and 7 + 100 = 107 downloaded.
    assertEquals(107, pd.getDistribution().getDownloadedBytes());
  }

  @Test
  public void testDistributingUnpackingUnpackedError() throws Exception {
    pd.addHostDetails(distributing);
    pd.addHostDetails(unpacking);
    pd.addHostDetails(unpacked);
    pd.addHostDetails(error);

    assertEquals(pv.product, pd.getParcelProduct());
    assertEquals(pv.version, pd.getParcelVersion());
    assertEquals(4, pd.getHostCount());
    assertEquals(0, pd.getActivatedHostCount());
    // unpacking and unpacked count as distributed, and the error host at 80 of 100 bytes does not;
    // only unpacked, whose state is DISTRIBUTED, counts as unpacked, and the UNPACKING host does
    // not.
    assertEquals(2, pd.getDistributedHostCount());
    assertEquals(1, pd.getUnpackedHostCount());
    assertEquals(
        distributing.getDistribution().getStartTime(),
        pd.getDistribution().getStartTime());
    assertEquals(null, pd.getDistribution().getEndTime());
    assertEquals(error.getErrors(), pd.getErrorMessages());
    assertEquals(400, pd.getDistribution().getTotalBytes());
    // 4 × 100 = 400 total; 7 + 100 + 100 + 80 = 287 downloaded.
    assertEquals(287, pd.getDistribution().getDownloadedBytes());
  }

  @Test
  public void testUnpackingUnpackedError() throws Exception {
    pd.addHostDetails(unpacking);
    pd.addHostDetails(unpacked);
    pd.addHostDetails(error);

    assertEquals(pv.product, pd.getParcelProduct());
    assertEquals(pv.version, pd.getParcelVersion());
    assertEquals(3, pd.getHostCount());
    assertEquals(0, pd.getActivatedHostCount());
    assertEquals(2, pd.getDistributedHostCount());
    assertEquals(1, pd.getUnpackedHostCount());
    // Without distributing, the earliest start is unpacking's (offset -9) and the latest end is
    // error's (+3), and the end is set because every host now has one.
    assertEquals(unpacking.getDistribution().getStartTime(),
        pd.getDistribution().getStartTime());
    assertEquals(error.getDistribution().getEndTime(), pd.getDistribution().getEndTime());
    assertEquals(error.getErrors(), pd.getErrorMessages());
    assertEquals(300, pd.getDistribution().getTotalBytes());
    // 100 + 100 + 80 = 280 downloaded out of 300.
    assertEquals(280, pd.getDistribution().getDownloadedBytes());
  }

  @Test
  public void testActivatingActivated() throws Exception {
    pd.addHostDetails(activating);
    pd.addHostDetails(active);

    assertEquals(pv.product, pd.getParcelProduct());
    assertEquals(pv.version, pd.getParcelVersion());
    assertEquals(2, pd.getHostCount());
    // Only the ACTIVE host counts as activated, while both ACTIVATING and ACTIVE count as
    // distributed and unpacked.
    assertEquals(1, pd.getActivatedHostCount());
    assertEquals(2, pd.getDistributedHostCount());
    assertEquals(2, pd.getUnpackedHostCount());
    // These two asserts rely on the clock order in before(): activating's start is earlier or
    // equal, and active's end is later or equal.
    assertEquals(activating.getDistribution().getStartTime(),
        pd.getDistribution().getStartTime());
    assertEquals(active.getDistribution().getEndTime(), pd.getDistribution().getEndTime());
    assertEquals(ImmutableList.of(), pd.getErrorMessages());
    assertEquals(200, pd.getDistribution().getTotalBytes());
    assertEquals(200, pd.getDistribution().getDownloadedBytes());
  }

  @Test
  public void testTrim() throws Exception {
    pd.addHostDetails(distributing);
    pd.addHostDetails(unpacking); // distributed
    pd.addHostDetails(unpacked);
    pd.addHostDetails(error);

    assertEquals(4, pd.getHostDetails().size());
    // Four host details are present before trim, and the detail it returns holds none.
    assertEquals(0, pd.trim().getHostDetails().size());
  }

  @Test
  public void testSerialize() {
    pd.addHostDetails(distributing);
    pd.addHostDetails(unpacking);
    pd.addHostDetails(unpacked);
    pd.addHostDetails(error);

    // Passes as long as JSON serialization of a detail holding errors and mixed stages does not
    // throw; the output is not checked.
    JsonUtil2.valueAsString(pd);
  }
}
