/*
 * Builds a one-host cluster with an HDFS service and a YARN service that depends on it, starts
 * every role, and then checks YARN client configuration output. Setup commits in its own
 * transaction so each test sees the started roles, and tearDown wipes the database after each
 * test. One test generates the client configuration archive, unzips it into a map keyed by file
 * name, and checks that the archive holds every file the MR2 gateway's config spec can generate.
 * The other test checks that every parameter in that spec is emitted for the gateway role type.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.config.ZipUtil;
import com.google.common.collect.Lists;

import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test that we generate client configurations correctly.
 */
public class MR2ClientConfigTest extends AbstractServiceTest {

  @Before
  public void createService() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createconfig dfs_name_dir_list /foo hdfs1 NAMENODE",
        // NN, SNN, DN
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 foo DATANODE",
        // Yarn, RM, JH, NM
        "createservice yarn1 YARN cluster1",
        "createrole rm1 yarn1 foo RESOURCEMANAGER",
        "createrole jh1 yarn1 foo JOBHISTORY",
        "createrole nm1 yarn1 foo NODEMANAGER",
        // YARN depends on the HDFS service
        "createconfig hdfs_service hdfs1 yarn1"));

    // Initialize the host and start all roles
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    // The commit is what makes the host and the started roles visible to the separate entity
    // manager each test opens. Close runs in finally, so it happens even if a step throws.
    try {
      cmfEM.begin();
      TestUtils.initHost(cmfEM, "foo", Enums.HostCDHVersion.CDH5);
      TestUtils.startRole(cmfEM, "nn1");
      TestUtils.startRole(cmfEM, "snn1");
      TestUtils.startRole(cmfEM, "dn1");
      TestUtils.startRole(cmfEM, "rm1");
      TestUtils.startRole(cmfEM, "jh1");
      TestUtils.startRole(cmfEM, "nm1");
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }

  @After
  public void tearDown() {
    cleanDatabase();
  }

  @Test
  public void testClientConfigGeneration() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    // The transaction is rolled back rather than committed, so the generated client config does
    // not outlive this test.
    try {
      cmfEM.begin();
      DbService yarn = cmfEM.findServiceByName("yarn1");
      YarnServiceHandler sh =
          (YarnServiceHandler)sdp.getServiceHandlerRegistry().get(yarn);
      ClientConfigHandler cch = sh.getClientConfigHandler();
      Assert.assertTrue(cch.isCreateClientConfigAvailable(cmfEM, yarn));
      DbClientConfig clientConfig = cch.createClientConfig(yarn);
      Map<String, String> clientConfigData =
          ZipUtil.unzip(clientConfig.getConfigArchive());
      // make sure every generated config file is present
      for (ConfigFileGenerator gen :
               sh.getMR2GatewayRoleHandler().getConfigSpec().getAllGenerators()) {
        // The unzipped map is keyed by file name within the archive, so any generator whose output
        // is missing fails here.
        Assert.assertTrue(clientConfigData.containsKey(gen.getOutputFileName()));
      }
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testMR2ParamsAreEmittedForMR2() {
    // The handler is looked up by type name and version 5, the same version the cluster is created
    // with in setup.
    YarnServiceHandler sh = (YarnServiceHandler)sdp.getServiceHandlerRegistry().
        get("YARN", 5L);
    MR2GatewayRoleHandler mr2 = sh.getMR2GatewayRoleHandler();
    for (ParamSpec<?> ps : mr2.getConfigSpec().getParams()) {
      Assert.assertTrue(ps.getTemplateName() + " does not emit for MR2",
          ps.emitsForRoleType(YarnServiceHandler.RoleNames.GATEWAY));
    }
  }
}
