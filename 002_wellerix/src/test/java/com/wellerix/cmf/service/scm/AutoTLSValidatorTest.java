/*
 * Checks that AutoTLSValidator reports nothing while the SCM auto-TLS setting is at its default,
 * reports one problem per required companion setting once AUTO_TLS_SERVICES is ALL, and reports
 * nothing again once those settings have values. A mocked context hands the validator the SCM
 * container, and each createScmConfig call changes what the next validate call sees, so the steps
 * must run in this order.
 */
package com.wellerix.cmf.service.scm;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class AutoTLSValidatorTest extends MockBaseTest {
  @Test
  public void testAutoTLSValidator() {
    ValidationContext vc = Mockito.mock(ValidationContext.class);
    // The level and the SCM container type are stubbed so that the validator is given a
    // container-scoped SCM context to inspect.
    Mockito.when(vc.getLevel()).thenReturn(Enums.ConfigScope.CONFIG_CONTAINER);
    DbConfigContainer container =
      em.getScmConfigProvider().getConfigContainer();
    Mockito.when(container.getConfigTypeEnum()).thenReturn(Enums.ConfigContainerType.SCM);
    Mockito.when(vc.getConfigContainer()).thenReturn(container);

    Validator validator = new AutoTLSValidator();

    // No validations by default, since none of the settings require them yet.
    Assert.assertEquals(0, validator.validate(shr, vc).size());

    // We reset the AUTO_TLS_SERVICES config to something
    // that requires a bunch of other configs to be set.
    createScmConfig(ScmParams.AUTO_TLS_SERVICES, ScmParams.AutoTLSServicesType.ALL);

    Collection<Validation> validations = validator.validate(shr, vc);
    // Three errors are expected. The set of their message ids must equal the values of
    // scmParamErrorMsgMap, and the size check catches duplicates that the set would collapse.
    Assert.assertEquals(3, validations.size());
    Set<String> actualErrorMsgSet = Sets.newHashSet();
    for (Validation v : validations) {
      actualErrorMsgSet.add(v.getMessageWithArgs().messageId);
    }
    Assert.assertEquals(Sets.newHashSet(AutoTLSValidator.scmParamErrorMsgMap.values()),
      actualErrorMsgSet);

    // Each of the three settings only needs a value, so any non-empty string clears its error.
    createScmConfig(ScmParams.HOST_CERT_GENERATOR, "foo");
    createScmConfig(ScmParams.AUTO_TLS_KEYSTORE_PASSWORD, "bar");
    createScmConfig(ScmParams.AUTO_TLS_TRUSTSTORE_PASSWORD, "baz");
    Assert.assertEquals(0, validator.validate(shr, vc).size());
  }
}
