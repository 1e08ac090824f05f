/*
 * Covers two pieces of JobTrackerRoleHandler. The first is the minimum recommended handler count,
 * which depends on how many TaskTracker roles the service has. The second is
 * isConfiguredForJobRecovery, which reads the restart-recover setting from a role's config map.
 * The first test persists hosts, a cluster and a service through one entity manager and rolls back
 * in finally, while the second works only on Mockito mocks.
 */
package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class JobTrackerRoleHandlerTest extends AbstractServiceTest {

  @Test
  public void testJobTrackerHandlerCountRecommendation() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      // given: 1 host, 1 cluster, MAPREDUCE service, sufficient number of
      // TaskTracker roles
      DbHost host = new DbHost("h1", "myhost", "5.5.5.5", "/default");
      cmfEM.persistHost(host);
      TestUtils.initHost(cmfEM, "h1", Enums.HostCDHVersion.CDH5);
      DbCluster cluster = new DbCluster("test", 5L);
      cmfEM.persistCluster(cluster);
      DbService service = new DbService(cluster, "mapreduce1", "MAPREDUCE");
      DbRole ttRole = DbTestUtils.createRole("myservice_host1_tasktracker", host,
          MapReduceServiceHandler.RoleNames.TASKTRACKER.name(), service);
      service.addRole(ttRole);
      cmfEM.persistService(service);
      JobTrackerRoleHandler.JobTrackerHandlerCountRecommendation handlerCountRec
        = new JobTrackerRoleHandler.JobTrackerHandlerCountRecommendation();
      // With one TaskTracker the recommendation equals the parameter's own minimum.
      Long rec = handlerCountRec.getMinRecommendedValue(ValidationContext.of(service));
      Assert.assertEquals(MapReduceParams.MAPRED_JOB_TRACKER_HANDLER_COUNT.getMin(), rec);
      DbHost host2 = new DbHost("h2", "myhost2", "6.6.6.6", "/default");
      cmfEM.persistHost(host2);
      DbRole ttRole2 = DbTestUtils.createRole("myservice_host2_tasktracker", host2,
          MapReduceServiceHandler.RoleNames.TASKTRACKER.name(), service);
      service.addRole(ttRole2);
      cmfEM.persistService(service);
      rec = handlerCountRec.getMinRecommendedValue(ValidationContext.of(service));
      // For two TaskTrackers the expected value is round(ln 2 * 20), that is round(13.86) = 14.
      long expectedRec = Math.round(Math.log(2) * 20.0);
      Assert.assertEquals(expectedRec, rec.longValue());
    } finally {
      // Rolling back discards the hosts, cluster and service, so later tests start empty.
      cmfEM.rollback();
      cmfEM.close();
    }

  }

  @Test
  public void testIsConfiguredForJobRecovery() throws ParamParseException {
    // The role handler comes from the registry entry for the oldest supported CDH release,
    // matching the version the mocked service reports.
    JobTrackerRoleHandler jtRH = (JobTrackerRoleHandler) shr.get("MAPREDUCE", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE)
        .getRoleHandler(MapReduceServiceHandler.RoleNames.JOBTRACKER.name());
    DbService mr = Mockito.mock(DbService.class);
    Mockito.when(mr.getServiceVersion()).thenReturn(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
    DbRole jt = Mockito.mock(DbRole.class);
    Mockito.when(jt.getService()).thenReturn(mr);
    Mockito.when(jt.getRoleType()).thenReturn(MapReduceServiceHandler.RoleNames.JOBTRACKER.name());
    Map<String, String> configsMap = Maps.newHashMap();
    // The mock returns this same mutable map on every call, so the put below is visible to the
    // second check without restubbing.
    Mockito.when(jt.getConfigsMap()).thenReturn(configsMap);
    // An empty config map means recovery is off; setting the restart-recover template to "true"
    // turns it on.
    Assert.assertFalse(jtRH.isConfiguredForJobRecovery(jt));
    configsMap.put(MapReduceParams.MAPRED_JOBTRACKER_RESTART_RECOVER.getTemplateName(), "true");
    Assert.assertTrue(jtRH.isConfiguredForJobRecovery(jt));
  }

}
