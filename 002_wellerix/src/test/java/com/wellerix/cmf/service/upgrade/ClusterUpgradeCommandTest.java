/*
 * Checks how ClusterUpgradeCommand builds its upgrade work, validates a cluster and assembles the
 * upgrade info shown before an upgrade. The tests run against a two-host cluster that is created
 * once per class from CLI commands, and each test first gives both hosts a fresh heartbeat. Some
 * tests build the work through the constructWork helper and inspect the resulting list of CmdStep
 * with the assert helpers at the end. Others call getUpgradeInfo or execute on a command whose
 * ServiceDataProvider, UpgradeHandlerRegistry or handlers are spied or mocked, so the test decides
 * what each handler returns. Most bodies run inside runInRollbackTransaction, and the changes made
 * outside one (the extra "SOLR" service, the heartbeat of host "bar") are reverted in finally
 * blocks.
 */
package com.wellerix.cmf.service.upgrade;

import static com.wellerix.cmf.service.upgrade.ClusterUpgradeCommand.I18nKeys.CHECK_BDR_PEER_VERSION;
import static com.wellerix.cmf.service.upgrade.ClusterUpgradeCommand.I18nKeys.CHECK_BDR_PEER_VERSION_CONFIRMATION;
import static com.wellerix.cmf.service.upgrade.ClusterUpgradeCommand.I18nKeys.UPDATE_TLS_SETTINGS;
import static com.wellerix.cmf.service.upgrade.ClusterUpgradeCommand.I18nKeys.UPDATE_TLS_SETTINGS_CONFIRMATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiDataContextRef;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.cluster.RollingRestartClusterCommand;
import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleCommandServiceWrapper;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.impala.ImpalaVersionValidator;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry.UpgradeAvailability;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry.UpgradeType;
import com.wellerix.cmf.service.upgrade.UpgradeInfo.ServiceInstallInfo;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.cmf.AbstractBaseTest.RunnableWithCmfEM;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.config.CommonConfigOperation;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * The fields emf, sdp, shr, om, hostHandler and scmParamTrackerStore are not declared in this
 * class, so they come from BaseTest or its superclasses. Several tests shadow sdp with a local
 * mock so that the real provider is left untouched.
 */
public class ClusterUpgradeCommandTest extends BaseTest {

  /**
   * Step count that testAllSteps expects from a plain upgrade, with no parcel and no running
   * service. testActivateParcel and testStopCluster expect one step more, and they look in those
   * extra steps for the parcel activation command or the service "Stop" command.
   */
  private static final int NUM_EXPECTED_STATES = 6;
  /**
   * Passed to the command as the string "6", the form in which ClusterUpgradeCmdArgs.of reads a
   * target release from its string arguments.
   */
  private static final long TARGET_VERSION = 6;
  /**
   * testCommandDeduplication and testUpgradeInfo assert that the fixture cluster reports this
   * release before they change anything. The registry stub in testCommandDeduplication matches on
   * it exactly.
   */
  private static final Release OLD_RELEASE = CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE;
  /**
   * Target in testCommandDeduplication and testUpgradeInfo. Its version string is what
   * testCommandDeduplication passes as the command argument.
   */
  private static final Release TARGET_RELEASE = CdhReleases.LATEST_CDH6_RELEASE;
  /**
   * Version given to the ProductVersion in testActivateParcel, which makes the command take its
   * target from a parcel rather than from the string arguments.
   */
  private static final String TARGET_RELEASE_STRING = "6.0";

  /**
   * Upgrade handler that reports one error Validation per string given to its constructor.
   * testPreUpgradeValidation uses it so that pre-upgrade validation fails with text the test can
   * recognise. With no strings it returns an empty collection.
   */
  public static class WhinyUpgradeHandler extends AbstractUpgradeHandler {
    private final String[] errors;

    public WhinyUpgradeHandler(String... errors) {
      super("FOO");
      this.errors = errors;
    }

    @Override
    public Release getRegisteredVersion() {
      // The mocked registry in testPreUpgradeValidation returns this handler for every
      // UpgradeContext, so this registered version plays no part in choosing the handler there.
      return CdhReleases.CDH5_0_0;
    }

    @Override
    public ValidationCollection getPreUpgradeValidations(DbService svc, CmfEntityManager em) {
      // Every error is attached to the context of the service being validated, so each message is
      // reported against that service.
      ValidationContext ctx = ValidationContext.of(svc);
      List<Validation> res = Lists.newArrayList();
      // Errors keep the order of the constructor arguments. Duplicates are kept as separate
      // validations.
      for (String msg : errors) {
        res.add(Validation.error(ctx, MessageWithArgs.of(msg)));
      }
      return new ValidationCollection(res);
    }
  }

  /**
   * Runs once and outside any rollback transaction, so the hosts, services, roles and configs it
   * creates last for every test in the class. A test that adds something outside a rollback has to
   * delete it itself, as testUpgradeInfoRequiredServices does with "solr1". Host "foo" carries the
   * master-type roles and host "bar" most worker roles.
   */
  @BeforeClass
  public static void createOldCDHService() {
    TestUtils.createHost(emf, sdp, "foo", "foo", "1.1.1.1");
    TestUtils.createHost(emf, sdp, "bar", "bar", "2.2.2.2");

    // The commands are interpreted in list order, so each createrole and createconfig comes after
    // the createservice that it names. The set of services matters to later tests: the info tests
    // expect "HDFS", "ZOOKEEPER", "YARN" and "HBASE" to count as installed.
    // testComputeClusterUpgradeFails refers to the data context "dc" created by the last command.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createcluster cluster1 5.7.0",

            // Management services.
            "createservice mgmt MGMT",
            "createrole nms1 mgmt foo NAVIGATORMETASERVER",

            // HDFS.
            "createservice hdfs1 HDFS cluster1",
            "createrole nn1 hdfs1 foo NAMENODE",
            "createconfig dfs_name_dir_list /foo hdfs1 nn1",
            "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
            "createconfig fs_checkpoint_dir_list /foobar hdfs1 snn1",
            "createrole dn1 hdfs1 bar DATANODE",
            "createconfig dfs_data_dir_list /bar hdfs1 dn1",
            "createconfig dfs_block_local_path_access_user impala hdfs1",

            // YARN.
            "createservice yarn1 YARN cluster1",
            "createrole rm1 yarn1 foo RESOURCEMANAGER",
            "createrole nm1 yarn1 bar NODEMANAGER",
            "createconfig yarn_nodemanager_local_dirs /foo yarn1 nm1",
            "createrole jhs1 yarn1 foo JOBHISTORY",

            // ZK.
            "createservice zk1 ZOOKEEPER cluster1",
            "createrole zks1 zk1 foo SERVER",

            // HBase.
            "createservice hbase1 HBASE cluster1",
            "createrole m1 hbase1 foo MASTER",
            "createrole rs1 hbase1 bar REGIONSERVER",
            "createconfig hdfs_service hdfs1 hbase1",
            "createconfig zookeeper_service zk1 hbase1",

            // Oozie.
            "createservice oozie1 OOZIE cluster1",
            "createrole os1 oozie1 foo OOZIE_SERVER",
            "createconfig mapreduce_yarn_service yarn1 oozie1",

            // Hive.
            "createservice hive1 HIVE cluster1",
            "createconfig mapreduce_yarn_service yarn1 hive1",
            "createrole hms1 hive1 bar HIVEMETASTORE",
            "createrole hs2 hive1 bar HIVESERVER2",

            // Impala.
            "createservice impala1 IMPALA cluster1",
            "createrole ss1 impala1 foo STATESTORE",
            "createrole cd1 impala1 foo CATALOGSERVER",
            "createrole impalad1 impala1 bar IMPALAD",
            "createconfig hdfs_service hdfs1 impala1",
            "createconfig hive_service hive1 impala1",

            // YARN again.
            "createconfig hdfs_service hdfs1 yarn1",

            // Sentry.
            "createservice sentry1 SENTRY cluster1",
            "createrole sentryserver1 sentry1 foo SENTRY_SERVER",
            "createconfig hdfs_service hdfs1 sentry1",

            // Data context for services.
            "createdatacontext dc dc cluster1 hdfs1 hive1"
        ));
  }

  /**
   * Runs before every test. It registers the bundle-based service handlers against the latest
   * release, then gives both fixture hosts a heartbeat seen one second ago. testUnreachableHosts
   * relies on that heartbeat being recent and replaces it with an old one to make a host look
   * unreachable.
   */
  @Before
  public void before() {
    // The five bundles registered here supply service types such as "RANGER", "QUEUEMANAGER",
    // "ATLAS", "KAFKA" and "TEZ", which the required-services and missing-services tests expect in
    // their results.
    CsdTestUtils.createServiceHandlerFromBundle(CsdTestUtils.getRangerBundle(), sdp, CdhReleases.LATEST_CDH_RELEASE);
    CsdTestUtils.createServiceHandlerFromBundle(CsdTestUtils.getQueueManagerBundle(), sdp, CdhReleases.LATEST_CDH_RELEASE);
    CsdTestUtils.createServiceHandlerFromBundle(CsdTestUtils.getAtlasBundle(), sdp, CdhReleases.LATEST_CDH_RELEASE);
    CsdTestUtils.createServiceHandlerFromBundle(CsdTestUtils.getKafkaBundle(), sdp, CdhReleases.LATEST_CDH_RELEASE);
    CsdTestUtils.createServiceHandlerFromBundle(CsdTestUtils.getTezBundle(), sdp, CdhReleases.LATEST_CDH_RELEASE);
    // Finds the host by name and sets a new heartbeat on it. The name must be one of the hosts
    // created in createOldCDHService, because a missing host would make setHeartbeat fail on null.
    BiConsumer<CmfEntityManager, String> setHb = (em, h) -> {
      DbHost host = em.findHostByHostName(h);
      DbHostHeartbeat hb = new DbHostHeartbeat();
      // One second in the past rather than now, so lastSeen is strictly earlier than any time the
      // health check later compares it with.
      hb.setLastSeen(Instant.now().minus(Duration.millis(1000)));
      host.setHeartbeat(hb);
    };
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        setHb.accept(em, "foo");
        setHb.accept(em, "bar");
      }
    });
  }

  /**
   * Every constant of the I18nKeys enum is passed through I18nKeyTestHelper.t, so an added key
   * that the helper rejects makes this test fail.
   */
  @Test
  public void testI18nKeys() {
    for (ClusterUpgradeCommand.I18nKeys k : ClusterUpgradeCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

  /**
   * Covers both ways of building the arguments. A plain string array gives the version directly,
   * and a ProductVersion supplies the version even when the string array is empty. In both cases
   * the text after the dash is dropped, so "4.2.1-suffixToRemove" gives CDH4_2_1.
   */
  @Test
  public void testArgsGetTargetRelease() {
    assertEquals("package version failed", CdhReleases.CDH4_2_1,
        ClusterUpgradeCmdArgs.of(new String[] { "4.2.1-suffixToRemove"}).getTargetRelease());
    assertEquals("parcel version failed", CdhReleases.CDH5_0_1,
        ClusterUpgradeCmdArgs.of(
            new ProductVersion("CDH", "5.0.1-suffixToRemove"),
            new String[] { }).getTargetRelease());
  }

  /**
   * Passing a ProductVersion makes the work one step longer than the plain case (6 + 1 = 7). That
   * work must contain an "ActivateParcel" cluster command and an UpgradedHeartbeatWaitCmdWork step
   * besides the steps runAndValidate already checks.
   */
  @Test
  public void testActivateParcel() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findClusterByName("cluster1");
        ProductVersion pv = new ProductVersion("CDH", TARGET_RELEASE_STRING);
        List<CmdStep> state = runAndValidate(cluster, ImmutableList.of(Long.valueOf(TARGET_VERSION).toString()), NUM_EXPECTED_STATES + 1, pv);
        assertClusterCommandByName(state, "ActivateParcel");
        assertClusterStepByWorkClass(state, UpgradedHeartbeatWaitCmdWork.class);
      }
    });
  }

  /**
   * Marks all hosts as running CDH6 and starts "hdfs1", so the upgrade work gets a "Stop" service
   * command and seven steps instead of six.
   */
  @Test
  public void testStopCluster() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        TestUtils.startAllHosts(em, Enums.HostCDHVersion.CDH6);
        final DbCluster cluster = em.findClusterByName("cluster1");
        TestUtils.startService(em, "hdfs1", shr);
        List<CmdStep> state = runAndValidate(cluster, ImmutableList.of(Long.valueOf(TARGET_VERSION).toString()), NUM_EXPECTED_STATES + 1);
        assertServiceCommandByName(state, "Stop");
      }
    });
  }

  /**
   * Baseline case: the fixture cluster with no parcel and no started service gives exactly
   * NUM_EXPECTED_STATES steps, including the cluster and service commands that runAndValidate
   * checks.
   */
  @Test
  public void testAllSteps() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findClusterByName("cluster1");
        runAndValidate(cluster, ImmutableList.of(Long.valueOf(TARGET_VERSION).toString()), NUM_EXPECTED_STATES);
      }
    });
  }

  /**
   * Adds a third host "baz" with an "hbase1" MASTER role and a heartbeat from DbTestUtils. The
   * test passes when constructWork neither throws nor returns anything other than a SeqCmdWork, so
   * this extra host must not block building the work.
   */
  @Test
  public void testAllowInvalidHost() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        final DbCluster cluster = em.findClusterByName("cluster1");
        // create a new host carrying an HBase master role
        DbHost host = new DbHost("baz", "baz", "127.0.0.1", "/default");
        // The id is set by hand before persisting. The rollback at the end of the transaction
        // removes the host again.
        host.setId(1L);
        em.persistHost(host);
        host.setHeartbeat(DbTestUtils.makeHostHeartbeat());
        DbService service = em.findServiceByName("hbase1");
        DbTestUtils.createRole("baz", host, "MASTER", service);
        constructWork(cluster, null, ImmutableList.of("6"));
      }
    });
  }

  /**
   * Only the upgrade handler registry is replaced. The spy keeps every other part of the real
   * provider, so the rest of the validation runs against the real fixture. The registry reports an
   * UPGRADE and hands out WhinyUpgradeHandler("error foo") for every context, so execute must
   * return a command whose result message holds the handler's error.
   */
  @Test
  public void testPreUpgradeValidation() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // A spy rather than a mock, so unstubbed calls such as getServiceHandlerRegistry still
        // reach the real provider.
        ServiceDataProvider mockSdp = Mockito.spy(sdp);
        UpgradeHandlerRegistry mockReg = Mockito
            .mock(UpgradeHandlerRegistry.class);
        UpgradeAvailability avail = Mockito
            .mock(UpgradeHandlerRegistry.UpgradeAvailability.class);
        Mockito.when(avail.getType())
            .thenReturn(UpgradeType.UPGRADE);
        // anyRelease wraps the matcher so that the generic any(Release.class) reads cleanly here.
        Mockito.when(mockReg.checkAvailability(anyRelease(), anyRelease()))
            .thenReturn(avail);
        Mockito
            .when(mockReg.getUpgradeHandlers(Mockito.any(UpgradeContext.class)))
            .thenReturn(ImmutableList.of(new WhinyUpgradeHandler("error foo")));
        // Calling when on a spy runs the real getUpgradeHandlerRegistry once while stubbing. After
        // that the stub answers.
        Mockito.when(mockSdp.getUpgradeHandlerRegistry()).thenReturn(mockReg);
        ClusterUpgradeCommand upgrade = new ClusterUpgradeCommand(mockSdp);
        // The third argument is null, so execute runs with no value for it. The returned DbCommand
        // carries the outcome in its result message rather than throwing.
        DbCommand cmd = upgrade.execute(
            em.findClusterByName("cluster1"),
            ClusterUpgradeCmdArgs.of(new String[] { String.valueOf(TARGET_VERSION) }),
            null);
        String result = cmd.getResultMessage();
        String[] lines = result.split("\n");
        // Passing the full result as the assertion message shows every line if the count is wrong.
        // Exactly one line is expected, even though the handler is returned for every
        // UpgradeContext.
        assertEquals(result, 1, lines.length);
        for (String err : lines) {
          assertTrue(err, err.endsWith("error foo"));
        }
      }
    });
  }

  /**
   * Upgrade handlers report nothing here, so every error has to come from the model validation of
   * the service and role handlers. The service handler returns three errors: a plain one, one with
   * the message id "message.securityValidationFailure" and the version failure message from
   * ImpalaVersionValidator. The role handler returns one plain error. The command must end
   * inactive, with a result of several lines that all come from the plain errors.
   */
  @Test
  public void testWithValidationErrors() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        ServiceDataProvider mockSdp = Mockito.spy(sdp);

        UpgradeHandlerRegistry mockReg = Mockito
            .mock(UpgradeHandlerRegistry.class);
        UpgradeAvailability avail = Mockito
            .mock(UpgradeHandlerRegistry.UpgradeAvailability.class);
        Mockito.when(avail.getType())
            .thenReturn(UpgradeType.UPGRADE);
        Mockito.when(mockReg.checkAvailability(anyRelease(), anyRelease()))
            .thenReturn(avail);
        UpgradeHandler uh = Mockito.mock(UpgradeHandler.class);
        // An empty ValidationCollection means the upgrade handler's pre-upgrade validation passes,
        // so it adds no lines to the result.
        Mockito.when(uh.getPreUpgradeValidations(Mockito.any(DbService.class), Mockito.any(CmfEntityManager.class)))
            .thenReturn(new ValidationCollection());
        Mockito
            .when(mockReg.getUpgradeHandlers(Mockito.any(UpgradeContext.class)))
            .thenReturn(ImmutableList.of(uh));
        Mockito.when(mockSdp.getUpgradeHandlerRegistry()).thenReturn(mockReg);
        // Spying the real registry keeps the cluster handlers working while get(DbService) is
        // redirected to the mock service handler.
        ServiceHandlerRegistry mockShr = Mockito.spy(sdp.getServiceHandlerRegistry());

        // Mock AbstractServiceHandler to return 3 types of errors.
        AbstractServiceHandler sh = Mockito.mock(AbstractServiceHandler.class);
        // doReturn is used because when(mockShr.get(...)) on a spy would call the real get during
        // stubbing. The stub sends every service, whatever its type, to the same mock handler.
        Mockito.doReturn(sh).when(mockShr).get(Mockito.any(DbService.class));
        // The context wraps a mock service and is shared by the service and role errors, so the
        // lines in the result cannot be told apart by context.
        ValidationContext svcCtx = ValidationContext.of(Mockito.mock(DbService.class));
        Mockito.when(sh.validateModel(Mockito.any(ServiceHandlerRegistry.class), Mockito.any(DbService.class)))
            .thenReturn(new ValidationCollection(ImmutableList.of(
                Validation.error(svcCtx, MessageWithArgs.of("Service error")),
                Validation.error(svcCtx, MessageWithArgs.of("message.securityValidationFailure")),
                Validation.error(svcCtx, ImpalaVersionValidator.makeFailureMessage())
            )));

        // Mock AbstractRoleHandler to return 1 type of error.
        AbstractRoleHandler rh = Mockito.mock(AbstractRoleHandler.class);
        // Every role type name resolves to the same mock role handler, so every role in the
        // fixture reports "Role error".
        Mockito.when(sh.getRoleHandler(Mockito.anyString())).thenReturn(rh);
        Mockito.when(rh.validateModel(Mockito.any(ServiceHandlerRegistry.class), Mockito.any(DbRole.class)))
            .thenReturn(new ValidationCollection(ImmutableList.of(
                Validation.error(svcCtx, MessageWithArgs.of("Role error")))));

        // Installed last so that the stubs on mockShr are complete before the command asks the
        // provider for the registry.
        Mockito.when(mockSdp.getServiceHandlerRegistry()).thenReturn(mockShr);

        ClusterUpgradeCommand upgrade = new ClusterUpgradeCommand(mockSdp);
        DbCommand cmd = upgrade.execute(
            em.findClusterByName("cluster1"),
            ClusterUpgradeCmdArgs.of(new String[] { String.valueOf(TARGET_VERSION) }),
            null);
        // The command must already be finished after execute returns, because the validation
        // failures stop it before any work runs.
        Assert.assertFalse(cmd.isActive());
        String result = cmd.getResultMessage();
        String[] lines = result.split("\n");
        assertTrue(lines.length > 1);
        // Every line ends with one of the two plain messages, so the security and version errors
        // never appear as lines of the result, while the plain ones do.
        for (String err : lines) {
          assertTrue( err.endsWith("Service error") || err.endsWith("Role error"));
        }
      }
    });
  }

  /**
   * The "UpgradeCluster" command is taken from the handler registered for the fixture cluster. It
   * must report that it applies to major version 4.
   */
  @Test
  public void testIsApplicableForVersion() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        final DbCluster cluster = em.findClusterByName("cluster1");
        ClusterHandler clh = shr.get(cluster);
        ClusterCommandHandler<CmdArgs> cmd = clh.getClusterCommandUnsafe("UpgradeCluster");
        assertTrue(cmd.isApplicableForVersion(4L));
      }
    });
  }

  /**
   * Same command as above, checked against the major version of
   * Constants.SERVICE_CDH_LATEST_VERSION.
   */
  @Test
  public void testIsApplicableForCdh5() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        final DbCluster cluster = em.findClusterByName("cluster1");
        ClusterHandler clh = shr.get(cluster);
        ClusterCommandHandler<CmdArgs> cmd = clh.getClusterCommandUnsafe("UpgradeCluster");
        assertTrue(cmd.isApplicableForVersion(Constants.SERVICE_CDH_LATEST_VERSION.major()));
      }
    });
  }

  /**
   * Three mocked "HDFS" handlers return overlapping pre- and post-upgrade command names, and the
   * registry hands them out only for an HDFS service going from OLD_RELEASE to TARGET_RELEASE.
   * Every other service gets no handlers. The work built from that must contain each service
   * command only once. If the pre-upgrade names are joined in handler order, [DUP, UNIQ, DUP,
   * DUP], dedup gives [DUPLICATE_CMD, UNIQUE_CMD], the order of the two service steps the test
   * expects.
   */
  @Test
  public void testCommandDeduplication() {
    final String uniqueCommandName = "UNIQUE_CMD";
    final String duplicateCommandName = "DUPLICATE_CMD";

    UpgradeHandler hdfsHandler1 = mockHandler(CdhReleases.CDH5_7_0, "HDFS");
    when(hdfsHandler1.getPreUpgradeCommandNames(any(DbService.class), anyBoolean()))
        .thenReturn(ImmutableList.of(duplicateCommandName));
    when(hdfsHandler1.getPostUpgradeCommandNames(any(CmfEntityManager.class), any(DbService.class), anyBoolean()))
        .thenReturn(ImmutableList.of(uniqueCommandName, duplicateCommandName));

    UpgradeHandler hdfsHandler2 = mockHandler(CdhReleases.CDH5_8_0, "HDFS");
    when(hdfsHandler2.getPreUpgradeCommandNames(any(DbService.class), anyBoolean()))
        .thenReturn(ImmutableList.of(uniqueCommandName, duplicateCommandName));
    when(hdfsHandler2.getPostUpgradeCommandNames(any(CmfEntityManager.class), any(DbService.class), anyBoolean()))
        .thenReturn(ImmutableList.of(duplicateCommandName));


    UpgradeHandler hdfsHandler3 = mockHandler(TARGET_RELEASE, "HDFS");
    when(hdfsHandler3.getPreUpgradeCommandNames(any(DbService.class), anyBoolean()))
        .thenReturn(ImmutableList.of(duplicateCommandName));
    when(hdfsHandler3.getPostUpgradeCommandNames(any(CmfEntityManager.class), any(DbService.class), anyBoolean()))
        .thenReturn(ImmutableList.of(duplicateCommandName));

    // Local mock that shadows the inherited sdp. Only the handler registry, the param tracker
    // store and the upgrade registry are stubbed, and any other call returns Mockito defaults.
    final ServiceDataProvider sdp = mock(ServiceDataProvider.class);
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    when(sdp.getScmParamTrackerStore()).thenReturn(scmParamTrackerStore);

    final UpgradeHandlerRegistry uhr = mock(UpgradeHandlerRegistry.class);
    when((sdp.getUpgradeHandlerRegistry())).thenReturn(uhr);
    UpgradeAvailability avail = mock(UpgradeAvailability.class);
    when(uhr.checkAvailability(anyRelease(), anyRelease())).thenReturn(avail);
    when(avail.getType()).thenReturn(UpgradeType.UPGRADE);
    // Reads the UpgradeContext fields directly. A change to either release, or to the service
    // type, makes the answer an empty list, and then no deduplicated commands would appear.
    when(uhr.getUpgradeHandlers(any(UpgradeContext.class))).thenAnswer((invocation) -> {
      UpgradeContext c = (UpgradeContext) invocation.getArguments()[0];
      // return a set of handlers if the service being upgraded is HDFS
      if (c.service.getServiceType().equals("HDFS")
          && c.oldRelease.equals(OLD_RELEASE)
          && c.newRelease.equals(TARGET_RELEASE)) {
        return ImmutableList.of(hdfsHandler1, hdfsHandler2, hdfsHandler3);
      }
      return ImmutableList.of();
    });

    // Built on the mock provider rather than fetched from the cluster handler, so constructWork
    // sees only the stubbed handlers.
    final ClusterUpgradeCommand ch = new ClusterUpgradeCommand(sdp);

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        final DbCluster cluster = em.findClusterByName("cluster1");
        assertEquals(OLD_RELEASE, cluster.getCdhVersion());
        CmdWork work = ch.constructWork(
            cluster,
            ClusterUpgradeCmdArgs.of(new String[] { TARGET_RELEASE.getVersion().toString() })
        );
        // The cast relies on constructWork returning a SeqCmdWork. Steps are then checked in order
        // with the running index i.
        List<CmdStep> steps = ((SeqCmdWork) work).getSteps();
        int i = 0;
        CmdWork stepWork = steps.get(i++).getWork();
        // The first step always creates the upgrade session, before any service command.
        assertEquals(UpgradeStateFactoryCommands.CreateSessionCmdWork.class, stepWork.getClass());

        // First work step should be a exec svc cmd for the deduped command.
        stepWork = steps.get(i++).getWork();
        assertEquals(ExecSvcCmdWork.class, stepWork.getClass());
        assertEquals(duplicateCommandName, ((ExecSvcCmdWork) stepWork).getCmdName());

        stepWork = steps.get(i++).getWork();
        assertEquals(ExecSvcCmdWork.class, stepWork.getClass());
        assertEquals(uniqueCommandName, ((ExecSvcCmdWork) stepWork).getCmdName());

        stepWork = steps.get(i++).getWork();
        // After the service commands the work waits for the upgraded hosts' heartbeats. Only then
        // come the cluster-level commands for converting configs, starting the upgraded cluster
        // and finalizing.
        assertEquals(UpgradedHeartbeatWaitCmdWork.class, stepWork.getClass());

        stepWork = steps.get(i++).getWork();
        assertEquals(ExecClusterCmdWork.class, stepWork.getClass());
        assertEquals("ConvertConfigs", ((ExecClusterCmdWork) stepWork).getCmdName());

        stepWork = steps.get(i++).getWork();
        assertEquals(ExecClusterCmdWork.class, stepWork.getClass());
        assertEquals("StartUpgradedClusterCommand", ((ExecClusterCmdWork) stepWork).getCmdName());

        stepWork = steps.get(i++).getWork();
        assertEquals("FinalizeClusterUpgrade", ((ExecClusterCmdWork) stepWork).getCmdName());

        // "i" means the iteration step after last one.
        assertEquals(i, steps.size());
      }
    });
  }

  /**
   * dedup keeps the first occurrence of each element in its original order. For [A, B, C, A, C,
   * D], A, B and C are kept, the second A and second C are skipped and D is kept, giving [A, B, C,
   * D]. An empty list stays empty.
   */
  @Test
  public void testDeDup() {
    ClusterUpgradeCommand uh = new ClusterUpgradeCommand(sdp);
    // Empty Set --> Empty Set
    assertEquals(ImmutableList.of(), uh.dedup(ImmutableList.of()));
    // List with No dups --> Same List
    assertEquals(ImmutableList.of("C", "A", "B"), uh.dedup(ImmutableList.of("C", "A", "B")));
    // Single elem list dups --> single elem list
    assertEquals(ImmutableList.of("A"), uh.dedup(ImmutableList.of("A", "A", "A")));
    // Larger Dup --> Dedup in the order of the first elem.
    assertEquals(ImmutableList.of("A", "B", "C", "D"), uh.dedup(ImmutableList.of("A", "B", "C", "A", "C", "D")));
  }

  /**
   * The cluster handler is a mock that reports TLS as enabled for this registry, entity manager
   * and cluster. getUpgradeInfo must then include a confirmation whose text holds the URL of the
   * ALL_TLS_SETTINGS config page.
   */
  @Test
  public void testConfirmInfoTls() {
    ServiceDataProvider sdpSpy = Mockito.spy(sdp);
    // Spy on the command so that getValidationErrorMessages can be stubbed while getUpgradeInfo
    // runs for real.
    ClusterUpgradeCommand ch = Mockito.spy(new ClusterUpgradeCommand(sdpSpy));

    // Make upgrade validation always ok so only the TLS validation messages show up in the upgrade info
    doReturn(Collections.emptyList())
        .when(ch)
        .getValidationErrorMessages(Mockito.any(CmfEntityManager.class), Mockito.any(DbCluster.class),
            Mockito.any(Release.class));

    this.runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findClusterByName("cluster1");

        ServiceHandlerRegistry shrSpy = Mockito.spy(shr);
        // Stubbed inside the transaction because shrSpy.get(cluster) has to be stubbed with the
        // cluster entity loaded there.
        Mockito.when(sdpSpy.getServiceHandlerRegistry()).thenReturn(shrSpy);
        ClusterHandler mockCh = Mockito.mock(ClusterHandler.class);
        Mockito.when(shrSpy.get(cluster)).thenReturn(mockCh);

        // The stub matches only these exact arguments. With any other arguments the mock
        // ClusterHandler returns false, so the TLS confirmation would be missing.
        Mockito.when(mockCh.isTlsEnabled(shrSpy, em, cluster)).thenReturn(true);
        assert ch.getUpgradeInfo(em, cluster, CdhReleases.LATEST_CDH_RELEASE).getConfirmations()
            .contains(new ConfirmInfo(
                I18n.t(UPDATE_TLS_SETTINGS, CmfPath.GenericConfig.buildUrlForOperation(
                    cluster, CommonConfigOperation.ALL_TLS_SETTINGS)),
                I18n.t(UPDATE_TLS_SETTINGS_CONFIRMATION)));
      }
    });
  }

  @Test
  public void testUpgradeInfoRequiredServices() {
    // This is the only test where SOLR is added; the service is deleted again at the end because
    // it is created outside the rollback transaction. Being a CDH5 (cluster 5.7.0) SOLR, it does
    // not count as installed for the CDH7 target (ClusterUpgradeCommand.installedTypes).
    TestUtils.interpretCli(sdp, Lists.newArrayList("createservice solr1 SOLR cluster1"));
    try {

    // Spy so that validation errors can be forced empty. Any difference in the result then comes
    // from the required-service computation alone.
    ClusterUpgradeCommand ch = Mockito.spy(new ClusterUpgradeCommand(sdp));
    // Make upgrade validation always ok so only the presence/absence of needed services shows up in the upgrade info
    doReturn(Collections.emptyList())
        .when(ch)
        .getValidationErrorMessages(Mockito.any(CmfEntityManager.class), Mockito.any(DbCluster.class),
            Mockito.any(Release.class));

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findClusterByName("cluster1");
        // Target is LATEST_CDH_RELEASE, and the fixture cluster keeps the release it was created
        // with.
        UpgradeInfo info = ch.getUpgradeInfo(em, cluster, CdhReleases.LATEST_CDH_RELEASE);

        Set<ServiceInstallInfo> requiredServices = info.getRequiredServices();
        // There are eight service types: RANGER, SOLR, QUEUEMANAGER, HDFS, ZOOKEEPER, HIVE_ON_TEZ,
        // TEZ and YARN. The boolean is true for services the fixture already has, namely HDFS,
        // ZOOKEEPER and YARN. The SOLR added above is a CDH5 service, which does not count as
        // installed for the CDH7 target, so SOLR stays false and RANGER still misses it.
        assertEquals(8, requiredServices.size());
        // Each ServiceInstallInfo pairs a service type with a set of other service types and a
        // flag. The flag is true only for types the fixture provides. Only "RANGER" (with "SOLR")
        // and "HIVE_ON_TEZ" (with "TEZ") have a non-empty set, and in both cases the named type is
        // one whose flag is false.
        assertTrue(requiredServices.contains(new ServiceInstallInfo("RANGER", ImmutableSet.of("SOLR"), false)));
        assertTrue(requiredServices.contains(new ServiceInstallInfo("SOLR", ImmutableSet.of(), false)));
        assertTrue(requiredServices.contains(new ServiceInstallInfo("QUEUEMANAGER", ImmutableSet.of(), false)));
        assertTrue(requiredServices.contains(new ServiceInstallInfo("HDFS", ImmutableSet.of(), true)));
        assertTrue(requiredServices.contains(new ServiceInstallInfo("ZOOKEEPER", ImmutableSet.of(), true)));
        assertTrue(requiredServices.contains(new ServiceInstallInfo("HIVE_ON_TEZ", ImmutableSet.of("TEZ"), false)));
        assertTrue(requiredServices.contains(new ServiceInstallInfo("TEZ", ImmutableSet.of(), false)));
        assertTrue(requiredServices.contains(new ServiceInstallInfo("YARN", ImmutableSet.of(), true)));

        // Kept in its own set, apart from getRequiredServices. "HBASE" is true because of the
        // fixture's "hbase1", while "KAFKA" and "ATLAS" are false.
        Set<ServiceInstallInfo> requiredServicesForAtlas = info.getRequiredServicesForAtlas();
        assertEquals(3, requiredServicesForAtlas.size());
        assertTrue(requiredServicesForAtlas.contains(new ServiceInstallInfo("HBASE", ImmutableSet.of(), true)));
        assertTrue(requiredServicesForAtlas.contains(new ServiceInstallInfo("KAFKA", ImmutableSet.of(), false)));
        assertTrue(requiredServicesForAtlas.contains(new ServiceInstallInfo("ATLAS", ImmutableSet.of("KAFKA", "SOLR"), false)));

        // The fixture's management service has a NAVIGATORMETASERVER role, and the info is
        // expected to report Navigator as installed.
        assertTrue(info.getNavigatorInstalled());
      }
    });
    } finally {
      // Runs even when an assertion above fails, so later tests see the fixture without "solr1".
      TestUtils.interpretCli(sdp, Lists.newArrayList("deleteservice solr1"));
    }
  }

  /**
   * The validation is forced to return one error message. The required-service sets must still
   * come out exactly as in testUpgradeInfoRequiredServices, so a validation error does not
   * suppress or change that part of the upgrade info.
   */
  @Test
  public void testUpgradeInfoWithValidationErrors() {
    ClusterUpgradeCommand ch = Mockito.spy(new ClusterUpgradeCommand(sdp));
    // The message is passed as a string, because getValidationErrorMessages returns a list of
    // strings.
    doReturn(Lists.newArrayList(MessageWithArgs.of(Solr60.I18nKeys.MISSING_SOLR_MIGRATION).toString()))
        .when(ch)
        .getValidationErrorMessages(Mockito.any(CmfEntityManager.class), Mockito.any(DbCluster.class),
            Mockito.any(Release.class));

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findClusterByName("cluster1");
        UpgradeInfo info = ch.getUpgradeInfo(em, cluster, CdhReleases.LATEST_CDH_RELEASE);

        // Here no "SOLR" service exists at all, yet the sets are the same as in the test that adds
        // one.
        Set<ServiceInstallInfo> requiredServices = info.getRequiredServices();
        assertEquals(8, requiredServices.size());
        assertTrue(requiredServices.contains(new ServiceInstallInfo("RANGER", ImmutableSet.of("SOLR"), false)));
        assertTrue(requiredServices.contains(new ServiceInstallInfo("SOLR", ImmutableSet.of(), false)));
        assertTrue(requiredServices.contains(new ServiceInstallInfo("QUEUEMANAGER", ImmutableSet.of(), false)));
        assertTrue(requiredServices.contains(new ServiceInstallInfo("HDFS", ImmutableSet.of(), true)));
        assertTrue(requiredServices.contains(new ServiceInstallInfo("ZOOKEEPER", ImmutableSet.of(), true)));
        assertTrue(requiredServices.contains(new ServiceInstallInfo("HIVE_ON_TEZ", ImmutableSet.of("TEZ"), false)));
        assertTrue(requiredServices.contains(new ServiceInstallInfo("TEZ", ImmutableSet.of(), false)));
        assertTrue(requiredServices.contains(new ServiceInstallInfo("YARN", ImmutableSet.of(), true)));

        Set<ServiceInstallInfo> requiredServicesForAtlas = info.getRequiredServicesForAtlas();
        assertEquals(3, requiredServicesForAtlas.size());
        assertTrue(requiredServicesForAtlas.contains(new ServiceInstallInfo("HBASE", ImmutableSet.of(), true)));
        assertTrue(requiredServicesForAtlas.contains(new ServiceInstallInfo("KAFKA", ImmutableSet.of(), false)));
        assertTrue(requiredServicesForAtlas.contains(new ServiceInstallInfo("ATLAS", ImmutableSet.of("KAFKA", "SOLR"), false)));

        assertNotNull(info);
        assertFalse(info.getRequiredServices().isEmpty());
      }
    });
  }

  /**
   * Tests the computation of upgrade information.
   */
  @Test
  public void testUpgradeInfo() {
    // Register a bunch of handlers to simulate upgrading to a specific version of CDH.
    UpgradeHandler hdfsHandler = mockHandler(CdhReleases.CDH6_0_0, "HDFS");
    // Both "HDFS" handlers are registered for the same release, so the merging checks below can
    // see how output from two handlers of one service is combined. The "YARN" and "ZOOKEEPER"
    // handlers show the order across services.
    UpgradeHandler mrHandler = mockHandler(CdhReleases.CDH6_0_0, "YARN");
    UpgradeHandler zkHandler = mockHandler(CdhReleases.CDH6_0_0, "ZOOKEEPER");
    UpgradeHandler hdfsHandler2 = mockHandler(CdhReleases.CDH6_0_0, "HDFS");

    // Same mock-provider pattern as in testCommandDeduplication. Here the registry answers by
    // service type alone, whatever the releases are.
    final ServiceDataProvider sdp = mock(ServiceDataProvider.class);
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    when(sdp.getScmParamTrackerStore()).thenReturn(scmParamTrackerStore);

    final UpgradeHandlerRegistry uhr = mock(UpgradeHandlerRegistry.class);
    when((sdp.getUpgradeHandlerRegistry())).thenReturn(uhr);
    UpgradeAvailability avail = mock(UpgradeAvailability.class);
    when(uhr.checkAvailability(anyRelease(), anyRelease())).thenReturn(avail);
    when(avail.getType()).thenReturn(UpgradeType.UPGRADE);
    when(uhr.getUpgradeHandlers(any(UpgradeContext.class))).thenAnswer((invocation) -> {
        UpgradeContext ctx = (UpgradeContext) invocation.getArguments()[0];
        String serviceType = ctx.service.getServiceType();
        if (serviceType.equals("HDFS")) {
            return ImmutableList.of(hdfsHandler, hdfsHandler2);
        } else if (serviceType.equals("YARN")) {
            return ImmutableList.of(mrHandler);
        } else if (serviceType.equals("ZOOKEEPER")) {
            return ImmutableList.of(zkHandler);
        }
        return ImmutableList.of();
    });

    // Validation is forced empty so that every getUpgradeInfo call below builds the full info.
    final ClusterUpgradeCommand ch = spy(new ClusterUpgradeCommand(sdp));
    doReturn(Collections.emptyList()).when(ch).getValidationErrorMessages(any(CmfEntityManager.class),
        any(DbCluster.class), any(Release.class));

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findClusterByName("cluster1");
        // Later steps change the cluster's release with setCdhVersion. The change lives only in
        // the entity, and the rollback undoes it.
        assertEquals(OLD_RELEASE, cluster.getCdhVersion());

        // 1. Is it a major upgrade?
        assertFalse(ch.getUpgradeInfo(em, cluster, CdhReleases.CDH5_7_1).isMajorUpgrade());
        // Version is set, but it's the oldest version we support.
        cluster.setCdhVersion(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        // Going from the oldest supported release to CDH5_7_1 is not major. The next call shows
        // that moving to the latest CDH6 release is.
        assertFalse(ch.getUpgradeInfo(em, cluster, CdhReleases.CDH5_7_1).isMajorUpgrade());
        // Upgrading to CDH6 is a major upgrade.
        assertTrue(ch.getUpgradeInfo(em, cluster, CdhReleases.LATEST_CDH6_RELEASE).isMajorUpgrade());

        // 2. Is it a rolling upgrade?
        ServiceHandlerRegistry mockShr = spy(shr);
        // From here on the provider hands out a spied registry whose get(DbService) returns the
        // same mock service handler for every service. That handler exposes one daemon role
        // handler "NAMENODE" with a configurable minimum running count.
        Mockito.when(sdp.getServiceHandlerRegistry()).thenReturn(mockShr);
        // mock out a service handler to return a required DaemonRoleHandler
        AbstractServiceHandler sh = Mockito.mock(AbstractServiceHandler.class);
        doReturn(sh).when(mockShr).get(any(DbService.class));
        DaemonRoleHandler rh = Mockito.mock(DaemonRoleHandler.class);
        when(rh.isDaemon()).thenReturn(true);
        when(rh.getRoleName()).thenReturn("NAMENODE");
        when(rh.getMinRunningInstanceCount()).thenReturn(0);
        when(sh.getRoleHandlers()).thenReturn(ImmutableList.of(rh));
        // oldest supported release, therefore no rolling upgrade
        cluster.setCdhVersion(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        // From the oldest supported release no rolling upgrade is offered, neither to CDH5_7_1 nor
        // to CDH6_0_0.
        assertFalse(ch.getUpgradeInfo(em, cluster, CdhReleases.CDH5_7_1).isSupportsRollingUpgrade());
        cluster.setCdhVersion(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        assertFalse(ch.getUpgradeInfo(em, cluster, CdhReleases.CDH6_0_0).isSupportsRollingUpgrade());
        // rolling restart is available, but still no rolling upgrade to CDH6
        ClusterCommandHandler rrAllowed = mock(RollingRestartClusterCommand.class);
        // checkAvailability returning null is how this test makes rolling restart look available.
        when(rrAllowed.checkAvailability(cluster)).thenReturn(null);
        // doReturn on the spied command stubs getCommand only for this cluster and the
        // ROLLING_RESTART purpose.
        doReturn(rrAllowed).when(ch).getCommand(cluster, CommandPurpose.ROLLING_RESTART);
        // Even with rolling restart available, the CDH6_0_0 target still gives no rolling upgrade.
        assertFalse(ch.getUpgradeInfo(em, cluster, CdhReleases.CDH6_0_0).isSupportsRollingUpgrade());
        // no required roles with a minimum running instance count, therefore support for rolling upgrade
        cluster.setCdhVersion(CdhReleases.CDH5_0_0);
        // From CDH5_0_0 to CDH5_2_0 a rolling upgrade is allowed while the daemon role's minimum
        // running count is 0.
        assertTrue(ch.getUpgradeInfo(em, cluster, CdhReleases.CDH5_2_0).isSupportsRollingUpgrade());
        // required roles with min instances set to 1, therefore no rolling upgrade
        when(rh.getMinRunningInstanceCount()).thenReturn(1);
        // The mock is asked again on every getUpgradeInfo call, so raising the minimum running
        // count to 1 now turns rolling upgrade off for the same releases.
        assertFalse(ch.getUpgradeInfo(em, cluster, CdhReleases.CDH5_2_0).isSupportsRollingUpgrade());

        // 3. DBs to back up.
        // No handlers with predefined DBS... like HDFS, YARN
        cluster.setCdhVersion(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        // The translated management database text is always the first entry of getDbsToBackUp,
        // even when no handler adds anything.
        String cmDbs = I18n.t(ClusterUpgradeCommand.I18nKeys.CLOUDERA_MANAGER_DBS);
        // Unstubbed mock handlers return an empty set for getDbsToBackup, so only cmDbs is listed.
        assertEquals(cmDbs, ch.getUpgradeInfo(em, cluster, CdhReleases.CDH5_7_1).getDbsToBackUp());
        // No HDFS DBS
        cluster.setCdhVersion(OLD_RELEASE);
        assertEquals(cmDbs, ch.getUpgradeInfo(em, cluster, TARGET_RELEASE).getDbsToBackUp());
        // All the handlers
        when(hdfsHandler.getDbsToBackup()).thenReturn(msgSet("HDFS"));
        when(mrHandler.getDbsToBackup()).thenReturn(msgSet("MR"));
        when(zkHandler.getDbsToBackup()).thenReturn(msgSet("ZK"));
        when(hdfsHandler2.getDbsToBackup()).thenReturn(msgSet("HDFS"));
        // should combine CM+HDFS+MR+ZK
        assertEquals(cmDbs + ", HDFS, MR, ZK", ch.getUpgradeInfo(em, cluster, TARGET_RELEASE).getDbsToBackUp());
        // Should be empty when staying on the same release
        cluster.setCdhVersion(CdhReleases.CDH6_0_0);
        // With the same old and new release no handler contributes anything, so the backup message
        // list is empty.
        assertEquals(ImmutableList.of(), ch.getUpgradeInfo(em, cluster, CdhReleases.CDH6_0_0).getBackupMessages());

        // 4. Backup messages.
        cluster.setCdhVersion(OLD_RELEASE);
        // No backup messages stubbed yet.
        assertEquals(ImmutableList.of(), ch.getUpgradeInfo(em, cluster, TARGET_RELEASE).getBackupMessages());
        // HDFS special backup message
        when(hdfsHandler.getBackupMessages()).thenReturn(msgList("Z Backup FS Image"));
        // The "Z" prefix and the expected order show that the messages are not sorted
        // alphabetically.
        when(mrHandler.getBackupMessages()).thenReturn(msgList("Backup MR"));
        when(zkHandler.getBackupMessages()).thenReturn(msgList("Backup ZK"));
        // Two HDFS handlers with the same message.
        when(hdfsHandler2.getBackupMessages()).thenReturn(msgList("HDFS 52 Backup", "Z Backup FS Image"));
        // Trace: hdfsHandler gives ["Z Backup FS Image"] and hdfsHandler2 adds ["HDFS 52 Backup",
        // duplicate]. After dropping the repeat, "HDFS" yields [Z…, HDFS 52…], then "YARN" adds
        // "Backup MR" and "ZOOKEEPER" adds "Backup ZK". This is the order in which the fixture
        // created hdfs1, yarn1 and zk1.
        assertEquals(ImmutableList.of("Z Backup FS Image", "HDFS 52 Backup", "Backup MR", "Backup ZK"),
            ch.getUpgradeInfo(em, cluster, TARGET_RELEASE).getBackupMessages());

        // 5. Confirmation messages
        cluster.setCdhVersion(CdhReleases.CDH5_2_0);
        // Same release on both sides, so no confirmations, not even the fixed BDR peer check.
        assertEquals(ImmutableList.of(), ch.getUpgradeInfo(em, cluster, CdhReleases.CDH5_2_0).getConfirmations());
        cluster.setCdhVersion(OLD_RELEASE);
        // An actual upgrade always adds the BDR peer version confirmation first, even when no
        // handler returns confirmations.
        assertEquals(
            ImmutableList.of(new ConfirmInfo(I18n.t(CHECK_BDR_PEER_VERSION), I18n.t(CHECK_BDR_PEER_VERSION_CONFIRMATION))),
            ch.getUpgradeInfo(em, cluster, TARGET_RELEASE).getConfirmations());
        when(hdfsHandler.getConfirmations(Mockito.any(DbService.class))).thenReturn(ImmutableList.of(new ConfirmInfo("HDFS 1", "check HDFS 1")));
        when(zkHandler.getConfirmations(Mockito.any(DbService.class))).thenReturn(ImmutableList.of(new ConfirmInfo("ZK 1", "check ZK 1"), new ConfirmInfo("ZK 2", "check ZK 2")));
        when(hdfsHandler2.getConfirmations(Mockito.any(DbService.class))).thenReturn(ImmutableList.of(new ConfirmInfo("HDFS 1", "check HDFS 1"), new ConfirmInfo("HDFS 2", "check HDFS 2")));
        // Trace: BDR check first. Then "HDFS" merges ["HDFS 1"] from hdfsHandler with ["HDFS 1",
        // "HDFS 2"] from hdfsHandler2 into HDFS 1, HDFS 2. mrHandler has none, and "ZOOKEEPER"
        // adds ZK 1, ZK 2.
        assertEquals(ImmutableList.of(
            new ConfirmInfo(I18n.t(CHECK_BDR_PEER_VERSION), I18n.t(CHECK_BDR_PEER_VERSION_CONFIRMATION)),
            new ConfirmInfo("HDFS 1", "check HDFS 1"), new ConfirmInfo("HDFS 2", "check HDFS 2"),
            new ConfirmInfo("ZK 1", "check ZK 1"), new ConfirmInfo("ZK 2", "check ZK 2")),
            ch.getUpgradeInfo(em, cluster, TARGET_RELEASE).getConfirmations());

        // 6. Post-Upgrade Messages
        cluster.setCdhVersion(CdhReleases.CDH5_2_0);
        // No post-upgrade messages when the release stays the same, nor when an upgrade's handlers
        // return none.
        assertEquals(ImmutableList.of(), ch.getUpgradeInfo(em, cluster, CdhReleases.CDH5_2_0).getPostUpgradeMessages());
        cluster.setCdhVersion(OLD_RELEASE);
        assertEquals(ImmutableList.of(), ch.getUpgradeInfo(em, cluster, TARGET_RELEASE).getPostUpgradeMessages());
        when(hdfsHandler.getPostUpgradeMessages()).thenReturn(msgList("Z HDFS Message 1", "HDFS Message 2"));
        when(mrHandler.getPostUpgradeMessages()).thenReturn(msgList("MR Message"));
        when(zkHandler.getPostUpgradeMessages()).thenReturn(msgList("ZK Message"));
        // Unique list.
        when(hdfsHandler2.getPostUpgradeMessages()).thenReturn(msgList("Z HDFS Message 1"));
        // Trace: hdfsHandler gives "Z HDFS Message 1" and "HDFS Message 2", and the same first
        // message from hdfsHandler2 is dropped. Then "MR Message" and "ZK Message" follow in
        // service order.
        assertEquals(ImmutableList.of("Z HDFS Message 1", "HDFS Message 2", "MR Message", "ZK Message"),
            ch.getUpgradeInfo(em, cluster, TARGET_RELEASE).getPostUpgradeMessages());
      }
    });
  }

  /**
   * Uses the real "UpgradeCluster" command registered for the fixture cluster. Host "bar" with a
   * two-day-old heartbeat, or with no heartbeat at all, must produce a single UNREACHABLE_HOSTS
   * error counting one host. Once "bar" is decommissioning it must no longer count. The finally
   * block gives "bar" a fresh heartbeat again even if an assertion fails.
   */
  @Test
  public void testUnreachableHosts() {
    try {
      runInRollbackTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager em) {
          DbHost bar = em.findHostByHostName("bar");
          DbCluster cluster = em.findClusterByName("cluster1");

          ClusterUpgradeCommand ch = (ClusterUpgradeCommand) shr.get(cluster).getClusterCommand("UpgradeCluster");

          Release release = TARGET_RELEASE;
          final UpgradeInfo upgradeInfo = ch.getUpgradeInfo(em, cluster, release);

          // Baseline: with the heartbeats set in before(), the fixture has no validation errors
          // for this target.
          assertTrue(upgradeInfo.getValidationErrorMessages().isEmpty());

          // isHostHealthy now runs its real logic on the stubbed hostHandler, so health follows
          // the heartbeat set below.
          when(hostHandler.isHostHealthy(any(DbHost.class))).thenCallRealMethod();

          // Heartbeat 2 days old.
          DbHostHeartbeat hb = new DbHostHeartbeat();
          hb.setLastSeen(Instant.now().minus(Duration.standardDays(2)));
          bar.setHeartbeat(hb);

          // Now, invalid.
          final UpgradeInfo i2 = ch.getUpgradeInfo(em, cluster, release);
          // The expected message carries a link to the hosts page filtered with
          // filterHeartbeatHealth=bad and the count 1, so only "bar" is counted and "foo" still
          // passes.
          assertEquals(ImmutableList.of(I18n.t(
              ClusterUpgradeCommand.I18nKeys.UNREACHABLE_HOSTS,
              CmfPath.Hosts.buildGetUrl("hosts", ImmutableMap.of("filterHeartbeatHealth", "bad")),
              1)),
              i2.getValidationErrorMessages());

          // Node with null heartbeat
          bar.setHeartbeat(null);

          // Now, invalid.
          final UpgradeInfo i3 = ch.getUpgradeInfo(em, cluster, release);
          assertEquals(ImmutableList.of(I18n.t(
              ClusterUpgradeCommand.I18nKeys.UNREACHABLE_HOSTS,
              CmfPath.Hosts.buildGetUrl("hosts", ImmutableMap.of("filterHeartbeatHealth", "bad")),
              1)),
              i3.getValidationErrorMessages());

          // Decommission, and valid again.
          om.startDecommissioning(em, bar);

          final UpgradeInfo i4 = ch.getUpgradeInfo(em, cluster, release);
          assertTrue(i4.getValidationErrorMessages().isEmpty());
        }
      });
    } finally {
      runInRollbackTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager em) {
          DbHost bar = em.findHostByHostName("bar");
          // Replaces the heartbeat changed above with a new one from DbTestUtils.
          bar.setHeartbeat(DbTestUtils.makeHostHeartbeat());
        }
      });
    }
  }

  /**
   * A non-null ClusterRollingUpgradeArgs asks for a rolling upgrade. For the fixture cluster,
   * building the work must throw, and the first message id must be the
   * ROLLING_UPGRADE_NOT_SUPPORTED key.
   */
  @Test
  public void testRollingUpgNotSupported() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findClusterByName("cluster1");
        List<String> args = ImmutableList.of(Long.valueOf(TARGET_VERSION).toString());
        ClusterRollingUpgradeArgs ruArgs = new ClusterRollingUpgradeArgs();

        ClusterUpgradeCmdArgs upgradeArgs = ClusterUpgradeCmdArgs.of(null, ruArgs, args);

        ClusterUpgradeCommand ch = (ClusterUpgradeCommand) shr.getClusterHandlerByVersion(cluster.getVersion())
          .getClusterCommand("UpgradeCluster");
        try {
          // fail is reached only when constructWork returns normally.
          ch.constructWork(cluster, upgradeArgs);
          fail("CmdWorkCreationException expected");
        } catch (CmdWorkCreationException expected) {
          Assert.assertEquals(
            ClusterUpgradeCommand.I18nKeys.ROLLING_UPGRADE_NOT_SUPPORTED.getKey(),
            expected.getMsgs().iterator().next().messageId);
        }
      }
    });
  }

  /**
   * The test passes only if a CmdWorkCreationException leaves the transaction. The catch block
   * checks the content first and then rethrows.
   */
  @Test(expected = CmdWorkCreationException.class)
  public void testMissingServices() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        final DbCluster cluster = em.findClusterByName("cluster1");
        ClusterUpgradeCommand ch = (ClusterUpgradeCommand) shr.get(cluster).getClusterCommand("UpgradeCluster");

        Release release = CdhReleases.LATEST_CDH_RELEASE;
        try {
          // Upgrading the fixture cluster to LATEST_CDH_RELEASE must fail because services
          // required by that release are missing.
          constructWork(cluster, null, ImmutableList.of(release.getVersion().toString()));
        } catch (CmdWorkCreationException e) {
          // getOnlyElement throws if the exception carries more than one message, so every reason
          // has to be joined into the first argument of a single message.
          String message = Iterables.getOnlyElement(e.getMsgs()).args[0];
          List<String> expectedMissingServiceTypes = Lists.newArrayList(
              "RANGER", "QUEUEMANAGER", "TEZ", "HIVE_ON_TEZ");
          // One MISSING_SERVICE line for each of "RANGER", "QUEUEMANAGER", "TEZ" and
          // "HIVE_ON_TEZ", formatted with the type and the target release.
          for (String serviceType: expectedMissingServiceTypes) {
            assertTrue(message.contains(
                I18n.t(ClusterUpgradeCommand.I18nKeys.MISSING_SERVICE, serviceType, release)));
          }
          assertTrue(message.contains(
              I18n.t(ClusterUpgradeCommand.I18nKeys.MISSING_SOLR_SERVICE, release.majorRelease(), release)));

          // rethrow for declaration of expected exception.
          throw e;
        }
      }
    });
  }

  /**
   * Creates compute cluster "cluster2" at the lowest supported release, tied to the fixture's data
   * context "dc". Upgrading it to the latest release must fail with
   * COMPUTE_CLUSTER_UPGRADE_NOT_ALLOWED.
   */
  @Test(expected = CmdWorkCreationException.class)
  public void testComputeClusterUpgradeFails() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        Release release = CdhReleases.LATEST_CDH_RELEASE;
        DbCluster cc = null;
        try {
          cc = om.createComputeCluster(em, "cluster2", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE, new ApiDataContextRef("dc"));
        } catch (Exception e) {
          // Turns a creation failure into an assertion failure naming the exception, so it is not
          // mistaken for the exception this test expects.
          fail(String.format("Unexpected exception: %s", e));
        }

        try {
          constructWork(cc, null, ImmutableList.of(release.getVersion().toString()));
        } catch (CmdWorkCreationException ex) {
          String message = Iterables.getOnlyElement(ex.getMsgs()).args[0];
          assertTrue(message.contains(I18n.t(ClusterUpgradeCommand.I18nKeys.COMPUTE_CLUSTER_UPGRADE_NOT_ALLOWED, release.toString())));

          // Deletes the compute cluster before rethrowing, so the check on the message is not
          // mixed up with cleanup.
          em.deleteCluster(cc);
          // rethrow for declaration of expected exception.
          throw ex;
        }
      }
    });
  }

  /**
   * The same call as in testMissingServices, checked for a different part of the same single
   * message: BASE_CLUSTER_UPGRADE_NOT_ALLOWED with the cluster's display name and the target
   * release.
   */
  @Test(expected = CmdWorkCreationException.class)
  public void testBaseClusterUpgradeFails() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        Release release = CdhReleases.LATEST_CDH_RELEASE;
        final DbCluster cluster = em.findClusterByName("cluster1");

        try {
          constructWork(cluster, null, ImmutableList.of(release.getVersion().toString()));
        } catch (CmdWorkCreationException ex) {
          String message = Iterables.getOnlyElement(ex.getMsgs()).args[0];
          assertTrue(message.contains(I18n.t(ClusterUpgradeCommand.I18nKeys.BASE_CLUSTER_UPGRADE_NOT_ALLOWED,
              cluster.getDisplayName(), release.toString())));

          // rethrow for declaration of expected exception.
          throw ex;
        }
      }
    });
  }

  /**
   * Adds a "FLUME" service to the fixture cluster. The upgrade to the latest release must be
   * refused with MUST_UNINSTALL_SERVICE naming that type and release.
   */
  @Test(expected = CmdWorkCreationException.class)
  public void testDisallowedServiceValidation() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        Release release = CdhReleases.LATEST_CDH_RELEASE;
        final DbCluster cluster = em.findClusterByName("cluster1");

        DbService flume = om.createService(em, new DbService(cluster, "flume1", "FLUME"));
        try {
          constructWork(cluster, null, ImmutableList.of(release.getVersion().toString()));
        } catch (CmdWorkCreationException ex) {
          String message = Iterables.getOnlyElement(ex.getMsgs()).args[0];
          assertTrue(message.contains(I18n.t(ClusterUpgradeCommand.I18nKeys.MUST_UNINSTALL_SERVICE, "FLUME", release.toString())));

          // rethrow for declaration of expected exception.
          throw ex;
        } finally {
          // Runs whether or not the exception was thrown, so the "flume1" service is deleted
          // inside the transaction on every path.
          em.deleteService(flume);
        }
      }
    });
  }

  /**
   * Builds the work, asserts the exact step count, and then checks that certain steps exist
   * anywhere in the list, in no particular order: the session creation, the config conversion, the
   * upgraded cluster start, the metastore validation and the finalize step. The steps are returned
   * for further checks by the caller.
   */
  private List<CmdStep> runAndValidate(
      DbCluster cluster,
      List<String> args,
      int size,
      ProductVersion pv) {
    List<CmdStep> steps = constructWork(cluster, pv, args);
    assertEquals(size, steps.size());
    assertWork(
        steps,
        w -> w instanceof UpgradeStateFactoryCommands.CreateSessionCmdWork);
    assertClusterCommandByName(steps, "ConvertConfigs");
    assertClusterCommandByName(steps, "StartUpgradedClusterCommand");
    // The expected service command name is built with RoleCommandServiceWrapper.constructName, so
    // the check follows whatever format that method produces.
    assertServiceCommandByName(steps, RoleCommandServiceWrapper.constructName("HiveValidateMetastore"));
    assertClusterCommandByName(steps, "FinalizeClusterUpgrade");
    return steps;
  }

  /**
   * Fetches the "UpgradeCluster" command registered for the cluster's version, so it runs against
   * the real provider. The arguments have no rolling-upgrade part. A CmdWorkCreationException from
   * constructWork passes straight through, and the failure tests rely on that.
   */
  private List<CmdStep> constructWork(DbCluster cluster, ProductVersion pv, List<String> args) {
    ClusterUpgradeCmdArgs upgradeArgs = ClusterUpgradeCmdArgs.of(pv, null, args);
    ClusterUpgradeCommand ch = (ClusterUpgradeCommand) shr.getClusterHandlerByVersion(cluster.getVersion())
        .getClusterCommand("UpgradeCluster");
    CmdWork work = ch.constructWork(cluster, upgradeArgs);
    // Every successful build in these tests is expected to be a sequence, which is why getSteps
    // can be called on it.
    assertTrue(work instanceof SeqCmdWork);
    return ((SeqCmdWork) work).getSteps();
  }

  /**
   * Convenience form with no ProductVersion, so the target release comes from the string arguments
   * only.
   */
  private List<CmdStep> runAndValidate(DbCluster cluster, List<String> args, int size) {
    return runAndValidate(cluster, args, size, null);
  }

  /**
   * Passes when at least one top-level step's work matches. Position and repeats are not checked.
   */
  private void assertWork(List<CmdStep> steps, Predicate<CmdWork> matcher) {
    assertTrue(
        "No match found",
        steps
            .stream()
            .anyMatch(
                step -> matcher.test(step.getWork())));
  }

  /**
   * Scans only the top-level steps and stops at the first ExecClusterCmdWork whose name matches.
   * Work nested inside another step is not searched.
   */
  static void assertClusterCommandByName(List<CmdStep> steps, String name) {
    for (CmdStep step : steps) {
      CmdWork work = step.getWork();
      if (work instanceof ExecClusterCmdWork) {
        if (name.equals(((ExecClusterCmdWork) work).getCmdName())) {
          return;
        }
      }
    }
    Assert.fail("Did not find command in state: " + name);
  }

  /**
   * Inverse check: it fails at the first top-level cluster command with the given name and passes
   * on an empty list.
   */
  private void assertNoClusterCommandByName(List<CmdStep> steps, String name) {
    for (CmdStep step : steps) {
      CmdWork work = step.getWork();
      if (work instanceof ExecClusterCmdWork) {
        if (name.equals(((ExecClusterCmdWork) work).getCmdName())) {
          Assert.fail("Found command in state: " + name);
        }
      }
    }
  }

  /**
   * Compares classes with equals, so a subclass of klass does not count as a match.
   */
  private void assertClusterStepByWorkClass(List<CmdStep> steps, Class<? extends CmdWork> klass) {
    for (CmdStep step : steps) {
      CmdWork work = step.getWork();
      if (work.getClass().equals(klass)) {
        return;
      }
    }
    Assert.fail("Did not find command in with work type: " + klass.getName());
  }

  /**
   * Same scan as assertClusterCommandByName, but for ExecSvcCmdWork steps and their command names.
   */
  static void assertServiceCommandByName(List<CmdStep> steps, String name) {
    for (CmdStep step : steps) {
      CmdWork work = step.getWork();
      if (work instanceof ExecSvcCmdWork) {
        if (name.equals(((ExecSvcCmdWork) work).getCmdName())) {
          return;
        }
      }
    }
    Assert.fail("Did not find svc command in state: " + name);
  }

  // Mockito methods with generics are hairy, best to just forward the call to keep the other code readable.
  private static Release anyRelease() { return any(Release.class); }

  // Returns a mocked UpgradeHandler for a given version and service type.

  static UpgradeHandler mockHandler(Release r, String serviceType) {
    // Only the release, the service type and an empty pre-upgrade validation are stubbed, so
    // validation passes. Every other method returns Mockito defaults (null or empty collections)
    // until a test stubs it, as testUpgradeInfo does.
    UpgradeHandler uh = mock(UpgradeHandler.class);
    when(uh.getRegisteredVersion()).thenReturn(r);
    when(uh.getServiceType()).thenReturn(serviceType);
    when(uh.getPreUpgradeValidations(any(DbService.class), any(CmfEntityManager.class)))
        .thenReturn(new ValidationCollection());
    return uh;
  }

  /**
   * Keeps the given order and duplicates. The duplicate removal the tests check therefore has to
   * happen in the code under test.
   */
  private static List<MessageWithArgs> msgList(String... messages) {
    ImmutableList.Builder<MessageWithArgs> b = ImmutableList.builder();
    for (String m : messages) {
      b.add(MessageWithArgs.of(m));
    }
    return b.build();
  }

  /**
   * An ImmutableSet drops repeated messages and keeps the order of first insertion.
   */
  private static Set<MessageWithArgs> msgSet(String... messages) {
    ImmutableSet.Builder<MessageWithArgs> b = ImmutableSet.builder();
    for (String m : messages) {
      b.add(MessageWithArgs.of(m));
    }
    return b.build();
  }
}
