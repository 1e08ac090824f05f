/*
 * Unit-tests S3GuardRequiredFieldsValidator, built here with an explicit set of two string params,
 * one with a default value and one without. performValidationTestCase stubs the connector, the
 * context, the cluster release at the lower bound of SUPPORTED_CDH, the account's config release
 * and the S3Guard ENABLED flag. Each test first stubs the account's stored values for both params.
 * With S3Guard off, nothing is returned even when both values are missing. With it on, each
 * missing value yields a requiredValue message carrying that param's display name, while present
 * values yield nothing.
 */
package com.wellerix.cmf.service.objectstore.s3;

import com.wellerix.cmf.externalAccounts.S3GuardParams;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.objectstore.ObjectStoreConnector;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Unit tests for {@link S3GuardRequiredFieldsValidator}.
 */
@RunWith(MockitoJUnitRunner.class)
public class S3GuardRequiredFieldsValidatorTest {

  @Mock
  private ServiceHandlerRegistry shr;

  @Mock
  private ObjectStoreConnector connector;

  @Mock
  private ValidationContext context;

  @Mock
  private DbExternalAccount account;

  @Mock
  private DbCluster cluster;

  /**
   * Having a default does not satisfy the check. The error test expects a message for this param
   * too when its stored value is null, so only a value held on the account counts.
   */
  private StringParamSpec PARAM1 = StringParamSpec.builder()
      .i18nKeyPrefix("")
      .templateName("test_param1")
      .defaultValue("param1_default")
      .build();

  /**
   * Lacks a default, so the set covers both the with-default and no-default cases.
   */
  private StringParamSpec PARAM_WITH_NO_DEFAULT = StringParamSpec.builder()
      .i18nKeyPrefix("")
      .templateName("test_param2")
      .build();

  private Collection<Validation> performValidationTestCase(
      boolean s3gEnabled) {
    Release release = S3GuardParams.SUPPORTED_CDH.lowerEndpoint();
    Mockito.when(connector.getAccount()).thenReturn(account);
    Mockito.when(context.getCluster()).thenReturn(cluster);
    Mockito.when(cluster.getCdhVersion()).thenReturn(release);
    Mockito.when(account.getConfigRelease()).thenReturn(Release.NULL);
    Mockito.when(account.getConfigValue(S3GuardParams.ENABLED.getTemplateName()))
        .thenReturn(Boolean.toString(s3gEnabled));

    // ImmutableSet iterates in insertion order, so PARAM1 precedes PARAM_WITH_NO_DEFAULT. The
    // error test relies on this by reading results at positions 0 and 1.
    S3GuardRequiredFieldsValidator validator =
        new S3GuardRequiredFieldsValidator(
            ImmutableSet.of(PARAM1, PARAM_WITH_NO_DEFAULT));
    return validator.validate(shr, connector, context);
  }

  @Test
  public void testS3GuardDisabled() {
    // Both values are null here as well, so the empty result shows the ENABLED flag alone decides
    // whether fields are checked.
    Mockito.when(account.getConfigValue(PARAM1.getTemplateName())).thenReturn(null);
    Mockito.when(account.getConfigValue(PARAM_WITH_NO_DEFAULT.getTemplateName()))
            .thenReturn(null);
    Collection<Validation> results = performValidationTestCase(false);
    Assert.assertTrue(results.isEmpty());
  }

  @Test
  public void testRequiredFieldsError() throws ParamParseException {
    Mockito.when(account.getConfigValue(PARAM1.getTemplateName())).thenReturn(null);
    Mockito.when(account.getConfigValue(PARAM_WITH_NO_DEFAULT.getTemplateName()))
        .thenReturn(null);

    Collection<Validation> results = performValidationTestCase(true);
    Assert.assertFalse(results.isEmpty());
    // Iterables.get throws if fewer than two results exist. A third result would not be checked by
    // this test.
    Validation v1 = Iterables.get(results, 0);
    Validation v2 = Iterables.get(results, 1);
    Assert.assertEquals(MessageWithArgs.of(
            "message.s3guard.validator.requiredValue", PARAM1.getDisplayName()),
        v1.getMessageWithArgs());
    Assert.assertEquals(MessageWithArgs.of(
        "message.s3guard.validator.requiredValue",
        PARAM_WITH_NO_DEFAULT.getDisplayName()), v2.getMessageWithArgs());
  }

  @Test
  public void testRequiredFieldsOK() {
    // With non-null values stored for both params, no requiredValue message is expected.
    Mockito.when(account.getConfigValue(PARAM1.getTemplateName())).thenReturn("value123");
    Mockito.when(account.getConfigValue(PARAM_WITH_NO_DEFAULT.getTemplateName()))
        .thenReturn("anotherval");
    Collection<Validation> results = performValidationTestCase(true);
    Assert.assertTrue(results.isEmpty());
  }
}
