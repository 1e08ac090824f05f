/*
 * Verifies that every parameter default passes its own validation, for every supported release and
 * for each service and role handler the registry returns. A stub ValidationContext serves mocked
 * cluster, host and config objects plus a per-handler mocked DbService, so validation runs against
 * mocks. A default counts as valid when validation yields exactly one result whose state is CHECK
 * or WARNING. Parameters with no default for a release are skipped.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class ParamDefaultsAreValidTest extends MockBaseTest {

  /**
   * The base class is built with all twelve arguments null; the overrides below return the mocks
   * and the fields the test assigns instead.
   */
  private static class TestValidationContext extends ValidationContext  {
    /**
     * The test reassigns service for each handler and paramSpec for each parameter checked, so a
     * single context is reused across the whole loop.
     */
    DbService service = null;
    ParamSpec<?> paramSpec = null;
    DbCluster cluster = Mockito.mock(DbCluster.class);
    DbHost host = Mockito.mock(DbHost.class);
    DbConfig config = Mockito.mock(DbConfig.class);

    TestValidationContext() {
      super(null, null, null, null, null, null, null, null, null, null, null, null);
      // Config attribute is "host_triggers", and the host stub has no cluster, ID "1" and name
      // "Test".
      Mockito.when(config.getAttr()).thenReturn("host_triggers");
      Mockito.when(host.getCluster()).thenReturn(null);
      Mockito.when(host.getHostId()).thenReturn("1");
      Mockito.when(host.getName()).thenReturn("Test");
    }

    @Override
    public ParamSpec<?> getParamSpec() {
      return paramSpec;
    }

    @Override
    public DbConfig getConfig() {
      return config;
    }

    @Override
    public DbCluster getCluster() {
      return cluster;
    }

    @Override
    public DbService getService() {
      return service;
    }

    @Override
    public DbHost getHost() {
      return host;
    }

    @Override
    public Enums.ConfigScope getLevel() {
      return Enums.ConfigScope.UNKNOWN;
    }

    @Override
    public ValidationContext detail(ParamSpec<?> paramSpec, DbConfig config) {
      // Returning this context means any detail step still sees the outer paramSpec and the mocked
      // config.
      return this; // We don't do this in this class.
    }

  }

  @Test
  public void testParamDefaultsAreValid() {
    TestValidationContext vc = new TestValidationContext();
    for (Release version : CdhReleases.SUPPORTED) {
      // for each service
      for (ServiceHandler h : shr.getAllByVersion(version)) {
        // A fresh mock per handler carries the release under test and the shared cluster mock, so
        // version-dependent validation sees the right release.
        vc.service = Mockito.mock(DbService.class);
        Mockito.when(vc.service.getCluster()).thenReturn(vc.cluster);
        Mockito.when(vc.service.getServiceVersion()).thenReturn(version);

        // service specs
        for (ParamSpec<?> p : h.getConfigSpec().getParams()) {
          // The service type is stubbed only in this loop. If a handler has no service params, its
          // role params see Mockito's default null for getServiceType.
          Mockito.when(vc.service.getServiceType()).thenReturn(h.getServiceType());
          check(p, version, h, vc);
        }
        // role specs
        for (RoleHandler rh : h.getRoleHandlers()) {
          for (ParamSpec<?> p : rh.getConfigSpec().getParams()) {
            check(p, version, h, vc);
          }
        }
      }
    }
  }

  /*
   * Checks that param has exactly one validation suggestion; that suggestion must be of type
   * check or warning (only used with default values -- what we are checking to validate that
   * default values are valid, as in not themselves invalid)
   */
  void check(ParamSpec<?> p, Release version, ServiceHandler sh, TestValidationContext vc) {
    // The default is looked up per release, so a param whose default exists only for some releases
    // is checked only for those.
    Object def = p.getDefaultValue(version);
    if (def != null) {
      vc.paramSpec = p;

      // The cast requires every registered ParamSpec to be a ParamSpecImpl; a ClassCastException
      // here fails the test.
      Collection<Validation> validations =
              ((ParamSpecImpl)p).validate(shr, vc, def);
      // getOnlyElement throws if validation returns zero or several results, which also fails the
      // test.
      Validation.ValidationState state = Iterables.getOnlyElement(validations).getState();
      // these are the two states suggesting that it's ok to show to the customer
      if (!Validation.ValidationState.CHECK.equals(state) &&
          !Validation.ValidationState.WARNING.equals(state)) {
        Assert.fail("Default value of " + p + " (" + def + ") is invalid");
      }
    }
  }
}
