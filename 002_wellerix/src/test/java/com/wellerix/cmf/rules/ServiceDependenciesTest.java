package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test Service Dependencies rules. This makes sure that when we fire the Services Dependencies
 * rules we get dependencies computed for all the services of the clusters we create.
 *
 */
public class ServiceDependenciesTest extends BaseTest {
  private static final Logger LOG = LoggerFactory.getLogger(ServiceDependenciesTest.class);

  @Test
  public void testServiceDependencies() {
    RulesEngine re = sdp.getRulesEngine();
    RulesEngine.RulesSession session = re.begin();
    try {
      session.enableLogging(RulesTestUtils.constructLogFileName(getClass(), testName.getMethodName()));
      session.setGlobal("shr", shr);
      // An empty host list is enough here, since only dependency rules are fired.
      session.setGlobal("sortedHosts", ImmutableList.of());

      // Create a cluster with each max major CDH version.
      ImmutableMap<Release, DbCluster> clusters = ImmutableMap.of(
              CdhReleases.CDH5_0_0, new DbCluster("default5", CdhReleases.CDH5_0_0));

      Map<String, DbService> services = Maps.newHashMap();
      for (Map.Entry<Release, DbCluster> entry : clusters.entrySet()) {
        Release version = entry.getKey();
        for (ServiceHandler sh : shr.getAllByVersion(version)) {
          // Names combine the service type, 1 and the release, e.g. hdfs1_ followed by the
          // version, so they stay unique across clusters.
          String serviceName = String.format("%s%d_%s", sh.getServiceType().toLowerCase(), 1,
              version.toString());
          DbService service = new DbService(entry.getValue(), serviceName, sh.getServiceType());
          services.put(service.getName(), service);
          session.insert(service);
          session.insert(new ServiceConfiguration(service));
        }
      }

      // This test only covers the dependencies portion of the rules file.
      session.fireRules(RulesEngine.AgendaGroup.SERVICE_DEPENDENCY);

      // Configs found by the rules are attached to their services so getServiceConfig below can
      // see them.
      for (DbConfig config : session.findAllConfigs()) {
        LOG.debug(config.toString());
        config.getService().addConfig(config);
      }

      // Verify that all services that have dependencies in the ServiceConfigSpec, have
      // dependencies set.

      for (DbService service : services.values()) {
        ServiceHandler sh = Preconditions.checkNotNull(shr.get(service),
            "No ServiceHandler for %s", service.toString());
        for (ServiceParamSpec sps : sh.getConfigSpec().getServiceParams(
            service.getServiceVersion())) {
          DbConfig found = service.getServiceConfig(sps.getTemplateName());

          // Auto-configured params must be set, and their value must name another service created
          // in this test; any other param must stay unset.
          if (sps.getAutoConfigure()) {
            Assert.assertNotNull(String.format("Required dependency %s not configured for %s",
                sps.getTemplateName(), service.getName()), found);
            // Check that the value makes sense.
            Assert.assertTrue(services.containsKey(found.getValue()));
          } else {
            Assert.assertNull(String.format("%s should not be auto configured for %s",
                sps.getTemplateName(), service.getName()), found);
          }
        }
      }
    } finally {
      // The session is always disposed, even when an assertion fails.
      session.dispose();
    }
  }
}
