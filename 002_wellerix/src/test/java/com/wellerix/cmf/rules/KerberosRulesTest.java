/*
 * Checks the CONFIGURATION rules that apply a service's Kerberos config changes when HDFS needs
 * credentials. The @Before method mocks HDFS and a service of type fooServiceType whose handler
 * offers one change, kerberos.auth.enabled set to true. Each test varies only whether the HDFS
 * handler reports that it requires credentials. The facts are the cluster, both services and a
 * ServiceConfiguration for foo.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class KerberosRulesTest extends RulesBaseTest {
  private static final Release RELEASE = CdhReleases.LATEST_CDH7_RELEASE;

  private ServiceHandlerRegistry shr;

  private DbCluster cluster = null;
  private DbService hdfs = null;
  /**
   * Kept as a field so testKerberos can stub requiresCredentials after setup.
   */
  private ServiceHandler hdfsSh = null;
  private DbService foo = null;

  private CmfEntityManager cmfEm = null;
  private List<Object> facts = null;

  @Before
  public void setupKmsMocks() {
    shr = Mockito.mock(ServiceHandlerRegistry.class);
    cluster = Mockito.mock(DbCluster.class);

    hdfs = mockService(cluster, "HDFS", RELEASE);
    hdfsSh = Mockito.mock(ServiceHandler.class);
    // The registry returns this handler only for the hdfs mock itself.
    Mockito.when(shr.get(hdfs)).thenReturn(hdfsSh);

    // Mock a fooService that is always kerberized
    foo = mockService(cluster, "fooServiceType", RELEASE);
    ServiceHandler fooSh = Mockito.mock(ServiceHandler.class);
    Mockito.when(shr.get(foo)).thenReturn(fooSh);

    ParamSpec fooPs = Mockito.mock(ParamSpec.class);
    // A one-entry map, so foo's only possible change is this parameter with value true.
    Mockito.when(fooSh.getConfigChangesForKerberos(foo)).thenReturn(ImmutableMap.<ParamSpec, String>of(fooPs, "true"));
    Mockito.when(fooPs.getTemplateName()).thenReturn("kerberos.auth.enabled");

    cmfEm = Mockito.mock(CmfEntityManager.class);
    CmfEntityManager.setCurrentCmfEntityManager(cmfEm);

    facts = Lists.newArrayList(new Object[] {cluster, hdfs, foo});
  }

  @After
  public void cleanupMocks() {
    // Clears the current entity manager so this test's mock does not carry over into later tests.
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  private Object[] getFacts(Object... extraFacts) {
    return ImmutableList.builder()
        .addAll(facts)
        .add(extraFacts)
        .build()
        .toArray();
  }

  /**
   * Tests a cluster where HDFS does not need kerberos.
   */
  @Test
  public void testKerberosVanilla() {
    // requiresCredentials is not stubbed here, so Mockito's default of false applies and no config
    // is expected.
    assertResultsStrict(
        ImmutableList.of(RulesEngine.AgendaGroup.CONFIGURATION),
        shr,
        ImmutableSet.<DbConfig> of(),
        getFacts(new ServiceConfiguration(foo)));
  }

  /**
   * Tests a kerberos-enabled cluster where HDFS needs kerberos.
   */
  @Test
  public void testKerberos() {
    // The stub matches only these exact arguments, including the entity manager registered as
    // current in setup.
    Mockito.when(hdfsSh.requiresCredentials(cmfEm, hdfs)).thenReturn(true);
    // The expected config is on foo, not on HDFS: HDFS needing credentials should cause foo's
    // Kerberos change to be applied.
    Set<DbConfig> expectedConfigs = ImmutableSet.<DbConfig>of(
        new DbConfig(foo, "kerberos.auth.enabled", "true"));
    assertResultsStrict(
        ImmutableList.of(RulesEngine.AgendaGroup.CONFIGURATION),
        shr,
        expectedConfigs,
        getFacts(new ServiceConfiguration(foo)));
  }
}
