/*
 * Tests AbstractRoleParamSpec validation and parsing with a minimal subclass and Mockito mocks.
 * The subclass accepts only roles of type fooType and is built as required with a CDH4 supported
 * version range. Setup mocks a service-level validation context, a dependency role with its own
 * service, and an entity manager that resolves role names. Validation tests change the test
 * service's version or pass a null role, and each expects a single CHECK or ERROR result. The
 * parse test installs the mocked entity manager as the current one and removes it afterwards.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class AbstractRoleParamSpecTest {

  /**
   * Implements the abstract hooks with fixed answers; the only valid role type is fooType, which
   * matches the mocked dependency role.
   */
  private static class MockRoleParamSpec extends AbstractRoleParamSpec {

    protected MockRoleParamSpec(Builder<?> builder) {
      super(builder);
    }

    @Override
    protected List<DbRole> getValidRoles(CmfEntityManager cmfEM,
        DbService service) {
      return null;
    }

    /**
     * Self-typed builder, so ParamSpecImpl.Builder's chained setters return this builder type and
     * build produces a MockRoleParamSpec.
     */
    public static class Builder<S extends Builder<S>> extends
        ParamSpecImpl.Builder<S, DbRole> {

      protected Builder() {
        // No-op
      }

      @Override
      public MockRoleParamSpec build() {
        return new MockRoleParamSpec(this);
      }
    }

    public static Builder<?> builder() {
      return new Builder<>();
    }

    @Override
    protected Set<String> getValidRoleTypes() {
      return ImmutableSet.of("fooType");
    }

    @Override
    public boolean isSuppressible() {
      return false;
    }

  }

  private MockRoleParamSpec mrps;
  private DbService dependencyService;
  private DbRole dependencyRole;
  private DbService testService;
  private CmfEntityManager cmfEM;
  Map<String, Object> props;
  private ServiceHandlerRegistry shr;
  private ValidationContext vc;

  @Before
  public void setup() {
    // The required flag and the CDH4 range are the settings the validation tests exercise: a null
    // role and a CDH3 service version each lead to ERROR.
    mrps =
        MockRoleParamSpec.builder().i18nKeyPrefix("blah")
            .templateName("mock_rps")
            .supportedVersions("mock_rps",
                Constants.SERVICE_CDH4_VERSION_RANGE)
            .required(true).build();

    dependencyService = Mockito.mock(DbService.class);
    Mockito.when(dependencyService.getServiceVersion())
        .thenReturn(CdhReleases.CDH4_0_0);

    testService = Mockito.mock(DbService.class);
    Mockito.when(testService.getServiceVersion())
        .thenReturn(CdhReleases.CDH4_0_0);

    // Service-level context for testService whose getParamSpec returns the spec under test.
    vc = Mockito.mock(ValidationContext.class);
    Mockito.when(vc.getLevel()).thenReturn(Enums.ConfigScope.SERVICE);
    Mockito.when(vc.getService()).thenReturn(testService);
    Mockito.doReturn(mrps).when(vc).getParamSpec();

    // Role type fooType matches getValidRoleTypes and its service reports CDH4, so by default this
    // role should validate.
    dependencyRole = Mockito.mock(DbRole.class);
    Mockito.when(dependencyRole.getName()).thenReturn("mockRole");
    Mockito.when(dependencyRole.getService()).thenReturn(dependencyService);
    Mockito.when(dependencyRole.getRoleType()).thenReturn("fooType");

    cmfEM = Mockito.mock(CmfEntityManager.class);
    Mockito.when(cmfEM.findRoleByName("mockRole")).thenReturn(dependencyRole);
    // nullRole resolves to null, which tests parse on a name with no matching role.
    Mockito.when(cmfEM.findRoleByName("nullRole")).thenReturn(null);

    props = Maps.newHashMap();
    props.put("mock_rps", "mockRole");

    shr = Mockito.mock(ServiceHandlerRegistry.class);
  }

  @Test
  public void testValidateDependentRoleVersionMatch()
      throws DaemonRoleHandler.ProcessSupplierException {
    // Both services are at CDH4_0_0, inside the supported range, giving exactly one CHECK
    // validation.
    Assert.assertEquals(Validation.ValidationState.CHECK,
        Iterables.getOnlyElement(mrps.validate(shr, vc, dependencyRole))
            .getState());
  }

  @Test
  public void testValidateDependentRoleVersionMismatch()
      throws DaemonRoleHandler.ProcessSupplierException {
    // Moving only the test service to CDH3_0_0 turns the single result into ERROR.
    Mockito.when(testService.getServiceVersion())
        .thenReturn(CdhReleases.CDH3_0_0);
    Assert.assertEquals(Validation.ValidationState.ERROR,
        Iterables.getOnlyElement(mrps.validate(shr, vc, dependencyRole))
            .getState());
  }

  @Test
  public void testValidateDependentRoleCannotBeNull()
      throws DaemonRoleHandler.ProcessSupplierException {
    Assert.assertEquals(Validation.ValidationState.ERROR,
        Iterables.getOnlyElement(mrps.validate(shr, vc, null)).getState());
  }

  @Test
  public void testParse() {
    // "none" and the empty string are expected to parse to null while no current entity manager is
    // set.
    Assert.assertNull(mrps.parse("none"));
    Assert.assertNull(mrps.parse(""));
    try {
      // parse resolves role names through the static current entity manager, so the mock is
      // installed here and reset in finally to keep it from leaking into other tests.
      CmfEntityManager.setCurrentCmfEntityManager(cmfEM);
      Assert.assertEquals("mockRole", mrps.parse("mockRole").getName());
      Assert.assertEquals(null, mrps.parse("nullRole"));
    } finally {
      CmfEntityManager.setCurrentCmfEntityManager(null);
    }
    // null input is likewise expected to give null after the manager is cleared.
    Assert.assertNull(mrps.parse(null));
  }
}
