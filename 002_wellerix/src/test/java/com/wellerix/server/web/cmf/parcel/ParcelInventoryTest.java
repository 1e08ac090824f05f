/*
 * Checks how parcel inventory reports a test cluster's product versions and stages. Each test
 * builds parcel state by persisting parcels, distributing, undistributing or activating them
 * through the parcel manager, and faking per-host reports. It then builds a new ParcelInventory
 * from the database and the in-progress download map. The result is checked in one of two ways:
 * checkStage reads the stage of one product version, and assertState compares the whole state,
 * serialized as JSON, with a reference resource after masking generated values. Setup recreates
 * four hosts and one cluster before each test, and after() wipes the database.
 */
package com.wellerix.server.web.cmf.parcel;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.PersistTestUtils;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.parcel.ClusterParcelStatus;
import com.wellerix.parcel.NonCachedParcelActiveStatusProvider;
import com.wellerix.parcel.ParcelDownloader;
import com.wellerix.parcel.ParcelException;
import com.wellerix.parcel.ParcelManager;
import com.wellerix.parcel.ParcelStage;
import com.wellerix.parcel.ParcelTestUtils;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.parcel.components.MockParcelDownloader;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests for ParcelInventory.
 *
 */
public class ParcelInventoryTest extends BaseTest {

    /**
     * The hosts made in before() use this operating system and version. The parcels use the
     * matching distro, so the parcels apply to every host in the cluster.
     */
    private final String os = "redhat";
    private final String version = "6.x";
    private final CDHResources.Distro distro = CDHResources.Distro.RHEL6;
    /**
     * This is the classpath folder holding the expected JSON files that assertState loads by name.
     */
    private static final String TEST_RESOURCE_DIR =
        "/com/wellerix/server/web/cmf/parcel/";

    /**
     * before() refills these fields for each test. Each host runs one datanode role of the
     * cluster's HDFS service, so findHostsInCluster returns all four.
     */
    private DbHost h0, h1, h2, h3;
    private DbCluster cluster;
    private ParcelManager pm;

    /**
     * Sets the ScmParams.MANAGES_PARCELS flag on the SCM config container inside its own
     * transaction. The manual-distribution tests turn it off before they open their test
     * transaction, so the inventory reads the new value. before() sets it back to true because the
     * previous test may have changed it.
     */
    private void setManagesParcels(final boolean manages) {
        runInTransaction(new RunnableWithCmfEM() {
            @Override
            public void run(CmfEntityManager em) {
                // The config change is registered under this work description before setConfig
                // runs.
                om.beginConfigWork(em, "Unset manages_parcel");
                DbConfigContainer container =
                    em.getScmConfigProvider().getConfigContainer();
                om.setConfig(em, ScmParams.MANAGES_PARCELS,
                    manages, null, null, null, container, null);
            }
        });
    }

    @Before
    public void before() { // Cannot be beforeClass since it is after every run
        // This runs first so every test starts with parcel management on, unless the test turns it
        // off itself.
        setManagesParcels(true);
        runInTransaction(new RunnableWithCmfEM() {
            @Override
            public void run(CmfEntityManager em) {
                h0 = PersistTestUtils.makeHost(em, "host0", os, version);
                h1 = PersistTestUtils.makeHost(em, "host1", os, version);
                h2 = PersistTestUtils.makeHost(em, "host2", os, version);
                h3 = PersistTestUtils.makeHost(em, "host3", os, version);
                // The cluster is created with version 4. testAvailableRemotelyNeedsUpgrade sets
                // the same value explicitly before it checks the result.
                cluster = new DbCluster("testCluster", 4L);
                em.persistCluster(cluster);
                DbService svc = new DbService(cluster, "hdfs0", "HDFS");
                DbTestUtils.createRole("datanode0", h0,
                        HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
                DbTestUtils.createRole("datanode1", h1,
                        HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
                DbTestUtils.createRole("datanode2", h2,
                        HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
                DbTestUtils.createRole("datanode3", h3,
                        HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
                em.persistService(svc);

                // This release uses the same product and version as the parcel that testActivated
                // builds.
                DbRelease pr0 = new DbRelease("foobarbar", "6.0");
                em.persistRelease(pr0);
            }
        });
        // Each test gets the manager from sdp again, because setup runs once per test.
        pm = sdp.getParcelManager();
    }

    @BeforeClass
    public static void setupInit() {
        // The update service is started once for the whole class, before any per-test setup runs.
        sdp.getParcelUpdateService().initialize();
    }

    @After
    public void after() {
        // Removing all entities here means each test must recreate its hosts, cluster and release,
        // which is why before() is not run once per class.
        cleanDatabase();
    }

    @Test
    public void testActivated() {

        runInTransaction(false, new RunnableWithCmfEM() {
            @Override
            public void run(CmfEntityManager em) {

                // The cluster is loaded again through this transaction's entity manager, so the
                // changes made here apply to a managed instance rather than the detached field.
                DbCluster c = em.findCluster(cluster.getId());

                ProductVersion pv = new ProductVersion("foobarbar", "6.0");
                DbParcel parcel = createParcel(em, pv.product, pv.version,
                        distro, ParcelStatus.AVAILABLE);
                // The distribute and activate calls below run under this config work.
                om.beginConfigWork(em, "Parcel inventory test");
                try {
                    sdp.getParcelManager().distribute(em, c,
                        parcel.getProduct(), parcel.getVersion());
                } catch (ParcelException e) {
                    // A parcel-manager failure is rethrown unchecked, so it fails the test from
                    // inside run.
                    throw new RuntimeException(e);
                }
                Multimap<DbHost, DbParcel> host2Parcels = HashMultimap.create();
                for (DbHost host : em.findHostsInCluster(c)) {
                    host2Parcels.put(host, parcel);
                }
                // Every host now reports the parcel as present, which is the distributed condition
                // that activation starts from.
                ParcelTestUtils.setAvailableParcels(host2Parcels);
                try {
                    // Activation runs only after distribution is recorded on all four hosts. The
                    // expected state in activated.txt reflects that full path.
                    pm.activateParcel(em, c, parcel.getProduct(),
                        parcel.getVersion(), true);
                } catch (ParcelException e) {
                    throw new RuntimeException(e);
                }

                ClusterProductVersionAndState pss0 = getClusterState(em, c);
                assertState(pss0, "activated.txt");

            }
        });
    }

    @Test
    public void testDistributed() {

        runInTransaction(false, new RunnableWithCmfEM() {
            @Override
            public void run(CmfEntityManager em) {

                DbCluster c = em.findCluster(cluster.getId());

                // Test distributed state.
                DbParcel parcel1 =
                    ParcelTestUtils.createParcel("foo", "1.0", distro,
                            ParcelStatus.AVAILABLE, null, null, null);
                parcel1.setDisplayName("Cloudera Runtime");
                parcel1.setDescription("Cloudera Runtime for platform");
                em.persistParcel(parcel1);
                try {
                    sdp.getParcelManager().distribute(em, c,
                        parcel1.getProduct(), parcel1.getVersion());
                } catch (ParcelException e) {
                    throw new RuntimeException(e);
                }
                Multimap<DbHost, DbParcel> host2Parcels = HashMultimap.create();
                // All four hosts report the parcel, and none is left mid-transfer.
                for (DbHost host : em.findHostsInCluster(c)) {
                    host2Parcels.put(host, parcel1);
                }
                ParcelTestUtils.setAvailableParcels(host2Parcels);
                ClusterProductVersionAndState pss1 = getClusterState(em, c);
                assertState(pss1, "distributed.txt");

            }
        });
    }

    @Test
    public void testManuallyDistributed() {
        // With management off, the inventory has to learn about the parcel from host reports
        // alone. No DbParcel is persisted here.
        setManagesParcels(false);
        runInTransaction(false, new RunnableWithCmfEM() {
            @Override
            public void run(CmfEntityManager em) {

                DbCluster c = em.findCluster(cluster.getId());

                ProductVersion pv = new ProductVersion("foo", "1.0");
                // Add parcel info
                for (DbHost host : em.findHostsInCluster(c)) {
                    ParcelTestUtils.setParcelInfo(host, pv);
                }
                checkStage(em, c, pv, ParcelStage.DISTRIBUTED);

            }
        });
    }

    @Test
    public void testPartiallyManuallyDistributed() {
        setManagesParcels(false);
        runInTransaction(false, new RunnableWithCmfEM() {
            @Override
            public void run(CmfEntityManager em) {

                DbCluster c = em.findCluster(cluster.getId());

                ProductVersion pv = new ProductVersion("foo", "1.0");
                // Add parcel info
                ParcelTestUtils
                    .setParcelInfo(em.findHostByHostName("host0"), pv);
                ParcelTestUtils
                    .setParcelInfo(em.findHostByHostName("host1"), pv);
                ParcelTestUtils
                    .setParcelInfo(em.findHostByHostName("host2"), pv);
                checkStage(em, c, pv, ParcelStage.DISTRIBUTED);

            }
        });
    }

    @Test
    public void testDistributedWithBlacklist() {
        runInTransaction(false, new RunnableWithCmfEM() {
            @Override
            public void run(CmfEntityManager em) {

                DbCluster c = em.findCluster(cluster.getId());

                ProductVersion pv = new ProductVersion("foo", "1.0");
                DbParcel parcel = createParcel(em, pv.product, pv.version,
                        distro, ParcelStatus.AVAILABLE);
                om.beginConfigWork(em, "Parcel inventory test");
                try {
                    sdp.getParcelManager().distribute(em, c,
                        parcel.getProduct(), parcel.getVersion());
                } catch (ParcelException e) {
                    throw new RuntimeException(e);
                }
                // Three hosts hold the parcel, and host3 is partway through receiving it. With one
                // transfer still in progress, the expected stage is DISTRIBUTING.
                Multimap<DbHost, DbParcel> host2Parcels = HashMultimap.create();
                host2Parcels.put(h0, parcel);
                host2Parcels.put(h1, parcel);
                host2Parcels.put(h2, parcel);
                ParcelTestUtils.setAvailableParcels(host2Parcels);
                // The value 66 gives host3 a transfer that is started but not finished.
                ParcelTestUtils.setDistributeProgress(h3, parcel.getFilename(),
                    66);
                checkStage(em, c, pv, ParcelStage.DISTRIBUTING);

                // Make it blacklisted.
                h3.getHeartbeat().getHostStats().setParcelDownloads(null);
                checkStage(em, c, pv, ParcelStage.DISTRIBUTED);

                // Make it stale.
                h3.setHeartbeat(null);
                checkStage(em, c, pv, ParcelStage.DISTRIBUTED);

            }
        });
    }

    /**
     * Builds a new inventory with an empty download map each time it is called, so repeated checks
     * within one test see changes made between them. It asserts that pv is listed for cluster c
     * and that its stage equals expectedStage.
     */
    private void checkStage(CmfEntityManager em, DbCluster c, ProductVersion pv,
            ParcelStage expectedStage) {
        ClusterParcelStatus status =
            getParcelInventory(em, c).getParcelStatus(c);
        Assert.assertTrue(status.getParcels().contains(pv));
        Assert.assertEquals(expectedStage, status.getInfo(pv).getStage());
    }

    @Test
    public void testDistributing() {
        runInTransaction(false, new RunnableWithCmfEM() {
            @Override
            public void run(CmfEntityManager em) {

                DbCluster c = em.findCluster(cluster.getId());
                DbParcel parcel2 = createParcel(em, "bar", "2.0", distro,
                        ParcelStatus.AVAILABLE);

                try {
                    sdp.getParcelManager().distribute(em, c,
                        parcel2.getProduct(), parcel2.getVersion());
                } catch (ParcelException e) {
                    throw new RuntimeException(e);
                }
                // Two hosts report the parcel, and the other two are at different transfer
                // percentages (13 and 29). distributing.txt captures how this mix is reported.
                Multimap<DbHost, DbParcel> host2Parcels = HashMultimap.create();
                host2Parcels.put(h0, parcel2);
                host2Parcels.put(h1, parcel2);
                ParcelTestUtils.setAvailableParcels(host2Parcels);
                ParcelTestUtils
                    .setDistributeProgress(h2, parcel2.getFilename(), 13);
                ParcelTestUtils
                    .setDistributeProgress(h3, parcel2.getFilename(), 29);

                ClusterProductVersionAndState pss2 = getClusterState(em, c);
                assertState(pss2, "distributing.txt");

            }
        });
    }

    @Test
    public void testPartialDistributed() {
        runInTransaction(false, new RunnableWithCmfEM() {
            @Override
            public void run(CmfEntityManager em) {

                DbCluster c = em.findCluster(cluster.getId());
                DbParcel parcel2 = createParcel(em, "bar", "2.0", distro,
                        ParcelStatus.AVAILABLE);

                try {
                    sdp.getParcelManager().distribute(em, c,
                        parcel2.getProduct(), parcel2.getVersion());
                } catch (ParcelException e) {
                    throw new RuntimeException(e);
                }
                // Only h0 and h1 report the parcel. h2 and h3 report neither presence nor
                // progress, which separates this case from testDistributing.
                Multimap<DbHost, DbParcel> host2Parcels = HashMultimap.create();
                host2Parcels.put(h0, parcel2);
                host2Parcels.put(h1, parcel2);
                ParcelTestUtils.setAvailableParcels(host2Parcels);

                ClusterProductVersionAndState pss2 = getClusterState(em, c);
                assertState(pss2, "distributed2.txt");

            }
        });
    }

    @Test
    public void testUndistributing() {
        runInTransaction(false, new RunnableWithCmfEM() {
            @Override
            public void run(CmfEntityManager em) {

                DbCluster c = em.findCluster(cluster.getId());
                DbParcel parcel = createParcel(em, "foo", "1.0", distro,
                        ParcelStatus.AVAILABLE);

                try {
                    sdp.getParcelManager().distribute(em, c,
                        parcel.getProduct(), parcel.getVersion());
                } catch (ParcelException e) {
                    throw new RuntimeException(e);
                }
                // The parcel is first marked present on all four hosts, so undistribute starts
                // from a fully distributed cluster.
                Multimap<DbHost, DbParcel> host2Parcels = HashMultimap.create();
                for (DbHost host : em.findHostsInCluster(c)) {
                    host2Parcels.put(host, parcel);
                }
                ParcelTestUtils.setAvailableParcels(host2Parcels);
                try {
                    sdp.getParcelManager().undistribute(em, c,
                        parcel.getProduct(), parcel.getVersion());
                } catch (ParcelException e) {
                    throw new RuntimeException(e);
                }

                // This snapshot is taken right after undistribute, while all four hosts still
                // report the parcel.
                ClusterProductVersionAndState state = getClusterState(em, c);
                assertState(state, "undistributing.txt");

                // undistribute the parcel.
                ParcelTestUtils.removeAvailableParcels(
                        ImmutableList.of(h0, h1, h2),
                        parcel);

                state = getClusterState(em, c);
                assertState(state, "undistributing2.txt");

            }
        });
    }

    @Test
    public void testDownloading() {
        // This test and the ones below it use runInRollbackTransaction. That is why the extra SLES
        // host added here does not need cleanup of its own.
        runInRollbackTransaction(new RunnableWithCmfEM() {
            @Override
            public void run(CmfEntityManager em) {
                // Adding a SuSE 11 host to the cluster means that parcels for two distros are
                // relevant to it.
                DbHost slesHost = PersistTestUtils.makeHost(em, "hostSles",
                        "SuSE", "11");
                DbCluster c = em.findCluster(cluster.getId());
                om.addHostToCluster(em, slesHost, c);

                DbParcel parcelRhel6 =
                    createParcel(em, "foobar", "3.0", distro,
                        ParcelStatus.AVAILABLE);
                // This builds the same product and version for SLES11, marked only as available
                // remotely. The cluster then needs a download for its SLES host while the RHEL6
                // copy is already local.
                DbParcel parcelSles11 =
                    createParcel(em, parcelRhel6.getProduct(),
                        parcelRhel6.getVersion(), CDHResources.Distro.SLES11,
                        ParcelStatus.AVAILABLE_REMOTELY);

                // The mock downloader is used only for its map of in-progress downloads.
                // Registering the SLES11 filename makes the inventory see that parcel as
                // downloading.
                MockParcelDownloader mpd =
                    new MockParcelDownloader(em, om, null);
                mpd.addToDownloadingParcels(parcelSles11.getFilename());

                // This is the only test that gives the inventory a non-empty download map. Every
                // other test goes through getClusterState with an empty one.
                ClusterProductVersionAndState pss3 =
                    getParcelInventory(em, c, mpd.getDownloadingParcels())
                        .getClusterProductVersionAndState(c);

                assertState(pss3, "downloading.txt");
            }
        });
    }

    @Test
    public void testDownloaded() {
        runInRollbackTransaction(new RunnableWithCmfEM() {
            @Override
            public void run(CmfEntityManager em) {

                DbCluster c = em.findCluster(cluster.getId());

                // Create a parcel
                createParcel(em, "barfoo", "3.0", distro,
                        ParcelStatus.AVAILABLE);

                ClusterProductVersionAndState pss4 = getClusterState(em, c);
                assertState(pss4, "downloaded.txt");

            }
        });
    }

    @Test
    public void testDownloadedWithReleaseNotes() {
        runInRollbackTransaction(new RunnableWithCmfEM() {
            @Override
            public void run(CmfEntityManager em) {

                DbCluster c = em.findCluster(cluster.getId());

                // Create a parcel
                createParcel(em, "barfoo", "3.0", distro,
                        ParcelStatus.AVAILABLE, null, "Foo Release Notes");

                ClusterProductVersionAndState pss4 = getClusterState(em, c);
                assertState(pss4, "downloaded_releaseNotes.txt");

            }
        });
    }

    @Test
    public void testAvailableRemotely() {
        runInRollbackTransaction(new RunnableWithCmfEM() {
            @Override
            public void run(CmfEntityManager em) {

                DbCluster c = em.findCluster(cluster.getId());

                // Create a parcel
                createParcel(em, "barbar", "2.0", distro,
                        ParcelStatus.AVAILABLE_REMOTELY, "source", null);

                ClusterProductVersionAndState pss5 = getClusterState(em, c);
                assertState(pss5, "available_remotely.txt");

            }
        });
    }

    @Test
    public void testUnavailableInvalidHash() {
        runInRollbackTransaction(new RunnableWithCmfEM() {
            @Override
            public void run(CmfEntityManager em) {

                DbCluster c = em.findCluster(cluster.getId());

                // Create a parcel
                createParcel(em, "barbar", "2.0", distro,
                        ParcelStatus.INVALID_HASH);

                ClusterProductVersionAndState pss5 = getClusterState(em, c);
                assertState(pss5, "unavailable_invalid_hash.txt");

            }
        });
    }

    @Test
    public void testUnavailableMissing() {
        runInRollbackTransaction(new RunnableWithCmfEM() {
            @Override
            public void run(CmfEntityManager em) {

                DbCluster c = em.findCluster(cluster.getId());

                // Create a parcel
                createParcel(em, "barbar", "2.0", distro,
                        ParcelStatus.MISSING);

                ClusterProductVersionAndState pss5 = getClusterState(em, c);
                assertState(pss5, "unavailable_missing.txt");

            }
        });
    }

    @Test
    public void testAvailableRemotelyNeedsUpgrade() {
        runInRollbackTransaction(new RunnableWithCmfEM() {
            @Override
            public void run(CmfEntityManager em) {
                DbCluster c = em.findCluster(cluster.getId());
                // The version is set and persisted again inside this transaction, so the expected
                // upgrade result does not depend on the value set in before().
                c.setVersion(4l);
                em.persistCluster(c);

                // Create an available remotely parcel that would require
                // upgrading the cluster.
                createParcel(em, "CDH", "6.1.1", distro,
                        ParcelStatus.AVAILABLE_REMOTELY, "source", null);

                ClusterProductVersionAndState pss5 = getClusterState(em, c);
                assertState(pss5, "available_remotely_upgrade_needed.txt");
            }
        });
    }

    /**
     * Builds the whole cluster state with an empty, mutable download map, so no parcel counts as
     * downloading.
     */
    private static ClusterProductVersionAndState getClusterState(
            CmfEntityManager em, DbCluster cluster) {
        return getParcelInventory(em, cluster, Maps.<String, 
                ParcelDownloader.ParcelDownloadInfo>newHashMap())
          .getClusterProductVersionAndState(cluster);
    }

    /**
     * This is the short form used by checkStage. It has no downloads in progress.
     */
    private static ParcelInventory getParcelInventory(CmfEntityManager em, 
            DbCluster cluster) {
      return getParcelInventory(em, cluster,  Maps.<String, 
              ParcelDownloader.ParcelDownloadInfo>newHashMap());
    }

    /**
     * Builds a new inventory over every persisted parcel, a one-element cluster set, the given
     * download map, the host handler from shr, uhr, and a NonCachedParcelActiveStatusProvider. A
     * new instance is made on each call rather than reused.
     */
    private static ParcelInventory getParcelInventory(CmfEntityManager em,
            DbCluster cluster,
            Map<String, ParcelDownloader.ParcelDownloadInfo> downloadInfos) {
        ParcelInventory pi =
            new ParcelInventory(em, em.findAllParcels(),
                    ImmutableSet.of(cluster),
                    downloadInfos, shr.getHostHandler(), uhr,
                    new NonCachedParcelActiveStatusProvider());
        return pi;
    }


    /**
     * The trailing null goes to the last parameter of ParcelTestUtils.createParcel, and the parcel
     * is persisted before it is returned. Source and release notes may each be null.
     */
    static DbParcel createParcel(CmfEntityManager em, String product,
            String version, CDHResources.Distro distro, ParcelStatus status,
            String source, String releaseNotes) {
        DbParcel parcel = ParcelTestUtils.
                createParcel(product, version, distro, status, source,
                        releaseNotes, null);
        em.persistParcel(parcel);
        return parcel;
    }

    /**
     * A shorthand that leaves both source and release notes null.
     */
    static DbParcel createParcel(CmfEntityManager em, String product,
            String version, CDHResources.Distro distro, ParcelStatus status) {
        return createParcel(em, product, version, distro, status, null, null);
    }

    /**
     * Compares the state with a reference JSON resource after masking values that change between
     * runs. An IOException while reading the resource is rethrown unchecked.
     */
    static void assertState(ClusterProductVersionAndState pss,
            String referenceFilename) {
        try {
            String expected =
                TestUtils.getStringFromResource(TEST_RESOURCE_DIR
                        + referenceFilename);
            // The regexes below depend on the spaced "key" : value layout of this pretty-printed
            // output.
            String actual = JsonUtil.valueAsString(pss, true);
            // Numeric ids become the string "*"; for example, "id" : 17 becomes "id" : "*", so the
            // database ids assigned to the entities do not affect the comparison.
            actual = actual.replaceAll("\"id\" : [0-9]*", "\"id\" : \"*\"");
            actual =
                actual.replaceAll("/cmf/clusters/[0-9]*",
                    "/cmf/clusters/*");
            // The greedy .* matches up to the last quote on the same line. As a result, any
            // description text on one pretty-printed line is reduced to "*".
            actual =
                actual.replaceAll("\"description\" : \".*\"",
                    "\"description\" : \"*\"");
            // Expected and actual are compared as JSON rather than as raw strings.
            TestUtils.assertJsonEqual(expected, actual);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
