/*
 * Unit tests of ConfigHelper's caching per entity manager, built entirely from Mockito mocks. Five
 * behaviours are each run by a private helper twice, once with enableCache called on a mock entity
 * manager and once without. They are client config building, compute client configs, parameter
 * owner lookup, dependency lookup and the restart-safety check. Each helper repeats the same
 * request, then counts calls on the collaborator that does the real work: one call when cached,
 * one per request when not. setup builds fresh mocks and a spied ConfigHelper before each test, so
 * counts never carry over between tests.
 */
package com.wellerix.cmf.service.components;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.parcel.ProductVersion;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.mockito.internal.util.reflection.FieldReader;

public class ConfigHelperTest {

  private ConfigHelper ch;
  private DbService s;
  private ServiceHandlerRegistry shr;
  private ParamResolver pr;
  private DbCluster cluster;

  @Before
  public void setup() {
    shr = Mockito.mock(ServiceHandlerRegistry.class);
    cluster = Mockito.mock(DbCluster.class);
    s = Mockito.mock(DbService.class);
    // Every call in these tests passes s, so s gets a mock cluster for any code that reads the
    // service's cluster.
    Mockito.when(s.getCluster()).thenReturn(cluster);
    pr = Mockito.mock(ParamResolver.class);
    // A spy rather than a plain instance, so the restart test can count how often ConfigHelper
    // calls its own checkSafeWithoutRestart.
    ch = Mockito.spy(new ConfigHelper(shr, pr));
  }

  @Test
  public void testGetClientConfigs() throws ConfigGenException {
    runGetClientConfigs(false);
  }

  @Test
  public void testGetClientConfigsCached() throws ConfigGenException {
    runGetClientConfigs(true);
  }

  /**
   * Resolves s to a mock service handler whose client config handler is the counted collaborator.
   * Two identical getClientConfigs calls must build files once with the cache and twice without
   * it.
   */
  private void runGetClientConfigs(boolean withCache) throws ConfigGenException {

    ServiceHandler sh = Mockito.mock(ServiceHandler.class);
    Mockito.when(shr.get(s)).thenReturn(sh);

    ClientConfigHandler cch = Mockito.mock(ClientConfigHandler.class);
    Mockito.when(sh.getClientConfigHandler()).thenReturn(cch);

    CmfEntityManager em = Mockito.mock(CmfEntityManager.class);

    if (withCache) {
      ch.enableCache(em);
    }

    ServiceDataProvider sdp = Mockito.mock(ServiceDataProvider.class);
    Mockito.when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    // The data provider is stubbed to return the same registry mock that the helper was built
    // with.
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, s, ImmutableMap.<String, Object>of());

    ch.getClientConfigs(em, ctx);
    ch.getClientConfigs(em, ctx);

    if (withCache) {
      Mockito.verify(cch).buildClientConfigFiles(ctx);
    } else {
      Mockito.verify(cch, Mockito.times(2)).buildClientConfigFiles(ctx);
    }

    // Fails if the client config handler saw any call besides the counted builds.
    Mockito.verifyNoMoreInteractions(cch);
  }

  @Test
  public void testGetComputeClientConfigs() throws ConfigGenException, NoSuchFieldException, IllegalAccessException {
    runGetComputeClientConfigs(false);
  }

  @Test
  public void testGetComputeClientConfigsCached() throws ConfigGenException, NoSuchFieldException, IllegalAccessException {
    runGetComputeClientConfigs(true);
  }

  /**
   * Five requests over two compute clusters. ctx uses yarn1 in cluster1, while ctx2 and ctx3 are
   * separate contexts that both use yarn2 in cluster2.
   */
  private void runGetComputeClientConfigs(boolean withCache) throws ConfigGenException, NoSuchFieldException, IllegalAccessException {
    ServiceHandler sh = Mockito.mock(ServiceHandler.class);
    Mockito.when(shr.get(s)).thenReturn(sh);

    ClientConfigHandler cch = Mockito.mock(ClientConfigHandler.class);
    Mockito.when(sh.getClientConfigHandler()).thenReturn(cch);

    DbCluster cluster1 = Mockito.mock(DbCluster.class);
    DbService yarn1 = Mockito.mock(DbService.class);
    Mockito.when(yarn1.getCluster()).thenReturn(cluster1);

    DbCluster cluster2 = Mockito.mock(DbCluster.class);
    DbService yarn2 = Mockito.mock(DbService.class);
    Mockito.when(yarn2.getCluster()).thenReturn(cluster2);

    CmfEntityManager em = Mockito.mock(CmfEntityManager.class);
    Map serviceCCs = null;
    // emCachedData is a private map from entity manager to its cache object. The test reads it by
    // reflection to reach that object's serviceCCs map.
    Field field = ConfigHelper.class.getDeclaredField("emCachedData");
    if (withCache) {
      ch.enableCache(em);
      FieldReader fieldReader = new FieldReader(ch, field);
      Map<CmfEntityManager, Object> emCachedData = (Map<CmfEntityManager, Object>)fieldReader.read();

      // The entry for em exists only after enableCache, so this read must come after it or o would
      // be null.
      Object o = emCachedData.get(em);

      Field serviceCCsField = o.getClass().getDeclaredField("serviceCCs");
      serviceCCsField.setAccessible(true);
      // The spy is written back into the field, so ConfigHelper's later puts and gets go through
      // it and can be counted.
      serviceCCs = (Map) Mockito.spy(serviceCCsField.get(o));
      serviceCCsField.set(o, serviceCCs);
    }

    ServiceDataProvider sdp = Mockito.mock(ServiceDataProvider.class);
    Mockito.when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    ConfigEvaluationContext ctx = ConfigEvaluationContext.ofCompute(sdp, s, null, null, ImmutableMap.of("a", yarn1), ImmutableSet.<DbService>of(), ImmutableMap.<String, Object>of());
    ConfigEvaluationContext ctx2 = ConfigEvaluationContext.ofCompute(sdp, s, null, null, ImmutableMap.of("a", yarn2), ImmutableSet.<DbService>of(), ImmutableMap.<String, Object>of());
    ConfigEvaluationContext ctx3 = ConfigEvaluationContext.ofCompute(sdp, s, null, null, ImmutableMap.of("a", yarn2), ImmutableSet.<DbService>of(), ImmutableMap.<String, Object>of());

    ArgumentCaptor<Map> mapArg = ArgumentCaptor.forClass(Map.class);
    ArgumentCaptor<DbCluster> clusterArg = ArgumentCaptor.forClass(DbCluster.class);

    ch.getClientConfigs(em, ctx);
    ch.getClientConfigs(em, ctx2);
    ch.getClientConfigs(em, ctx3);
    ch.getClientConfigs(em, ctx2);
    ch.getClientConfigs(em, ctx2);

    // With the cache, results are stored per cluster: ctx fills cluster1 and the first ctx2 fills
    // cluster2. ctx3 and the repeated ctx2 calls then reuse the cluster2 entry without building.
    // That gives two puts, one per cluster, and five gets, one per request.
    if (withCache) {
      Mockito.verify(cch).buildClientConfigFiles(ctx);
      Mockito.verify(cch).buildClientConfigFiles(ctx2);
      Mockito.verify(cch, Mockito.never()).buildClientConfigFiles(ctx3);
      Mockito.verify(serviceCCs, Mockito.times(2)).put(clusterArg.capture(), mapArg.capture());

      // The captured put keys must contain both clusters, which shows each cluster got its own
      // entry.
      List l = clusterArg.getAllValues();
      Assert.assertTrue(l.contains(cluster1));
      Assert.assertTrue(l.contains(cluster2));

      Mockito.verify(serviceCCs, Mockito.times(5)).get(Mockito.anyObject());
    } else {
      // Without the cache every request builds files: ctx2 three times, and ctx and ctx3 once
      // each.
      Mockito.verify(cch).buildClientConfigFiles(ctx);
      Mockito.verify(cch, Mockito.times(3)).buildClientConfigFiles(ctx2);
      Mockito.verify(cch).buildClientConfigFiles(ctx3);
    }

    Mockito.verifyNoMoreInteractions(cch);
  }

  @Test
  public void testFindParamOwner() {
    runFindParamOwnerTest(false);
  }

  @Test
  public void testFindParamOwnerCached() {
    runFindParamOwnerTest(true);
  }

  /**
   * Two identical owner lookups must reach ParamResolver once with the cache and twice without it.
   * verifyNoMoreInteractions rules out any other resolver call.
   */
  private void runFindParamOwnerTest(boolean withCache) {
    CmfEntityManager em = Mockito.mock(CmfEntityManager.class);
    if (withCache) {
      ch.enableCache(em);
    }
    RoleHandler rh = Mockito.mock(RoleHandler.class);
    ParamSpec ps = Mockito.mock(ParamSpec.class);
    ch.findParamOwner(em, s, rh, ps);
    ch.findParamOwner(em, s, rh, ps);
    if (withCache) {
      Mockito.verify(pr).findParamOwner(s, rh, ps);
    } else {
      Mockito.verify(pr, Mockito.times(2)).findParamOwner(s, rh, ps);
    }
    Mockito.verifyNoMoreInteractions(pr);
  }

  @Test
  public void testGetDependencies() {
    runGetDependenciesTest(false);
  }

  @Test
  public void testGetDependenciesCached() {
    runGetDependenciesTest(true);
  }

  /**
   * The handler's dependency list is stubbed with an empty satisfied list. getDependencies must
   * ask the handler once with the cache and twice without, passing true each time.
   */
  private void runGetDependenciesTest(boolean withCache) {
    ServiceHandler sh = Mockito.mock(ServiceHandler.class);
    Mockito.when(shr.get(s)).thenReturn(sh);
    CmfEntityManager em = Mockito.mock(CmfEntityManager.class);
    ServiceHandler.DependencyList depList = Mockito.mock(ServiceHandler.DependencyList.class);
    Mockito.when(depList.getSatisfied()).thenReturn(ImmutableList.<DbService>of());
    Mockito.when(sh.getDependencies(em, s, true)).thenReturn(depList);
    if (withCache) {
      ch.enableCache(em);
    }
    ch.getDependencies(s, em);
    ch.getDependencies(s, em);
    if (withCache) {
      Mockito.verify(sh).getDependencies(em, s, true);
    } else {
      Mockito.verify(sh, Mockito.times(2)).getDependencies(em, s, true);
    }
    Mockito.verifyNoMoreInteractions(sh);
  }

  @Test
  public void testSafeWithoutRestart() {
    runSafeWithoutRestartTest(false);
  }

  @Test
  public void testSafeWithoutRestartCached() {
    runSafeWithoutRestartTest(true);
  }

  /**
   * Stubs releases for an expected version 1.0.1 and an actual version 1.0 of one product. It then
   * checks that a second restart-safety query with the same version sets is answered without
   * calling checkSafeWithoutRestart again.
   */
  private void runSafeWithoutRestartTest(boolean withCache) {
    CmfEntityManager em = Mockito.mock(CmfEntityManager.class);

    ProductVersion expected = new ProductVersion("foo", "1.0.1");
    ProductVersion actual = new ProductVersion("foo", "1.0");
    DbRelease e1 = new DbRelease(expected.product, expected.version);
    DbRelease a1 = new DbRelease(actual.product, actual.version);
    Mockito.when(em.findReleaseByProductVersion(expected.product, expected.version)).thenReturn(e1);
    Mockito.when(em.findReleaseByProductVersion(actual.product, actual.version)).thenReturn(a1);
    if (withCache) {
      ch.enableCache(em);
    }
    Set<ProductVersion> expectedSet = Sets.newHashSet(expected);
    Set<ProductVersion> actualSet = Sets.newHashSet(actual);
    // The spied helper passes itself as the last argument, and the verify below matches that same
    // argument.
    ch.safeWithoutRestartOnParcelChange(em, s, expectedSet, actualSet, ch);
    ch.safeWithoutRestartOnParcelChange(em, s, expectedSet, actualSet, ch);
    if (withCache) {
      Mockito.verify(ch).checkSafeWithoutRestart(em, s, expectedSet, actualSet, ch);
    } else {
      Mockito.verify(ch, Mockito.times(2)).checkSafeWithoutRestart(em, s, expectedSet, actualSet, ch);
    }
  }
}
