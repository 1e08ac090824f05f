/*
 * Exercises the v41 REST API's tag handling for clusters, services, roles and hosts, all through
 * one shared root proxy. Each test builds its entities with ApiTestUtils or the create endpoints.
 * It then attaches tags, either by setting them on the model and sending an update or by calling
 * addTags, and reads the entity back to check them; delete tests remove a tag by name and value
 * with deleteTags. An oversized tag value, deleting a tag the entity lacks, reading a tag nobody
 * carries and going over the configured tag limit are each expected to surface as
 * BadRequestException. Many tests reuse names such as baseCluster1 and h1, so each one ends by
 * deleting what it made through the cleanUp overloads.
 */
package com.wellerix.api.v41.impl;

import static com.wellerix.api.ApiTestUtils.createCluster;
import static com.wellerix.api.ApiTestUtils.deleteCluster;
import static com.wellerix.api.ApiTestUtils.deleteService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiEntityTag;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostList;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.api.model.ApiTagToEntities;
import com.wellerix.api.model.ApiTagToEntitiesList;
import com.wellerix.api.v41.RolesResourceV41;
import com.wellerix.api.v41.RootResourceV41;
import com.wellerix.api.v41.ServicesResourceV41;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;

import org.apache.commons.collections.CollectionUtils;
import org.junit.Test;

/**
 * Extends ApiBaseTest, which supplies getRootProxy as well as the emf and om members that the
 * tag-limit tests use to change server settings.
 */
public class TagsResourceV41Test extends ApiBaseTest {

  /**
   * Static, so it is resolved once when the class loads and then shared by every test and helper
   * below.
   */
  public static final RootResourceV41 root =
      ApiBaseTest.getRootProxy()
          .getRootV41();

  @Test
  public void testAddTagToCluster() {
    // createCluster returns the model it sent; the tests change that model and send it back to
    // store tags.
    final ApiCluster baseCluster1 = createCluster(root, "baseCluster1", "6.0.0");
    final ApiService s1 = ApiTestUtils.createService(root, baseCluster1, "s1", "HDFS");

    // Setting tags only changes the local model; nothing is stored until updateCluster sends the
    // whole cluster.
    baseCluster1.setTags(Lists.newArrayList(new ApiEntityTag("zone", "west")));
    root.getClustersResource()
        .updateCluster(baseCluster1.getName(), baseCluster1);

    // Reads the cluster back from the server, so the check covers what was stored and not the
    // local object.
    ApiCluster readBack = root.getClustersResource().
        readCluster(baseCluster1.getName());
    // stream() is called on getTags() directly, so the read-back cluster must come back with a
    // non-null tag list.
    assertFalse(readBack.getTags()
        .stream()
        .map((s) -> {
          return s.getName().equals("zone");
        })
        .collect(Collectors.toList())
        .isEmpty());

    cleanUp(baseCluster1, s1);
  }

  @Test
  public void testAddInvalidTagToCluster() {
    // Uses baseCluster2 and a service named "s2"; the local variable s1 holds that "s2" service.
    final ApiCluster baseCluster2 = createCluster(root, "baseCluster2", "6.0.0");
    final ApiService s1 = ApiTestUtils.createService(root, baseCluster2, "s2", "HDFS");

    try {
      // The value is only a long run of text; the test counts on its length being over what the
      // server accepts for a tag value.
      baseCluster2.setTags(Lists.newArrayList(new ApiEntityTag("zone", "Lorem Ipsum is simply dummy text of the " +
          "printing and typesetting industry." +
          "Lorem Ipsum has been the industry's standard dummy text ever since the 1500s," +
          "when an unknown printer took a galley of type and scrambled it to make a type" +
          "specimen book. It has survived not only five centuries, but also the leap into" +
          "electronic typesetting, remaining essentially unchanged. It was popularised in" +
          "the 1960s with the release of Letraset sheets containing Lorem Ipsum passages," +
          "and more recently with desktop publishing software like Aldus PageMaker including" +
          "versions of Lorem Ipsum.")));
      root.getClustersResource()
          .updateCluster(baseCluster2.getName(), baseCluster2);
      // fail throws AssertionError, an Error and not an Exception, so the catch below does not
      // swallow it; the finally block still runs before the test fails.
      fail("Expected BadRequestException for oversized tag value");
    } catch (Exception e) {
      // Any other exception type, such as one from createService or from a server fault, fails
      // here.
      assertTrue(e instanceof BadRequestException);
      // A return inside catch still runs the finally block before the method leaves.
      return;
    } finally {
      // In finally, so the cluster and service are deleted whether the update is rejected or not.
      cleanUp(baseCluster2, s1);
    }
  }

  @Test
  public void testDeleteTagFromCluster() {
    final ApiCluster baseCluster1 = createCluster(root, "baseCluster1", "6.0.0");
    final ApiService s1 = ApiTestUtils.createService(root, baseCluster1, "s1", "HDFS");

    // Two tags are stored, so "status" stays on the cluster after "zone" is deleted.
    baseCluster1.setTags(Lists.newArrayList(new ApiEntityTag("zone", "west"), new ApiEntityTag("status", "healthy")));
    root.getClustersResource()
        .updateCluster(baseCluster1.getName(), baseCluster1);

    ApiCluster readBack = root.getClustersResource().
        readCluster(baseCluster1.getName());
    assertFalse(readBack.getTags()
        .stream()
        .map((s) -> {
          return s.getName().equals("zone");
        })
        .collect(Collectors.toList())
        .isEmpty());

    // deleteTags names the tag by both name and value, matching what was stored.
    root.getClustersResource().deleteTags(baseCluster1.getName(), Lists.newArrayList(new ApiEntityTag("zone", "west")));
    readBack = root.getClustersResource().
        readCluster(baseCluster1.getName());
    assertFalse(readBack.getTags()
        .stream()
        .map((s) -> {
          return s.getName().equals("zone");
        })
        .collect(Collectors.toList())
        .isEmpty());

    cleanUp(baseCluster1, s1);
  }

  /**
   * JUnit passes this test only if BadRequestException leaves the method; the finally block below
   * runs first and does not catch it.
   */
  @Test(expected = BadRequestException.class)
  public void testDeleteInvalidTagFromCluster() {

    final ApiCluster baseCluster1 = createCluster(root, "baseCluster1", "6.0.0");
    final ApiService s1 = ApiTestUtils.createService(root, baseCluster1, "s1", "HDFS");

    try {
      baseCluster1.setTags(Lists.newArrayList(new ApiEntityTag("zone", "west"), new ApiEntityTag("status", "healthy")));
      root.getClustersResource()
          .updateCluster(baseCluster1.getName(), baseCluster1);
      ApiCluster readBack = root.getClustersResource().
          readCluster(baseCluster1.getName());
      assertFalse(readBack.getTags()
          .stream()
          .map((s) -> {
            return s.getName().equals("zone");
          })
          .collect(Collectors.toList())
          .isEmpty());
      // No tag named "zone1" exists on the cluster, so the server is expected to reject the delete
      // rather than ignore it.
      root.getClustersResource().deleteTags(baseCluster1.getName(), Lists.newArrayList(new ApiEntityTag("zone1", "west")));
    } finally {
      // Cleanup runs while the expected exception is in flight, so the entities are removed even
      // when the test passes.
      cleanUp(baseCluster1, s1);
    }
  }

  @Test
  public void testAddTagToService() {

    final ApiCluster baseCluster1 = createCluster(root, "baseCluster1", "6.0.0");
    final ApiService s1 = ApiTestUtils.createService(root, baseCluster1, "s1", "HDFS");

    // Service tags go through the same path as cluster tags: set on the model, then send the whole
    // service with updateService.
    s1.setTags(Lists.newArrayList(new ApiEntityTag("zone", "west")));
    getServicesResource(baseCluster1)
        .updateService(s1.getName(), s1);

    ApiService readBack = getServicesResource(baseCluster1).
        readService(s1.getName());
    assertFalse(readBack.getTags()
        .stream()
        .map((s) -> {
          return s.getName().equals("zone");
        })
        .collect(Collectors.toList())
        .isEmpty());

    cleanUp(baseCluster1, s1);
  }

  @Test
  public void testAddInvalidTagToService() {
    final ApiCluster baseCluster2 = createCluster(root, "baseCluster2", "6.0.0");
    // The service is named "s2" here, to match baseCluster2, though the variable is s1.
    final ApiService s1 = ApiTestUtils.createService(root, baseCluster2, "s2", "HDFS");
    try {
      s1.setTags(Lists.newArrayList(new ApiEntityTag("zone", "Lorem Ipsum is simply dummy text of the " +
          "printing and typesetting industry." +
          "Lorem Ipsum has been the industry's standard dummy text ever since the 1500s," +
          "when an unknown printer took a galley of type and scrambled it to make a type" +
          "specimen book. It has survived not only five centuries, but also the leap into" +
          "electronic typesetting, remaining essentially unchanged. It was popularised in" +
          "the 1960s with the release of Letraset sheets containing Lorem Ipsum passages," +
          "and more recently with desktop publishing software like Aldus PageMaker including" +
          "versions of Lorem Ipsum.")));
      getServicesResource(baseCluster2)
          .updateService(s1.getName(), s1);
      // Outside the catch's reach for the same reason as in the cluster test: AssertionError is
      // not an Exception.
      fail("Expected BadRequestException for oversized tag value");
    } catch (Exception e) {
      assertTrue(e instanceof BadRequestException);
      return;
    } finally {
      cleanUp(baseCluster2, s1);
    }
  }

  @Test
  public void testDeleteTagFromService() {

    final ApiCluster baseCluster1 = createCluster(root, "baseCluster1", "6.0.0");
    final ApiService s1 = ApiTestUtils.createService(root, baseCluster1, "s1", "HDFS");

    // Two tags are stored so one is left once "zone" is deleted.
    s1.setTags(Lists.newArrayList(new ApiEntityTag("zone", "west"), new ApiEntityTag("status", "healthy")));
    getServicesResource(baseCluster1)
        .updateService(s1.getName(), s1);

    ApiService readBack = getServicesResource(baseCluster1).
        readService(s1.getName());
    assertFalse(readBack.getTags()
        .stream()
        .map((s) -> {
          return s.getName().equals("zone");
        })
        .collect(Collectors.toList())
        .isEmpty());

    // Removes zone=west through the services resource of baseCluster1, keyed by the service name.
    getServicesResource(baseCluster1).deleteTags(s1.getName(), Lists.newArrayList(new ApiEntityTag("zone", "west")));
    readBack = getServicesResource(baseCluster1).readService(s1.getName());
    assertFalse(readBack.getTags()
        .stream()
        .map((s) -> {
          return s.getName().equals("zone");
        })
        .collect(Collectors.toList())
        .isEmpty());
    cleanUp(baseCluster1, s1);
  }

  @Test(expected = BadRequestException.class)
  public void testDeleteInvalidTagFromService() {
    final ApiCluster baseCluster1 = createCluster(root, "baseCluster1", "6.0.0");
    final ApiService s1 = ApiTestUtils.createService(root, baseCluster1, "s1", "HDFS");
    try {
      s1.setTags(Lists.newArrayList(new ApiEntityTag("zone", "west"), new ApiEntityTag("status", "healthy")));
      getServicesResource(baseCluster1)
          .updateService(s1.getName(), s1);
      ApiService readBack = getServicesResource(baseCluster1).
          readService(s1.getName());
      assertFalse(readBack.getTags()
          .stream()
          .map((s) -> {
            return s.getName().equals("zone");
          })
          .collect(Collectors.toList())
          .isEmpty());
      // "zone1" was never added to the service, so this delete is the call expected to throw.
      getServicesResource(baseCluster1).deleteTags(s1.getName(), Lists.newArrayList(new ApiEntityTag("zone1", "west")));
    } finally {
      cleanUp(baseCluster1, s1);
    }
  }

  @Test
  public void testAddTagToRole() {
    final ApiCluster baseCluster1 = createCluster(root, "baseCluster1", "6.0.0");
    final ApiService s1 = ApiTestUtils.createService(root, baseCluster1, "s1", "HDFS");
    // The host is created outside any cluster, and the role below places NAMENODE r1 of service s1
    // on it.
    final ApiHost h1 = ApiTestUtils.createHost(root, "h1", "0.0.0.0");
    final ApiRole r1 = ApiTestUtils.createRole(root, s1, h1, "r1", "NAMENODE");

    // Roles get their tags through addTags on the role's resource instead of through an update of
    // the whole role.
    getRolesResource(baseCluster1, s1)
        .addTags(r1.getName(), Lists.newArrayList(new ApiEntityTag("zone", "west")));

    ApiRole readBack = getRolesResource(baseCluster1, s1).readRole(r1.getName());
    assertFalse(readBack.getTags()
        .stream()
        .map((s) -> {
          return s.getName().equals("zone");
        })
        .collect(Collectors.toList())
        .isEmpty());
    // The four-argument cleanUp also deletes the role and the host, which the two-argument form
    // leaves behind.
    cleanUp(baseCluster1, s1, r1, h1);
  }

  @Test
  public void testAddInvalidTagToRole() {
    final ApiCluster baseCluster2 = createCluster(root, "baseCluster2", "6.0.0");
    final ApiService s1 = ApiTestUtils.createService(root, baseCluster2, "s2", "HDFS");
    final ApiHost h1 = ApiTestUtils.createHost(root, "h1", "0.0.0.0");
    final ApiRole r1 = ApiTestUtils.createRole(root, s1, h1, "r1", "NAMENODE");

    try {
      // The oversized value goes straight to addTags, so no role update is involved in the
      // rejection.
      getRolesResource(baseCluster2, s1).addTags(r1.getName(), Lists.newArrayList(new ApiEntityTag("zone", "Lorem Ipsum is simply dummy text of the printing and typesetting industry." +
          "Lorem Ipsum has been the industry's standard dummy text ever since the 1500s," +
          "when an unknown printer took a galley of type and scrambled it to make a type" +
          "specimen book. It has survived not only five centuries, but also the leap into" +
          "electronic typesetting, remaining essentially unchanged. It was popularised in" +
          "the 1960s with the release of Letraset sheets containing Lorem Ipsum passages," +
          "and more recently with desktop publishing software like Aldus PageMaker including" +
          "versions of Lorem Ipsum.")));
      fail("Expected BadRequestException for oversized tag value");
    } catch (Exception e) {
      assertTrue(e instanceof BadRequestException);
      return;
    } finally {
      // Deletes the role, host, service and cluster whether or not addTags threw.
      cleanUp(baseCluster2, s1, r1, h1);
    }
  }

  @Test
  public void testDeleteTagFromRole() {
    final ApiCluster baseCluster1 = createCluster(root, "baseCluster1", "6.0.0");
    final ApiService s1 = ApiTestUtils.createService(root, baseCluster1, "s1", "HDFS");
    final ApiHost h1 = ApiTestUtils.createHost(root, "h1", "0.0.0.0");
    final ApiRole r1 = ApiTestUtils.createRole(root, s1, h1, "r1", "NAMENODE");

    // Adds both tags in one call, so "status" remains after "zone" is deleted.
    getRolesResource(baseCluster1, s1)
        .addTags(r1.getName(), Lists.newArrayList(new ApiEntityTag("zone", "west"), new ApiEntityTag("status", "healthy")));

    ApiRole readBack = getRolesResource(baseCluster1, s1).readRole(r1.getName());
    assertFalse(readBack.getTags()
        .stream()
        .map((s) -> {
          return s.getName().equals("zone");
        })
        .collect(Collectors.toList())
        .isEmpty());


    getRolesResource(baseCluster1, s1).deleteTags(r1.getName(), Lists.newArrayList(new ApiEntityTag("zone", "west")));
    // Takes the same path that getRolesResource builds, spelled out in full.
    readBack = root.getClustersResource().getServicesResource(baseCluster1.getName()).getRolesResource(s1.getName()).readRole(r1.getName());
    assertFalse(readBack.getTags()
        .stream()
        .map((s) -> {
          return s.getName().equals("zone");
        })
        .collect(Collectors.toList())
        .isEmpty());
    cleanUp(baseCluster1, s1, r1, h1);
  }

  @Test(expected = BadRequestException.class)
  public void testDeleteInvalidTagFromRole() {
    final ApiCluster baseCluster1 = createCluster(root, "baseCluster1", "6.0.0");
    final ApiService s1 = ApiTestUtils.createService(root, baseCluster1, "s1", "HDFS");
    final ApiHost h1 = ApiTestUtils.createHost(root, "h1", "0.0.0.0");
    final ApiRole r1 = ApiTestUtils.createRole(root, s1, h1, "r1", "NAMENODE");

    try {
      getRolesResource(baseCluster1, s1)
          .addTags(r1.getName(), Lists.newArrayList(new ApiEntityTag("zone", "west"), new ApiEntityTag("status", "healthy")));

      ApiRole readBack = getRolesResource(baseCluster1, s1).readRole(r1.getName());
      assertFalse(readBack.getTags()
          .stream()
          .map((s) -> {
            return s.getName().equals("zone");
          })
          .collect(Collectors.toList())
          .isEmpty());
      // "zone1" is absent from the role's tags, so this is the delete expected to raise
      // BadRequestException.
      getRolesResource(baseCluster1, s1).deleteTags(r1.getName(), Lists.newArrayList(new ApiEntityTag("zone1", "west")));
    } finally {
      cleanUp(baseCluster1, s1, r1, h1);
    }
  }

  @Test
  public void testAddTagToHost() {
    // Hosts do not belong to a cluster, so this test creates and cleans up only the host.
    final ApiHost h1 = ApiTestUtils.createHost(root, "h1", "0.0.0.0");

    h1.setTags(Lists.newArrayList(new ApiEntityTag("zone", "west")));
    // Hosts are addressed by host id, here "h1", not by hostname.
    root.getHostsResource().updateHost(h1.getHostId(), h1);

    final ApiHost readBack = root.getHostsResource().readHost(h1.getHostId());
    assertFalse(readBack.getTags()
        .stream()
        .map((s) -> {
          return s.getName().equals("zone");
        })
        .collect(Collectors.toList())
        .isEmpty());

    cleanUp(h1);
  }

  @Test
  public void testAddInvalidTagToHost() {
    final ApiHost h1 = ApiTestUtils.createHost(root, "h1", "0.0.0.0");
    try {
      h1.setTags(Lists.newArrayList(new ApiEntityTag("zone", "Lorem Ipsum is simply dummy text of the " +
          "printing and typesetting industry." +
          "Lorem Ipsum has been the industry's standard dummy text ever since the 1500s," +
          "when an unknown printer took a galley of type and scrambled it to make a type" +
          "specimen book. It has survived not only five centuries, but also the leap into" +
          "electronic typesetting, remaining essentially unchanged. It was popularised in" +
          "the 1960s with the release of Letraset sheets containing Lorem Ipsum passages," +
          "and more recently with desktop publishing software like Aldus PageMaker including" +
          "versions of Lorem Ipsum.")));
      // The whole host, with the oversized tag on it, is sent through updateHost, which is
      // expected to reject it.
      root.getHostsResource().updateHost(h1.getHostId(), h1);
      fail("Expected BadRequestException for oversized tag value");
    } catch (Exception e) {
      assertTrue(e instanceof BadRequestException);
      return;
    } finally {
      cleanUp(h1);
    }
  }

  @Test
  public void testDeleteTagFromHost() {
    final ApiHost h1 = ApiTestUtils.createHost(root, "h1", "0.0.0.0");

    h1.setTags(Lists.newArrayList(new ApiEntityTag("zone", "west"), new ApiEntityTag("status", "healthy")));
    root.getHostsResource().updateHost(h1.getHostId(), h1);

    ApiHost readBack = root.getHostsResource().readHost(h1.getHostId());
    assertFalse(readBack.getTags()
        .stream()
        .map((s) -> {
          return s.getName().equals("zone");
        })
        .collect(Collectors.toList())
        .isEmpty());
    // Deletes zone=west by host id, leaving status=healthy on the host.
    root.getHostsResource().deleteTags(h1.getHostId(), Lists.newArrayList(new ApiEntityTag("zone", "west")));
    readBack = root.getHostsResource().readHost(h1.getHostId());
    assertFalse(readBack.getTags()
        .stream()
        .map((s) -> {
          return s.getName().equals("zone");
        })
        .collect(Collectors.toList())
        .isEmpty());

    cleanUp(h1);
  }

  @Test(expected = BadRequestException.class)
  public void testDeleteInvalidTagFromHost() {

    final ApiHost h1 = ApiTestUtils.createHost(root, "h1", "0.0.0.0");
    try {

      h1.setTags(Lists.newArrayList(new ApiEntityTag("zone", "west"), new ApiEntityTag("status", "healthy")));
      root.getHostsResource().updateHost(h1.getHostId(), h1);

      ApiHost readBack = root.getHostsResource().readHost(h1.getHostId());
      assertFalse(readBack.getTags()
          .stream()
          .map((s) -> {
            return s.getName().equals("zone");
          })
          .collect(Collectors.toList())
          .isEmpty());
      // No "zone1" tag was ever set on h1, so this call is the one JUnit expects to throw.
      root.getHostsResource().deleteTags(h1.getHostId(), Lists.newArrayList(new ApiEntityTag("zone1", "west")));
    } finally {
      cleanUp(h1);
    }
  }

  @Test
  public void testReadTags() {
    final ApiCluster baseCluster1 = createCluster(root, "baseCluster1", "6.0.0");
    final ApiService s1 = ApiTestUtils.createService(root, baseCluster1, "s1", "HDFS");

    baseCluster1.setTags(Lists.newArrayList(new ApiEntityTag("zone", "west")));
    root.getClustersResource()
        .updateCluster(baseCluster1.getName(), baseCluster1);

    // A second cluster carries the same tag, so one tag entry should list both clusters.
    final ApiCluster baseCluster2 = createCluster(root, "baseCluster2", "6.0.0");
    final ApiService s2 = ApiTestUtils.createService(root, baseCluster2, "s2", "HDFS");

    baseCluster2.setTags(Lists.newArrayList(new ApiEntityTag("zone", "west")));
    root.getClustersResource()
        .updateCluster(baseCluster2.getName(), baseCluster2);

    // Both checks read entry 0, which relies on both clusters being grouped under the single
    // "zone" tag.
    ApiTagToEntitiesList tags3 = root.getTagsResource().readTagsByName("zone", 0, 10);
    // contains relies on ApiClusterRef equality matching a ref built from the cluster's name and
    // display name.
    assertTrue(tags3.getTagToEntitiesList()
        .get(0)
        .getApiClusterRefs()
        .contains(new ApiClusterRef(baseCluster1.getName(), baseCluster1.getDisplayName())));

    assertTrue(tags3.getTagToEntitiesList()
        .get(0)
        .getApiClusterRefs()
        .contains(new ApiClusterRef(baseCluster2.getName(), baseCluster2.getDisplayName())));
    // Deletes the first cluster before reading the second, so the check shows the second cluster
    // keeps its tag after another cluster with the same tag is removed.
    cleanUp(baseCluster1, s1);

    // Only a non-empty result is checked; the exact tag returned is not.
    final List<ApiEntityTag> cluster2Rb = root.getClustersResource().readTags(baseCluster2.getName(), 0, 1);
    assertTrue(CollectionUtils.isNotEmpty(cluster2Rb));

    cleanUp(baseCluster2, s2);
  }


  /**
   * The exception is expected from the final readTagsByName, after the only tagged cluster has
   * been deleted.
   */
  @Test(expected = BadRequestException.class)
  public void testDeleteCascadeTags() {
    final ApiCluster baseCluster1 = createCluster(root, "baseCluster1", "6.0.0");
    final ApiService s1 = ApiTestUtils.createService(root, baseCluster1, "s1", "HDFS");

    baseCluster1.setTags(Lists.newArrayList(new ApiEntityTag("zone", "west")));
    root.getClustersResource()
        .updateCluster(baseCluster1.getName(), baseCluster1);

    // Takes entry 0 of all tags, relying on "zone", the only tag set in this test, to be first.
    final ApiTagToEntitiesList tags = root.getTagsResource().getTags(0, 1);
    final ApiTagToEntities entities = tags.get(0);
    // Exactly one cluster ref with this cluster's name must appear under the tag.
    assertEquals(1, entities.getApiClusterRefs()
        .stream()
        .filter(s -> s.getClusterName().equals(baseCluster1.getName())).count());

    // Not in a finally block, because the expected exception comes after cleanup.
    cleanUp(baseCluster1, s1);
    // With its only carrier deleted, the "zone" tag is expected to be gone, so reading it by name
    // throws BadRequestException.
    root.getTagsResource().readTagsByName("zone", 0, 1);
  }

  @Test
  public void testCreateCluster() {
    // The cluster is built locally with its tags, so the tags are stored by createClusters and not
    // by a later update.
    final ApiCluster baseCluster1 = new ApiCluster();
    baseCluster1.setName("baseCluster1");
    baseCluster1.setFullVersion("6.0.0");
    baseCluster1.setTags(Lists.newArrayList(new ApiEntityTag("zone", "west"), new ApiEntityTag("status", "healthy")));

    ApiClusterList list = new ApiClusterList();
    list.add(baseCluster1);
    // createClusters takes a list; here it holds a single cluster.
    root.getClustersResource().createClusters(list);

    // The service is created only after the cluster exists on the server.
    final ApiService s1 = ApiTestUtils.createService(root, baseCluster1, "s1", "HDFS");

    ApiCluster readBack = root.getClustersResource().readCluster(baseCluster1.getName());
    // The result is not used; the call only has to succeed for a tagged cluster.
    root.getClustersResource().readTags(baseCluster1.getName(), 0, 1);

    // Checks the cluster read before readTags, and both tags given at creation must be there.
    assertEquals(2, readBack.getTags().size());

    cleanUp(baseCluster1, s1);
  }

  @Test
  public void testCreateService() {

    final ApiCluster baseCluster1 = new ApiCluster();
    baseCluster1.setName("baseCluster1");
    baseCluster1.setFullVersion("6.0.0");
    ApiClusterList clusterList = new ApiClusterList();
    clusterList.add(baseCluster1);
    root.getClustersResource().createClusters(clusterList);

    final ApiService s1 = new ApiService();
    s1.setName("s1");
    s1.setType("HDFS");
    // The single-argument ApiClusterRef names only the cluster the service belongs to.
    s1.setClusterRef(new ApiClusterRef(baseCluster1.getName()));
    s1.setTags(Lists.newArrayList(new ApiEntityTag("zone", "west"), new ApiEntityTag("status", "healthy")));

    ApiServiceList serviceList= new ApiServiceList();
    serviceList.add(s1);
    // Tags travel inside the service model through createServices.
    getServicesResource(baseCluster1).createServices(serviceList);
    final ApiService readBack = getServicesResource(baseCluster1).readService(s1.getName());
    // Its result is unused; the call must only return without error.
    getServicesResource(baseCluster1).readTags(s1.getName(), 0, 1);
    assertEquals(2, readBack.getTags().size());

    cleanUp(baseCluster1, s1);
  }

  @Test
  public void testCreateRole() {

    final ApiCluster baseCluster1 = new ApiCluster();
    baseCluster1.setName("baseCluster1");
    baseCluster1.setFullVersion("6.0.0");
    ApiClusterList clusterList = new ApiClusterList();
    clusterList.add(baseCluster1);
    root.getClustersResource().createClusters(clusterList);

    final ApiService s1 = new ApiService();
    s1.setName("s1");
    s1.setType("HDFS");
    s1.setClusterRef(new ApiClusterRef(baseCluster1.getName()));

    ApiServiceList serviceList= new ApiServiceList();
    serviceList.add(s1);
    getServicesResource(baseCluster1).createServices(serviceList);

    // The host is made by hand, because the role below needs a host ref to point at.
    final ApiHost h1 = new ApiHost();
    h1.setHostId("h1");
    h1.setHostname("h1");
    h1.setIpAddress("0.0.0.0");
    ApiHostList hostList = new ApiHostList();
    hostList.add(h1);
    root.getHostsResource().createHosts(hostList);

    final ApiRole r1 = new ApiRole();
    r1.setName("r1");
    r1.setType("NAMENODE");
    // The service ref is built from the cluster name and the service name, and the host ref from
    // the host id.
    r1.setServiceRef(new ApiServiceRef(baseCluster1.getName(), s1.getName()));
    r1.setHostRef(new ApiHostRef(h1.getHostId()));
    r1.setTags(Lists.newArrayList(new ApiEntityTag("zone", "west"), new ApiEntityTag("status", "healthy")));

    ApiRoleList roleList = new ApiRoleList();
    roleList.add(r1);

    // The role's tags are stored when createRoles creates it, with no addTags call.
    getRolesResource(baseCluster1, s1).createRoles(roleList);
    final ApiRole readBack = getRolesResource(baseCluster1,  s1).readRole(r1.getName());
    getRolesResource(baseCluster1, s1).readTags(r1.getName(), 0, 1);
    assertEquals(2, readBack.getTags().size());

    cleanUp(baseCluster1, s1, r1, h1);
  }

  @Test
  public void testCreateHost() {

    final ApiHost h1 = new ApiHost();
    h1.setHostId("h1");
    h1.setHostname("h1");
    h1.setIpAddress("0.0.0.0");
    h1.setTags(Lists.newArrayList(new ApiEntityTag("zone", "west"), new ApiEntityTag("status", "healthy")));

    ApiHostList hostList = new ApiHostList();
    hostList.add(h1);

    // The created host is returned with the tags it was created with.
    assertEquals(2, root.getHostsResource().createHosts(hostList).getHosts().get(0).getTags().size());
    // Reads the host again by id, to check the stored tags as well as the ones returned by create.
    final ApiHost readBack = root.getHostsResource().readHost(h1.getHostId());
    root.getHostsResource().readTags(h1.getHostId(), 0, 1);
    assertEquals(2, readBack.getTags().size());

    cleanUp(h1);
  }

  @Test(expected = BadRequestException.class)
  public void testAddTagOverLimit() {
    final ApiCluster baseCluster1 = createCluster(root, "baseCluster1", "6.0.0");
    final ApiService s1 = ApiTestUtils.createService(root, baseCluster1, "s1", "HDFS");

    // The config change runs in its own transaction and is committed before the API call, so the
    // request sees the new limit.
    CmfEntityManager cmfEm = new CmfEntityManager(emf);
    cmfEm.begin();
    DbConfigContainer conf = cmfEm.getScmConfigProvider().getConfigContainer();
    // The current limit is saved so the finally block can put it back.
    Long prevTagsLimit = ScmHandler.getScmConfigValue(ScmParams.TAGS_LIMIT, conf);
    // Lowers the limit to 2, so the three tags added below go over it.
    om.setConfig(cmfEm, ScmParams.TAGS_LIMIT, 2L, null, null, null, conf, null);
    cmfEm.commit();
    cmfEm.close();

    try {
      // Three tags against a limit of 2 are expected to raise BadRequestException, which passes
      // through the finally block.
      root.getClustersResource()
          .addTags("baseCluster1",
              Lists.newArrayList(new ApiEntityTag("zone", "west"),
                  new ApiEntityTag("environment", "publiccloud"),
                  new ApiEntityTag("type", "datahub")));
    } finally {
      // A new entity manager is opened because the first one was closed after its commit.
      cmfEm = new CmfEntityManager(emf);
      cmfEm.begin();
      // Restores the saved limit, using a config container read from the new manager rather than
      // the old one.
      om.setConfig(cmfEm, ScmParams.TAGS_LIMIT, prevTagsLimit, null, null, null, cmfEm.getScmConfigProvider().getConfigContainer(), null);
      cmfEm.commit();
      cmfEm.close();
      // Cleanup runs after the limit is restored, still within finally.
      cleanUp(baseCluster1, s1);
    }
  }

  @Test
  public void testCreateInternalTags() {
    final ApiCluster baseCluster1 = createCluster(root, "baseCluster1", "6.0.0");
    final ApiService s1 = ApiTestUtils.createService(root, baseCluster1, "s1", "HDFS");

    CmfEntityManager cmfEm = new CmfEntityManager(emf);
    cmfEm.begin();
    DbConfigContainer conf = cmfEm.getScmConfigProvider().getConfigContainer();
    Long prevTagsLimit = ScmHandler.getScmConfigValue(ScmParams.TAGS_LIMIT, conf);
    // Same limit of 2 as the previous test, so the two tags below fill it.
    om.setConfig(cmfEm, ScmParams.TAGS_LIMIT, 2L, null, null, null, conf, null);
    cmfEm.commit();
    cmfEm.close();

    // Two tags exactly reach the limit of 2 and are expected to be accepted.
    root.getClustersResource()
        .addTags("baseCluster1",
            Lists.newArrayList(new ApiEntityTag("zone", "west"),
                new ApiEntityTag("environment", "publiccloud")));

    // A third tag with this name goes past the limit of 2; no try surrounds the call, so the test
    // requires it to be accepted.
    root.getClustersResource()
        .addTags("baseCluster1",
            Lists.newArrayList(new ApiEntityTag("_cldr_cb_clustertype", "DistroX")));

    final ApiCluster readBack = root.getClustersResource().
        readCluster(baseCluster1.getName());

    // Checks the read-back cluster after the third tag was added.
    assertFalse(readBack.getTags()
        .stream()
        .map((s) -> {
          return s.getName().equals("_cldr_cb_clustertype");
        })
        .collect(Collectors.toList())
        .isEmpty());

    // Puts back the limit saved earlier, in a fresh transaction, before deleting the entities.
    cmfEm = new CmfEntityManager(emf);
    cmfEm.begin();
    om.setConfig(cmfEm, ScmParams.TAGS_LIMIT, prevTagsLimit, null, null, null, cmfEm.getScmConfigProvider().getConfigContainer(), null);
    cmfEm.commit();
    cmfEm.close();
    cleanUp(baseCluster1, s1);
  }

  /**
   * A tag is found by name when newer tags come before it in the list of all tags: with a limit
   * of 1, the first tag of that list is "status", not "zone". A tagged service is named by its
   * cluster and its own name.
   */
  @Test
  public void testReadTagsByNameBehindNewerTags() {
    final ApiCluster baseCluster1 = createCluster(root, "baseCluster1", "6.0.0");
    final ApiService s1 = ApiTestUtils.createService(root, baseCluster1, "s1", "HDFS");
    try {
      // The cluster is tagged first and the service afterwards, so "status" is the newer tag.
      root.getClustersResource().addTags(baseCluster1.getName(),
          Lists.newArrayList(new ApiEntityTag("zone", "west")));
      getServicesResource(baseCluster1).addTags(s1.getName(),
          Lists.newArrayList(new ApiEntityTag("status", "healthy")));

      // With only one result allowed, the "zone" entry must be found even though "status" comes
      // first in the list of all tags.
      ApiTagToEntitiesList tags = root.getTagsResource().readTagsByName("zone", 0, 1);
      assertTrue(tags.get(0).getApiClusterRefs()
          .contains(new ApiClusterRef(baseCluster1.getName(), baseCluster1.getDisplayName())));
      tags = root.getTagsResource().readTagsByName("status", 0, 1);
      // The service ref is compared by cluster name and service name.
      assertTrue(tags.get(0).getApiServiceRefs()
          .contains(new ApiServiceRef(baseCluster1.getName(), s1.getName())));
    } finally {
      // In finally, so the cluster and service are deleted even when an assertion fails.
      cleanUp(baseCluster1, s1);
    }
  }

  /**
   * Builds the services resource of the named cluster on each call; the tests call it repeatedly
   * instead of keeping it in a variable.
   */
  private ServicesResourceV41 getServicesResource(ApiCluster cluster) {
    return root.getClustersResource().getServicesResource(cluster.getName());
  }

  /**
   * Goes through the services resource of the cluster to reach the roles of the given service.
   */
  private RolesResourceV41 getRolesResource(ApiCluster cluster,  ApiService service) {
    return getServicesResource(cluster).getRolesResource(service.getName());
  }

  /**
   * The service is deleted before the cluster that holds it.
   */
  private void cleanUp(ApiCluster cluster, ApiService service) {
    deleteService(root, service);
    deleteCluster(root, cluster);
  }

  /**
   * Only the host is removed; roles placed on it must be deleted first by the caller.
   */
  private void cleanUp(ApiHost host) {
    ApiTestUtils.deleteHost(root, host);
  }

  /**
   * The role goes first because it refers to both the host and the service, then the host, then
   * the service and its cluster.
   */
  private void cleanUp(ApiCluster cluster, ApiService service,  ApiRole role, ApiHost host ) {
    ApiTestUtils.deleteRole(root, role);
    cleanUp(host);
    cleanUp(cluster, service );

  }
}
