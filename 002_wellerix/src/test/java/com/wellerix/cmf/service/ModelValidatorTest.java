/*
 * Checks that when a model validator runs a validator that throws an OptimisticLockException
 * inside a transaction, the test sees a PersistenceException. A cluster is persisted, then a
 * minimal validator subclass built from a one-parameter config spec and the always-failing
 * validator is asked to validate that cluster. Because OptimisticLockException is a subclass of
 * the JPA PersistenceException, the exception thrown by the validator satisfies the test's
 * expected type.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.notification.NotificationProducer;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ConfigSpecImpl;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import javax.persistence.OptimisticLockException;
import javax.persistence.PersistenceException;

import org.junit.Test;

/**
 * Unit test that an optimistic lock failure raised by a validator surfaces
 * as a {@link PersistenceException}.
 */
public class ModelValidatorTest extends AbstractServiceTest {

  /**
   * Validator whose validate call always throws; its other methods return fixed values only so
   * that it can be registered with a model validator.
   */
  private static final Validator FAILING_VALIDATOR = new Validator() {

    @Override
    public boolean isSuppressible() {
      return false;
    }

    public NotificationProducer.NotificationType getType() {
      return NotificationProducer.NotificationType.HEALTH;
    }

    @Override
    public String getNotificationProducerId() {
      return "test";
    }

    @Override
    public String getDisplayName() {
      return "test";
    }

    @Override
    public String getDescription() {
      return "test";
    }

    @Override
    public Collection<Validation> validate(ServiceHandlerRegistry shr,
                                           ValidationContext context) {
      // Being a JPA PersistenceException subtype, this exception matches the test's expected
      // exception class.
      throw new OptimisticLockException();
    }

  };

  /**
   * Each chained builder call is cast back to StringParamSpec.Builder so that the next builder
   * call resolves on that type.
   */
  private static final StringParamSpec FAKE_PARAMSPEC = ((StringParamSpec.Builder) ((StringParamSpec.Builder) ((StringParamSpec.Builder) ((StringParamSpec.Builder) StringParamSpec.builder()
    .i18nKeyPrefix("fake.cdh3.param"))
    .templateName("fake_cdh3_param"))
    .supportedVersions("fake.cdh3.param", Constants.SERVICE_CDH5_VERSION_RANGE))
    .defaultValue("foo"))
    .build();

  /**
   * Config spec holding just the fake parameter, an empty second set and the CDH 5.0.0 release.
   */
  private static final ConfigSpecImpl FAKE_CONFIG = new ConfigSpecImpl(Collections.singleton(FAKE_PARAMSPEC), Sets.newHashSet(), CdhReleases.CDH5_0_0);

  @Test(expected = PersistenceException.class)
  public void test() throws IOException {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The cluster is persisted in the same transaction before validation, so the validation
        // context refers to a stored entity.
        DbCluster cluster = new DbCluster("c1", 4L);
        cmfEM.persistCluster(cluster);
        new FailingModelValidtor(FAKE_CONFIG, FAILING_VALIDATOR).validate(shr, FAILING_VALIDATOR, ValidationContext.of(cluster));
      }
    });
  }

  /**
   * Exists only to pass the failing validator as the sole entry of the validator list through the
   * superclass constructor.
   */
  static class FailingModelValidtor extends AbstractModelValidator {

    public FailingModelValidtor(ConfigSpec configSpec, Validator validator) {
      super(configSpec, Collections.singletonList(validator));
    }

  }

}
