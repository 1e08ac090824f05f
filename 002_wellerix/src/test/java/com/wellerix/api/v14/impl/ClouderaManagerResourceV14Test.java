/*
 * Integration test that reads the server's database information through the version 14 API root
 * and checks that a database type is reported and that no embedded database is in use.
 */
package com.wellerix.api.v14.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.model.ApiScmDbInfo;
import com.wellerix.api.v14.ClouderaManagerResourceV14;

import org.junit.Assert;
import org.junit.Test;

public class ClouderaManagerResourceV14Test extends ApiBaseTest {
  private ClouderaManagerResourceV14 getProxy() {
    return getRootProxy().getRootV14().getClouderaManagerResource();
  }

  @Test
  public void testCmDbInfo() {
    ClouderaManagerResourceV14 proxy = getProxy();
    ApiScmDbInfo info = proxy.getScmDbInfo();
    Assert.assertNotNull(info.getScmDbType());
    // Comparing against Boolean.FALSE with assertEquals means a null flag fails the test as well
    // as a true one.
    Assert.assertEquals(info.getEmbeddedDbUsed(), Boolean.FALSE);
  }
}
