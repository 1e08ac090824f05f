/*
 * Tests the service handlers that DynamicServiceHandlerFactory builds from a CSD bundle. A
 * Mockito-mocked bundle serves a spied copy of the full test descriptor, and a mocked data
 * provider hands out a handler registry, a feature manager and an operations manager. The registry
 * answers HDFS and ZooKeeper lookups for a single release. Each test asks the factory for
 * handlers, takes the single version 5 handler through getHandler, and asserts on its role
 * handlers, parameter specs, commands, config file generators, dependencies and authorities. The
 * authority tests restub getAuthorities on the spied descriptor before calling getHandler.
 */
package com.wellerix.cmf.service.csd.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.descriptors.CsdBasedMonitoringTypeInitializer;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ResourceManagementHandler;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceConnectorType;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.NotificationSuppressionParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.ranger.RangerConnector;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.csd.BundleData;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.descriptors.AuthorityDescriptor;
import com.wellerix.csd.descriptors.CsdConfigEntryType;
import com.wellerix.csd.descriptors.CsdLoggingType;
import com.wellerix.csd.descriptors.GatewayDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.dependencyExtension.DependencyExtension;
import com.wellerix.csd.descriptors.dependencyExtension.LineageExtension;
import com.wellerix.csd.descriptors.generators.ConfigEntry;
import com.wellerix.csd.validation.SdlTestUtils;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.Translator;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.log.LogSearcher;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Spy;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class DynamicServiceHandlerFactoryTest {
  /**
   * The bundle the factory reads from; setup stubs its descriptor, data, generation and service
   * type.
   */
  @Mock private CsdBundle bundle;
  /**
   * A partial mock: real initialization logic runs, but the object can still be stubbed or
   * verified. testCreate is the only test that calls it.
   */
  @InjectMocks @Spy private CsdBasedMonitoringTypeInitializer initializer;
  // Mocks set up by setup()
  @Mock private BundleData bundleData;
  /**
   * Data provider passed to the factory; it is the route by which the handlers reach the registry,
   * feature manager and operations manager stubbed below.
   */
  @Mock private ServiceDataProvider sdp;
  /**
   * Registry consulted for dependency service types; only lookups with SH_VERSION are stubbed, so
   * any other version returns null.
   */
  @Mock private ServiceHandlerRegistry shr;
  @Mock private OperationsManager om;
  @Mock private ServiceHandler hdfsSH, zkSH;
  @Mock private FeatureManager fm;
  /**
   * Release used for the registry stubs and for the valid-service-type check on dependency
   * parameters. It is separate from the version 5 that getHandler selects.
   */
  private static final Release SH_VERSION = CdhReleases.of(4);

  // DB objects set up by setup()
  private DbService service = new DbService("echoservice1", "echoservice");
  /**
   * Role type names match the descriptor's role names; masterRole is the one expected to have
   * primary status links.
   */
  private DbRole role1 = new DbRole("webserver1", "ECHO_WEBSERVER");
  private DbRole role2 = new DbRole("logger1", "ECHO_LOGGER");
  private DbRole masterRole = new DbRole("masterRole1", "ECHO_MASTER_SERVER");
  /**
   * Returned for every aux data file the bundle is asked for, whatever the file name.
   */
  private String AUX_FILE_CONTENT = "Aux file content";

  /**
   * Prepares the application context and parameter spec beans that the handler and config spec
   * code expect to find.
   */
  private AppContextTestUtil util = new AppContextTestUtil();
  /**
   * Rebuilt in every setup, so no handler state carries over between tests.
   */
  private DynamicServiceHandlerFactory factory;

  @Before
  public void setup() throws Exception {
    util.before();
    util.addParamSpecBeans();
    Translator.initializeMessages(SupportedLocale.ENGLISH);
    // The factory is created before the stubs below are added. This works because mocks answer at
    // call time, so any later stubbing still applies when the factory uses sdp.
    factory = CsdTestUtils.createServiceHandlerFactory(sdp);
    // thenReturn evaluates the spy once, so every getServiceDescriptor call returns the same spy
    // object. That is what lets the authority tests stub getAuthorities on the descriptor
    // afterwards and have the factory see the change.
    when(bundle.getServiceDescriptor()).thenReturn(spy(SdlTestUtils.FULL_DESCRIPTOR));
    when(bundle.getData()).thenReturn(bundleData);
    // Asserted back as the handler's generation in testCreate.
    when(bundle.getGeneration()).thenReturn(2L);
    when(bundle.getServiceType()).thenReturn(SdlTestUtils.FULL_DESCRIPTOR.getName());
    when(hdfsSH.getClientConfigHandler()).thenReturn(mock(ClientConfigHandler.class));
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    when(shr.get("HDFS", SH_VERSION)).thenReturn(hdfsSH);
    // The ZooKeeper dependency has no client config handler, unlike HDFS.
    when(zkSH.getClientConfigHandler()).thenReturn(null);
    when(shr.get("ZOOKEEPER", SH_VERSION)).thenReturn(zkSH);
    when(sdp.getFeatureManager()).thenReturn(fm);
    when(sdp.getOperationsManager()).thenReturn(om);
    // anyString makes every file name resolve to the same bytes, so generators such as the one for
    // some_aux_file.json can read data.
    when(bundleData.getDataFile(anyString())).thenReturn(AUX_FILE_CONTENT.getBytes());
    // Attaching all three roles lets getRolesWithPrimaryStatusLinks filter them by type; ids are
    // set only on the service.
    service.addRole(role1);
    service.addRole(role2);
    service.addRole(masterRole);
    service.setId(1L);

    // Make sure MonitoringTypes is initialized
    MonitoringTypes.touch();
  }

  /**
   * Checks both a service with roles, where only the master server type qualifies, and a fresh
   * service with no roles.
   */
  @Test
  public void testRolesWithPrimaryStatusLinksWithNoRoles() {
    DynamicServiceHandler handler = getHandler();
    assertEquals(ImmutableSet.<DbRole>of(masterRole),
        handler.getRolesWithPrimaryStatusLinks(service));
    // Check the no roles of type cases as well
    DbService service2 = new DbService("echoservice1", "echoservice");
    // service2 has no roles added, so the result must be empty rather than null; calling isEmpty
    // on null would throw.
    assertTrue(handler.getRolesWithPrimaryStatusLinks(service2).isEmpty());
  }

  /**
   * Uses a descriptor with no daemon roles to show that start and stop commands come only from
   * daemon roles, while the HDFS directory commands are still created.
   */
  @Test
  public void testCreateWithNoDaemonRoles() {
    // This stubbing replaces the spied full descriptor from setup for this test only, because
    // Mockito uses the most recent stubbing.
    when(bundle.getServiceDescriptor()).thenReturn(
        SdlTestUtils.getParserSdl("service_no_daemon_roles.sdl"));
    DynamicServiceHandler handler = getHandler();
    // Only the gateway role
    assertEquals(1, handler.getRoleHandlers().size());
    // No start, stop commands
    assertNull(handler.getServiceCommand(CommandPurpose.START));
    assertNull(handler.getServiceCommand(CommandPurpose.STOP));
    // Has the internal Create HDFS home dir command
    assertNotNull(handler.getServiceCommand("CreateHomeDirCommand"));
    assertNotNull(handler.getServiceCommand("CreateParamDirCommand"));
  }

  /**
   * Test the DynamicServiceHandler that comes out of the DynamicServiceHandlerFactory.
   */
  @Test
  public void testCreate() {
    // bundle.getName is not stubbed, so the mock returns null and the map key is null, which
    // HashMap accepts; only the descriptor value is used by the initializer call.
    Map<String, ServiceDescriptor> serviceDescriptors = Maps.newHashMap();
    serviceDescriptors.put(bundle.getName(), bundle.getServiceDescriptor());
    // Initializes monitoring types from this descriptor with an empty second map before the
    // handler is built.
    initializer.initialize(serviceDescriptors, ImmutableMap.of());

    DynamicServiceHandler handler = getHandler();

    // Verify the basic service things
    assertEquals(6, handler.getRoleHandlers().size());
    // Matches the generation stubbed on the bundle in setup.
    assertEquals(2, handler.getGeneration());
    assertEquals(1, handler.getMaxInstanceCount());

    // Verify the service parameters include the commonly defined parameters
    Set<ParamSpec<?>> allServiceParams = handler.getConfigSpec().getParams();
    for (ParamSpecId<?> ps : MonitoringParams.COMMON_SERVICE_PARAMS) {
      // Iterables.find throws NoSuchElementException when no param has the id, so the return value
      // is ignored; the call alone fails the test if a common param is absent.
      Iterables.find(allServiceParams, new PSPred(ps));
    }

    // Notification suppression specs are left out so the count below covers only real
    // configuration params.
    Set<ParamSpec<?>> allServiceParamsWithoutSuppressions = Sets.newHashSet();
    for (ParamSpec<?> ps : allServiceParams) {
      if (ps instanceof NotificationSuppressionParamSpec) {
        continue;
      }
      allServiceParamsWithoutSuppressions.add(ps);
    }

    // The expected size is the common monitoring params plus the resource management service
    // params plus literal addends. Those addends must be adjusted whenever the generated service
    // param set changes, otherwise this assertion fails.
    assertEquals(MonitoringParams.COMMON_SERVICE_PARAMS.size() + 3 + 2 +
        ResourceManagementParams.SERVICE_PARAMS.size() + 14,
        allServiceParamsWithoutSuppressions.size());

    // Pick one of the service parameters and check it's defined correctly
    assertNotNull(handler.getConfigSpec().getParam("service_var1"));
    // service_var1 sets its wizard explicitly in the descriptor, while service_var2 shows the NONE
    // default.
    assertEquals(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS,
        handler.getConfigSpec().getParam("service_var1").getAutoConfigWizard());
    // And if not set, make sure things default to AutoConfigWizard.NONE
    assertNotNull(handler.getConfigSpec().getParam("service_var2"));
    assertEquals(AutoConfigWizard.NONE,
        handler.getConfigSpec().getParam("service_var2").getAutoConfigWizard());
    // Check that the kerberos configs are there.
    assertNotNull(handler.getConfigSpec().getParam("service_kerb_var"));
    assertNotNull(handler.getConfigSpec().getParam("navigator_lineage_enabled"));
    assertNotNull(handler.getConfigSpec().getParam("enable_alerts"));
    // Check that the monitoring safety valve is there.
    assertNotNull(handler.getConfigSpec().getParam("smon_derived_configs_safety_valve"));
    // check that config trigger is there.
    assertNotNull(handler.getConfigSpec().getParam("service_triggers"));
    // Check that the health thresholds are there
    assertNotNull(
        handler.getConfigSpec().getParam("ECHO_ECHO_MASTER_SERVER_health_enabled"));
    // Health threshold names combine the service type and the role type, giving
    // ECHO_ECHO_MASTER_SERVER for the ECHO service's master server role.
    assertNotNull(
        handler.getConfigSpec().getParam("ECHO_ECHO_WEBSERVER_healthy_thresholds"));
    // Check that the managed service stop timeout is there
    assertNotNull(handler.getConfigSpec().getParam("stop_timeout"));

    // Verify the service commands
    assertNotNull(handler.getServiceCommand(CommandPurpose.START));
    // The STOP purpose maps to a graceful stop, while the plain internal Stop command is looked up
    // by name just below.
    ServiceCommandHandler<?> stop = handler.getServiceCommand(CommandPurpose.STOP);
    assertNotNull(stop);
    assertTrue(stop instanceof GracefulStopServiceCommand);
    // The internal stop command is present as well
    ServiceCommandHandler<?> internalStop = handler.getServiceCommand("Stop");
    assertNotNull(internalStop);
    assertNotNull(handler.getServiceCommand(CommandPurpose.RESTART));

    // Check for the internally defined create directory command and its subclass.
    ServiceCommandHandler<?> createHdfsDir =
      handler.getServiceCommand("CreateHomeDirCommand");
    assertNotNull(createHdfsDir);
    assertTrue(createHdfsDir instanceof CreateHdfsDirCommand);

    // Check for the param dir
    createHdfsDir =
        handler.getServiceCommand("CreateParamDirCommand");
    assertNotNull(createHdfsDir);
    assertTrue(createHdfsDir instanceof CreateHdfsDirCommand);

    // Check for the user dir
    createHdfsDir =
        handler.getServiceCommand("CreateUserDirCommand");
    assertNotNull(createHdfsDir);
    assertTrue(createHdfsDir instanceof CreateHdfsDirCommand);

    // Both service commands from the descriptor are defined
    assertNotNull(handler.getServiceCommand("service_cmd1"));
    assertNotNull(handler.getServiceCommand("service_cmd2"));

    // Parcel requirements
    assertEquals(ImmutableList.of("req"), handler.getRequiredParcelTags());
    // Order matters here because lists are compared element by element; the URL set on the next
    // line is compared without order.
    assertEquals(ImmutableList.of("hdfs-client-plugin", "opt"), handler.getOptionalParcelTags());
    assertEquals(ImmutableSet.of("http://mywebsite.com", "http://anotherwebsite.com"),
                 handler.getParcelRepoUrls());

    // ParamSpec for runAs
    assertEquals("echoservice", handler.getProcessUserParamSpec().getDefaultValueNoVersion());
    assertEquals("echoservice", handler.getProcessGroupParamSpec().getDefaultValueNoVersion());

    // Primary roles
    assertEquals(ImmutableSet.<DbRole>of(masterRole),
        handler.getRolesWithPrimaryStatusLinks(service));

    // Make sure the service dependencies are set right
    Set<ServiceParamSpec> spsSet = handler.getConfigSpec().getServiceParams(handler.getVersion());
    // Three dependency params are expected. The loop classifies each one: ZooKeeper by its valid
    // service types, HDFS and Ranger by their single connector type. found reaching 3 proves each
    // matched exactly one branch.
    assertEquals(3, spsSet.size());
    int found = 0;
    ServiceParamSpec zkDepParam = null;
    ServiceParamSpec dfsDepParam = null;
    ServiceParamSpec rangerDepParam = null;
    for (ServiceParamSpec sps : spsSet) {
      // Uses the registry with SH_VERSION, since only those lookups are stubbed; the ZooKeeper
      // dependency is optional.
      if (sps.getValidServiceTypes(shr, SH_VERSION, ConnectorContext.of(service)).equals(
          ImmutableSet.of("ZOOKEEPER"))) {
        found++;
        zkDepParam = sps;
        assertFalse(sps.isRequired(handler.getVersion()));
      } else if (sps instanceof ServiceConnectorParamSpec) {
        ServiceConnectorParamSpec dfsConn = (ServiceConnectorParamSpec)sps;
        ServiceConnectorType<? extends ServiceConnector> connType =
            Iterables.getOnlyElement(dfsConn.getConnectorTypes());
        if (DfsConnector.TYPE.equals(connType)) {
          found++;
          dfsDepParam = sps;
          // Only the HDFS connector dependency is required; the Ranger one is optional.
          assertTrue(sps.isRequired(handler.getVersion()));
        } else if (RangerConnector.TYPE.equals(connType)) {
          found++;
          rangerDepParam = sps;
          assertFalse(sps.isRequired(handler.getVersion()));
        }
      }
    }
    assertEquals(3L, found);

    // Verify a 1-1 role (exactly one), ECHO_MASTER_SERVER
    DynamicDaemonRoleHandler masterHandler =
      (DynamicDaemonRoleHandler)handler.getRoleHandler("ECHO_MASTER_SERVER");
    assertEquals(LogSearcher.LogFileType.OTHER, masterHandler.getLogFileType());
    assertEquals(1, masterHandler.getMinInstanceCount());
    assertEquals(1, masterHandler.getMaxInstanceCount());
    // The soft limits were not set for this role, giving 0 and Integer.MAX_VALUE, unlike the exile
    // role checked at the end.
    assertEquals(0, masterHandler.getSoftMinInstanceCount());
    assertEquals(Integer.MAX_VALUE, masterHandler.getSoftMaxInstanceCount());
    // alwaysWith and neverWith are called with both null and a real service to show the answer
    // does not depend on the service passed.
    assertEquals(null, masterHandler.alwaysWith(null));
    assertEquals(null, masterHandler.alwaysWith(service));
    List<RoleHandler> emptyRoleHandlers = ImmutableList.of();
    assertEquals(emptyRoleHandlers, masterHandler.neverWith(null));
    assertEquals(emptyRoleHandlers, masterHandler.neverWith(service));
    assertTrue(masterHandler.isJVMBased());
    // Verify refresh command
    assertNotNull(masterHandler.getRoleCommand(CommandPurpose.REFRESH));
    // List order is significant: the two refreshable files must come back in this order.
    assertEquals(ImmutableList.of("cloudera-stack-monitor.properties", "sample_xml_file.xml"),
                 masterHandler.getRefreshableConfigFiles());
    // make sure the log dir thresholds are present
    assertNotNull(masterHandler.getConfigSpec()
                      .getParam(
                          "log_directory_free_space_percentage_thresholds"));
    assertNotNull(masterHandler.getConfigSpec()
                      .getParam(
                    "log_directory_free_space_absolute_thresholds"));
    // Make sure swap memory threshold is present
    assertNotNull(masterHandler.getConfigSpec()
                      .getParam("process_swap_memory_thresholds"));
    // Check existance of the dev parameters
    assertNotNull(masterHandler.getConfigSpec().getParam("unexpected_exits_thresholds"));
    assertNotNull(masterHandler.getConfigSpec().getParam("echo_master_server_fd_thresholds"));
    assertNotNull(masterHandler.getConfigSpec().getParam("unexpected_exits_window"));
    // Check existence of role trigger
    assertNotNull(masterHandler.getConfigSpec().getParam("role_triggers"));
    // Check existence of role health alerts parameter
    assertNotNull(masterHandler.getConfigSpec().getParam("enable_alerts"));
    // Check existence of role health parameters
    assertNotNull(masterHandler.getConfigSpec().getParam(
        "echo_master_server_scm_health_enabled"));
    assertNotNull(masterHandler.getConfigSpec().getParam(
        "echo_master_server_host_health_enabled"));
    assertNotNull(masterHandler.getConfigSpec().getParam("csd_role_diagnostics_timeout"));
    // Check the presence of the role diagnostics command
    assertNotNull(masterHandler.getRoleCommand(CommandPurpose.DIAGNOSTICS));

    // Verify ECHO_WEBSERVER (which is 1-inf and includes some stateless parameters)
    DynamicDaemonRoleHandler webServerRh =
      (DynamicDaemonRoleHandler)handler.getRoleHandler("ECHO_WEBSERVER");
    assertNotNull(webServerRh);
    assertEquals("ECHO_WEBSERVER", webServerRh.getRoleName());
    assertNotNull(webServerRh.getRoleTypeEnum());
    // The webserver role must carry at least one validator.
    assertTrue(webServerRh.getValidators().size() > 0);
    assertEquals(LogSearcher.LogFileType.LOG4J, webServerRh.getLogFileType());
    assertEquals(1, webServerRh.getMinInstanceCount());
    assertEquals(Integer.MAX_VALUE, webServerRh.getMaxInstanceCount());
    assertEquals(0, webServerRh.getSoftMinInstanceCount());
    assertEquals(Integer.MAX_VALUE, webServerRh.getSoftMaxInstanceCount());
    assertEquals(null, webServerRh.alwaysWith(null));
    assertEquals(null, webServerRh.alwaysWith(service));
    assertEquals(emptyRoleHandlers, webServerRh.neverWith(null));
    assertEquals(emptyRoleHandlers, webServerRh.neverWith(service));
    // make sure the log4j safety valve is present as a stateless parameter
    assertNotNull(webServerRh.getConfigSpec().getParam(
        "log_threshold"));
    assertNotNull(webServerRh.getConfigSpec().getParam(
        "log4j_safety_valve"));
    assertNotNull(webServerRh.getConfigSpec().getParam(
        "max_log_backup_index"));
    assertNotNull(webServerRh.getConfigSpec().getParam(
        "max_log_size"));
    assertNotNull(webServerRh.getConfigSpec().getParam(
        "lineage_event_log_dir"));
    // Each common monitoring and resource management role param must exist; Iterables.find throws
    // if one is missing.
    Set<ParamSpec<?>> allRoleParams = webServerRh.getConfigSpec().getParams();
    for (ParamSpecId<?> ps : MonitoringParams.COMMON_ROLE_PARAMS) {
      Iterables.find(allRoleParams, new PSPred(ps));
    }
    for (ParamSpecId<?> ps : ResourceManagementParams.ROLE_PARAMS) {
      Iterables.find(allRoleParams, new PSPred(ps));
    }
    Set<ParamSpec<?>> allRoleParamsWithoutSuppressions = Sets.newHashSet();
    for (ParamSpec<?> ps : allRoleParams) {
      if (ps instanceof NotificationSuppressionParamSpec) {
        continue;
      }
      allRoleParamsWithoutSuppressions.add(ps);
    }
    // The first argument is the failure message, so a mismatch prints the whole param set. The
    // expected count adds literal extras to the sizes of the two shared param collections.
    assertEquals(allRoleParamsWithoutSuppressions.toString(),
        MonitoringParams.COMMON_SERVICE_PARAMS.size() + 10 +
            ResourceManagementParams.ROLE_PARAMS.size() + 45,
        allRoleParamsWithoutSuppressions.size());
    // Covers role_var1 through role_var11; the bound 12 is exclusive.
    for (int i = 1; i < 12; i++) {
      assertNotNull(webServerRh.getConfigSpec().getParam("role_var" + i));
    }
    // Units come from the descriptor: role_var2 is in seconds and role_var4 counts times.
    ParamSpec<?> rv2 = webServerRh.getConfigSpec().getParam("role_var2");
    assertEquals(ParamUnits.SECONDS, rv2.getUnit());
    ParamSpec<?> rv4 = webServerRh.getConfigSpec().getParam("role_var4");
    assertEquals(ParamUnits.TIMES, rv4.getUnit());
    // Role command
    assertNotNull(webServerRh.getRoleCommand(CommandPurpose.START));
    assertNotNull(webServerRh.getRoleCommand(CommandPurpose.STOP));
    assertNotNull(webServerRh.getRoleCommand(CommandPurpose.RESTART));
    assertFalse(webServerRh.isJVMBased());
    // Verify refresh command
    assertNotNull(webServerRh.getRoleCommand(CommandPurpose.REFRESH));
    assertEquals(ImmutableList.of("sample_role_peer_file.properties"),
                 webServerRh.getRefreshableConfigFiles());

    // ParamSpec for runAs
    assertEquals("webserverrole", webServerRh.getProcessUserParamSpec().getDefaultValueNoVersion());
    assertEquals("webserverrole", webServerRh.getProcessGroupParamSpec().getDefaultValueNoVersion());

    // Verify role safety valves created
    assertNotNull(webServerRh.getConfigSpec().getParam("sample_xml_file.xml_role_safety_valve"));
    assertNotNull(webServerRh.getConfigSpec().getParam("sample_props_file.properties_role_safety_valve"));

    // Verify the role health alerts parameters.
    assertNotNull(webServerRh.getConfigSpec().getParam(
        "log_directory_free_space_percentage_thresholds"));
    assertNotNull(webServerRh.getConfigSpec().getParam(
        "log_directory_free_space_absolute_thresholds"));
    assertNotNull(webServerRh.getConfigSpec().getParam(
      "process_swap_memory_thresholds"));
    // Check existance of the dev parameters
    assertNotNull(webServerRh.getConfigSpec().getParam("unexpected_exits_thresholds"));
    assertNotNull(webServerRh.getConfigSpec().getParam("echo_webserver_fd_thresholds"));
    assertNotNull(webServerRh.getConfigSpec().getParam("unexpected_exits_window"));
    // Check existence of role trigger
    assertNotNull(webServerRh.getConfigSpec().getParam("role_triggers"));
    // Check existence of role health alerts parameter
    assertNotNull(webServerRh.getConfigSpec().getParam("enable_alerts"));
    // Check existence of role health parameters
    assertNotNull(webServerRh.getConfigSpec().getParam(
        "echo_webserver_scm_health_enabled"));
    assertNotNull(webServerRh.getConfigSpec().getParam(
        "echo_webserver_host_health_enabled"));
    // Check the role command defined in the descriptor actually is present
    assertNotNull(webServerRh.getRoleCommand("role_cmd1"));

    // Verify expected configs were generated
    Set<String> actualFiles = Sets.newHashSet();
    // Collects output file names from every generator, so a missing or extra generated file makes
    // the set comparison below fail.
    for (ConfigFileGenerator cfg : webServerRh.getConfigSpec().getAllGenerators()) {
      actualFiles.add(cfg.getOutputFileName());
    }
    assertEquals(ImmutableSet.of(
        "cloudera-monitor.properties",
        "sample_xml_file.xml",
        "sample_props_file.properties",
        "sample_role_props_file.properties",
        "sample_role_peer_file.properties",
        "sample_master_peer_file.properties",
        "sample_gflags_file",
        "some_aux_file.json",
        "webserver-log4j.properties",
        "navigator.lineage.client.properties"),
        actualFiles);

    // Test the dependency client configs
    Map<ServiceParamSpec, ConfigFilesTransform> depCC = webServerRh.getTypesForDependencyClientConfigs(
        service, role1);
    // Maps each dependency param to the transform applied to its client configs for role1.
    // ZooKeeper and Ranger always expect NULL.
    assertEquals(ConfigFilesTransform.NULL, depCC.get(zkDepParam));
    // Topology files are excluded only when the service version is at least 7.2.0 and the HDFS
    // dependency uses the hdfs_service or yarn_service template; in any other case NULL is
    // expected.
    if (service.getServiceVersion().atLeast(CdhReleases.CDH7_2_0) &&
        (dfsDepParam.getTemplateName().equals("hdfs_service") || dfsDepParam.getTemplateName().equals("yarn_service"))) {
      assertEquals(ConfigFilesTransform.EXCLUDE_TOPOLOGY_FILES, depCC.get(dfsDepParam));
    } else {
      assertEquals(ConfigFilesTransform.NULL, depCC.get(dfsDepParam));
    }
    assertEquals(ConfigFilesTransform.NULL, depCC.get(rangerDepParam));

    // Check the complex rolehandler prerequisite
    RoleHandler prerequisiteRh = handler.getRoleHandler("ECHO_PREREQUISITE");
    assertNotNull(prerequisiteRh.alwaysWithAny(service));
    ImmutableList<DynamicDaemonRoleHandler> prerequisites =
        ImmutableList.of(masterHandler, webServerRh);
    assertEquals(null, prerequisiteRh.alwaysWith(service));
    assertEquals(prerequisites, prerequisiteRh.alwaysWithAny(service));
    assertEquals(ImmutableList.of(), prerequisiteRh.neverWith(service));

    // Client config
    RoleHandler gatewayRh = handler.getRoleHandler(DynamicServiceHandler.RoleNames.GATEWAY.toString());
    assertNotNull(gatewayRh);
    assertTrue(gatewayRh instanceof DynamicGatewayRoleHandler);
    // Checks client_var1 and client_var2; here the bound is inclusive.
    for (int i = 1; i <= 2; i++) {
      assertNotNull(gatewayRh.getConfigSpec().getParam("client_var" + i));
    }
    ParamSpec<?> priorityPs = gatewayRh.getConfigSpec().getParam("client_config_priority");
    assertNotNull(priorityPs);
    GatewayDescriptor clientCfg = SdlTestUtils.FULL_DESCRIPTOR.getGateway();
    // The priority param's default comes from the gateway alternatives priority in the same
    // descriptor the bundle spy was made from.
    assertEquals(clientCfg.getAlternatives().getPriority(),
        ((NumericParamSpec)priorityPs).getDefaultValueNoVersion());
    actualFiles = Sets.newHashSet();
    PropertiesConfigFileGenerator providedGen = null;
    // Besides collecting names, this keeps the generator for echo_provided_client.properties so
    // its evaluators can be checked.
    for (ConfigFileGenerator cfg : gatewayRh.getConfigSpec().getAllGenerators()) {
      if (cfg.getOutputFileName().equals("echo_provided_client.properties")) {
        providedGen = (PropertiesConfigFileGenerator)cfg;
      }
      actualFiles.add(cfg.getOutputFileName());
    }
    String confDir = clientCfg.getAlternatives().getName();
    // The XML client file sits under a directory named after the alternatives name, joined with
    // the platform separator. With separator '/' and name N, the expected entry is
    // N/echo_client.xml. The lineage file's path uses a literal echo-conf/ prefix instead.
    assertEquals(ImmutableSet.of(confDir + File.separator + "echo_client.xml",
        "echo_client.properties",
        "gateway-log4j.properties",
        "echo_provided_client.properties",
        "echo-conf/navigator.lineage.client.properties"),
        actualFiles);
    assertNotNull(providedGen);
    // There are three evaluators. The first resolves the service-level lineage flag, and the
    // second resolves the gateway's own lineage_event_log_dir, so the two come from different
    // config specs. The third is not checked.
    assertEquals(3, providedGen.getEvaluators().size());
    ParamSpecEvaluator psEval = (ParamSpecEvaluator)providedGen.getEvaluators().get(0);
    assertEquals(handler.getConfigSpec().getParam("navigator_lineage_enabled"),
        psEval.getParamSpec());
    psEval = (ParamSpecEvaluator)providedGen.getEvaluators().get(1);
    assertEquals(gatewayRh.getConfigSpec().getParam("lineage_event_log_dir"),
        psEval.getParamSpec());
    assertNotNull(clientCfg.getLogging());
    assertEquals(CsdLoggingType.LOG4J, clientCfg.getLogging().getLoggingType());
    assertEquals("gateway-log4j.properties", clientCfg.getLogging().getConfigFilename());
    // These assertions read the descriptor directly and depend on entry order: a plain key/value
    // with no type, then an AUTH_TO_LOCAL entry with no value, then a SIMPLE entry.
    List<ConfigEntry> additionalConfigs = clientCfg.getLogging().getAdditionalConfigs();
    assertNotNull(additionalConfigs);
    assertEquals(3, additionalConfigs.size());
    assertEquals("foo.enabled", additionalConfigs.get(0).getKey());
    assertEquals("true", additionalConfigs.get(0).getValue());
    assertNull(additionalConfigs.get(0).getType());

    // Verify the one authToLocal config.
    assertEquals("auth.to.local.rules", additionalConfigs.get(1).getKey());
    assertNull(additionalConfigs.get(1).getValue());
    assertEquals(CsdConfigEntryType.AUTH_TO_LOCAL, additionalConfigs.get(1).getType());

    assertEquals("foo.simple", additionalConfigs.get(2).getKey());
    assertEquals("simple_value", additionalConfigs.get(2).getValue());
    assertEquals(CsdConfigEntryType.SIMPLE, additionalConfigs.get(2).getType());
    assertNotNull(gatewayRh.getConfigSpec().getParam("log_threshold"));
    assertNotNull(gatewayRh.getConfigSpec().getParam("log4j_safety_valve"));

    int extFound = 0;
    assertNotNull(clientCfg.getDependencyExtensions());
    // Only the navigator_lineage_client extension is inspected; requiring the count to be exactly
    // 1 rejects both a missing entry and a duplicate.
    for (DependencyExtension gwExt : clientCfg.getDependencyExtensions()) {
      if (gwExt.getExtensionId().equals("navigator_lineage_client")) {
        LineageExtension lineageExt = (LineageExtension)gwExt;
        assertEquals("/var/log/echo/lineage", lineageExt.getDefaultDir());
        assertEquals("1777", lineageExt.getPermissions());
        extFound++;
      }
    }
    assertEquals(1, extFound);

    gatewayRh.getConfigSpec().getParam("lineage_event_log_dir");

    // Service handler requirements
    assertTrue(handler.supportsInit());

    // Service command ordering requirements
    checkFirstRunStep(handler.getSimpleStepsBeforeStart(service),
                "CreateHomeDirCommand", false);
    checkFirstRunStep(handler.getSimpleStepsAfterStart(service),
                "CreateParamDirCommand", true);

    // Resource management
    ResourceManagementHandler rmHandler =
      webServerRh.getResourceManagementHandler();
    // The webserver role exposes one memory param, and the CPU shares, memory hard limit and block
    // IO weight controls are all enabled.
    assertEquals(1, rmHandler.getMemoryParams().size());
    assertTrue(rmHandler.cpuShares());
    assertTrue(rmHandler.memoryHardLimit());
    assertTrue(rmHandler.blkioWeight());
    // 1024 * 1024 * 1024 is 1073741824, which still fits in an int below 2147483647, so there is
    // no overflow before it is widened to compare with the long value.
    assertEquals(1024 * 1024 * 1024, rmHandler.getMinMemoryHardLimit().longValue());

    // Test authorities methods
    assertNotNull(bundle.getServiceDescriptor().getAuthorities());
    assertEquals("AUTH_BDR_ADMIN",
        handler.getAuthorityForAddRemove());
    assertEquals("AUTH_NAVIGATOR",
        handler.getDefaultAuthorityForParamSpecs());
    // The configs authority set gathers the default param authority together with the other
    // authorities the descriptor declares.
    assertEquals(ImmutableSet.of("AUTH_NAVIGATOR", "AUTH_AUDITS", "AUTH_SERVICE_CONFIG"),
        handler.getAuthoritiesForConfigs());
    assertEquals("AUTH_AUDITS",
        handler.getAuthorityForPowerState());

    // Test the buddy hook
    RoleHandler buddyHandler = handler.getRoleHandler("ECHO_WEBSERVER_BUDDY");
    // The buddy role must be placed with the webserver role, whichever service argument is passed,
    // including null.
    assertEquals(webServerRh, buddyHandler.alwaysWith(null));
    assertEquals(webServerRh, buddyHandler.alwaysWith(service));
    assertEquals(emptyRoleHandlers, buddyHandler.neverWith(null));
    assertEquals(emptyRoleHandlers, buddyHandler.neverWith(service));

    // Test the exile hook
    RoleHandler exileHandler = handler.getRoleHandler("ECHO_EXILE");
    // neverWith results are compared as ordered lists, so the exile handler must list master,
    // webserver and buddy in exactly this order.
    List<RoleHandler> nonExiles = ImmutableList.of(masterHandler, webServerRh, buddyHandler);
    assertEquals(nonExiles, exileHandler.neverWith(null));
    assertEquals(nonExiles, exileHandler.neverWith(service));
    assertEquals(null, exileHandler.alwaysWith(null));
    assertEquals(null, exileHandler.alwaysWith(service));
    // Makes sure we parse the instance counts correctly.
    assertTrue(exileHandler instanceof DynamicDaemonRoleHandler);
    DynamicDaemonRoleHandler dynamicExileHandler = (DynamicDaemonRoleHandler) exileHandler;
    // The four counts differ from each other (min 0, max 3, soft min 1, soft max 2), so mixing up
    // any two parsed fields fails an assertion.
    assertEquals(0, dynamicExileHandler.getMinInstanceCount());
    assertEquals(3, dynamicExileHandler.getMaxInstanceCount());
    assertEquals(1, dynamicExileHandler.getSoftMinInstanceCount());
    assertEquals(2, dynamicExileHandler.getSoftMaxInstanceCount());
  }

  /**
   * Asserts that a step list has exactly one step whose work runs the named service command.
   * getOnlyElement throws on zero or several steps, and the cast throws if the work is not an
   * ExecSvcCmdWork.
   */
  private void checkFirstRunStep(List<CmdStep> steps, String expectedCmdName,
      boolean expectedIgnoreFailure) {
    CmdStep step = Iterables.getOnlyElement(steps);
    assertEquals(expectedIgnoreFailure, step.ignoreFailure());
    ExecSvcCmdWork work = (ExecSvcCmdWork)step.getWork();
    assertEquals(expectedCmdName, work.getCmdName());
  }

  @Test
  public void testSparkIsInExpressWizard() throws Exception {
    // Calls the factory directly instead of getHandler and checks the first handler in the
    // returned set.
    Set<DynamicServiceHandler> handlers = factory.createServiceHandlers(bundle);
    assertTrue(handlers.iterator().next().isInExpressWizard());
  }


  @Test
  public void testNoAuthorities() {
    ServiceDescriptor serviceDesc = bundle.getServiceDescriptor();
    // Stubs the shared descriptor spy to return null. The handler then falls back to
    // AUTH_SERVICE_CONFIG for params, ROLE_ADMIN for add and remove, and AUTH_POWER_OPS for power
    // state, and its config spec has AUTH_SERVICE_CONFIG and AUTH_NAVIGATOR.
    when(serviceDesc.getAuthorities()).thenReturn(null);
    DynamicServiceHandler handler = getHandler();
    assertEquals("AUTH_SERVICE_CONFIG", handler.getDefaultAuthorityForParamSpecs());
    assertEquals(ImmutableSet.of("AUTH_SERVICE_CONFIG", "AUTH_NAVIGATOR"),
        handler.getConfigSpec().getAuthorities());
    assertEquals("ROLE_ADMIN", handler.getAuthorityForAddRemove());
    assertEquals("AUTH_POWER_OPS", handler.getAuthorityForPowerState());
  }

  @Test
  public void testPartialAuthoritiesAllButPower() {
    ServiceDescriptor serviceDesc = bundle.getServiceDescriptor();
    AuthorityDescriptor authDesc = mock(AuthorityDescriptor.class);
    // Power state is not stubbed on the mock, so it returns null and the handler uses
    // AUTH_POWER_OPS. That value then appears in the configs set next to AUTH_KEY_ADMIN and
    // AUTH_NAVIGATOR.
    when(serviceDesc.getAuthorities()).thenReturn(authDesc);
    when(authDesc.getAuthorityForAddRemove()).thenReturn("AUTH_KEY_ADMIN");
    when(authDesc.getDefaultAuthorityForParameters()).thenReturn("AUTH_KEY_ADMIN");
    DynamicServiceHandler handler = getHandler();
    assertEquals("AUTH_KEY_ADMIN",
        handler.getAuthorityForAddRemove());
    assertEquals("AUTH_KEY_ADMIN",
        handler.getDefaultAuthorityForParamSpecs());
    assertEquals(ImmutableSet.of("AUTH_KEY_ADMIN", "AUTH_POWER_OPS", "AUTH_NAVIGATOR"),
        handler.getAuthoritiesForConfigs());
    assertEquals("AUTH_POWER_OPS", handler.getAuthorityForPowerState());
  }

  @Test
  public void testPartialAuthoritiesOnlyPower() {
    ServiceDescriptor serviceDesc = bundle.getServiceDescriptor();
    AuthorityDescriptor authDesc = mock(AuthorityDescriptor.class);
    when(serviceDesc.getAuthorities()).thenReturn(authDesc);
    // Only power state is stubbed; the unstubbed getters return null, so add/remove and the param
    // default fall back to ROLE_ADMIN and AUTH_SERVICE_CONFIG.
    when(authDesc.getAuthorityForPowerState()).thenReturn("AUTH_NAVIGATOR");
    DynamicServiceHandler handler = getHandler();
    assertEquals("AUTH_SERVICE_CONFIG",
        handler.getDefaultAuthorityForParamSpecs());
    assertEquals(ImmutableSet.of("AUTH_SERVICE_CONFIG", "AUTH_NAVIGATOR"),
        handler.getConfigSpec().getAuthorities());
    assertEquals("ROLE_ADMIN", handler.getAuthorityForAddRemove());
    assertEquals("AUTH_NAVIGATOR", handler.getAuthorityForPowerState());
  }

  /**
   * Builds handlers from the current bundle stubs, asserts the factory returned exactly one, and
   * selects it with the version 5 lookup, failing if that lookup finds none.
   */
  private DynamicServiceHandler getHandler() {
    Set<DynamicServiceHandler> handlers = factory.createServiceHandlers(bundle);
    assertEquals(1, handlers.size());
    DynamicServiceHandler handler = CsdTestUtils.getServiceHandlerForVersion(handlers, 5);
    assertNotNull(handler);
    return handler;
  }

  /**
   * Helper class for predicates on ParamSpec
   */
  private static class PSPred implements Predicate<ParamSpec<?>> {
    private final ParamSpecId<?> ps;

    public PSPred(ParamSpecId<?> ps) {
      this.ps = ps;
    }

    @Override
    public boolean apply(ParamSpec<?> input) {
      return input.getId().equals(ps);
    }
  }
}
