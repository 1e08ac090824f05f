/*
 * Checks that the Knox 7.1.1 upgrade step, run after the version change, sets exactly one password
 * config, named knox_encryptquerystring_secret, on the Knox service itself. The test builds a CDH
 * 7.1.1 cluster from the internal CSD bundles, runs the handler and captures the param spec passed
 * to operationsManager.setConfig.
 */
package com.wellerix.cmf.service.upgrade;

import static junit.framework.TestCase.assertEquals;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/**
 * Test for Knox 7.1.1 upgrade to ensure that the delegation token master key is generated
 */
public class Knox711Test extends MockBaseTest {
  /**
   * Loads the CSDs built under target/classes/csd so the KNOX service type is available.
   */
  @BeforeClass
  public static void setup() throws Exception {
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  @Test
  public void testDelegationTokenMasterKeyGenerated() {
    String serviceName = "knox1";
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_1_1)
        .services("KNOX")
        .roles(serviceName, "host1", "KNOX_GATEWAY")
        .build();

    DbService knoxService = cluster.getService(serviceName);
    Knox711 upgradeHandler = new Knox711(sdp);
    // Runs only the post-version-change conversion, against the mocked entity manager em.
    upgradeHandler.convertPostVersionChange(em, knoxService);

    ArgumentCaptor<PasswordParamSpec> captor = ArgumentCaptor.forClass(PasswordParamSpec.class);
    // times(1) fails if setConfig is called more or fewer than once; the null role, group,
    // container and host arguments pin the call to service scope, and anyString accepts any
    // generated value.
    verify(operationsManager, times(1)).setConfig(
        eq(em),
        captor.capture(),
        anyString(),
        eq(knoxService),
        eq((DbRole) null),
        eq((DbRoleConfigGroup) null),
        eq((DbConfigContainer) null),
        eq((DbHost) null));

    // Compares exact classes, so a subclass of PasswordParamSpec would fail.
    assertEquals(PasswordParamSpec.class, captor.getAllValues().get(0).getClass());
    assertEquals("knox_encryptquerystring_secret", captor.getAllValues().get(0).getTemplateName());
  }
}
