/*
 * Checks that refreshing parcel repositories through the version 16 Cloudera Manager resource
 * returns a command named RefreshParcelsInfo, cleaning the database after each test.
 */
package com.wellerix.api.v16.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.model.ApiCommand;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class ClouderaManagerResourceV16ImplTests extends ApiBaseTest {

  private RootResourceV16Impl getRoot() {
    // The version 16 root from the proxy is cast to its implementation class.
    return (RootResourceV16Impl) getRootProxy().getRootV16();
  }

  @After
  public void tearDown() {
    cleanDatabase();
  }

  @Test
  public void testRefreshParcels() throws Exception {
    ApiCommand cmd = getRoot().getClouderaManagerResource().refreshParcelRepos();
    Assert.assertTrue("RefreshParcelsInfo".equals(cmd.getName()));
  }
}
