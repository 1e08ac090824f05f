/*
 * Checks the secure web UI validator from SecurityUtils against a mock cluster with HDFS,
 * MAPREDUCE, YARN and IMPALA services. Each test gets a validator from sdp and runs it on one
 * service at a time through testValidation, which expects either no validations or exactly one
 * with a given state and message. Without Kerberos no service is flagged, whether or not the
 * secure web UI param is set. With Kerberos enabled, every service gets the same disabled warning.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.security.components.SecurityUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SecureWebUIValidatorTest extends MockBaseTest {

  private MockTestCluster cluster;

  @Before
  public void setupCluster() {
    // A new cluster is built before every test, so each test starts from the same four services.
    // The services are later looked up by the names the builder gives them, such as HDFS1.
    cluster = MockTestCluster.builder(this).cdhVersion(CdhReleases.LATEST_CDH5_RELEASE)
        .services("HDFS", "MAPREDUCE",
            "YARN",
            "IMPALA").build();
  }

  @Test
  public void testValidationSuccess() {
    Validator validator = SecurityUtils.getSecureWebUIValidator(sdp);

    testValidation(validator, cluster.getService("HDFS1"), null, null);
    testValidation(validator, cluster.getService("MAPREDUCE1"), null, null);
    testValidation(validator, cluster.getService("YARN1"), null, null);
    testValidation(validator, cluster.getService("IMPALA1"), null, null);
  }

  @Test
  public void testValidationFailure() {
    // Kerberos is enabled before the validator runs. testValidationSuccess checks the same four
    // services without this call and expects no validations.
    cluster.enableKerberos();
    Validator validator = SecurityUtils.getSecureWebUIValidator(sdp);

    // The message key takes the display name of SECURE_WEB_UI as its only argument. The whole
    // message, arguments included, is compared for equality in testValidation.
    final MessageWithArgs expectedMessage =
        MessageWithArgs.of("message.security.secure_web_ui_disabled_warning",
            new String[]{SecurityParams.SECURE_WEB_UI.getDisplayName()});

    testValidation(validator, cluster.getService("HDFS1"),
        Validation.ValidationState.WARNING, expectedMessage);
    testValidation(validator, cluster.getService("MAPREDUCE1"),
        Validation.ValidationState.WARNING, expectedMessage);
    testValidation(validator, cluster.getService("YARN1"),
        Validation.ValidationState.WARNING, expectedMessage);
    testValidation(validator, cluster.getService("IMPALA1"),
        Validation.ValidationState.WARNING, expectedMessage);
  }

  @Test
  public void testValidationSuccess2() {
    Validator validator = SecurityUtils.getSecureWebUIValidator(sdp);

    // Kerberos stays off here, so setting the param to true on three services and leaving IMPALA1
    // unset must still produce no validations for any of them.
    createConfig(cluster.getService("HDFS1"), (ParamSpec) SecurityParams.SECURE_WEB_UI,
        true);
    createConfig(cluster.getService("MAPREDUCE1"),
        (ParamSpec) SecurityParams.SECURE_WEB_UI, true);
    createConfig(cluster.getService("YARN1"), (ParamSpec) SecurityParams.SECURE_WEB_UI,
        true);

    testValidation(validator, cluster.getService("HDFS1"), null, null);
    testValidation(validator, cluster.getService("MAPREDUCE1"), null, null);
    testValidation(validator, cluster.getService("YARN1"), null, null);
    testValidation(validator, cluster.getService("IMPALA1"), null, null);
  }

  private void testValidation(Validator validator, DbService service,
      Validation.ValidationState expectedState, MessageWithArgs expectedMessage) {
    ValidationContext vc = ValidationContext.of(service);
    Collection<Validation> validations = validator.validate(shr, vc);

    if (expectedState != null) {
      // getOnlyElement throws if the collection is empty or holds more than one validation, so a
      // second warning for the same service also fails the test.
      Validation err = Iterables.getOnlyElement(validations);
      Assert.assertEquals(err.getState(), expectedState);
      Assert.assertEquals(err.getMessageWithArgs(), expectedMessage);
    } else {
      Assert.assertTrue(validations.size() == 0);
    }
  }
}
