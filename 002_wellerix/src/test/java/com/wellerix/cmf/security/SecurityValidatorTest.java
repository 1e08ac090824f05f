/*
 * Runs SecurityValidator on a NameNode role of a Kerberos-secured HDFS service. The single
 * validation it returns depends on whether the role has a merged keytab, and switching the service
 * to simple authentication yields no validations at all. All changes happen in one entity-manager
 * transaction that is rolled back at the end.
 */
package com.wellerix.cmf.security;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;

public class SecurityValidatorTest extends BaseTest {

  @Test
  public void testSecurityValidator() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost test_host test_host 203.0.113.1 /default",
        "createcluster cluster1 5",
        "createservice sec_hdfs HDFS cluster1",
        "createconfig hadoop_security_authentication kerberos sec_hdfs",
        "createrole sec_nn sec_hdfs test_host NAMENODE"));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    SecurityValidator validator = new SecurityValidator();
    try {
      cmfEM.begin();
      DbRole role = cmfEM.findRoleByName("sec_nn");
      ValidationContext context = ValidationContext.of(role);
      // With Kerberos on and no merged keytab yet, the role fails validation.
      assertState(ValidationState.ERROR, validator.validate(shr, context));

      role.setMergedKeytab("Keytab".getBytes());
      // Placeholder bytes are enough to move the state to CHECK.
      assertState(ValidationState.CHECK, validator.validate(shr, context));

      role.setMergedKeytab(null);
      // Clearing the keytab brings back ERROR, so the result follows the role's current field
      // rather than earlier calls.
      assertState(ValidationState.ERROR, validator.validate(shr, context));

      om.beginConfigWork(cmfEM, "Test config");
      om.setConfig(
          cmfEM, (ParamSpec) SecurityParams.SECURE_AUTHENTICATION, "simple",
          cmfEM.findServiceByName("sec_hdfs"), null, null, null, null);
      // Once authentication is 'simple' the validator reports nothing, not even a passing entry.
      Assert.assertTrue(validator.validate(shr, context).isEmpty());
    } finally {
      // Rolling back discards the keytab and config changes made in this transaction.
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  private void assertState(ValidationState expected,
      Collection<Validation> actual) {
    // getOnlyElement fails the test if the validator returns zero validations or more than one.
    Assert.assertEquals(expected, Iterables.getOnlyElement(actual).getState());
  }

}
