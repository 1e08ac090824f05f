/*
 * Checks the environment a Flume agent process gets on a CDH 6.1.0 cluster: without TLS, with TLS
 * and with automatic TLS. At this version the keystore and truststore settings travel only as
 * FLUME_SSL_* environment variables, and FLUME_AGENT_JAVA_OPTS never carries javax.net.ssl
 * properties. This is the reverse of the 6.0.0 case. With automatic TLS the paths come from fixed
 * file names under a {{CMF_CONF_DIR}} placeholder, while the passwords come from the test's
 * arguments.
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

public class FlumeSSLConfigCDH610Test extends AbstractFlumeSSLConfigTest {
  private static final String CDH_VERSION = "6.1.0";

  @BeforeClass
  public static void setupCluster() {
    // Same layout as the 6.0.0 test; only the cluster version differs.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster testcluster " + CDH_VERSION,
        "createservice flume1 FLUME testcluster",
        "createhost host1 host1 127.0.0.1 /default",
        "createrole agent1 flume1 host1 AGENT"));
  }

  @Test
  public void testNoTLSSetup() {
    // With TLS off, neither the environment variables nor the JVM properties may appear.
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

        // FLUME_AGENT_JAVA_OPTS must exist even without TLS, since calling contains on a null
        // value would throw.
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
        // The four arguments are keystore path, keystore password, truststore path and truststore
        // password, each expected to come back unchanged in its own variable.
        DbProcess process = initTLSProcess(cmfEM, "keystore.jks",
            "keystore_password", "truststore.jks", "truststore_password");
        Map<String, String> environment = process.getEnvironment();
        // SSL env vars should be set.
        Assert.assertEquals("keystore.jks",
            environment.get("FLUME_SSL_KEYSTORE_PATH"));
        Assert.assertEquals("keystore_password",
            environment.get("FLUME_SSL_KEYSTORE_PASSWORD"));
        Assert.assertEquals("truststore.jks",
            environment.get("FLUME_SSL_TRUSTSTORE_PATH"));
        Assert.assertEquals("truststore_password",
            environment.get("FLUME_SSL_TRUSTSTORE_PASSWORD"));

        // With the values now carried in environment variables, the JVM options must not repeat
        // them as system properties.
        Assert.assertFalse(environment.get("FLUME_AGENT_JAVA_OPTS")
            .contains("-Djavax.net.ssl.keyStore"));
        Assert.assertFalse(environment.get("FLUME_AGENT_JAVA_OPTS")
            .contains("-Djavax.net.ssl.trustStore"));
      }
    });
  }

  @Test
  public void testAutoTLSSetup() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Only the two passwords are supplied, and the paths are expected to come from the
        // automatic TLS setup.
        DbProcess process = initAutoTLSProcess(cmfEM,
            "keystore_password_auto_tls", "truststore_password_auto_tls");
        Map<String, String> environment = process.getEnvironment();
        // SSL env vars should be set.
        Assert.assertEquals("{{CMF_CONF_DIR}}/cm-auto-host_keystore.jks",
            environment.get("FLUME_SSL_KEYSTORE_PATH"));
        Assert.assertEquals("keystore_password_auto_tls",
            environment.get("FLUME_SSL_KEYSTORE_PASSWORD"));
        Assert.assertEquals("{{CMF_CONF_DIR}}/cm-auto-global_truststore.jks",
            environment.get("FLUME_SSL_TRUSTSTORE_PATH"));
        Assert.assertEquals("truststore_password_auto_tls",
            environment.get("FLUME_SSL_TRUSTSTORE_PASSWORD"));

        // As with manual TLS, automatic TLS adds no javax.net.ssl options to the agent's JVM.
        Assert.assertFalse(environment.get("FLUME_AGENT_JAVA_OPTS")
            .contains("-Djavax.net.ssl.keyStore"));
        Assert.assertFalse(environment.get("FLUME_AGENT_JAVA_OPTS")
            .contains("-Djavax.net.ssl.trustStore"));
      }
    });
  }
}
