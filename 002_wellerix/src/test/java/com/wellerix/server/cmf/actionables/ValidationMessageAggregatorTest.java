/*
 * Tests that ValidationMessageAggregator turns a Validation into an Actionable whose link text,
 * details and URL depend on the entity the validation is about. The mocks are built once and
 * shared as statics, with role, role config group and service all pointing back to the same
 * service and cluster. Most tests first check a plain validation on the entity, where the link
 * text is the message and the URL is a fixed page for that entity. They then add a ParamSpec and
 * config, where the link text becomes the param display name, the message moves to the details,
 * and the URL comes from a CmfPath.GenericConfig dialog builder. Tests re-stub the shared config
 * and container mocks, so each one must set the scope it needs before building its context.
 */
package com.wellerix.server.cmf.actionables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.CmfPath;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests for {@link ValidationMessageAggregator}.
 */
public class ValidationMessageAggregatorTest {

  private static ServiceHandlerRegistry shr;
  private static DbCluster cluster;
  private static DbService service;
  private static DbRole role;
  private static DbRoleConfigGroup rcg;
  private static DbHost host;
  private static DbConfig config;
  private static DbConfigContainer container;
  private static ParamSpec<?> ps;

  /**
   * These IDs appear in the literal expected URLs. For example, SERVICE_ID 1 and ROLE_ID 2 give
   * "/cmf/services/1/instances/2/status".
   */
  private static final Long SERVICE_ID = 1L;
  private static final Long ROLE_ID = 2L;
  private static final Long HOST_ID = 3L;
  private static final Long CONTAINER_ID = 4L;

  /**
   * Runs once for the whole class, before any test. Stubs set here are never reset between tests.
   */
  @BeforeClass
  public static void setup() {
    shr = mock(ServiceHandlerRegistry.class);
    cluster = mock(DbCluster.class);
    when(cluster.getName()).thenReturn("cluster1");

    service = mock(DbService.class);
    when(service.getId()).thenReturn(SERVICE_ID);
    when(service.getCluster()).thenReturn(cluster);
    when(service.getDisplayName()).thenReturn("service1");
    when(service.getServiceType()).thenReturn("serviceType1");

    host = mock(DbHost.class);
    when(host.getId()).thenReturn(HOST_ID);

    rcg = mock(DbRoleConfigGroup.class);
    // The group is stubbed as non-base. testRCGTextAndLink expects its name, rcgName, as the q
    // query on the config page of its service.
    when(rcg.isBase()).thenReturn(false);
    when(rcg.getDisplayName()).thenReturn("rcg1");
    when(rcg.getService()).thenReturn(service);
    when(rcg.getName()).thenReturn("rcgName");

    role = mock(DbRole.class);
    when(role.getId()).thenReturn(ROLE_ID);
    when(role.getService()).thenReturn(service);
    when(role.getDisplayName()).thenReturn("role1");
    when(role.getRoleType()).thenReturn("roleType1");
    when(role.getHost()).thenReturn(host);
    // The role points to the shared service, host and group, so a context built on the role can
    // reach every one of them.
    when(role.getRoleConfigGroup()).thenReturn(rcg);

    ps = mock(ParamSpec.class);
    when(ps.getDisplayName()).thenReturn("psDisplay");
    // The display name is stubbed both as a plain string and as a message. Every detailed case
    // expects "psDisplay" as the link text.
    when(ps.getDisplayNameMessage()).thenReturn(MessageWithArgs.of("psDisplay"));
    when(ps.getTemplateName()).thenReturn("psTemplate");

    // Left unstubbed here. Each test sets its config scope and owning entity before calling
    // vc.detail.
    config = mock(DbConfig.class);
    container = mock(DbConfigContainer.class);
    when(container.getId()).thenReturn(CONTAINER_ID);
  }

  /**
   * Nests the given validation inside a new Validation built with a mock Validator and the flag
   * false. Every test passes this nested form to the aggregator.
   */
  private Validation wrapValidation(Validation v) {
    Validator validator = mock(Validator.class);
    return new Validation(validator, false, v);
  }

  @Test
  public void testRoleTextAndLink() {
    // First simple validation directly on role.
    ValidationContext vc = ValidationContext.of(role);
    // This warning has no param detail, so the link text is the message "foo". The URL is the role
    // status page, built from service id 1 and role id 2.
    Validation v = wrapValidation(Validation.warning(vc, MessageWithArgs.of("foo")));
    Actionable amr = ValidationMessageAggregator.createActionable(shr, v);
    assertEquals("foo", amr.getLink().getText());
    assertEquals("/cmf/services/1/instances/2/status", amr.getLink().getUrl());

    // Now a more detailed validation on a ps.
    when(config.getConfigScope()).thenReturn(Enums.ConfigScope.ROLE);
    when(config.getService()).thenReturn(service);
    // With scope ROLE, the detail on ps and config is expected to link to the role-level config
    // dialog for this param.
    vc = vc.detail(ps, config);

    v = wrapValidation(Validation.error(vc, MessageWithArgs.of("bar")));
    amr = ValidationMessageAggregator.createActionable(shr, v);
    assertEquals("psDisplay", amr.getLink().getText());
    assertEquals("bar", amr.getDetails());
    // The expected URL comes from CmfPath itself. The assertion therefore checks which dialog
    // builder the aggregator picks, not the URL format.
    String url = CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(role, ps);
    assertEquals(url, amr.getLink().getUrl());
  }

  @Test
  public void testRCGTextAndLink() {
    // First simple validation directly on rcg.
    ValidationContext vc = ValidationContext.of(service, rcg);
    Validation v = wrapValidation(Validation.warning(vc, MessageWithArgs.of("foo")));
    Actionable amr = ValidationMessageAggregator.createActionable(shr, v);
    assertEquals("foo", amr.getLink().getText());
    // The group resolves through its service, id 1, and its name rcgName.
    assertEquals("/cmf/services/1/config?q=rcgName", amr.getLink().getUrl());

    // Now a more detailed validation on a ps.
    when(config.getConfigScope()).thenReturn(Enums.ConfigScope.ROLE_CONFIG_GROUP);
    when(config.getService()).thenReturn(service);
    vc = vc.detail(ps, config);

    v = wrapValidation(Validation.error(vc, MessageWithArgs.of("bar")));
    amr = ValidationMessageAggregator.createActionable(shr, v);
    assertEquals("psDisplay", amr.getLink().getText());
    assertEquals("bar", amr.getDetails());
    String url = CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(rcg, ps);
    assertEquals(url, amr.getLink().getUrl());
  }

  @Test
  public void testServiceTextAndLink() {
    // First simple validation directly on svc.
    ValidationContext vc = ValidationContext.of(service);
    // The service-level warning is given the CASTING category. The expected URL is the service
    // instances page, "/cmf/services/1/instances", built from service id 1.
    Validation v = wrapValidation(Validation.warning(vc.detail(ValidationContext.Category.CASTING),
        MessageWithArgs.of("foo")));
    Actionable amr = ValidationMessageAggregator.createActionable(shr, v);
    assertEquals("foo", amr.getLink().getText());
    assertEquals("/cmf/services/1/instances", amr.getLink().getUrl());

    // Now a more detailed validation on a ps.
    when(config.getConfigScope()).thenReturn(Enums.ConfigScope.SERVICE);
    when(config.getService()).thenReturn(service);
    vc = vc.detail(ps, config);

    v = wrapValidation(Validation.error(vc, MessageWithArgs.of("bar")));
    amr = ValidationMessageAggregator.createActionable(shr, v);
    assertEquals("psDisplay", amr.getLink().getText());
    assertEquals("bar", amr.getDetails());
    String url = CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(service, ps);
    assertEquals(url, amr.getLink().getUrl());
  }

  @Test
  public void testHostTestAndLink() {
    // First simple validation directly on host.
    ValidationContext vc = ValidationContext.of(host);
    Validation v = wrapValidation(Validation.warning(vc, MessageWithArgs.of("foo")));
    Actionable amr = ValidationMessageAggregator.createActionable(shr, v);
    assertEquals("foo", amr.getLink().getText());
    // Host id 3 gives the host status page under hardware.
    assertEquals("/cmf/hardware/hosts/3/status", amr.getLink().getUrl());

    // Now a more detailed validation on a ps.
    when(config.getConfigScope()).thenReturn(Enums.ConfigScope.HOST);
    when(config.getHost()).thenReturn(host);
    vc = vc.detail(ps, config);

    v = wrapValidation(Validation.error(vc, MessageWithArgs.of("bar")));
    amr = ValidationMessageAggregator.createActionable(shr, v);
    assertEquals("psDisplay", amr.getLink().getText());
    assertEquals("bar", amr.getDetails());
    String url = CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(host, ps);
    assertEquals(url, amr.getLink().getUrl());
  }

  @Test
  public void testAllHostsTestAndLink() {
    // Only the container type separates this test from testScmTestAndLink. ALL_HOSTS is expected
    // to map to the all-hosts dialog.
    when(container.getConfigTypeEnum()).thenReturn(Enums.ConfigContainerType.ALL_HOSTS);

    // Validation directly on container.
    ValidationContext vc = ValidationContext.of(container);

    // Now a more detailed validation on a ps.
    when(config.getConfigScope()).thenReturn(Enums.ConfigScope.CONFIG_CONTAINER);
    when(config.getConfigContainer()).thenReturn(container);
    vc = vc.detail(ps, config);

    Validation v = wrapValidation(Validation.error(vc, MessageWithArgs.of("bar")));
    Actionable amr = ValidationMessageAggregator.createActionable(shr, v);
    assertEquals("psDisplay", amr.getLink().getText());
    assertEquals("bar", amr.getDetails());
    // This builder takes only the param spec and no entity.
    String url = CmfPath.GenericConfig.buildUrlForAllHostsDialogWithParamSpec(ps);
    assertEquals(url, amr.getLink().getUrl());
  }

  @Test
  public void testScmTestAndLink() {
    // The same container stubbed as SCM is expected to map to the settings dialog instead.
    when(container.getConfigTypeEnum()).thenReturn(Enums.ConfigContainerType.SCM);

    // Validation directly on container.
    ValidationContext vc = ValidationContext.of(container);

    // Now a more detailed validation on a ps.
    when(config.getConfigScope()).thenReturn(Enums.ConfigScope.CONFIG_CONTAINER);
    when(config.getConfigContainer()).thenReturn(container);
    vc = vc.detail(ps, config);

    Validation v = wrapValidation(Validation.error(vc, MessageWithArgs.of("bar")));
    Actionable amr = ValidationMessageAggregator.createActionable(shr, v);
    assertEquals("psDisplay", amr.getLink().getText());
    assertEquals("bar", amr.getDetails());
    String url = CmfPath.GenericConfig.buildUrlForSettingsDialogWithParamSpec(ps);
    assertEquals(url, amr.getLink().getUrl());
  }

  @Test
  public void testUseValidation() {
    ValidationContext vc = ValidationContext.of(role);
    // A check-level validation on the role with no param detail is expected to be left out by
    // useValidation.
    Validation v = wrapValidation(Validation.check(vc, MessageWithArgs.of("foo")));
    assertFalse(ValidationMessageAggregator.useValidation(v));
    when(config.getConfigScope()).thenReturn(Enums.ConfigScope.ROLE);
    when(config.getService()).thenReturn(service);
    vc = vc.detail(ps, config);
    v = wrapValidation(Validation.error(vc, MessageWithArgs.of("foo")));
    // An error with a ROLE-scoped config on a role context is expected to be used.
    assertTrue(ValidationMessageAggregator.useValidation(v));
    // Only the config stub changes here, not v. Because the result then turns false, useValidation
    // must read the scope from the config at call time, and a ROLE_CONFIG_GROUP scope under a role
    // context is left out.
    when(config.getConfigScope()).thenReturn(Enums.ConfigScope.ROLE_CONFIG_GROUP);
    assertFalse(ValidationMessageAggregator.useValidation(v));
  }

}
