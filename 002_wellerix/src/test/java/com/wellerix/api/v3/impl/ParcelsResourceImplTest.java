/*
 * Unit tests for ParcelsResourceImpl. readParcels must return whatever the factory's dao gives for
 * the cluster name and view. getParcelResource must return a non-null resource for a non-blank
 * product and version, and throw IllegalArgumentException when either one is empty.
 */
package com.wellerix.api.v3.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.ParcelManagerDao;
import com.wellerix.api.model.ApiParcelList;
import com.wellerix.api.v3.ParcelResource;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ParcelsResourceImplTest {

  private final static String clusterName = "myCluster";

  @Mock
  private DAOFactory daoFactory;
  @Mock
  private ParcelManagerDao dao;

  private ParcelsResourceImpl resource;

  @Before
  public void setup() {
    this.resource = new ParcelsResourceImpl(this.daoFactory, clusterName);
  }

  @Test
  public void testReadParcels() {
    ApiParcelList eList = Mockito.mock(ApiParcelList.class);
    // The factory is stubbed only here, because readParcels is the only method under test that
    // needs a dao.
    Mockito.doReturn(this.dao).when(this.daoFactory).newParcelManager();
    Mockito.doReturn(eList).when(this.dao).getAllParcels(clusterName, DataView.FULL);
    ApiParcelList aList = this.resource.readParcels(DataView.FULL);
    Assert.assertEquals(eList, aList);
  }

  @Test
  public void testParcelResource() {
    ParcelResource pResource = this.resource.getParcelResource("product", "version");
    // Only non-null is checked; the product and version are not read back.
    Assert.assertNotNull(pResource);
  }

  /**
   * An empty product string counts as blank and must be rejected.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testParcelResourceBlankProduct() {
    this.resource.getParcelResource("", "version");
  }

  @Test(expected = IllegalArgumentException.class)
  public void testParcelResourceBlankVersion() {
    this.resource.getParcelResource("product", "");
  }
}
