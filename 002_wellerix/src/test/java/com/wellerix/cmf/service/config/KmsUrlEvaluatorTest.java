package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandler;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandlerFactory;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.BundleData;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.descriptors.ProvidesKms;
import com.wellerix.csd.descriptors.RunAs;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Test case for the KMS URL evaluator.
 */
public class KmsUrlEvaluatorTest extends MockBaseTest {
  private static final String KMS = "KMS";
  private static final String KMS_URL = "http://kms.url.com:1234";
  private static final String EXPECTED_KMS_URI = "kms://http@kms.url.com:1234";
  private static final String PROP_NAME = "kms.property.name";

  /**
   * A field initializer, so JUnit's fresh instance per test method gets its own evaluator.
   */
  private KmsUrlEvaluator eval = new KmsUrlEvaluator(PROP_NAME);
  private DbCluster cluster;
  private DbHost host;
  private DbService kms;
  private DbService hdfs;
  private DbRole nn;
  private DbRole snn;
  private DbRole hdfsGateway;

  @Before
  public void setupClusterAndHandler() {
    // Builds handlers from the mocked bundle, then picks the one for the cluster's CDH 5 major
    // version.
    DynamicServiceHandlerFactory builder = CsdTestUtils.createServiceHandlerFactory(sdp);
    Set<DynamicServiceHandler> handlers =
        builder.createServiceHandlers(createKmsBundle());
    DynamicServiceHandler handler =
        CsdTestUtils.getServiceHandlerForVersion(handlers, CdhReleases.CDH5_2_0.major());
    // Fails setup early if no handler matched CDH 5.
    Assert.assertNotNull(handler);
    shr.add(handler);

    // Each create call consumes the next id, so the seven entities get ids 1 through 7.
    long id = 1L;

    cluster = createCluster(id++, "cluster1", CdhReleases.CDH5_2_0);
    host = createHost(id++, "host1", "host1", cluster);
    kms = createService(id++, "kms1", KMS, cluster);
    hdfs = createService(id++, "hdfs1", "HDFS", cluster);
    nn = createRole(id++, HdfsServiceHandler.RoleNames.NAMENODE.name(), host, hdfs);
    snn = createRole(id++, HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(), host, hdfs);
    hdfsGateway = createRole(id++, HdfsServiceHandler.RoleNames.GATEWAY.name(), host,
        hdfs);
  }

  private void configureKmsDependency() {
    // Points HDFS's KMS_CONNECTOR at the KMS service. Without this call, testNoKms expects no
    // output for any role.
    createConfig(hdfs, CoreSettingsParams.KMS_CONNECTOR, kms);
  }

  private CsdBundle createKmsBundle() {
    ServiceDescriptor serviceDesc =
        Mockito.mock(ServiceDescriptor.class);
    Mockito.when(serviceDesc.getName()).thenReturn(KMS);
    Mockito.when(serviceDesc.getLabel()).thenReturn("KMS Test Service");
    Mockito.when(serviceDesc.getVersion()).thenReturn("1");
    RunAs runAs = Mockito.mock(RunAs.class);
    Mockito.when(runAs.getUser()).thenReturn("kms");
    Mockito.when(runAs.getGroup()).thenReturn("kms");
    Mockito.when(serviceDesc.getRunAs()).thenReturn(runAs);

    ProvidesKms providesKms = Mockito.mock(ProvidesKms.class);
    // This is the only URL the evaluator can read, and it matches KMS_URL.
    Mockito.when(providesKms.getLoadBalancerUrl()).thenReturn(KMS_URL);
    Mockito.when(serviceDesc.getProvidesKms()).thenReturn(providesKms);

    CsdBundle bundle = Mockito.mock(CsdBundle.class);
    // Stubbed as valid with generation 1 and a service type equal to the descriptor name KMS.
    Mockito.when(bundle.isValidBundle()).thenReturn(true);
    Mockito.when(bundle.getGeneration()).thenReturn(1L);
    Mockito.when(bundle.getServiceType()).thenReturn(KMS);
    Mockito.when(bundle.getServiceDescriptor()).thenReturn(serviceDesc);

    BundleData bundleData = Mockito.mock(BundleData.class);
    // The bundle data is a bare mock with no stubbed methods.
    Mockito.when(bundle.getData()).thenReturn(bundleData);

    return bundle;
  }

  @Test
  public void testNoKms() throws Exception {
    // The KMS service itself, with no role, gets no config.
    assertEvaluation(ConfigEvaluationContext.of(sdp, kms, null), null);
    assertEvaluation(ConfigEvaluationContext.of(sdp, hdfs, nn,
        shr.getRoleHandler(nn), null), null);
    assertEvaluation(ConfigEvaluationContext.of(sdp, hdfs, snn,
        shr.getRoleHandler(snn), null), null);
    assertEvaluation(ConfigEvaluationContext.of(sdp, hdfs, hdfsGateway,
        shr.getRoleHandler(hdfsGateway), null), null);
  }

  @Test
  public void testWithKms() throws Exception {
    configureKmsDependency();

    assertEvaluation(ConfigEvaluationContext.of(sdp, kms, null), null);
    // With the dependency set, the NameNode receives the rewritten URI.
    assertEvaluation(ConfigEvaluationContext.of(sdp, hdfs, nn,
        shr.getRoleHandler(nn), null), EXPECTED_KMS_URI);
    // The SecondaryNameNode still gets nothing even with the dependency.
    assertEvaluation(ConfigEvaluationContext.of(sdp, hdfs, snn,
        shr.getRoleHandler(snn), null), null);
    // The HDFS gateway also receives the URI, like the NameNode.
    assertEvaluation(ConfigEvaluationContext.of(sdp, hdfs, hdfsGateway,
        shr.getRoleHandler(hdfsGateway), null), EXPECTED_KMS_URI);
  }

  private void assertEvaluation(ConfigEvaluationContext ctx, String expectedValue)
      throws Exception {
    List<EvaluatedConfig> configs = eval.evaluateConfig(ctx);
    // A null expectation means the evaluator must return an empty list.
    if (null == expectedValue) {
      Assert.assertTrue("Expected empty value for ctx [" + ctx + "], but got: "
          + configs, configs.isEmpty());
    } else {
      // Requires exactly one config and relies on EvaluatedConfig equality for the name/value
      // match.
      Assert.assertEquals(ImmutableList.of(new EvaluatedConfig(PROP_NAME, expectedValue)),
          configs);
    }
  }
}
