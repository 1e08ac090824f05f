/*
 * Tests ResourcesDiffer. It compares the resources of an old and a new DbProcess, reports FRESH or
 * STALE, and lists the differences as ConfigDiff entries. Mockito stubs getResources on the two
 * process mocks. The handler and role mocks are passed through unstubbed. Directory and TCP
 * resources that differ, or a resource present on only one side, must make the config STALE. A
 * change only in a CPU value must not. Two further tests check that getResourcesByType rejects an
 * empty ResourceUnion and accepts every member that a ResourceUnion setter can fill.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ResourcesDifferTest {
  /**
   * One DiffHelper is shared by all tests to build the expected diff text the same way the differ
   * is expected to.
   */
  private static final DiffHelper DIFF_HELPER = new DiffHelper();

  @Mock
  private DbProcess oldProcess;
  @Mock
  private DbProcess newProcess;
  @Mock
  private DaemonRoleHandler drh;
  @Mock
  private DbRole role;

  private ResourcesDiffer differ = new ResourcesDiffer();

  /**
   * If resources between desired and running config are the same, then
   * shouldn't be stale.
   */
  @Test
  public void testFresh() {
    List<ResourceUnion> resources = Lists.newArrayList();
    resources.add(ResourcesUtil.newDirectoryResource(
        "/blah", "user1", "group1", 750));
    resources.add(ResourcesUtil.newTcpListenResource("host.ip", 2222));
    resources.add(ResourcesUtil.newCPUResource(1024L));

    Mockito.when(oldProcess.getResources()).thenReturn(resources);
    // A copy is returned, so the two sides hold equal content in distinct lists.
    Mockito.when(newProcess.getResources()).thenReturn(
        Lists.newArrayList(resources));

    Assert.assertEquals(ConfigStalenessStatus.FRESH,
        differ.isStale(drh, role, oldProcess, newProcess));
    Assert.assertTrue(differ.diff(drh, role, oldProcess, newProcess).isEmpty());
  }

  /**
   * If resources between desired and running config are missing, then it's
   * a stale config.
   */
  @Test
  public void testStaleMissingResource() {
    List<ResourceUnion> oldResources = Lists.newArrayList();
    oldResources.add(ResourcesUtil.newDirectoryResource(
        "/blah", "user1", "group1", 750));
    oldResources.add(ResourcesUtil.newTcpListenResource("host.ip", 2222));
    Mockito.when(oldProcess.getResources()).thenReturn(Lists.newArrayList(oldResources));

    // The new side adds a CPU resource that the old side lacks. A CPU value change alone stays
    // FRESH, but this one-sided entry must give STALE.
    List<ResourceUnion> newResources = Lists.newArrayList(oldResources);
    newResources.add(ResourcesUtil.newCPUResource(1024L));
    Mockito.when(newProcess.getResources()).thenReturn(newResources);

    // this is a static config
    Assert.assertEquals(ConfigStalenessStatus.STALE,
        differ.isStale(drh, role, oldProcess, newProcess));

    // The expected result is a single ConfigDiff under the translated system-resources label. Its
    // text comes from generateDiff over the stringified old and new lists, including the extra CPU
    // entry.
    String label = I18n.t("label.staleness.systemResources");
    Assert.assertEquals(
        ImmutableList.of(ConfigDiff.of(label, DIFF_HELPER.generateDiff(label,
            differ.getResourcesAsString(oldResources),
            differ.getResourcesAsString(newResources)))),
        differ.diff(drh, role, oldProcess, newProcess));
  }

  /**
   * If resources are different between desired and running config, we mark it as
   * stale.
   */
  @Test
  public void testStaleStaticResource() {
    List<ResourceUnion> oldResources = Lists.newArrayList();
    // Only the directory path differs, /foo against /bar; the TCP resource is identical on both
    // sides.
    oldResources.add(ResourcesUtil.newDirectoryResource("/foo", "user1",
        "group1", 750));
    oldResources.add(ResourcesUtil.newTcpListenResource("host.ip", 2222));
    Mockito.when(oldProcess.getResources()).thenReturn(oldResources);

    List<ResourceUnion> newResources = Lists.newArrayList();
    newResources.add(ResourcesUtil.newDirectoryResource("/bar", "user1",
        "group1", 750));
    newResources.add(ResourcesUtil.newTcpListenResource("host.ip", 2222));
    Mockito.when(newProcess.getResources()).thenReturn(newResources);

    // this is a static config
    Assert.assertEquals(ConfigStalenessStatus.STALE,
        differ.isStale(drh, role, oldProcess, newProcess));

    String label = I18n.t("label.staleness.systemResources");
    Assert.assertEquals(
        ImmutableList.of(ConfigDiff.of(label, DIFF_HELPER.generateDiff(label,
            differ.getResourcesAsString(oldResources),
            differ.getResourcesAsString(newResources)))),
        differ.diff(drh, role, oldProcess, newProcess));
  }

  /**
   * CPU resources are dynamic resources, so we ignore them when determining if
   * the config is stale.
   */
  @Test
  public void testIgnoreStaleDynamicResource() {
    List<ResourceUnion> resources = Lists.newArrayList();
    resources.add(ResourcesUtil.newTcpListenResource("host.ip", 2222));
    resources.add(ResourcesUtil.newCPUResource(1024L));
    Mockito.when(oldProcess.getResources()).thenReturn(resources);

    // A fresh list is assigned, so the old-process stub keeps the first list and the two sides
    // stay independent.
    resources = Lists.newArrayList();
    resources.add(ResourcesUtil.newTcpListenResource("host.ip", 2222));
    // The CPU value is the only difference, 1024 against 512, so isStale must be FRESH and diff
    // must be empty.
    resources.add(ResourcesUtil.newCPUResource(512L));
    Mockito.when(newProcess.getResources()).thenReturn(resources);

    Assert.assertEquals(ConfigStalenessStatus.FRESH,
        differ.isStale(drh, role, oldProcess, newProcess));
    Assert.assertTrue(differ.diff(drh, role, oldProcess, newProcess).isEmpty());
  }

  @Test(expected = RuntimeException.class)
  public void testEmptyResourceResourcesRecognized() {
    // No member of the union is set, and getResourcesByType must throw a RuntimeException for such
    // an entry.
    ResourceUnion emptyResource = new ResourceUnion();
    differ.getResourcesByType(ImmutableList.of(emptyResource));
  }

  @Test
  public void testAllResourceTypesRecognized() throws Exception {
    // Each public setter of ResourceUnion except setDynamic is called in turn. A member added to
    // the union is then covered here without editing the test.
    for (Method m : ResourceUnion.class.getMethods()) {
      String name = m.getName();
      if (!name.startsWith("set") || name.equals("setDynamic")) {
        continue;
      }

      ResourceUnion ru = new ResourceUnion();
      // The setter receives an instance of its first parameter type made through that type's
      // no-argument constructor.
      m.invoke(ru, m.getParameterTypes()[0].newInstance());

      // throws if the resource type set above isn't recognized
      differ.getResourcesByType(ImmutableList.of(ru));
    }
  }
}
