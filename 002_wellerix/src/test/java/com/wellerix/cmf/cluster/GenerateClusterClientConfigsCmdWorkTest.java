/*
 * Checks how GenerateClusterClientConfigsCmdWork.doWork handles a missing cluster, a cluster with
 * no target hosts and a cluster with two target hosts. The @Before method builds a real cluster
 * and client config, then chains mocks so the command context leads to the entity manager, the
 * heartbeat requester and the client config handler that returns the spied config. Each test
 * builds the work from a cluster id and a host id list and runs doWork once against that context.
 * It then checks the output type, the wait flag and the calls made on the cluster, config, entity
 * manager and heartbeat requester.
 */
package com.wellerix.cmf.cluster;

import static com.google.common.collect.Lists.newArrayList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ClusterClientConfigHandler;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.HeartbeatRequester;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class GenerateClusterClientConfigsCmdWorkTest extends MockBaseTest {

  /**
   * Only findCluster for the id of the cluster built in setup is stubbed, so this id makes the
   * mocked entity manager return null.
   */
  final private static Long MISSING_CLUSTER_ID = 999L;

  private DbCluster cluster;
  private DbClientConfig realCc;
  @Mock
  private DbClientConfig cc;
  @Mock
  private CmdWorkCtx ctx;
  @Mock
  private CmfEntityManager em;
  @Mock
  private ServiceDataProvider sdp;
  @Mock
  private HeartbeatRequester hbr;
  @Mock
  private ServiceHandlerRegistry shr;
  @Mock
  private ClusterHandler ch;
  @Mock
  private ClusterClientConfigHandler ccch;
  @Mock
  private List<WorkOutput> workOutputs;

  @Before
  public void setupCluster() throws ConfigGenException{
    cluster = createCluster(1L, "cluster1", CdhReleases.CDH5_1_0);

    realCc =  new DbClientConfig("mockFileName", "mockMimeType",
      "configArchive".getBytes());
    realCc.setId(42L);

    // Replaces the injected mock with a spy on the real config, so setters and getters behave for
    // real while calls such as addHost can still be verified.
    cc = spy(realCc);

    // Wire the context, entity manager and handler mocks together
    when(ctx.getServiceDataProvider()).thenReturn(sdp);
    // Also installed as the static current entity manager, so code that reads it instead of
    // ctx.getCmfEM() sees the same mock.
    CmfEntityManager.setCurrentCmfEntityManager(em);
    when(ctx.getCmfEM()).thenReturn(em);
    when(sdp.getHeartbeatRequester()).thenReturn(hbr);
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    when(shr.get(cluster)).thenReturn(ch);
    when(ch.getClientConfigHandler()).thenReturn(ccch);
    // Every doWork run receives the spied config cc as the newly created config, and the tests
    // verify against that object.
    when(ccch.createClientConfig(cluster)).thenReturn(cc);
    when(em.findCluster(cluster.getId())).thenReturn(cluster);
  }

  @Test
  public void testI18nKeys() {
    // Runs the helper on every I18nKeys constant, not just those the doWork tests reach.
    for (GenerateClusterClientConfigsCmdWork.I18nKeys k : GenerateClusterClientConfigsCmdWork.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

  // ============= doWork tests =================
  @Test
  public void testClusterNotFound() {
    GenerateClusterClientConfigsCmdWork cmdHandler;
    cmdHandler = new GenerateClusterClientConfigsCmdWork(MISSING_CLUSTER_ID,
      newArrayList());
    // Since findCluster is unstubbed for 999, doWork must return a finished FAILURE whose message
    // carries the missing id, here "999", as its first argument.
    WorkOutput output = cmdHandler.doWork(ctx);
    assertFalse(output.inWait());
    assertEquals(WorkOutputType.FAILURE, output.getType());
    assertEquals(GenerateClusterClientConfigsCmdWork.I18nKeys.CLUSTER_NOT_FOUND.getKey(), output.getMessage().messageId);
    assertEquals(MISSING_CLUSTER_ID.toString(), output.getMessage().args[0]);
  }

  @Test
  public void testSuccess() {
    GenerateClusterClientConfigsCmdWork cmdHandler = new GenerateClusterClientConfigsCmdWork(cluster.getId(), newArrayList());
    // With an empty host list the work is expected to finish at once with SUCCESS, after adding cc
    // to the cluster and persisting the cluster.
    WorkOutput output = cmdHandler.doWork(ctx);
    assertFalse(output.inWait());
    assertEquals(WorkOutputType.SUCCESS, output.getType());

    verify(cluster).addClientConfig(cc);
    verify(em).persistCluster(cluster);
  }

  @Test
  public void testCreateClientConfigWithSomeHosts() {
    Set<DbClientConfig> ccs = Sets.newHashSet(cc);

    when(cluster.getClientConfigs()).thenReturn(ccs);

    DbHost h1 = mock(DbHost.class);
    when(h1.getId()).thenReturn(1L);

    DbHost h2 = mock(DbHost.class);
    when(h2.getId()).thenReturn(2L);

    // h1 is already on the config before the run, yet the checks below still expect addHost(h1)
    // exactly once, the same as for h2.
    cc.setHosts(Sets.newHashSet(h1));
    // these hosts are present in db when findHost is called
    when(em.findHost(h1.getId())).thenReturn(h1);
    when(em.findHost(h2.getId())).thenReturn(h2);

    GenerateClusterClientConfigsCmdWork cmdWork = new GenerateClusterClientConfigsCmdWork(cluster.getId(),
      Lists.newArrayList(h1.getId(), h2.getId()));

    // With host ids 1 and 2, doWork is expected to add each host to the config, call the heartbeat
    // requester once for each, and return an output that is still waiting.
    WorkOutput output = cmdWork.doWork(ctx);
    assertTrue(output.inWait());
    verify(cc, times(1)).addHost(h1);
    verify(cc, times(1)).addHost(h2);

    verify(hbr, times(1)).addHost(em, h1);
    verify(hbr, times(1)).addHost(em, h2);
  }
}
