/*
 * Checks that the Sqoop service handler's extra validators include a deprecation validator
 * carrying the expected warning message id and notification producer id. before() builds the
 * handler at the lowest supported release from a mocked data provider. The test scans the returned
 * collection for a DeprecatedServiceValidator and then asserts its two identifiers.
 */
package com.wellerix.cmf.service.sqoop;

import static com.wellerix.cmf.version.CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validator;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.OperationsManager;

import java.util.Collection;

import org.junit.Before;
import org.junit.Test;

public class SqoopServiceHandlerTest {
  private SqoopServiceHandler sqoopServiceHandler;

  @Before
  public void before() throws Exception {
    ServiceDataProvider serviceDataProvider = mock(ServiceDataProvider.class);
    // Both managers are stubbed to return mocks, so calls to them yield mock objects instead of
    // Mockito's default null.
    when(serviceDataProvider.getOperationsManager())
        .thenReturn(mock(OperationsManager.class));
    when(serviceDataProvider.getFeatureManager())
        .thenReturn(mock(FeatureManager.class));
    sqoopServiceHandler = new SqoopServiceHandler(serviceDataProvider,
        LOWEST_SUPPORTED_CDH_RELEASE);
  }

  @Test
  public void getAdditionalValidatorsReturnsCollectionContainingDeprecationWarningValidator()
      throws Exception {
    Collection<Validator> validators = sqoopServiceHandler.getAdditionalValidators();

    DeprecatedServiceValidator deprecatedServiceValidator = null;
    // If several validators match, the last one found is kept. If none match, the variable stays
    // null and assertNotNull fails.
    for (Validator validator : validators) {
      if (validator instanceof DeprecatedServiceValidator) {
        deprecatedServiceValidator = (DeprecatedServiceValidator) validator;
      }
    }

    assertNotNull(deprecatedServiceValidator);
    assertEquals("message.sqoop2.deprecationWarning",
        deprecatedServiceValidator.getWarningMessageId());
    assertEquals("sqoop_deprecation_validator",
        deprecatedServiceValidator.getNotificationProducerId());
  }
}
