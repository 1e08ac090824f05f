/*
 * Builds a small cluster from CLI commands (one host, HDFS, a MapReduce or YARN service, and an
 * Oozie service with one server role os1), optionally with SSL on, and then checks the Oozie
 * server role handler. Each test looks up os1, gets its handler from shr, prepares its
 * configuration and asserts on the environment, the server directory or the Kerberos principals.
 * Checks run inside rollback transactions, and the database is cleaned after every test.
 */
package com.wellerix.cmf.service.oozie;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for OozieServerRoleHandler.
 */
public class OozieServerRoleHandlerTest extends BaseTest {

  /**
   * Uses cluster version 5 when the caller does not pass one.
   */
  private void setupCluster(String mrType, boolean useSSL) {
    setupCluster(mrType, useSSL, 5L);
  }

  private void setupCluster(String mrType, boolean useSSL, long cdhVersion) {
    // Each createconfig line names services made by earlier lines, so it must come after them:
    // hdfs_service links mr1 to hdfs1, and mapreduce_yarn_service links oozie1 to mr1.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createcluster cdh4 " + cdhVersion,
        "createservice hdfs1 HDFS cdh4",
        "createrole gateway1 hdfs1 foo GATEWAY",
        "createservice mr1 " + mrType + " cdh4",
        "createconfig hdfs_service hdfs1 mr1",
        "createservice oozie1 OOZIE cdh4",
        "createrole os1 oozie1 foo OOZIE_SERVER",
        "createconfig mapreduce_yarn_service mr1 oozie1"));
    // SSL is set on oozie1 only after the service exists; it is what switches the expected server
    // directory from http to https.
    if (useSSL) {
      TestUtils.interpretCli(sdp, Lists.newArrayList("createconfig oozie_use_ssl true oozie1"));
    }
  }

  @After
  public void clear() {
    // Clears everything after each test, so the next setupCluster recreates host foo and role os1
    // on an empty database.
    cleanDatabase();
  }

  @Test
  public void testOozieJdbcJar() {
    // Test OOZIE_JDBC_JAR environment variable for the default and each database type.
    setupCluster("MAPREDUCE", false);
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole os = cmfEM.findRoleByName("os1");
        OozieServerRoleHandler rh = (OozieServerRoleHandler)shr.getRoleHandler(os);
        try {
          // conf is a plain map, so each later put replaces the database type that getEnvironment
          // reads. The default and POSTGRESQL give no OOZIE_JDBC_JAR, while MYSQL and ORACLE give
          // their connector jar names.
          Map<String, Object> conf = rh.prepareConfiguration(os);
          Assert.assertNull(rh.getEnvironment(os, conf).get("OOZIE_JDBC_JAR"));
          conf.put(OozieParams.OOZIE_DATABASE_TYPE.getTemplateName(), DatabaseParamSpecs.DBType.POSTGRESQL);
          Assert.assertNull(rh.getEnvironment(os, conf).get("OOZIE_JDBC_JAR"));
          conf.put(OozieParams.OOZIE_DATABASE_TYPE.getTemplateName(), DatabaseParamSpecs.DBType.MYSQL);
          Assert.assertEquals("CLOUDERA_MYSQL_CONNECTOR_JAR", rh.getEnvironment(os, conf).get("OOZIE_JDBC_JAR"));
          conf.put(OozieParams.OOZIE_DATABASE_TYPE.getTemplateName(), DatabaseParamSpecs.DBType.ORACLE);
          Assert.assertEquals("CLOUDERA_ORACLE_CONNECTOR_JAR", rh.getEnvironment(os, conf).get("OOZIE_JDBC_JAR"));
        } catch (DaemonRoleHandler.ProcessSupplierException e) {
          // Rethrown unchecked so that a handler failure fails the test.
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testGetOozieServerDirMR1() {
    setupCluster("MAPREDUCE", false);
    checkGetOozieServerDir("tomcat-conf.http.mr1");
  }

  @Test
  public void testGetOozieServerDirMR1WithSSL() {
    setupCluster("MAPREDUCE", true);
    checkGetOozieServerDir("tomcat-conf.https.mr1");
  }

  @Test
  public void testGetOozieServerDirYarn() {
    setupCluster("YARN", false);
    checkGetOozieServerDir("tomcat-conf.http");
  }

  @Test
  public void testGetOozieServerDirYarnWithSSL() {
    setupCluster("YARN", true);
    checkGetOozieServerDir("tomcat-conf.https");
  }

  /**
   * The expected names follow tomcat-conf.{http|https}, with .mr1 appended for MAPREDUCE; for
   * example, YARN with SSL gives tomcat-conf.https.
   */
  private void checkGetOozieServerDir(final String expectedServerDir) {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole os = cmfEM.findRoleByName("os1");
        OozieServerRoleHandler rh = (OozieServerRoleHandler)shr.getRoleHandler(os);
        Map<String, Object> confData = rh.prepareConfiguration(os);
        try {
          Assert.assertEquals(expectedServerDir, rh.getOozieServerDir(os, confData));
        } catch (DaemonRoleHandler.ProcessSupplierException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testGetRequiredPrincipals() {
    setupCluster("MAPREDUCE", false, 5L);
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole os = cmfEM.findRoleByName("os1");
        DbService oozie = os.getService();
        OozieServerRoleHandler rh = (OozieServerRoleHandler)shr.getRoleHandler(os);

        Map<String, String> expected = ImmutableMap.of(
            KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "HTTP/foo@HADOOP.COM",
            KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "oozie/foo@HADOOP.COM");
        // With a single server, both principals use host foo in realm HADOOP.COM; no extra
        // argument is passed.
        Assert.assertEquals(expected, rh.getRequiredPrincipals(os, null));

        // Opens config work before the role and config changes below; the surrounding rollback
        // undoes them after the test.
        om.beginConfigWork(cmfEM, "Test princs");
        // Add a second OS and put it in a load balancer
        om.createRole(cmfEM, oozie.getName(), "foo", "OOZIE_SERVER", false);
        // With load balancer bar:9000, the HTTP principal takes host bar without the port, the
        // role principal stays on foo, and the server's own HTTP principal moves to
        // OOZIE_HTTP_PRINCIPAL.
        om.setConfig(cmfEM, OozieParams.OOZIE_LOAD_BALANCER, "bar:9000", oozie, null, null, null, null);

        // Now require that the principal with the same name as load balancer host is created
        expected = ImmutableMap.of(
            KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "HTTP/bar@HADOOP.COM",
            KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "oozie/foo@HADOOP.COM",
            "OOZIE_HTTP_PRINCIPAL", "HTTP/foo@HADOOP.COM");
        Assert.assertEquals(expected, rh.getRequiredPrincipals(os, null));
      }
    });
  }
}
