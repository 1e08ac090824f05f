package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.mgmt.HostParams;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.descriptors.RoleDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.parameters.BasicParameter;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test to ensure that configuration parameters are sorted correctly.
 */
public class ParamSpecOrderingTest extends BaseTest {
  private DynamicServiceHandler echoHandler;
  private CsdBundle echoBundle;
  private ServiceDescriptor echoDescriptor;

  @Before
  public void setupParamSpecOrderingTest() {
    echoBundle = CsdTestUtils.getEchoServiceBundle();
    // The handler is registered with shr and removed after each test, so it does not leak into
    // other tests.
    echoHandler = CsdTestUtils.createEchoServiceHandler(shr, sdp, 5L);
    echoDescriptor = echoBundle.getServiceDescriptor();
  }

  @After
  public void cleanupParamSpecOrderingTest() {
    shr.remove(echoHandler);
  }

  /**
   * Checks that the params in modelParams appear in the same relative order as in orderedParams.
   * Model params not in the ordered set may appear anywhere.
   */
  private void verifyOrdering(Set<ParamSpec<?>> modelParams,
          Set<ParamSpec<?>> orderedParams, Release release) {

    Set<ParamSpec<?>> filteredOrderedParams = Sets.newLinkedHashSet();
    for (ParamSpec<?> ps : orderedParams) {
      // Release.NULL disables the filtering. Otherwise, ordered params that the release does not
      // support are dropped, so they are not expected in the model.
      if (release != Release.NULL && !ps.supportsVersion(release)) {
        continue;
      }
      filteredOrderedParams.add(ps);
    }

    Iterator<ParamSpec<?>> modelIterator = modelParams.iterator();
    Iterator<ParamSpec<?>> orderedIterator = filteredOrderedParams.iterator();
    while (modelIterator.hasNext()) {
      ParamSpec<?> modelPS = modelIterator.next();

      // This checks membership in the unfiltered set. A model param that is listed but unsupported
      // by the release would be compared with the filtered iterator and fail, so the model is
      // assumed to hold only supported params.
      if (!orderedParams.contains(modelPS)) {
        // This is a config parameter in our model that isn't in the SERVICE_PARAMS
        // list; it is fine if it jumps the "queue" and appears where it would in
        // the model but ONLY for the other params that don't appear in this list.
        // Once we get to a param that is in the list, though, it has to agree in
        // all params - so if we're not in the list just continue to check again
        // next time
        continue;
      }

      // This throws NoSuchElementException, rather than failing the assertion, if the model has
      // more listed params than the filtered set.
      Assert.assertEquals(orderedIterator.next(), modelPS);
    }

    // Fails if an ordered param never appeared in the model.
    Assert.assertFalse(orderedIterator.hasNext());
  }

  @Test
  public void testOrdering() {
    // ScmParams have no version constraints and therefore can be compared directly
    ScmHandler scmHandler = shr.getScmHandler();
    verifyOrdering(scmHandler.getConfigSpec().getParams(), ScmParams.SCM_PARAMS, Release.NULL);

    // Once again, no version constraints
    HostHandler hostHandler = shr.getHostHandler();
    verifyOrdering(hostHandler.getConfigSpec().getParams(), HostParams.HOST_PARAMS, Release.NULL);

    ServiceHandler hdfsHandler = shr.get("HDFS", CdhReleases.CDH5_0_0);
    verifyOrdering(hdfsHandler.getConfigSpec().getParams(), HdfsParams.SERVICE_PARAMS, CdhReleases.CDH5_0_0);

    RoleHandler nameNodeHandler = hdfsHandler.getRoleHandler("NAMENODE");
    verifyOrdering(nameNodeHandler.getConfigSpec().getParams(), HdfsParams.NAMENODE_PARAMS, CdhReleases.CDH5_0_0);

    Set<String> orderedParams = Sets.newLinkedHashSet();
    // CSD service parameters are matched by template name in descriptor order.
    for (BasicParameter<?> param : echoDescriptor.getParameters()) {
      orderedParams.add(param.getName());
    }

    Iterator<ParamSpec<?>> modelIterator = echoHandler.getConfigSpec().getParams().iterator();
    Iterator<String> orderedIterator = orderedParams.iterator();
    while (modelIterator.hasNext()) {
      ParamSpec<?> modelPS = modelIterator.next();
      if (!orderedParams.contains(modelPS.getTemplateName())) {
        continue;
      }
      Assert.assertEquals(orderedIterator.next(), modelPS.getTemplateName());
    }

    Assert.assertFalse(orderedIterator.hasNext());

    // Now test per-role parameter ordering
    RoleHandler echoWebserverHandler = echoHandler.getRoleHandler("ECHO_WEBSERVER");

    // We have to reset our ordered param list here because we have the same parameter in
    // both the root parameter element in the CSD and here, so we need to allow for dupes
    orderedParams.clear();
    for (RoleDescriptor roleDescriptor : echoDescriptor.getRoles()) {
      if (!roleDescriptor.getName().equals("ECHO_WEBSERVER")) {
        continue;
      }
      for (BasicParameter<?> param : roleDescriptor.getParameters()) {
        orderedParams.add(param.getName());
      }
    }
    // Guards against the role name changing; with an empty list, the loop below would pass without
    // checking anything.
    Assert.assertFalse(orderedParams.isEmpty());

    modelIterator = echoWebserverHandler.getConfigSpec().getParams().iterator();
    orderedIterator = orderedParams.iterator();
    while (modelIterator.hasNext()) {
      ParamSpec<?> modelPS = modelIterator.next();
      if (!orderedParams.contains(modelPS.getTemplateName())) {
        continue;
      }
      Assert.assertEquals(orderedIterator.next(), modelPS.getTemplateName());
    }

    Assert.assertFalse(orderedIterator.hasNext());
  }
}
