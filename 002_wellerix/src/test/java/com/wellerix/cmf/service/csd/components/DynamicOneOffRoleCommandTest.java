/*
 * Checks that DynamicOneOffRoleCommand reports the values of its RoleCommandDescriptor and hands
 * process creation to a RunnerDescriptorProcessFactory. setup stubs the descriptor and wraps a
 * real command, built from the role handler, data provider, descriptor and factory, in a Mockito
 * spy. The first test reads name, label, help, role state, internal flag and exit codes back, then
 * derives a process name through the real factory method. The second stubs getProcessName on the
 * spy and checks that makeProcess returns whatever the factory builds.
 */
package com.wellerix.cmf.service.csd.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyListOf;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.csd.descriptors.CsdRoleState;
import com.wellerix.csd.descriptors.RoleCommandDescriptor;
import com.wellerix.csd.descriptors.RunnerDescriptor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Mockito 1's runner, which does not report stubs left unused, and testCmd is a spy so single
 * methods can be stubbed while the rest run for real.
 */
@RunWith(MockitoJUnitRunner.class)
public class DynamicOneOffRoleCommandTest {

  /**
   * Not passed to the command; it is only reached through rh.getServiceHandler() when the process
   * name is built.
   */
  @Mock private DynamicServiceHandler sh;
  @Mock private DynamicDaemonRoleHandler rh;
  @Mock private ServiceDataProvider sdp;
  @Mock private RoleCommandDescriptor desc;
  /**
   * Returned by desc.getCommandRunner(); testMakeProcess expects this same runner to reach the
   * factory.
   */
  @Mock private RunnerDescriptor cmdRunner;
  @Mock private RunnerDescriptorProcessFactory processFactory;

  private DynamicOneOffRoleCommand testCmd;

  @Before
  public void setup() {
    when(desc.getCommandRunner()).thenReturn(cmdRunner);
    when(desc.getName()).thenReturn("fooCmd");
    when(desc.getLabel()).thenReturn("fooLabel");
    when(desc.getDescription()).thenReturn("fooHelp");
    when(desc.getRequiredRoleState()).thenReturn(CsdRoleState.STOPPED);
    // A null exit-code set from the descriptor makes the command fall back to a set holding only
    // 0, as the first test asserts.
    when(desc.getExpectedExitCodes()).thenReturn(null);
    when(desc.isInternal()).thenReturn(true);
    // The spy lets testMakeProcess replace getProcessName alone while makeProcess itself runs for
    // real.
    testCmd = spy((new DynamicOneOffRoleCommand(rh, sdp, desc, processFactory)));
  }

  @Test
  public void testDynamicOneOffRoleCommand()  {
    assertEquals("fooCmd", testCmd.getName());
    assertEquals("fooLabel", testCmd.getDisplayName());
    assertEquals("fooHelp", testCmd.getHelp());
    // The descriptor's CsdRoleState.STOPPED must come back as the model's RoleState.STOPPED.
    assertEquals(RoleState.STOPPED, testCmd.getRequiredRoleState());
    assertEquals(CommandEventCode.EV_DYNAMIC_ROLE_COMMAND_EXECUTED, testCmd.getCommandEventCode());
    assertTrue(testCmd.isInternal());
    assertEquals(Collections.singleton(0), testCmd.getExpectedExitCodes());

    // Check explicit override of exit codes.
    when(desc.getExpectedExitCodes()).thenReturn(ImmutableSet.of(0, 1));
    // The stub changes after the command was built, so this passes only if the command asks the
    // descriptor on each call.
    assertEquals(ImmutableSet.of(0, 1), testCmd.getExpectedExitCodes());

    // Check process name.
    when(rh.getServiceHandler()).thenReturn(sh);
    when(sh.getServiceType()).thenReturn("FOOSERVICE");
    when(rh.getRoleName()).thenReturn("FOOROLE");
    // thenCallRealMethod runs the factory's real name builder on the mock, which then reads the
    // service type and role name from the stubs above.
    when(processFactory.buildProcessName(rh, "fooCmd")).thenCallRealMethod();

    // Worked case: service type FOOSERVICE is lower-cased to fooservice, the role name FOOROLE is
    // kept as is, and the command name fooCmd follows, all joined by hyphens.
    assertEquals("fooservice-FOOROLE-fooCmd", testCmd.getProcessName());

    when(rh.getProcessUserParamSpec()).thenReturn(CommonParamSpecs.processUserName("fooUser"));
    when(rh.getProcessGroupParamSpec()).thenReturn(CommonParamSpecs.processGroupName("fooGroup"));

    Map<String, Object> confData = Maps.newHashMap();
    confData.put("process_username", "fooUser");
    confData.put("process_groupname", "fooGroup");

    when(rh.prepareConfiguration(any(DbRole.class))).thenReturn(confData);
    when(rh.generateConfiguration(any(DbRole.class), eq(confData), anyListOf(ConfigFilesTransform.class))).thenReturn("fooConf".getBytes());

    when(desc.getCommandRunner()).thenReturn(cmdRunner);
    when(cmdRunner.getArgs()).thenReturn(ImmutableList.of("foo", "bar"));
    Map<String, String> env = Maps.newHashMap();
    env.put("X", "x");
    env.put("Y", "y");
    when(cmdRunner.getEnvironmentVariables()).thenReturn(env);
    when(cmdRunner.getProgram()).thenReturn("fooProgram");
  }

  @Test
  public void testMakeProcess() {
    String procName = "foobar";
    DbRole role = mock(DbRole.class);

    // doReturn is needed because when(testCmd.getProcessName()) on a spy would run the real method
    // first, and that method needs role handler stubs this test does not set.
    doReturn(procName).when(testCmd).getProcessName();

    DbProcess proc = mock(DbProcess.class);
    // Stubbed for these exact arguments only; any other name, role, handler or runner passed in
    // would make the mock return null and the assertion fail.
    when(processFactory.makeProcess(procName, role, rh, cmdRunner)).thenReturn(proc);

    // The second argument is null here; the assertion shows makeProcess still reaches the factory
    // with it.
    DbProcess cmdProc = testCmd.makeProcess(role, null);
    assertEquals(proc, cmdProc);
  }
}
