package com.wellerix.server.cmf.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.jclouds.ContextBuilder;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.ComputeServiceContext;
import org.jclouds.compute.domain.NodeMetadata;
import org.junit.Test;

/**
 * Starts and terminates instances through jclouds' own in-memory "stub" compute provider.
 */
public class CloudConfiguratorTest {

  @Test
  public void testStartAndTerminateInstances() throws Exception {
    ComputeServiceContext context =
        ContextBuilder.newBuilder("stub").buildView(ComputeServiceContext.class);
    try {
      ComputeService cs = context.getComputeService();
      String imageId = cs.listImages().iterator().next().getId();
      // The stub answers the SSH-port wait only for public addresses, so each instance adds the
      // configurator's full one-minute wait: one instance keeps the test short.
      CloudConfigurator cc = new CloudConfigurator("cloudstack", null, "id", "key", null, null,
          null, imageId, "root", "stub", "small", 1, null, 5, null, null, null, null, null, null,
          null, null, null);
      cc.computeService = cs;
      cc.run();

      assertFalse(cc.getProgress().getErrorText(), cc.getProgress().getError());
      assertTrue(cc.getProgress().getCompleted());
      assertTrue(cc.getProgress().getInstancesExist());
      NodeMetadata node = (NodeMetadata) Iterables.getOnlyElement(cs.listNodes());
      assertEquals(ImmutableList.copyOf(node.getPrivateAddresses()), cc.getIps());

      // An empty list terminates every instance the configurator started.
      int id = cc.terminateInstances(ImmutableList.<String>of(), mock(CmfEntityManager.class),
          mock(OperationsManager.class));
      CloudTerminator terminator = CloudOperationService.getSingleton().getTerminator(id);
      for (int i = 0; i < 300 && !terminator.getCompleted(); i++) {
        Thread.sleep(100);
      }
      assertTrue(terminator.getCompleted());
      assertFalse(terminator.getErrorText(), terminator.getError());
      assertTrue(cs.listNodes().isEmpty());
    } finally {
      context.close();
    }
  }
}
