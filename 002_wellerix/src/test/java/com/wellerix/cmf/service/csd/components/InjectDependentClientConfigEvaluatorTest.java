/*
 * Checks when the core-site.xml generated for a role gains injected entries. setupDescriptor gives
 * the role a single Hadoop XML generator for that file that includes only svcParam, so by default
 * the file holds just that parameter at its default. The tests vary three conditions: whether the
 * service declares it provides KMS (through the legacy getProvidesKms or through
 * getProvidesConnectors), whether HDFS is set up, and whether HDFS depends on the service. Only
 * when all three hold does the file carry more than one entry, among them the HDFS proxy hosts
 * property at its default for the release. In each test the provides-KMS stub is set before
 * setupClusterAndHandler, and the HDFS setup comes after it.
 */
package com.wellerix.cmf.service.csd.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.CsdMockBaseTest;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.SkippedConfigGenerationException;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.descriptors.ConfigWriter;
import com.wellerix.csd.descriptors.LegacyProvidesKms;
import com.wellerix.csd.descriptors.ProvidesKms;
import com.wellerix.csd.descriptors.generators.ConfigGenerator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.List;

import org.junit.Test;

public class InjectDependentClientConfigEvaluatorTest extends
    CsdMockBaseTest {
  /**
   * Used both to build the cluster and to compute the expected property name and default, so the
   * two stay aligned.
   */
  private static final Release RELEASE = CdhReleases.CDH5_2_0;
  private static final String FILE_NAME = "core-site.xml";

  @Override
  public void setupDescriptor() {
    super.setupDescriptor();
    // Matched later by its file name in getCoreSiteConfigs; its only included parameter is
    // svcParam.
    ConfigGenerator.HadoopXMLGenerator coreSiteGenerator =
        mock(ConfigGenerator.HadoopXMLGenerator.class);
    when(coreSiteGenerator.getFilename()).thenReturn(FILE_NAME);
    String svcParamName = svcParam.getName();
    when(coreSiteGenerator.getIncludedParams())
        .thenReturn(ImmutableSet.of(svcParamName));

    ConfigWriter configWriter = mock(ConfigWriter.class);
    when(configWriter.getGenerators())
        .thenReturn(ImmutableList.of(coreSiteGenerator));

    when(roleDesc.getConfigWriter()).thenReturn(configWriter);
  }

  private void setupLegacyProvidesKms() {
    LegacyProvidesKms providesKms = mock(LegacyProvidesKms.class);
    // Only the load-balancer URL is stubbed on the legacy descriptor.
    when(providesKms.getLoadBalancerUrl()).thenReturn("http://foo.com");
    when(svcDesc.getProvidesKms()).thenReturn(providesKms);
  }

  private void setupProvidesKms() {
    ProvidesKms providesKms = mock(ProvidesKms.class);
    when(providesKms.getLoadBalancerUrl()).thenReturn("http://foo.com");
    // The new interface exposes KMS as one entry in the list of provided connectors.
    when(svcDesc.getProvidesConnectors()).thenReturn(ImmutableList.of(providesKms));
  }

  private void setupKmsDependency() {
    // Add dependency to service.
    createConfig(hdfs, (ParamSpec) CoreSettingsParams.KMS_CONNECTOR, svc);
    // The boolean arguments must match these exact values for the stub to return hdfs.
    when(ch.getDependentServicesOfType(em, svc, "HDFS", false, true))
        .thenReturn(ImmutableList.of(hdfs));
  }

  @Test
  public void testNoHdfs() throws Exception {
    // Provides KMS but has no HDFS, so only svcParam appears.
    setupLegacyProvidesKms();
    setupClusterAndHandler(RELEASE);

    List<EvaluatedConfig> configs = getCoreSiteConfigs(role);
    assertEquals(1, configs.size());
    EvaluatedConfig config = Iterables.getOnlyElement(configs);
    assertEquals(svcParam.getConfigName(), config.getName());
    assertEquals(svcParam.getDefault(), config.getValue());
  }

  @Test
  public void testNoProvidesKms() throws Exception {
    // HDFS exists but the service does not provide KMS, so nothing is injected.
    setupClusterAndHandler(RELEASE);
    setupHdfs();

    List<EvaluatedConfig> configs = getCoreSiteConfigs(role);
    assertEquals(1, configs.size());
    EvaluatedConfig config = Iterables.getOnlyElement(configs);
    assertEquals(svcParam.getConfigName(), config.getName());
    assertEquals(svcParam.getDefault(), config.getValue());
  }

  @Test
  public void testWithHdfsNoDependency() throws Exception {
    // Provides KMS and has HDFS, but HDFS does not depend on the service, so nothing is injected.
    setupLegacyProvidesKms();
    setupClusterAndHandler(RELEASE);
    setupHdfs();

    List<EvaluatedConfig> configs = getCoreSiteConfigs(role);
    assertEquals(1, configs.size());
    EvaluatedConfig config = Iterables.getOnlyElement(configs);
    assertEquals(svcParam.getConfigName(), config.getName());
    assertEquals(svcParam.getDefault(), config.getValue());
  }

  @Test
  public void testLegacyInterfaceWithHdfs() throws Exception {
    setupLegacyProvidesKms();
    setupClusterAndHandler(RELEASE);
    setupHdfs();
    setupKmsDependency();

    List<EvaluatedConfig> configs = getCoreSiteConfigs(role);
    // With all three conditions met, the extra entries come before svcParam, which stays last.
    assertTrue(configs.size() > 1);
    EvaluatedConfig config = Iterables.getLast(configs);
    assertEquals(svcParam.getConfigName(), config.getName());
    assertEquals(svcParam.getDefault(), config.getValue());

    // The expected entry is derived from HDFS_PROXY_HOSTS for RELEASE rather than hard-coded.
    String propName = CoreSettingsParams.HDFS_PROXY_HOSTS.getPropertyName(RELEASE);
    String propDefault = CoreSettingsParams.HDFS_PROXY_HOSTS.toConfigFileString(
        CoreSettingsParams.HDFS_PROXY_HOSTS.getDefaultValue(RELEASE));
    // Only the proxy hosts property is checked here.
    assertTrue(configs.contains(new EvaluatedConfig(propName, propDefault)));
  }

  @Test
  public void testNewInterfaceWithHdfs() throws Exception {
    // Same as the legacy test but through getProvidesConnectors, expecting identical output.
    setupProvidesKms();
    setupClusterAndHandler(RELEASE);
    setupHdfs();
    setupKmsDependency();

    List<EvaluatedConfig> configs = getCoreSiteConfigs(role);
    assertTrue(configs.size() > 1);
    EvaluatedConfig config = Iterables.getLast(configs);
    assertEquals(svcParam.getConfigName(), config.getName());
    assertEquals(svcParam.getDefault(), config.getValue());

    String propName = CoreSettingsParams.HDFS_PROXY_HOSTS.getPropertyName(RELEASE);
    String propDefault = CoreSettingsParams.HDFS_PROXY_HOSTS.toConfigFileString(
        CoreSettingsParams.HDFS_PROXY_HOSTS.getDefaultValue(RELEASE));
    // Only the proxy hosts property is checked here.
    assertTrue(configs.contains(new EvaluatedConfig(propName, propDefault)));
  }

  private List<EvaluatedConfig> getCoreSiteConfigs(DbRole role)
      throws ConfigGenException {
    RoleHandler rh = shr.getRoleHandler(role);
    assertNotNull(rh);
    ConfigFileGenerator generator = null;
    // Takes the first generator whose output file name equals FILE_NAME; generators for other
    // files are ignored.
    for (ConfigFileGenerator candidate : rh.getConfigSpec().getAllGenerators()) {
      if ((FILE_NAME).equals(candidate.getOutputFileName())) {
        generator = candidate;
        break;
      }
    }
    assertNotNull("could not find generator with output file: " +
        FILE_NAME, generator);

    ConfigFile cfgFile = null;
    try {
      cfgFile = generator.generateConfigFile(
          ConfigEvaluationContext.of(sdp, svc, role, rh, null));
    } catch (SkippedConfigGenerationException e) {
      // A skipped generation counts as a test failure; any other ConfigGenException propagates to
      // the caller.
      fail(e.toString());
    }

    // Reached only when generation succeeded, since fail() throws, so cfgFile is non-null here.
    return cfgFile.getConfigs();
  }
}
