/*
 * Checks how GracefulStopServiceCommand chooses its work from the selected roles. before() stubs a
 * chain in which the service resolves to sh, and sh's config spec yields a stop_timeout param that
 * extracts 100 from any map; the service has two roles. Selecting one of the two roles gives a
 * single ExecSvcCmdWork. Selecting both gives a SeqCmdWork whose first step is a
 * StopServiceCmdWork and whose second step is an ExecSvcCmdWork.
 */
package com.wellerix.cmf.service.csd.components;

import static com.wellerix.cmf.command.SvcCmdArgs.ofRoles;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.csd.descriptors.GracefulStopDescriptor;
import com.wellerix.csd.descriptors.RunnerDescriptor;
import com.google.common.collect.ImmutableSet;

import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class GracefulStopServiceCommandTest {
  private ServiceDataProvider sdp = MockUtil.mockSdp();
  @Mock
  private ServiceHandler sh;
  @Mock
  private ConfigSpec cfgSpec;
  @Mock
  private NumericParamSpec timeoutPs;
  @Mock
  private GracefulStopDescriptor desc;
  @Mock
  private RunnerDescriptor runner;

  @Mock
  private DbService service;
  @Mock
  private DbRole role1;
  @Mock
  private DbRole role2;

  @Before
  public void before() throws ParamParseException {
    when(sdp.getServiceHandlerRegistry().get(service)).thenReturn(sh);
    when(sh.getConfigSpec()).thenReturn(cfgSpec);
    doReturn(timeoutPs).when(cfgSpec)
        .getParam("stop_timeout");
    // Any config map yields 100, which testStopService expects as the first step's timeout.
    doReturn(100L).when(timeoutPs)
        .extractFromStringMapNoVersion(any(Map.class));
    when(desc.getRunner()).thenReturn(runner);

    when(desc.getMasterRole()).thenReturn("master");

    when(service.getRoles()).thenReturn(ImmutableSet.of(role1, role2));

    when(service.getServiceType()).thenReturn("csd_myService");
  }

  @Test
  public void testSelectRolesJustAbruptStop() {
    GracefulStopServiceCommand cmd =
        new GracefulStopServiceCommand(sdp, sh, desc);

    CmdWork work = cmd.constructWork(service, ofRoles(role1));

    Assert.assertTrue(work instanceof ExecSvcCmdWork);
  }

  @Test
  public void testStopService() {
    GracefulStopServiceCommand cmd =
        new GracefulStopServiceCommand(sdp, sh, desc);

    CmdWork work = cmd.constructWork(service, ofRoles(role1, role2));

    Assert.assertTrue(work instanceof SeqCmdWork);
    SeqCmdWork seqWork = (SeqCmdWork) work;

    CmdStep stepOne = seqWork.getSteps().get(0);

    // Traces to the stop_timeout stub: extractFromStringMapNoVersion returns 100, so the step
    // timeout is 100.
    Assert.assertEquals(100, stepOne.getTimeout());
    // The first step may fail without failing the sequence; the second step, checked below, may
    // not.
    Assert.assertTrue(stepOne.ignoreFailure());
    Assert.assertTrue(stepOne.getWork() instanceof StopServiceCmdWork);

    CmdStep stepTwo = seqWork.getSteps().get(1);

    Assert.assertFalse(stepTwo.ignoreFailure());
    Assert.assertTrue(stepTwo.getWork() instanceof ExecSvcCmdWork);

    ExecSvcCmdWork wrk = (ExecSvcCmdWork) stepTwo.getWork();
    // The second step's work is flagged to be skipped when unavailable.
    Assert.assertTrue(wrk.getSkipIfUnavailable());
  }
}
