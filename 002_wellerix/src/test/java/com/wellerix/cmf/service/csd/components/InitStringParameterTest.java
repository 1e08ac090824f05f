/*
 * Checks that a CSD string parameter with init type RANDOM_BASE64 gets a generated value for each
 * service. setupCluster stubs a descriptor holding that one parameter and a valid bundle wrapping
 * it. createHandlerAndService builds handlers from the bundle, keeps the one for the CDH5 major
 * version and adds it to shr. It then creates a CDH5 cluster with two services of the descriptor's
 * type. The test reads each service's secret config and expects two 30-character values that
 * differ, and clear() removes the data and the handler afterwards.
 */
package com.wellerix.cmf.service.csd.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.BundleData;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.descriptors.RunAs;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.parameters.Parameter;
import com.wellerix.csd.descriptors.parameters.StringParameter;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class InitStringParameterTest extends BaseTest {
  private final CsdBundle bundle = mock(CsdBundle.class);
  private final ServiceDescriptor serviceDesc = mock(ServiceDescriptor.class);
  /**
   * Stays null until createHandlerAndService assigns it, which clear() relies on.
   */
  private DynamicServiceHandler handler;

  @Before
  public void setupCluster() {
    doReturn("BOO").when(serviceDesc).getName();
    doReturn("BoO can generate randoms").when(serviceDesc).getLabel();
    doReturn("1").when(serviceDesc).getVersion();
    // The test creates exactly two services of this type, matching this value.
    doReturn(2).when(serviceDesc).getMaxInstances();
    doReturn("true").when(serviceDesc).getKerberos();

    StringParameter sp = mock(StringParameter.class);
    when(sp.getName()).thenReturn("secret");
    when(sp.getLabel()).thenReturn("label");
    when(sp.getDescription()).thenReturn("description");
    // The init type under test, on the only parameter the descriptor exposes.
    when(sp.getInitType()).thenReturn(StringParameter.InitType.RANDOM_BASE64);
    List<? extends  Parameter<?>> params = ImmutableList.of(sp);
    doReturn(params).when(serviceDesc).getParameters();

    RunAs runAs = mock(RunAs.class);
    doReturn("boo").when(runAs).getUser();
    doReturn("boo").when(runAs).getGroup();
    doReturn(runAs).when(serviceDesc).getRunAs();

    doReturn(true).when(bundle).isValidBundle();
    doReturn(1L).when(bundle).getGeneration();
    // The bundle's service type reuses the descriptor name, the same type string passed when the
    // services are created below.
    doReturn(serviceDesc.getName()).when(bundle).getServiceType();
    doReturn(serviceDesc).when(bundle).getServiceDescriptor();
    BundleData bundleData = mock(BundleData.class);
    doReturn(bundleData).when(bundle).getData();
  }

  private void createHandlerAndService() {
    DynamicServiceHandlerFactory builder = CsdTestUtils.createServiceHandlerFactory(sdp);

    Set<DynamicServiceHandler> handlers = builder.createServiceHandlers(bundle);
    // The cluster below is created at CDH5_0_0, so the handler for that major version is the one
    // added to shr; checkNotNull stops the test early if none was built.
    handler = CsdTestUtils.getServiceHandlerForVersion(handlers, CdhReleases.CDH5_0_0.major());
    Preconditions.checkNotNull(handler);
    shr.add(handler);

    // run() declares no checked exceptions, so any failure is rethrown wrapped in a
    // RuntimeException.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbCluster cluster = om.createCluster(cmfEM, "cdh5", CdhReleases.CDH5_0_0);
          om.createService(cmfEM, cluster, "boo1", serviceDesc.getName());
          om.createService(cmfEM, cluster, "boo2", serviceDesc.getName());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  @After
  public void clear() {
    cleanDatabase();
    // The null check covers a test that failed or returned before a handler was assigned.
    if (handler != null) {
      shr.remove(handler);
    }
  }

  @Test
  public void testRandomBase64() {
    createHandlerAndService();

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbService boo1 = cmfEM.findServiceByName("boo1");
          String secret1 = boo1.getServiceConfig("secret").getValue();
          assertEquals(30, secret1.length());

          DbService boo2 = cmfEM.findServiceByName("boo2");
          String secret2 = boo2.getServiceConfig("secret").getValue();
          assertEquals(30, secret2.length());

          // Different values show that each service gets its own generated secret, not one shared
          // across the service type.
          assertFalse(secret1.equals(secret2));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }
}
