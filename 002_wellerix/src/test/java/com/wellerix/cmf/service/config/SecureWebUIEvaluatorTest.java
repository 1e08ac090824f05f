/*
 * Creates a cluster once per class: an HDFS NameNode, a MapReduce JobTracker and a YARN
 * ResourceManager on one host. MapReduce and YARN both name hdfs1 as their hdfs_service, and the
 * secure web UI is enabled on all three services. Kerberos authentication and the cookie domain
 * are set only on hdfs1, yet the assertions expect them for jt1 and rm1 as well. For each role the
 * test runs SecureWebUIEvaluator and compares six configs by position.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class SecureWebUIEvaluatorTest extends BaseTest {

  /**
   * One evaluator instance is reused for all three roles.
   */
  private static final ConfigEvaluator EVAL = new SecureWebUIEvaluator();

  /**
   * Runs once for the whole class. Each role check runs in its own rollback transaction on top of
   * this data.
   */
  @BeforeClass
  public static void setupCluster() {
    TestUtils.interpretCli(sdp,
        Lists.newArrayList(
            "createhost foo foo 1.1.1.1 /default",
            "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1",
            "createrole nn1 hdfs1 foo NAMENODE",
            "createservice mapreduce1 MAPREDUCE cluster1",
            "createrole jt1 mapreduce1 foo JOBTRACKER",
            "createconfig hdfs_service hdfs1 mapreduce1",
            "createservice yarn1 YARN cluster1",
            "createrole rm1 yarn1 foo RESOURCEMANAGER",
            "createconfig hdfs_service hdfs1 yarn1",

            // All secure web UIs
            "createconfig hadoop_secure_web_ui true hdfs1",
            "createconfig hadoop_secure_web_ui true mapreduce1",
            "createconfig hadoop_secure_web_ui true yarn1",

            // Common prereqs
            "createconfig hadoop_security_authentication kerberos hdfs1",
            "createconfig hadoop_http_auth_cookie_domain fooDomain hdfs1"
        )
    );
  }

  @Test
  public void testEvaluatedConfigs() {
    checkEvaluatedConfigsForRole("nn1");
    checkEvaluatedConfigsForRole("jt1");
    checkEvaluatedConfigsForRole("rm1");
  }

  private void checkEvaluatedConfigsForRole(final String roleName) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole r = cmfEM.findRoleByName(roleName);
        DbService s = r.getService();
        RoleHandler rh = shr.getRoleHandler(r);
        try {
          List<EvaluatedConfig> ecs = EVAL.evaluateConfig(
              sdp, s, r, rh, rh.prepareConfiguration(r));
          // The count and each index are checked, so the evaluator's output order is part of what
          // is tested.
          Assert.assertEquals(6, ecs.size());
          Assert.assertEquals(
              new EvaluatedConfig("hadoop.http.filter.initializers",
                  "org.apache.hadoop.security.AuthenticationFilterInitializer"),
              ecs.get(0));
          Assert.assertEquals(
              new EvaluatedConfig("hadoop.http.authentication.type", "kerberos"),
              ecs.get(1));
          Assert.assertEquals(
              new EvaluatedConfig("hadoop.http.authentication.signature.secret.file",
                  "{{CMF_CONF_DIR}}/http-auth-signature-secret"), ecs.get(2));
          Assert.assertEquals(
              new EvaluatedConfig("hadoop.http.authentication.cookie.domain",
                  "fooDomain"), ecs.get(3));
          Assert.assertEquals(
              new EvaluatedConfig("hadoop.http.authentication.kerberos.principal",
                  "HTTP/_HOST@HADOOP.COM"), ecs.get(4));
          // The keytab file name follows the service type: MAPREDUCE gives "mapred.keytab", HDFS
          // gives "hdfs.keytab" and YARN gives "yarn.keytab".
          Assert.assertEquals(
              new EvaluatedConfig("hadoop.http.authentication.kerberos.keytab",
                  (s.getServiceType().equals("MAPREDUCE") ? "mapred" :
            s.getServiceType().toLowerCase()) + ".keytab"), ecs.get(5));

        } catch (Exception e) {
          // Checked exceptions are wrapped so the test fails. Assertion failures are Errors, so
          // they are not caught here and surface unchanged.
          throw new RuntimeException(e);
        }
      }
    });
  }
}
