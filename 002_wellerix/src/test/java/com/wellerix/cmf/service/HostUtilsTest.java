/*
 * Tests HostUtils against hosts, clusters and services persisted through the shared test database.
 * The areas covered are host eligibility for a service by CDH version and cluster, component
 * presence across hosts, component labels, picking the hosts that share the most common supported
 * CDH version, and turning component info into a CDH version string. Database-backed tests first
 * persist fixtures with setupAndPersistHosts and TestUtils, then query and change them inside
 * runInRollbackTransaction callbacks. tearDown wipes the database after each test. The private
 * eligibility helpers check the eligible-host list and the per-host eligibility reason together,
 * so the two HostUtils entry points must agree.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.HostCDHVersion;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.service.HostUtils.HostEligibility;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class HostUtilsTest extends BaseTest {

    @After
    public void tearDown() {
        // Each database test persists its own hosts, named h0, h1 and so on as the lookups below
        // show, so rows left by one test would clash with the next.
        cleanDatabase();
    }
    /**
     * Verifies that findEligibleHostsByVersion() only returns hosts whose CDH version matches the version
     * of the service.
     */
    @Test
    public void testFindEligibleHostsByVersion() {
        final int NUM_HOSTS = 6;
        // These are used both as cluster versions for createCluster and as the service version
        // passed to the eligibility helpers. The -1L used below matches neither, and
        // getServiceForTest maps it to the clusterless mgmt service.
        final Long CDH_5 = 5L;
        final Long CDH_6 = 6L;


        // Just create the hosts.
        setupAndPersistHosts(NUM_HOSTS);

        // Create two CDH5 clusters and one CDH6 cluster.
        TestUtils.createCluster(emf, sdp, "cluster3",CDH_5);
        TestUtils.createCluster(emf, sdp, "cluster4",CDH_6);
        // cluster3 and cluster33 share CDH 5, so the second transaction can test a cluster
        // mismatch where the version cannot be the cause.
        TestUtils.createCluster(emf, sdp, "cluster33",CDH_5);

        // Create an HDFS service in each cluster.
        TestUtils.createService(emf, sdp, "hdfs3", "HDFS", "cluster3");
        TestUtils.createService(emf, sdp, "hdfs33", "HDFS", "cluster33");
        TestUtils.createService(emf, sdp, "hdfs4", "HDFS", "cluster4");
        // getServiceForTest returns this service for any version other than 5 or 6, which gives
        // the "no version" case.
        TestUtils.createService(emf, sdp, "mgmt", "MGMT");        // Mgmt service has no cluster

        runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
            @Override
            public void run(CmfEntityManager cmfEM) {

                List<DbHost> allHosts = cmfEM.findAllHosts();

                // No host has a CDH version set yet, so every host is expected to be eligible for
                // the CDH5, CDH6 and versionless services alike.
                checkForEligibleHosts(cmfEM, allHosts, CDH_5);
                checkForEligibleHosts(cmfEM, allHosts, CDH_6);
                checkForEligibleHosts(cmfEM, allHosts, -1L);
                // Reduce the eligible hosts - setup the CDH versions on all hosts individually.

                TestUtils.setHostCDHVersion(allHosts.get(0), HostCDHVersion.CDH5);
                // Indexes 0 to 5 cover all six hosts, one per HostCDHVersion value, and the
                // assertions below rely on this exact mapping.
                TestUtils.setHostCDHVersion(allHosts.get(1), HostCDHVersion.CDH6);
                TestUtils.setHostCDHVersion(allHosts.get(2), HostCDHVersion.UNKNOWN);
                TestUtils.setHostCDHVersion(allHosts.get(3), HostCDHVersion.SUSPECT);
                TestUtils.setHostCDHVersion(allHosts.get(4), HostCDHVersion.MIXED);
                TestUtils.setHostCDHVersion(allHosts.get(5), HostCDHVersion.NONE);

                // Verify eligible hosts for cdh5 service only 0 & 5 should pass.
                checkForEligibleHosts(cmfEM, ImmutableList.of(allHosts.get(0), allHosts.get(5)),CDH_5);
                // Expected outcomes for the CDH5 service: host 1 (CDH6) and host 4 (MIXED) give
                // CDH_MISMATCH, and host 2 (UNKNOWN) gives UNKNOWN_CDH_VERSION. Host 3 (SUSPECT)
                // is left out of the eligible list, but its reason is not asserted.
                checkEligibilityReason(cmfEM, allHosts.get(1), CDH_5, HostEligibility.CDH_MISMATCH);
                checkEligibilityReason(cmfEM, allHosts.get(4), CDH_5, HostEligibility.CDH_MISMATCH);
                checkEligibilityReason(cmfEM, allHosts.get(2), CDH_5, HostEligibility.UNKNOWN_CDH_VERSION);

                // verify eligible hosts for CDH6 service only 1 & 5 should pass.
                checkForEligibleHosts(cmfEM, ImmutableList.of(allHosts.get(1), allHosts.get(5)), CDH_6);

                // remove() changes the list that findAllHosts returned, so later indexes shift.
                // The removed UNKNOWN host is the only one expected to fail for the versionless
                // service, which means the SUSPECT, MIXED and NONE hosts must all stay eligible
                // there.
                DbHost unknownHost = allHosts.remove(2);

                // Without the unknown host, all remaining hosts are eligible for a service without a version.
                checkForEligibleHosts(cmfEM, allHosts, -1L);
                checkEligibilityReason(cmfEM, unknownHost, -1L, HostEligibility.UNKNOWN_CDH_VERSION);

            }
        });

        // Put host h0 into cluster3 by giving it a role there.
        TestUtils.createRole(emf, sdp, "nn3", "hdfs3", "h0", "NAMENODE");

        // Now check for eligibility against a wrong cluster.
        runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
            @Override
            public void run(CmfEntityManager cmfEM) {

                // The NAMENODE role ties h0 to hdfs3 in cluster3, while hdfs33 belongs to
                // cluster33. Both clusters are CDH 5, so the expected reason is WRONG_CLUSTER
                // rather than a version mismatch.
                DbHost host = cmfEM.findHostByHostId("h0");
                DbService svc = cmfEM.findServiceByName("hdfs33");

                // Use the eligibility method to ensure the host's cluster will be extracted correctly.
                assertEquals(HostEligibility.WRONG_CLUSTER, HostUtils.checkHostEligibility(host, svc));
            }
        });
    }

    /**
     * Equal sizes plus membership of every returned host in expectedHosts is how the two host
     * lists are compared. Each returned host must also report OK through checkHostEligibility for
     * the same service, so the list query and the per-host check stay consistent.
     */
    private void checkForEligibleHosts(CmfEntityManager cmfEM, List<DbHost> expectedHosts, Long serviceVersion) {

        Collection<DbHost> actualHosts = HostUtils.findEligibleHostsByVersion(cmfEM, null, serviceVersion);
        assertEquals(expectedHosts.size(), actualHosts.size());
        for (DbHost h : actualHosts) {
            assertTrue(expectedHosts.contains(h));
            checkEligibilityReason(cmfEM, h, serviceVersion, HostEligibility.OK);
        }
    }

    /**
     * The service is chosen from the version number. The failure message names both the host and
     * the service, so a mismatch shows which pair was wrong.
     */
    private void checkEligibilityReason(CmfEntityManager cmfEM, DbHost host, Long serviceVersion, HostEligibility expected) {

        DbService svc = getServiceForTest(cmfEM, serviceVersion);
        assertEquals(String.format("Wrong eligibility for host '%s' and service '%s'", host, svc), expected, HostUtils.checkHostEligibility(host, svc));
    }

    /**
     * 5 maps to hdfs3 (cluster3, CDH 5), 6 maps to hdfs4 (cluster4, CDH 6), and anything else,
     * including -1, maps to mgmt, which has no cluster. A null Long from the callers would fail
     * when unboxed to this long parameter.
     */
    private DbService getServiceForTest(CmfEntityManager cmfEM, long version) {
        if (version == 5) {
            return cmfEM.findServiceByName("hdfs3");
        } else if (version == 6) {
            return cmfEM.findServiceByName("hdfs4");
        } else {
            return cmfEM.findServiceByName("mgmt");
        }
    }

    @Test
    public void testGetHostCDHVersion() {
        // A numeric version of 5 is expected to map to the CDH5 host version.
        assertEquals(HostCDHVersion.CDH5, HostUtils.getHostCDHVersion(5L));
        assertEquals(HostCDHVersion.CDH5, HostUtils.getHostCDHVersion(5L));
    }

    /**
     * Validate different components combinations across hosts.
     */
    @Test
    public void testHasComponent() {
        // Three hosts are created and then looked up by name as h0, h1 and h2.
        setupAndPersistHosts(3);
        
        runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
            @Override
            public void run(CmfEntityManager cmfEM) {

                DbHost h1 = cmfEM.findHostByHostName("h0");
                DbHost h2 = cmfEM.findHostByHostName("h1");
                DbHost h3 = cmfEM.findHostByHostName("h2");

                List<DbHost> hosts = cmfEM.findAllHosts();
                // Force this cluster to be a CDH5
                DbCluster cluster = new DbCluster("CDH4", 5L);
                // The cluster is built in memory with all three hosts and version 5. Only
                // getServicesAffectedByMissingComponents below uses it.
                cluster.setHosts(Sets.newHashSet(hosts));

                // HDFS carries a real CDH5 version and impala is NOT_APPLICABLE. The three Search
                // entries differ only in their failure status (no version file, no script, bad
                // version file), and one is placed on each host.
                ComponentInfo c1 = ComponentInfo.newBuilder().setName("HDFS").setActive(true).setComponentVersion("1.0").setCdhVersion(CDHVersion.CDH5).build();
                ComponentInfo c2 = ComponentInfo.newBuilder().setName("impala").setActive(true).setComponentVersion("2.0").setCdhVersion(CDHVersion.NOT_APPLICABLE).build();
                ComponentInfo c3 = ComponentInfo.newBuilder().setName("Search").setActive(true).setComponentVersion("3.0").setCdhVersion(CDHVersion.NO_VERSION_FILE).build();
                ComponentInfo c4 = ComponentInfo.newBuilder().setName("Search").setActive(true).setComponentVersion("3.0").setCdhVersion(CDHVersion.NO_SCRIPT).build();
                ComponentInfo c5 = ComponentInfo.newBuilder().setName("Search").setActive(true).setComponentVersion("3.0").setCdhVersion(CDHVersion.BAD_VERSION_FILE).build();

                // HDFS (on all hosts)
                h1.getHeartbeat().getHostStatus().getComponentInfo().add(c1);
                h2.getHeartbeat().getHostStatus().getComponentInfo().add(c1);
                h3.getHeartbeat().getHostStatus().getComponentInfo().add(c1);

                // Impala on h1, h3
                h1.getHeartbeat().getHostStatus().getComponentInfo().add(c2);
                h3.getHeartbeat().getHostStatus().getComponentInfo().add(c2);

                // Search on h1 "No version file"
                h1.getHeartbeat().getHostStatus().getComponentInfo().add(c3);

                // Search on h2 "No script"
                h2.getHeartbeat().getHostStatus().getComponentInfo().add(c4);

                // Search on h3 "Bad version file"
                h3.getHeartbeat().getHostStatus().getComponentInfo().add(c5);

                // Verify hasComponent()
                assertTrue(HostUtils.hasComponent(hosts, "HDFS", false));
                // HDFS is on every host with a CDH5 status, so it is found whatever the flag.
                assertTrue(HostUtils.hasComponent(hosts, "HDFS", true));

                assertTrue(HostUtils.hasComponent(hosts, "impala", false));
                // impala is missing from h2 and marked NOT_APPLICABLE, and it is expected to count
                // only when the flag is false.
                assertFalse(HostUtils.hasComponent(hosts, "impala", true));

                assertFalse(HostUtils.hasComponent(hosts, "Search", false));
                // Search is on all three hosts, but every copy carries a failure status, so both
                // flag values are expected to report it absent.
                assertFalse(HostUtils.hasComponent(hosts, "Search", true));

                assertFalse(HostUtils.hasComponent(hosts, "Bogus", false));
                // A name present on no host is absent for both flag values.
                assertFalse(HostUtils.hasComponent(hosts, "Bogus", true));

                // Services affected by components missing on the cluster's hosts.
                Multimap<String, String> missing = HostUtils.getServicesAffectedByMissingComponents(cluster, true);
                // Set.equals compares contents only, so the builder order does not matter. The key
                // set must be exactly these six service types, with no extra or missing type.
                assertEquals(ImmutableSet.builder().add("KAFKA")
                                                   .add("KEYTRUSTEE_SERVER")
                                                   .add("KEYTRUSTEE")
                                                   .add("LUNA_KMS")
                                                   .add("THALES_KMS")
                                                   .add("CDSW").build(),
                        missing.keySet());
            }
        });
    }

    @Test
    public void testGetLabelForComponent() {
        // A known component name is expected to resolve to its localized table label, and an
        // unknown name is expected to come back unchanged.
        assertEquals(I18n.t("label.cdhVersionTable.solr"), HostUtils.getLabelForComponent("solr"));
        assertEquals("foo", HostUtils.getLabelForComponent("foo"));
    }

    /**
     * This test feeds the same data as the PickMostCommon test: four CDH5 hosts against two CDH6
     * hosts, so CDH5 must be chosen.
     */
    @Test
    public void testFindHostsWithMostCommonSupportedCDHVersionIgnoreDeprecated() {
        // Should find the supported versions, and choose the most common version
        testFindHostsWithMostCommonSupportedCDHVersion(
                HostCDHVersion.CDH5,
                ImmutableMap.<HostCDHVersion, Set<Integer>>of(
                        HostCDHVersion.CDH5, ImmutableSet.of(0, 1, 2, 3),   // most common supported
                        HostCDHVersion.CDH6, ImmutableSet.of(4, 5)
                ));
    }

    /**
     * MIXED covers four hosts, more than the two CDH6 hosts, yet CDH6 is expected, so MIXED must
     * not count as a candidate version.
     */
    @Test
    public void testFindHostsWithMostCommonSupportedCDHVersionIgnoreNonConcrete1() {
        // The mixed version will be ignored
        testFindHostsWithMostCommonSupportedCDHVersion(
                HostCDHVersion.CDH6,
                ImmutableMap.<HostCDHVersion, Set<Integer>>of(
                        HostCDHVersion.MIXED, ImmutableSet.of(0, 1, 2, 3),
                        HostCDHVersion.CDH6, ImmutableSet.of(4, 5)
                ));
    }

    /**
     * Four UNKNOWN hosts outnumber the two CDH6 hosts, yet CDH6 must win, so UNKNOWN is not
     * counted.
     */
    @Test
    public void testFindHostsWithMostCommonSupportedCDHVersionIgnoreNonConcrete2() {
        // The unknown version will be ignored
        testFindHostsWithMostCommonSupportedCDHVersion(
                HostCDHVersion.CDH6,
                ImmutableMap.<HostCDHVersion, Set<Integer>>of(
                        HostCDHVersion.UNKNOWN, ImmutableSet.of(0, 1, 2, 3),
                        HostCDHVersion.CDH6, ImmutableSet.of(4, 5)
                ));
    }

    /**
     * Four SUSPECT hosts outnumber the two CDH6 hosts, yet CDH6 must win, so SUSPECT is not
     * counted.
     */
    @Test
    public void testFindHostsWithMostCommonSupportedCDHVersionIgnoreNonConcrete3() {
        // The suspect version will be ignored
        testFindHostsWithMostCommonSupportedCDHVersion(
                HostCDHVersion.CDH6,
                ImmutableMap.<HostCDHVersion, Set<Integer>>of(
                        HostCDHVersion.SUSPECT, ImmutableSet.of(0, 1, 2, 3),
                        HostCDHVersion.CDH6, ImmutableSet.of(4, 5)
                ));
    }

    @Test
    public void testFindHostsWithMostCommonSupportedCDHVersionPickMostCommon() {
        // Should find the most common CDH version, CDH5
        testFindHostsWithMostCommonSupportedCDHVersion(
                HostCDHVersion.CDH5,
                ImmutableMap.<HostCDHVersion, Set<Integer>>of(
                        HostCDHVersion.CDH5, ImmutableSet.of(0, 1, 2, 3),
                        HostCDHVersion.CDH6, ImmutableSet.of(4, 5)
                ));
    }

    /**
     * This helper persists six hosts, assigns versions by index, and then compares the hosts
     * picked as the most common supported version with all hosts of the expected version. Both
     * results are turned into sets, so order and duplicates do not affect the comparison. Every
     * index in hostVersions must be below 6, or hosts.get throws.
     */
    private void testFindHostsWithMostCommonSupportedCDHVersion(
            final HostCDHVersion expected,
            final Map<HostCDHVersion, Set<Integer>> hostVersions) {
        final int NUM_HOSTS = 6;

        // Just create the hosts.
        setupAndPersistHosts(NUM_HOSTS);

        runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
            @Override
            public void run(CmfEntityManager cmfEM) {
                List<DbHost> allHosts = cmfEM.findAllHosts();
                setVersions(allHosts, hostVersions);
                // Make sure that the most common supported CDH version is found from the full list of hosts.
                assertEquals(
                        Sets.newHashSet(HostUtils.findHostsWithMostCommonSupportedCDHVersion(allHosts)),
                        Sets.newHashSet(HostUtils.findHostsForCDHVersion(allHosts, expected)));
            }
        });
    }

    /**
     * Versions are assigned in map iteration order. If an index appeared under two versions, the
     * later assignment would win. The callers' maps use each index once, covering 0 to 5.
     */
    private void setVersions(List<DbHost> hosts, Map<HostCDHVersion, Set<Integer>> hostVersions) {
        for (Map.Entry<HostCDHVersion, Set<Integer>> e : hostVersions.entrySet()) {
            HostCDHVersion version = e.getKey();
            for (Integer i : e.getValue()) {
                TestUtils.setHostCDHVersion(hosts.get(i), version);
            }
        }
    }

    @Test
    public void testGetCdhVersionFromComponentInfo() {
        // For a CDH5 status the expected result is the release text before the first hyphen: "CDH
        // 5.2.1-1.cdh5.2.1.p0.30" gives "CDH 5.2.1".
        String cdhRelease = "CDH 5.2.1-1.cdh5.2.1.p0.30";
        ComponentInfo info = ComponentInfo.newBuilder()
                .setName("HDFS")
                .setComponentVersion("3.0")
                .setCdhRelease(cdhRelease)
                .setCdhVersion(CDHVersion.CDH5)
                .build();
        String cdhVersion = HostUtils.getCdhVersionFromComponentInfo(info);
        assertEquals("CDH 5.2.1", cdhVersion);
    }

    @Test
    public void testGetCdhVersionNotApplicable() {
        // With a NOT_APPLICABLE status, the valid release string is expected to be ignored in
        // favour of the localized label for that status.
        String cdhRelease = "CDH 5.2.1-1.cdh5.2.1.p0.30";
        ComponentInfo info = ComponentInfo.newBuilder()
                .setName("Impala")
                .setComponentVersion("3.0")
                .setCdhRelease(cdhRelease)
                .setCdhVersion(CDHVersion.NOT_APPLICABLE)
                .build();
        String cdhVersion = HostUtils.getCdhVersionFromComponentInfo(info);
        assertEquals(I18n.t("label.cdhVersionTable.version.not_applicable"), cdhVersion);
    }

    @Test
    public void testGetCdhVersionNoVersionFile() {
        // NO_VERSION_FILE likewise replaces the release text with its own localized label.
        String cdhRelease = "CDH 5.2.1-1.cdh5.2.1.p0.30";
        ComponentInfo info = ComponentInfo.newBuilder()
                .setName("Hive")
                .setComponentVersion("3.0")
                .setCdhRelease(cdhRelease)
                .setCdhVersion(CDHVersion.NO_VERSION_FILE)
                .build();
        String cdhVersion = HostUtils.getCdhVersionFromComponentInfo(info);
        assertEquals(I18n.t("label.cdhVersionTable.version.no_version_file"), cdhVersion);
    }

    @Test
    public void testGetCdhVersionNoScript() {
        // NO_SCRIPT likewise replaces the release text with its own localized label.
        String cdhRelease = "CDH 5.2.1-1.cdh5.2.1.p0.30";
        ComponentInfo info = ComponentInfo.newBuilder()
                .setName("Yarn")
                .setComponentVersion("3.0")
                .setCdhRelease(cdhRelease)
                .setCdhVersion(CDHVersion.NO_SCRIPT)
                .build();
        String cdhVersion = HostUtils.getCdhVersionFromComponentInfo(info);
        assertEquals(I18n.t("label.cdhVersionTable.version.no_script"), cdhVersion);
    }

    @Test
    public void testGetCdhVersionBadVersionFile() {
        // BAD_VERSION_FILE likewise replaces the release text with its own localized label.
        String cdhRelease = "CDH 5.2.1-1.cdh5.2.1.p0.30";
        ComponentInfo info = ComponentInfo.newBuilder()
                .setName("HBase")
                .setComponentVersion("3.0")
                .setCdhRelease(cdhRelease)
                .setCdhVersion(CDHVersion.BAD_VERSION_FILE)
                .build();
        String cdhVersion = HostUtils.getCdhVersionFromComponentInfo(info);
        assertEquals(I18n.t("label.cdhVersionTable.version.bad_version_file"), cdhVersion);
    }

    @Test
    public void testGetCdhVersionInvalidCdhRelease() {
        // When the release string cannot be used, the expected result "CDH 5" comes from the CDH5
        // status alone.
        String invalidCdhRelease = "%$#!%!$!#.)*";
        ComponentInfo info = ComponentInfo.newBuilder()
                .setName("MapReduce")
                .setComponentVersion("3.0")
                .setCdhRelease(invalidCdhRelease)
                .setCdhVersion(CDHVersion.CDH5)
                .build();
        String cdhVersion = HostUtils.getCdhVersionFromComponentInfo(info);
        assertEquals("CDH 5", cdhVersion);
    }
}
