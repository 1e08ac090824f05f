/*
 * Unit tests that drive GenericConfigHelper against Mockito mocks of the model objects, handlers
 * and entity manager. They check which ParamSpecProperty entries, and which per-context
 * ParamSpecValue entries, it builds for hosts, roles, services, role config groups, clusters and
 * SCM settings. Each test stubs a handler's validateModel to return a ValidationCollection whose
 * contexts carry a boolean ParamSpec, a scope level and a DbConfig value; it then calls one helper
 * method and inspects the property count, the value order and the context names. Stubs from setup
 * route every service to one ServiceHandler and hosts to hh, and the helper methods at the bottom
 * layer further stubs on top, where a later stub for the same arguments replaces an earlier one,
 * so the order of calls within a test matters.
 */
package com.wellerix.server.web.cmf.config.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anySet;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.Tuples.BiTuple;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.ConfigContainerType;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.cmf.config.BaseConfigFilterStrategy;
import com.wellerix.server.web.cmf.config.CommonConfigOperation;
import com.wellerix.server.web.cmf.config.ConfigFilterStrategy;
import com.wellerix.server.web.cmf.config.GenericConfigResponse;
import com.wellerix.server.web.cmf.config.GenericConfigResponse.Builder;
import com.wellerix.server.web.cmf.config.ParamSpecProperty;
import com.wellerix.server.web.cmf.config.ParamSpecValue;
import com.wellerix.server.web.cmf.config.TemplateNameFilterStrategy;
import com.wellerix.server.web.cmf.config.components.GenericConfigHelper.OverridingOptions;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

@RunWith(MockitoJUnitRunner.class)
public class GenericConfigHelperTest {

  /**
   * Registry the helper reaches through the ServiceDataProvider; setup makes it return hh for
   * hosts and sh for any service.
   */
  @Mock private ServiceHandlerRegistry shr;
  @Mock private HostHandler hh;
  @Mock private ServiceHandler sh;
  @Mock private RoleHandler rh;
  /**
   * Entity manager passed to every helper call; unstubbed methods give Mockito defaults such as
   * null or empty collections, so each test stubs only the lookups its scenario needs.
   */
  @Mock private CmfEntityManager cmfEm;
  /**
   * Real object under test, rebuilt in setup before every test.
   */
  private GenericConfigHelper helper;

  @Before
  public void setup() {
    // The helper receives only this provider, so the registry mock has to be reachable through it
    // before any helper call resolves handlers.
    ServiceDataProvider serviceDataProvider = mock(ServiceDataProvider.class);
    when(serviceDataProvider.getServiceHandlerRegistry()).thenReturn(shr);
    helper = new GenericConfigHelper(serviceDataProvider);
    when(shr.getHostHandler()).thenReturn(hh);
    // Any DbService resolves to the shared handler sh; addTestPropertyForRole2 later adds a stub
    // for its own service mock, which wins for that exact argument.
    when(shr.get(any(DbService.class))).thenReturn(sh);
  }

  // =========================================================================
  // Hosts
  // =========================================================================

  @Test
  public void shouldAddHostOverrideToAllHostsIfValueIsDifferent() throws Exception {
    // All Hosts holds "false" while host00001 holds "true" for the same display and template name,
    // so the host differs from the cluster-wide value.
    DbHost overridingHost = createHost("host00001");

    String displayName = "same display name";
    String templateName = "same template name";
    addTestPropertyForHost(overridingHost, displayName, templateName, "true");
    addTestPropertyForAllHosts(displayName, templateName, "false");

    // With SHOW_ONLY_OVERRIDING_VALUES the helper is expected to fold the differing host value
    // into the All Hosts property instead of emitting a second property, hence one property
    // carrying two values.
    Collection<ParamSpecProperty> allHostsConfigs = helper.getConfigForAllHostsCascaded(cmfEm,
        ImmutableList.of(overridingHost), CommonConfigOperation.ALL,
        OverridingOptions.SHOW_ONLY_OVERRIDING_VALUES).getParamSpecProperties();

    assertEquals(1, allHostsConfigs.size());
    ParamSpecProperty property = Iterables.getOnlyElement(allHostsConfigs);
    assertEquals(2, property.getParamSpecValues().size());
    // Values are ordered with the All Hosts default first and the overriding host after it.
    ParamSpecValue allHostsValue = Iterables.get(property.getParamSpecValues(), 0);
    assertEquals("All Hosts", allHostsValue.getContextName());
    ParamSpecValue hostOverrideValue = Iterables.get(property.getParamSpecValues(), 1);
    assertEquals("host00001", hostOverrideValue.getContextName());
  }

  /**
   * Same layout as the previous test, but both levels hold "true", so the host entry adds nothing
   * and only the All Hosts value remains in the property.
   */
  @Test
  public void shouldNotAddHostOverrideToAllHostsIfValueIsTheSame() throws Exception {
    DbHost overridingHost = createHost("host00001");

    String displayName = "display name";
    String templateName = "template name";
    String value = "true";
    addTestPropertyForHost(overridingHost, displayName, templateName, value);
    addTestPropertyForAllHosts(displayName, templateName, value);

    Collection<ParamSpecProperty> allHostsConfigs = helper.getConfigForAllHostsCascaded(cmfEm,
        ImmutableList.of(overridingHost), CommonConfigOperation.ALL,
        OverridingOptions.SHOW_ONLY_OVERRIDING_VALUES).getParamSpecProperties();

    assertEquals(1, allHostsConfigs.size());
    ParamSpecProperty property = Iterables.getOnlyElement(allHostsConfigs);
    assertEquals(1, property.getParamSpecValues().size());
    ParamSpecValue allHostsValue = Iterables.get(property.getParamSpecValues(), 0);
    assertEquals("All Hosts", allHostsValue.getContextName());
  }

  /**
   * A lone host with one param yields one property whose single value is labelled with the host's
   * display name.
   */
  @Test
  public void shouldCreatePropertyForHost() throws Exception {
    DbHost host = createHost("host00001");
    addTestPropertyForHost(host, "display name", "template Name", "false");

    Collection<ParamSpecProperty> configsForHost = helper.getConfigForHost(cmfEm, host,
        CommonConfigOperation.ALL).getParamSpecProperties();

    assertEquals(1, configsForHost.size());
    ParamSpecProperty property = Iterables.getOnlyElement(configsForHost);
    assertEquals(1, property.getParamSpecValues().size());
    ParamSpecValue value = Iterables.getOnlyElement(property.getParamSpecValues());
    assertEquals("host00001", value.getContextName());
  }

  /**
   * Two param specs validated for one host must give two separate properties, each with one value
   * for that host.
   */
  @Test
  public void shouldCreateMultiplePropertiesForHost() throws Exception {
    DbHost host = createHost("host00001");

    ParamSpec<?> firstPs = createBooleanParamSpec("display name 1", "template Name 1");
    ParamSpec<?> secondPs = createBooleanParamSpec("display name 2", "template Name 2");
    ValidationContext firstVc = createHostValidationContext(host, firstPs, "false");
    ValidationContext secondVc = createHostValidationContext(host, secondPs, "false");
    // The collection is built here directly because addTestPropertyForHost would replace the
    // host's validateModel stub on each call, leaving only the second param.
    ValidationCollection hostValidations = createValidationCollection(firstVc, secondVc);
    when(hh.validateModel(shr, host)).thenReturn(hostValidations);

    Collection<ParamSpecProperty> configForHost = helper.getConfigForHost(cmfEm, host,
        CommonConfigOperation.ALL).getParamSpecProperties();

    assertEquals(2, configForHost.size());
    // The linked list inside the collection keeps insertion order, so the first context becomes
    // the first property.
    ParamSpecProperty firstProperty = Iterables.get(configForHost, 0);
    assertEquals(1, firstProperty.getParamSpecValues().size());
    ParamSpecValue firstPropertyValue = Iterables.getOnlyElement(firstProperty
        .getParamSpecValues());
    assertEquals("host00001", firstPropertyValue.getContextName());

    ParamSpecProperty secondProperty = Iterables.get(configForHost, 1);
    assertEquals(1, secondProperty.getParamSpecValues().size());
    ParamSpecValue secondPropertyValue = Iterables.getOnlyElement(secondProperty
        .getParamSpecValues());
    assertEquals("host00001", secondPropertyValue.getContextName());
  }

  // =========================================================================
  // Roles
  // =========================================================================

  @Test
  public void shouldCreatePropertyForRole() throws Exception {
    // Role values are labelled with the role's display name, which createRole sets to its
    // argument.
    DbRole role = createRole("role name");
    addTestPropertyForRole(role, "display name", "template Name", "false");

    Collection<ParamSpecProperty> configForRole = helper.getConfigForRole(cmfEm, role,
        CommonConfigOperation.ALL).getParamSpecProperties();

    assertEquals(1, configForRole.size());
    ParamSpecProperty property = Iterables.getOnlyElement(configForRole);
    assertEquals(1, property.getParamSpecValues().size());
    ParamSpecValue value = Iterables.getOnlyElement(property.getParamSpecValues());
    assertEquals("role name", value.getContextName());
  }

  // =========================================================================
  // Services
  // =========================================================================

  @Test
  public void shouldCreatePropertyForService() throws Exception {
    // A service-level value is labelled with the service display name followed by a Service-Wide
    // suffix.
    DbService service = createService("service name");
    addTestPropertyForService(service, "display name", "template name", "false");

    Collection<ParamSpecProperty> configForService = helper.getConfigForService(cmfEm, service,
        CommonConfigOperation.ALL).getParamSpecProperties();

    assertEquals(1, configForService.size());
    ParamSpecProperty property = Iterables.getOnlyElement(configForService);
    assertEquals(1, property.getParamSpecValues().size());
    ParamSpecValue value = Iterables.getOnlyElement(property.getParamSpecValues());
    assertEquals("service name (Service-Wide)", value.getContextName());
  }

  /**
   * Service and role config group share display and template names, so the helper folds both into
   * one property: the service-wide value first, then the group's value.
   */
  @Test
  public void shouldCreatePropertyForServiceAndRoleConfigGroups() throws Exception {
    DbService service = createService("service name");

    String displayName = "same display name";
    String templateName = "same template name";
    addTestPropertyForService(service, displayName, templateName, "false");

    DbRoleConfigGroup roleConfigGroup = createRoleConfigGroup("role config group name");
    addTestPropertyForRoleConfigGroup(service, roleConfigGroup, displayName, templateName, "false");

    Collection<ParamSpecProperty> configForService = helper.getConfigForService(cmfEm, service,
        CommonConfigOperation.ALL).getParamSpecProperties();

    assertEquals(1, configForService.size());
    ParamSpecProperty serviceProperty = Iterables.getOnlyElement(configForService);
    assertEquals(2, serviceProperty.getParamSpecValues().size());
    ParamSpecValue serviceValue = Iterables.get(serviceProperty.getParamSpecValues(), 0);
    assertEquals("service name (Service-Wide)", serviceValue.getContextName());
    ParamSpecValue roleConfigGroupValue = Iterables.get(serviceProperty.getParamSpecValues(), 1);
    assertEquals("role config group name", roleConfigGroupValue.getContextName());
  }

  /**
   * Service and group both hold "false" while one role holds "true"; only that role should be
   * added, as a third value.
   */
  @Test
  public void shouldAddRoleValueToServiceIfRoleHasDifferentValue() throws Exception {
    DbService service = createService("service name");

    String displayName = "same display name";
    String templateName = "same template name";
    addTestPropertyForService(service, displayName, templateName, "false");

    final DbRoleConfigGroup roleConfigGroup = createRoleConfigGroup("role config group name");
    when(roleConfigGroup.getService()).thenReturn(service);

    //prepare roles
    Function<DbRole, DbRole> prepareRole = new Function<DbRole, DbRole>() {
      // Every role reports the same service and group, so the helper can place each under this
      // service's group.
      @Override public DbRole apply(DbRole role) {
        when(role.getService()).thenReturn(service);
        when(role.getRoleConfigGroup()).thenReturn(roleConfigGroup);
        return role;
      }
    };
    DbRole role = prepareRole.apply(createRole("role name"));
    // Only the first role is reported as having overrides; the other two appear in getRoles but
    // are expected never to be read.
    when(roleConfigGroup.getRolesWithOverrides(anySet())).thenReturn(ImmutableSet.of(role));
    DbRole roleNoOverride1 = prepareRole.apply(createRole("role name2"));
    DbRole roleNoOverride2 = prepareRole.apply(createRole("role name3"));
    when(roleConfigGroup.getRoles()).thenReturn(ImmutableSet.of(role, roleNoOverride1, roleNoOverride2));

    // Registers the group's "false" value and wires rh as the role handler for this service and
    // group.
    addTestPropertyForRoleConfigGroup(service, roleConfigGroup, displayName, templateName, "false");

    // Set cluster-wide default ("false") and override.
    addTestPropertyForRole(role, roleConfigGroup, displayName, templateName, "true");

    // The service-level override lookup likewise names only the overriding role.
    when(service.getRolesWithOverrides(anySet())).thenReturn(ImmutableSet.of(role));

    Collection<ParamSpecProperty> configForService = helper.getConfigForService(cmfEm, service,
        CommonConfigOperation.ALL).getParamSpecProperties();

    assertEquals(1, configForService.size());
    ParamSpecProperty serviceProperty = Iterables.getOnlyElement(configForService);

    // Three values: service-wide, group, then the overriding role.
    assertEquals(3, serviceProperty.getParamSpecValues().size());

    ParamSpecValue serviceValue = Iterables.get(serviceProperty.getParamSpecValues(), 0);
    assertEquals("service name (Service-Wide)", serviceValue.getContextName());

    ParamSpecValue roleConfigGroupValue = Iterables.get(serviceProperty.getParamSpecValues(), 1);
    assertEquals("role config group name", roleConfigGroupValue.getContextName());

    ParamSpecValue roleValue = Iterables.get(serviceProperty.getParamSpecValues(), 2);
    assertEquals("role name", roleValue.getContextName());

    // Not doing anything since no overrides.
    Mockito.verify(roleNoOverride1, Mockito.never()).getConfigs();
    // Each of the three config accessors is checked, so reading a non-overriding role through any
    // of them fails the test.
    Mockito.verify(roleNoOverride1, Mockito.never()).getConfigsMap();
    Mockito.verify(roleNoOverride1, Mockito.never()).getEffectiveConfigs();
    Mockito.verify(roleNoOverride2, Mockito.never()).getConfigs();
    Mockito.verify(roleNoOverride2, Mockito.never()).getConfigsMap();
    Mockito.verify(roleNoOverride2, Mockito.never()).getEffectiveConfigs();
  }

  /**
   * The role holds "false" like its group, so no role entry is added and only the service and
   * group values remain.
   */
  @Test
  public void shouldNotAddRoleValueToServiceIfRoleValueIsTheSame() throws Exception {
    DbService service = createService("service name");

    String displayName = "same display name";
    String templateName = "same template name";
    addTestPropertyForService(service, displayName, templateName, "false");

    DbRoleConfigGroup roleConfigGroup = createRoleConfigGroup("role config group name");
    addTestPropertyForRoleConfigGroup(service, roleConfigGroup, displayName, templateName, "false");

    DbRole role = createRole("role name");
    addTestPropertyForRole(role, displayName, templateName, "false");

    // Even though the service lists the role as overriding, the equal value keeps it out of the
    // result.
    when(service.getRolesWithOverrides(anySet())).thenReturn(ImmutableSet.of(role));

    Collection<ParamSpecProperty> configForService = helper.getConfigForService(cmfEm, service,
        CommonConfigOperation.ALL).getParamSpecProperties();

    assertEquals(1, configForService.size());
    ParamSpecProperty serviceProperty = Iterables.getOnlyElement(configForService);
    assertEquals(2, serviceProperty.getParamSpecValues().size());
    ParamSpecValue serviceValue = Iterables.get(serviceProperty.getParamSpecValues(), 0);
    assertEquals("service name (Service-Wide)", serviceValue.getContextName());
    ParamSpecValue roleConfigGroupValue = Iterables.get(serviceProperty.getParamSpecValues(), 1);
    assertEquals("role config group name", roleConfigGroupValue.getContextName());
  }

  // =========================================================================
  // Multi-level + services
  // =========================================================================

  @SuppressWarnings("unchecked")
  @Test
  public void testGetConfigForClusterCascaded() throws Exception {
    // Cluster scenario: one service with a group and an overriding role, plus All Hosts with three
    // cluster hosts of which only one overrides; the helper should return a service property
    // followed by a host property.
    String serviceDisplayName = "same service display name";
    String templateName = "same service template name";
    String hostDisplayName = "same host display name";
    String hostTemplateName = "same host template name";

    // Create a service
    DbService service = createService("service name");
    addTestPropertyForService(service, serviceDisplayName, templateName, "false");

    // Create a role config group
    DbRoleConfigGroup roleConfigGroup = createRoleConfigGroup("role config group name");
    // Besides the group value, this makes rh the role handler for this service and group.
    addTestPropertyForRoleConfigGroup(service, roleConfigGroup, serviceDisplayName, templateName,
        "false");

    // Add a role to the role config group
    DbRole role = createRole("role name");
    // Links the role back to its group so the helper can resolve the role's parent while
    // cascading.
    when(role.getRoleConfigGroup()).thenReturn(roleConfigGroup);
    // The role's "true" differs from the group's "false", so it counts as an override.
    addTestPropertyForRole(role, roleConfigGroup, serviceDisplayName, templateName, "true");
    when(roleConfigGroup.getRoles()).thenReturn(ImmutableSet.of(role));
    when(roleConfigGroup.getRolesWithOverrides(anySet())).thenReturn(ImmutableSet.of(role));

    // Add an "all hosts" config group
    addTestPropertyForAllHosts(hostDisplayName, hostTemplateName, "false");

    // Add 1st host w/ config overrides
    DbHost host = createHost("host00001");
    // The DbConfig is kept so the hosts config provider can list it among its immutable configs.
    DbConfig config = addTestPropertyForHost(host, hostDisplayName, hostTemplateName, "true")
        .getConfig();
    // This returns the provider mock stubbed by addTestPropertyForAllHosts just above; without
    // that earlier call it would be null and the next stubbing would throw.
    DbConfigContainerConfigProvider hostsConfigProvider = cmfEm.getHostsConfigProvider();
    when(hostsConfigProvider.getImmutableConfigs()).thenReturn(ImmutableSet.of(config));

    // Now associate the service, host and role w/ config groups w/ a cluster

    // Associate the service w/ a cluster
    DbCluster cluster = mock(DbCluster.class);
    // Only this service is in the cluster, so the first property comes from it.
    when(cmfEm.findServicesInCluster(cluster)).thenReturn(ImmutableList.of(service));

    // 2nd host, that doesn't have config overrides
    DbHost hostNoOverRides1 = createHost("host00002");

    // 3rd host, that doesn't have config overrides
    DbHost hostNoOverRides2 = createHost("host00003");

    // All three hosts belong to the cluster, but only host00001 is listed as having overridden
    // configs, which is what should keep the other two hosts from being read.
    when(cluster.getHosts()).thenReturn(ImmutableSet.<DbHost>of(host, hostNoOverRides1, hostNoOverRides2));
    when(host.getCluster()).thenReturn(cluster);
    when(hostNoOverRides1.getCluster()).thenReturn(cluster);
    when(hostNoOverRides2.getCluster()).thenReturn(cluster);
    when(cmfEm.getHostsWithOverriddenConfigs()).thenReturn(ImmutableSet.<DbHost>of(host));

    // Result order puts the service property before the host property, as the index-based checks
    // below expect.
    Collection<ParamSpecProperty> clusterProperties = helper.getConfigForClusterCascaded(cmfEm,
        cluster, CommonConfigOperation.ALL).getParamSpecProperties();

    // Should contain 2 props, (1) Service, 2) All hosts (1 host with override)
    assertEquals(2, clusterProperties.size());

    // Service should contain service-level default, role config group, and role values
    ParamSpecProperty serviceProperty = Iterables.get(clusterProperties, 0);
    // Service, group and role values, in that order.
    assertEquals(3, serviceProperty.getParamSpecValues().size());
    ParamSpecValue serviceValue = Iterables.get(serviceProperty.getParamSpecValues(), 0);
    assertEquals("service name (Service-Wide)", serviceValue.getContextName());
    ParamSpecValue roleConfigGroupValue = Iterables.get(serviceProperty.getParamSpecValues(), 1);
    // In the cluster view, group and role labels are prefixed with the service name and " > ",
    // unlike the service-only view where the group label stands alone.
    assertEquals("service name > role config group name", roleConfigGroupValue.getContextName());
    ParamSpecValue roleValue = Iterables.get(serviceProperty.getParamSpecValues(), 2);
    assertEquals("service name > role name", roleValue.getContextName());

    // Host property should contain the "All Hosts" value and the overriding host
    ParamSpecProperty hostProperty = Iterables.get(clusterProperties, 1);
    // All Hosts default followed by the single overriding host; the two hosts without overrides
    // add no values.
    assertEquals(2, hostProperty.getParamSpecValues().size());
    ParamSpecValue allHostsValue = Iterables.get(hostProperty.getParamSpecValues(), 0);
    assertEquals("All Hosts", allHostsValue.getContextName());
    ParamSpecValue hostOverrideValue = Iterables.get(hostProperty.getParamSpecValues(), 1);
    assertEquals("host00001", hostOverrideValue.getContextName());

    // Hosts without overrides should not have their configs read.
    verify(hostNoOverRides1, Mockito.never()).getConfigs();
    verify(hostNoOverRides1, Mockito.never()).getConfigsMap();
    verify(hostNoOverRides2, Mockito.never()).getConfigs();
    verify(hostNoOverRides2, Mockito.never()).getConfigsMap();
  }

  /**
   * With no services and no hosts the cluster still gets one property, the All Hosts entry from
   * the hosts config provider.
   */
  @Test
  public void shouldAddAllHostsToClusterWithoutHostsAndServices() {
    addTestPropertyForAllHosts("display name", "template name", "false");

    DbCluster cluster = mock(DbCluster.class);
    when(cmfEm.findServicesInCluster(cluster)).thenReturn(ImmutableList.of());
    when(cluster.getHosts()).thenReturn(ImmutableSet.of());

    Collection<ParamSpecProperty> clusterProperties = helper.getConfigForClusterCascaded(cmfEm,
        cluster, CommonConfigOperation.ALL).getParamSpecProperties();

    assertEquals(1, clusterProperties.size());
  }

  @Test
  public void shouldAddScmSettings() throws Exception {
    // SCM settings come from the registry's ScmHandler validating the entity manager's SCM config
    // provider; both links are stubbed below.
    ScmHandler scmHandler = mock(ScmHandler.class);

    DbConfigContainerConfigProvider scmConfigProvider =
        mock(DbConfigContainerConfigProvider.class);

    ParamSpec<?> ps = createBooleanParamSpec("display name", "template name");
    // The context uses CONFIG_CONTAINER level with an SCM container type, which is how this param
    // is tied to settings rather than a host or service.
    ValidationContext validationContext = createScmValidationContext(ps, "false");
    ValidationCollection validationCollection = createValidationCollection(validationContext);
    when(scmHandler.validateModel(shr, scmConfigProvider)).thenReturn(validationCollection);

    when(shr.getScmHandler()).thenReturn(scmHandler);
    when(cmfEm.getScmConfigProvider()).thenReturn(scmConfigProvider);

    Collection<ParamSpecProperty> settingsProperties = helper.getConfigForSettings(cmfEm,
        CommonConfigOperation.ALL).getParamSpecProperties();

    assertEquals(1, settingsProperties.size());
    ParamSpecProperty scmProperty = Iterables.getOnlyElement(settingsProperties);
    // The property takes its display name from the ParamSpec.
    assertEquals("display name", scmProperty.getDisplayName());
  }

  // =========================================================================
  // Test different filter strategies
  // =========================================================================

  @Test
  public void shouldAddPropertyIfFiterApproves() {
    // An anonymous BaseConfigFilterStrategy with no overrides keeps its default answers, and the
    // test expects those to accept the host's property and value.
    DbHost host = createHost("host00001");
    addTestPropertyForHost(host, "display name", "template Name", "false");
    ConfigFilterStrategy noopFilter = new BaseConfigFilterStrategy() {
    };

    Collection<ParamSpecProperty> configsForHost = helper
        .getConfigForHost(cmfEm, host, noopFilter).getParamSpecProperties();

    assertFalse(configsForHost.isEmpty());
  }

  @Test
  public void shouldNotAddPropertyIfFilterDisagrees() {
    DbHost host = createHost("host00001");
    addTestPropertyForHost(host, "display name", "template Name", "false");
    // Rejecting at the property level drops the property even though it has a value.
    ConfigFilterStrategy propertyDislikingFilter = new BaseConfigFilterStrategy() {
      @Override
      public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
        return false;
      }
    };

    Collection<ParamSpecProperty> configsForHost = helper
        .getConfigForHost(cmfEm, host, propertyDislikingFilter).getParamSpecProperties();

    assertTrue(configsForHost.isEmpty());
  }

  @Test
  public void shouldNotAddPropertyWithoutValue() {
    DbHost host = createHost("host00001");
    addTestPropertyForHost(host, "display name", "template Name", "false");
    // Rejecting every value leaves the property with none, and the helper is expected to omit such
    // a property entirely.
    ConfigFilterStrategy valueDislikingFilter = new BaseConfigFilterStrategy() {
      @Override
      public boolean filterMatchesValue(ParamSpecValue paramSpecValue) {
        return false;
      }
    };

    Collection<ParamSpecProperty> configsForHost = helper
        .getConfigForHost(cmfEm, host, valueDislikingFilter).getParamSpecProperties();

    assertTrue(configsForHost.isEmpty());
  }

  /**
   * getConfigForDbBase takes the host as a general model object and, with a filter that accepts
   * every value, should yield the same single property as getConfigForHost.
   */
  @Test
  public void testGetConfigForDbBase() {
    DbHost host = createHost("host00001");
    addTestPropertyForHost(host, "display name", "template Name", "false");
    ConfigFilterStrategy filter = new BaseConfigFilterStrategy() {
      @Override
      public boolean filterMatchesValue(ParamSpecValue paramSpecValue) {
        return true;
      }
    };

    Collection<ParamSpecProperty> configsForHost = helper
        .getConfigForDbBase(cmfEm, host, filter).getParamSpecProperties();

    assertEquals(1, configsForHost.size());
  }

  /**
   * Guards the lookup path: roles must be found through getRolesWithOverrides, never by
   * enumerating every role in the group through getRoles.
   */
  @Test
  public void shouldNotCallGetRolesOnConfigGroup() throws Exception {
    DbService service = createService("service name");

    String displayName = "same display name";
    String templateName = "same template name";
    addTestPropertyForService(service, displayName, templateName, "false");

    DbRoleConfigGroup roleConfigGroup = createRoleConfigGroup("role config group name");
    addTestPropertyForRoleConfigGroup(service, roleConfigGroup, displayName, templateName, "false");

    DbRole role = createRole("role name");
    // The role's "true" differs from the group's "false", so an override lookup on the group is
    // needed.
    addTestPropertyForRole(role, displayName, templateName, "true");

    when(roleConfigGroup.getRolesWithOverrides(anySet())).thenReturn(ImmutableSet.of(role));

    helper.getConfigForService(cmfEm, service,
        CommonConfigOperation.ALL).getParamSpecProperties();
    Mockito.verify(roleConfigGroup, Mockito.never()).getRoles();
    Mockito.verify(roleConfigGroup, Mockito.atLeastOnce()).getRolesWithOverrides(anySet());
  }

  /**
   * Two params live on All Hosts with "false" and host00001 overrides only the first with "true";
   * filtering by the first template name should give one property with one effective value per
   * host, in findAllHosts order.
   */
  @Test
  public void testGetEffectiveConfigForAllHosts() throws Exception {
    String displayName1 = "display name1";
    String templteName1 = "template-name1";
    String displayName2 = "display name2";
    String templteName2 = "template-name2";
    // Both params go into one collection because a second addTestPropertyForAllHosts call would
    // replace the hosts config provider stub and hide the first.
    addTestPropertyForAllHosts("false",
        ImmutableList.<BiTuple<String, String>>builder()
            .add(BiTuple.of(displayName1, templteName1))
            .add(BiTuple.of(displayName2, templteName2)).build());

    DbHost host1 = createHost("host00001");
    DbHost host2 = createHost("host00002");

    // The returned context is not needed; only the stubs this call installs matter.
    addTestPropertyForHost(host1, displayName1, templteName1, "true").getConfig();

    // host00002 is not listed as overriding, so its effective value should fall back to the All
    // Hosts "false".
    when(cmfEm.getHostsWithOverriddenConfigs()).thenReturn(ImmutableSet.of(host1));
    when(cmfEm.findAllHosts()).thenReturn(ImmutableList.of(host1, host2));

    ConfigFilterStrategy filterStrategy = new TemplateNameFilterStrategy(templteName1);
    Builder responseBuilder = GenericConfigResponse.builder().filterStrategy(filterStrategy);
    // Adds into a caller-owned builder, and the filter already set on that builder decides which
    // properties survive.
    helper.addEffectiveConfigForAllHosts(cmfEm, responseBuilder);

    Collection<ParamSpecProperty> properties = responseBuilder.build().getParamSpecProperties();
    assertEquals(1, properties.size());

    ParamSpecProperty prop = Iterables.getFirst(properties, null);
    assertEquals(templteName1, prop.getTemplateName());
    assertEquals(displayName1, prop.getDisplayName());
    // One value per host rather than an All Hosts entry: host00001 gives "true" from its override,
    // host00002 gives "false" inherited from All Hosts.
    assertEquals(2, prop.getParamSpecValues().size());

    Iterator<ParamSpecValue> iter = prop.getParamSpecValues().iterator();
    ParamSpecValue next = iter.next();
    assertEquals("host00001", next.getContextName());
    assertEquals("true", next.getCurrentValue());
    next = iter.next();
    assertEquals("host00002", next.getContextName());
    assertEquals("false", next.getCurrentValue());
  }

  // -------------------------------------------------------------------------
  // Helper methods
  // -------------------------------------------------------------------------

  // --- Test Property Helpers ---

  private void addTestPropertyForAllHosts(String displayName, String templateName,
      String value) {
    // Single-param form that wraps the pair as a one-element collection.
    addTestPropertyForAllHosts(value,
        Collections.singleton(BiTuple.of(displayName, templateName)));
  }

  /**
   * Builds one All Hosts context per (display name, template name) pair, all with the same value,
   * and makes hh return them when validating the hosts config provider. Each call installs a new
   * provider, so only the params of the last call are visible.
   */
  private void addTestPropertyForAllHosts(String value, Collection<BiTuple<String, String>> templates) {
    List<ValidationContext> vcs = Lists.newArrayList();
    for (BiTuple<String, String> t : templates) {
      vcs.add(createAllHostValidationContext(
          createBooleanParamSpec(t.first, t.second), value));
    }
    ValidationCollection allHostsCollection = createValidationCollection(vcs);

    DbConfigContainerConfigProvider allHostsConfigProvider = mock(DbConfigContainerConfigProvider.class);
    when(cmfEm.getHostsConfigProvider()).thenReturn(allHostsConfigProvider);
    // Keyed on the provider instance, so this stub only matches when the helper validates the
    // provider returned just above.
    when(hh.validateModel(shr, allHostsConfigProvider)).thenReturn(allHostsCollection);
  }

  /**
   * Gives the host a single boolean param and returns its context so callers can reach the
   * DbConfig; calling it again for the same host replaces the earlier collection rather than
   * adding to it.
   */
  private ValidationContext addTestPropertyForHost(DbHost host, String displayName,
      String templateName, String value) {
    ParamSpec<?> hostParamSpec = createBooleanParamSpec(displayName, templateName);
    ValidationContext hostVc = createHostValidationContext(host, hostParamSpec, value);
    ValidationCollection hostCollection = createValidationCollection(hostVc);
    when(hh.validateModel(shr, host)).thenReturn(hostCollection);
    return hostVc;
  }

  /**
   * Stubs the shared handler sh, so every service in a test reports this one param, and a second
   * call replaces it.
   */
  private void addTestPropertyForService(DbService service, String displayName,
      String templateName, String value) {
    ParamSpec<?> roleParamSpec = createBooleanParamSpec(displayName, templateName);
    ValidationContext serviceVc = createServiceValidationContext(service, roleParamSpec, value);
    ValidationCollection serviceValidations = createValidationCollection(serviceVc);
    when(sh.validateModel(shr, service)).thenReturn(serviceValidations);
  }

  /**
   * Registers a group-level value and wires the lookup chain from service to group: sh lists rh as
   * its only role handler, rh's role name selects this group from the service, and the registry
   * maps the service and the group's role type back to rh.
   */
  private void addTestPropertyForRoleConfigGroup(DbService service,
      DbRoleConfigGroup roleConfigGroup, String displayName, String templateName, String value) {

    ParamSpec<?> roleConfigGroupParamSpec = createBooleanParamSpec(displayName, templateName);
    ValidationContext serviceVc = createRoleConfigGroupValidationContext(roleConfigGroup,
        roleConfigGroupParamSpec, value);
    ValidationCollection roleConfigGroupValidations = createValidationCollection(serviceVc);
    when(rh.validateModel(shr, service, roleConfigGroup)).thenReturn(roleConfigGroupValidations);

    when(roleConfigGroup.getService()).thenReturn(service);
    // This string must match the argument of the next stub for the group lookup by role name to
    // resolve.
    when(rh.getRoleName()).thenReturn("role name");
    when(service.getRoleConfigGroups("role name")).thenReturn(ImmutableSet.of(roleConfigGroup));
    when(sh.getRoleHandlers()).thenReturn(ImmutableList.of(rh));
    // roleConfigGroup.getRoleType() is read here as a stubbed value, so the group must come from
    // createRoleConfigGroup.
    when(shr.getRoleHandler(service, roleConfigGroup.getRoleType())).thenReturn(rh);
  }

  /**
   * Overload for roles whose group the caller has already stubbed on the role; it leaves
   * role.getRoleConfigGroup() as the caller set it.
   */
  private void addTestPropertyForRole(DbRole role, DbRoleConfigGroup rcg, String displayName,
      String templateName, String value) {
    addTestPropertyForRole2(role, displayName, templateName, value);
  }

  /**
   * Also gives the role a fresh group mock pointing at the role's new service, for tests that did
   * not create a group for the role themselves.
   */
  private void addTestPropertyForRole(DbRole role, String displayName, String templateName,
      String value) {
    DbService service = addTestPropertyForRole2(role, displayName, templateName, value);

    DbRoleConfigGroup roleConfigGroup = mock(DbRoleConfigGroup.class);
    when(roleConfigGroup.getService()).thenReturn(service);
    when(role.getRoleConfigGroup()).thenReturn(roleConfigGroup);
  }

  /**
   * Registers the role's single param and builds a fresh service mock with its own ServiceHandler
   * that maps the role's type to rh, which then returns the role's collection. It re-stubs
   * role.getService(), replacing any earlier stub for that role.
   */
  private DbService addTestPropertyForRole2(DbRole role, String displayName,
      String templateName, String value) {
    ParamSpec<?> roleParamSpec = createBooleanParamSpec(displayName, templateName);
    ValidationContext roleVc = createRoleValidationContext(role, roleParamSpec, value);
    ValidationCollection roleCollection = createValidationCollection(roleVc);

    ServiceHandler serviceHandler = mock(ServiceHandler.class);
    DbService service = createService("service name");
    when(role.getService()).thenReturn(service);
    when(shr.get(service)).thenReturn(serviceHandler);
    // role.getRoleType() is read as a stubbed value, so the role must come from createRole.
    when(serviceHandler.getRoleHandler(role.getRoleType())).thenReturn(rh);
    when(rh.validateModel(shr, role)).thenReturn(roleCollection);

    return service;
  }

  // --- Mock Object Helpers ---

  private static DbHost createHost(String displayName) {
    // Host mock whose display name and name both equal the argument; it carries a config container
    // mock so container lookups on the host return an object.
    DbHost host = mock(DbHost.class);
    when(host.getHostId()).thenReturn("");
    when(host.getDisplayName()).thenReturn(displayName);
    when(host.getName()).thenReturn(displayName);

    DbConfigContainer dbConfigContainer = mock(DbConfigContainer.class);
    when(host.getConfigContainer()).thenReturn(dbConfigContainer);
    return host;
  }

  private static DbService createService(String displayName) {
    DbService service = mock(DbService.class);
    // The service name is fixed whatever the argument, only the display name varies, and the
    // version is Release.NULL.
    when(service.getServiceVersion()).thenReturn(Release.NULL);
    when(service.getDisplayName()).thenReturn(displayName);
    when(service.getServiceType()).thenReturn("service type");
    when(service.getName()).thenReturn("service name");
    return service;
  }

  private static DbRoleConfigGroup createRoleConfigGroup(String displayName) {
    // Group mock whose display name is the argument, with fixed role type and name.
    DbRoleConfigGroup configGroup = mock(DbRoleConfigGroup.class);
    when(configGroup.getRoleType()).thenReturn("");
    when(configGroup.getDisplayName()).thenReturn(displayName);
    when(configGroup.getName()).thenReturn("");
    return configGroup;
  }

  private static DbRole createRole(String roleType) {
    // The argument serves as both role type and display name, and that display name is what
    // appears as the role's context name.
    DbRole role = mock(DbRole.class);
    when(role.getRoleType()).thenReturn(roleType);
    when(role.getName()).thenReturn("");
    when(role.getDisplayName()).thenReturn(roleType);
    return role;
  }

  private static ParamSpec<?> createBooleanParamSpec(String displayName, String templateName) {
    @SuppressWarnings("unchecked")
    ParamSpec<?> paramSpec = mock(BooleanParamSpec.class);
    // Unit NONE and the two names are the only stubs; other ParamSpec calls return Mockito
    // defaults.
    when(paramSpec.getUnit()).thenReturn(ParamUnits.NONE);
    when(paramSpec.getDisplayName()).thenReturn(displayName);
    when(paramSpec.getTemplateName()).thenReturn(templateName);
    return paramSpec;
  }

  /**
   * Starts from the generic context and switches it to config-container scope with an SCM
   * container; the config is re-stubbed with a new DbConfig holding the same value.
   */
  private static ValidationContext createScmValidationContext(ParamSpec<?> paramSpec,
      String currentValue) {
    ValidationContext vc = createValidationContext(paramSpec, currentValue);
    when(vc.getLevel()).thenReturn(ConfigScope.CONFIG_CONTAINER);
    DbConfigContainer configContainer = mock(DbConfigContainer.class);
    when(configContainer.getConfigTypeEnum()).thenReturn(ConfigContainerType.SCM);
    when(vc.getConfigContainer()).thenReturn(configContainer);
    DbConfig config = mock(DbConfig.class);
    when(config.getValueCoercingNull()).thenReturn(currentValue);
    when(vc.getConfig()).thenReturn(config);
    return vc;
  }

  /**
   * Built from scratch rather than through createValidationContext, but ends in the same shape:
   * config-container scope, an ALL_HOSTS container and a DbConfig holding the value.
   */
  private static ValidationContext createAllHostValidationContext(ParamSpec<?> paramSpec,
      String currentValue) {
    ValidationContext vc = mock(ValidationContext.class);
    when(vc.getParamSpec()).thenAnswer(getParamSpecAnswer(paramSpec));
    when(vc.getLevel()).thenReturn(ConfigScope.CONFIG_CONTAINER);
    DbConfigContainer configContainer = mock(DbConfigContainer.class);
    when(configContainer.getConfigTypeEnum()).thenReturn(ConfigContainerType.ALL_HOSTS);
    when(vc.getConfigContainer()).thenReturn(configContainer);
    DbConfig config = mock(DbConfig.class);
    when(config.getValueCoercingNull()).thenReturn(currentValue);
    when(vc.getConfig()).thenReturn(config);
    return vc;
  }

  private static ValidationContext createHostValidationContext(DbHost host,
      ParamSpec<?> paramSpec, String currentValue) {
    // The DbConfig has to be attached by createValidationContext first, since its getHost is
    // stubbed through vc.getConfig() below.
    ValidationContext vc = createValidationContext(paramSpec, currentValue);
    when(vc.getHost()).thenReturn(host);
    when(vc.getLevel()).thenReturn(ConfigScope.HOST);
    // Calling the stubbed getter on the mock returns the DbConfig created in
    // createValidationContext, so the next stub applies to that same config.
    DbConfig config = vc.getConfig();
    when(config.getHost()).thenReturn(host);
    return vc;
  }

  /**
   * Service-scope context whose getService names the service the value belongs to.
   */
  private static ValidationContext createServiceValidationContext(DbService service,
      ParamSpec<?> paramSpec, String currentValue) {
    ValidationContext vc = createValidationContext(paramSpec, currentValue);
    when(vc.getService()).thenReturn(service);
    when(vc.getLevel()).thenReturn(ConfigScope.SERVICE);
    return vc;
  }

  /**
   * Group-scope context; the group is exposed through getRoleConfigGroup.
   */
  private static ValidationContext createRoleConfigGroupValidationContext(DbRoleConfigGroup roleConfigGroup,
      ParamSpec<?> paramSpec, String currentValue) {
    ValidationContext vc = createValidationContext(paramSpec, currentValue);
    when(vc.getRoleConfigGroup()).thenReturn(roleConfigGroup);
    when(vc.getLevel()).thenReturn(ConfigScope.ROLE_CONFIG_GROUP);
    return vc;
  }

  /**
   * Role-scope context pointing at the given role.
   */
  private static ValidationContext createRoleValidationContext(DbRole role,
      ParamSpec<?> paramSpec, String currentValue) {
    ValidationContext vc = createValidationContext(paramSpec, currentValue);
    when(vc.getRole()).thenReturn(role);
    when(vc.getLevel()).thenReturn(ConfigScope.ROLE);
    return vc;
  }

  /**
   * Base for every scope-specific context: it carries the param spec, a HOST level and a DbConfig
   * whose getValueCoercingNull returns the given string.
   */
  private static ValidationContext createValidationContext(ParamSpec<?> paramSpec,
      String currentValue) {
    ValidationContext vc = mock(ValidationContext.class);

    // Use an 'Answer' because the wildcard type of the param spec
    // makes it impossible to 'thenReturn' it directly
    when(vc.getParamSpec()).thenAnswer(getParamSpecAnswer(paramSpec));

    // Default level to host; callers override it as needed
    when(vc.getLevel()).thenReturn(ConfigScope.HOST);

    DbConfig config = mock(DbConfig.class);
    when(config.getValueCoercingNull()).thenReturn(currentValue);
    when(vc.getConfig()).thenReturn(config);
    return vc;
  }

  /**
   * Returns the same ParamSpec instance on every call.
   */
  private static Answer<ParamSpec<?>> getParamSpecAnswer(final ParamSpec<?> paramSpec) {
    return new Answer<ParamSpec<?>>() {
      @Override
      public ParamSpec<?> answer(InvocationOnMock invocation) throws Throwable {
        return paramSpec;
      }
    };
  }

  /**
   * Varargs form for tests with a fixed number of contexts.
   */
  private static ValidationCollection createValidationCollection(
      ValidationContext... validationContexts) {
    return createValidationCollection(Arrays.asList(validationContexts));
  }

  /**
   * Wraps each context in a Validation from Validation.check and returns them from
   * getParamValidations; the linked list keeps insertion order, which the index-based assertions
   * in the tests rely on.
   */
  private static ValidationCollection createValidationCollection(
      List<ValidationContext> validationContexts) {
    ValidationCollection validationCollection = mock(ValidationCollection.class);
    Collection<Validation> validations = Lists.newLinkedList();
    for (ValidationContext validationContext : validationContexts) {
      Validation validation = Validation.check(validationContext);
      validations.add(validation);
    }
    when(validationCollection.getParamValidations()).thenReturn(validations);
    return validationCollection;
  }

}
