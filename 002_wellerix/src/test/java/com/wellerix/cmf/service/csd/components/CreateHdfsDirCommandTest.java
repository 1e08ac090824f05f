/*
 * Unit tests for CreateHdfsDirCommand, driven entirely by Mockito mocks of the service handler,
 * descriptor, interpolator and variable provider. Setup stubs the descriptor's fields and wraps
 * the command in a spy, so that createCsdVariableProvider returns the mocked provider. The tests
 * check that name, label, help, permissions and directory description are taken from the
 * descriptor. User and group must come from the handler's param specs, the event code must be
 * fixed, and the directory path must go through the interpolator.
 */
package com.wellerix.cmf.service.csd.components;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.descriptors.CreateHdfsDirDescriptor;
import com.google.common.collect.ImmutableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Unit tests for {@link CreateHdfsDirCommand}
 */
@RunWith(MockitoJUnitRunner.class)
public class CreateHdfsDirCommandTest {

  @Mock private DbService service;
  @Mock private DynamicServiceHandler sh;
  @Mock private CreateHdfsDirDescriptor desc;
  @Mock private StringInterpolator interpolator;
  @Mock private CsdVariableProvider provider;
  @Mock private ParamSpec ps;
  private static StringParamSpec userPS;
  private static StringParamSpec groupPS;

  private static final ServiceDataProvider sdp = MockUtil.mockSdp();
  /**
   * Static but reassigned in each setup run, so every test gets a fresh spy.
   */
  private static CreateHdfsDirCommand cmd;

  @Before
  public void setup() throws ParamParseException {
    when(desc.getName()).thenReturn("fooName");
    when(desc.getLabel()).thenReturn("fooLabel");
    when(desc.getDescription()).thenReturn("fooCmdDesc");
    when(desc.getPermissions()).thenReturn("755");
    when(desc.getDirectoryDescription()).thenReturn("fooDirDesc");

    // A spy lets a single method be stubbed while the rest stays real; doReturn stubs it without
    // calling the real createCsdVariableProvider.
    cmd = spy(new CreateHdfsDirCommand(sh, sdp, desc, interpolator));
    doReturn(provider).when(cmd).createCsdVariableProvider(service);
    // Given the empty service config map below, getUser and getGroup are expected to resolve to
    // "fooUser" and "fooGroup" from these specs.
    userPS = CommonParamSpecs.processUserName("fooUser");
    groupPS = CommonParamSpecs.processGroupName("fooGroup");
    when(sh.getServiceDataProvider()).thenReturn(sdp);
    when(sh.getProcessUserParamSpec()).thenReturn(userPS);
    when(sh.getProcessGroupParamSpec()).thenReturn(groupPS);
    // The handler version and the service version both return this same release object.
    Release release = CdhReleases.of(1);
    when(sh.getVersion()).thenReturn(release);
    // An empty config map means no service-level value overrides the param spec values.
    when(service.getServiceConfigsMap()).thenReturn(ImmutableMap.of());
    when(service.getServiceVersion()).thenReturn(release);
  }

  @Test
  public void testCommandMethods() throws ParamParseException {
    assertEquals("fooName", cmd.getName());
    assertEquals("fooLabel", cmd.getDisplayName());
    assertEquals("fooCmdDesc", cmd.getHelp());
    // Unlike the other values, the event code is not stubbed on the descriptor;
    // EV_HDFS_DIR_CREATED is expected from the command itself.
    assertEquals(CommandEventCode.EV_HDFS_DIR_CREATED, cmd.getCommandEventCode());
    assertEquals("755", cmd.getPerms(service));
    assertEquals("fooDirDesc", cmd.getDirectoryDescription(service));
    assertEquals("fooUser", cmd.getUser(service));
    assertEquals("fooGroup", cmd.getGroup(service));
  }

  @Test
  public void testGetDirectory() {
    String path = "/foobar";
    when(desc.getPath()).thenReturn(path);
    // The interpolator is stubbed to return "/foobar" unchanged, so the assertion only passes when
    // the descriptor path is interpolated with the spied provider and flag true.
    when(interpolator.interpolate(path, provider, true)).thenReturn(path);
    assertEquals(path, cmd.getDirectoryName(service));
    // verify confirms the interpolation call actually took place with exactly these arguments.
    verify(interpolator).interpolate(path, provider, true);
  }
}
