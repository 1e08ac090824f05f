/*
 * Tests the shared daemon role handler behaviour by building small subclasses of
 * AbstractDaemonRoleHandler over a statically mocked service handler and a mocked
 * ServiceDataProvider. The covered areas are log parameters, resource generation, process user and
 * group, config refresh, dynamic resource updates, web UI ports and status links, and safety
 * valves. Most tests drive a Mockito spy, so single methods such as getWebUIPort or makeResources
 * can be stubbed while the rest runs for real. The two reflection tests instead walk every role
 * handler that shr.getAll() exposes and check rules that must hold across all of them. setupMocks
 * runs before each test, recreating and initializing the handler and resetting the auto-TLS
 * setting to NONE.
 */
package com.wellerix.cmf.service;

import static com.wellerix.cmf.Constants.SERVICE_CDH_LATEST_VERSION;
import static com.wellerix.cmf.protocol.ResourcesUtil.newCPUResource;
import static com.wellerix.cmf.protocol.ResourcesUtil.newDirectoryResource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.DirectoryResource;
import com.wellerix.cmf.protocol.HeapDumpDirectoryResource;
import com.wellerix.cmf.protocol.InstalledFileResource;
import com.wellerix.cmf.protocol.LogDirectoryResource;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.StacksDirectoryResource;
import com.wellerix.cmf.protocol.TcpListenResource;
import com.wellerix.cmf.service.config.AutoTLSPathParamSpecEvaluator;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ConfigSpecImpl;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathListParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.log.LogSearcher.LogFileType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.springframework.util.ReflectionUtils;

/**
 * This class exists to test functionality of the AbstractDaemonRoleHandler, and so it builds a number
 * of subclasses which override particular methods.
 */
public class AbstractDaemonRoleHandlerTest extends MockBaseTest {
  /**
   * One mock shared by every test and every TestDaemonRoleHandler instance. It is stubbed once in
   * setupTest, so any stubbing added inside a test would leak into later tests.
   */
  private static final AbstractServiceHandler TEST_SH = mock(AbstractServiceHandler.class);
  /**
   * Put into the configuration map in testMakeResources, then compared with the file-descriptor
   * limit of the single rlimit resource that makeResources emits.
   */
  private static final Long EXPECTED_RLIMIT_FDS = 4096L;
  /**
   * Built once per class; setupMocks pulls the param tracker store from it, so the store's
   * stubbing also persists across tests.
   */
  private static final ServiceDataProvider SDP = MockUtil.mockSdp();

  private TestDaemonRoleHandler rh;
  /**
   * Mocked ConfigSpec that testGetHttpPort substitutes for the handler's real spec.
   */
  private ConfigSpec rcs = mock(ConfigSpec.class);
  private final Release RELEASE = SERVICE_CDH_LATEST_VERSION;
  private ScmParamTrackerStore scmParamTrackerStore;

  @BeforeClass
  public static void setupTest() throws Exception {
    when(TEST_SH.getServiceType()).thenReturn("fooServiceType");
    when(TEST_SH.isInitialized()).thenReturn(true);
    when(TEST_SH.getVersion()).thenReturn(CdhReleases.CDH5_0_0);
    when(TEST_SH.getProcessUserParamSpec())
        .thenReturn(CommonParamSpecs.processUserName("fooUser"));
    when(TEST_SH.getProcessGroupParamSpec())
        .thenReturn(CommonParamSpecs.processGroupName("fooGroup"));

    // Gives the mocked service handler a config spec that holds no params at all.
    ConfigSpec cs = new ConfigSpecImpl(
        ImmutableSet.<ParamSpec<?>>of(),
        ImmutableSet.of(),
        CdhReleases.of(4L));
    when(TEST_SH.getConfigSpec()).thenReturn(cs);

    when(TEST_SH.getDefaultAuthorityForParamSpecs()).thenReturn("authority");
  }

  @Before
  public void setupMocks() {
    this.scmParamTrackerStore = SDP.getScmParamTrackerStore();
    // Wrapped in a spy so tests can use doReturn(...).when(rh) to stub one method. doReturn is
    // used because when(rh.method()) would call the real method during stubbing. initialize must
    // run before the config spec is queried.
    this.rh = spy(new TestDaemonRoleHandler());
    this.rh.initialize();
    // Defaults auto-TLS to NONE, so no installed-file resources appear.
    // testMakeResourcesInstalledFileResource switches it to ALL before calling the shared helper.
    when(scmParamTrackerStore.get(ScmParams.AUTO_TLS_SERVICES)).thenReturn(ScmParams.AutoTLSServicesType.NONE);
  }

  /**
   * Minimal concrete handler whose getDaemonParamSpecs adds a path spec and a path-list spec for
   * every PathType, plus inbound, outbound, user and group specs. The resource and log tests
   * assert on the directories and ports these specs produce.
   */
  private static class TestDaemonRoleHandler extends AbstractDaemonRoleHandler {
    /**
     * Both fields are assigned only inside getDaemonParamSpecs. Until that method has run,
     * subclass getters that return them yield null.
     */
    protected PortNumberParamSpec httpPort;
    protected PortNumberParamSpec httpsPort;

    public TestDaemonRoleHandler() {
      super(TEST_SH, SDP);
    }

    @Override
    public DbProcess makeProcess(DbRole r, List<String> arguments)
        throws DaemonRoleHandler.ProcessSupplierException  {
      return null;
    }

    @Override
    public String getRoleName() {
      return "fooRoleType";
    }

    @Override
    public Enum<?> getRoleTypeEnum() {
      return HdfsServiceHandler.RoleNames.NAMENODE;
    }

    public HostResources computeHostResources(DbRole role) {
      return null;
    }

    /**
     * HEAP_DUMP_DIR specs get mode 01777, which is world-writable with the sticky bit. Every other
     * type gets 0755. checkHeapDumpDirResources and the other checks assert exactly these modes.
     */
    private PathParamSpec makePathParamSpec(PathParamSpec.PathType pathType,
        String defaultValue, String templateName) {
      int mode;
      if (pathType == PathParamSpec.PathType.HEAP_DUMP_DIR) {
        mode = 01777;
      } else {
        mode = 0755;
      }
      return PathParamSpec.builder().descriptionKey("foo").displayNameKey("foo")
            .templateName(templateName)
            .defaultValue(defaultValue)
            .pathType(pathType)
            .mode(mode)
            .build();
    }

    /**
     * Same mode rule as makePathParamSpec, for specs whose default is a list of paths capped at
     * 100 entries.
     */
    private PathListParamSpec makePathListParamSpec(PathParamSpec.PathType pathType,
        List<String> defaultValue, String templateName) {
      int mode;
      if (pathType == PathParamSpec.PathType.HEAP_DUMP_DIR) {
        mode = 01777;
      } else {
        mode = 0755;
      }
      return PathListParamSpec.builder().descriptionKey("foo").displayNameKey("foo")
            .templateName(templateName)
            .defaultValue(defaultValue)
            .pathType(pathType)
            .maxLen(100)
            .mode(mode)
            .build();
    }

    private PortNumberParamSpec makeInboundPortNumberParamSpec(Long defaultValue,
        String templateName) {
      return PortNumberParamSpec.builderForInboundPort().descriptionKey("foo").displayNameKey("foo")
          .templateName(templateName)
          .defaultValue(defaultValue)
          .build();
    }

    private PortNumberParamSpec makeOutboundPortNumberParamSpec(Long defaultValue,
        String templateName) {
      return PortNumberParamSpec.builderForOutboundPort().descriptionKey("foo").displayNameKey("foo")
          .templateName(templateName)
          .defaultValue(defaultValue)
          .build();
    }


    /**
     * For each PathType, for example LOG_DIR, this adds a single path "/var/LOG_DIR" under
     * template "LOG_DIR_dir" and a list of "/var/list1/LOG_DIR" and "/var/list2/LOG_DIR" under
     * "LOG_DIR_dir_list". That yields the three paths per type that the check methods expect. The
     * proposed specs are unioned in rather than replaced.
     */
    @Override
    protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
      Set<ParamSpec<?>> testParams = Sets.newHashSet();
      for (PathParamSpec.PathType pType : PathParamSpec.PathType.values()) {
        testParams.add(makePathParamSpec(pType, "/var/" + pType, pType + "_dir"));
        testParams.add(makePathListParamSpec(pType,
            ImmutableList.of("/var/list1/" + pType, "/var/list2/" + pType),
            pType + "_dir_list"));
      }
      // The HTTP port defaults to 1024 and the HTTPS port to 1025. checkPortResources tells which
      // one was chosen from these two values.
      httpPort = makeInboundPortNumberParamSpec(1024L, "http_port_num");
      httpsPort = makeInboundPortNumberParamSpec(1025L, "https_port_num");
      testParams.add(httpPort);
      testParams.add(httpsPort);
      // Outbound port; checkPortResources expects it to produce no TCP listen resource.
      testParams.add(makeOutboundPortNumberParamSpec(2048L, "out_port_num"));
      testParams.add(CommonParamSpecs.processUserName("fooUser"));
      testParams.add(CommonParamSpecs.processGroupName("fooGroup"));
      return Sets.union(testParams, proposed);
    }

    @Override
    protected Set<ConfigFileGenerator> getConfigFileGenerators(ImmutableSet<ConfigFileGenerator> proposed) {
      return proposed;
    }

    @Override
    public List<String> getRefreshableConfigFiles() {
      return ImmutableList.of("refreshable.xml");
    }

    /**
     * Ignores its inputs and always returns a zip in which both refreshable.xml and
     * non-refreshable.xml contain "new". testUpdateRefreshableConfigFiles compares that against an
     * older zip in which both contain "old".
     */
    @Override
    public byte[] generateConfiguration(DbRole role, Map<String, Object> configs,
        List<ConfigFilesTransform> addlTransforms) {
      return ZipUtil.toZip(ImmutableMap.<String, String>of("refreshable.xml", "new",
          "non-refreshable.xml", "new"));
    }
  }

  @Test
  public void testLog4jParams() {
    assertEquals(LogFileType.LOG4J, rh.getLogFileType());
    assertNotNull(rh.getConfigSpec().getParam("log_threshold"));
    assertNotNull(rh.getConfigSpec().getParam("max_log_size"));
    assertNotNull(rh.getConfigSpec().getParam("max_log_backup_index"));
    assertNotNull(rh.getConfigSpec().getParam("log4j_safety_valve"));
  }

  @Test
  public void testLogbackParams() {
    // Plain anonymous subclass, not a spy. It must be initialized itself, since the handler built
    // in setupMocks was initialized with the LOG4J type.
    rh = new TestDaemonRoleHandler() {
      @Override public LogFileType getLogFileType() {
        return LogFileType.LOGBACK;
      }
    };
    rh.initialize();
    assertNotNull(rh.getConfigSpec().getParam("log_threshold"));
    assertNotNull(rh.getConfigSpec().getParam("max_log_size"));
    assertNotNull(rh.getConfigSpec().getParam("max_log_backup_index"));
    assertNotNull(rh.getConfigSpec().getParam("logback_safety_valve"));
  }

  @Test
  public void testMakeResources() {
    testMakeResources(false, false, false);
  }

  @Test
  public void testMakeResourcesRMEnabled() {
    testMakeResources(true, false, false);
  }

  @Test
  public void testMakeResourcesSSLEnabled() {
    testMakeResources(false, true, false);
  }

  @Test
  public void testMakeResourcesInstalledFileResource() {
    when(scmParamTrackerStore.get(ScmParams.AUTO_TLS_SERVICES)).thenReturn(ScmParams.AutoTLSServicesType.ALL);
    testMakeResources(false, false, true);
  }

  /**
   * Shared body of the makeResources tests. It builds mocked service, role, host and cluster
   * objects, prepares the configuration and adds a heap-dump dir and fd limit, then counts and
   * inspects the returned resources. The host's config map turns resource management on or off
   * through ResourceManagementParams.ENABLED.
   */
  private void testMakeResources(boolean enableRM, boolean enableSSL, boolean installFileResources) {
    // Overrides the web UI SSL flag and both port params. makeResources can then be checked for
    // emitting only the HTTP or only the HTTPS port as a TCP listen resource.
    class DualPortRoleHandler extends TestDaemonRoleHandler {
      private final boolean sslEnabled;

      DualPortRoleHandler(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
      }

      @Override public boolean isWebUISSLEnabled(DbRole role) {
        return sslEnabled;
      }

      @Nullable @Override public PortNumberParamSpec getWebUIHttpPortParam() {
        return httpPort;
      }

      @Nullable @Override public PortNumberParamSpec getWebUIHttpsPortParam() {
        return httpsPort;
      }
    }
    DualPortRoleHandler dpRh = new DualPortRoleHandler(enableSSL);
    dpRh.initialize();
    DbService s = mock(DbService.class);
    when(s.getServiceVersion()).thenReturn(SERVICE_CDH_LATEST_VERSION);
    DbRole r = mock(DbRole.class);
    when(r.getService()).thenReturn(s);
    DbHost h = mock(DbHost.class);
    when(h.getIpAddress()).thenReturn("1.1.1.1");
    when(h.getConfigsMap()).thenReturn(ImmutableMap.of(
        ResourceManagementParams.ENABLED.getTemplateName(), Boolean.toString(enableRM)));
    DbCluster cluster = mock(DbCluster.class);
    when(cluster.getCdhVersion()).thenReturn(SERVICE_CDH_LATEST_VERSION);
    when(h.getCluster()).thenReturn(cluster);
    when(r.getHost()).thenReturn(h);
    when(s.getCluster()).thenReturn(cluster);

    // prepareConfiguration returns a mutable map here, because two more entries are put into it
    // before makeResources reads it.
    Map<String, Object> confData = dpRh.prepareConfiguration(r);
    // Supplies the "/some/dir" entry that checkHeapDumpDirResources expects alongside the three
    // HEAP_DUMP_DIR path-spec defaults.
    confData.put(CommonParamSpecs.OOM_HEAP_DUMP_DIR.getTemplateName(), "/some/dir");
    confData.put(CommonParamSpecs.RLIMIT_FDS.getTemplateName(), EXPECTED_RLIMIT_FDS);
    List<ResourceUnion> actual = dpRh.makeResources(r, confData);
    // Baseline count with resource management and auto-TLS off. Enabling resource management adds
    // 3, one each of CPU, I/O and memory as checkDynamicResources asserts. Auto-TLS ALL adds 8
    // installed-file resources. The RM-plus-TLS case is therefore 19 + 3 + 8 = 30.
    int numResourcesExpected = 19;
    if (enableRM) {
      numResourcesExpected += 3;
    }
    if (installFileResources) {
      numResourcesExpected += 8;
    }
    assertEquals(numResourcesExpected, actual.size());
    if (enableRM) {
      checkDynamicResources(actual);
    }
    checkPortResources(actual, enableSSL);
    checkLogResources(actual);
    checkDataDirResources(actual);
    checkHeapDumpDirResources(actual);
    checkStacksDirResources(actual);
    checkRLimitResources(actual);
    // Runs in every variant, but its assertions only fire when installed-file resources are
    // present.
    checkInstalledFileResource(actual);
  }

  @Test
  public void testProcessUserAndGroup() {
    // This handler returns only the proposed specs. The test then expects the user and group
    // defaults of the mocked service handler, "fooUser" and "fooGroup".
    class ServiceProcessRoleHandler extends TestDaemonRoleHandler {
      @Override
      protected Set<ParamSpec<?>> getDaemonParamSpecs(
          ImmutableSet<ParamSpec<?>> proposed) {
        return proposed;
      }
    };
    ServiceProcessRoleHandler noRH = new ServiceProcessRoleHandler();
    noRH.initialize();
    assertEquals("fooUser", noRH.getProcessUserParamSpec().getDefaultValue(CdhReleases.CDH4_0_0));
    assertEquals("fooGroup", noRH.getProcessGroupParamSpec().getDefaultValue(CdhReleases.CDH4_0_0));

    // Adds role-specific user and group specs. The test expects their defaults to take precedence
    // over the service handler's.
    class RoleSpecificRoleHandler extends TestDaemonRoleHandler {
      @Override
      protected Set<ParamSpec<?>> getDaemonParamSpecs(
          ImmutableSet<ParamSpec<?>> proposed) {
        return Sets.union(
            proposed,
            ImmutableSet.<ParamSpec<?>>of(
                CommonParamSpecs.roleSpecificProcessUserName(
                    "fooRoleSpecificUser", "AUTH_SERVICE_CONFIG"),
                CommonParamSpecs.roleSpecificProcessGroupName(
                    "fooRoleSpecificGroup", "AUTH_SERVICE_CONFIG")));
      }
    };
    RoleSpecificRoleHandler oRH = new RoleSpecificRoleHandler();
    oRH.initialize();
    assertEquals("fooRoleSpecificUser", oRH.getProcessUserParamSpec().getDefaultValue(CdhReleases.CDH4_0_0));
    assertEquals("fooRoleSpecificGroup", oRH.getProcessGroupParamSpec().getDefaultValue(CdhReleases.CDH4_0_0));
  }

  @Test
  public void testNoHeapDumpDirConfig() {
    // A non-JVM handler that contributes no daemon path specs. No heap-dump dir is put into its
    // configuration, so the test requires that no directory resources are produced at all.
    class NoHeapDumpRoleHandler extends TestDaemonRoleHandler {
      @Override public boolean isJVMBased() {
        return false;
      }

      @Override protected Set<ParamSpec<?>> getDaemonParamSpecs(
          ImmutableSet<ParamSpec<?>> proposed) {
        return proposed;
      }
    }
    NoHeapDumpRoleHandler rh = new NoHeapDumpRoleHandler();
    rh.initialize();
    DbRole r = mock(DbRole.class);
    DbHost h = mock(DbHost.class);
    when(h.getIpAddress()).thenReturn("1.1.1.1");
    when(r.getHost()).thenReturn(h);
    Map<String, Object> confData = rh.prepareConfiguration(r);
    List<ResourceUnion> actual = rh.makeResources(r, confData);

    Set<String> dirs = Sets.newHashSet();
    for (ResourceUnion ru : actual) {
      if (ru.getDirectory() != null
          && ru.getDirectory() instanceof DirectoryResource) {
        DirectoryResource res = ru.getDirectory();
        dirs.add(res.getPath());
      }
    }
    assertEquals(0, dirs.size());
  }

  /**
   * The if/else chain counts each resource under at most one of CPU, I/O or memory. Exactly one of
   * each is required.
   */
  private void checkDynamicResources(List<ResourceUnion> ruList) {
    int cpuCount = 0;
    int ioCount = 0;
    int memCount = 0;
    for (ResourceUnion ru : ruList) {
      if (ru.getCpu() != null) {
        cpuCount++;
      } else if (ru.getIo() != null) {
        ioCount++;
      } else if (ru.getMemory() != null) {
        memCount++;
      }
    }
    assertEquals(1, cpuCount);
    assertEquals(1, ioCount);
    assertEquals(1, memCount);
  }

  /**
   * Exactly one TCP listen resource must exist, on 1025 when SSL is on and 1024 otherwise, bound
   * to the wildcard address 0.0.0.0. The HTTPS-or-HTTP choice and the outbound port 2048 therefore
   * never add a second listen resource.
   */
  private void checkPortResources(List<ResourceUnion> ruList, boolean sslEnabled) {
    int portCount = 0;
    for (ResourceUnion ru : ruList) {
      if (ru.getTcpListen() != null) {
        portCount++;
        TcpListenResource res = ru.getTcpListen();
        assertEquals(sslEnabled? 1025 : 1024, res.getPort().intValue());
        assertEquals("0.0.0.0", res.getBindAddress());
      }
    }
    assertEquals(1, portCount);
  }

  /**
   * Log directories come from the LOG_DIR single and list specs, three paths in all. Each must
   * carry the process user, group and mode 0755.
   */
  private void checkLogResources(List<ResourceUnion> ruList) {
    Set<String> actualLogDirs = Sets.newHashSet();
    for (ResourceUnion ru : ruList) {
      if (ru.getDirectory() instanceof LogDirectoryResource) {
        LogDirectoryResource res = (LogDirectoryResource)ru.getDirectory();
        actualLogDirs.add(res.getPath());
        assertEquals("fooUser", res.getUser());
        assertEquals("fooGroup", res.getGroup());
        assertEquals(0755, res.getMode().intValue());
      }
    }
    assertEquals(ImmutableSet.of("/var/list1/LOG_DIR", "/var/list2/LOG_DIR", "/var/LOG_DIR"),
                 actualLogDirs);
  }

  /**
   * Treats any directory resource that is not a log, stacks or heap-dump subtype as a data
   * directory. The exact-set assertion means only the LOCAL_DATA_DIR and LOCAL_MANAGED_DIR specs
   * may yield such directories; a plain directory from any other path type fails the test.
   */
  private void checkDataDirResources(List<ResourceUnion> ruList) {
    Set<String> actualDataDirs = Sets.newHashSet();
    for (ResourceUnion ru : ruList) {
      if (ru.getDirectory() != null
          && !(ru.getDirectory() instanceof LogDirectoryResource)
          && !(ru.getDirectory() instanceof StacksDirectoryResource)
          && !(ru.getDirectory() instanceof HeapDumpDirectoryResource)) {
        DirectoryResource res = ru.getDirectory();
        actualDataDirs.add(res.getPath());
        assertEquals("fooUser", res.getUser());
        assertEquals("fooGroup", res.getGroup());
        assertEquals(0755, res.getMode().intValue());
      }
    }
    assertEquals(ImmutableSet.of(
        "/var/list1/LOCAL_DATA_DIR",
        "/var/list2/LOCAL_DATA_DIR",
        "/var/LOCAL_DATA_DIR",
        "/var/list1/LOCAL_MANAGED_DIR",
        "/var/list2/LOCAL_MANAGED_DIR",
        "/var/LOCAL_MANAGED_DIR"),
        actualDataDirs);
  }

  /**
   * Besides the three HEAP_DUMP_DIR path-spec paths, the "/some/dir" value put under
   * OOM_HEAP_DUMP_DIR must appear. All four must have mode 01777.
   */
  private void checkHeapDumpDirResources(List<ResourceUnion> ruList) {
    Set<String> actualHeapDump = Sets.newHashSet();
    for (ResourceUnion ru : ruList) {
      if (ru.getDirectory() != null
          && ru.getDirectory() instanceof HeapDumpDirectoryResource) {
        DirectoryResource res = ru.getDirectory();
        actualHeapDump.add(res.getPath());
        assertEquals("fooUser", res.getUser());
        assertEquals("fooGroup", res.getGroup());
        assertEquals(01777, res.getMode().intValue());
      }
    }
    assertEquals(ImmutableSet.of("/some/dir",
        "/var/HEAP_DUMP_DIR", "/var/list1/HEAP_DUMP_DIR", "/var/list2/HEAP_DUMP_DIR"),
        actualHeapDump);
  }

  /**
   * Besides the three STACKS_DIR path-spec paths, a "jstacks" directory under the "/var/LOG_DIR"
   * default is expected. Modes are not checked here, only user and group.
   */
  private void checkStacksDirResources(List<ResourceUnion> ruList) {
    Set<String> actualStacksDir = Sets.newHashSet();
    for (ResourceUnion ru : ruList) {
      if (ru.getDirectory() != null
          && (ru.getDirectory() instanceof StacksDirectoryResource)) {
        DirectoryResource res = ru.getDirectory();
        actualStacksDir.add(res.getPath());
        assertEquals("fooUser", res.getUser());
        assertEquals("fooGroup", res.getGroup());
      }
    }
    assertEquals(ImmutableSet.of("/var/LOG_DIR/jstacks",
        "/var/STACKS_DIR", "/var/list1/STACKS_DIR", "/var/list2/STACKS_DIR"),
        actualStacksDir);
  }

  /**
   * At most one rlimit resource may appear; the flag fails the test on a second one. Its fd limit
   * must equal EXPECTED_RLIMIT_FDS, and memlock stays null because no memlock value was
   * configured.
   */
  private void checkRLimitResources(List<ResourceUnion> ruList) {
    boolean foundRLimits = false;
    for (ResourceUnion ru : ruList) {
      if (ru.getRlimits() != null) {
        assertFalse("Found multiple RLimit resources", foundRLimits);
        foundRLimits = true;

        assertEquals(EXPECTED_RLIMIT_FDS, ru.getRlimits().getLimitFds());
        assertEquals(null, ru.getRlimits().getLimitMemlock());
      }
    }
  }

  /**
   * Each installed-file resource must be owned by the process user and group. Its path must be a
   * key and its mode a value of the auto-TLS certificate permission map.
   */
  private void checkInstalledFileResource(List<ResourceUnion> resourceUnionList) {
    for (ResourceUnion ru: resourceUnionList) {
      if (ru.getInstall() != null) {
        InstalledFileResource ifr = ru.getInstall();
        assertEquals("fooUser", ifr.getUser());
        assertEquals("fooGroup", ifr.getGroup());

        assertTrue(AutoTLSPathParamSpecEvaluator.TLS_CERT_PERMISSION_MAP.containsValue(ifr.getMode()));
        assertTrue(AutoTLSPathParamSpecEvaluator.TLS_CERT_PERMISSION_MAP.containsKey(ifr.getPath()));
      }
    }
  }

  @Test
  public void testUpdateRefreshableConfigFiles() throws IOException {
    DbRole r = mock(DbRole.class);
    DbProcess p = mock(DbProcess.class);
    DbService s = mock(DbService.class);
    DbCluster cluster = mock(DbCluster.class);

    String roleName = rh.getRoleName();
    when(r.getRoleType()).thenReturn(roleName);
    String processName = rh.makeProcessName(r);
    when(p.getName()).thenReturn(processName);
    when(r.getImmutableProcesses()).thenReturn(ImmutableSet.of(p));
    when(r.getService()).thenReturn(s);
    when(s.getCluster()).thenReturn(cluster);
    when(cluster.isCompute()).thenReturn(false);

    // Random bytes from the fixed seed 1337 make a reproducible binary entry. It shows that
    // non-text files in the old zip pass through the update byte-for-byte.
    byte[] randomBinaryFile = new byte[1024];
    new Random(1337).nextBytes(randomBinaryFile);
    when(p.getConfigurationDataCoercingNull()).thenReturn(ZipUtil.toZipFromBytes(
        ImmutableMap.<String, byte[]>of("refreshable.xml", "old".getBytes(),
            "non-refreshable.xml", "old".getBytes(),
            "non-refreshable.bin", randomBinaryFile)));

    // Only refreshable.xml, the single name from getRefreshableConfigFiles, should be taken from
    // the newly generated zip. Everything else keeps the process's existing content. The captured
    // setConfigurationData argument is checked below.
    rh.updateRefreshableConfigFiles(r, rh.generateConfiguration(r, rh.prepareConfiguration(r)));

    ArgumentCaptor<byte[]> captor = ArgumentCaptor.forClass(byte[].class);
    verify(p).setConfigurationData(captor.capture());

    Map<String, byte[]> expectedFiles = ImmutableMap.<String, byte[]>of(
        "refreshable.xml", "new".getBytes(),
        "non-refreshable.xml", "old".getBytes(),
        "non-refreshable.bin", randomBinaryFile);
    Map<String, byte[]> actualFiles = ZipUtil.unzipToBytes(captor.getValue());

    assertEquals(expectedFiles.keySet(), actualFiles.keySet());
    for (String file : expectedFiles.keySet()) {
      // byte[] has identity equality, so contents are compared with Arrays.equals instead of
      // comparing the maps directly.
      assertTrue(Arrays.equals(expectedFiles.get(file), actualFiles.get(file)));
    }
  }

  @Test
  public void testUpdateResources() {
    DbRole r = mock(DbRole.class);
    DbProcess p = mock(DbProcess.class);
    String roleName = rh.getRoleName();
    when(r.getRoleType()).thenReturn(roleName);
    String processName = rh.makeProcessName(r);
    when(p.getName()).thenReturn(processName);
    when(p.getResources()).thenReturn(
        ImmutableList.of(
            newDirectoryResource("/old", "foo", "bar", 777),
            newCPUResource(2048L)));
    when(r.getImmutableProcesses()).thenReturn(ImmutableSet.of(p));
    // makeResources is stubbed on the spy, so updateDynamicResources sees a new directory "/new"
    // and a CPU resource of 1024. The expected result keeps the old "/old" directory but takes the
    // new CPU value. Only dynamic resources are replaced; the others keep what the process already
    // had.
    doReturn(ImmutableList.of(newDirectoryResource("/new", "foo", "bar", 777),
            newCPUResource(1024L))).when(rh).makeResources(Mockito.any(DbRole.class),
            Mockito.anyMap());

    rh.updateDynamicResources(r, rh.prepareConfiguration(r));

    verify(p).setResources(ImmutableList.of(
            newDirectoryResource("/old", "foo", "bar", 777),
            newCPUResource(1024L)));
  }

  @Test
  public void testSupportsLogSearchLog4j() {
    assertTrue(rh.supportsLogSearch());
  }

  @Test
  public void testSupportsLogSearchNone() {
    // LOG4J, the default, supports log search. The NONE and OTHER log file types must not.
    doReturn(LogFileType.NONE).when(rh).getLogFileType();
    assertFalse(rh.supportsLogSearch());
  }

  @Test
  public void testSupportsLogSearchOther() {
    doReturn(LogFileType.OTHER).when(rh).getLogFileType();
    assertFalse(rh.supportsLogSearch());
  }

  @Test
  public void testGetHttpPortNullPort() {
    DbRole role = mock(DbRole.class);
    // With no HTTP port param, getWebUIPort must return null rather than fail.
    doReturn(null).when(rh).getWebUIHttpPortParam();
    assertNull(rh.getWebUIPort(role));
  }

  @Test
  public void testGetHttpPort() throws ParamParseException {
    PortNumberParamSpec port = HdfsParams.NAMENODE_WEB_UI_PORT;
    DbRole role = mock(DbRole.class);
    // The mocked rcs replaces the real spec, and the role returns the raw string "5" for the
    // NameNode web UI port template. getWebUIPort must parse it into Integer 5.
    doReturn(rcs).when(rh).getConfigSpec();
    doReturn(port).when(rh).getWebUIHttpPortParam();
    doReturn("5").when(role).getConfigValue(port.getTemplateName());
    assertEquals(Integer.valueOf(5), rh.getWebUIPort(role));
  }

  @Test
  public void testGetStatusLinks() {
    Integer port = 5;
    String hostname = "thehostname";
    DbRole role = mock(DbRole.class);
    DbHost host = mock(DbHost.class);
    when(role.getHost()).thenReturn(host);
    when(role.getRoleType()).thenReturn("fooRoleType");
    when(host.getPublicNameIfAvailable()).thenReturn(hostname);

    doReturn(port).when(rh).getWebUIPort(role);
    Map<String, String> links = rh.getStatusLinks(role);
    assertEquals("http://thehostname:5/", links.get("status"));
  }

  @Test
  public void testGetStatuSlinksNullPort() {
    DbRole role = mock(DbRole.class);
    // Both a null port and a negative port (-1 in the next test) must give an empty link map
    // instead of a broken URL.
    doReturn(null).when(rh).getWebUIPort(role);
    assertTrue(rh.getStatusLinks(role).isEmpty());
  }

  @Test
  public void testGetStatusLinksNegPort() {
    DbRole role = mock(DbRole.class);
    doReturn(-1).when(rh).getWebUIPort(role);
    assertTrue(rh.getStatusLinks(role).isEmpty());
  }

  @Test
  public void testGetHttpsPortOverrides() {
    // findMethod searches the class and its superclasses. getDeclaringClass then shows whether the
    // most-derived declaration is the base class, meaning the method is not overridden.
    Set<Class<?>> roleHandlersWithMissingOverride = Sets.newHashSet();
    for (ServiceHandler sh : shr.getAll()) {
      for (DaemonRoleHandler rh : sh.getDaemonRoleHandlers()) {
        if (rh instanceof AbstractDaemonRoleHandler) {
          AbstractDaemonRoleHandler adrh = (AbstractDaemonRoleHandler)rh;
          Method isSslEnabledMethod = ReflectionUtils.findMethod(adrh.getClass(), "isWebUISSLEnabled",
              new Class<?>[]{DbRole.class});
          Class<?> isSslEnabledClass = isSslEnabledMethod.getDeclaringClass();
          if (isSslEnabledClass == AbstractDaemonRoleHandler.class) {
            continue; // not overridden; no corresponding port param expected.
          }

          // If the role handler overrides isWebUISSLEnabled(), it should also override
          // getWebUIHttpsPortParam().
          Method getHttpsPortParamMethod = ReflectionUtils.findMethod(adrh.getClass(),
              "getWebUIHttpsPortParam");
          Class<?> getHttpsPortParamClass = getHttpsPortParamMethod.getDeclaringClass();
          if (getHttpsPortParamClass == AbstractDaemonRoleHandler.class) {
            roleHandlersWithMissingOverride.add(adrh.getClass());
          }
        }
      }
    }

    // Every offending handler class is gathered first and reported in one failure message, rather
    // than failing on the first.
    if (!roleHandlersWithMissingOverride.isEmpty()) {
      StringBuilder message = new StringBuilder(
          "The following role handlers override isWebUISSLEnabled() but do not override getWebUIHttpsPortParam():");
      for (Class<?> rh : roleHandlersWithMissingOverride) {
        message.append(rh.getSimpleName()).append(" ");
      }
      fail(message.toString());
    }
  }

  @Test
  public void testEnvSafetyValves() {
    for (ServiceHandler sh : shr.getAll()) {
      for (DaemonRoleHandler rh : sh.getDaemonRoleHandlers()) {
        if (rh instanceof AbstractDaemonRoleHandler) {
          AbstractDaemonRoleHandler adrh = (AbstractDaemonRoleHandler)rh;
          // Each AbstractDaemonRoleHandler exposed by the registry must return an environment
          // safety valve; a null fails the test, naming the role and service.
          if (adrh.getEnvironmentSafetyValveForRole() == null) {
            fail("Environment safety valve is not present for role " + adrh + " of service " +
                sh);
          }
        }
      }
    }
  }

  @Test
  public void testSafetyValveValue() {
    DbCluster cluster = createCluster(1L, "cluster1", RELEASE);
    DbService service = createService(1L, "search1", "SOLR", cluster);
    DbHost h1 = createHost(1L, "h1", "h1", cluster);
    DbRole role = createRole(4L, SolrServiceHandler.RoleNames.SOLR_SERVER.name(), h1, service);
    // The safety valve key is the handler's role name plus a suffix, here
    // "fooRoleType_role_env_safety_valve". Its map value FOO=BAR must show up in the environment
    // that getEnvironment returns.
    String safetyValveName = rh.getRoleName() + "_role_env_safety_valve";
    Map<String, Object> configs1 = Maps.newHashMap();
    configs1.put(safetyValveName, ImmutableMap.<String, String> of("FOO", "BAR"));
    Map<String, String> env1 = rh.getEnvironment(role, configs1);
    assertEquals(env1.get("FOO"), "BAR");
  }

  @Test
  public void testGetUserGroup() {
    // The user and group are read from the "process_username" and "process_groupname" keys of the
    // supplied config map.
    Map<String, Object> configs =
        ImmutableMap.<String, Object>of("process_username", "foo_user", "process_groupname", "foo_group");
    assertEquals("foo_user", rh.getProcessUser(configs));
    assertEquals("foo_group", rh.getProcessGroup(configs));

    SDP.getScmParamTrackerStore();
  }
}
