/*
 * Checks that the parcel status provider computes each cluster's active status once and then
 * serves it from cache. The check lasts until possibleStalenessDetected is called, after which
 * each cluster is computed again. The provider is an anonymous subclass whose
 * calculateParcelActiveStatus counts calls and returns a preset status per cluster id. The test
 * compares that counter with an expected count after each lookup.
 */
package com.wellerix.parcel.components;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.components.ProcessStalenessInterceptor;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry;
import com.wellerix.parcel.ParcelActiveStatus;
import com.wellerix.parcel.ParcelDownloader;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Test for ParcelStatusProviderImpl
 */
@RunWith(MockitoJUnitRunner.class)
public class ParcelActiveStatusProviderImplTest {
  /**
   * Keys into statuses; the cluster mocks report these ids from getId.
   */
  private static final Long CLUSTER_1_ID = 1L;
  private static final Long CLUSTER_2_ID = 2L;

  @Mock
  private ServiceHandlerRegistry shr;
  @Mock
  private ProcessStalenessInterceptor processStalenessInterceptor;
  @Mock
  private DatabaseExecutor databaseExecutor;
  @Mock
  private ParcelDownloader parcelDownloader;
  @Mock
  private UpgradeHandlerRegistry upgradeHandlerRegistry;
  @Mock
  private ParcelActiveStatus cluster1ParcelActiveStatus;
  @Mock
  private ParcelActiveStatus cluster2ParcelActiveStatus;
  @Mock
  private DbCluster cluster1;
  @Mock
  private DbCluster cluster2;

  private ParcelStatusProviderImpl parcelActiveStatusProvider;
  /**
   * Maps each cluster id to the mock status that the overridden calculation returns.
   */
  private Map<Long, ParcelActiveStatus> statuses = Maps.newHashMap();
  /**
   * Bumped on every real calculation; an unchanged value after a lookup means it was served from
   * cache.
   */
  private int computations = 0;

  @Before
  public void setup() throws Exception {
    statuses.put(CLUSTER_1_ID, cluster1ParcelActiveStatus);
    statuses.put(CLUSTER_2_ID, cluster2ParcelActiveStatus);

    parcelActiveStatusProvider = new ParcelStatusProviderImpl(shr,
            processStalenessInterceptor, databaseExecutor, parcelDownloader,
            upgradeHandlerRegistry) {
      // Replaces the real calculation so that the test needs no database or service registry; an
      // id with no entry would return null.
      ParcelActiveStatus calculateParcelActiveStatus(Long key) throws Exception {
        computations++;
        return statuses.get(key);
      }
    };

    // Without these stubs getId returns null on both mocks, and the two clusters could not be told
    // apart by id.
    when(cluster1.getId()).thenReturn(CLUSTER_1_ID);
    when(cluster2.getId()).thenReturn(CLUSTER_2_ID);
  }

  @Test
  public void testParcelActiveStatusProvider() {
    int expectedComputations = 0;
    assertEquals(cluster1ParcelActiveStatus,
            parcelActiveStatusProvider.getParcelActiveStatus(cluster1));
    // The first lookup for cluster 1 runs the calculation, so the count goes from 0 to 1.
    assertEquals(++expectedComputations, computations);

    // Make sure that not performing additional computations.
    assertEquals(cluster1ParcelActiveStatus,
            parcelActiveStatusProvider.getParcelActiveStatus(cluster1));
    // The repeat lookup must leave the count at 1.
    assertEquals(expectedComputations, computations);

    assertEquals(cluster2ParcelActiveStatus,
            parcelActiveStatusProvider.getParcelActiveStatus(cluster2));
    // Cluster 2 is cached apart from cluster 1, so its first lookup still computes, making 2.
    assertEquals(++expectedComputations, computations);

    assertEquals(cluster2ParcelActiveStatus,
            parcelActiveStatusProvider.getParcelActiveStatus(cluster2));
    assertEquals(expectedComputations, computations);

    // Drops the cached statuses, so the next lookup of each cluster computes again.
    parcelActiveStatusProvider.possibleStalenessDetected();

    assertEquals(cluster1ParcelActiveStatus,
            parcelActiveStatusProvider.getParcelActiveStatus(cluster1));
    // The count goes 2 to 3 for cluster 1 and then 3 to 4 for cluster 2 below.
    assertEquals(++expectedComputations, computations);

    assertEquals(cluster2ParcelActiveStatus,
            parcelActiveStatusProvider.getParcelActiveStatus(cluster2));
    assertEquals(++expectedComputations, computations);
  }
}
