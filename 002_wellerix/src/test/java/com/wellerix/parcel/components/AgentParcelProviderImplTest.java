package com.wellerix.parcel.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.PersistTestUtils;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.parcel.ParcelTestUtils;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class AgentParcelProviderImplTest extends BaseTest {

  private DbRelease cdh4 = new DbRelease("CDH", "4.0.0");
  private DbRelease cdh41 = new DbRelease("CDH", "4.1.0");
  private DbRelease cdh42 = new DbRelease("CDH", "4.2.0");
  private DbRelease impala1 = new DbRelease("Impala", "1.0.0");
  private DbRelease foo = new DbRelease("FOO", "1.0.0");
  private AgentParcelProviderImpl app;

  @Mock
  private CmfEntityManager em;
  @Mock
  private DbHost host;

  @Before
  public void before() {
    // The shared provider is wrapped in a spy so individual tests can stub or verify its methods
    // while other calls still reach the real code.
    app = Mockito.spy(BaseTest.app);
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        em.persistRelease(cdh4);
        em.persistRelease(cdh41);
        em.persistRelease(cdh42);
        em.persistRelease(impala1);
        em.persistRelease(foo);
      }
    });
  }

  @After
  public void delete() {
    // Removes the releases persisted in before() so each test starts from the same data.
    cleanDatabase();
  }

  @Test
  public void testGetParcelDownloadUrls() {
    // Test to make sure we can get URLs back, and doing so doesn't
    // fail if we are unable to get the current base URL
    final long generation = app.getGeneration();
    RunnableWithCmfEM t = new RunnableWithCmfEM() {
      @Override
      public void run(final CmfEntityManager em) {
        final DbHost h0 = PersistTestUtils.makeHost(em, "host0", "redhat", "5.0");

        DbCluster c = new DbCluster("c", 4L);
        em.persistCluster(c);

        DbService svc = new DbService(c, "hdfs0", "HDFS");
        DbTestUtils.createRole("datanode0", h0, HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        em.persistService(svc);

        // Make available an impala parcel
        DbParcel parcel =
            ParcelTestUtils.createParcel(impala1, CDHResources.Distro.RHEL5, ParcelStatus.AVAILABLE);
        em.persistParcel(parcel);

        // Manage the impala release on the cluster
        c.addManagedRelease(impala1);
        em.persistCluster(c);

        final String baseURL;
        try {
          baseURL = app.getBaseUrl(em);
          // Stubbing must come after the real base URL is captured: once stubbed, the spy throws
          // IOException, and the URLs must then fall back to a placeholder host rather than fail.
          doThrow(IOException.class).when(app).getBaseUrl(em);

          List<String> serverManaged = app.getParcelDownloadUrls(em, h0, generation);

          assertEquals(1, serverManaged.size());

          String url = serverManaged.get(0);
          assertTrue(url.contains("http://CM_SERVER_FAILED_TO_GENERATE_URL"));
          assertTrue(url.endsWith(parcel.getFilename()));

          // Restores the real base URL so the next call shows normal URLs once the base URL lookup
          // works again.
          doReturn(baseURL).when(app).getBaseUrl(em);
        } catch (IOException ioe) {
          throw new RuntimeException(ioe);
        }

        List<String> serverManaged = app.getParcelDownloadUrls(em, h0, generation);

        assertEquals(1, serverManaged.size());

        String url = serverManaged.get(0);
        assertTrue(url.startsWith("http"));
        assertTrue(url.contains("download/"));
        assertTrue(url.endsWith(parcel.getFilename()));
      }

    };

    // The rollback leaves the host, cluster and parcel created here out of the database after the
    // test.
    runInRollbackTransaction(t);
  }

  /**
   * Tests cache invalidation when the generation stored for the AgentParcelProviderImpl changes
   * and when the caches are cleared explicitly.
   */
  @Test
  public void testGetParcelDownloadUrlsWithCaching() throws IOException {
    // A fresh provider instance is used rather than the shared one, so this test starts with empty
    // caches and does not share cache state with other tests.
    app = spy(new AgentParcelProviderImpl());
    long generation = app.getGeneration();

    // Mock a cluster for the host so that the host belongs to a cluster.
    DbCluster cluster = Mockito.mock(DbCluster.class);
    // This local mock hides the field of the same name; only the cluster lookup is stubbed so the
    // host counts as belonging to a cluster.
    DbHost host = Mockito.mock(DbHost.class);
    doReturn(cluster).when(host).getCluster();

    // Get fresh values for this generation number.
    resetMockProvider(host);
    app.getParcelDownloadUrls(em, host, generation);
    verify(app).getAvailableParcelsForHost(em, host);

    // Should be cached; not computed in this call.
    resetMockProvider(host);
    app.getParcelDownloadUrls(em, host, generation);
    verify(app, never()).getAvailableParcelsForHost(em, host);

    // Clear everything; should recompute.
    resetMockProvider(host);
    // An explicit clear must force a recompute even though the generation is unchanged.
    app.clearAllCaches();
    app.getParcelDownloadUrls(em, host, generation);
    verify(app).getAvailableParcelsForHost(em, host);

    // Computed again in this call.
    resetMockProvider(host);
    // The clear moved the generation on, so the previous call with the old generation did not
    // refill the cache, and this one recomputes too.
    app.getParcelDownloadUrls(em, host, generation);
    verify(app).getAvailableParcelsForHost(em, host);

    // Update the generation number (same as invalidate).
    resetMockProvider(host);
    // Calling getGeneration again yields the generation key used below; the next lookup with it is
    // expected to miss the cache and recompute, as the following verify checks.
    generation = app.getGeneration();

    // Should recompute; not in cache.
    app.getParcelDownloadUrls(em, host, generation);
    verify(app).getAvailableParcelsForHost(em, host);

    // Should be cached; not computed in this call.
    resetMockProvider(host);
    app.getParcelDownloadUrls(em, host, generation);
    verify(app, never()).getAvailableParcelsForHost(em, host);
  }

  /**
   * Resets the spied AgentParcelProviderImpl and stubs the available parcels for the host
   * and the base URL.
   */
  private void resetMockProvider(DbHost host) throws IOException {
    // Resetting the spy clears both earlier stubs and recorded calls, so each verify below counts
    // only calls made after this point; that is why the stubs are set again right away.
    reset(app);
    // An empty parcel set keeps the computed URL list empty, so these checks only observe whether
    // the provider recomputes, not what it returns.
    doReturn(ImmutableSet.<DbParcel>of()).when(app).getAvailableParcelsForHost(em, host);
    doReturn("baseUrl").when(app).getBaseUrl(em);
  }


  @Test
  public void testTransactionRace() {
    // Test to return valid URLs even if the managed release set changes while the URLs
    // are being generated. Without using transactional consistency, it is possible that
    // package A was checked, then invalidate() is called by another process, then package
    // B is checked falsely indicating it is not available.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        final DbHost h0 = PersistTestUtils.makeHost(em, "host0", "redhat", "5.0");

        DbCluster c = new DbCluster("c", 4L);
        em.persistCluster(c);

        DbService svc = new DbService(c, "hdfs0", "HDFS");
        DbTestUtils.createRole("datanode0", h0, HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        em.persistService(svc);

        // Make available an impala parcel
        DbParcel parcel =
            ParcelTestUtils.createParcel(impala1, CDHResources.Distro.RHEL5, ParcelStatus.AVAILABLE);
        em.persistParcel(parcel);

        // Manage the impala release on the cluster
        c.addManagedRelease(impala1);
        em.persistCluster(c);
      }
    });

    // This task will be run in another thread to remove all managed releases from
    // the existing cluster
    final RunnableWithCmfEM invalidate = new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster c = cmfEM.findClusterByName("c");
        c.getManagedReleases().clear();
      }
    };

    final long generation = app.getGeneration();

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        final DbHost h0 = em.findHostByHostName("host0");

        List<String> serverManaged = app.getParcelDownloadUrls(em, h0, generation);

        assertEquals(1, serverManaged.size());
        String url = serverManaged.get(0);
        assertTrue(url.startsWith("http"));
        assertTrue(url.contains("download/"));

        verify(app, never()).clearAllCaches();

        // Remove the managed releases in another transaction on another thread,
        // which is expected to clear the caches.
        final Thread invalidateThread = new Thread(new Runnable() {
          @Override
          public void run() {
            runInTransaction(invalidate);
          }
        });

        invalidateThread.start();

        try {
          // Waiting for the thread makes the removal and the cache clear happen before the second
          // lookup below, which makes the race deterministic.
          invalidateThread.join();
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
        // Removing the managed releases in a committed transaction is expected to clear the
        // provider's caches as a side effect.
        assertTrue(app.getGeneration() > generation);

        // The same generation is passed again, so this lookup still sees the single URL even
        // though the caches were cleared and the cluster now has no managed releases.
        serverManaged = app.getParcelDownloadUrls(em, h0, generation);

        // Even though the cluster has no managed releases, the generation number
        // is still the same, and thus the cached data is never considered stale
        // and old information is still considered valid.
        assertEquals(1, serverManaged.size());
      }
    });

    // A new generation taken after the committed removal makes the next lookup reflect the empty
    // managed release set, so no URLs are expected.
    final long generation2 = app.getGeneration();

    // Test with a new generation number
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        final DbHost h0 = em.findHostByHostName("host0");

        List<String> serverManaged = app.getParcelDownloadUrls(em, h0, generation2);

        assertEquals(0, serverManaged.size());
      }
    });

  }
}
