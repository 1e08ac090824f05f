/*
 * Tests the v41 services resource against two clusters that a CLI-style script builds once before
 * any test runs. The first cluster, cdh5, has five hosts and an HDFS service. The second, cdh7,
 * has HBase, HDFS, Hive and ZooKeeper services, with HBase configured to point at the ZooKeeper
 * and HDFS services. Service-creation tests compare the v41 and v33 resources when a request sets
 * a service version that differs from the cluster's version. Other tests check compute-cluster
 * creation over a data context and verify HBase shell and Hive warehouse commands through
 * validateCmd.
 */
package com.wellerix.api.v41.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiDataContext;
import com.wellerix.api.model.ApiHBaseShellCommand;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.api.v33.impl.ServicesResourceV33Impl;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ws.rs.BadRequestException;

import org.apache.commons.collections4.CollectionUtils;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServicesResourceV41ImplTest extends ApiBaseTest {
    /**
     * Runs once per class, so the hosts, clusters and services persist across tests; any test that
     * adds a service must delete it again.
     */
    @BeforeClass
    public static void createCdh5Cluster() {
        TestUtils.interpretCli(sdp, Lists.<String> newArrayList(
                "createhost host1 host1 1.1.1.1 /default",
                "createhost host2 host2 1.1.1.2 /default",
                "createhost host3 host3 1.1.1.3 /default",
                "createhost host4 host4 1.1.1.4 /default",
                "createhost host5 host5 1.1.1.5 /default",
                "createcluster cdh5 5.11",
                "createservice hdfs1 HDFS cdh5",
                "createrole nn1 hdfs1 host1 NAMENODE",
                "createrole nn2 hdfs1 host2 NAMENODE",
                "createrole dn1 hdfs1 host3 DATANODE",
                "createrole dn2 hdfs1 host4 DATANODE",
                "createrole dn3 hdfs1 host5 DATANODE"));
        // hbase7 names zk7 and hdfs7 as its dependencies, and hdfs7 gets one NameNode, nn7 on host
        // foo, with its name directory set to /foo.
        TestUtils.interpretCli(sdp, Lists.<String> newArrayList(
                "createhost foo foo 2.2.2.2 /default",
                "createcluster cdh7 7.0.0",
                "createservice hbase7 HBASE cdh7",
                "createservice hdfs7 HDFS cdh7",
                "createservice hive7 HIVE cdh7",
                "createservice zk7 ZOOKEEPER cdh7",
                "createrole nn7 hdfs7 foo NAMENODE",
                "createconfig dfs_name_dir_list /foo hdfs7 nn7",
                "createconfig zookeeper_service zk7 hbase7",
                "createconfig hdfs_service hdfs7 hbase7",
                "createconfig hdfs_rootdir /foo hbase7"));
    }

    @Test
    public void createServiceDifferentVersionFromCluster() {
        ApiService svc = new ApiService();
        svc.setType("ZOOKEEPER");
        svc.setServiceVersion("CDH 7.1.0");
        svc.setName("ZK-1");
        setRoles(svc);
        ApiServiceList list = new ApiServiceList();
        list.add(svc);
        getResource("cdh5").createServices(list);
        ApiService createdSvc = getResource("cdh5").readService("ZK-1");
        assertEquals("CDH 7.1.0", createdSvc.getServiceVersion());
        verifyRoles();
        // Deleting ZK-1 frees the name for the other creation test, which reuses it against the
        // same cluster.
        getResource("cdh5").deleteService("ZK-1");
    }

    private void verifyRoles() {
        // Roles should be created
        CmfEntityManager cmfEM = new CmfEntityManager(emf);
        // Opens a read-only transaction that is rolled back on close, so the check leaves no
        // changes behind.
        cmfEM.beginForRollbackAndReadonly();
        DbService dbService = cmfEM.findServiceByName("ZK-1");
        // The role set is read before close, and the assertions below run on that set after the
        // manager is closed.
        Set<DbRole> dbRoles = dbService.getRoles();
        cmfEM.close();
        // setRoles supplies exactly one role, so anything other than a single role means creation
        // dropped or duplicated it.
        assertTrue(CollectionUtils.isNotEmpty(dbRoles) && dbRoles.size() == 1);
        DbRole dbRole = Iterables.getOnlyElement(dbRoles);
        assertEquals("SERVER", dbRole.getRoleType());
        assertNotNull(dbRole.getName());
    }

    /**
     * Builds one SERVER role on host1, which is referenced by both hostname and host ID.
     */
    private void setRoles(ApiService svc) {
        List<ApiRole> roles = new ArrayList<ApiRole>();
        ApiRole role = new ApiRole();
        role.setType("SERVER");
        ApiHostRef hostRef = new ApiHostRef();
        hostRef.setHostname("host1");
        hostRef.setHostId("host1");
        role.setHostRef(hostRef);
        roles.add(role);
        svc.setRoles(roles);
    }

    @Test
    public void createServiceDifferentVersionFromClusterPrevVersion() {
        ApiService svc = new ApiService();
        svc.setType("ZOOKEEPER");
        svc.setServiceVersion("CDH 7.1.0");
        svc.setName("ZK-1");
        ApiServiceList list = new ApiServiceList();
        list.add(svc);
        getV33Resource("cdh5").createServices(list);
        CmfEntityManager cmfEM = new CmfEntityManager(emf);
        cmfEM.beginForRollbackAndReadonly();
        DbService dbService = cmfEM.findServiceByName("ZK-1");
        cmfEM.close();
        assertNull(dbService.getServiceVersionForDb());
        getV33Resource("cdh5").deleteService("ZK-1");
    }

    @Test
    public void testAddComputeHdfs() {
        // The v41 root proxy returns the concrete implementation type, which gives direct access
        // to the clusters and data-contexts resources.
        RootResourceV41Impl root = getRootProxy().getRootV41();

        ApiCluster cluster = root.getClustersResource().readCluster("cdh7");
        ApiService baseHdfs = root.getClustersResource().getServicesResource("cdh7").readService("hdfs7");

        // Data context ctx1 wraps only hdfs7 of cdh7, and both compute-cluster attempts below are
        // built over it.
        ApiDataContext ctx = new ApiDataContext();
        List<ApiServiceRef> services = Lists.newArrayList();
        services.add(new ApiServiceRef(cluster.getName(), "hdfs7"));
        ctx.setServices(services);
        ctx.setName("ctx1");
        root.getDataContextsResource().createDataContext(ctx);

        // While hdfs7 has only nn7, creating the compute cluster is expected to throw
        // BadRequestException, which the empty catch accepts; if creation succeeds, fail() ends
        // the test.
        try {
            ApiTestUtils.createComputeCluster(root, "compute-1", "7.0.0", "ctx1");
            fail("Creating compute cluster with HDFS should have failed");
        } catch (BadRequestException ex) {
        }

        // Add a NameNode role to the base HDFS, then create the compute cluster
        ApiHost host = ApiTestUtils.createHost(root, "h1", "0.0.0.0");
        // Adding nn8 on the new host h1 is the only change before the retry, so the second
        // attempt's success depends on this role.
        ApiRole nn = ApiTestUtils.createRole(root, baseHdfs, host, "nn8", "NAMENODE");
        ApiCluster cc = ApiTestUtils.createComputeCluster(root, "compute-1", "7.0.0", "ctx1");

        // Cleanup removes the role first, then the compute cluster and finally the data context
        // the cluster was created over.
        ApiTestUtils.deleteRole(root, nn);
        ApiTestUtils.deleteCluster(root, cc);
        ApiTestUtils.deleteDataContext(root, ctx.getName());
    }

    private ServicesResourceV41Impl getResource(String clusterName) {
        ServicesResourceV41Impl servicesResource = getRootProxy()
                .getRootV41().getClustersResource().getServicesResource(clusterName);
        return servicesResource;
    }

    /**
     * The v16 root is used here, and its clusters resource hands back the v33 services
     * implementation.
     */
    private ServicesResourceV33Impl getV33Resource(String clusterName) {
        ServicesResourceV33Impl servicesResource = getRootProxy()
                .getRootV16().getClustersResource().getServicesResource(clusterName);
        return servicesResource;
    }

    @Test
    public void testHBaseShellCommand() {
        // The payload's "addPeer" must appear as the only argument of the resulting command.
        ApiHBaseShellCommand payload = new ApiHBaseShellCommand("addPeer");
        ApiCommand apiCmd = getResource("cdh7").hbaseShellCommand("hbase7", payload);
        SvcCmdArgs cmdArgs = new SvcCmdArgs();
        cmdArgs.args = ImmutableList.of("addPeer");
        validateCmd(apiCmd, "hbase shell command", cmdArgs);
    }

   @Test
   public void testCreateHiveWarehouseExternalCommand() {
        // The directory is passed as the literal "testdir", and the expected arguments below
        // contain only that value.
        String directory =  "testdir";
        ApiCommand mockCommand =  getResource("cdh7")
                .createHiveWarehouseExternalCommand("hive7", "testdir");
        SvcCmdArgs cmdArgs = new SvcCmdArgs();
        cmdArgs.args = ImmutableList.of("testdir");
        // validateCmd checks the returned command against the expected name and argument list.
        validateCmd(mockCommand, "CreateHiveWarehouseExternalDir", cmdArgs);
   }
}
