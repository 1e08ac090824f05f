package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test for {@link CoValuedConfigValidator}
 */
public class CoValuedConfigValidatorTest extends BaseTest {

  @Test
  public void testCoValuedConfigValidator() {
    // The service starts with simple authentication and authorization off, so the validator's two
    // conditions are both unmet at first.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster test 5",
        "createservice sec_hdfs HDFS test",
        "createconfig hadoop_security_authentication simple sec_hdfs",
        "createconfig hadoop_security_authorization false sec_hdfs"
        ));

    // The validator warns only when some but not all of the listed values match: kerberos
    // authentication without authorization gives a warning, both set gives none, and neither set
    // gives none.
    final CoValuedConfigValidator validator = new CoValuedConfigValidator(
        ImmutableMap.<ParamSpec<?>, String>of(
            SecurityParams.SECURE_AUTHENTICATION, Authentication.AUTHENTICATION_TYPES.kerberos.name(),
            SecurityParams.SECURE_AUTHORIZATION, "true"),
        Validation.ValidationState.WARNING,
        "notification_producer_id");

    // Rolled back so the config changes made here do not reach other tests.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("sec_hdfs");

        ValidationContext context = ValidationContext.of(service);
        // No warning as conditions are not enabled for the services
        Assert.assertTrue(validator.validate(shr, context).isEmpty());

        // Set the hadoop_security_authentication to kerberos
        om.beginConfigWork(cmfEM, "Test config");
        // Only authentication now matches, so exactly one of the two co-valued settings is on.
        om.setConfig(cmfEM, SecurityParams.SECURE_AUTHENTICATION,
            "kerberos", service, null, null, null, null);

        // Warning should be present as hdfs has secure_authentication set to kerberos
        // but, hdfs has secure authorization set to false
        assertState(Validation.ValidationState.WARNING, validator.validate(shr, context));

        // Now, set secure authorization to true
        om.setConfig(cmfEM, SecurityParams.SECURE_AUTHORIZATION,
            true, service, null, null, null, null);

        // now both kerberos and authorization are on, exit with zero warnings.
        Assert.assertTrue(validator.validate(shr, context).isEmpty());

        // Now, set secure authentication to default value
        om.setConfig(cmfEM, SecurityParams.SECURE_AUTHENTICATION,
            "simple", service, null, null, null, null);
        // Warning should be present now.
        assertState(Validation.ValidationState.WARNING, validator.validate(shr, context));
      }
    });
  }

  /**
   * Looks only at the first validation; an empty collection makes iterator().next() throw
   * NoSuchElementException.
   */
  private void assertState(Validation.ValidationState expected, Collection<Validation> actual) {
    Assert.assertEquals(expected, actual.iterator().next().getState());
  }
}
