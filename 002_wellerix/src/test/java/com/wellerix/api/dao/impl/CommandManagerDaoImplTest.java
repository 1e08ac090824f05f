/*
 * Unit tests for CommandManagerDaoImpl, run against a Mockito spy of the real class with its
 * collaborators replaced by mocks. setup() wires those mocks into the spy's fields and stubs the
 * lookups, so the fixed cluster, service and role names resolve to mocked DbService and DbRole
 * objects. Those objects resolve in turn to mocked service and role handlers. Each test then stubs
 * the operations manager or a handler, calls one manager method, and checks the returned API
 * model, the mock interactions or the thrown exception.
 */
package com.wellerix.api.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandMetadata;
import com.wellerix.api.model.ApiCommandMetadataList;
import com.wellerix.api.model.ApiEnableOozieHaArguments;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.Spy;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(value = MockitoJUnitRunner.class)
public class CommandManagerDaoImplTest {

    /**
     * Lookup keys for the stubbed finders in setup(); a test that passes any other names falls
     * through to the spy's real lookup code.
     */
    private String clusterName = "myCluster", serviceName = "myService",
            roleName = "myRole";
    /**
     * Empty argument list. The stubs match SvcCmdArgs.of(args, null) and BasicCmdArgs.of(args) by
     * equals, so they fire only if the manager builds an equal args object from this list.
     */
    private List<String> args = ImmutableList.<String>of();

    @Mock
    private DAOFactory daoFactory;

    @Mock
    private OperationsManager op;

    @Mock
    private CmfEntityManager cmfEM;

    @Mock
    private DbService service;

    @Mock
    private DbRole role;

    @Mock
    private ServiceHandler serviceHandler;

    @Mock
    private RoleHandler roleHandler;

    private ServiceDataProvider sdp = MockUtil.mockSdp();

    /**
     * A spy runs the real manager code but lets single methods such as findService or
     * findServiceCommand be replaced. Those replacements use doReturn(...).when(manager), because
     * when(manager.x()) would call the real method while stubbing.
     */
    @InjectMocks
    @Spy
    private CommandManagerDaoImpl manager;

    @Before
    public void setup() throws Exception {
        // Assigned by hand after injection so these fields hold exactly the test's objects,
        // whatever @InjectMocks chose to inject.
        manager.sdp = sdp;
        manager.cmfEM = cmfEM;
        // A real ApiModelFactory is used, so the ApiCommand a test gets back is converted from the
        // stubbed DbCommand, and its name reflects that command.
        manager.modelFactory = new ApiModelFactory(daoFactory, sdp);
        manager.operationsManager = op;
        manager.serviceHandlerRegistry = sdp.getServiceHandlerRegistry();
        // mock finders for services & roles
        doReturn(service).when(manager).findService(clusterName, serviceName);
        // Only the exact triple (myCluster, myService, myRole) returns the mocked role.
        doReturn(role).when(manager).findRole(clusterName, serviceName, roleName);
        // Any host lookup in any cluster yields the same single mocked role.
        when(cmfEM.findRolesOnHosts(Mockito.anyString(), Mockito.anyList())).thenReturn(ImmutableList.of(role));
        // Closes the loop from role to service, so code that starts from the role reaches the same
        // service mock and its handler.
        when(role.getService()).thenReturn(service);
        // The registry maps the mocked service and role to the handler mocks that the
        // purpose-lookup and command-listing tests stub.
        when(sdp.getServiceHandlerRegistry().get(service)).thenReturn(serviceHandler);
        when(sdp.getServiceHandlerRegistry().getRoleHandler(role)).thenReturn(roleHandler);
        // Every resolved service reports this type string.
        when(service.getServiceType()).thenReturn("MGMT");
    }

    @Test
    public void issueServiceCommandByName() {
        String cmdName = "serviceCommandByName";
        // The command carries cmdName, so the assertion below proves that the manager converted
        // the DbCommand that the operations manager returned.
        DbCommand cmd = CommandUtils.createCommand(service, cmdName);
        when(op.executeServiceCmd(cmfEM, service, cmdName,
                SvcCmdArgs.of(args, /*altCommandType*/null))).thenReturn(cmd);
        ApiCommand aCmd = manager.issueServiceCommand(clusterName, serviceName,
                cmdName, /*altCommandType*/null, args);
        assertEquals(cmdName, aCmd.getName());
        // Confirms exactly one dispatch, with the same args object the stub matched.
        verify(op, times(1)).executeServiceCmd(cmfEM, service, cmdName,
                SvcCmdArgs.of(args, /*altCommandType*/null));
    }

    @Test
    public void issueServiceCommandByPurpose() {
        String cmdName = "serviceCommandByName";
        CommandPurpose cmdPurpose = CommandPurpose.HBASE_UPGRADE;
        DbCommand cmd = CommandUtils.createCommand(service, cmdName);
        // Maps HBASE_UPGRADE to cmdName on the spy. The call below still passes cmdName, and the
        // check expects exactly one execution under that name.
        doReturn(cmdName).when(manager).findServiceCommand(cmdPurpose, service);
        when(op.executeServiceCmd(cmfEM, service, cmdName,
                SvcCmdArgs.of(args, /*altCommandType*/null))).thenReturn(cmd);
        ApiCommand aCmd = manager.issueServiceCommand(clusterName, serviceName,
                cmdName, /*altCommandType*/null, args);
        assertEquals(cmdName, aCmd.getName());
        verify(op, times(1)).executeServiceCmd(cmfEM, service, cmdName,
                SvcCmdArgs.of(args, /*altCommandType*/null));
    }

    @Test
    public void issueRoleCommandByName() {
        String cmdName = "myRoleCommand";
        DbCommand cmd = CommandUtils.createCommand(role, cmdName);
        // Role commands are dispatched with BasicCmdArgs, not SvcCmdArgs. The stub matches only
        // when the manager wraps the same empty list.
        when(op.executeRoleCommand(cmfEM, role, cmdName,
                BasicCmdArgs.of(args))).thenReturn(cmd);
        ApiCommand aCmd = manager.issueRoleCommand(clusterName, serviceName,
                roleName, cmdName, args);
        assertEquals(cmdName, aCmd.getName());
        verify(op, times(1)).executeRoleCommand(cmfEM, role, cmdName,
                BasicCmdArgs.of(args));
    }

    @Test
    public void issueRoleCommandByPurpose() {
        String cmdName = "myRoleCommand";
        CommandPurpose cmdPurpose = CommandPurpose.HDFS_FAILOVER;
        DbCommand cmd = CommandUtils.createCommand(role, cmdName);
        // Stubs the purpose lookup for HDFS_FAILOVER on the spy; the issue call and its check
        // mirror the by-name role test.
        doReturn(cmdName).when(manager).findRoleCommand(cmdPurpose, role);
        when(op.executeRoleCommand(cmfEM, role, cmdName,
                BasicCmdArgs.of(args))).thenReturn(cmd);
        ApiCommand aCmd = manager.issueRoleCommand(clusterName, serviceName,
                roleName, cmdName, args);
        assertEquals(cmdName, aCmd.getName());
        verify(op, times(1)).executeRoleCommand(cmfEM, role, cmdName,
                BasicCmdArgs.of(args));
    }


    /**
     * When the service handler has no command for the purpose (it returns null),
     * findServiceCommand must throw IllegalArgumentException rather than return null.
     */
    @Test(expected = IllegalArgumentException.class)
    public void testFindServiceCommandNoHandler() {
        CommandPurpose purpose = CommandPurpose.HBASE_UPGRADE;
        when(serviceHandler.getServiceCommand(purpose)).thenReturn(null);
        manager.findServiceCommand(purpose, service);
    }

    /**
     * Same rule for roles: a null from getRoleCommand must become an IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void testFindRoleCommand() {
        CommandPurpose purpose = CommandPurpose.HBASE_UPGRADE;
        when(roleHandler.getRoleCommand(purpose)).thenReturn(null);
        manager.findRoleCommand(purpose, role);
    }

    @Test
    public void testListServiceCommandsByName() {
        // Repeats the setup() stub for the same names; it has no further effect.
        doReturn(service).when(manager).findService(clusterName, serviceName);
        ServiceCommandHandler<? extends SvcCmdArgs> s1 = Mockito
                .mock(ServiceCommandHandler.class, "s1");
        ServiceCommandHandler<? extends SvcCmdArgs> s2 = Mockito
                .mock(ServiceCommandHandler.class, "s2");
        Collection<ServiceCommandHandler<? extends SvcCmdArgs>> handlers =
                ImmutableSet.<ServiceCommandHandler<? extends SvcCmdArgs>>of(s1,
                        s2);
        when(serviceHandler.getServiceCommands()).thenReturn(handlers);

        when(s1.getPublicName()).thenReturn("cmd1");
        // A handler with a null public name must be left out. Of two handlers only s1 ("cmd1") is
        // listed, so the size is 1.
        when(s2.getPublicName()).thenReturn(null);
        ApiCommandMetadataList list = manager.listServiceCommandsByName(
                clusterName, serviceName);
        assertEquals(1, list.size());
        assertEquals("cmd1", list.iterator().next().getName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void testListRoleCommandsByName() {
        // Repeats the role stub from setup().
        doReturn(role).when(manager)
                .findRole(clusterName, serviceName, roleName);
        RoleCommandHandler<? extends CmdArgs> s1 = Mockito
                .mock(RoleCommandHandler.class, "s1");
        RoleCommandHandler<? extends CmdArgs> s2 = Mockito
                .mock(RoleCommandHandler.class, "s2");
        Collection<RoleCommandHandler<? extends CmdArgs>> handlers =
                ImmutableSet
                        .<RoleCommandHandler<? extends CmdArgs>>of(s1, s2);
        when(roleHandler.getRoleCommands()).thenReturn(handlers);

        when(s1.getPublicName()).thenReturn("cmd1");
        // As with services, s2's null public name excludes it, and only "cmd1" is listed.
        when(s2.getPublicName()).thenReturn(null);
        ApiCommandMetadataList list = manager.listRoleCommandsByName(
                clusterName, serviceName, roleName);
        assertEquals(1, list.size());
        assertEquals("cmd1", list.iterator().next().getName());
    }

    @Test
    public void testGetZkIdForAutoFailover() {
        // The dependency list starts empty. Later steps restub getSatisfied() on this same mock to
        // add a ZooKeeper dependency.
        ServiceHandler.DependencyList depList = Mockito.mock(ServiceHandler.DependencyList.class);
        when(depList.getSatisfied()).thenReturn(ImmutableList.<DbService>of());
        when(serviceHandler.getDependencies(cmfEM, service, false)).thenReturn(depList);

        // Declares "ZOOKEEPER" as the only valid type for the ZK parameter. zk2 below reports this
        // type so that it is recognised as the dependency.
        ServiceTypeParamSpec zkPS = Mockito.mock(ServiceTypeParamSpec.class);
        when(zkPS.getValidServiceTypes(Mockito.eq(sdp.getServiceHandlerRegistry()), Mockito.any(Release.class),
                Mockito.any(ConnectorContext.class))).thenReturn(ImmutableSet.<String>of("ZOOKEEPER"));

        // If zkService is not null and incorrect, throw an exception.
        try {
            manager.getZkIdForAutoFailover(clusterName, "bogus", serviceName, service, zkPS, true);
            fail("No IllegalArgumentException thrown for bad ZK service name");
        } catch (IllegalArgumentException e) {
            // The error for an unresolvable ZK name must quote the name given.
            assertTrue(e.getMessage().contains("bogus"));
        }

        // If there's no zkService and no dependency, throw an exception.
        try {
            manager.getZkIdForAutoFailover(clusterName, null, serviceName, service, zkPS, true);
            fail("No IllegalArgumentException thrown for missing ZK dependency");
        } catch (IllegalArgumentException e) {
            // The message is lower-cased before the check, so only the words "no dependency"
            // matter, not their case.
            assertTrue(e.getMessage().toLowerCase().contains("no dependency"));
        }

        // If throwExIfMissing is false and there's no zkService and no dependency, return null instead of throwing.
        assertNull(manager.getZkIdForAutoFailover(clusterName, null, serviceName, service, zkPS, false));

        // If zkService is specified and there's no dependency, return the ID of zkService.
        Long zkId = 12345L;
        // From here on, zk1 resolves through the spy to a mock whose id is 12345.
        String zkName = "zk1";
        DbService zk = Mockito.mock(DbService.class);
        when(zk.getId()).thenReturn(zkId);
        doReturn(zk).when(manager).findService(clusterName, zkName);
        // No dependency is satisfied yet, so the explicitly named zk1 wins and its id, 12345, is
        // returned.
        assertEquals(zkId, manager.getZkIdForAutoFailover(clusterName, zkName, serviceName, service, zkPS, true));

        // If zkService is specified and it doesn't match the existing dependency, throw an exception.
        DbService zk2 = Mockito.mock(DbService.class);
        when(zk2.getServiceType()).thenReturn("ZOOKEEPER");
        when(zk2.getName()).thenReturn("zk2");
        // Now zk2 is a satisfied dependency. Asking for zk1 conflicts with it, so a mismatch error
        // is expected even though zk1 itself resolves.
        when(depList.getSatisfied()).thenReturn(ImmutableList.of(zk2));
        try {
            manager.getZkIdForAutoFailover(clusterName, zkName, serviceName, service, zkPS, true);
            fail("No IllegalArgumentException thrown for ZK service mismatch");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().toLowerCase().contains("doesn't match"));
        }

        // If zkService isn't specified and there's a dependency, return the ID of the dependency.
        Long zk2Id = 6789L;
        when(zk2.getId()).thenReturn(zk2Id);
        // With no ZK name given, the id comes from the satisfied dependency zk2: 6789, not zk1's
        // 12345.
        assertEquals(zk2Id, manager.getZkIdForAutoFailover(clusterName, null, serviceName, service, zkPS, true));
    }

    @Test
    public void testUpdateEnableOozieHaArgsAsNewStyle() {
        ApiEnableOozieHaArguments haArgs = new ApiEnableOozieHaArguments();
        // Host ids are set only to fill in the arguments; the assertions check only the
        // load-balancer fields.
        haArgs.setNewOozieServerHostIds(ImmutableList.of("host1", "host2"));
        haArgs.setLoadBalancerHostPort("loadb01.corp.example:5001");
        // Converts the combined "host:port" field in place. "loadb01.corp.example:5001" splits
        // into hostname "loadb01.corp.example" and port 5001. The SSL port is also set to 5001,
        // and the combined field is cleared to null.
        manager.updateEnableOozieHaArgsAsNewStyle(haArgs);
        assertEquals("loadb01.corp.example", haArgs.getLoadBalancerHostname());
        assertEquals(Long.valueOf(5001L), haArgs.getLoadBalancerPort());
        assertEquals(Long.valueOf(5001L), haArgs.getLoadBalancerSslPort());
        assertNull(haArgs.getLoadBalancerHostPort());
    }
}
