/*
 * Checks the environment a Flume agent process gets on a CDH 6.0.0 cluster, with and without TLS
 * configured. At this version none of the FLUME_SSL_* variables is set. With TLS on, only the
 * truststore reaches the agent, as javax.net.ssl system properties in FLUME_AGENT_JAVA_OPTS, while
 * the keystore appears in neither place.
 */
package com.wellerix.cmf.service.flume;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class FlumeSSLConfigCDH600Test extends AbstractFlumeSSLConfigTest {
  private static final String CDH_VERSION = "6.0.0";

  @BeforeClass
  public static void setupCluster() {
    // Runs once for the class; every test uses the role "agent1" on host1.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster testcluster " + CDH_VERSION,
        "createservice flume1 FLUME testcluster",
        "createhost host1 host1 127.0.0.1 /default",
        "createrole agent1 flume1 host1 AGENT"));
  }

  @Test
  public void testNoTLSSetup() {
    // The work runs in a rollback transaction, so setup done by one test is not meant to carry
    // over to the next.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbProcess process = initNoTLSProcess(cmfEM);
        Map<String, String> environment = process.getEnvironment();
        // SSL env vars should not be set.
        Assert.assertFalse(environment.containsKey("FLUME_SSL_KEYSTORE_PATH"));
        Assert.assertFalse(environment.containsKey("FLUME_SSL_KEYSTORE_PASSWORD"));
        Assert.assertFalse(environment.containsKey("FLUME_SSL_TRUSTSTORE_PATH"));
        Assert.assertFalse(environment.containsKey("FLUME_SSL_TRUSTSTORE_PASSWORD"));

        // FLUME_AGENT_JAVA_OPTS must be present, since a missing value would throw
        // NullPointerException instead of failing the assertion.
        Assert.assertFalse(environment.get("FLUME_AGENT_JAVA_OPTS")
            .contains("-Djavax.net.ssl.keyStore"));
        Assert.assertFalse(environment.get("FLUME_AGENT_JAVA_OPTS")
            .contains("-Djavax.net.ssl.trustStore"));
      }
    });
  }

  @Test
  public void testTLSSetup() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbProcess process = initTLSProcess(cmfEM, "keystore.jks",
            "keystore_password", "truststore.jks", "truststore_password");
        Map<String, String> environment = process.getEnvironment();
        // SSL env vars should not be set.
        Assert.assertFalse(environment.containsKey("FLUME_SSL_KEYSTORE_PATH"));
        Assert.assertFalse(environment.containsKey("FLUME_SSL_KEYSTORE_PASSWORD"));
        Assert.assertFalse(environment.containsKey("FLUME_SSL_TRUSTSTORE_PATH"));
        Assert.assertFalse(environment.containsKey("FLUME_SSL_TRUSTSTORE_PASSWORD"));

        // The keystore is not passed as a system property here, although the truststore path and
        // password are.
        Assert.assertFalse(environment.get("FLUME_AGENT_JAVA_OPTS")
            .contains("-Djavax.net.ssl.keyStore"));
        Assert.assertTrue(environment.get("FLUME_AGENT_JAVA_OPTS")
            .contains("-Djavax.net.ssl.trustStore=truststore.jks"));
        Assert.assertTrue(environment.get("FLUME_AGENT_JAVA_OPTS")
            .contains("-Djavax.net.ssl.trustStorePassword=truststore_password"));
      }
    });
  }
}
