/*
 * Drives ParcelInstallerImpl through its start/stop lifecycle and its per-parcel job steps, using
 * a mocked ParcelManager and entity manager. Each test queues a job for foo 1.0 on one cluster,
 * stubs the parcel inventory to the stage the job should see, and calls run to take one step.
 * After each step it verifies which ParcelManager action was called, or that the job is gone. Each
 * stage stub replaces the one before, so the order of mockParcelStage and run calls defines the
 * scenario.
 */
package com.wellerix.parcel.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.parcel.ClusterParcelStatus;
import com.wellerix.parcel.ParcelException;
import com.wellerix.parcel.ParcelManager;
import com.wellerix.parcel.ParcelStage;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.web.cmf.parcel.ParcelInventory;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.junit.Before;
import org.junit.Test;

public class ParcelInstallerImplTest {

  private DbCluster c = new DbCluster("testCluster", 4);
  private ProductVersion pv = new ProductVersion("foo", "1.0");
  private ParcelManager pm = mock(ParcelManager.class);
  private ParcelUpdateService pus = mock(ParcelUpdateService.class);
  private final CmfEntityManager em = mock(CmfEntityManager.class);

  private ParcelInstallerImpl installer;

  @Before
  public void setUp() {
    // The id must be set before findCluster is stubbed, because that stub is keyed on getId().
    c.setId(123L);
    when(em.findAllClusters()).thenReturn(ImmutableList.of(c));
    when(em.findCluster(c.getId())).thenReturn(c);
    // The real installer is wrapped in a Mockito spy, so its own methods still run.
    installer = spy(new ParcelInstallerImpl(pus, pm));
  }

  @Test
  public void testLifecycle() {
    // fail throws AssertionError, which is an Error and not an Exception, so these catch blocks
    // absorb only exceptions thrown by the installer.
    try {
      installer.stop();
      fail("Should not be stoppable before started.");
    } catch (Exception ex) {
    }

    installer.start();
    try {
      installer.start();
      fail("Should not be startable if already started.");
    } catch (Exception ex) {

    }

    installer.stop();
  }

  @Test
  public void testFromUnavailable() throws ParcelException {
    // Each run should perform the one action that matches the current stage: download, then
    // distribute, then activate. Once the parcel reports ACTIVATED, the job is removed.
    mockParcelStage(ParcelStage.AVAILABLE_REMOTELY);
    installer.addJob(pv, c, true);
    assertNotNull(installer.getJob(pv));
    assertEquals(ParcelStage.AVAILABLE_REMOTELY, getStage(pv));

    installer.run(em);
    verify(pm).downloadParcel(any(CmfEntityManager.class),
        eq(pv.product), eq(pv.version));

    mockParcelStage(ParcelStage.DOWNLOADED);
    installer.run(em);
    verify(pm).distribute(any(CmfEntityManager.class),
        eq(c), eq(pv.product), eq(pv.version));

    mockParcelStage(ParcelStage.DISTRIBUTED);
    installer.run(em);
    verify(pm).activateParcel(any(CmfEntityManager.class),
        eq(c), eq(pv.product), eq(pv.version), eq(false));

    mockParcelStage(ParcelStage.ACTIVATED);
    installer.run(em);
    assertNull(installer.getJob(pv));
  }

  @Test
  public void testFromDownloadedNoActivate() throws ParcelException {
    mockParcelStage(ParcelStage.DOWNLOADED);
    // With false as the last argument to addJob, the job is expected to finish at DISTRIBUTED with
    // no activate step.
    installer.addJob(pv, c, false);
    assertNotNull(installer.getJob(pv));
    assertEquals(ParcelStage.DOWNLOADED, getStage(pv));

    installer.run(em);
    verify(pm).distribute(any(CmfEntityManager.class),
        eq(c), eq(pv.product), eq(pv.version));

    mockParcelStage(ParcelStage.DISTRIBUTED);
    installer.run(em);
    assertNull(installer.getJob(pv));
  }

  @Test
  public void testDownloadError() throws ParcelException {
    mockParcelStage(ParcelStage.AVAILABLE_REMOTELY);
    // downloadParcel throws on its first call; times(1), checked after both runs, shows that the
    // second run did not call it again.
    doThrow(new RuntimeException()).when(pm).downloadParcel(any(CmfEntityManager.class),
        eq(pv.product), eq(pv.version));
    installer.addJob(pv, c, true);

    installer.run(em);
    verify(pm).downloadParcel(any(CmfEntityManager.class),
        eq(pv.product), eq(pv.version));
    installer.run(em);
    verify(pm, times(1)).downloadParcel(any(CmfEntityManager.class),
        eq(pv.product), eq(pv.version));
  }

  @Test
  public void testDistributeError() throws ParcelException {
    mockParcelStage(ParcelStage.DOWNLOADED);
    // Same as the download case, except the failure is a checked ParcelException thrown by
    // distribute.
    doThrow(new ParcelException("boo")).when(pm).distribute(any(CmfEntityManager.class),
        eq(c), eq(pv.product), eq(pv.version));
    installer.addJob(pv, c, true);

    installer.run(em);
    verify(pm).distribute(any(CmfEntityManager.class),
        eq(c), eq(pv.product), eq(pv.version));
    installer.run(em);
    verify(pm, times(1)).distribute(any(CmfEntityManager.class),
        eq(c), eq(pv.product), eq(pv.version));
  }

  @Test
  public void testClusterNotFound() throws ParcelException {
    // Both cluster lookups come back empty, so the job's cluster cannot be found; run is then
    // expected to drop the job.
    when(em.findAllClusters()).thenReturn(ImmutableList.<DbCluster>of());
    when(em.findCluster(c.getId())).thenReturn(null);
    installer.addJob(pv, c, true);

    installer.run(em);
    assertNull(installer.getJob(pv));
  }

  /**
   * Re-stubs getParcelInventory for any entity manager; the latest stub wins, which is how tests
   * move the stage forward between runs.
   */
  private void mockParcelStage(ParcelStage stage) {
    try {
      ParcelInventory inv = makeInventory(c, pv, stage);
      when(pm.getParcelInventory(any(CmfEntityManager.class))).thenReturn(inv);
    } catch (ParcelException ex) {
      // This should never happen b/c this is just mocked
      throw new RuntimeException(ex);
    }
  }

  /**
   * Builds a mock chain of inventory, cluster status and info, in which the status lists only pv
   * and its info reports the given stage.
   */
  private ParcelInventory makeInventory(DbCluster c, ProductVersion pv, ParcelStage stage) {
    ParcelInventory inv = mock(ParcelInventory.class);
    ClusterParcelStatus status = mock(ClusterParcelStatus.class);
    when(status.getParcels()).thenReturn(ImmutableSet.of(pv));
    ClusterParcelStatus.Info info = mock(ClusterParcelStatus.Info.class);
    when(info.getStage()).thenReturn(stage);
    when(status.getInfo(pv)).thenReturn(info);

    when(inv.getParcelStatus(c)).thenReturn(status);
    return inv;
  }

  /**
   * Reads the stage back through the same mocked chain, which is what the installer sees.
   */
  private ParcelStage getStage(ProductVersion pv) {
    ParcelInventory inv;
    try {
      inv = pm.getParcelInventory(em);
    } catch (ParcelException ex) {
      // This should never happen b/c this is just mocked
      throw new RuntimeException(ex);
    }
    return inv.getParcelStatus(c).getInfo(pv).getStage();
  }

}
