/*
 * Checks that DfsClusterAdminEvaluator, given the NAMENODE role of an HDFS service, yields one
 * evaluated config. That config's value joins principal names configured on the HDFS service and
 * on two management-service role types. A static setup builds the model once from CLI-style
 * commands. The test then loads the role, prepares its configuration through the role's handler,
 * and passes both into the evaluator's context.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DfsClusterAdminEvaluatorTest extends BaseTest {

  private final DfsClusterAdminEvaluator eval = new DfsClusterAdminEvaluator();

  @BeforeClass
  public static void setUpServices() {
    // Builds one host running an HDFS NAMENODE and two management roles; the HDFS service and each
    // management role type get a principal-name config whose value appears in the assertion below.
    List<String> cmds = Lists.newArrayList(
        "createhost host1 host1 1.1.1.1 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createconfig kerberos_princ_name myhdfsprinc hdfs1",
        "createrole nn1 hdfs1 host1 NAMENODE",
        "createservice mgmt1 MGMT",
        "createrole rman1 mgmt1 host1 REPORTSMANAGER",
        "createrole nav1 mgmt1 host1 NAVIGATORMETASERVER",
        "createconfig kerberos_role_princ_name headlamp mgmt1 REPORTSMANAGER",
        "createconfig nav_hdfs_kerberos_princ navhdfs mgmt1 NAVIGATORMETASERVER");
    TestUtils.interpretCli(sdp, cmds);
  }

  @Test
  public void testEvaluator() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole nn = cmfEM.findRoleByName("nn1");
        RoleHandler rh = shr.getRoleHandler(nn);
        List<EvaluatedConfig> ecs;
        // Any checked failure is rethrown unchecked with the original as its cause, so the test
        // fails with the real error attached.
        try {
          ecs = eval.evaluateConfig(ConfigEvaluationContext.of(
              sdp,
              nn.getService(),
              nn,
              rh,
              rh.prepareConfiguration(nn)));
          assertEquals(1, ecs.size());
          // The three principal names set in setup are expected in alphabetical order, not in the
          // order they were created.
          assertEquals("headlamp,myhdfsprinc,navhdfs", ecs.get(0).getValue());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }
}
