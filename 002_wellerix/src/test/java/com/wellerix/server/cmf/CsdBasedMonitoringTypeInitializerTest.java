/*
 * Tests that CsdBasedMonitoringTypeInitializer turns maps of service descriptors and monitoring
 * definition descriptors, keyed by bundle name, into subject types, time-series entity types and
 * attributes held in static registries. Each test builds the two maps and calls initialize on a
 * spied initializer that has the spied bundles injected. It then reads the results back through
 * static lookups such as SubjectType.fromString and TimeSeriesEntityType.fromRoleType. Built-in
 * types are loaded once before the class, and non-built-in types are removed after each test, so a
 * role-type count taken at the start of a test reflects only what that test adds.
 * verifyEchoService and the validate helpers hold the checks shared by the echo tests.
 */
package com.wellerix.server.cmf;

import static com.wellerix.cmf.Constants.SUPPORTED_RELEASE_RANGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.descriptors.CsdBasedMonitoringTypeInitializer;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesAttribute;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.kaiser.RoleTypeMonitorParams;
import com.wellerix.cmon.kaiser.SingletonRoleMonitorParams;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.descriptors.RoleDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.ServiceMonitoringDefinitionsDescriptor;
import com.wellerix.csd.validation.SdlTestUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mockito;
import org.mockito.Spy;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Test the initializing of monitoring types from CSD descriptors.
 */
@RunWith(MockitoJUnitRunner.class)
public class CsdBasedMonitoringTypeInitializerTest {
  /**
   * Role names that must exist in the echo test bundle; they are used to look up role entity types
   * and to pick role descriptors out of the service descriptor.
   */
  private static String ECHO_MASTER_SERVER_ROLE_NAME = "ECHO_MASTER_SERVER";
  private static String ECHO_WEBSERVER_ROLE_NAME = "ECHO_WEBSERVER";

  @Spy
  private CsdBundle echoCsdBundle = CsdTestUtils.getEchoServiceBundle();

  // Dummy mgmt mdl bundle for testing.
  @Spy
  private CsdBundle mgmtMdlBundle = CsdTestUtils.getMgmtMdlBundle();
  // Will use mocks for this initializer.
  @InjectMocks
  @Spy
  private CsdBasedMonitoringTypeInitializer initializer;

  /**
   * Forces the built-in monitoring types to register once per class, so the role-type counts taken
   * at the start of each test already include them.
   */
  @BeforeClass
  public static void beforeClass() {
    // Make sure this gets initialized so we can depend on the initialization
    // of common built-in monitoring types.
    MonitoringTypes.touch();
  }

  @After
  public void teardown() {
    // Removes the types the previous test registered, so each test's starting count and its
    // aggregate-name lookups are not affected by entity types left behind by another test.
    CsdBasedMonitoringTypeInitializer.removeNonBuiltInTypes();
  }

  /**
   * Tests that the processing for a service won't fail if there are no roles.
   */
  @Test
  public void testInitServiceWithNoRoles() throws Exception {
    // The count is taken before initialize so the assertion below can show that a service with no
    // roles adds no role types.
    int beforeRoleTypes = SubjectType.getRoleTypesUnsafe().size();
    ServiceDescriptor faked =
        Mockito.spy(echoCsdBundle.getServiceDescriptor());
    // Stubbing getRoles to return null simulates a service with no roles; initialize must tolerate
    // the null rather than iterate over it.
    Mockito.doReturn(null).when(faked).getRoles();
    Map<String, ServiceDescriptor> serviceDescriptors = Maps.newHashMap();
    serviceDescriptors.put(echoCsdBundle.getName(), faked);
    // An empty monitoring map means no monitoring definitions are supplied for the service.
    initializer.initialize(serviceDescriptors, ImmutableMap.<String, ServiceMonitoringDefinitionsDescriptor>of());

    // Initialization is still marked complete, and the unchanged count shows that no role types
    // were registered.
    assertTrue(SubjectType.isInitialized());
    assertEquals(beforeRoleTypes,
                 SubjectType.getRoleTypesUnsafe().size());
  }

  /**
   * Asserts that the mock Echo CSD has been parsed and initialized.
   */
  private void verifyEchoService()
      throws Exception {
    // Confirm echo service has been parsed
    String serviceType = echoCsdBundle.getServiceType();
    // The service subject type is found by its service type string; a null here means initialize
    // did not register the service.
    SubjectType serviceSubjectType = SubjectType.fromString(serviceType);
    assertNotNull(serviceSubjectType);
    assertTrue(serviceSubjectType.isServiceSubjectType());
    assertEquals(SUPPORTED_RELEASE_RANGE, serviceSubjectType.getApplicableReleaseRange());
    assertEquals(serviceType, serviceSubjectType.getAssociatedServiceType());
    // Service type is the same as the health test prefix
    assertEquals(serviceSubjectType.toString(), serviceSubjectType.getHealthTestPrefix());
    // With no override in the MDL, the aggregate name is the lower-cased service type plus "s", so
    // a type "IMPALA" would give "impalas".
    validateServiceNameForCrossEntityAggregate(serviceType, serviceType.toLowerCase() + "s");
    validateHealthAggregation(echoCsdBundle.getServiceDescriptor(), serviceSubjectType);

    // Each role in the echo service must have produced a role subject type, keyed by the string
    // built from the service type and the role type.
    for (RoleDescriptor roleDesc : echoCsdBundle.getServiceDescriptor().getRoles()) {
      String roleType = roleDesc.getName();
      String roleSubjectTypeStr = SubjectType.toString(serviceType, roleType);
      SubjectType roleSubjectType = SubjectType.fromString(roleSubjectTypeStr);
      assertNotNull(roleSubjectType);
      assertTrue(roleSubjectType.isRoleSubjectType());
      assertEquals(SUPPORTED_RELEASE_RANGE, roleSubjectType.getApplicableReleaseRange());
      assertEquals(serviceType, roleSubjectType.getAssociatedServiceType());
      assertEquals(roleType, roleSubjectType.getAssociatedRoleType());
      // Validate the role type's health test prefix matches the expected one
      assertEquals(SubjectType.toRoleHealthTestPrefix(serviceType, roleType),
          roleSubjectType.getHealthTestPrefix());
      // The role health test prefix must contain no hyphen, whatever the role name looks like.
      assertFalse(roleSubjectType.getHealthTestPrefix().contains("-"));
      // The expected log directory name is null when the role has no logging section, the logging
      // config name when one is set, and otherwise the default "log_dir".
      String expectedLogDirName = null;
      if (roleDesc.getLogging() != null) {
        if (roleDesc.getLogging().getConfigName() != null) {
          expectedLogDirName = roleDesc.getLogging().getConfigName();
        } else {
          // Default config name is log_dir
          expectedLogDirName = "log_dir";
        }
      }

      assertEquals(expectedLogDirName, roleSubjectType.getLogDirectoryName());
      // The default role aggregate name is the lower-cased role type plus "s", so ECHO_WEBSERVER
      // gives "echo_webservers".
      validateRoleNameForCrossEntityAggregate(serviceType, roleType, roleType.toLowerCase() + "s");
    }

    // Confirm that echo entity types exist.
    TimeSeriesEntityType masterType =
        TimeSeriesEntityType.fromRoleType(serviceType, ECHO_MASTER_SERVER_ROLE_NAME);
    // The same two attribute names are expected among the master role's mutable attributes, but
    // among the web server's immutable attributes further down. The same attribute can therefore
    // be classified differently per role type.
    for (String name : ImmutableSet.of("echoServiceAttributeThree",
                                       "echoServiceAttributeFour")) {
      TimeSeriesAttribute attribute = TimeSeriesAttribute.fromString(name);
      assertNotNull(attribute);
      assertTrue(masterType.getMutableAttributes().contains(attribute));
    }

    // The web server entity type is looked up the same way as the master type, by service type and
    // role name.
    TimeSeriesEntityType webServerType =
        TimeSeriesEntityType.fromRoleType(serviceType, ECHO_WEBSERVER_ROLE_NAME);
    for (String name : ImmutableSet.of("echoServiceAttributeThree",
                                       "echoServiceAttributeFour")) {
      TimeSeriesAttribute attribute = TimeSeriesAttribute.fromString(name);
      assertNotNull(attribute);
      assertTrue(webServerType.getImmutableAttributes().contains(attribute));
    }
  }

  @Test
  public void testInit() throws Exception {
    // The count is taken before initialize so the test can check that exactly the echo bundle's
    // new role types are added.
    int beforeRoleTypes = SubjectType.getRoleTypesUnsafe().size();
    // Set up the service descriptor for the echo service
    Map<String, ServiceDescriptor> serviceDescriptors = Maps.newHashMap();
    serviceDescriptors.put(echoCsdBundle.getName(),
        echoCsdBundle.getServiceDescriptor());
    // Set up the monitoring descriptor for the echo service
    Map<String, ServiceMonitoringDefinitionsDescriptor> monitoringDescriptors = Maps.newHashMap();
    monitoringDescriptors.put(echoCsdBundle.getName(),
        echoCsdBundle.getServiceMonitoringDefinitionsDescriptor());

    initializer.initialize(serviceDescriptors, monitoringDescriptors);
    assertTrue(SubjectType.isInitialized());
    // The echo bundle is expected to add exactly three role types to the registry.
    assertEquals(beforeRoleTypes + 3,
                 SubjectType.getRoleTypesUnsafe().size());

    verifyEchoService();
  }

  @Test
  public void testInitMdlBundle() throws Exception {
    // The service map stays empty; entity types defined only in the management MDL must still be
    // registered from the monitoring descriptor alone.
    Map<String, ServiceDescriptor> serviceDescriptors = Maps.newHashMap();

    // Set up the monitoring descriptor for the mgmt mdl bundle
    Map<String, ServiceMonitoringDefinitionsDescriptor> monitoringDescriptors = Maps.newHashMap();
    monitoringDescriptors.put(mgmtMdlBundle.getName(),
        mgmtMdlBundle.getServiceMonitoringDefinitionsDescriptor());

    initializer.initialize(serviceDescriptors, monitoringDescriptors);
    assertTrue(SubjectType.isInitialized());

    TimeSeriesEntityType typeOne = TimeSeriesEntityType.fromString("MGMT_ENTITY_TYPE_ONE");
    assertNotNull(typeOne);
    // The display name format is stored with its $-placeholders unexpanded; each entity type keeps
    // its own format.
    assertEquals("$mgmtServiceAttributeOne ($serviceName)", typeOne.getEntityDisplayNameFormat());

    TimeSeriesEntityType typeTwo = TimeSeriesEntityType.fromString("MGMT_ENTITY_TYPE_TWO");
    assertNotNull(typeTwo);
    assertEquals("$mgmtServiceAttributeOne ($roleName)", typeTwo.getEntityDisplayNameFormat());

  }

  /**
   * Tests that the same service descriptor and monitoring descriptor can be
   * added more than once.
   */
  @Test
  public void testOverlappingServices() throws Exception {
    // The count is taken before initialize so duplicate registration would show up as more than
    // three added role types.
    int beforeRoleTypes = SubjectType.getRoleTypesUnsafe().size();
    // Set up the service descriptor for two CSD bundles, each with the same
    // actual content as "echoCsdBundle".
    Map<String, ServiceDescriptor> serviceDescriptors = Maps.newHashMap();
    // Two bundle keys map to the same descriptor objects, so the initializer sees the same service
    // twice within a single call.
    serviceDescriptors.put("echo-bundle-1", echoCsdBundle.getServiceDescriptor());
    serviceDescriptors.put("echo-bundle-2", echoCsdBundle.getServiceDescriptor());
    // Set up the monitoring descriptor for the echo service
    Map<String, ServiceMonitoringDefinitionsDescriptor> monitoringDescriptors = Maps.newHashMap();
    monitoringDescriptors.put("echo-bundle-1", echoCsdBundle.getServiceMonitoringDefinitionsDescriptor());
    monitoringDescriptors.put("echo-bundle-2", echoCsdBundle.getServiceMonitoringDefinitionsDescriptor());

    // Call initialize once with both of those service descriptors.
    initializer.initialize(serviceDescriptors, monitoringDescriptors);

    // This should be the same validation as the testInit method.
    assertTrue(SubjectType.isInitialized());
    // The count still grows by exactly three, so duplicate descriptors neither register roles
    // twice nor fail.
    assertEquals(beforeRoleTypes + 3,
                 SubjectType.getRoleTypesUnsafe().size());

    verifyEchoService();
  }

  /**
   * Confirm overriding service name in mdl worked for entity type.
   */
  @Test
  public void testOverridingServiceNameForAggregate()
      throws Exception {
    // Only the bundle's service descriptor is used; its own monitoring descriptor is replaced by
    // the override MDL below.
    Map<String, ServiceDescriptor> serviceDescriptors = Maps.newHashMap();
    serviceDescriptors.put(echoCsdBundle.getName(),
                           echoCsdBundle.getServiceDescriptor());

    Map<String, ServiceMonitoringDefinitionsDescriptor> monitoringDescriptors =
        Maps.newHashMap();
    // The MDL is loaded from test resources and replaces the bundle's own monitoring definitions.
    monitoringDescriptors.put(echoCsdBundle.getName(),
        SdlTestUtils.getValidatorMdl("monitoring/echo_with_only_name_for_aggregate.mdl"));

    initializer.initialize(serviceDescriptors, monitoringDescriptors);
    // The overridden aggregate name from the MDL is expected in place of the lower-cased default.
    validateServiceNameForCrossEntityAggregate(echoCsdBundle.getServiceType(), "echosssssss");
  }

  /**
   * Confirm overriding role name in mdl worked for entity type.
   */
  @Test
  public void testOverridingRoleNameForAggregate()
      throws Exception {
    Map<String, ServiceDescriptor> serviceDescriptors = Maps.newHashMap();
    serviceDescriptors.put(echoCsdBundle.getName(),
        echoCsdBundle.getServiceDescriptor());

    Map<String, ServiceMonitoringDefinitionsDescriptor> monitoringDescriptors =
        Maps.newHashMap();
    monitoringDescriptors.put(echoCsdBundle.getName(),
        SdlTestUtils.getValidatorMdl("monitoring/echo_with_only_role_name_for_aggregate.mdl"));

    initializer.initialize(serviceDescriptors, monitoringDescriptors);
    // Only the master role is overridden in this MDL; the web server keeps its default name.
    validateRoleNameForCrossEntityAggregate(echoCsdBundle.getServiceType(),
        ECHO_MASTER_SERVER_ROLE_NAME,
        "echo_masterssssss");
  }

  /**
   * Confirm overriding role and service name in mdl worked for entity type.
   */
  @Test
  public void testOverridingRoleAndServiceNameForAggregate() throws Exception {
    // Same setup as the two tests above, but the MDL overrides both the service and a role name.
    Map<String, ServiceDescriptor> serviceDescriptors = Maps.newHashMap();
    serviceDescriptors.put(echoCsdBundle.getName(),
        echoCsdBundle.getServiceDescriptor());

    Map<String, ServiceMonitoringDefinitionsDescriptor> monitoringDescriptors =
        Maps.newHashMap();
    monitoringDescriptors.put(echoCsdBundle.getName(),
        SdlTestUtils.getValidatorMdl("monitoring/echo_overriding_service_and_role_name_for_aggregates.mdl"));

    initializer.initialize(serviceDescriptors, monitoringDescriptors);
    // The service override must take effect even when role overrides are present in the same MDL.
    validateServiceNameForCrossEntityAggregate(echoCsdBundle.getServiceType(),
        "echosssssss");
    validateRoleNameForCrossEntityAggregate(echoCsdBundle.getServiceType(),
        ECHO_MASTER_SERVER_ROLE_NAME,
        "echo_masterssssss");
    // The web server role is not overridden here, so it keeps the default lower-case-plus-"s"
    // name.
    validateRoleNameForCrossEntityAggregate(echoCsdBundle.getServiceType(),
        ECHO_WEBSERVER_ROLE_NAME,
        "echo_webservers");
  }

  /**
   * Confirm roles entity objects are created for all the role descriptors applicable for different supported CSD versions.
   */
  @Test
  public void testRoleProcessingForMultipleCSDVersions() {
    // Both descriptors below share this service name but carry different roles, simulating two
    // versions of one service.
    String serviceName = "TestService";
    String roleName1 = "role1";
    String roleName2 = "role2";

    // Builds a mock descriptor with a single role; only getName and getRoles are stubbed, so every
    // other getter returns Mockito's default, such as null for objects.
    Function<String, ServiceDescriptor> createServiceDescriptorWithRole = (roleName) -> {
      ServiceDescriptor serviceDescriptor = mock(ServiceDescriptor.class);
      RoleDescriptor roleDescriptor = mock(RoleDescriptor.class);
      when(roleDescriptor.getName()).thenReturn(roleName);
      when(serviceDescriptor.getName()).thenReturn(serviceName);
      when(serviceDescriptor.getRoles()).thenReturn(Lists.newArrayList(roleDescriptor));
      return serviceDescriptor;
    };

    Map<String, ServiceDescriptor> serviceDescriptors = Maps.newHashMap();
    // The map keys differ by a version suffix, but entity types are looked up by the shared
    // service name, not by these keys.
    serviceDescriptors.put("service1-C6", createServiceDescriptorWithRole.apply(roleName1));
    serviceDescriptors.put("service1-C7", createServiceDescriptorWithRole.apply(roleName2));

    // The monitoring map is empty, so only the roles from the service descriptors are processed.
    initializer.initialize(serviceDescriptors, Maps.newHashMap());

    // Roles from both descriptors must be registered under the same service type, so the second
    // descriptor adds its role alongside the first rather than replacing it.
    Assert.assertNotNull(TimeSeriesEntityType.fromRoleType(serviceName, roleName1));
    Assert.assertNotNull(TimeSeriesEntityType.fromRoleType(serviceName, roleName2));

  }

  /**
   * Check if the expected value for names for specific service type is found.
   * @param serviceType type of service, i.e."IMPALA"
   * @param expected expected value, i.e."impalas"
   */
  private void validateServiceNameForCrossEntityAggregate(String serviceType, String expected) {

    // The entity type is looked up by service type alone; null means initialize never registered
    // it.
    TimeSeriesEntityType serviceTset = TimeSeriesEntityType.fromServiceType(serviceType);
    assertNotNull(serviceTset);

    assertEquals(expected, serviceTset.getNameForAggregateMetrics());
  }

  /**
   * Check if the expected value for names for specific role type is found.
   * @param serviceType type of service, i.e."IMPALA"
   * @param roleType type of role, i.e. "IMPALAD"
   * @param expected expected value, i.e."impalads"
   */
  private void validateRoleNameForCrossEntityAggregate(String serviceType, String roleType, String expected) {

    // The role entity type is keyed by both the service type and the role type, so the same role
    // name under another service would be a separate type.
    TimeSeriesEntityType roleTset = TimeSeriesEntityType.fromRoleType(serviceType, roleType);
    assertNotNull(roleTset);

    assertEquals(expected, roleTset.getNameForAggregateMetrics());
  }

  /**
   * Checks the health aggregation settings that the echo service's monitoring definitions produce
   * on the service subject type. The master server must be the one singleton monitored and tracked
   * role, and the web server the one role type monitored by thresholds.
   */
  private void validateHealthAggregation(ServiceDescriptor serviceDescriptor, SubjectType serviceSubjectType) {
    assertNotNull(serviceSubjectType);
    // Indexes roles by name so the master and web server descriptors can be fetched directly.
    HashMap<String, RoleDescriptor> name2RoleDes = Maps.newHashMap();
    for (RoleDescriptor roleDescriptor : serviceDescriptor.getRoles()) {
      name2RoleDes.put(roleDescriptor.getName(), roleDescriptor);
    }

    RoleDescriptor masterRoleDesc = name2RoleDes.get(ECHO_MASTER_SERVER_ROLE_NAME);
    assertNotNull(masterRoleDesc);
    // verify monitored singleton roles
    ImmutableSet<SingletonRoleMonitorParams> monitoredSingletonRoleSet =
        serviceSubjectType.getMonitoredSingletonRoles();
    // Exactly one singleton role is monitored, so iterator().next() below reads that role.
    assertEquals(1, monitoredSingletonRoleSet.size());
    SingletonRoleMonitorParams singletonRoleMonitorParam = monitoredSingletonRoleSet.iterator().next();
    // Here the service type comes from the descriptor's name and is passed to
    // constructHealthTestPrefix together with the role name.
    String serviceType = serviceDescriptor.getName();
    assertEquals(ECHO_MASTER_SERVER_ROLE_NAME, singletonRoleMonitorParam.getRoleType());
    String expectedHealthTestPrefix = CsdBasedMonitoringTypeInitializer.constructHealthTestPrefix(serviceType,
        masterRoleDesc.getName());
    // The enabled parameter name is the constructed health test prefix plus "_health_enabled".
    assertEquals(expectedHealthTestPrefix + "_health_enabled", singletonRoleMonitorParam.getEnabledParameterName());
    // No required feature is set, the check is skipped when the role is absent, and the release
    // range is the supported one.
    assertEquals(null, singletonRoleMonitorParam.getRequiredFeature());
    assertEquals(true, singletonRoleMonitorParam.isSkipIfRoleNotPresent());
    assertEquals(SUPPORTED_RELEASE_RANGE, singletonRoleMonitorParam.getReleaseRange());

    // verify tracked role subject types
    ImmutableSet<String> trackedRoleTypeSet = serviceSubjectType.getTrackedRoleTypes();
    // Only the master role type is tracked.
    assertEquals(1, trackedRoleTypeSet.size());
    String trackedRoleType = trackedRoleTypeSet.iterator().next();
    assertEquals(ECHO_MASTER_SERVER_ROLE_NAME, trackedRoleType);

    // verify monitored role subject types
    RoleDescriptor webServerRoleDesc = name2RoleDes.get(ECHO_WEBSERVER_ROLE_NAME);
    assertNotNull(webServerRoleDesc);

    ImmutableSet<RoleTypeMonitorParams> monitoredRoleTypeSet =
        serviceSubjectType.getMonitoredRoleTypes();
    // Exactly one role type is monitored by thresholds, the web server.
    assertEquals(1, monitoredRoleTypeSet.size());
    RoleTypeMonitorParams roleTypeMonitorParam = monitoredRoleTypeSet.iterator().next();
    assertEquals(ECHO_WEBSERVER_ROLE_NAME, roleTypeMonitorParam.getRoleType());
    // The same prefix construction is reused for the web server; its thresholds name and unique
    // test name add "_healthy_thresholds" and "_HEALTHY" to that prefix.
    expectedHealthTestPrefix = CsdBasedMonitoringTypeInitializer.constructHealthTestPrefix(serviceType,
                                                                                           webServerRoleDesc.getName());

    assertEquals(expectedHealthTestPrefix + "_healthy_thresholds",
                 roleTypeMonitorParam.getThresholdsName());
    assertEquals(expectedHealthTestPrefix + "_HEALTHY",
                 roleTypeMonitorParam.getHealthTestUniqueName());
    // The warning default is 95.0 and the critical default is 90.0, compared with a tolerance of
    // 1e-5 because they are doubles.
    assertEquals(95.0, roleTypeMonitorParam.getWarningDefault(), 1e-5);
    assertEquals(90.0, roleTypeMonitorParam.getCriticalDefault(), 1e-5);
    assertEquals(SUPPORTED_RELEASE_RANGE, roleTypeMonitorParam.getReleaseRange());
  }
}
