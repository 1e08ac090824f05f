/*
 * Tests how a lineage dependency extension, when mocked onto a service's role or gateway
 * descriptors, makes the handlers add lineage parameters, config files and directory resources.
 * Each test stubs descriptors with register and setupRolesWithProvidedProps, builds the cluster
 * and handlers with setupClusterAndHandler, then adds the management service. The validate helpers
 * then compare service parameters, role parameters, generators, generated files and directory
 * resources with expectations. Descriptor stubbing must come before setupClusterAndHandler,
 * because the handlers read the descriptors when they are built. The role under test uses
 * DynamicDaemonRoleHandler and the gateway role uses DynamicGatewayRoleHandler, and the expected
 * file names and directories differ between the two.
 */
package com.wellerix.cmf.service.csd.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.CsdMockBaseTest;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.descriptors.ConfigWriter;
import com.wellerix.csd.descriptors.dependencyExtension.LineageExtension;
import com.wellerix.csd.descriptors.generators.ConfigGenerator;
import com.wellerix.csd.descriptors.parameters.ProvidedParameter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;

public class DynamicLineageTest extends CsdMockBaseTest {
  private final Release DEFAULT_RELEASE = CdhReleases.CDH5_11_0;
  private final String GW_LINEAGE_DIR = "/var/log/gateway/lineage";
  private final String GW_LINEAGE_DIR_SAFETY_VALVED =
      "/var/log/gateway/lineage/safety/valved";
  /**
   * Unlike the other permission constants this one is a decimal literal; register turns it into a
   * base-8 string, and the resource and mode assertions use the int as given.
   */
  private final int GW_LINEAGE_DIR_PERMISSIONS = 1777;
  private final String ROLE_LINEAGE_DIR = "/var/log/role/lineage";
  private final String ROLE_LINEAGE_DIR_SAFETY_VALVED =
      "/var/log/role/lineage/safety/valved";
  /**
   * An octal literal equal to 448 decimal, so Integer.toString(ROLE_LINEAGE_DIR_PERMISSIONS, 8) in
   * register yields "700".
   */
  private final int ROLE_LINEAGE_DIR_PERMISSIONS = 0700;
  private final String LINEAGE_PARENT_DIR = "/var/log/gateway";
  private final int GW_PARENT_DIR_PERMISSIONS = 0755;
  private final String GW_USER = "root";
  private final String GW_GROUP = "root";
  private final String LINEAGE_ENABLED_NAME = "navigator_lineage_enabled";
  private final String LINEAGE_LOG_DIR_NAME = "lineage_event_log_dir";
  private final String LINEAGE_ENABLED_PROPERTY_NAME =
      "config.navigator.lineage_enabled";
  /**
   * Shares its text with LINEAGE_LOG_DIR_NAME, so the key written in the safety valve entries
   * matches the key that validateConfigFiles reads back.
   */
  private final String LINEAGE_LOG_DIR_PROPERTY_NAME = "lineage_event_log_dir";
  private final String LINEAGE_SAFETY_VALVE_PROPERTY_NAME =
      "navigator_lineage_client_config_safety_valve";
  private final String LINEAGE_PROPERTIES = "navigator.lineage.client.properties";
  /**
   * Evaluates to "foo_alternatives_name/navigator.lineage.client.properties", the lineage file
   * name that getLineageFileForRoleType expects for gateway roles.
   */
  private final String LINEAGE_PROPERTIES_WITH_ALT_NAME =
      new StringBuilder("foo_alternatives_name").append("/").append(LINEAGE_PROPERTIES).toString();
  private final String PROVIDED_PARAMS_FILE = "sample_file_with_provided_params.properties";

  private DbService mgmt;
  private DbRole nav;

  /**
   * These two mocks are created when the test instance is built and shared by all helpers;
   * register stubs them and checkNoAutoCreateLineageParentDir re-stubs the gateway one.
   */
  private LineageExtension lineageExtForGw =
      mock(LineageExtension.class);
  private LineageExtension lineageExtForRole =
      mock(LineageExtension.class);

  @Mock ProvidedParameter providedLineageDirParam;
  @Mock ProvidedParameter providedLineageEnabledParam;

  @Before
  public void setupSdp() {
    // Disable navigator telemetry.
    when(sdp.getScmParamTrackerStore().get(ScmParams.ENABLE_NAVIGATOR_TELEMETRY))
        .thenReturn(false);
  }

  @Override
  public void setupDescriptor() {
    super.setupDescriptor();
  }

  /**
   * Every test calls this before setupClusterAndHandler. When a flag is false, the matching
   * descriptor's getDependencyExtensions is left as the base test stubbed it, so that handler gets
   * no lineage extension.
   */
  private void register(boolean addLineageToRole, boolean addLineageToGw) {
    if (addLineageToGw) {
      when(lineageExtForGw.getExtensionId()).thenReturn("navigator_lineage_client");
      when(lineageExtForGw.getDefaultDir()).thenReturn(GW_LINEAGE_DIR);
      // Permissions are handed over as a base-8 string, so 0700 becomes "700".
      when(lineageExtForGw.getPermissions())
          .thenReturn(Integer.toString(GW_LINEAGE_DIR_PERMISSIONS, 8));
      when(gwDesc.getDependencyExtensions()).thenReturn(ImmutableList.of(lineageExtForGw));
    }

    if (addLineageToRole) {
      when(lineageExtForRole.getExtensionId()).thenReturn("navigator_lineage_client");
      when(lineageExtForRole.getDefaultDir()).thenReturn(ROLE_LINEAGE_DIR);
      when(lineageExtForRole.getPermissions())
          .thenReturn(Integer.toString(ROLE_LINEAGE_DIR_PERMISSIONS, 8));
      when(roleDesc.getDependencyExtensions()).thenReturn(ImmutableList.of(lineageExtForRole));
    }
  }

  /**
   * The role and the gateway share one parameter list, holding only the directory parameter, and
   * one config writer, while the service gets only the enabled parameter. The single properties
   * generator includes both names and writes PROVIDED_PARAMS_FILE, which validateConfigFiles later
   * checks for both values.
   */
  private void setupRolesWithProvidedProps(boolean forSvc, boolean forRole, boolean forGw) {
    when(providedLineageDirParam.getName()).thenReturn(
        LINEAGE_LOG_DIR_NAME);
    when(providedLineageEnabledParam.getName()).thenReturn(
        LINEAGE_ENABLED_NAME);

    ImmutableList providedParamsForRole = ImmutableList.of(providedLineageDirParam);
    ImmutableList providedParamsForSvc = ImmutableList.of(providedLineageEnabledParam);
    ConfigWriter cfgWriter = mock(ConfigWriter.class);
    ConfigGenerator.PropertiesGenerator propertiesGen =
        mock(ConfigGenerator.PropertiesGenerator.class);
    when(propertiesGen.getFilename()).thenReturn(
        PROVIDED_PARAMS_FILE);
    when(propertiesGen.getIncludedParams()).thenReturn(ImmutableSet.of(LINEAGE_LOG_DIR_NAME,
        LINEAGE_ENABLED_NAME));
    when(cfgWriter.getGenerators()).thenReturn(ImmutableList.of(propertiesGen));

    if (forSvc) {
      when(svcDesc.getParameters()).thenReturn(providedParamsForSvc);
    }

    if (forRole) {
      when(roleDesc.getParameters()).thenReturn(providedParamsForRole);
      when(roleDesc.getConfigWriter()).thenReturn(cfgWriter);
    }
    if (forGw) {
      when(gwDesc.getParameters()).thenReturn(providedParamsForRole);
      when(gwDesc.getConfigWriter()).thenReturn(cfgWriter);
    }
  }

  private void setupMgmtSvc() {
    // id++ draws from the base test's shared counter, so the new service and role get distinct
    // ids. Every test that calls this method does so after setupClusterAndHandler has run.
    mgmt = createService(id++, "mgmt1", "MGMT", null);
    nav = createRole(id++,
        "NAVIGATORMETASERVER", host1, mgmt);
  }

  private ResourceUnion makeDirResource(String path, String user, String group,
      int mode) {
    return ResourcesUtil.newDirectoryResource(path, user, group, mode);
  }

  @Test
  public void testAllNoSum() throws ParamParseException {
    register(true, true);
    setupRolesWithProvidedProps(true, true, true);
    setupClusterAndHandler(DEFAULT_RELEASE);
    setupMgmtSvc();

    validateService(true);
    validateRole(role, true, false, true, makeDirResource(
        ROLE_LINEAGE_DIR, "foo_user", "foo_group", ROLE_LINEAGE_DIR_PERMISSIONS), null);
    validateRole(gwRole, true, false, true, makeDirResource(
        GW_LINEAGE_DIR, GW_USER, GW_GROUP, GW_LINEAGE_DIR_PERMISSIONS),
        makeDirResource(LINEAGE_PARENT_DIR, "foo_user", "foo_group",
            GW_PARENT_DIR_PERMISSIONS));
  }

  @Test
  public void testAllWithSafetyValve() throws ParamParseException {
    register(true, true);
    setupRolesWithProvidedProps(true, true, true);
    setupClusterAndHandler(DEFAULT_RELEASE);
    setupMgmtSvc();

    // The safety valve spec is looked up by template name in the role handler's parameters, and
    // the same spec object is then used to set the value on both role and gwRole.
    ParamSpec<String> lineageSvPs =
                  DependencyExtensionHelper
                  .findParamSpecByTemplateName(shr.getRoleHandler(role)
                                     .getConfigSpec().getParams(),
                      LINEAGE_SAFETY_VALVE_PROPERTY_NAME);

    // Each entry has the form "key=value", for example
    // "lineage_event_log_dir=/var/log/role/lineage/safety/valved".
    createConfig(role, lineageSvPs,
        String.format("%s=%s", LINEAGE_LOG_DIR_PROPERTY_NAME,
            ROLE_LINEAGE_DIR_SAFETY_VALVED));

    createConfig(gwRole, lineageSvPs,
        String.format("%s=%s", LINEAGE_LOG_DIR_PROPERTY_NAME,
            GW_LINEAGE_DIR_SAFETY_VALVED));

    validateService(true);
    // The path parameter is still expected to read the unvalved default dir, while
    // validateConfigFiles expects the valved dir in the lineage file.
    validateRoleWithSafetyValve(role, true, true, true, ROLE_LINEAGE_DIR,
        ROLE_LINEAGE_DIR_PERMISSIONS);
    validateRoleWithSafetyValve(gwRole, true, true, true, GW_LINEAGE_DIR,
        GW_LINEAGE_DIR_PERMISSIONS);
  }

  @Test
  public void testRoleNoSumWithDescAllowingLineage() throws ParamParseException {
    register(true, false);
    setupRolesWithProvidedProps(true, true, false);
    setupClusterAndHandler(DEFAULT_RELEASE);
    setupMgmtSvc();

    validateService(true);
    validateRole(role, true, false, true, makeDirResource(
        ROLE_LINEAGE_DIR, "foo_user", "foo_group", ROLE_LINEAGE_DIR_PERMISSIONS), null);
    validateRole(gwRole, false, false, false, null, null);
  }

  @Test
  public void testRoleNoSumWithDescNotAllowingLineage() throws ParamParseException {
    register(true, false);
    setupRolesWithProvidedProps(true, true, false);
    setupClusterAndHandler(DEFAULT_RELEASE);
    setupMgmtSvc();

    validateService(true);
    validateRole(role, true, false, true, makeDirResource(
        ROLE_LINEAGE_DIR, "foo_user", "foo_group", ROLE_LINEAGE_DIR_PERMISSIONS), null);
    validateRole(gwRole, false, false, false, null, null);
  }

  @Test
  public void testGwNoSumWithDescNotAllowingLineage() throws ParamParseException {
    register(false, true);
    setupRolesWithProvidedProps(true, false, true);
    setupClusterAndHandler(DEFAULT_RELEASE);
    setupMgmtSvc();

    validateService(true);
    validateRole(role, false, false, false, null, null);
    validateRole(gwRole, true, false, true, makeDirResource(
        GW_LINEAGE_DIR, GW_USER, GW_GROUP, GW_LINEAGE_DIR_PERMISSIONS),
        makeDirResource(LINEAGE_PARENT_DIR, "foo_user", "foo_group",
            GW_PARENT_DIR_PERMISSIONS));
  }

  @Test
  public void testGwNoSumWithDescAllowingLineage() throws ParamParseException {
    register(false, true);
    setupRolesWithProvidedProps(true, false, true);
    setupClusterAndHandler(DEFAULT_RELEASE);
    setupMgmtSvc();

    validateService(true);
    validateRole(role, false, false, false, null, null);
    validateRole(gwRole, true, false, true, makeDirResource(
        GW_LINEAGE_DIR, GW_USER, GW_GROUP, GW_LINEAGE_DIR_PERMISSIONS),
        makeDirResource(LINEAGE_PARENT_DIR, "foo_user", "foo_group",
            GW_PARENT_DIR_PERMISSIONS));
  }

  @Test
  public void testWithNoneNoSum() throws ParamParseException {
    register(false, false);
    setupClusterAndHandler(DEFAULT_RELEASE);
    setupMgmtSvc();

    validateService(false);
    validateRole(role, false, false, false, null, null);
    validateRole(gwRole, false, false, false, null, null);
  }

  @Test
  public void testNoAutoCreateLineageParentDir() throws ParamParseException {
    checkNoAutoCreateLineageParentDir("/");
    checkNoAutoCreateLineageParentDir(" ");
    checkNoAutoCreateLineageParentDir("/var/log/foo/");
    checkNoAutoCreateLineageParentDir("/var/log/foo");
    checkNoAutoCreateLineageParentDir("/var/log/");
    checkNoAutoCreateLineageParentDir("/var/log");
    checkNoAutoCreateLineageParentDir("/foo/lineage");
    checkNoAutoCreateLineageParentDir("/foo/var/log/spark/lineage");
  }

  private void checkNoAutoCreateLineageParentDir(String lineageDir)
      throws ParamParseException {
    register(false, true);
    // This stub replaces the default dir that register set, because Mockito uses the latest
    // matching stubbing. The full setup is repeated on each call, so every path gets newly built
    // handlers.
    when(lineageExtForGw.getDefaultDir()).thenReturn(lineageDir);

    setupRolesWithProvidedProps(true, false, true);
    setupClusterAndHandler(DEFAULT_RELEASE);
    setupMgmtSvc();

    // No parent dir resource is expected for any of these paths; only the
    // lineage dir itself should be managed.
    checkLineageDirs(gwRole, makeDirResource(lineageDir, "root", "root",
        GW_LINEAGE_DIR_PERMISSIONS), null);
  }

  @Test(expected = IllegalStateException.class)
  public void testIllegalServiceParams() {
    register(true, true);
    setupRolesWithProvidedProps(true, true, true);
    when(providedLineageEnabledParam.getName()).thenReturn("unreferenced_provided_param");
    setupClusterAndHandler(DEFAULT_RELEASE);
  }

  @Test(expected = IllegalStateException.class)
  public void testIllegalRoleParams() {
    register(true, true);
    setupRolesWithProvidedProps(true, true, true);
    when(providedLineageDirParam.getName()).thenReturn("unreferenced_provided_param");
    setupClusterAndHandler(DEFAULT_RELEASE);
  }

  /**
   * When lineage is not expected, getServiceParam is assumed to return null rather than throw; the
   * final assertion relies on this for the directory parameter in every case.
   */
  private void validateService(boolean isLineageExpected) {
    ServiceHandler sh = shr.get(svc);
    ParamSpec<Boolean> lineageEnabledPs = getServiceParam(LINEAGE_ENABLED_NAME);

    if (isLineageExpected) {
      assertEquals(LINEAGE_ENABLED_PROPERTY_NAME,
          lineageEnabledPs.getPropertyName(DEFAULT_RELEASE));
      assertTrue(sh.getConfigSpec().containsParam(lineageEnabledPs));
      assertEquals("AUTH_NAVIGATOR", lineageEnabledPs.getAuthority());
    } else {
      assertNull(lineageEnabledPs);
    }

    // log dir param should not be present anywhere but role
    assertNull(getServiceParam(LINEAGE_LOG_DIR_NAME));
  }

  /**
   * isSafetyValved selects which dir validateConfigFiles expects in the lineage file, and
   * isNavConfigExpected decides whether that file must be non-empty. lineageParentDirResource may
   * be null to assert that no parent resource is produced.
   */
  private void validateRole(DbRole role, boolean isLineageExpected,
      boolean isSafetyValved, boolean isNavConfigExpected, ResourceUnion lineageDirResource,
      ResourceUnion lineageParentDirResource) throws ParamParseException {
    RoleHandler rh = shr.getRoleHandler(role);
    ParamSpec<String> param = getRoleParam(role, LINEAGE_LOG_DIR_NAME);

    if (isLineageExpected) {
      checkLineageDirs(role, lineageDirResource, lineageParentDirResource);
    } else {
      assertNull(param);
    }
    // enabled param should not be present anywhere but service
    assertNull(getRoleParam(role, LINEAGE_ENABLED_NAME));

    String lineageFile = getLineageFileForRoleType(role);
    validateGenerators(rh, isLineageExpected, lineageFile);
    validateConfigFiles(rh, role, isLineageExpected, isSafetyValved,
        isNavConfigExpected, lineageFile);
  }

  private void checkLineageDirs(DbRole role, ResourceUnion lineageDirResource,
      ResourceUnion lineageParentDirResource) {
    RoleHandler rh = shr.getRoleHandler(role);
    DbService service = role.getService();
    // Resources are built from the merged config that HandlerUtil.getConfigs returns, so stubbed
    // parameters and their defaults are reflected in the directories.
    Map<String, Object> configData = HandlerUtil.getConfigs(sdp, service, role, rh);
    List<ResourceUnion> resourceUnions = rh.makeResources(role, configData);
    // Count how often the lineage dir and its parent dir were created.
    int foundLineageDir = 0;
    int foundLineageParentDir = 0;
    // The else-if means a resource equal to the lineage dir is never also counted as a parent.
    // When lineageParentDirResource is null, equals(null) is false, so that count stays 0.
    for (ResourceUnion resourceUnion : resourceUnions) {
      if (resourceUnion.equals(lineageDirResource)) {
        foundLineageDir++;
      } else if (resourceUnion.equals(lineageParentDirResource)) {
        foundLineageParentDir++;
      }
    }
    // Each expected resource must occur exactly once; a duplicate fails just as an absent one
    // does.
    if (lineageDirResource != null) {
      assertEquals(1, foundLineageDir);
    } else {
      assertEquals(0, foundLineageDir);
    }
    if (lineageParentDirResource != null) {
      assertEquals(1, foundLineageParentDir);
    } else {
      assertEquals(0, foundLineageParentDir);
    }
  }

  private void validateRoleWithSafetyValve(DbRole role, boolean isLineageExpected,
      boolean isSafetyValved, boolean isNavConfigExpected, String dir, int permissions)
      throws ParamParseException {
    RoleHandler rh = shr.getRoleHandler(role);
    ParamSpec<String> param = getRoleParam(role, LINEAGE_LOG_DIR_NAME);

    if (isLineageExpected) {
      // A path parameter is required because its mode and extracted value are checked below, for
      // example a mode of 448 (0700) for the role.
      assertTrue(param instanceof PathParamSpec);
      PathParamSpec lineageDirPs = (PathParamSpec) param;

      assertEquals(LINEAGE_LOG_DIR_PROPERTY_NAME,
          lineageDirPs.getPropertyName(DEFAULT_RELEASE));
      // extract returns the parameter's own value, which the safety valve does not change.
      assertEquals(dir, lineageDirPs.extract(role));
      assertEquals(permissions, lineageDirPs.getMode());
      assertEquals("AUTH_NAVIGATOR", lineageDirPs.getAuthority());
    } else {
      assertNull(param);
    }

    // enabled param should not be present anywhere but service
    assertNull(getRoleParam(role, LINEAGE_ENABLED_NAME));

    String lineageFile = getLineageFileForRoleType(role);
    validateGenerators(rh, isLineageExpected, lineageFile);
    validateConfigFiles(rh, role, isLineageExpected, isSafetyValved,
        isNavConfigExpected, lineageFile);
  }

  private void validateGenerators(RoleHandler rh, boolean isLineageExpected, String linageFile) {
    Set<ConfigFileGenerator> generators = rh.getConfigSpec().getAllGenerators();

    PropertiesConfigFileGenerator lineageGen = null;
    PropertiesConfigFileGenerator providedParamsGen = null;

    int found = 0;
    // Only generators for the lineage file or the provided params file are counted. A second
    // generator for the same file name would raise found above 2.
    for (ConfigFileGenerator generator : generators) {
      if (generator.getOutputFileName().equals(linageFile)) {
        assertTrue(generator instanceof PropertiesConfigFileGenerator);
        lineageGen = (PropertiesConfigFileGenerator) generator;
        found++;
      } else if (generator.getOutputFileName().equals(PROVIDED_PARAMS_FILE)) {
        assertTrue(generator instanceof PropertiesConfigFileGenerator);
        providedParamsGen = (PropertiesConfigFileGenerator) generator;
        found++;
      }
    }
    if (isLineageExpected) {
      // We have a lineage generator and a generator for provided params.
      assertEquals(2, found);
    } else {
      assertEquals(0, found);
      assertNull(lineageGen);
      assertNull(providedParamsGen);
    }
  }

  private void validateConfigFiles(RoleHandler rh, DbRole role,
      boolean isLineageExpected, boolean isSafetyValved,
      boolean isNavConfigExpected, String lineageFile) {
    if (isLineageExpected) {
      ImmutableMap<String, String> expectedConfigsForNavFile;
      // The lineage file's expected directory depends on the handler type and the safety valve.
      // For a daemon role with a safety valve it is ROLE_LINEAGE_DIR_SAFETY_VALVED, and for a
      // gateway role without one it is GW_LINEAGE_DIR.
      if (isNavConfigExpected) {
        expectedConfigsForNavFile = ImmutableMap.of(
          "navigator.pii.masking.enabled", "true",
          "navigator.pii.masking.regex",
              "(4[0-9]{12}(?:[0-9]{3})?)|(5[1-5][0-9]{14})|"
                  + "(3[47][0-9]{13})|(3(?:0[0-5]|[68][0-9])[0-9]{11})|"
                  + "(6(?:011|5[0-9]{2})[0-9]{12})|"
                  + "((?:2131|1800|35\\d{3})\\d{11})",
          LINEAGE_LOG_DIR_NAME, rh instanceof DynamicDaemonRoleHandler?
                (isSafetyValved ? ROLE_LINEAGE_DIR_SAFETY_VALVED : ROLE_LINEAGE_DIR) :
                (isSafetyValved ? GW_LINEAGE_DIR_SAFETY_VALVED : GW_LINEAGE_DIR));
      } else {
          expectedConfigsForNavFile = ImmutableMap.of();
      }
      validateFile(role, lineageFile, expectedConfigsForNavFile);

      // The provided params file always expects the unvalved default dir, because the safety valve
      // only reaches the lineage client file.
      validateFile(role, PROVIDED_PARAMS_FILE, ImmutableMap.of(
          "config.navigator.lineage_enabled", "true",
          LINEAGE_LOG_DIR_NAME, rh instanceof DynamicDaemonRoleHandler?
              ROLE_LINEAGE_DIR : GW_LINEAGE_DIR));
    } else {
      // With lineage absent, neither file may be generated at all.
      Map<String, ConfigFile> files = getConfigFiles(role);
      assertTrue(!files.containsKey(lineageFile));
      assertTrue(!files.containsKey(PROVIDED_PARAMS_FILE));
    }
  }


  private void validateFile(DbRole role, String fileName, Map<String, String> expectedResult) {
    Map<String, ConfigFile> files = getConfigFiles(role);
    Map<String, String> configFileMap =
        mapConfigFileAsStrings(files.get(fileName));

    // An empty expectation means the file must have no entries. Otherwise only the listed keys are
    // compared, so extra keys in the file do not fail the check.
    if (expectedResult.isEmpty()) {
      assertEquals(0, configFileMap.size());
    } else {
      for (String config : expectedResult.keySet()) {
        assertEquals(expectedResult.get(config), configFileMap.get(config));
      }
    }
  }

  private String getLineageFileForRoleType(DbRole role) {
    Preconditions.checkNotNull(role);
    // The gateway handler is checked first, and any handler that is neither gateway nor daemon
    // makes this throw IllegalStateException, naming the role type.
    if (shr.getRoleHandler(role) instanceof DynamicGatewayRoleHandler) {
      return LINEAGE_PROPERTIES_WITH_ALT_NAME;
    } else if (shr.getRoleHandler(role) instanceof DynamicDaemonRoleHandler) {
      return LINEAGE_PROPERTIES;
    }
    throw new IllegalStateException(String.format("Lineage file is invalid for role type: %s",
        role.getRoleType()));
  }
}
