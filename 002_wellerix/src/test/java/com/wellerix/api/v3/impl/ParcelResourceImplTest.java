/*
 * Unit tests for ParcelResourceImpl that use only Mockito mocks. Each test stubs one
 * ParcelManagerDao method for the fixed cluster, product and version strings, calls the matching
 * resource method, and checks that the stubbed mock comes back unchanged. Together the tests show
 * that the resource passes the three strings given to its constructor on to every dao call, and
 * that it gets the dao from the factory's newParcelManager.
 */
package com.wellerix.api.v3.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.ParcelManagerDao;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiParcel;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ParcelResourceImplTest {

  /**
   * These strings are passed to the constructor and also used as the stubbed arguments; a dao call
   * with any other arguments would get Mockito's default null, and the equality check would fail.
   */
  private final static String clusterName = "myCluster", product = "myProduct",
      version = "myVersion";

  @Mock
  private DAOFactory daoFactory;
  @Mock
  private ParcelManagerDao dao;
  @Mock
  private com.wellerix.api.model.ApiCommand cmd;
  @Mock
  private com.wellerix.api.model.ApiParcel parcel;

  private ParcelResourceImpl resource;

  @Before
  public void setup() {
    this.resource = new ParcelResourceImpl(this.daoFactory, clusterName, product,
        version);
    // The factory stub is set up in the @Before method, so it is in place before any test calls
    // the resource.
    Mockito.doReturn(this.dao).when(this.daoFactory).newParcelManager();
  }

  @Test
  public void testReadParcel() {
    // doReturn stubs the dao without calling the real getParcel method.
    Mockito.doReturn(this.parcel).when(this.dao).getParcel(clusterName, product, version);
    ApiParcel aParcel = this.resource.readParcel();
    Assert.assertEquals(this.parcel, aParcel);
  }

  @Test
  public void testStartDownloadCommand() {
    Mockito.doReturn(this.cmd).when(this.dao).startDownload(clusterName, product, version);
    ApiCommand aCmd = this.resource.startDownloadCommand();
    Assert.assertEquals(this.cmd, aCmd);
  }

  @Test
  public void testCancelDownloadCommand() {
    Mockito.doReturn(this.cmd).when(this.dao).cancelDownload(clusterName, product,
        version);
    ApiCommand aCmd = this.resource.cancelDownloadCommand();
    Assert.assertEquals(this.cmd, aCmd);
  }

  @Test
  public void testRemoveDownloadCommand() {
    Mockito.doReturn(this.cmd).when(this.dao).removeDownload(clusterName, product, version);
    ApiCommand aCmd = this.resource.removeDownloadCommand();
    Assert.assertEquals(this.cmd, aCmd);
  }

  @Test
  public void testStartDistributionCommand() {
    Mockito.doReturn(this.cmd).when(this.dao).startDistribution(clusterName, product,
        version);
    ApiCommand aCmd = this.resource.startDistributionCommand();
    Assert.assertEquals(this.cmd, aCmd);
  }

  @Test
  public void testCancelDistributionCommand() {
    Mockito.doReturn(this.cmd).when(this.dao).cancelDistribution(clusterName, product,
        version);
    ApiCommand aCmd = this.resource.cancelDistributionCommand();
    Assert.assertEquals(this.cmd, aCmd);
  }

  @Test
  public void testStartRemovalOfDistributionCommand() {
    // The resource's startRemovalOfDistributionCommand maps to the dao's startUndistribution.
    Mockito.doReturn(this.cmd).when(this.dao).startUndistribution(clusterName, product,
        version);
    ApiCommand aCmd = this.resource.startRemovalOfDistributionCommand();
    Assert.assertEquals(this.cmd, aCmd);
  }

  @Test
  public void testActivateCommand() {
    Mockito.doReturn(this.cmd).when(this.dao).activate(clusterName, product, version);
    ApiCommand aCmd = this.resource.activateCommand();
    Assert.assertEquals(this.cmd, aCmd);
  }

  @Test
  public void testRemoveDeactivateCommand() {
    // This test exercises deactivateCommand, which maps to the dao's deactivate.
    Mockito.doReturn(this.cmd).when(this.dao).deactivate(clusterName, product, version);
    ApiCommand aCmd = this.resource.deactivateCommand();
    Assert.assertEquals(this.cmd, aCmd);
  }
}
