/*
 * Tests the parcel activation controller against ParcelManager and ScmParamTrackerStore mocks,
 * with a BaseTest database holding the cluster the controller works on. Setup runs a CLI command
 * creating service hdfs1 of type HDFS, wraps the injected controller in a spy, initialises it and
 * stubs out its parcel authorization check. One test checks that the relation validation setting
 * reaches ParcelManager.activateParcel. The other checks that computed restart info is returned
 * unchanged and survives a JSON round trip.
 */
package com.wellerix.server.web.cmf.parcel;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.parcel.ParcelException;
import com.wellerix.parcel.ParcelManager;
import com.wellerix.parcel.ParcelRestartInfo;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;
import org.springframework.http.ResponseEntity;

@RunWith(MockitoJUnitRunner.class)
public class ParcelActivationControllerTest extends BaseTest {

  private static final String PRODUCT = "product";
  private static final String VERSION = "version";
  /**
   * Does nothing and returns null for any call, used to stub the authorization check.
   */
  private static final Answer<Void> NO_OP = new Answer<Void>() {

    @Override
    public Void answer(InvocationOnMock invocation) throws Throwable {
      return null;
    }

  };

  @Mock
  private ScmParamTrackerStore scmParamTrackerStore;
  @Mock
  private ParcelManager parcelManager;
  /**
   * MockitoJUnitRunner creates the two mocks above and injects them into this controller before
   * each test.
   */
  @InjectMocks
  private ParcelActivationController pac;

  @Before
  public void setupTest() {
    TestUtils.interpretCli(sdp, Lists.newArrayList("createservice hdfs1 HDFS"));

    // Spy so that the authorization check can be stubbed out
    pac = Mockito.spy(pac);

    // Called on the spy, so what initialize sets lives on the object the tests use. The
    // doAnswer...when form below then stubs checkParcelAuth for any cluster without running the
    // real method on the spy.
    pac.initialize(emf, sdp, cp);

    // Skip the parcel authorization check.
    Mockito.doAnswer(NO_OP).when(pac).checkParcelAuth(Mockito.any(DbCluster.class));
  }

  @After
  public void cleanupDatabase() {
    cleanDatabase();
  }

  @Test
  public void testParcelValidationConfigRespected() throws ParcelException {
    // Both flags run in one test on mocks that are not reset between the calls: after the second
    // call parcelManager has seen activateParcel once with false and once with true, and each
    // verify matches exactly one call with its flag.
    activateAndVerifyDependencyValidationArgument(false);
    activateAndVerifyDependencyValidationArgument(true);
  }

  /**
   * The cluster argument is matched by equals against a cluster loaded again through a separate
   * entity manager.
   */
  private void activateAndVerifyDependencyValidationArgument(boolean validate)
      throws ParcelException {
    long clusterId = getClusterId();

    // Set the relation validation config
    Mockito.when(scmParamTrackerStore.get(ScmParams.PARCEL_RELATION_VALIDATION))
        .thenReturn(validate);

    // invoke
    pac.activateParcel(clusterId, PRODUCT, VERSION);

    // verify the validation flag is passed through to the parcel manager
    Mockito.verify(parcelManager).activateParcel(
        Mockito.any(CmfEntityManager.class), Mockito.eq(getCluster()), Mockito.eq(PRODUCT),
        Mockito.eq(VERSION), Mockito.eq(validate));
  }

  @Test
  public void testComputeParcelRestart() {

    // setup
    long clusterId = getClusterId();
    String intendedVersion = "b";
    // Expected restart info with three services, display names reusing the same list, and cluster
    // names taken from the database cluster.
    ParcelRestartInfo pri = new ParcelRestartInfo();
    List<String> servicesToRestart = Lists.newArrayList("a", "b", "c");
    pri.setServicesToRestart(servicesToRestart);
    pri.setServiceDisplayNames(servicesToRestart);
    pri.setIntendedVersion(new ProductVersion(PRODUCT, intendedVersion));
    pri.setClusterRestartNeeded(false);
    pri.setRollingRestartAvailable(true);
    pri.setRestartAvailable(true);
    pri.setClusterDisplayName(getCluster().getDisplayName());
    pri.setClusterName(getCluster().getName());

    // The stub answers only for this cluster, product and intended version "b"; any other
    // arguments get null from the mock.
    Mockito.when(parcelManager.computeRestartInfo(Mockito.any(CmfEntityManager.class),
        Mockito.eq(getCluster()), Mockito.eq(PRODUCT), Mockito.eq(intendedVersion))).thenReturn(pri);

    // invoke
    ResponseEntity<JsonResponse<ParcelRestartInfo>> restartInfo = pac
        .computeParcelRestartInfo(clusterId, PRODUCT, intendedVersion);

    // verify
    Mockito.verify(parcelManager).computeRestartInfo(
        Mockito.any(CmfEntityManager.class), Mockito.eq(getCluster()), Mockito.eq(PRODUCT),
        Mockito.eq(intendedVersion));

    Object response = restartInfo.getBody().getData();
    // The response body must hold the stubbed object by equals, and it must equal its own JSON
    // round trip, so every field has to serialize and deserialize intact.
    Assert.assertEquals(pri, response);

    // The result must survive a JSON serialization round trip.
    Assert.assertEquals(pri,
        JsonUtil.valueFromString(ParcelRestartInfo.class,
            JsonUtil.valueAsString(response)));
  }

  private long getClusterId() {
    return getCluster().getId();
  }

  /**
   * Reads inside a read-only transaction marked for rollback and takes the first cluster found,
   * throwing IndexOutOfBoundsException if there is none. The finally block closes the manager even
   * when the lookup throws.
   */
  private DbCluster getCluster() {
    CmfEntityManager emgr = new CmfEntityManager(emf);
    try {
      emgr.beginForRollbackAndReadonly();
      List<DbCluster> clusters = emgr.findAllClusters();
      return clusters.get(0);
    } finally {
      emgr.close();
    }
  }

}
