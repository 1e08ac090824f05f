/*
 * Checks that SecondaryNameNodeRoleHandler.getWebUIPort follows SECONDARY_NAMENODE_WEB_PORT: first
 * the value extracted from a role with no override, then 2020 after a role-level config is
 * written. Each phase opens its own read-only rollback entity manager and reloads the role,
 * because the config is written through emf between the two phases. One handler instance serves
 * both checks.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.CdhReleases;

import org.junit.Assert;
import org.junit.Test;

public class SecondaryNameNodeRoleTest extends AbstractServiceTest {

  @Test
  public void httpPortShouldMatchConfiguration() throws Exception {

    TestUtils.createService(emf, sdp, "myservice", "HDFS");
    TestUtils.createRole(emf, sdp, "n1", "myservice", "host",
      HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name());
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.beginForRollbackAndReadonly();
    DbService service = cmfEM.findServiceByName("myservice");
    DbRole dnRole =
      service.getRolesWithType(
        HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name()).iterator()
        .next();
    HdfsServiceHandler serviceHandler =
      new HdfsServiceHandler(sdp, CdhReleases.CDH3_0_0);
    SecondaryNameNodeRoleHandler snnHandler = new SecondaryNameNodeRoleHandler(
      serviceHandler, sdp);
    snnHandler.initialize();
    // With no override present, this is the value the parameter extracts for the role, which the
    // handler must report.
    Integer defaultPort =
      HdfsParams.SECONDARY_NAMENODE_WEB_PORT.extract(
          dnRole).intValue();
    Assert.assertEquals(defaultPort, snnHandler.getWebUIPort(dnRole));
    Integer PORT = 2020;
    cmfEM.close();

    // The override is written for role n1 only after the first entity manager is closed.
    TestUtils.createConfig(emf, sdp,
      HdfsParams.SECONDARY_NAMENODE_WEB_PORT.getTemplateName(),
      Integer.toString(PORT), "myservice", "n1");

    cmfEM = new CmfEntityManager(emf);
    cmfEM.beginForRollbackAndReadonly();
    service = cmfEM.findServiceByName("myservice");
    // The role is reloaded so that it carries the newly written port config.
    dnRole =
      service.getRolesWithType(
        HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name()).iterator()
        .next();
    Assert.assertEquals(PORT, snnHandler.getWebUIPort(dnRole));

    cmfEM.close();
  }
}
