/*
 * Checks how RunnerDescriptorProcessFactory builds a DbProcess for a role from a program name,
 * arguments, environment maps and exit codes. The factory is a Mockito spy whose two
 * variable-provider creators are replaced, so ${...} placeholders resolve through mocks that the
 * tests control. prepareRoleHandler must run before makeProcess. It installs the current
 * CmfEntityManager, a dependency list for the role's service, with an optional ZooKeeper service,
 * and the role handler's environment, user, group and generated configuration. The entity manager
 * is cleared after each test so it does not carry over to the next one.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.descriptors.RunnerDescriptor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

@RunWith(MockitoJUnitRunner.class)
public class RunnerDescriptorProcessFactoryTest {
  @Mock
  private DbService service;
  @Mock
  private DbRole role;
  @Mock
  private DynamicDaemonRoleHandler rh;
  @Mock
  private RunnerDescriptor runner;
  @Mock
  private DynamicServiceHandler sh;
  @Mock
  private ServiceDataProvider sdp;
  @Mock
  private ServiceHandlerRegistry shr;
  @Mock
  private CsdVariableProvider csdVariableProvider;
  @Mock
  private ReferencedVariableProvider referencedVariableProvider;
  @Mock
  private CmfEntityManager cmfEM;
  @Mock
  private DbHost host;

  @Rule
  public final ExpectedException exception = ExpectedException.none();

  private RunnerDescriptorProcessFactory maker;
  /**
   * These fields are the defaults that setup stubs onto the runner; the delegation test relies on
   * them matching the values the runner-based overload passes on.
   */
  private String processName = "processName";
  private String programName = "myScript";
  private List<String> args = ImmutableList.of("arg1");
  private Map<String, String> env = ImmutableMap.of("key", "value");
  /**
   * The referenced environment is empty here, which lets the delegation test's stub match by
   * equality.
   */
  private Map<String, String> referencedEnv = ImmutableMap.of();

  @Before
  public void setup() {
    Mockito.when(runner.getProgram()).thenReturn(programName);
    Mockito.when(runner.getArgs()).thenReturn(args);
    Mockito.when(runner.getEnvironmentVariables()).thenReturn(env);

    // By default, the provider answers with the variable name itself, so an unstubbed ${x}
    // resolves to "x". Per-test stubs on specific names override this.
    Mockito.when(csdVariableProvider.provide(Mockito.anyString())).thenAnswer(new Answer<String>() {
      @Override
      public String answer(InvocationOnMock invocation) throws Throwable {
        return (String) invocation.getArguments()[0];
      }
    });

    Mockito.when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    // The spy keeps the real factory behaviour but allows selected methods to be replaced.
    // doReturn is used so that the real creator methods are never invoked while stubbing.
    maker = Mockito.spy(CsdTestUtils.createRunnerDescriptorProcessFactory(sdp));
    Mockito.doReturn(csdVariableProvider).when(maker).createCsdVariableProvider(Mockito.any(DbRole.class), Mockito.any(DaemonRoleHandler.class));
    Mockito.doReturn(referencedVariableProvider).when(maker).createReferencedVariableProvider();
  }

  @After
  public void after() {
    // This undoes the setCurrentCmfEntityManager call in prepareRoleHandler, so the mock entity
    // manager does not leak into later tests.
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  @Test
  public void testBuildProcessName() {
    String serviceType = "MY_SERVICE";
    String roleName = "myRoleName";
    String suffix = "suffix";

    Mockito.when(rh.getServiceHandler()).thenReturn(sh);
    Mockito.when(sh.getServiceType()).thenReturn(serviceType);
    Mockito.when(rh.getRoleName()).thenReturn(roleName);

    // Worked example: service type "MY_SERVICE" is lower-cased to "my_service", role name
    // "myRoleName" is upper-cased to "MYROLENAME", and these are joined with the suffix using
    // dashes.
    String eProcessName = "my_service-MYROLENAME-suffix";
    String aProcessName = maker.buildProcessName(rh, suffix);
    Assert.assertEquals(aProcessName, eProcessName);
  }

  @Test
  public void testMakeProcess() {
    String user = "user";
    String group = "group";
    byte[] configuration = "config".getBytes();
    Map<String, String> newEnv = ImmutableMap.of("key", "value", "something", "else");

    prepareRoleHandler(user, group, configuration, false, newEnv);

    // The two nulls are the referenced environment and the expected exit codes.
    DbProcess process = maker.makeProcess(processName, role, rh, programName, args, env, null, null);
    Assert.assertEquals(processName, process.getName());
    // The process always runs the fixed csd/csd.sh wrapper, and the descriptor's program name is
    // passed to it through CM_CSD_SCRIPT instead.
    Assert.assertEquals("csd/csd.sh", process.getProgram());
    Assert.assertEquals(args, process.getArgumentsAsList());
    // Worked count: the passed env has "key", and the role handler env has "key" and "something".
    // The shared key merges, leaving two entries, and CM_CSD_SCRIPT makes three.
    Assert.assertEquals(3, process.getEnvironment().size());
    Assert.assertEquals(programName, process.getEnvironment().get("CM_CSD_SCRIPT"));
    Assert.assertTrue(process.getStatusLinks().isEmpty());
    Assert.assertEquals(configuration, process.getConfigurationData());
    Assert.assertEquals(user, process.getUser());
    Assert.assertEquals(group, process.getGroup());
    // Passing null exit codes yields an empty set, not null.
    Assert.assertEquals(ImmutableSet.of(), process.getExpectedExitCodes());
  }

  @Test
  public void testMakeProcessWithVariables() {
    String user = "theuser";
    String group = "group";
    byte[] configuration = "config".getBytes();
    Map<String, String> env = ImmutableMap.of("key", "value",
        "user", "${user}");
    List<String> args = ImmutableList.of("arg1", "${var1}");
    List<String> expectedArgs = ImmutableList.of("arg1", "var1Value");

    prepareRoleHandler(user, group, configuration, false, env);

    // These stubs override the identity default from setup, so ${var1} becomes "var1Value" in the
    // args and ${user} becomes "theuser" in the env.
    Mockito.when(csdVariableProvider.provide("var1")).thenReturn("var1Value");
    Mockito.when(csdVariableProvider.provide("user")).thenReturn("theuser");


    DbProcess process = maker.makeProcess(processName, role, rh, programName, args, env, null, null);
    Assert.assertEquals(expectedArgs, process.getArgumentsAsList());
    Assert.assertTrue(process.getEnvironment().get("key").equals("value"));
    Assert.assertTrue(process.getEnvironment().get("user").equals("theuser"));
    Assert.assertEquals(user, process.getUser());
  }

  @Test
  public void testMakeProcessWithReferencedVariables() {
    String user = "theuser";
    String group = "group";
    byte[] configuration = "config".getBytes();
    Map<String, String> env = ImmutableMap.of("user", "${user}");
    // Referenced variables resolve through the separate referenced provider, not the CSD variable
    // provider.
    Map<String, String> referencedEnv = ImmutableMap.of("CURRENT_CM_VERSION", "${cm_version}");
    List<String> args = ImmutableList.of("arg1", "${var1}");
    List<String> expectedArgs = ImmutableList.of("arg1", "var1Value");

    prepareRoleHandler(user, group, configuration, false, env);

    Mockito.when(csdVariableProvider.provide("user")).thenReturn("theuser");
    Mockito.when(csdVariableProvider.provide("var1")).thenReturn("var1Value");
    Mockito.when(referencedVariableProvider.provide("cm_version")).thenReturn("5.14.0");

    DbProcess process = maker.makeProcess(processName, role, rh, programName, args, env, referencedEnv, null);
    Assert.assertEquals(expectedArgs, process.getArgumentsAsList());
    Assert.assertTrue(process.getEnvironment().get("user").equals("theuser"));
    Assert.assertTrue(process.getEnvironment().get("CURRENT_CM_VERSION").equals("5.14.0"));
    Assert.assertEquals(user, process.getUser());
    Assert.assertEquals(group, process.getGroup());
  }

  @Test
  public void testMakeProcessWithInvalidReferencedVariables() {
    // The referenced provider is never stubbed for this name, so it has no value and makeProcess
    // is expected to throw with this message.
    exception.expect(IllegalArgumentException.class);
    exception.expectMessage("The variable [${unknown_referenced_variable}] " +
        "does not have a corresponding value.");

    String user = "theuser";
    String group = "group";
    byte[] configuration = "config".getBytes();
    Map<String, String> referencedEnv = ImmutableMap.of("RANDOM_ENV", "${unknown_referenced_variable}");
    List<String> args = ImmutableList.of("arg1", "${var1}");

    // The env passed in is the field env, not a local; only the referenced map holds the
    // unresolvable placeholder.
    prepareRoleHandler(user, group, configuration, false, env);

    maker.makeProcess(processName, role, rh, programName, args, env, referencedEnv, null);
  }

  @Test
  public void testMakeProcessNullEnvVars() {
    String user = "user";
    String group = "group";
    byte[] configuration = "config".getBytes();

    prepareRoleHandler(user, group, configuration, false, ImmutableMap.of());

    // With a null passed env and an empty role handler env, only CM_CSD_SCRIPT remains.
    DbProcess process = maker.makeProcess(processName, role, rh, programName, args, null, null, null);
    Assert.assertEquals(1, process.getEnvironment().size());
    Assert.assertEquals(programName, process.getEnvironment().get("CM_CSD_SCRIPT"));
  }

  @Test
  public void testMakeProcessWithExpectedExitCodes() {
    String user = "user";
    String group = "group";
    byte[] configuration = "config".getBytes();
    ImmutableSet<Integer> exitCodes = ImmutableSet.of(0, 2, 3);
    prepareRoleHandler(user, group, configuration, false, ImmutableMap.of());

    // The exit code set is passed through unchanged and read back as the process's expected exit
    // codes.
    DbProcess process = maker.makeProcess(processName, role, rh, programName, args, null, null, exitCodes);
    Assert.assertEquals(1, process.getEnvironment().size());
    Assert.assertEquals(programName, process.getEnvironment().get("CM_CSD_SCRIPT"));
    Assert.assertEquals(exitCodes, process.getExpectedExitCodes());
  }

  @Test
  public void testMakeWithZkDependency() {
    String user = "user";
    String group = "group";
    byte[] configuration = "config".getBytes();
    prepareRoleHandler(user, group, configuration, true, ImmutableMap.of());

    // This overload takes no exit codes. With a ZooKeeper dependency, the client environment adds
    // ZK_QUORUM, which brings the count to two.
    DbProcess process = maker.makeProcess(processName, role, rh, programName, args, null, null);
    Assert.assertEquals(2, process.getEnvironment().size());
    Assert.assertEquals(programName, process.getEnvironment().get("CM_CSD_SCRIPT"));
    Assert.assertEquals("foo:2181", process.getEnvironment().get("ZK_QUORUM"));
  }

  @Test
  public void testSafetyValveEnvCanOverride() {
    String user = "user";
    String group = "group";
    byte[] configuration = "config".getBytes();
    // The role handler's own environment sets ZK_QUORUM to a different value, and the test expects
    // that value to win over the one derived from the dependency.
    prepareRoleHandler(user, group, configuration, true, ImmutableMap.of(
            "ZK_QUORUM", "anotherhost.test" + ":" + "44181"));

    DbProcess process = maker.makeProcess(processName, role, rh, programName, args, null, null);
    Assert.assertEquals("anotherhost.test:44181", process.getEnvironment().get("ZK_QUORUM"));
  }

  @Test
  public void testMakeWithKerberizedZkDependency() {
    String user = "user";
    String group = "group";
    byte[] configuration = "config".getBytes();
    prepareRoleHandler(user, group, configuration, true, ImmutableMap.of());

    // With credentials required, the ZooKeeper principal name is consulted; the expected env size
    // depends on what that principal name is.
    Mockito.when(rh.requiresCredentials(cmfEM, role)).thenReturn(true);

    // These calls read back stubbed mocks to reach the ZooKeeper service created in
    // prepareRoleHandler, since it is local to that method.
    List<DbService> deps = sh.getDependencies(cmfEM, service, false).getSatisfied();
    Assert.assertEquals(1, deps.size());
    DbService zk = deps.get(0);
    // shr.get(zk) returns the ZooKeeper handler mock, so this stubs the principal name on that
    // handler.
    Mockito.when(shr.get(zk).getKerberosPrincipalName(zk)).thenReturn("zookeeper");

    DbProcess process = maker.makeProcess(processName, role, rh, programName, args, null, null);
    // the default ZK principal name doesn't cause this env var to be added
    Assert.assertEquals(2, process.getEnvironment().size());
    Assert.assertEquals(null, process.getEnvironment().get("ZK_PRINCIPAL_NAME"));

    // A non-default principal name adds ZK_PRINCIPAL_NAME, making three env entries alongside
    // CM_CSD_SCRIPT and ZK_QUORUM.
    Mockito.when(shr.get(zk).getKerberosPrincipalName(zk)).thenReturn("ZK_TEST_PRINC");
    process = maker.makeProcess(processName, role, rh, programName, args, null, null);
    Assert.assertEquals(3, process.getEnvironment().size());
    Assert.assertEquals("ZK_TEST_PRINC", process.getEnvironment().get("ZK_PRINCIPAL_NAME"));
  }

  /**
   * This stubs everything makeProcess reads for the role. It must be called before makeProcess,
   * and newEnv becomes the role handler's environment for the empty config data map.
   */
  private void prepareRoleHandler(String user, String group,
                                  byte[] configuration,
                                  boolean addZkDependency,
                                  Map<String, String> newEnv) {
    // This installs the mock as the current entity manager, because the dependency lookups below
    // are keyed on cmfEM; the after() method clears it again.
    CmfEntityManager.setCurrentCmfEntityManager(cmfEM);
    ServiceHandler.DependencyList depList = Mockito.mock(ServiceHandler.DependencyList.class);
    if (addZkDependency) {
      // The ZooKeeper service mock reports type ZOOKEEPER and a fixed version. Its own dependency
      // list is empty, so resolution stops there.
      DbService zk = Mockito.mock(DbService.class);
      Mockito.when(depList.getSatisfied()).thenReturn(ImmutableList.of(zk));
      Mockito.when(zk.getServiceType()).thenReturn("ZOOKEEPER");
      Mockito.when(zk.getServiceVersion()).thenReturn(CdhReleases.CDH5_7_0);

      ServiceHandler.DependencyList zkDep = Mockito.mock(ServiceHandler.DependencyList.class);
      Mockito.when(zkDep.getSatisfied()).thenReturn(ImmutableList.<DbService>of());
      ZooKeeperServiceHandler zkSH = Mockito.mock(ZooKeeperServiceHandler.class);
      Mockito.when(shr.get(zk)).thenReturn(zkSH);
      Mockito.when(zkSH.getDependencies(cmfEM, zk, false)).thenReturn(zkDep);

      ConfigHelper ch = Mockito.mock(ConfigHelper.class);
      // The config helper resolves the service's ZOOKEEPER dependency to the same mock, and the
      // ZooKeeper handler supplies ZK_QUORUM=foo:2181 as the client environment.
      Mockito.when(ch.getDependencyTypeFromChain(service, cmfEM,
          "ZOOKEEPER")).thenReturn(zk);
      Mockito.when(sdp.getConfigHelper()).thenReturn(ch);
      Mockito.when(zkSH.getEnvironmentVariablesForClients(zk))
          .thenReturn(ImmutableMap.of("ZK_QUORUM", "foo:2181"));
    } else {
      // With no ZooKeeper dependency, the service has no satisfied dependencies at all.
      Mockito.when(depList.getSatisfied()).thenReturn(ImmutableList.<DbService>of());
    }
    Mockito.when(shr.get(service)).thenReturn(sh);
    Mockito.when(sh.getDependencies(cmfEM, service, false)).thenReturn(depList);
    Mockito.when(role.getService()).thenReturn(service);
    Mockito.when(role.getHost()).thenReturn(host);

    Map<String, String> statusLinks = ImmutableMap.of();
    // Both maps are empty, and the same configData instance is used as the key for every role
    // handler stub below, so the stubs match only that map.
    Map<String, Object> configData = ImmutableMap.of();

    // Named mocks make failure messages readable. User and group are stubbed both on the role
    // handler and on these param specs, so either lookup path yields the same values.
    StringParamSpec userParam = Mockito.mock(StringParamSpec.class, "user");
    StringParamSpec groupParam = Mockito.mock(StringParamSpec.class, "group");
    Mockito.when(rh.getEnvironment(role, configData)).thenReturn(newEnv);
    Mockito.when(rh.prepareConfiguration(role)).thenReturn(configData);
    Mockito.when(rh.getProcessUserParamSpec()).thenReturn(userParam);
    Mockito.when(rh.getProcessGroupParamSpec()).thenReturn(groupParam);
    Mockito.when(rh.getProcessUser(configData)).thenReturn(user);
    Mockito.when(rh.getProcessGroup(configData)).thenReturn(group);
    Mockito.when(userParam.extract(configData)).thenReturn(user);
    Mockito.when(groupParam.extract(configData)).thenReturn(group);
    Mockito.when(rh.getStatusLinks(role)).thenReturn(statusLinks);
    Mockito.when(rh.generateConfiguration(role, configData)).thenReturn(configuration);
    // The host's config map reuses the empty status-links map.
    Mockito.when(host.getConfigsMap()).thenReturn(statusLinks);
  }

   @Test
  public void testMakeProcessDelegation() {
    DbProcess process = Mockito.mock(DbProcess.class);
    // Null exit codes from the runner must flow through as the last argument for the stub below to
    // match.
    Mockito.when(runner.getExpectedExitCodes()).thenReturn(null);
    // The eight-argument overload is stubbed with the values setup placed on the runner, so a
    // match proves the runner-based overload forwards exactly those values.
    Mockito.doReturn(process).when(maker).makeProcess(processName, role, rh, programName, args, env, referencedEnv, null);

    // This overload reads the program, args, env and exit codes from the runner, and verify
    // confirms it delegates exactly once.
    DbProcess aProcess = maker.makeProcess(processName, role, rh, runner);
    Assert.assertEquals(aProcess, process);
    Mockito.verify(maker, Mockito.times(1)).makeProcess(processName, role, rh, programName, args, env, referencedEnv, null);
  }
}
