/*
 * Verifies that a CSD service type whose descriptor declares a distributed file system through
 * ProvidesDfs picks up HDFS behaviour. The mocked bundle and descriptor are stubbed before each
 * test, and a test may restub them first. createHandlerAndService then turns the bundle into
 * handlers, keeps the one for the CDH5 major release, registers it with shr, and persists a
 * cluster, a service "boo1" and a gateway role "gw". Each test reads these back inside a
 * transaction and inspects inherited params, gateway params, a proxy-user evaluator, the
 * client-config deploy command or the contents of built client config files. After each test the
 * database is cleared and the handler deregistered.
 */
package com.wellerix.cmf.service.csd.components;

import static com.wellerix.cmf.command.CommandPurpose.DEPLOY_CLIENT_CONFIG;
import static com.wellerix.cmf.service.hdfs.HdfsParams.CLIENT_IO_COMPRESSION_CODECS;
import static com.wellerix.cmf.service.hdfs.HdfsParams.CLIENT_PARAMS;
import static com.wellerix.cmf.service.hdfs.HdfsParams.HDFS_CLIENT_USE_TRASH;
import static com.wellerix.cmf.service.hdfs.HdfsServiceHandler.RoleNames.GATEWAY;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ProxyUserEvaluator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.BundleData;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.descriptors.AlternativesDescriptor;
import com.wellerix.csd.descriptors.ConfigWriter;
import com.wellerix.csd.descriptors.GatewayDescriptor;
import com.wellerix.csd.descriptors.ProvidesDfs;
import com.wellerix.csd.descriptors.RunAs;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.generators.ConfigGenerator;
import com.wellerix.csd.descriptors.parameters.StringParameter;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProvidesDfsTest extends BaseTest {

  /**
   * Mocks shared by setupCluster, the tests and createHandlerAndService; JUnit 4 makes a new
   * instance per test method, so each test starts with fresh mocks.
   */
  private final CsdBundle bundle;
  private final ServiceDescriptor serviceDesc;
  /**
   * Null until createHandlerAndService runs; clear() relies on that to skip deregistration.
   */
  private DynamicServiceHandler handler;

  public ProvidesDfsTest() {
    bundle = mock(CsdBundle.class);
    serviceDesc = mock(ServiceDescriptor.class);
  }

  @Before
  public void setupCluster() {
    // Stubs the descriptor as service type "BOO" with at most one instance, Kerberos "true", and
    // run-as user and group "boo". Tests that need other values restub before calling
    // createHandlerAndService, because the handler is built from these answers.
    doReturn("BOO").when(serviceDesc).getName();
    doReturn("BoO is way better than HDFS").when(serviceDesc).getLabel();
    doReturn("1").when(serviceDesc).getVersion();
    doReturn(1).when(serviceDesc).getMaxInstances();
    doReturn("true").when(serviceDesc).getKerberos();
    RunAs runAs = mock(RunAs.class);
    doReturn("boo").when(runAs).getUser();
    doReturn("boo").when(runAs).getGroup();
    doReturn(runAs).when(serviceDesc).getRunAs();

    // The descriptor reports a DFS with this file system URI, which is what the HDFS-inheritance
    // checks below depend on.
    ProvidesDfs providesDfs = mock(ProvidesDfs.class);
    doReturn("hdfs://boo.is.better:12345").when(providesDfs).getFileSystemUri();
    doReturn(providesDfs).when(serviceDesc).getProvidesDfs();

    doReturn(true).when(bundle).isValidBundle();
    doReturn(1L).when(bundle).getGeneration();
    // Reads the already-stubbed name, so the bundle's service type is "BOO"; this must come after
    // the getName stub or the mock would return null here.
    doReturn(serviceDesc.getName()).when(bundle).getServiceType();
    doReturn(serviceDesc).when(bundle).getServiceDescriptor();

    BundleData bundleData = mock(BundleData.class);
    doReturn(bundleData).when(bundle).getData();
  }

  /**
   * Handler creation reads the stubbed bundle, so any restubbing has to happen before this call.
   */
  private void createHandlerAndService() {
    DynamicServiceHandlerFactory builder = CsdTestUtils.createServiceHandlerFactory(sdp);
    Set<DynamicServiceHandler> handlers = builder.createServiceHandlers(bundle);
    // Keeps the handler for the CDH5 major version, matching the cluster created below;
    // checkNotNull throws NullPointerException if none matched.
    handler = CsdTestUtils.getServiceHandlerForVersion(handlers, CdhReleases.CDH5_0_0.major());
    Preconditions.checkNotNull(handler);
    // Registration is what lets shr.get(svc) in the tests resolve this handler; clear() undoes it.
    shr.add(handler);

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          // The tests later look these up by name: a cluster on CDH5_0_0, a service "boo1" of type
          // "BOO", and a gateway role "gw" on host1.
          DbCluster cluster = om.createCluster(cmfEM, "cdh5", CdhReleases.CDH5_0_0);
          DbService service = om.createService(cmfEM, cluster, "boo1", serviceDesc.getName());

          om.createNamedRole(cmfEM, "gw", service.getName(), "host1", "host1",
              "GATEWAY", true);
        } catch (Exception e) {
          // Checked failures are wrapped in an unchecked exception so they fail the test.
          throw new RuntimeException(e);
        }
      }
    });
  }

  @After
  public void clear() {
    // Runs after every test, including ones that fail before createHandlerAndService assigns
    // handler.
    cleanDatabase();
    if (null != handler) {
      shr.remove(handler);
    }
  }

  @Test
  public void testInheritedFeatures() {
    createHandlerAndService();

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbService svc = cmfEM.findServiceByName("boo1");
          ServiceHandler sh = shr.get(svc);

          // HDFS params that must appear in the BOO service's config spec.
          for (ParamSpec<?> ps : ImmutableList.of(HdfsParams.HDFS_BLOCK_SIZE,
              HdfsParams.HDFS_UMASKMODE, HdfsParams.CLIENT_IO_COMPRESSION_CODECS)) {
            assertTrue(sh.getConfigSpec().getParams().contains(ps));
          }

          // SECURE_AUTHENTICATION should not be inherited
          assertFalse(sh.getConfigSpec().getParams().contains(SecurityParams.SECURE_AUTHENTICATION));

          // gw role is still present
          RoleHandler gw = sh.getRoleHandler(GATEWAY.toString());
          assertNotNull(gw);

          // Only client params valid for CDH5_0_0, the cluster's release, are expected on the
          // gateway.
          for (ParamSpec<?> ps : CLIENT_PARAMS) {
            if (ps.supportsVersion(CdhReleases.CDH5_0_0)) {
              assertTrue(ps.toString(), gw.getConfigSpec().getParams().contains(ps));
            }
          }

          // Check that there is a proxy user evaluator in there
          boolean hasProxy = false;
          // The evaluator may sit directly in an XML generator's list or one level down inside a
          // ConditionalEvaluator. Each break exits only its innermost loop, but hasProxy stays
          // true once set.
          for (ConfigFileGenerator cfg : gw.getConfigSpec().getAllGenerators()) {
            if (cfg instanceof XMLConfigFileGenerator) {
              XMLConfigFileGenerator xmlCfg = (XMLConfigFileGenerator) cfg;
              for (GenericConfigEvaluator ce : xmlCfg.getEvaluators()) {
                if (ce instanceof ProxyUserEvaluator) {
                  hasProxy = true;
                  break;
                } else if (ce instanceof ConditionalEvaluator) {
                  ConditionalEvaluator conditionalEvaluator = (ConditionalEvaluator) ce;
                  for (GenericConfigEvaluator e : conditionalEvaluator.getEvals()) {
                    if (e instanceof ProxyUserEvaluator) {
                      hasProxy = true;
                      break;
                    }
                  }
                }
              }
            }
          }
          assertTrue(hasProxy);

          // Client deploy should be inherited
          assertNotNull(sh.getServiceCommand(DEPLOY_CLIENT_CONFIG));

        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testExtendInheritedGatewayConfig() {
    // A required string param "extra_param" with config name "extra_config_name" and default
    // "extra_default". It is declared on the gateway and listed as included by a Hadoop XML
    // generator for hadoop-conf/core-site.xml.
    StringParameter param = mock(StringParameter.class);
    when(param.getName()).thenReturn("extra_param");
    when(param.getLabel()).thenReturn("extra_label");
    when(param.getDescription()).thenReturn("extra desc");
    when(param.getDefault()).thenReturn("extra_default");
    when(param.isRequired()).thenReturn(true);
    when(param.getConfigName()).thenReturn("extra_config_name");

    GatewayDescriptor gwDesc = mock(GatewayDescriptor.class);
    when(gwDesc.getParameters()).thenReturn(ImmutableList.of(param));

    ConfigWriter cfgWriter = mock(ConfigWriter.class);
    ConfigGenerator cfgGen = mock(ConfigGenerator.HadoopXMLGenerator.class);
    when(cfgGen.getFilename()).thenReturn("hadoop-conf/core-site.xml");
    // param.getName() is already stubbed, so this set holds "extra_param".
    Set<String> includedParams = ImmutableSet.of(param.getName());
    when(cfgGen.getIncludedParams()).thenReturn(includedParams);
    when(cfgWriter.getGenerators()).thenReturn(ImmutableList.of(cfgGen));
    when(gwDesc.getConfigWriter()).thenReturn(cfgWriter);

    // The gateway also gets alternatives; the assertion below does not check them.
    AlternativesDescriptor alt = mock(AlternativesDescriptor.class);
    when(alt.getName()).thenReturn("extra-conf");
    when(alt.getPriority()).thenReturn(123L);
    when(alt.getLinkRoot()).thenReturn("/etc/extra-conf");
    when(gwDesc.getAlternatives()).thenReturn(alt);

    // Must be stubbed before createHandlerAndService, which builds the handler from the
    // descriptor.
    when(serviceDesc.getGateway()).thenReturn(gwDesc);

    createHandlerAndService();

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbService svc = cmfEM.findServiceByName("boo1");
          ServiceHandler sh = shr.get(svc);
          ClientConfigHandler clientCfg = sh.getClientConfigHandler();
          assertNotNull(clientCfg);

          Map<ConfigFile, ConfigFileGenerator> cc = clientCfg.buildClientConfigFiles(svc);
          ConfigFile coreSite = findByPath(cc, "hadoop-conf/core-site.xml");
          // The extra param lands in the inherited core-site.xml with its default as value, since
          // nothing set it explicitly.
          assertTrue(coreSite.contains(new EvaluatedConfig(param.getConfigName(),
              param.getDefault())));

        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testCreateClientConfigWithService() {
    createHandlerAndService();

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbService svc = cmfEM.findServiceByName("boo1");
          // Test that service level param will also be added.
          om.setConfig(cmfEM, CLIENT_IO_COMPRESSION_CODECS, ImmutableList.of("g", "w"),
              svc, null, null, null, null);

          ServiceHandler sh = shr.get(svc);
          // Kerberos is "true" from setupCluster, so the service is expected to require
          // credentials.
          assertTrue(sh.requiresCredentials(cmfEM, svc));
          ClientConfigHandler clientCfg = sh.getClientConfigHandler();
          assertNotNull(clientCfg);

          Map<ConfigFile, ConfigFileGenerator> cc = clientCfg.buildClientConfigFiles(svc);
          // findByPath throws when a path is missing, so these calls act as presence checks.
          findByPath(cc, "hadoop-conf/hdfs-site.xml");
          findByPath(cc, "hadoop-conf/log4j.properties");
          findByPath(cc, "hadoop-conf/hadoop-env.sh");

          ConfigFile coreSite = findByPath(cc, "hadoop-conf/core-site.xml");
          // The list value ["g", "w"] set on the service is expected to be rendered as the
          // comma-joined string "g,w".
          assertTrue(coreSite.contains(new EvaluatedConfig("io.compression.codecs", "g,w")));

        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testCreateClientConfigWithRole() {
    // Kerberos is switched off for this test only, hence requiresCredentials must be false below.
    when(serviceDesc.getKerberos()).thenReturn("false");
    createHandlerAndService();

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbRole gw = cmfEM.findRoleByName("gw");
          // Test that role level param will also be added.
          om.setConfig(cmfEM, HDFS_CLIENT_USE_TRASH, true, gw.getService(), gw, null, null, null);

          ServiceHandler sh = shr.get(gw.getService());
          assertFalse(sh.requiresCredentials(cmfEM, gw.getService()));
          ClientConfigHandler clientCfg = sh.getClientConfigHandler();
          assertNotNull(clientCfg);

          // Built from the gateway role rather than the service, so the role-level setting is
          // visible.
          Map<ConfigFile, ConfigFileGenerator> cc = clientCfg.buildClientConfigFiles(gw);
          findByPath(cc, "hadoop-conf/hdfs-site.xml");
          findByPath(cc, "hadoop-conf/log4j.properties");
          findByPath(cc, "hadoop-conf/hadoop-env.sh");

          ConfigFile coreSite = findByPath(cc, "hadoop-conf/core-site.xml");
          // HDFS_CLIENT_USE_TRASH = true on the role is expected to surface as fs.trash.interval
          // "1".
          assertTrue(coreSite.contains(new EvaluatedConfig("fs.trash.interval", "1")));

        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Linear scan of the map's keys for an exact path match that returns the first hit. It throws
   * RuntimeException when nothing matches, so callers need no null check.
   */
  private ConfigFile findByPath(Map<ConfigFile, ConfigFileGenerator> cc, String path) {
    for (ConfigFile file : cc.keySet()) {
      if (file.getPath().equals(path)) {
        return file;
      }
    }

    throw new RuntimeException("No ConfigFile with path " + path);
  }
}
