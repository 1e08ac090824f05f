/*
 * Tests HueSslValidator against the base HUE_SERVER role config group of a fresh Hue service. Each
 * test persists a cluster, a service and SSL configs, then validates inside a rolled-back
 * transaction. Results are matched by state and message text. tearDown wipes the persisted setup,
 * since it is created outside the rollback.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.server.cmf.AbstractBaseTest;

import java.util.Collection;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class HueSslValidatorTest extends AbstractServiceTest {

  @After
  public void tearDown() {
    cleanDatabase();
  }

  @Test
  public void testMissingCertOrKeyError() {
    // Create the seed cluster and service.
    TestUtils.createCluster(emf, sdp, "my_cluster", 5L);
    TestUtils.createService(emf, sdp, "hue", "HUE", "my_cluster");
    // SSL is turned on with neither a certificate nor a private key configured.
    TestUtils.createConfig(emf, sdp, "ssl_enable", "true",
        "hue", HueServiceHandler.RoleNames.HUE_SERVER.name());

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hue = cmfEM.findServiceByName("hue");
        DbRoleConfigGroup rcg = hue.getBaseRoleConfigGroup(
            HueServiceHandler.RoleNames.HUE_SERVER.name());
        // The context ties the service to its HUE_SERVER base group, which is where the SSL
        // configs were written.
        ValidationContext ctx = ValidationContext.of(hue, rcg);
        HueSslValidator validator = new HueSslValidator();

        Collection<Validation> validations = validator.validate(shr, ctx);
        // Exactly two results are expected, one per missing file; the loop below only looks at
        // ERROR entries.
        Assert.assertEquals(2, validations.size());
        boolean keyError = false;
        boolean certError = false;
        for (Validation val : validations) {
          if (val.getState() == Validation.ValidationState.ERROR) {
            // Matched by substring with else-if, so a message naming both items would count only
            // as the key error.
            if (val.getMessage().contains("SSL private key")) {
              keyError = true;
            } else if (val.getMessage().contains("SSL certificate")) {
              certError = true;
            }
          }
        }
        Assert.assertTrue("Expecting SSL private key error", keyError);
        Assert.assertTrue("Expecting SSL cert error", certError);
      }
    });
  }

  @Test
  public void testSslEnabledWarning() {
    // Create the seed cluster and service.
    TestUtils.createCluster(emf, sdp, "my_cluster", 5L);
    TestUtils.createService(emf, sdp, "hue", "HUE", "my_cluster");
    // HTTPS is off but a certificate is set and no private key is set; the test expects a single
    // warning, so the missing key is not reported while SSL is off.
    TestUtils.createConfig(emf, sdp, "ssl_enable", "false",
        "hue", HueServiceHandler.RoleNames.HUE_SERVER.name());
    TestUtils.createConfig(emf, sdp, "ssl_certificate", "/foo/bar",
        "hue", HueServiceHandler.RoleNames.HUE_SERVER.name());

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hue = cmfEM.findServiceByName("hue");
        DbRoleConfigGroup rcg = hue.getBaseRoleConfigGroup(
            HueServiceHandler.RoleNames.HUE_SERVER.name());
        ValidationContext ctx = ValidationContext.of(hue, rcg);
        HueSslValidator validator = new HueSslValidator();

        Collection<Validation> validations = validator.validate(shr, ctx);
        // Exactly one result is expected, and it must be a WARNING whose message mentions HTTPS
        // being disabled.
        Assert.assertEquals(1, validations.size());
        boolean sslWarning = false;
        for (Validation val : validations) {
          if (val.getState() == Validation.ValidationState.WARNING &&
              val.getMessage().contains("HTTPS is disabled")) {
            sslWarning = true;
          }
        }
        Assert.assertTrue("Expecting SSL warning", sslWarning);
      }
    });
  }
}
