/*
 * Checks how resource-management settings are wired for every service handler in the registry and
 * each of its role handlers. The checks cover which roles carry the resource-management role
 * params, what CPU and memory resources a daemon role produces, the display group and count of
 * memory-limit params, and validation of the custom-resources setting. Most tests pass an
 * anonymous TestRunner to runTest, which calls run once for each service/role-handler pair, so the
 * first failing pair fails the whole test. testResourcePresence mocks a service, host and role,
 * fills in config values, and calls makeResources on a spy of the handler.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.ParamSpecImpl;
import com.wellerix.cmf.service.config.ParamSpecTestUtils;
import com.wellerix.cmf.service.config.PathListParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.core.CoreSettingsServiceHandler;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandler;
import com.wellerix.cmf.service.dataContextConnector.DataContextConnectorServiceHandler;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.BalancerRoleHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.hive.llap.HiveLlapServiceHandler;
import com.wellerix.cmf.service.hive.ontez.HiveOnTezServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceManagementParamsTest extends MockBaseTest {
  private static final Logger LOG =
      LoggerFactory.getLogger(ResourceManagementParamsTest.class);

  /**
   * A handy matcher that can be used with Iterables.tryFind() to answer the
   * question "Does this param spec exist in this set?".
   */
  private static class PSPred implements Predicate<ParamSpec<?>> {
    /**
     * Id to look for; a spec matches when its getId() equals this id, so two distinct spec objects
     * with the same id both match.
     */
    private final ParamSpecId<?> ps;

    public PSPred(ParamSpecId<?> ps) {
      this.ps = ps;
    }

    @Override
    public boolean apply(ParamSpec<?> input) {
      return input.getId().equals(ps);
    }
  }

  /**
   * Callback that runTest invokes once for each service handler and role handler pair.
   */
  private static interface TestRunner {
    public void run(ServiceHandler sh, RoleHandler rh);
  }

  /**
   * Walks every handler from the inherited shr registry and each of its role handlers; nothing is
   * kept between pairs, and an assertion failing inside run stops the whole walk.
   */
  private void runTest(TestRunner tr) {
    for (ServiceHandler sh : shr.getAll()) {
      for (RoleHandler rh : sh.getRoleHandlers()) {
        tr.run(sh, rh);
      }
    }
  }

  /**
   * Tests that resource management params are, on a role-by-role basis, in
   * ParamSpecs when they should be. It is an 'all services' test because it
   * asserts that roles that shouldn't have those settings, don't have them.
   */
  @Test
  public void testParamPresence() {
    runTest(new TestRunner() {
      public void run(ServiceHandler sh, RoleHandler rh) {
        Set<ParamSpec<?>> allParams = rh.getConfigSpec().getParams();
        // The HDFS Balancer is not expected to have these params.
        boolean expected = rh instanceof DaemonRoleHandler &&
            !(rh instanceof BalancerRoleHandler);
        // Every id in ROLE_PARAMS must be present for daemon roles other than the balancer, and
        // absent for every other role handler.
        for (ParamSpecId<?> ps : ResourceManagementParams.ROLE_PARAMS) {
          Assert.assertEquals(expected,
              Iterables.tryFind(allParams, new PSPred(ps)).isPresent());
        }
      }
    });
  }

  /**
   * Scans the list: a memory entry must be the first one seen and static, a CPU entry the first
   * CPU seen and dynamic, and entries with neither are ignored. Memory is checked first, so an
   * entry with both counts only as memory. With expected true there must be exactly one of each;
   * with expected false there must be none.
   */
  private void assertResources(List<ResourceUnion> resources,
      boolean expected) {
    boolean sawCPU = false;
    boolean sawMemory = false;
    for (ResourceUnion r : resources) {
      if (r.getMemory() != null) {
        Assert.assertFalse(sawMemory);
        sawMemory = true;
        Assert.assertFalse(r.getDynamic());
      } else if (r.getCpu() != null) {
        Assert.assertFalse(sawCPU);
        sawCPU = true;
        Assert.assertTrue(r.getDynamic());
      }
    }
    Assert.assertEquals(expected, sawCPU);
    Assert.assertEquals(expected, sawMemory);
  }

  /**
   * A test that triggers resource limit computation on a per-service/role basis
   * and asserts that those resource limits exist. Memory limits are expected to
   * be static and CPU limits dynamic.
   */
  @Test
  public void testResourcePresence() {
    runTest(new TestRunner() {
      public void run(ServiceHandler sh, RoleHandler rh) {
        // Only daemon handlers are checked here; the later cast to DaemonRoleHandler relies on
        // this early return.
        if (!(rh instanceof DaemonRoleHandler)) {
          return;
        }
        // The mocked service reports the handler's version both as its service version and as its
        // config release, plus the handler's service type.
        DbService service = Mockito.mock(DbService.class);
        Mockito.when(service.getServiceVersion())
            .thenReturn(sh.getVersion());
        Mockito.when(service.getConfigRelease())
            .thenReturn(sh.getVersion());
        Mockito.when(service.getServiceType())
            .thenReturn(sh.getServiceType());

        DbHost host = Mockito.mock(DbHost.class);
        Mockito.when(host.getIpAddress()).thenReturn("1.2.3.4");
        // The only host-level config given is the ENABLED param's template name set to "true".
        Mockito.when(host.getConfigsMap()).thenReturn(ImmutableMap.of(
            ResourceManagementParams.ENABLED.getTemplateName(), "true"));

        DbRole role = Mockito.mock(DbRole.class);
        Mockito.when(role.getRoleType()).thenReturn(rh.getRoleName());
        Mockito.when(role.getHost()).thenReturn(host);
        Mockito.when(role.getService()).thenReturn(service);
        Mockito.when(role.getConfigRelease()).thenReturn(sh.getVersion());

        // prepareConfiguration may return null; an empty map takes its place so the placeholder
        // puts below have somewhere to go.
        Map<String, Object> confData = rh.prepareConfiguration(role);
        if (confData == null) {
          confData = Maps.newHashMap();
        }

        // Required params that don't have a default provided just need some
        // value.
        for (ParamSpec<?> ps : rh.getConfigSpec().getParams()) {
          // Placeholders go only to required params that have no value yet; required params of any
          // other spec type stay unset.
          if (!ps.isRequired(sh.getVersion())) {
            continue;
          }
          if (confData.containsKey(ps.getTemplateName())) {
            continue;
          }

          if (ps instanceof PathListParamSpec) {
            confData.put(ps.getTemplateName(),
                Lists.newArrayList("/foo"));
          } else if (ps instanceof PrefixedPathListParamSpec) {
            // One entry with an empty prefix and the path "/foo".
            confData.put(ps.getTemplateName(),
                Lists.newArrayList(
                    new PrefixedPathListParamSpec.PrefixAndPath("", "/foo")));
          } else if (ps instanceof PathParamSpec) {
            confData.put(ps.getTemplateName(), "/foo");
          } else if (ps instanceof StringListParamSpec) {
            confData.put(ps.getTemplateName(),
                Lists.newArrayList("foo"));
          }
        }

        // Make the mocked role return the prepared config values.
        for (Map.Entry<String, Object> e : confData.entrySet()) {
          String param = e.getKey();
          // Values are stubbed in string form; a null map value would throw a NullPointerException
          // here. The stub answers only when getConfig is called with that exact default string,
          // and other calls get Mockito's default.
          String defVal = e.getValue().toString();
          Mockito.when(role.getConfig(param, defVal)).thenReturn(defVal);
        }

        // Stub out the web UI SSL check on a spy of the handler.
        DaemonRoleHandler spiedHandler = (DaemonRoleHandler)Mockito.spy(rh);
        // The doReturn().when(spy) form stubs without running the real isWebUISSLEnabled, which a
        // when(spy.isWebUISSLEnabled(role)) call would do; the stub applies only to this role.
        Mockito.doReturn(false)
            .when(spiedHandler)
            .isWebUISSLEnabled(role);

        @SuppressWarnings("deprecation") // Checking role level limits present
        List<ResourceUnion> resources =
            spiedHandler.makeResources(role, confData);

        // The balancer must yield neither a CPU nor a memory resource; every other daemon must
        // yield exactly one of each.
        assertResources(resources, !(rh instanceof BalancerRoleHandler));
      }
    });
  }

  @Test
  public void testMemoryLimitsInResourceManagementDisplayGroup() {
    runTest(new TestRunner() {
      @Override
      public void run(ServiceHandler sh, RoleHandler rh) {
        for (MemoryParamSpec limit : rh.getResourceManagementHandler()
            .getMemoryParams()) {
          if (limit.isHidden()) {
            LOG.info(
                "Memory limit ParamSpec for {}-{} is hidden, skipping",
                sh.getServiceType(),
                rh.getRoleName());
            // Returning ends run for this whole role, so any memory limits after a hidden one in
            // the same set are not checked.
            return;
          }
          LOG.info(String.format("Testing memory limit %s for %s-%s",
              limit.getTemplateName(),
              sh.getServiceType(),
              rh.getRoleName()));
          // The bucket cache size is the one memory limit expected in the advanced display group;
          // every other limit must be in the resource-management group.
          if (limit.equals(HbaseParams.HBASE_BUCKETCACHE_SIZE)) {
            Assert.assertEquals(String.format("Memory Limit %s not in advanced display group",
                    limit.getTemplateName()),
                "config.common.advanced.display_group",
                limit.getDisplayGroupKey());
          } else {
            Assert.assertEquals(String.format("Memory Limit %s not in RM display group",
                    limit.getTemplateName()),
                 "config.common.rm.display_group",
                limit.getDisplayGroupKey());
          }
        }
      }
    });
  }

  @Test
  public void testMemoryLimitSanity() {
    // Expected memory-limit counts keyed by role-type enum constant; constants from different
    // enums are separate keys even when they share the name GATEWAY.
    final Map<Enum<?>, Integer> class2expectedNumLimits = ImmutableMap.<Enum<?>, Integer>builder()
        .put(DynamicServiceHandler.RoleNames.GATEWAY, 0)
        .put(HbaseServiceHandler.RoleNames.GATEWAY, 0)
        .put(HdfsServiceHandler.RoleNames.GATEWAY, 0)
        .put(HiveServiceHandler.RoleNames.GATEWAY, 0)
        .put(HiveOnTezServiceHandler.RoleNames.GATEWAY, 0)
        .put(HiveLlapServiceHandler.RoleNames.GATEWAY, 0)
        .put(MapReduceServiceHandler.RoleNames.GATEWAY, 0)
        .put(SolrServiceHandler.RoleNames.GATEWAY, 0)
        .put(YarnServiceHandler.RoleNames.GATEWAY, 0)
        .put(SentryServiceHandler.RoleNames.GATEWAY, 0)
        .put(DataContextConnectorServiceHandler.RoleNames.GATEWAY, 0)
        .put(CoreSettingsServiceHandler.RoleNames.GATEWAY, 0)
        .put(MapReduceServiceHandler.RoleNames.TASKTRACKER, 3)
        .put(MgmtServiceHandler.RoleNames.HOSTMONITOR, 2)
        .put(MgmtServiceHandler.RoleNames.SERVICEMONITOR, 2)
        .put(SolrServiceHandler.RoleNames.SOLR_SERVER, 2)
        .put(YarnServiceHandler.RoleNames.NODEMANAGER, 2)
        .put(ImpalaServiceHandler.RoleNames.CATALOGSERVER, 2)
        .put(HiveLlapServiceHandler.RoleNames.LLAPPROXY, 0)
        .build();
    runTest(new TestRunner() {
      public void run(ServiceHandler sh, RoleHandler rh) {
        Set<MemoryParamSpec> params = rh.getResourceManagementHandler()
            .getMemoryParams();
        String entity = String.format("%s-%s", sh.getServiceType(),
            rh.getRoleName());

        // Check that each role has either the expected number of resource
        // limits, or one (if absent from map)
        Integer expectedNumLimits = class2expectedNumLimits.get(rh.getRoleTypeEnum());
        // A role missing from the map is expected to have exactly one memory limit.
        if (expectedNumLimits == null) {
          expectedNumLimits = 1;
        }
        // There are some special cases.
        if (sh.getServiceType().equals("HDFS") &&
            rh.getRoleTypeEnum() == HdfsServiceHandler.RoleNames.DATANODE &&
            sh.getVersion().atLeast(CdhReleases.CDH5_0_0)) {
          expectedNumLimits = 2;
        } else if (sh.getServiceType().equals("HBASE") &&
            rh.getRoleTypeEnum() == HbaseServiceHandler.RoleNames.REGIONSERVER &&
            sh.getVersion().atLeast(CdhReleases.CDH5_10_0)) {
          expectedNumLimits = 2;
        } else if (sh.getServiceType().equals("IMPALA") &&
            rh.getRoleTypeEnum() == ImpalaServiceHandler.RoleNames.IMPALAD &&
            ImpalaParams.IMPALAD_EMBEDDED_JAVA_HEAPSIZE.supportsVersion(sh.getVersion())) {
          expectedNumLimits = 2;
        }
        int actualNumLimits = 0;
        // Only params that support the handler's version count, so a role holding three specs, one
        // of them not supported at this version, counts two.
        for (MemoryParamSpec ps : params) {
          if (ps.supportsVersion(sh.getVersion())) {
            actualNumLimits++;
          }
        }
        Assert.assertEquals(
            String.format("Expected %d memory limits for %s, found %d",
                expectedNumLimits, entity, actualNumLimits),
            expectedNumLimits, new Integer(actualNumLimits));

        // Check that the autoConfigShare sums up to 100
        int actualTotalShare = 0;
        // The sum is asserted only if at least one param has a share for this version; for
        // example, shares of 60 and 40 pass, while roles with no shares skip the check.
        boolean toTest = false;
        for (MemoryParamSpec ps : params) {
          if (ps.getAutoConfigShare(sh.getVersion()) != null) {
            actualTotalShare += ps.getAutoConfigShare(sh.getVersion());
            toTest = true;
          }
        }
        if (toTest) {
          int expectedTotalShare = 100;
          Assert.assertEquals(
              String.format("Expected %d total share for %s, found %d",
                  expectedTotalShare, entity, actualTotalShare),
              expectedTotalShare, actualTotalShare);
        }
      }
    });
  }

  @Test
  public void testCustomResourcesValidation() {
    // The spec is validated through a registry built with null arguments and
    // NopFeatureManagerImpl.
    StringParamSpec spec =
        ResourceManagementParams.customResources().build();
    ServiceHandlerRegistry SHR = new ServiceHandlerRegistry(null, null,
        new ServiceHandlerRegistry.NopFeatureManagerImpl());

    // According to these cases, "hello" is rejected outright, while whitespace-separated entries
    // of comma-joined names, a colon and a path are accepted.
    ParamSpecTestUtils.assertInvalid(SHR, (ParamSpecImpl<String>)spec, "hello");
    ParamSpecTestUtils.assertValid(SHR, (ParamSpecImpl<String>)spec, "memory,cpu:path   blkio:/pa/th/");
    ParamSpecTestUtils.assertValid(SHR, (ParamSpecImpl<String>)spec, "memory,cpu:path   blkio:/pa/th/ " +
        "abraka:dabra Hello:/leo/");

    // Warnings
    ParamSpecTestUtils.assertWarning(SHR, (ParamSpecImpl<String>)spec, "memory,cpu:12path   blkio:/pa/th/");
    // A path starting with a digit, with or without a leading slash, and leading or trailing
    // whitespace on the whole value each give a warning rather than an error.
    ParamSpecTestUtils.assertWarning(SHR, (ParamSpecImpl<String>)spec, "memory,cpu:/12path   blkio:/pa/th/");
    ParamSpecTestUtils.assertWarning(SHR, (ParamSpecImpl<String>)spec, " memory,cpu:path   blkio:/pa/th/");
    ParamSpecTestUtils.assertWarning(SHR, (ParamSpecImpl<String>)spec, "memory,cpu:path   blkio:/pa/th/ ");
  }
}
