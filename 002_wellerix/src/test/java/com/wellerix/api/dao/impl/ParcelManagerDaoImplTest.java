/*
 * Unit tests for ParcelManagerDaoImpl that run the real DAO code against Mockito mocks of the
 * parcel manager, model factory, operations manager, entity manager and current-user manager. A
 * spied subclass of the DAO has findCluster and getParcelInfo stubbed, so only "myCluster" and the
 * product/version pair resolve; every other argument reaches the real lookups. Each test stubs
 * what its call path reads, calls one DAO method, and then checks the exception thrown, the value
 * returned or the parcel manager calls made. SynchronousCommand is tested through a spied no-op
 * subclass whose doCommand can be stubbed and verified.
 */
package com.wellerix.api.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.impl.ParcelManagerDaoImpl.SynchronousCommand;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiParcel;
import com.wellerix.api.model.ApiParcelList;
import com.wellerix.api.model.ApiParcelUsage;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry;
import com.wellerix.parcel.ClusterParcelStatus;
import com.wellerix.parcel.ParcelException;
import com.wellerix.parcel.ParcelManager;
import com.wellerix.parcel.ParcelStage;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableSet;

import java.util.NoSuchElementException;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Spy;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ParcelManagerDaoImplTest {

  private String clusterName = "myCluster";

  /**
   * Equal to clusterName, so the ApiClusterRef in createParcel carries the same value twice.
   */
  private String displayName = "myCluster";

  private String product = "prductName";

  private String version = "productVersion";

  private String message = "some command message";

  /**
   * The one cluster that the stubbed findCluster returns; tests match parcel manager and model
   * factory calls against this exact instance.
   */
  private DbCluster dbCluster =
      new DbCluster(clusterName, 1L);

  @Mock
  private DAOFactory daoFactory;

  @Mock
  private ParcelManager parcelManager;

  @Mock
  private ServiceDataProvider sdp;

  @Mock
  private OperationsManager op;

  @Mock
  private CmfEntityManager cmfEM;

  @Mock
  private ApiModelFactory modelFactory;

  @Mock
  private ClusterParcelStatus.Info parcelInfo;

  @Mock
  private ClusterParcelStatus.Info parcelInfo2;

  @Mock
  private ClusterParcelStatus parcelStatus;

  @Mock
  private UpgradeHandlerRegistry uhr;

  @Mock
  private ScmParamTrackerStore scmParamTrackerStore;

  @Mock
  private CurrentUserManager currentUserMgr;

  @InjectMocks
  @Spy
  private TestParcelManagerDaoImpl parcelManagerDao;

  @Before
  public void setup() throws Exception {
    // doReturn is used because the when(...) form would call the real method on the spied DAO
    // while the stub is being recorded.
    doReturn(parcelManager).when(sdp).getParcelManager();
    doReturn(scmParamTrackerStore).when(sdp).getScmParamTrackerStore();
    doReturn(dbCluster).when(parcelManagerDao).findCluster(clusterName);
    doReturn(currentUserMgr).when(sdp).getCurrentUserManager();
    // Matches any entity manager, but only for the exact product and version, so other product
    // names fall through to the real getParcelInfo.
    doReturn(parcelInfo).when(parcelManagerDao).getParcelInfo(
        any(CmfEntityManager.class), eq(dbCluster), eq(product), eq(version));
    addExpectationsToParcelStatus();

    // Assign the mocks directly on the spied DAO.
    parcelManagerDao.sdp = sdp;
    parcelManagerDao.cmfEM = cmfEM;
    parcelManagerDao.modelFactory = modelFactory;
    parcelManagerDao.operationsManager = op;
  }

  /**
   * Gives the status two product versions: ("product1", "version1") maps to parcelInfo, and the
   * tested product/version maps to parcelInfo2. getAllParcels should therefore produce one
   * ApiParcel per entry.
   */
  private void addExpectationsToParcelStatus() {
    ProductVersion pv1 = new ProductVersion("product1", "version1");
    ProductVersion pv2 = new ProductVersion(product, version);
    Set<ProductVersion> productVersions = ImmutableSet.of(pv1, pv2);
    doReturn(productVersions).when(parcelStatus).getParcels();
    doReturn(parcelInfo).when(parcelStatus).getInfo(pv1);
    doReturn(parcelInfo2).when(parcelStatus).getInfo(pv2);
  }

  /**
   * Builds a new instance on each call; the contains check in testGetAllParcels succeeds only if
   * ApiParcel equality compares field values.
   */
  private ApiParcel createParcel() {
    ApiParcel apiParcel = new ApiParcel();
    apiParcel.setProduct(product);
    apiParcel.setVersion(version);
    apiParcel.setStage(ParcelStage.ACTIVATED.toString());
    apiParcel.setClusterRef(new ApiClusterRef(clusterName, displayName));
    return apiParcel;
  }

  /**
   * With two product versions in the stubbed status, the list holds two entries even though both
   * ApiParcels are equal, so duplicates are not collapsed.
   */
  @Test
  public void testGetAllParcels() throws Exception {
    doReturn(parcelStatus).when(parcelManager).getParcelStatus(cmfEM, dbCluster);
    doReturn(createParcel()).when(modelFactory).newParcel(dbCluster, parcelInfo,
        DataView.FULL);
    doReturn(createParcel()).when(modelFactory).newParcel(dbCluster, parcelInfo2,
        DataView.FULL);
    // Unstubbed boolean methods on a mock return false, so this authority is the only one the user
    // holds.
    doReturn(true).when(currentUserMgr).hasAuthority("AUTH_PARCEL_OPERATOR");
    ApiParcelList list = parcelManagerDao.getAllParcels(clusterName, DataView.FULL);
    assertEquals(2, list.getParcels().size());
    assertTrue(list.getParcels().contains(createParcel()));
  }

  /**
   * A ParcelException from getParcelStatus is expected to come out of getAllParcels as an
   * IllegalArgumentException.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testGetAllParcelsThrows() throws Exception {
    doThrow(new ParcelException("message")).when(parcelManager).getParcelStatus(cmfEM, dbCluster);
    doReturn(true).when(currentUserMgr).hasAuthority("AUTH_PARCEL_OPERATOR");
    parcelManagerDao.getAllParcels(clusterName, DataView.FULL);
    doReturn(true).when(currentUserMgr).hasAuthority("AUTH_BDR_ADMIN");
    parcelManagerDao.getAllParcels(clusterName, DataView.FULL);
  }

  /**
   * The user holds only ROLE_USER and so lacks AUTH_PARCEL_OPERATOR; listing parcels must be
   * refused with a SecurityException even though every data stub is in place.
   */
  @Test(expected = SecurityException.class)
  public void testGetAllParcelsFails() throws Exception {
    doReturn(parcelStatus).when(parcelManager).getParcelStatus(cmfEM, dbCluster);
    doReturn(createParcel()).when(modelFactory).newParcel(dbCluster, parcelInfo,
        DataView.FULL);
    doReturn(createParcel()).when(modelFactory).newParcel(dbCluster, parcelInfo2,
        DataView.FULL);
    doReturn(true).when(currentUserMgr).hasAuthority("ROLE_USER");
    parcelManagerDao.getAllParcels(clusterName, DataView.FULL);
  }

  /**
   * Passes only if no exception is thrown once the operator authority is granted.
   */
  @Test
  public void testGetAllParcelsWorks() throws Exception {
    doReturn(parcelStatus).when(parcelManager).getParcelStatus(cmfEM, dbCluster);
    doReturn(createParcel()).when(modelFactory).newParcel(dbCluster, parcelInfo,
        DataView.FULL);
    doReturn(createParcel()).when(modelFactory).newParcel(dbCluster, parcelInfo2,
        DataView.FULL);
    doReturn(true).when(currentUserMgr).hasAuthority("AUTH_PARCEL_OPERATOR");
    parcelManagerDao.getAllParcels(clusterName, DataView.FULL);
  }

  /**
   * Being an internally managed user, with no authority granted, is expected to be refused too.
   */
  @Test(expected = SecurityException.class)
  public void testGetAllParcelsInternal() throws Exception {
    doReturn(parcelStatus).when(parcelManager).getParcelStatus(cmfEM, dbCluster);
    doReturn(createParcel()).when(modelFactory).newParcel(dbCluster, parcelInfo,
        DataView.FULL);
    doReturn(createParcel()).when(modelFactory).newParcel(dbCluster, parcelInfo2,
        DataView.FULL);
    doReturn(true).when(currentUserMgr).isInternallyManagedUser();
    parcelManagerDao.getAllParcels(clusterName, DataView.FULL);
  }

  /**
   * getParcel resolves the cluster and parcel info through the stubs and returns whatever the
   * model factory builds for the FULL view.
   */
  @Test
  public void testGetParcel() throws Exception {
    ApiParcel eParcel = createParcel();
    doReturn(eParcel).when(modelFactory).newParcel(dbCluster, parcelInfo, DataView.FULL);
    ApiParcel aParcel = parcelManagerDao.getParcel(clusterName, product, version);
    assertEquals(eParcel, aParcel);
  }

  /**
   * Stubs a throw for the exact bad product so the expected NoSuchElementException does not depend
   * on the real getParcelInfo.
   */
  @Test(expected = NoSuchElementException.class)
  public void testGetParcelNotFound() throws Exception {
    doThrow(new NoSuchElementException()).when(parcelManagerDao)
      .getParcelInfo(cmfEM, dbCluster, "productBad", version);
    parcelManagerDao.getParcel(clusterName, "productBad", version);
  }

   /**
    * "badCluster" is not stubbed, so the real findCluster runs against the mocked entity manager
    * and is expected to throw NoSuchElementException.
    */
   @Test(expected = NoSuchElementException.class)
  public void testGetAllParcelsBadCluster() {
    doReturn(true).when(currentUserMgr).hasAuthority("AUTH_PARCEL_OPERATOR");
    parcelManagerDao.getAllParcels("badCluster", DataView.SUMMARY);
  }

  @Test
  public void testGetParcelUsage() {
    ApiParcelUsage eUsage = new ApiParcelUsage();
    when(modelFactory.newParcelUsage(eq(dbCluster))).thenReturn(eUsage);
    ApiParcelUsage aUsage = parcelManagerDao.getParcelUsage(clusterName);
    assertEquals(eUsage, aUsage);
  }

  /**
   * A download is requested by product and version alone, with no cluster;
   * verifyNoMoreInteractions fails if any other parcel manager method is called.
   */
  @Test
  public void testStartDownload() {
    parcelManagerDao.startDownload(clusterName, product, version);
    verify(parcelManager).downloadParcel(cmfEM, product, version);
    verifyNoMoreInteractions(parcelManager);
  }

  /**
   * Cancelling is allowed while the stage is DOWNLOADING; the stage is read from parcelInfo, which
   * the stubbed getParcelInfo returns.
   */
  @Test
  public void testCancelDownload() throws Exception {
    doReturn(ParcelStage.DOWNLOADING).when(parcelInfo).getStage();
    parcelManagerDao.cancelDownload(clusterName, product, version);
    verify(parcelManager).cancel(cmfEM, dbCluster, product, version);
    verifyNoMoreInteractions(parcelManager);
  }

  /**
   * Once the stage is DOWNLOADED there is nothing to cancel, and an IllegalArgumentException is
   * expected.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testCancelDownloadBadStage() throws Exception {
    doReturn(ParcelStage.DOWNLOADED).when(parcelInfo).getStage();
    parcelManagerDao.cancelDownload(clusterName, product, version);
  }

  @Test
  public void testRemoveDownload() throws Exception {
    parcelManagerDao.removeDownload(clusterName, product, version);
    verify(parcelManager).deleteParcel(cmfEM, product, version);
    verifyNoMoreInteractions(parcelManager);
  }

  /**
   * Distribution must open configuration work on the entity manager with some description string,
   * as well as call distribute on the parcel manager.
   */
  @Test
  public void testStartDistribution() throws Exception {
    parcelManagerDao.startDistribution(clusterName, product, version);
    verify(op).beginConfigWork(eq(cmfEM), any(String.class));
    verify(parcelManager).distribute(cmfEM, dbCluster, product, version);
    verifyNoMoreInteractions(parcelManager);
  }

  /**
   * Same stage check as the download cancel, here with DISTRIBUTING as the allowed stage.
   */
  @Test
  public void testCancelDistribution() throws Exception {
    doReturn(ParcelStage.DISTRIBUTING).when(parcelInfo).getStage();
    parcelManagerDao.cancelDistribution(clusterName, product, version);
    verify(parcelManager).cancel(cmfEM, dbCluster, product, version);
    verifyNoMoreInteractions(parcelManager);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testCancelDistributionBadStage() throws Exception {
    doReturn(ParcelStage.ACTIVATED).when(parcelInfo).getStage();
    parcelManagerDao.cancelDistribution(clusterName, product, version);
  }

  @Test
  public void testStartUndistribution() throws Exception {
    parcelManagerDao.startUndistribution(clusterName, product, version);
    verify(op).beginConfigWork(eq(cmfEM), any(String.class));
    verify(parcelManager).undistribute(cmfEM, dbCluster, product, version);
    verifyNoMoreInteractions(parcelManager);
  }

  /**
   * The PARCEL_RELATION_VALIDATION parameter read from the tracker store is passed straight
   * through as the last argument of activateParcel.
   */
  @Test
  public void testActivateWithValidation() throws Exception {
    doReturn(true).when(scmParamTrackerStore).get(ScmParams.PARCEL_RELATION_VALIDATION);
    parcelManagerDao.activate(clusterName, product, version);
    verify(op).beginConfigWork(eq(cmfEM), any(String.class));
    verify(parcelManager).activateParcel(cmfEM, dbCluster, product, version, true);
    verifyNoMoreInteractions(parcelManager);
  }

  @Test
  public void testActivateWithoutValidation() throws Exception {
    doReturn(false).when(scmParamTrackerStore).get(ScmParams.PARCEL_RELATION_VALIDATION);
    parcelManagerDao.activate(clusterName, product, version);
    verify(op).beginConfigWork(eq(cmfEM), any(String.class));
    verify(parcelManager).activateParcel(cmfEM, dbCluster, product, version, false);
    verifyNoMoreInteractions(parcelManager);
  }


  /**
   * Deactivation is expected to pass the product only, not the version.
   */
  @Test
  public void testDeactivate() throws Exception {
    parcelManagerDao.deactivate(clusterName, product, version);
    verify(op).beginConfigWork(eq(cmfEM), any(String.class));
    verify(parcelManager).deactivateParcel(cmfEM, dbCluster, product);
    verifyNoMoreInteractions(parcelManager);
  }

  /**
   * The overridden newEmptyCommand still runs the SynchronousCommand constructor, so an empty
   * product must be rejected while the command is being built.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testEmptyProduct() throws Exception {
    parcelManagerDao.newEmptyCommand(clusterName, "", version, message);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testEmptyVersion() throws Exception {
    parcelManagerDao.newEmptyCommand(clusterName, product, "", message);
  }

  /**
   * The constructor looks up the cluster, so an unknown name fails before any command exists.
   */
  @Test(expected = NoSuchElementException.class)
  public void testCouldNotFindCluster() throws Exception {
    parcelManagerDao.newEmptyCommand("badCluster", product, version, message);
  }

  /**
   * call() runs doCommand and then builds the result through newSynchronousCommand with the
   * message, true, the cluster and three nulls.
   */
  @Test
  public void testCall() throws Exception {
    SynchronousCommand sut = parcelManagerDao.newEmptyCommand(clusterName, product, version, message);
    ApiCommand eCommand = mock(ApiCommand.class);
    doReturn(eCommand).when(modelFactory).newSynchronousCommand(
        message, true, dbCluster, null, null, null);
    ApiCommand aCommand = sut.call();
    assertEquals(eCommand, aCommand);
    verify(sut).doCommand();
  }

  /**
   * A ParcelException from doCommand is expected to leave call() as an IllegalArgumentException.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testCallThrows() throws Exception {
    SynchronousCommand sut = parcelManagerDao.newEmptyCommand(clusterName, product, version, message);
    doThrow(new ParcelException("message")).when(sut).doCommand();
    sut.call();
  }

  /**
   * Succeeds silently when the stage from parcelInfo equals the required stage.
   */
  @Test
  public void testCheckInStageGood() throws Exception {
    SynchronousCommand sut = parcelManagerDao.newEmptyCommand(clusterName, product, version, message);
    doReturn(ParcelStage.DISTRIBUTED).when(parcelInfo).getStage();
    sut.checkInStage(ParcelStage.DISTRIBUTED);
  }

  /**
   * A mismatch between ACTIVATED and the required DISTRIBUTED must raise ParcelException.
   */
  @Test(expected = ParcelException.class)
  public void testCheckInStageBad() throws Exception {
    SynchronousCommand sut = parcelManagerDao.newEmptyCommand(clusterName, product, version, message);
    doReturn(ParcelStage.ACTIVATED).when(parcelInfo).getStage();
    sut.checkInStage(ParcelStage.DISTRIBUTED);
  }

  /**
   * Gives the tests a way to swap in a command whose doCommand does nothing and can be stubbed,
   * while the rest of SynchronousCommand stays real.
   */
  private static class TestParcelManagerDaoImpl extends ParcelManagerDaoImpl {

    public TestParcelManagerDaoImpl(DAOFactory daoFactory) {
      super(daoFactory);
    }

    public SynchronousCommand newEmptyCommand(String clusterName, String product, String version, String message) {
      // The command is created inside the spied DAO's real method, so its enclosing instance is
      // the spy and its cluster and parcel lookups hit the stubs. Wrapping it in spy lets tests
      // stub and verify doCommand.
      return spy(new TestSynchronousCommand(clusterName, product, version, message));
    }

    private class TestSynchronousCommand extends SynchronousCommand {

      public TestSynchronousCommand(String clusterName, String product, String version, String commandMessage) {
        super(clusterName, product, version, commandMessage);
      }

      @Override
      protected void doCommand() throws ParcelException {
        // Do nothing. Can be stubbed.
      }
    }

  }

}
