/*
 * Tests for YarnFSUpgradeHelper, which turns a FairScheduler XML setting into a JSON allocations
 * service config. The steps run in a chain: calculateServiceConfig calls transformXml to normalise
 * the XML, then converts the result to SchedulableAllocations and serialises it with JsonUtil2. A
 * null from any step stops the chain. handleYarnService writes the resulting service config and
 * clears the XML on the ResourceManager role and role config group. Each test isolates one step by
 * spying on the helper or overriding its methods in an anonymous subclass; servicesResource comes
 * from BaseAutoUpgradeHandlerTest.
 */
package com.wellerix.cmf.service.upgrade;

import static com.google.common.collect.Iterables.getOnlyElement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.matches;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;
import com.wellerix.cmf.service.yarn.FSSerializer;
import com.wellerix.cmf.service.yarn.SchedulableAllocations;
import com.wellerix.enterprise.JsonUtil2;

import java.util.Arrays;

import org.junit.Test;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class YarnFSUpgradeHelperTest extends BaseAutoUpgradeHandlerTest {

  private static final String ROLE_TYPE_RESOURCEMANAGER = "RESOURCEMANAGER";
  private static final String SERVICE_TYPE_YARN = "YARN";
  private static final String SERVICE_NAME_YARN = "yarn1";
  /**
   * Evaluates to "RESOURCEMANAGER-BASE-yarn1", the group name every stub in
   * testConfigsUpdatedProperly is keyed on.
   */
  private static final String RCG_NAME = ROLE_TYPE_RESOURCEMANAGER + "-BASE-"
      + SERVICE_NAME_YARN;
  private static final String RM1 = "rm1";

  /**
   * Shared by tests that call the real methods directly; tests that need altered behaviour spy on
   * it or subclass it instead.
   */
  private static final YarnFSUpgradeHelper HANDLER = new YarnFSUpgradeHelper();

  @Test
  public void testNullConfigValue() {
    YarnFSUpgradeHelper handler = spy(HANDLER);
    // A null config must short-circuit to null before any XML transformation is attempted, which
    // the never() check below confirms.
    assertNull(handler.calculateServiceConfig(null, null, null));
    verify(handler, never()).transformXml(anyString(), anyString(),
        any(FSSerializer.class));
  }

  @Test
  public void testUntransformableXmlHandledProperly() throws Exception {
    // Forces transformXml to return null, standing in for XML that cannot be normalised.
    YarnFSUpgradeHelper handler = new YarnFSUpgradeHelper() {
      @Override public String transformXml(String serviceName,
          String originalXml, FSSerializer serializer) {
        return null;
      }
    };

    ApiRole role = mock(ApiRole.class);
    when(role.getName()).thenReturn(RM1);
    // A spy keeps the real serializer behaviour while letting the test prove toAllocations is
    // never reached.
    FSSerializer serializer = spy(new FSSerializer(true));
    assertNull(handler.calculateServiceConfig("someval", SERVICE_NAME_YARN,
        serializer));
    verify(serializer, never()).toAllocations(anyString());
  }

  @Test
  public void testXmlTransformationDoesNotThrow() throws Exception {
    FSSerializer serializer = mock(FSSerializer.class);
    // Makes normalisation fail; transformXml is expected to absorb the exception and return null
    // rather than propagate it.
    when(serializer.normalizeElements(anyString())).thenThrow(
        new RuntimeException("foo"));
    assertNull(HANDLER.transformXml(SERVICE_NAME_YARN, null, serializer));
  }

  @Test
  public void testXmlWithNoRoot() throws Exception {
    FSSerializer serializer = new FSSerializer(true);
    // The top-level queue is "default", not "root", so the helper must wrap it in a new root
    // queue. The output also gains an XML declaration, double-quoted attributes and a self-closed
    // empty queue.
    String input = "<allocations>" +
                   "<queue name='default'>" +
                   "</queue>" +
                   "</allocations>";
    String expectedOutput =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<allocations>" +
            "<queue name=\"root\">" +
            "<queue name=\"default\"/>" +
            "</queue>" +
        "</allocations>";

    assertEquals(expectedOutput, HANDLER.transformXml(null, input, serializer));
  }

  @Test
  public void testXmlRootWithSiblings() throws Exception {
    FSSerializer serializer = new FSSerializer(true);
    // A "root" queue with a sibling is not taken as the real root, so both queues are nested under
    // a new root, giving root containing root and default.
    String input = "<allocations>" +
        "<queue name='root'>" +
        "</queue>" +
        "<queue name='default'>" +
        "</queue>" +
        "</allocations>";
    String expectedOutput =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<allocations>" +
            "<queue name=\"root\">" +
            "<queue name=\"root\"/>" +
            "<queue name=\"default\"/>" +
            "</queue>" +
            "</allocations>";

    assertEquals(expectedOutput, HANDLER.transformXml(null, input, serializer));
  }

  @Test
  public void testAmbiguousXml() throws Exception {
    FSSerializer serializer = new FSSerializer(true);
    // A lone "root" queue could be either the real root or a child named root, so the helper is
    // expected to refuse it and return null.
    String input = "<allocations>" +
        "<queue name='root'>" +
        "</queue>" +
        "</allocations>";
    assertNull(HANDLER.transformXml(SERVICE_NAME_YARN, input, serializer));
  }

  @Test
  public void testServiceConfigProperlyGenerated() throws Exception {
    // Both steps are stubbed so the test checks only that calculateServiceConfig serialises the
    // converted allocations with JsonUtil2. This is also why a null serializer can be passed.
    YarnFSUpgradeHelper handler = new YarnFSUpgradeHelper() {
      @Override
      public String transformXml(String serviceName, String originalXml,
          FSSerializer serializer) {
        return "gibberish";
      }

      SchedulableAllocations convertToAllocs(FSSerializer serializer,
          String transformedXml) {
        return SchedulableAllocations.newDefaultValueForYARN();
      }
    };
    String serviceConfig =
        handler.calculateServiceConfig("someNonNullValue", SERVICE_NAME_YARN, null);
    assertNotNull(serviceConfig);
    assertEquals(JsonUtil2.valueAsString(SchedulableAllocations.newDefaultValueForYARN()),
        serviceConfig);
  }

  /**
   * Will test the entire flow:
   * - Mock YARN service, RM role, and RM RCG
   * - Assert that new service level config set that includes queue definition
   * - Assert that new RM role level config set (and value cleared)
   * - Assert that new RM RCG level config set (and value cleared)
   */
  @Test
  public void testConfigsUpdatedProperly() {
    // The handler discovers the YARN service through a SUMMARY-view read of all services.
    ApiServiceList services = new ApiServiceList();
    ApiService service = new ApiService();
    service.setType(SERVICE_TYPE_YARN);
    service.setName(SERVICE_NAME_YARN);
    services.add(service);
    when(servicesResource.readServices(DataView.SUMMARY)).thenReturn(services);

    ApiRoleConfigGroupList rcgs = new ApiRoleConfigGroupList();
    ApiRoleConfigGroup rcg = new ApiRoleConfigGroup();
    rcg.setRoleType(ROLE_TYPE_RESOURCEMANAGER);
    rcg.setName(RCG_NAME);
    rcgs.add(rcg);

    // The role points at the group by name, which is how the role and group stubs below line up.
    ApiRoleConfigGroupRef rcgRef = new ApiRoleConfigGroupRef(
        rcg.getName());
    ApiRole role = new ApiRole();
    role.setType(ROLE_TYPE_RESOURCEMANAGER);
    role.setName(RM1);
    role.setRoleConfigGroupRef(rcgRef);
    ApiRoleList roles = new ApiRoleList(Arrays.asList(role));

    // The same list serves both role and group reads. Its value is irrelevant because
    // calculateServiceConfig is overridden later.
    ApiConfigList configs = new ApiConfigList();
    configs.add(
        new ApiConfig(
            "resourcemanager_fair_scheduler_configuration",
            "value should not matter"));

    // Mock resource methods to get relevant configs and roles, so that
    // we can check whether the correct configs are all updated.

    RolesResourceV6Impl rolesResource = mock(RolesResourceV6Impl.class);
    when(rolesResource.readRoleConfigRaw(role.getName())).thenReturn(configs);
    // Stubbed with the exact filter string, so a differently formatted query would get Mockito's
    // default empty result instead of these roles.
    when(rolesResource.readRoles("type==" + ROLE_TYPE_RESOURCEMANAGER)).thenReturn(roles);

    RoleConfigGroupsResourceV6Impl rcgsResource = mock(RoleConfigGroupsResourceV6Impl.class);
    when(rcgsResource.readRoleConfigGroup(RCG_NAME)).thenReturn(rcg);
    when(rcgsResource.readRoleConfigGroups()).thenReturn(rcgs);
    when(rcgsResource.readRoles(RCG_NAME)).thenReturn(roles);
    when(rcgsResource.readConfigRaw(RCG_NAME))
        .thenReturn(configs);

    // Routes the base-class services resource to the mocked sub-resources, but only for the name
    // "yarn1".
    when(servicesResource.getRoleConfigGroupsResource(SERVICE_NAME_YARN)).thenReturn(rcgsResource);
    when(servicesResource.getRolesResource(SERVICE_NAME_YARN)).thenReturn(rolesResource);

    // The new versions of the configs captured by the mocks
    final ApiServiceConfig[] newServiceConfig = new ApiServiceConfig[1];
    final ApiConfigList[] newRoleConfig = new ApiConfigList[1];
    final ApiConfigList[] newRcgConfig = new ApiConfigList[1];

    // matches() treats each string as a regex against the argument. If the handler sends another
    // service name or message, the stub never fires and the capture stays null.
    when(servicesResource.updateServiceConfigRaw(
        matches(SERVICE_NAME_YARN),
        matches("Migrated FairScheduler configuration from XML to JSON"),
        any(ApiServiceConfig.class))
    ).thenAnswer(
        new Answer<ApiServiceConfig>() {
          @Override public ApiServiceConfig answer(InvocationOnMock invocation)
              throws Throwable {
            Object[] args = invocation.getArguments();
            // The third argument is the config payload being written.
            newServiceConfig[0] = (ApiServiceConfig) args[2];
            return null;
          }
        }
        );

    when(rolesResource.updateRoleConfigRaw(
        matches(RM1),
        matches("Migrated FairScheduler configuration from XML to JSON"),
        any(ApiConfigList.class))).thenAnswer(
        new Answer<ApiConfigList>() {
          @Override public ApiConfigList answer(InvocationOnMock invocation)
              throws Throwable {
            Object[] args = invocation.getArguments();
            newRoleConfig[0] = (ApiConfigList) args[2];
            return null;
          }
        }
        );

    when(rcgsResource.updateConfigRaw(
        matches(RCG_NAME),
        matches("Migrated FairScheduler configuration from XML to JSON"),
        any(ApiConfigList.class))).thenAnswer(
        new Answer<ApiConfigList>() {
          @Override public ApiConfigList answer(InvocationOnMock invocation)
              throws Throwable {
            Object[] args = invocation.getArguments();
            newRcgConfig[0] = (ApiConfigList) args[2];
            return null;
          }
        }
        );

    final SchedulableAllocations allocs =
        SchedulableAllocations.newDefaultValueForYARN();
    // A non-default timeout makes this JSON differ from the plain default, so the assertion proves
    // the handler wrote this exact value.
    allocs.defaultMinSharePreemptionTimeout = 10000L;
    // Skips XML parsing entirely so the test covers only how configs are read and written across
    // service, role and group.
    YarnFSUpgradeHelper handler = new YarnFSUpgradeHelper() {
      @Override
      String calculateServiceConfig(String config, String serviceName,
          FSSerializer serializer) {
        return JsonUtil2.valueAsString(allocs);
      }
    };

    // let's roll
    handler.handleYarnService(servicesResource, service);

    // Let's make sure configs were all updated and that they have the values
    // they are supposed to have
    assertNotNull(newServiceConfig[0]);
    assertNotNull(newRoleConfig[0]);
    assertNotNull(newRcgConfig[0]);

    // getOnlyElement fails unless exactly one service config entry was written.
    ApiConfig config =
        getOnlyElement(newServiceConfig[0]);
    assertEquals("yarn_fs_scheduled_allocations",
        config.getName());
    assertEquals(JsonUtil2.valueAsString(allocs), config.getValue());

    // XML should have been removed:
    config = getOnlyElement(newRoleConfig[0]);
    assertEquals("resourcemanager_fair_scheduler_configuration",
        config.getName());
    // A null value is how the XML setting is cleared at role level.
    assertNull(config.getValue());

    config = getOnlyElement(newRcgConfig[0]);
    assertEquals("resourcemanager_fair_scheduler_configuration",
        config.getName());
    // The group-level copy of the XML must be cleared the same way as the role's.
    assertNull(config.getValue());
  }

}
