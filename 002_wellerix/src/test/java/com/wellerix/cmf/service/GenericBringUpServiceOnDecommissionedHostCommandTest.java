/*
 * Checks that each service's START_ON_DECOMMISSIONED_HOST command builds the expected work for
 * roles on a decommissioned host. For each of the four hosts in turn, the shared helper marks the
 * host decommissioned on its mock, stops those roles and marks them decommissioned, builds the
 * work and checks it. HDFS and YARN work is compared with JSON fixtures, and other services are
 * checked by unpacking a scatter of per-role exec works. The host is recommissioned before the
 * next one, so only one host is decommissioned at a time.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.wellerix.server.common.Util;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;
import org.python.google.common.collect.Lists;

/**
 * Test for starting roles of a service running on decommissioned host.
 */
public class GenericBringUpServiceOnDecommissionedHostCommandTest extends CmdWorkConstructionBaseTest {

    private MockTestCluster cluster;

    @BeforeClass
    public static void setup() throws Exception {
        ParcelHelpers.setCaching(false);

        AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles(
                "target/classes/csd"));
    }

    private void setupCluster(boolean ha) {
        Release version = CdhReleases.LATEST_CDH5_RELEASE;
        // The HA flag picks an HDFS HA cluster instead of the all-services cluster, and both are
        // built on the latest CDH5 release.
        cluster = (!ha)
               ? MockTestClusterUtil.createAllServicesCluster(
                       this,
                       version,
                       false)
               : MockTestClusterUtil.createHdfsHaCluster(
                       this,
                       version,
                       false);
    }

    /**
     * One entry is added per role, so a service with several roles on the host appears several
     * times, and the caller checks it once for each of those roles.
     */
    private List<DbService> getServicesOnHost(DbHost host) {
        List<DbService> services = Lists.newArrayList();
        for (DbRole role : host.getRoles()) {
            services.add(role.getService());
        }

        // Sorting by name, with null services or names first, fixes the order in which services
        // are visited.
        Collections.sort(services, new Comparator<DbService>() {
            @Override
            public int compare(DbService s1, DbService s2) {
                if (s1 == null)
                    return s2 == null ? 0 : -1;
                if (s2 == null)
                    return 1;
                String name1 = s1.getName();
                String name2 = s2.getName();
                if (name1 == null)
                    return name2 == null ? 0 : -1;
                if (name2 == null)
                    return 1;
                return name1.compareTo(name2);
            }
        });

        return services;
    }

    private List<DbRole> getServiceRolesOnHost(DbService service, DbHost host) {
        // Collecting into a set and then sorting gives the command arguments and the later
        // comparison the same role order.
        Set<DbRole> roles = Sets.newHashSet();
        for (DbRole role : host.getRoles()) {
            if (role.getService().equals(service)) {
                roles.add(role);
            }
        }
        return Util.getSortedRoles(roles);
    }

    private void stopRoles(List<DbRole> roles) {
        for (DbRole role : roles) {
            stopRole(role);
            // The role has to look both stopped and not commissioned to match a role on a
            // decommissioned host.
            Mockito.when(role.isCommissioned()).thenReturn(false);
        }
    }

    private DbHost decommissionHost(String host) {
        DbHost dbHost = cluster.getHost(host);
        Mockito.when(dbHost.isCommissioned()).thenReturn(false);
        return dbHost;
    }

    private DbHost recommissionHost(String host) {
        DbHost dbHost = cluster.getHost(host);
        Mockito.when(dbHost.isCommissioned()).thenReturn(true);
        return dbHost;
    }

    private void testGenericBringUpSericeOnDecommissionedHost(boolean ha, String fixtureRoot) throws IOException {
        setupCluster(ha);
        // The hosts are named from 1 to 4, so i = 0 gives "host1".
        for (int i = 0; i < 4; i++) {
            String hostKey = "host" + String.valueOf(i + 1);
            DbHost host = decommissionHost(hostKey);
            for (DbService service : getServicesOnHost(host)) {
                ServiceHandler sh = shr.get(service);
                ServiceCommandHandler<? extends SvcCmdArgs> command = sh.getServiceCommand(CommandPurpose.START_ON_DECOMMISSIONED_HOST);
                Assert.assertNotNull(command);

                // For ZooKeeper the test only checks that the command exists and builds no work.
                if (service.getServiceType().equals("ZOOKEEPER")) {
                    continue;
                }

                // Every other service's command must be an AbstractServiceCmdWorkCommand, or this
                // cast throws and the test fails.
                @SuppressWarnings("unchecked")
                AbstractServiceCmdWorkCommand<SvcCmdArgs> svcCommand = (AbstractServiceCmdWorkCommand<SvcCmdArgs>) command;
                List<DbRole> roles = getServiceRolesOnHost(service, host);
                stopRoles(roles);
                SvcCmdArgs args = SvcCmdArgs.of(roles);
                CmdWork work = svcCommand.constructWork(service, args);

                if (service.getServiceType().equals("HDFS") || service.getServiceType().equals("YARN")) {
                    // The fixture name is built from the root, host and service names: for example
                    // "testNonHa", "host1" and a service named "hdfs1" give
                    // "testNonHa-host1-hdfs1.json".
                    String fixture = fixtureRoot + "-" + host.getName() + "-" + service.getName() + ".json";
                    testCmdWorkConstruction(work, fixture);
                } else {
                    // The top-level work must be a scatter whose children each run
                    // BringUpDecommissionedRole with empty arguments on one role, which is looked
                    // up by its id.
                    ScatterCmdWork scatter = TestUtils.getWorkAs(work, ScatterCmdWork.class);
                    List<DbRole> actualRoles = Lists.newArrayList();
                    for (CmdWork scatterWork : scatter.getWorks()) {
                        ExecRoleCmdWork roleCmdWork = TestUtils.getWorkAs(scatterWork, ExecRoleCmdWork.class);
                        Assert.assertEquals("BringUpDecommissionedRole", roleCmdWork.getCmdName());
                        Assert.assertEquals(BasicCmdArgs.of(), roleCmdWork.getCmdArgs());
                        CmdWorkRoleGetterById getter = (CmdWorkRoleGetterById) roleCmdWork.getRoleGetter();
                        long id = getter.getRoleId();
                        DbRole role = service.getRoleWithId(id);
                        Assert.assertNotNull(role);
                        actualRoles.add(role);
                    }
                    // Both lists go through a set and are sorted, so the check ignores both the
                    // scatter order and repeated roles.
                    Assert.assertEquals(sortRoles(roles), sortRoles(actualRoles));
                }
            }
            // Recommissioning the host before the next pass leaves only one host decommissioned at
            // a time.
            recommissionHost(hostKey);
        }
    }

    private List<DbRole> sortRoles(List<DbRole> roles) {
        return Util.getSortedRoles(Sets.newHashSet(roles));
    }

    @Test
    public void testNonHa() throws IOException {
        testGenericBringUpSericeOnDecommissionedHost(false, "testNonHa");
    }

    @Test
    public void testWithHa() throws IOException {
        testGenericBringUpSericeOnDecommissionedHost(true, "testWithHa");
    }

}
