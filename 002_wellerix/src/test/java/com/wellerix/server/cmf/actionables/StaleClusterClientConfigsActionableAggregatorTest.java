/*
 * Checks that StaleClusterClientConfigsActionableAggregator asks the cluster handler about client
 * config staleness once per cluster and reports only the stale one. Both clusters resolve to the
 * same mocked handler, which answers FRESH for one and STALE for the other. The test expects a
 * single ERROR actionable naming the stale cluster.
 */
package com.wellerix.server.cmf.actionables;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class StaleClusterClientConfigsActionableAggregatorTest {
  
  @Mock CmfEntityManager cmfEM;
  @Mock ServiceHandlerRegistry shr;
  @Mock ClusterHandler ch;
  @Mock DbCluster freshCluster;
  @Mock DbCluster staleCluster;
  /**
   * The aggregator is created per test instance, and the runner gives each test method its own
   * instance.
   */
  StaleClusterClientConfigsActionableAggregator agg = new StaleClusterClientConfigsActionableAggregator();

  @Before
  public void setupClusters() {
    when(cmfEM.findAllClusters()).thenReturn(ImmutableList.of(freshCluster, staleCluster));
    // Any cluster maps to the same handler mock, so staleness depends only on the per-cluster
    // stubs below.
    when(shr.get(any(DbCluster.class))).thenReturn(ch);
    when(ch.getClientConfigStalenessStatus(shr, freshCluster)).thenReturn(ConfigStalenessStatus.FRESH);
    when(ch.getClientConfigStalenessStatus(shr, staleCluster)).thenReturn(ConfigStalenessStatus.STALE);
    when(freshCluster.getName()).thenReturn("freshCluster");
    when(freshCluster.getDisplayName()).thenReturn("freshCluster");
    when(staleCluster.getName()).thenReturn("staleCluster");
    when(staleCluster.getDisplayName()).thenReturn("staleCluster");
  }
  
  @Test
  public void testActionable() {
    List<Actionable> actionables = agg.getActionables(cmfEM, shr);
    // verify without a count means exactly one call, so each cluster must be checked once.
    verify(ch).getClientConfigStalenessStatus(shr, freshCluster);
    verify(ch).getClientConfigStalenessStatus(shr, staleCluster);
    Assert.assertEquals(1, actionables.size());
    Actionable actionable = actionables.get(0);

    Assert.assertEquals(MessageLevel.ERROR, actionable.getLevel());
    // staleCluster.getName() is stubbed to "staleCluster", so this checks the actionable's
    // metadata names that cluster.
    Assert.assertEquals(staleCluster.getName(), actionable.getMetadata().getClusterName());
  }
}
