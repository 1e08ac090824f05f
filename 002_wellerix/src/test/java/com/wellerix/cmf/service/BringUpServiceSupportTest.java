/*
 * Checks that each registered service handler's start command, in both its ordinary form and its
 * start-on-decommissioned-host form, expands into one role-level step for every daemon role of a
 * mocked service. The generic test walks all handlers sorted by type and version. For each one it
 * builds a mocked cluster, host and service whose roles are all stopped and either commissioned or
 * decommissioned, then inspects the work tree the command builds. ZooKeeper, HDFS and YARN build
 * their start differently and get their own tests, which unwrap the extra layers before running
 * the same role check.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.command.CmdWorkCommand;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.python.google.common.collect.Lists;
import org.python.google.common.collect.Sets;

public class BringUpServiceSupportTest extends MockBaseTest {
  public static final Logger Log =
      Logger.getLogger(BringUpServiceSupportTest.class);

  // Services which should be in the WHITE_LIST are also the
  // services which are currently overriden expliticly by implented
  // by the test as they don't follow the traditional code path
  private static List<String> WHITE_LIST =
    ImmutableList.of("ZOOKEEPER", "HDFS", "YARN");

  // Services whose handler has no start command handler.
  private static List<String> WHITE_LIST_NO_START = ImmutableList.of(
    "ADLS_CONNECTOR",
    "AWS_S3",
    "ISILON",
    "SQOOP_CLIENT",
    "DATA_CONTEXT_CONNECTOR",
    "TEZ",
    "CORE_SETTINGS"
  );

  @BeforeClass
  public static void setup() throws Exception {
    // turn off caching of parcels.
    ParcelHelpers.setCaching(false);
    // Parcel caching is already off at this point, and the shared mock base is set up once for the
    // class from the internal bundles under target/classes/csd.
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  /**
   * Builds the failure text, for example serviceType "FOO" with msg "does not return X" gives "FOO
   * does not return X, and is not in WHITE_LIST. Write a separate test ...".
   */
  private String notInWhiteListfailMsg(String serviceType, String msg) {
    return String.format(
        "%s %s, and is not in WHITE_LIST. "
        + "Write a separate test to verify and add it to the WHITE_LIST",
        serviceType, msg);
  }

  private String notInNoStartWhiteListfailMsg(String serviceType, String msg) {
    return String.format(
      "%s %s, and is not in WHITE_LIST_NO_START. "
        + "Add it to the WHITE_LIST_NO_START",
      serviceType, msg);
  }

  /**
   * Expected name on every role-level step, for example "Start" when commissioned and
   * "BringUpDecommissionedRole" when decommissioned.
   */
  private String getBringUpRoleCommandName(boolean decommissioned) {
    return decommissioned ? "BringUpDecommissionedRole" :  "Start";
  }

  /**
   * Expected name of the service-level steps that the HDFS and YARN starts wrap around their role
   * steps.
   */
  private String getBringUpServiceCommandName(boolean decommissioned) {
    return decommissioned ? "StartServiceOnDecommissionedHost" :  "Start";
  }

  /**
   * The purpose picks which start handler the service handler returns, so one flag switches the
   * handler under test, the mocked role state and the expected names together.
   */
  private CommandPurpose getCommandPurpose(boolean decommissioned) {
    return decommissioned ? CommandPurpose.START_ON_DECOMMISSIONED_HOST :  CommandPurpose.START;
  }
  /**
   * Given the input of a service handler and command purpose, command handler,
   * and command purpose, assert that the steps in the resulting command contain
   * a ExecRoleCmd for all Daemon roles, and that the role is in the roles given
   * in the roles set
   */
  private void assertConstructWork(
      ServiceHandler sh,
      DbService dbService,
      CmdWorkCommand<DbService, SvcCmdArgs> cmdWorkCommand,
      SvcCmdArgs args,
      boolean useWhiteList,
      Set<DbRole> roles,
      boolean decommissioned) {
    List<ExecRoleCmdWork> works = Lists.newArrayList();

    // The work is only constructed, never run, so the checks below look only at the shape of the
    // tree and the names and ids in it.
    CmdWork cmdWork = cmdWorkCommand.constructWork(dbService, args);

    // A result that is not a scatter is tolerated only when useWhiteList is true and the service
    // is in WHITE_LIST; the specific-service tests pass false, so for them any other shape fails.
    if (!(cmdWork instanceof ScatterCmdWork)) {
      if (!useWhiteList || !WHITE_LIST.contains(sh.getServiceType())) {
        Assert.fail(notInWhiteListfailMsg(sh.getServiceType(),
            "does not return ScatterCmdWork for service START"));
      }
      return;
    }

    ScatterCmdWork scatter = (ScatterCmdWork)cmdWork;
    // The first step that is not a role step ends the check for a whitelisted service before any
    // role comparison is made.
    for (CmdStep step : scatter.getSteps()) {
      if (!(step.getWork() instanceof ExecRoleCmdWork)) {
        if (!useWhiteList || !WHITE_LIST.contains(sh.getServiceType())) {
          Assert.fail(notInWhiteListfailMsg(sh.getServiceType(),
              "ScatterCmdWork step is not an instance of ExecRoleCmd"));
        }
        return;
      }
      works.add((ExecRoleCmdWork) step.getWork());
    }
    assertRolesStarted(roles, works, decommissioned);
  }

  private void assertRolesStarted(Set<DbRole> roles,
      List<ExecRoleCmdWork> works, boolean isDecommissioned) {
    // The count is checked before the id sets, because two steps for the same role would collapse
    // into one id in the set and otherwise go unnoticed.
    Assert.assertEquals("Wrong number of command works", roles.size(),
        works.size());

    Set<Long> expectedRoleIds = getExpectedRoleIds(roles);
    String expectedCmdName = getBringUpRoleCommandName(isDecommissioned);

    Set<Long> actualRoleIds = Sets.newHashSet();
    for (ExecRoleCmdWork stepWork : works) {
      Assert.assertEquals(stepWork.getCmdName(), expectedCmdName);
      // The cast expects steps to select roles by id; a step with any other getter type throws
      // ClassCastException and fails the test.
      CmdWorkRoleGetterById getter = (CmdWorkRoleGetterById) stepWork.getRoleGetter();
      actualRoleIds.add(getter.getRoleId());
    }
    // Compares the ids against the mocked roles, for example {90000, 90001} expected against
    // {90000} actual fails with this message.
    Assert.assertEquals("Not all roles started, or extra roles started",
        expectedRoleIds, actualRoleIds);
  }

  // The Zookeeper Role Command is odd: it calls into the update method, and
  // thus requires a different mocking path than other commands.
  private void assertConstructWorkZooKeeper(
      ServiceHandler sh,
      DbService dbService,
      ServiceCommandHandler<SvcCmdArgs> ch,
      SvcCmdArgs args,
      Set<DbRole> roles,
      boolean decommissioned) {
    List<ExecRoleCmdWork> works = Lists.newArrayList();
    // The parent command is a bare mock that only fills the parent argument of execute.
    DbCommand parent = mock(DbCommand.class);
    DbCommand command = ch.execute(dbService, args, parent);
    assertNotNull(command);

    // Run the handler's update, then give the command a random id.
    ch.update(em, command);
    // The id is set only after update has run.
    command.setId(new Random().nextLong());

    // The flow is read back from the executed command, and its first step is taken as a scatter of
    // role steps without a type check.
    SeqFlowCmd flowCmd = SeqFlowCmd.from(command);
    SeqCmdWork work = flowCmd.getFlow();
    CmdWork cmdWork = work.getSteps().get(0).getWork();

    ScatterCmdWork scatter = (ScatterCmdWork)cmdWork;
    for (CmdStep step : scatter.getSteps()) {
      works.add((ExecRoleCmdWork) step.getWork());
    }
    assertRolesStarted(roles, works, decommissioned);
  }

  // Handles Yarn Custom method
  private void assertConstructWorkYarn(
      ServiceHandler sh,
      DbService dbService,
      List<ExecSvcCmdWork> svcCmdWorks,
      Set<DbRole> roles,
      boolean decommissioned) {
    List<ExecRoleCmdWork> roleWorks = Lists.newArrayList();
    // Each service-level step's name is looked up as a service command on the same handler and
    // built with that step's own args.
    for (ExecSvcCmdWork svcCmdWork : svcCmdWorks) {
      CmdWorkCommand<DbService, SvcCmdArgs> svcCmd =
          (CmdWorkCommand<DbService, SvcCmdArgs>) sh.getServiceCommand(svcCmdWork.getCmdName());
      CmdWork cmdWork = svcCmd.constructWork(dbService, svcCmdWork.getArgs());
      assertTrue(cmdWork instanceof ScatterCmdWork);

      ScatterCmdWork scatter = (ScatterCmdWork) cmdWork;
      for (CmdStep step : scatter.getSteps()) {
        assertTrue(step.getWork() instanceof ExecRoleCmdWork);
        roleWorks.add((ExecRoleCmdWork) step.getWork());
      }
    }
    // Role steps from all service-level commands are pooled before the single check, so the
    // commands together must start each role exactly once.
    assertRolesStarted(roles, roleWorks, decommissioned);
  }

  private Set<Long> getExpectedRoleIds(Set<DbRole> roles) {
    Set<Long> roleIds = Sets.newHashSet();
    for (DbRole role : roles) {
      roleIds.add(role.getId());
    }
    return roleIds;
  }

  private Set<DbRole> mockRoles(
      ServiceHandler sh,
      DbCluster cluster,
      DbHost host,
      DbService service,
      boolean decommissioned) {
    Set<DbRole> roles = new HashSet<DbRole>();

    // Ids start at 90000 and go up by one per daemon role handler, so three handlers give roles
    // 90000, 90001 and 90002.
    Long roleId = 90000L;
    for (RoleHandler rh : sh.getDaemonRoleHandlers()) {
      DbRole mockDbRole = createRole(roleId, rh.getRoleName(), host, service);
      // Each role is reported as stopped.
      when(mockDbRole.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
      // The commission state and isCommissioned are stubbed to agree, so the command sees the same
      // answer whichever of the two it reads.
      if (decommissioned) {
        when(mockDbRole.getCommissionState()).thenReturn(CommissionState.DECOMMISSIONED);
        when(mockDbRole.isCommissioned()).thenReturn(false);
      } else {
        when(mockDbRole.getCommissionState()).thenReturn(CommissionState.COMMISSIONED);
        when(mockDbRole.isCommissioned()).thenReturn(true);
      }
      roleId++;
      roles.add(mockDbRole);
    }
    return roles;
  }

  private void testStartAllServices(boolean decommissioned) {
    // Sorting fixes the order of handlers, so the log and the first failure are the same on every
    // run.
    for (ServiceHandler sh : sort(shr.getAllIncludingDisabled())) {
      String serviceType = sh.getServiceType();
      CommandPurpose purpose = getCommandPurpose(decommissioned);
      ServiceCommandHandler<? extends SvcCmdArgs> ch =
          sh.getServiceCommand(purpose);
      Log.info("Service: " + serviceType);

      // A missing start handler is allowed only for the no-start list; Assert.fail throws, so the
      // test ends there for any other service.
      if (ch == null) {
        if (WHITE_LIST_NO_START.contains(sh.getServiceType())) {
          continue;
        }
        Assert.fail(notInNoStartWhiteListfailMsg(sh.getServiceType(),
          String.format(" should have  %s service command handler", purpose)));
      }

      // Only commands of this type can be cast and asked for their work below; other services must
      // be in WHITE_LIST, which holds the services that have their own tests.
      if (!(ch instanceof AbstractServiceCmdWorkCommand)) {
        if (WHITE_LIST.contains(sh.getServiceType())) {
          continue;
        }
        Assert.fail(notInWhiteListfailMsg(sh.getServiceType(),
            "CommandHandler not instance of AbstractServiceCmdWorkCommand"));
      }

      // Each handler gets a fresh cluster, host and service built for its own version, so stubbing
      // left over from an earlier handler does not carry over.
      DbCluster cluster = createCluster(123456l, "cluster1", sh.getVersion());
      DbHost host = createHost(123456l, "host1", "host1", cluster);
      DbService mockService = createService(123456l, serviceType + "-1", serviceType, cluster);

      Set<DbRole> roles = mockRoles(sh, cluster, host, mockService, decommissioned);

      // The service reports exactly the mocked roles, which are also passed in the args below.
      when(mockService.getRoles()).thenReturn(roles);

      SvcCmdArgs args = SvcCmdArgs.of(roles);
      @SuppressWarnings("unchecked")
      CmdWorkCommand<DbService, SvcCmdArgs> cwc = (CmdWorkCommand<DbService, SvcCmdArgs>) ch;
      // The generic test passes useWhiteList as true, so whitelisted services that build a
      // different shape are skipped here instead of failing.
      assertConstructWork(sh, mockService, cwc, args, true, roles, decommissioned);
    }
  }

  @Test
  public void testStartAllServicesWhenDecommissioned() {
    testStartAllServices(true);
  }

  @Test
  public void testStartAllServicesWhenCommissioned() {
    testStartAllServices(false);
  }

  /**
   * Lets each specific-service test decide how to unwrap the work, given the same mocked service,
   * args and roles that the generic loop builds.
   */
  private interface StepsValidator {
    void validate(
        ServiceHandler sh,
        DbService service,
        CmdWorkCommand<DbService, SvcCmdArgs> ch,
        SvcCmdArgs args,
        boolean useWhiteList,
        Set<DbRole> roles,
        boolean decommissioned);
  }

  /**
   * Runs the validator once for each handler of the given type, one per version, and requires each
   * one to have a start handler of the expected command type.
   */
  private void testSpecificService(String serviceType, boolean decommissioned, StepsValidator validator) {
    for (ServiceHandler sh : sort(shr.getAllIncludingDisabled())) {
      if (!sh.getServiceType().equals(serviceType)) {
        continue;
      }

      CommandPurpose purpose = getCommandPurpose(decommissioned);
      @SuppressWarnings("unchecked")
      CmdWorkCommand<DbService, SvcCmdArgs> ch =
          (CmdWorkCommand<DbService, SvcCmdArgs>) sh.getServiceCommand(purpose);
      assertNotNull(sh.toString() + " should have a " + purpose + " service command handler", ch);


      if (!(ch instanceof AbstractServiceCmdWorkCommand)) {
        Assert.fail(notInWhiteListfailMsg(sh.getServiceType(),
            "CommandHandler not instance of AbstractServiceCmdWorkCommand"));
      }

      // Unlike the generic loop, the cluster here is built with the handler's service version.
      DbCluster cluster = createCluster(123456l, "cluster1", sh.getServiceVersion());
      DbHost host = createHost(123456l, "host1", "host1", cluster);
      DbService mockService = createService(123456l, serviceType + "-1", serviceType, cluster);

      Set<DbRole> roles = mockRoles(sh, cluster, host, mockService, decommissioned);

      when(mockService.getRoles()).thenReturn(roles);

      SvcCmdArgs args = SvcCmdArgs.of(roles);
      // Passes useWhiteList as false, so a whitelisted service gets no pass inside its own test.
      validator.validate(sh, mockService, ch, args, false, roles, decommissioned);
    }
  }

  private boolean intersects(Range<Release> s1, Range<Release> s2) {
    Preconditions.checkArgument(s1 != null, "Cannot be null");
    Preconditions.checkArgument(s2 != null, "Cannot be null");
    // isConnected is checked first because Guava's intersection throws for ranges that are not
    // connected; connected ranges can still only touch, for example [a,b) and [b,c), giving an
    // empty intersection, which the isEmpty check rules out.
    return s1.isConnected(s2) && !s1.intersection(s2).isEmpty();
  }

  private void testHdfsStart(boolean decommissioned) {
    testSpecificService("HDFS", decommissioned, new StepsValidator() {
      @Override
      public void validate(
          ServiceHandler sh,
          DbService service,
          CmdWorkCommand<DbService, SvcCmdArgs> ch,
          SvcCmdArgs args,
          boolean useWhiteList,
          Set<DbRole> roles,
          boolean decommissioned) {
        // Handlers whose supported range overlaps SERVICE_VERSIONS_SINCE_CDH4 wrap the start in a
        // sequence whose first step is a service-level command; other HDFS handlers must scatter
        // role steps directly.
        if (intersects(sh.getSupportedReleaseRange(), Constants.SERVICE_VERSIONS_SINCE_CDH4)) {
          List<ExecSvcCmdWork> works = Lists.newArrayList();

          // HDFS is explicitly defining starting procedure.
          CmdWork cmdWork = ch.constructWork(service, args);
          SeqCmdWork seqCmdWork = (SeqCmdWork)cmdWork;
          CmdStep step = seqCmdWork.getSteps().get(0);
          works.add((ExecSvcCmdWork) step.getWork());
          String cmdName = getBringUpServiceCommandName(decommissioned);
          Assert.assertEquals(works.get(0).getCmdName(), cmdName);

          CmdWorkCommand<DbService, SvcCmdArgs> svcCmd =
              (CmdWorkCommand<DbService, SvcCmdArgs>) sh.getServiceCommand(works.get(0).getCmdName());

          // The nested command is built with the args carried by the step, not the original args,
          // and the role check then runs with the whitelist off.
          assertConstructWork(sh, service, svcCmd, works.get(0).getArgs(), false, roles, decommissioned);

        } else {
          assertConstructWork(sh, service, ch, args, false, roles, decommissioned);
        }
      }
    });
  }

  @Test
  public void testHdfsStartSupportsDecommissioned() {
    testHdfsStart(true);
  }

  @Test
  public void testHdfsStartSupportsCommissioned() {
    testHdfsStart(false);
  }

  /**
   * ZooKeeper is driven through execute and update on its handler instead of constructWork, so it
   * needs neither testSpecificService nor the command-type check.
   */
  private void testZooKeeperStart(boolean decommissioned) {
    for (ServiceHandler sh : sort(shr.getAllIncludingDisabled())) {
      if (!sh.getServiceType().equals("ZOOKEEPER")) {
        continue;
      }

      String serviceType = sh.getServiceType();
      CommandPurpose purpose = getCommandPurpose(decommissioned);
      ServiceCommandHandler<SvcCmdArgs> ch = (ServiceCommandHandler<SvcCmdArgs>) sh.getServiceCommand(purpose);

      DbCluster cluster = createCluster(123456l, "cluster1", sh.getServiceVersion());
      DbHost host = createHost(123456l, "host1", "host1", cluster);
      DbService mockService = createService(123456l, serviceType + "-1", serviceType, cluster);

      Set<DbRole> roles = mockRoles(sh, cluster, host, mockService, decommissioned);

      when(mockService.getRoles()).thenReturn(roles);

      SvcCmdArgs args = SvcCmdArgs.of(roles);
      assertConstructWorkZooKeeper(sh, mockService, ch, args, roles, decommissioned);
    }
  }

  @Test
  public void testZooKeeperStartSupportsDecommissioned() {
    testZooKeeperStart(true);
  }

  @Test
  public void testZooKeeperStartSupportsCommissioned() {
    testZooKeeperStart(false);
  }

  private void testYarnStart(boolean decommissioned) {
    testSpecificService("YARN", decommissioned, new StepsValidator() {
      @Override
      public void validate(
          ServiceHandler sh,
          DbService service,
          CmdWorkCommand<DbService, SvcCmdArgs> ch,
          SvcCmdArgs args,
          boolean useWhiteList,
          Set<DbRole> roles,
          boolean decommissioned) {
        // Within SERVICE_VERSIONS_CDH5_0_0_TO_CDH5_2_0 the sequence's first two steps are both
        // service-level commands with the bring-up name; any later steps are not inspected.
        if (intersects(sh.getSupportedReleaseRange(), Constants.SERVICE_VERSIONS_CDH5_0_0_TO_CDH5_2_0)) {
          List<ExecSvcCmdWork> works = Lists.newArrayList();
          String cmdName = getBringUpServiceCommandName(decommissioned);

          CmdWork cmdWork = ch.constructWork(service, args);
          SeqCmdWork seqCmdWork = (SeqCmdWork)cmdWork;

          CmdStep step = seqCmdWork.getSteps().get(0);
          works.add((ExecSvcCmdWork) step.getWork());
          step = seqCmdWork.getSteps().get(1);
          works.add((ExecSvcCmdWork) step.getWork());

          Assert.assertEquals(works.get(0).getCmdName(), cmdName);
          Assert.assertEquals(works.get(1).getCmdName(), cmdName);
          assertConstructWorkYarn(sh, service, works, roles, decommissioned);
        } else {
          // Handlers outside that range must return a scatter of role steps directly.
          assertConstructWork(sh, service, ch, args, false, roles, decommissioned);
        }
      }
    });
  }

  @Test
  public void testYarnSupportsDecommissioned() {
    testYarnStart(true);
  }

  @Test
  public void testYarnSupportsCommissioned() {
    testYarnStart(false);
  }

  private List<ServiceHandler> sort(Set<ServiceHandler> unsorted) {
    // Compare by type first, then by version
    Comparator<ServiceHandler> comparator = new Comparator<ServiceHandler>() {
      public int compare(ServiceHandler a, ServiceHandler b) {
        // Orders by service type and then by version, for example two HDFS handlers end up next to
        // each other with the lower version first.
        int status = a.getServiceType().compareTo(b.getServiceType());
        if (status == 0) {
          return a.getVersion().compareTo(b.getVersion());
        }
        return status;
      }
    };

    // Sorts a copy, so the set from the registry is left unchanged.
    List<ServiceHandler> sorted = Lists.newArrayList(unsorted);
    Collections.sort(sorted, comparator);
    return sorted;
  }
}
