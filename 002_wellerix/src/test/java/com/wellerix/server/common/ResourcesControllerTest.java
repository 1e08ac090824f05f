/*
 * Initialises a ResourcesController with the shared test fixtures from BaseTest and checks that
 * its role type map translates NAMENODE to NameNode.
 */
package com.wellerix.server.common;

import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.ResourcesController;

import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ResourcesControllerTest extends BaseTest {
  private ResourcesController rc;

  @Before
  public void before() {
    rc = new ResourcesController();
    rc.initialize(emf, sdp, cp);
  }

  @Test
  public void testRoleTypes() throws Exception {
    Map<String, String> map = rc.getRoleTypeTranslations();
    Assert.assertEquals(map.get("NAMENODE"), "NameNode");
  }

}
