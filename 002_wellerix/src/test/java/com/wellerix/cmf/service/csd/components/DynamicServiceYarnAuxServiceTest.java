/*
 * Checks the YARN auxiliary service extensions that the ECHO dynamic handler exposes through a
 * connector. The cluster, an HDFS service, service echo-1-1 linked to it, and two ECHO roles are
 * created once for the whole class by CLI commands. The test then reads the connector's extension
 * list inside a rollback transaction. It compares one extension that declares its own id with one
 * whose id the handler generates.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.YarnAuxServiceConnector;
import com.wellerix.cmf.service.YarnAuxServiceExtension;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.FileNotFoundException;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class DynamicServiceYarnAuxServiceTest extends AbstractServiceTest {
  private static DynamicServiceHandler sh;

  @BeforeClass
  public static void setupCluster() throws FileNotFoundException {
    long cdhVersion = 5;
    sh = CsdTestUtils.createServiceFullServiceHandler(shr, sdp, cdhVersion);
    // The service name contains hyphens on purpose, to exercise how they are turned into
    // underscores in the generated aux service id checked below.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 " + cdhVersion,
        "createservice hdfs1 HDFS cluster1",
        "createservice echo-1-1 ECHO cluster1",
        "createconfig hdfs_service hdfs1 echo-1-1",
        "createconfig service_var1 foobar echo-1-1",
        "createhost h1 h1 1.1.1.1 /default",
        "createrole m1 echo-1-1 h1 ECHO_MASTER_SERVER",
        "createrole w1 echo-1-1 h1 ECHO_WEBSERVER"
    ));
  }

  @Test
  public void testYarnAuxServiceExtentions() {
    // Runs in a rollback transaction, so nothing the lookup or connector writes is kept.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("echo-1-1");
        YarnAuxServiceConnector connector = sh
            .createConnector(YarnAuxServiceConnector.CONNECTOR_TYPE, service);
        List<YarnAuxServiceExtension> auxServices = connector.getExtensions();

        // Relies on list order: the extension with an explicit id first, the one without second;
        // get(1) throws if fewer than two come back.
        YarnAuxServiceExtension withId = auxServices.get(0);
        YarnAuxServiceExtension withoutId = auxServices.get(1);

        Assert.assertEquals("yarnClass", withId.getClassName());
        Assert.assertEquals("id2", withId.getAuxServiceId());
        Assert.assertEquals(ImmutableMap.of("configKey_20", "configValue_false"), withId.getConfigs());
        Assert.assertEquals("extClass2", withoutId.getClassName());
        // The generated id is built from "csdAuxService_", the service name "echo-1-1" with
        // hyphens as underscores, and a numeric suffix.
        Assert.assertEquals("csdAuxService_echo_1_1_0", withoutId.getAuxServiceId());
        // An extension that declares no configs is expected to give an empty map, not null.
        Assert.assertTrue(withoutId.getConfigs().isEmpty());
      }
    });
  }
}
