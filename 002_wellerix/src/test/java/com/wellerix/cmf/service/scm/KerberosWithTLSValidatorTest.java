/*
 * Checks that KerberosWithTLSValidator warns when an HDFS service uses Kerberos authentication
 * while the SCM AGENT_TLS setting is off. It also checks that the validator stays silent before
 * Kerberos is enabled and after agent TLS is turned on. The @Before method builds a fresh cluster
 * and HDFS service for each test, and each step of the test builds on the config left by the one
 * before it.
 */
package com.wellerix.cmf.service.scm;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.Iterables;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class KerberosWithTLSValidatorTest extends MockBaseTest {
  private DbService hdfs;

  private KerberosWithTLSValidator val = new KerberosWithTLSValidator();

  @Before
  public void setupCluster() {
    DbCluster c = createCluster(1L, "cluster", 5L);
    hdfs = createService(1L, "hdfs1", "HDFS", c);
  }

  @Test
  public void testWithSecureCluster() {
    ValidationContext vc = Mockito.mock(ValidationContext.class);
    Mockito.when(vc.getLevel()).thenReturn(Enums.ConfigScope.CONFIG_CONTAINER);
    DbConfigContainer container =
      em.getScmConfigProvider().getConfigContainer();
    Mockito.when(vc.getConfigContainer()).thenReturn(container);

    // No validations by default
    Assert.assertTrue(val.validate(shr, vc).isEmpty());

    // Enable Kerberos on hdfs
    createConfig(hdfs, SecurityParams.SECURE_AUTHENTICATION, "kerberos");
    // getOnlyElement fails if the result holds zero or several items, so this also pins the count
    // at exactly one warning.
    Assert.assertEquals(Validation.ValidationState.WARNING,
      Iterables.getOnlyElement(val.validate(shr, vc)).getState());

    // Enable TLS / Encryption
    createScmConfig(ScmParams.AGENT_TLS, true);
    Assert.assertTrue(val.validate(shr, vc).isEmpty());
  }
}
