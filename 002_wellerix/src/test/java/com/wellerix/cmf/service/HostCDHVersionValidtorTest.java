/*
 * Tests HostCDHVersionValidator with mocks only, with no database. A mocked role points to an HDFS
 * service at CDH4_0_0 and to a host whose heartbeat reports the host CDH version. The test changes
 * that reported version and then the service type between validations. A fresh mocked
 * ServiceHandlerRegistry is passed on each call.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class HostCDHVersionValidtorTest {

  private final HostCDHVersionValidator validator = new HostCDHVersionValidator();

  @Test
  public void testHostCDHVersionValidator() {
    DbRole r = Mockito.mock(DbRole.class);
    DbService s = Mockito.mock(DbService.class);
    DbHost h = Mockito.mock(DbHost.class);

    Mockito.when(s.getServiceVersion()).thenReturn(CdhReleases.CDH4_0_0);
    Mockito.when(s.getServiceType()).thenReturn("HDFS");
    Mockito.when(r.getService()).thenReturn(s);
    Mockito.when(r.getHost()).thenReturn(h);

    DbHostHeartbeat hb = Mockito.mock(DbHostHeartbeat.class);
    Mockito.when(h.getHeartbeat()).thenReturn(hb);
    // A CDH4 host matches the CDH4 service, so the single result is CHECK; CDH5 and MIXED give
    // WARNING.
    Mockito.when(hb.getHostCDHVersion()).thenReturn(com.wellerix.cmf.model.Enums.HostCDHVersion.CDH4);
    checkValidation(r, false);

    Mockito.when(hb.getHostCDHVersion()).thenReturn(com.wellerix.cmf.model.Enums.HostCDHVersion.CDH5);
    checkValidation(r, true);

    Mockito.when(hb.getHostCDHVersion()).thenReturn(com.wellerix.cmf.model.Enums.HostCDHVersion.MIXED);
    checkValidation(r, true);

    // KeyTrustee Server produces no validation.
    Mockito.when(s.getServiceType()).thenReturn("KEYTRUSTEE_SERVER");
    Assert.assertTrue(validator.validate(Mockito.mock(ServiceHandlerRegistry.class), ValidationContext.of(r)).isEmpty());
  }

  /**
   * Expects exactly one validation; getOnlyElement fails on none or several. It asserts WARNING
   * when shouldGiveWarning is true and CHECK otherwise.
   */
  private void checkValidation(DbRole r, boolean shouldGiveWarning) {
    Collection<Validation> validationResult = validator.validate(Mockito
        .mock(ServiceHandlerRegistry.class), ValidationContext.of(r));
    Validation.ValidationState vs = Iterables.getOnlyElement(validationResult).getState();
    Assert.assertEquals(shouldGiveWarning ? Validation.ValidationState.WARNING :
                 Validation.ValidationState.CHECK, vs);
  }
}
