/*
 * Checks how AbstractCreateDirCommand picks the user for a directory operation: the process user
 * when the service needs no credentials and the Kerberos principal when it does. setup wires mocks
 * of the service, its handler and the data provider, and mock(boolean) then stubs
 * requiresCredentials for each test before getUser is called. MockCreateDirCommand fills the
 * abstract methods with null only so that the class can be instantiated.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableMap;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Tests for AbstractCreateDirCommand.
 */
@RunWith(MockitoJUnitRunner.class)
public class AbstractCreateDirCommandTest {
  /**
   * Expected getUser results: USER builds the handler's process user spec, and PRINCIPAL is what
   * the mocked handler returns as the Kerberos principal.
   */
  private static final String USER = "user";
  private static final String PRINCIPAL = "principal";

  @Mock private DbService service;
  @Mock private AbstractServiceHandler sh;
  @Mock private ServiceDataProvider sdp;
  @Mock private ScmParamTrackerStore scmParamTrackerStore;

  private AbstractCreateDirCommand createDirCommand;

  /**
   * Handed out as the handler's process user spec; the non-secure test expects getUser to yield
   * USER through it while the service config map is empty.
   */
  private static final StringParamSpec USER_PARAM_SPEC = CommonParamSpecs.processUserName(USER);

  @Before
  public void setup() {
    // An empty config map means no service setting overrides the process user.
    Mockito.when(service.getServiceConfigsMap()).thenReturn(ImmutableMap.<String, String>of());
    Mockito.when(service.getServiceVersion()).thenReturn(CdhReleases.CDH5_0_0);

    Mockito.when(sh.getKerberosPrincipalName(service)).thenReturn(PRINCIPAL);
    Mockito.when(sh.getVersion()).thenReturn(CdhReleases.CDH5_0_0);
    Mockito.when(sh.getServiceDataProvider()).thenReturn(sdp);
    Mockito.when(sh.getProcessUserParamSpec()).thenReturn(USER_PARAM_SPEC);
    Mockito.when(sdp.getScmParamTrackerStore()).thenReturn(scmParamTrackerStore);

    createDirCommand = new MockCreateDirCommand(sh, sdp);
  }

  @Test
  public void testGetUserNonSecure() throws ParamParseException {
    mock(false);
    Assert.assertEquals(USER, createDirCommand.getUser(service));
  }

  @Test
  public void testGetUserSecure() throws ParamParseException {
    mock(true);
    Assert.assertEquals(PRINCIPAL, createDirCommand.getUser(service));
  }

  /**
   * Stubs requiresCredentials for any entity manager and service, so the result does not depend on
   * which arguments getUser passes.
   */
  public void mock(boolean secure) {
    Mockito.when(sh.requiresCredentials(Mockito.any(CmfEntityManager.class), Mockito.any(DbService.class)))
        .thenReturn(secure);
  }

  /**
   * Every overridden method returns null, so it is only usable for getUser; calling the directory,
   * permission or naming methods gives nothing.
   */
  private static class MockCreateDirCommand extends AbstractCreateDirCommand {

    protected MockCreateDirCommand(ServiceHandler serviceHandler, ServiceDataProvider sdp) {
      super(serviceHandler, sdp);
    }

    @Override
    public String getDirectoryName(DbService service) throws ParamParseException {
      return null;
    }

    @Override
    public String getPerms(DbService service) {
      return null;
    }

    @Override
    public String getDirectoryDescription(DbService service) {
      return null;
    }

    @Override
    public String getName() {
      return null;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return null;
    }
  }
}
