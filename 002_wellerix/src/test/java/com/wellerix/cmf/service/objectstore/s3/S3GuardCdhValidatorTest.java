/*
 * Unit-tests S3GuardCdhValidator with Mockito mocks in place of the registry, connector,
 * validation context, external account and cluster. performValidationTestCase stubs the chain from
 * connector to account and from context to cluster to release, plus the account's S3Guard ENABLED
 * value as a string, then runs one validation. No result comes back when S3Guard is off or the
 * release is the lower bound of SUPPORTED_CDH. Exactly one warning comes back when S3Guard is on
 * and the release is one major release below that bound.
 */
package com.wellerix.cmf.service.objectstore.s3;

import com.wellerix.cmf.externalAccounts.S3GuardParams;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.objectstore.ObjectStoreConnector;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Tests for {@link S3GuardCdhValidator}.
 */
@RunWith(MockitoJUnitRunner.class)
public class S3GuardCdhValidatorTest {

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
   * s3gEnabled is a Boolean rendered with toString, so the account mock returns "true" or "false";
   * passing null would throw a NullPointerException before the validator runs.
   */
  private Collection<Validation> performValidationTestCase(Release cdhRelease,
      Boolean s3gEnabled) {
    Mockito.when(connector.getAccount()).thenReturn(account);
    Mockito.when(context.getCluster()).thenReturn(cluster);
    Mockito.when(cluster.getCdhVersion()).thenReturn(cdhRelease);
    Mockito.when(account.getConfigValue(S3GuardParams.ENABLED.getTemplateName()))
        .thenReturn(s3gEnabled.toString());

    S3GuardCdhValidator validator = new S3GuardCdhValidator();
    return validator.validate(shr, connector, context);
  }

  @Test
  public void testS3GuardDisabled() {
    // lowerEndpoint is the lower bound of the SUPPORTED_CDH range. With S3Guard off, no result is
    // expected regardless of release.
    Release release = S3GuardParams.SUPPORTED_CDH.lowerEndpoint();
    Collection<Validation> results = performValidationTestCase(release, false);
    Assert.assertTrue(results.isEmpty());
  }

  @Test
  public void testS3GuardOnSupportedCdh() {
    Release release = S3GuardParams.SUPPORTED_CDH.lowerEndpoint();
    Collection<Validation> results = performValidationTestCase(release, true);
    Assert.assertTrue(results.isEmpty());
  }

  @Test
  public void testS3GuardOnUnsupportedCdh() {
    // prevMajorRelease steps one major release below the lower bound, placing the cluster outside
    // the supported range.
    Release release =
        S3GuardParams.SUPPORTED_CDH.lowerEndpoint().prevMajorRelease();
    Collection<Validation> results = performValidationTestCase(release, true);
    Assert.assertFalse(results.isEmpty());
    // getOnlyElement fails unless there is exactly one validation, so any extra message would
    // break the test. The expected warning key carries no arguments.
    Validation v1 = Iterables.getOnlyElement(results);
    Assert.assertEquals(MessageWithArgs.of(
            "message.s3guard.validator.unsupported_cdh.warning"),
        v1.getMessageWithArgs());
  }
}
