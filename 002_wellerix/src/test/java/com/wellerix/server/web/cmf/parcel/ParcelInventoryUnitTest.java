/*
 * Builds a fixed inventory of five parcels of product foo, spread over two versions and three
 * distros, and two clusters whose hosts report either a Red Hat 6 or a SuSE 11 distro. It then
 * checks what ParcelInventory derives for each cluster. The before method wires releases, host
 * scopes, distros and cluster membership, and stubs host health and upgrade availability; each
 * test builds its inventory from that shared state. Results are looked up by a ProductVersion
 * built from product and version only, so parcels that differ only by distro collapse to one
 * entry.
 */
package com.wellerix.server.web.cmf.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry;
import com.wellerix.cmf.version.Release;
import com.wellerix.parcel.ClusterParcelStatus;
import com.wellerix.parcel.NonCachedParcelActiveStatusProvider;
import com.wellerix.parcel.ParcelDownloader;
import com.wellerix.parcel.ParcelStage;
import com.wellerix.parcel.ParcelStatusProvider;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Test the facts about a ParcelInventory.
 * 
 * In particular this deals with parcel state and upgrades.
 */
public class ParcelInventoryUnitTest extends BaseTest {

  private DbCluster c1 = new DbCluster("c1", 1);
  private DbCluster c2 = new DbCluster("c2", 1);

  /**
   * All four hosts share the same IP and path; they are told apart by name and by the distro set
   * in before.
   */
  private DbHost h1 = new DbHost("h1", "h1", "1.1.1.1", "/def");
  private DbHost h2 = new DbHost("h2", "h2", "1.1.1.1", "/def");
  private DbHost h3 = new DbHost("h3", "h3", "1.1.1.1", "/def");
  private DbHost h4 = new DbHost("h4", "h4", "1.1.1.1", "/def");

  private DbConfigContainer cc = new DbConfigContainer(
      Enums.ConfigContainerType.ALL_HOSTS);

  /**
   * p1 to p3 are version 1.0 builds for SLES11, RHEL6 and Ubuntu Maverick; only the Maverick build
   * is available remotely rather than locally.
   */
  private DbParcel p1 = new DbParcel("foo", "1.0",
      CDHResources.Distro.SLES11.getSuffix(), "foo-1.0-sles11.parcel", "hash",
      false, ParcelStatus.AVAILABLE);
  private DbParcel p2 = new DbParcel("foo", "1.0",
      CDHResources.Distro.RHEL6.getSuffix(), "foo-1.0-el6.parcel", "hash",
      false, ParcelStatus.AVAILABLE);
  private DbParcel p3 = new DbParcel("foo", "1.0",
      CDHResources.Distro.UBUNTU_MAVERICK.getSuffix(),
      "foo-1.0-maverick.parcel", "hash", false,
      ParcelStatus.AVAILABLE_REMOTELY);

  /**
   * p4 and p5 are version 1.1 builds. The RHEL6 build is available while the SLES11 build is
   * missing, which is what makes 1.1 unavailable on the mixed cluster c2.
   */
  private DbParcel p4 = new DbParcel("foo", "1.1",
      CDHResources.Distro.RHEL6.getSuffix(), "foo-1.1-el6.parcel", "hash",
      true, ParcelStatus.AVAILABLE);
  private DbParcel p5 = new DbParcel("foo", "1.1",
      CDHResources.Distro.SLES11.getSuffix(), "foo-1.1-sles11.parcel", "hash",
      false, ParcelStatus.MISSING);

  private List<DbParcel> parcels = ImmutableList.of(p1, p2, p3, p4, p5);

  private Set<DbCluster> clusters = Sets.newHashSet();
  /**
   * Left empty, so the inventory sees no download information for any parcel.
   */
  private Map<String, ParcelDownloader.ParcelDownloadInfo> downloadInfos = Maps.newHashMap();

  private HostHandler hostHandler = mock(HostHandler.class);
  private UpgradeHandlerRegistry uhr = mock(UpgradeHandlerRegistry.class);
  private CmfEntityManager em = mock(CmfEntityManager.class);
  private ParcelStatusProvider parcelActiveStatusProvider =
      new NonCachedParcelActiveStatusProvider();

  @Before
  public void before() {
    DbRelease r1 = new DbRelease("foo", "1.0");
    DbRelease r2 = new DbRelease("foo", "2.1");

    // The version 1.0 parcels share release r1, and the 1.1 parcels share r2.
    p1.setRelease(r1);
    p2.setRelease(r1);
    p3.setRelease(r1);
    p4.setRelease(r2);
    p5.setRelease(r2);

    cc.addScope(h1);
    cc.addScope(h2);
    cc.addScope(h3);
    cc.addScope(h4);

    // Set the distro.
    DbTestUtils.setDistroInHeartbeat(h1, "redhat", "6.0");
    DbTestUtils.setDistroInHeartbeat(h2, "redhat", "6.0");
    DbTestUtils.setDistroInHeartbeat(h3, "SuSE", "11.0");
    DbTestUtils.setDistroInHeartbeat(h4, "redhat", "6.0");

    // c1 holds only Red Hat 6 hosts, while c2 mixes the SuSE 11 host h3 with the Red Hat 6 host
    // h4.
    c1.addHost(h1);
    c1.addHost(h2);

    c2.addHost(h3);
    c2.addHost(h4);

    clusters.add(c1);
    clusters.add(c2);

    // Health is good.
    when(hostHandler.health(any(DbHost.class)))
        .thenReturn(com.wellerix.cmf.service.Enums.ScmHealth.GOOD);

    // No upgrade available.
    UpgradeHandlerRegistry.UpgradeAvailability ua =
        mock(UpgradeHandlerRegistry.UpgradeAvailability.class);
    // Every release pair is reported as NO_CHANGE, so no parcel should be flagged as needing an
    // upgrade.
    when(ua.getType()).thenReturn(UpgradeHandlerRegistry.UpgradeType.NO_CHANGE);
    doReturn(ua).when(uhr).checkAvailability(any(Release.class),
        any(Release.class));
  }

  @Test
  public void testClusterState() {
    // c1 has EL6
    ParcelInventory pi =
        new ParcelInventory(em, parcels, clusters, downloadInfos, hostHandler,
            uhr, parcelActiveStatusProvider);
    ClusterParcelStatus cps = pi.getParcelStatus(c1);
    // There are two entries because foo 1.0 and foo 1.1 are distinct product versions and the
    // distro variants of one version count once. getPV(p1) matches even though p1 is a SLES11
    // build, since the key ignores distro.
    assertEquals(2, cps.getParcels().size());
    assertTrue(cps.getParcels().contains(getPV(p1)));
    assertEquals(ParcelStage.DOWNLOADED, cps.getInfo(getPV(p1)).getStage());
    assertEquals(ParcelStage.DOWNLOADED, cps.getInfo(getPV(p4)).getStage());

    // c2 has SLES11 and EL6
    cps = pi.getParcelStatus(c2);
    assertEquals(2, cps.getParcels().size());
    assertTrue(cps.getParcels().contains(getPV(p2)));
    assertEquals(ParcelStage.DOWNLOADED, cps.getInfo(getPV(p2)).getStage());
    // p5, the SLES11 build of 1.1, is MISSING, so the SuSE host h3 has no 1.1 build. The version
    // is therefore UNAVAILABLE for c2 even though its RHEL6 build p4 is available.
    assertEquals(ParcelStage.UNAVAILABLE, cps.getInfo(getPV(p4)).getStage());

    // No upgrades needed
    assertFalse(cps.getInfo(getPV(p1)).clusterNeedsUpgrading());
    // p1, p2 and p3 map to the same foo 1.0 key, and p4 and p5 to foo 1.1, so these five checks
    // cover only the two entries of c2.
    assertFalse(cps.getInfo(getPV(p2)).clusterNeedsUpgrading());
    assertFalse(cps.getInfo(getPV(p3)).clusterNeedsUpgrading());
    assertFalse(cps.getInfo(getPV(p4)).clusterNeedsUpgrading());
    assertFalse(cps.getInfo(getPV(p5)).clusterNeedsUpgrading());
  }

  @Test
  public void testGetProductVersionAndStates() {
    ParcelInventory pi =
        spy(new ParcelInventory(em, parcels, clusters, downloadInfos,
            hostHandler, uhr, parcelActiveStatusProvider));

    List<ClusterProductVersionAndState.ProductVersionAndState> pvList =
        pi.getProductVersionAndStates(c1);

    // These are the same two product versions that testClusterState sees for c1.
    assertEquals(2, pvList.size());

    assertFalse(findFirstPVS(pvList, p1).isUpgradeNeeded());
    assertFalse(findFirstPVS(pvList, p4).isUpgradeNeeded());
  }

  /**
   * Drops the distro, so every parcel of one product and version yields an equal key.
   */
  private ProductVersion getPV(DbParcel p) {
    return new ProductVersion(p.getProduct(), p.getVersion());
  }

  private ClusterProductVersionAndState.ProductVersionAndState findFirstPVS(
      List<ClusterProductVersionAndState.ProductVersionAndState> l, DbParcel p) {
    // Linear scan matching on product and version. It returns null when nothing matches, which
    // would make the caller's isUpgradeNeeded call throw a NullPointerException.
    for (ClusterProductVersionAndState.ProductVersionAndState pvs : l) {
      if (pvs.getProduct().equals(p.getProduct())
          && pvs.getVersion().equals(p.getVersion())) {
        return pvs;
      }
    }
    return null;
  }
}
