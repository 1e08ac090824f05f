/*
 * Checks the display, help, confirmation and result messages of BasicRoleRefreshCommand and the
 * work it builds. setupMocks registers a mocked service handler whose single daemon role handler
 * lists two refreshable files, creates a cluster, service, host and role of that type, and builds
 * the command from the role handler. Expected strings are rebuilt from the same I18n keys, using
 * the humanized role type and the comma-joined file list. teardownMocks takes the mock handler
 * back out of the shared registry after each test.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests the BasicRoleRefreshCommand.
 */

public class BasicRoleRefreshCommandTest extends MockBaseTest {

    private static String MOCK_SVC_TYPE = "MOCK_SERVICE_TYPE";
    private static String MOCK_ROLE_TYPE = "MOCK_ROLE_TYPE";
    private static String MOCK_ROLE_DISPLAY_NAME = "Mock Role Display Name";
    private static String POWER_AUTH = "TEST_AUTH_POWER";

    /**
     * Joined with ", " this gives "a.xml, b.properties", the files argument in every expected
     * message.
     */
    private static List<String> REFRESHABLE_FILES = ImmutableList.of("a.xml", "b.properties");

    private BasicRoleRefreshCommand cmd = null;
    private DbRole role = null;

    @Before
    public void setupMocks() {

        // Create mock service handler for the mock service type. Register it
        // with the service handler registry.
        ServiceHandler sh = mock(ServiceHandler.class);
        Mockito.when(sh.getServiceType()).thenReturn(MOCK_SVC_TYPE);
        Mockito.when(sh.getVersion()).thenReturn(CdhReleases.LATEST_CDH_RELEASE);
        // Only the calls stubbed here return real values on the mocked handler; any other call
        // returns Mockito's default.
        Mockito.when(sh.getSupportedReleaseRange()).thenReturn(Constants.SERVICE_VERSIONS_SINCE_CDH5);

        // create mock role handler and add to service handler.
        DaemonRoleHandler rh = mock(DaemonRoleHandler.class);
        Mockito.when(rh.getRoleName()).thenReturn(MOCK_ROLE_TYPE);
        Mockito.when(rh.getAuthorityForPowerState()).thenReturn(POWER_AUTH);
        Mockito.when(rh.getRefreshableConfigFiles()).thenReturn(REFRESHABLE_FILES);
        // The cast makes the list's element type RoleHandler rather than DaemonRoleHandler; lookup
        // by role name returns the same mock.
        Mockito.when(sh.getRoleHandlers()).thenReturn(ImmutableList.of((RoleHandler) rh));
        Mockito.when(sh.getRoleHandler(MOCK_ROLE_TYPE)).thenReturn(rh);

        // add service handler to shr
        shr.add(sh);

        // The id is incremented after each create call, so the cluster, service, host and role get
        // ids 1, 2, 3 and 4.
        long id = 1;

        // Setup the cluster/service/host/role.
        DbCluster cluster = createCluster(id++, "cluster1", CdhReleases.LATEST_CDH_RELEASE);
        DbService svc = createService(id++, "test_svc", MOCK_SVC_TYPE, cluster, true);
        DbHost host = createHost(id++, "hostid", "hostname", cluster);
        role = createRole(id++, MOCK_ROLE_TYPE, host, svc);

        // This stubbing only works if createRole returns a Mockito mock; the display name feeds
        // the confirmation message.
        Mockito.when(role.getDisplayName()).thenReturn(MOCK_ROLE_DISPLAY_NAME);

        // The command is built from the role handler, so its names and file list come from the
        // stubs above.
        cmd = new BasicRoleRefreshCommand(sdp, rh);
    }

    @After
    public void teardownMocks() {
        ServiceHandler mockSh = null;

        // remove the mock service handler
        for (ServiceHandler sh : shr.getAll()) {
            if (MOCK_SVC_TYPE.equals(sh.getServiceType())) {
                mockSh = sh;
                break;
            }
        }

        if (null != mockSh) {
            shr.remove(mockSh);
        }
    }

    @Test
    public void testMessages() {
        // The confirmation message is expected to carry the role's display name as its only
        // argument.
        ConfirmCommandInfo confirmCommandInfo = cmd.getConfirmCommandInfo(role, null);
        assertNotNull(confirmCommandInfo);

        // confirm messages

        assertEquals(I18n.t("message.roleInstance.commandConfirm.roleRefresh", MOCK_ROLE_DISPLAY_NAME),
                confirmCommandInfo.getMessage());

        String humanizedRoleName = Humanize.humanizeRoleType(MOCK_ROLE_TYPE);
        String files = Joiner.on(", ").join(REFRESHABLE_FILES);

        assertEquals(I18n.t("message.command.service.roleRefresh.name", humanizedRoleName, files),
                cmd.getDisplayName());
        assertEquals(I18n.t("message.command.service.roleRefresh.name", humanizedRoleName),
                cmd.getDisplayName());
        assertEquals(I18n.t("message.command.service.roleRefresh.help", humanizedRoleName, files),
                cmd.getHelp());

        // success, fail messages
        assertEquals(ImmutableList.of(humanizedRoleName, files), cmd.getSuccessMsgArgs(null, null));
        assertEquals(ImmutableList.of(humanizedRoleName, files), cmd.getFailureMsgArgs(null, null));
    }

    @Test
    public void testConstructWork() {
        CmdWork work = cmd.constructWork(role, null);
        assertNotNull(work);
        assertTrue(work instanceof SimpleRefreshCmdWork);

        // check the messages
        CmdWorkCtx ctx = mock(CmdWorkCtx.class);
        Mockito.when(ctx.getCmfEM()).thenReturn(em);
        Mockito.when(ctx.getServiceDataProvider()).thenReturn(sdp);
        MessageWithArgs description = ((SimpleRefreshCmdWork)work).getDescription(ctx);
        assertEquals(cmd.getHelp(), I18n.t(description));
    }

}
