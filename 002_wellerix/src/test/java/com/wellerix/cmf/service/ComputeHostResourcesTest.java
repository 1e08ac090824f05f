/*
 * Checks that AbstractRoleHandler.computeHostResources turns a role's parameter defaults into
 * memory, port and path resources. A mocked service handler gives just enough for TestRoleHandler
 * to initialize: a service type, an initialized flag, an empty config spec and an authority. The
 * role handler declares one path and one path list per PathType, an inbound and an outbound port,
 * user, group and heap size. The test mocks a role whose service reports Release.NULL and checks
 * the memory, port and path sets. setupTest must run before any TestRoleHandler is built, because
 * the constructor hands over TEST_SH.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ConfigSpecImpl;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathListParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class ComputeHostResourcesTest {
  /**
   * Static so the stubbing in setupTest applies to every handler built in this class.
   */
  private static final AbstractServiceHandler TEST_SH = Mockito.mock(AbstractServiceHandler.class);

  @BeforeClass
  public static void setupTest() throws Exception {
    // Fake enough info for the RoleHandler to initialize.
    Mockito.when(TEST_SH.getServiceType()).thenReturn("fooServiceType");
    Mockito.when(TEST_SH.isInitialized()).thenReturn(true);
    // Empty parameter sets for release 4 are enough for the role handler to initialize.
    ConfigSpec cs = new ConfigSpecImpl(
        ImmutableSet.<ParamSpec<?>>of(), ImmutableSet.of(),
        CdhReleases.of(4L));
    Mockito.when(TEST_SH.getConfigSpec()).thenReturn(cs);
    Mockito.when(TEST_SH.getDefaultAuthorityForParamSpecs()).thenReturn("ROLE_ADMIN");
  }

  /**
   * Poses as an HDFS NameNode by name and enum. Its parameter specs are the only source of
   * resources here.
   */
  private static class TestRoleHandler extends AbstractRoleHandler {
    protected TestRoleHandler() {
      super(TEST_SH, MockUtil.mockSdp());
    }

    @Override
    public String getRoleName() {
      return "NAMENODE";
    }

    @Override
    public Enum<?> getRoleTypeEnum() {
      return HdfsServiceHandler.RoleNames.NAMENODE;
    }

    private PathParamSpec makePathParamSpec(PathParamSpec.PathType pathType,
                                                String defaultValue, String templateName) {
      // The description and display keys are placeholders; only template name, default and path
      // type affect the resources.
      return PathParamSpec.builder()
        .descriptionKey("foo")
        .displayNameKey("foo")
        .templateName(templateName)
        .defaultValue(defaultValue)
        .pathType(pathType)
        .build();
    }

    private PathListParamSpec makePathListParamSpec(PathParamSpec.PathType pathType,
                                                    List<String> defaultValue,
                                                    String templateName) {
      return PathListParamSpec.builder()
        .descriptionKey("foo")
        .displayNameKey("foo")
        .templateName(templateName)
        .defaultValue(defaultValue)
        .pathType(pathType)
        .maxLen(100)
        .build();
    }

    private PortNumberParamSpec makeInboundPortNumberParamSpec(
        Long defaultValue, String templateName) {
      // An inbound port is expected to show up as a port resource.
      return PortNumberParamSpec.builderForInboundPort()
        .descriptionKey("foo")
        .displayNameKey("foo")
        .templateName(templateName)
        .defaultValue(defaultValue)
        .build();
    }

    private PortNumberParamSpec makeOutboundPortNumberParamSpec(
        Long defaultValue, String templateName) {
      // An outbound port, which the assertions show yields no port resource.
      return PortNumberParamSpec.builderForOutboundPort()
        .descriptionKey("foo")
        .displayNameKey("foo")
        .templateName(templateName)
        .defaultValue(defaultValue)
        .build();
    }

    @Override
    protected Set<ParamSpec<?>> getParamSpecs(
        ImmutableSet<ParamSpec<?>> proposed) {
      Set<ParamSpec<?>> testParams = Sets.newHashSet();
      // For each path type T this adds /var/T under template T_dir, plus /var/list1/T and
      // /var/list2/T under T_dir_list. So LOG_DIR gives /var/LOG_DIR, /var/list1/LOG_DIR and
      // /var/list2/LOG_DIR. Template names stay distinct across types.
      for (PathParamSpec.PathType pType : PathParamSpec.PathType.values()) {
        testParams.add(makePathParamSpec(
            pType, "/var/" + pType,  pType + "_dir"));

        testParams.add(makePathListParamSpec(
            pType, ImmutableList.of(
                "/var/list1/" + pType, "/var/list2/" + pType), pType + "_dir_list"));
      }
      testParams.add(makeInboundPortNumberParamSpec(1024L, "port_num"));
      testParams.add(makeOutboundPortNumberParamSpec(2048L, "out_port_num"));
      testParams.add(CommonParamSpecs.processUserName("fooUser"));
      testParams.add(CommonParamSpecs.processGroupName("fooGroup"));
      // 1073741824 bytes is 1 GiB of Java heap; the memory check converts this exact number.
      testParams.add(CommonParamSpecs.javaHeapSizeParamSpec(
          "NAMENODE", "fooHeapSize", 1073741824L));

      // Sets.union gives a view that keeps whatever specs the base class proposed.
      return Sets.union(testParams, proposed);
    }

    @Override
    protected Set<ConfigFileGenerator> getConfigFileGenerators(
        ImmutableSet<ConfigFileGenerator> proposed) {
      // Don't care about the config files.
      return proposed;
    }

    @Override
    protected Set<ConfigUpdateListener> getConfigUpdateListeners() {
      // Don't care about the listeners.
      return ImmutableSet.of();
    }

    @Override
    public RoleState getDefaultState() {
      return RoleState.STOPPED;
    }
  }

  @Test
  public void testComputeHostResources() {
    TestRoleHandler rh = new TestRoleHandler();
    // initialize must run before computeHostResources and relies on the stubs from setupTest.
    rh.initialize();

    DbService s = Mockito.mock(DbService.class);
    DbRole r = Mockito.mock(DbRole.class);

    // The service reports Release.NULL, so defaults are read with no particular version.
    Mockito.when(s.getServiceVersion()).thenReturn(Release.NULL);

    // A bare host mock is enough; the resources come only from the parameter defaults.
    Mockito.when(r.getHost()).thenReturn(Mockito.mock(DbHost.class));
    Mockito.when(r.getService()).thenReturn(s);

    HostResources actual = rh.computeHostResources(r);

    // The expected bytes come from the same conversion helper, not a literal, so the test follows
    // any change to the heap-to-RAM rule.
    Assert.assertEquals(
        HostResources.convertJavaHeapToRam(1073741824L),
        Iterables.getOnlyElement(actual.getMemory()).getBytes());
    // getOnlyElement throws on zero or several entries, so this also shows the outbound port 2048
    // adds no port resource.
    Assert.assertEquals(
        1024L,
        Iterables.getOnlyElement(actual.getPorts()).getPort());

    Set<String> paths = Sets.newHashSet();
    // Only path strings are collected, so any other fields of a path resource are not checked.
    for (HostResources.PathResource ps : actual.getPaths()) {
      paths.add(ps.getPath());
    }

    // An exact match on 15 paths, three for each of the five types named here. A missing path, or
    // any extra one made by the loop, fails the test.
    Assert.assertEquals(ImmutableSet.of(
        "/var/STACKS_DIR",
        "/var/list1/STACKS_DIR",
        "/var/list2/STACKS_DIR",
        "/var/list1/HEAP_DUMP_DIR",
        "/var/list2/HEAP_DUMP_DIR",
        "/var/HEAP_DUMP_DIR",
        "/var/list1/LOCAL_DATA_DIR",
        "/var/list2/LOCAL_DATA_DIR",
        "/var/LOCAL_DATA_DIR",
        "/var/list1/LOCAL_MANAGED_DIR",
        "/var/list2/LOCAL_MANAGED_DIR",
        "/var/LOCAL_MANAGED_DIR",
        "/var/list1/LOG_DIR",
        "/var/list2/LOG_DIR",
        "/var/LOG_DIR"),
        paths);
  }
}
