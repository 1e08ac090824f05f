/*
 * Builds an ImpalaHostCache from a mocked entity manager and a mocked profile tree, then checks
 * name lookups and the frontend host. The tree has two fragments, and each fragment lists three
 * instances named host0, host1 and host2. The manager returns mock hosts host1 to host3 for any
 * name list, and host1 for any host id.
 */
package com.wellerix.server.web.cmf.impala;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileFragmentNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileInstanceNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class ImpalaHostCacheTest {

  /**
   * The mock's host id and name are the same string, so one value serves both id-based and
   * name-based lookups.
   */
  private DbHost createMockHost(String name) {
    DbHost host = Mockito.mock(DbHost.class);
    Mockito.when(host.getHostId()).thenReturn(name);
    Mockito.when(host.getName()).thenReturn(name);
    return host;
  }

  /**
   * An index of 2 gives the hostname "host2"; only getHostname is stubbed on the instance node.
   */
  private ImpalaRuntimeProfileNode createInstanceNode(Integer index) {
    ImpalaRuntimeProfileInstanceNode instanceNode =
        Mockito.mock(ImpalaRuntimeProfileInstanceNode.class);
    Mockito.when(instanceNode.getHostname()).thenReturn(
        "host" + String.valueOf(index));
    return instanceNode;
  }

  /**
   * Each call builds a new fragment whose children are three instance nodes with indexes 0 to 2.
   */
  private ImpalaRuntimeProfileFragmentNode createMockFragmentNode() {
    ImpalaRuntimeProfileFragmentNode fragmentNode =
        Mockito.mock(ImpalaRuntimeProfileFragmentNode.class);
    ImmutableList<ImpalaRuntimeProfileNode> instanceNodes =
        ImmutableList.of(createInstanceNode(0), createInstanceNode(1),
            createInstanceNode(2));
    Mockito.when(fragmentNode.getChildren()).thenReturn(instanceNodes);
    return fragmentNode;
  }

  @Test
  public void testHostCache() {
    List<DbHost> hosts =
        ImmutableList.of(createMockHost("host1"), createMockHost("host2"),
            createMockHost("host3"));

    CmfEntityManager cmfEM = Mockito.mock(CmfEntityManager.class);
    // anyListOf makes the stub ignore which names are requested, so host0 from the profile still
    // yields all three mock hosts.
    Mockito.when(cmfEM.findHostsByHostNames(Mockito.anyListOf(String.class)))
        .thenReturn(hosts);
    // Every id resolves to the first host, so the frontend lookup returns host1 whatever id the
    // cache passes.
    Mockito.when(cmfEM.findHostByHostId(Mockito.any(String.class))).thenReturn(
        hosts.get(0));

    ImpalaRuntimeProfileTree profileTree =
        Mockito.mock(ImpalaRuntimeProfileTree.class);
    List<ImpalaRuntimeProfileFragmentNode> fragmentNodes =
        ImmutableList.of(createMockFragmentNode(), createMockFragmentNode());
    Mockito.when(profileTree.getFragments()).thenReturn(fragmentNodes);

    // The frontend host id passed here is "host1".
    ImpalaHostCache hostCache =
        ImpalaHostCache.create(cmfEM, hosts.get(0).getHostId(), profileTree);

    Assert.assertEquals(hosts.get(0), hostCache.get("host1"));
    // A name that none of the returned hosts carries yields null rather than an exception.
    Assert.assertEquals(null, hostCache.get("catpants"));
    Assert.assertEquals(hosts.get(0), hostCache.getFrontendHost());

  }
}
