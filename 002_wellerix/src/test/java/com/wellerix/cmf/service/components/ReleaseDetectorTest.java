/*
 * Tests ReleaseDetector against Mockito mocks of clusters, services, roles and hosts whose
 * heartbeats report component release strings. The helpers mockService, mockRole and mockHost
 * build these mocks. Each host gets a heartbeat listing its active components and GOOD health.
 * Each role's host is added to the shared cluster mock's host set. Each service maps through the
 * registry to a handler that names its primary component. Each test then calls one of the
 * detector's detect overloads or detectCluster and checks the consistent or common release, the
 * status, the detected-release map and the per-host errors. A stub set later replaces an earlier
 * one, so several tests build the mocks first and then change health, commissioning, the
 * configured version or the service list.
 */
package com.wellerix.cmf.service.components;

import static com.wellerix.cmf.service.components.ReleaseDetector.ClusterStatus.CONFIGURED_MATCHES_DETECTED;
import static com.wellerix.cmf.service.components.ReleaseDetector.ClusterStatus.MAJOR_VERSION_DIFFERS;
import static com.wellerix.cmf.service.components.ReleaseDetector.ClusterStatus.MINOR_VERSION_DIFFERS;
import static com.wellerix.cmf.service.components.ReleaseDetector.ClusterStatus.NEWER_VERSION_THAN_CM;
import static com.wellerix.cmf.service.components.ReleaseDetector.ClusterStatus.NO_COMMON_RELEASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.Enums.ScmHealth;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.components.ReleaseDetector.ClusterReleaseInfo;
import com.wellerix.cmf.service.components.ReleaseDetector.ClusterStatus;
import com.wellerix.cmf.service.components.ReleaseDetector.ReleaseInfo;
import com.wellerix.cmf.service.components.ReleaseDetector.RoleReleaseInfo;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ReleaseDetectorTest {

  // foo.
  private final ComponentInfo foo1 = makeComponentInfo("foo", "cdh 1.0");
  /**
   * Release strings are a product followed by a version. The foo variants differ only in version,
   * so tests can contrast a major gap (1.0 vs 2.0), a minor gap (1.1 vs 1.2) and a patch gap (1.1
   * vs 1.1.1).
   */
  private final ComponentInfo foo11 = makeComponentInfo("foo", "cdh 1.1");
  private final ComponentInfo foo111 = makeComponentInfo("foo", "cdh 1.1.1");
  private final ComponentInfo foo12 = makeComponentInfo("foo", "cdh 1.2");
  private final ComponentInfo foo2 = makeComponentInfo("foo", "cdh 2.0");
  // Different product - same version
  private final ComponentInfo fooDiffProduct = makeComponentInfo("foo", "bar 1.0");
  // There is not product part.  Wrong format.
  private final ComponentInfo fooInvalidFormat = makeComponentInfo("foo", "foo1");

  // bar
  private final ComponentInfo bar2 = makeComponentInfo("bar", "bar 2.0");
  private final ComponentInfo bar3 = makeComponentInfo("bar", "bar 3.0");

  // Same minor version as foo11.
  private final ComponentInfo boo11 = makeComponentInfo("foo", "cdh 1.1");
  // no release field set.
  private final ComponentInfo noRel = makeComponentInfo("noRel", null);

  /**
   * These pairs give CDH 4 and CDH 5 releases for the special-service tests, with hdfs at 4.7.0 or
   * 5.0.0 as the baseline the others sit beside.
   */
  private final ComponentInfo accumulo45 = makeComponentInfo("solr", "cdh 4.5.0");
  private final ComponentInfo accumulo52 = makeComponentInfo("solr", "cdh 5.2.0");
  private final ComponentInfo solr45 = makeComponentInfo("solr", "cdh 4.5.0");
  private final ComponentInfo solr52 = makeComponentInfo("solr", "cdh 5.2.0");
  private final ComponentInfo hbaseSolr45 = makeComponentInfo("hbase-solr", "cdh 4.5.0");
  private final ComponentInfo hbaseSolr52 = makeComponentInfo("hbase-solr", "cdh 5.2.0");
  private final ComponentInfo hdfs47 = makeComponentInfo("hadoop-hdfs", "cdh 4.7.0");
  private final ComponentInfo hdfs50 = makeComponentInfo("hadoop-hdfs", "cdh 5.0.0");

  /**
   * The one-argument mockService returns this handler for every service it builds. before stubs
   * its primary component as foo, so only foo components are primary for those services.
   */
  @Mock
  private ServiceHandler sh;
  @Mock
  private ServiceHandlerRegistry shr;
  /**
   * The registry returns this host handler. mockHost stubs its health as GOOD for each host, and a
   * test restubs it to mark one host as failing.
   */
  @Mock
  private HostHandler hh;
  /**
   * A single cluster mock is shared by all services in a test. mockRole keeps adding hosts to it,
   * and the cluster-level tests stub its configured CDH version.
   */
  @Mock
  private DbCluster cluster;
  /**
   * Only used to return the service list that detect(em, cluster) walks; each cluster test stubs
   * findServicesInCluster before calling it.
   */
  @Mock
  private CmfEntityManager em;

  private ReleaseDetector detector;

  /**
   * Builds an active component from just a name and a release string, which may be null as in
   * noRel. The CDH version and component version are fixed because no test varies them.
   */
  private ComponentInfo makeComponentInfo(String name, String release) {
    return ComponentInfo.newBuilder().setName(name).setCdhRelease(release)
        .setCdhVersion(CDHVersion.NOT_APPLICABLE).setActive(true).setComponentVersion("doesntmatter")
        .build();
  }

  /**
   * The registry and handler stubs are in place before the detector is built, and the detector
   * receives only the registry.
   */
  @Before
  public void before() {
    when(sh.getPrimaryComponentName()).thenReturn(foo1.getName());
    when(shr.getHostHandler()).thenReturn(hh);

    detector = new ReleaseDetector(shr);
  }

  /**
   * Runs every HostErr constant through the test helper, so a newly added constant is covered
   * without editing this test.
   */
  @Test
  public void testI18n() {
    for (ReleaseDetector.HostErr err : ReleaseDetector.HostErr.values()) {
      I18nKeyTestHelper.t(err);
    }
  }

  /**
   * A null heartbeat gives no consistent release, exactly one error, and a NO_HEARTBEAT_INFO entry
   * in the host error map.
   */
  @Test
  public void testNoHeartbeat() {
    DbService service = mockService(noHb());
    ReleaseDetector.ReleaseInfo info = detector.detect(service);
    assertNull(info.getConsistentRelease());
    assertEquals(1, info.getErrors().size());
    assertTrue(info.getHost2Err().containsValue(ReleaseDetector.HostErr.NO_HEARTBEAT_INFO));
  }

  /**
   * Both hosts report only bar, not the primary component foo. The single error text is expected
   * to name the two hosts in the compressed form host[0-1] rather than one by one.
   */
  @Test
  public void testNoPrimaryComponent() {
    DbService service = mockService(
        mockRole("host0", bar2),
        mockRole("host1", bar2));

    ReleaseDetector.ReleaseInfo info = detector.detect(service);
    assertNull(info.getConsistentRelease());
    assertEquals(1, info.getErrors().size());
    assertTrue(info.getErrors().get(0).contains("host[0-1]"));
    assertTrue(info.getHost2Err().containsValue(ReleaseDetector.HostErr.NO_MATCHING_PRIMARY_COMPONENT));
  }

  @Test
  public void testConsistent() {
    DbService service = mockService(
        mockRole("host0", foo1),
        mockRole("host1", foo1));

    ReleaseDetector.ReleaseInfo info = detector.detect(service);
    assertNotNull(info.getConsistentRelease());
    assertEquals(Release.parse(foo1.getCdhRelease()), info.getConsistentRelease());
    assertTrue(info.getErrors().isEmpty());
  }

  /**
   * bar 2.0 sits on both hosts next to foo 1.0, but only the primary component's release decides
   * the result, so the two hosts still agree.
   */
  @Test
  public void testConsistentIgnoreNonPrimary() {
    DbService service = mockService(
        mockRole("host0", foo1, bar2),
        mockRole("host2", foo1, bar2));

    ReleaseDetector.ReleaseInfo info = detector.detect(service);
    assertNotNull(info.getConsistentRelease());
    assertEquals(Release.parse(foo1.getCdhRelease()), info.getConsistentRelease());
    assertTrue(info.getErrors().isEmpty());
  }

  /**
   * detectCluster receives only the cluster mock, whose host set mockRole has filled. The third
   * role's foo 2.0 host must contribute a release alongside 1.0.
   */
  @Test
  public void testAllComponents() {
    DbService service = mockService(
        mockRole("host0", foo1, bar2),
        mockRole("host2", foo1, bar2),
        mockRole("host0", foo2, bar3));
    ReleaseDetector.ReleaseInfo info = detector.detectCluster(service.getCluster());
    assertTrue(info.getDetectedReleases().keySet().containsAll(
        Arrays.asList(Release.parse("CDH 1.0"), Release.parse("CDH 2.0"))));
  }

  /**
   * noHb plus three roles add four distinct host mocks to the cluster; the two named host0 are
   * still separate objects. The heartbeat-less host is the only one with an error and the other
   * three are detected values, so 1 + 3 must equal the cluster's 4 hosts.
   */
  @Test
  public void testAllComponentsWithBadHost() {
    DbService service = mockService(
        noHb(),
        mockRole("host0", foo1, bar2),
        mockRole("host2", foo1, bar2),
        mockRole("host0", foo2, bar3));
    ReleaseDetector.ReleaseInfo info = detector.detectCluster(service.getCluster());

    HashSet<DbHost> heartBeatingHost = Sets.newHashSet(info.getDetectedReleases().values());
    HashSet<DbHost> badHealthHosts = Sets.newHashSet(info.getHost2Err().keySet());

    assertEquals(1, badHealthHosts.size());
    assertEquals(3, heartBeatingHost.size());
    assertEquals(heartBeatingHost.size() + badHealthHosts.size(), cluster.getHosts().size());
  }

  /**
   * foo 1.0 against foo 2.0 leaves no consistent release and at least one error.
   */
  @Test
  public void testInconsistentVersion() {
    DbService service = mockService(
        mockRole("host0", foo1),
        mockRole("host1", foo2));
    ReleaseDetector.ReleaseInfo info = detector.detect(service);
    assertNull(info.getConsistentRelease());
    assertFalse(info.getErrors().isEmpty());
  }

  @Test
  public void testIgnoreDecomHost() {
    DbRole ignoredRole = mockRole("host0", foo2);
    DbService service = mockService(
        mockRole("host1", foo1),
        ignoredRole);
    // Role 2 is decommissioned host.  So it contains the wrong release, but should be ignored.
    DbHost decomHost = ignoredRole.getHost();
    // This overrides the true stubbed by mockHost. Only the host1 role at foo 1.0 then counts, so
    // the 2.0 role cannot spoil consistency.
    when(decomHost.isCommissioned()).thenReturn(false);

    ReleaseDetector.ReleaseInfo info = detector.detect(service);
    assertNotNull(info.getConsistentRelease());
    assertEquals(Release.parse(foo1.getCdhRelease()), info.getConsistentRelease());
    assertTrue(info.getErrors().isEmpty());
  }

  /**
   * Same version number but product bar instead of cdh, so the releases are not treated as equal.
   */
  @Test
  public void testInconsistentProduct() {
    DbService service = mockService(
        mockRole("host0", foo1),
        mockRole("host1", fooDiffProduct));
    ReleaseDetector.ReleaseInfo info = detector.detect(service);
    assertNull(info.getConsistentRelease());
    assertFalse(info.getErrors().isEmpty());
  }

  /**
   * foo1 has no space between product and version, so the host is mapped to INVALID_RELEASE_STRING
   * and no release is returned.
   */
  @Test
  public void testInvalidRelease() {
    DbService service = mockService(
        mockRole("host0", fooInvalidFormat));
    ReleaseDetector.ReleaseInfo info = detector.detect(service);
    assertNull(info.getConsistentRelease());
    assertTrue(info.getHost2Err().containsValue(ReleaseDetector.HostErr.INVALID_RELEASE_STRING));
  }

  /**
   * Each service gets its own handler whose primary component is the service name. With CDH 4.7
   * configured, the test expects a common 4.7 and a matching status even though solr and
   * hbase-solr report 4.5.0 beside hdfs at 4.7.0.
   */
  @Test
  public void testIgnoreSpecialComponentsCdh4() {
    Release expectedRelease = CdhReleases.of(4, 7);
    List<DbService> services = ImmutableList.of(
        mockService("hadoop-hdfs", mockRole("host0", hdfs47)),
        mockService("accumulo", mockRole("host0", accumulo45)),
        mockService("solr", mockRole("host0", solr45)),
        mockService("hbase-solr", mockRole("host0", hbaseSolr45)));
    when(em.findServicesInCluster(cluster)).thenReturn(services);
    when(cluster.getCdhVersion()).thenReturn(expectedRelease);
    ReleaseDetector.ClusterReleaseInfo info = detector.detect(em, cluster);
    assertEquals(expectedRelease, info.getCommonCdhRelease());
    assertEquals(CONFIGURED_MATCHES_DETECTED, info.getStatus());
  }

  /**
   * The entity manager is restubbed three times. Each later stub replaces the service list,
   * pairing the same hdfs 5.0.0 service with one other service at 5.2.0 against a configured CDH
   * 5.
   */
  @Test
  public void testIgnoreSpecialComponentsCdh5() {
    Release expectedRelease = CdhReleases.of(5);
    DbService hdfs = mockService("hadoop-hdfs", mockRole("host0", hdfs50));
    DbService accumulo = mockService("accumulo", mockRole("host0", accumulo52));
    DbService solr = mockService("solr", mockRole("host0", solr52));
    DbService ksIndexer = mockService("hbase-solr", mockRole("host0", hbaseSolr52));
    // Accumulo is valid in CDH5
    when(em.findServicesInCluster(cluster)).thenReturn(ImmutableList.of(hdfs, accumulo));
    when(cluster.getCdhVersion()).thenReturn(expectedRelease);
    ReleaseDetector.ClusterReleaseInfo info = detector.detect(em, cluster);
    assertEquals(expectedRelease, info.getCommonCdhRelease());
    assertEquals(CONFIGURED_MATCHES_DETECTED, info.getStatus());


    // Solr is not valid
    when(em.findServicesInCluster(cluster)).thenReturn(ImmutableList.of(hdfs, solr));
    info = detector.detect(em, cluster);
    assertNull(info.getCommonCdhRelease());
    assertEquals(NO_COMMON_RELEASE, info.getStatus());

    // Hbase Solr is not valid
    when(em.findServicesInCluster(cluster)).thenReturn(ImmutableList.of(hdfs, ksIndexer));
    info = detector.detect(em, cluster);
    assertNull(info.getCommonCdhRelease());
    assertEquals(NO_COMMON_RELEASE, info.getStatus());
  }

  /**
   * Builds a role on host0 with an empty component list, then replaces the heartbeat with null.
   * mockRole has already added the host to the cluster's host set, so it still counts as a cluster
   * host.
   */
  private DbRole noHb() {
    DbRole role = mockRole("host0");
    when(role.getHost().getHeartbeat()).thenReturn(null);
    return role;
  }

  /**
   * Every service built here shares the handler sh, so foo is its primary component, and
   * getCluster returns the shared cluster. The roles go into a set, so order is not kept.
   */
  private DbService mockService(DbRole... roles) {
    DbService service = mock(DbService.class);
    when(shr.get(service)).thenReturn(sh);
    when(service.getRoles()).thenReturn(Sets.newHashSet(roles));
    when(service.getCluster()).thenReturn(cluster);
    return service;
  }

  /**
   * Unlike the one-argument form, this gives the service its own handler with the named primary
   * component. It leaves getCluster unstubbed.
   */
  private DbService mockService(String serviceComponent, DbRole... roles) {
    DbService service = mock(DbService.class);
    ServiceHandler sh = mock(ServiceHandler.class);
    when(shr.get(service)).thenReturn(sh);
    when(sh.getPrimaryComponentName()).thenReturn(serviceComponent);
    when(service.getRoles()).thenReturn(Sets.newHashSet(roles));
    return service;
  }

  private DbRole mockRole(String hostName, ComponentInfo... components) {
    DbRole role = mock(DbRole.class);
    DbHost host = mockHost(hostName, components);
    when(role.getHost()).thenReturn(host);
    // TODO - this is not production consistent.  Hosts must be in a cluster before role has them.
    // mock cluster to contain host.
    Set<DbHost> clusterHosts = cluster.getHosts();
    // For an unstubbed method returning Set, Mockito returns an empty set, so the first call
    // starts from nothing. Each call copies the current set, adds the new host and restubs
    // getHosts, so the set grows by one per role.
    clusterHosts = ImmutableSet.<DbHost>builder().addAll(clusterHosts).add(host).build();
    when(cluster.getHosts()).thenReturn(clusterHosts);
    return role;
  }

  /**
   * Each call creates a new host mock even when the name repeats. The host is commissioned, its
   * heartbeat lists the given components as active (an empty list when none are given), and its
   * health is GOOD.
   */
  private DbHost mockHost(String hostName, ComponentInfo... components) {
    DbHost host = mock(DbHost.class);
    when(host.isCommissioned()).thenReturn(true);
    when(host.getName()).thenReturn(hostName);

    DbHostHeartbeat hb = mock(DbHostHeartbeat.class);
    when(host.getHeartbeat()).thenReturn(hb);
    HostStatus hostStatus = mock(HostStatus.class);
    when(hb.getHostStatus()).thenReturn(hostStatus);
    when(hb.getActiveComponentInfo()).thenReturn(Lists.newArrayList(components));

    when(hh.health(host)).thenReturn(ScmHealth.GOOD);
    return host;
  }

  /**
   * Two services both at foo 1.1 with 1.1 configured give a common 1.1 and
   * CONFIGURED_MATCHES_DETECTED.
   */
  @Test
  public void testDetectClusterConsistent() {
    Release expectedRelease = Release.parse(foo11.getCdhRelease());
    List<DbService> services = ImmutableList.of(
        mockService(mockRole("host0", foo11)),
        mockService(mockRole("host1", foo11)));
    when(em.findServicesInCluster(cluster)).thenReturn(services);
    when(cluster.getCdhVersion()).thenReturn(expectedRelease);
    ReleaseDetector.ClusterReleaseInfo info = detector.detect(em, cluster);
    assertEquals(expectedRelease, info.getCommonCdhRelease());
    assertEquals(CONFIGURED_MATCHES_DETECTED, info.getStatus());
  }

  /**
   * The configured release is one minor below the CM release: with CM at 5.3.0 it becomes 5.2.0.
   * Two services both report clusterRelease, and the test checks the status the detector derives
   * from that pair.
   */
  private void testDetectClusterTooNew(Release clusterRelease, ClusterStatus expected) {
    // Set up the configured release to something a bit less than the CM version
    Release cmRelease = VersionData.getRelease();
    Release current = CdhReleases.of(
        cmRelease.major(),
        cmRelease.minor() - 1,
        cmRelease.patch());

    when(cluster.getCdhVersion()).thenReturn(current);

    // Mocks which have the given detected version
    ComponentInfo ci = makeComponentInfo("foo", clusterRelease.toString());
    List<DbService> services = ImmutableList.of(
        mockService(mockRole("host0", ci)),
        mockService(mockRole("host1", ci)));
    when(em.findServicesInCluster(cluster)).thenReturn(services);

    ClusterReleaseInfo info = detector.detect(em, cluster);
    assertEquals(expected, info.getStatus());
  }

  /**
   * The detected release equals CM's but is one minor above the configured one, so only
   * MINOR_VERSION_DIFFERS is expected, not NEWER_VERSION_THAN_CM.
   */
  @Test
  public void testDetectClusterMatchingCMVersion() {
    Release cmRelease = VersionData.getRelease();
    Release matchingCDH = CdhReleases.of(cmRelease.major(), cmRelease.minor(), cmRelease.patch());
    testDetectClusterTooNew(matchingCDH, MINOR_VERSION_DIFFERS);
  }

  /**
   * A patch above CM is still not treated as newer than CM; the status stays
   * MINOR_VERSION_DIFFERS.
   */
  @Test
  public void testDetectClusterTooNewPatch() {
    Release cmRelease = VersionData.getRelease();
    Release tooNewPatch = CdhReleases.of(
        cmRelease.major(),
        cmRelease.minor(),
        cmRelease.patch() + 1);
    testDetectClusterTooNew(tooNewPatch, MINOR_VERSION_DIFFERS);
  }

  /**
   * One minor above CM, for example 5.4 against 5.3.0, is reported as NEWER_VERSION_THAN_CM.
   */
  @Test
  public void testDetectClusterTooNewMinor() {
    Release cmRelease = VersionData.getRelease();
    Release tooNewMinor = CdhReleases.of(cmRelease.major(), cmRelease.minor() + 1);
    testDetectClusterTooNew(tooNewMinor, NEWER_VERSION_THAN_CM);
  }

  /**
   * One major above CM, for example 6 against 5.3.0, is also NEWER_VERSION_THAN_CM.
   */
  @Test
  public void testDetectClusterTooNewMajor() {
    Release cmRelease = VersionData.getRelease();
    Release tooNewMajor = CdhReleases.of(cmRelease.major() + 1);
    testDetectClusterTooNew(tooNewMajor, NEWER_VERSION_THAN_CM);
  }


  /**
   * Across services, foo 1.1 and foo 1.1.1 still yield the common release 1.1 matching the
   * configured 1.1.
   */
  @Test
  public void testDetectClusterConsistentToleratePatchVersionDifference() {
    Release expectedRelease = Release.parse(foo11.getCdhRelease());
    List<DbService> services = ImmutableList.of(
        mockService(mockRole("host0", foo11)),
        mockService(mockRole("host1", foo111)));
    when(em.findServicesInCluster(cluster)).thenReturn(services);
    when(cluster.getCdhVersion()).thenReturn(expectedRelease);
    ReleaseDetector.ClusterReleaseInfo info = detector.detect(em, cluster);
    assertEquals(expectedRelease, info.getCommonCdhRelease());
    assertEquals(CONFIGURED_MATCHES_DETECTED, info.getStatus());
  }


  /**
   * The bar 2.0 service has no foo component, so the common release comes from the other service.
   * Configured 1.0 against detected 1.1 differs only in minor, so MINOR_VERSION_DIFFERS.
   */
  @Test
  public void testDetectClusterIgnoreNonCdh() {
    // service 2 is not CDH
    List<DbService> services = ImmutableList.of(
        mockService(mockRole("host0", foo11)),
        mockService(mockRole("host1", bar2)));
    when(em.findServicesInCluster(cluster)).thenReturn(services);
    when(cluster.getCdhVersion()).thenReturn(Release.parse(foo1.getCdhRelease()));

    ReleaseDetector.ClusterReleaseInfo info = detector.detect(em, cluster);
    // It still should be consistent.
    assertEquals(Release.parse(foo11.getCdhRelease()), info.getCommonCdhRelease());
    assertEquals(MINOR_VERSION_DIFFERS, info.getStatus());
  }

  /**
   * Configured 1.0 against a detected 2.0 gives MAJOR_VERSION_DIFFERS while 2.0 is still reported
   * as common.
   */
  @Test
  public void testDetectClusterMajorUpgrade() {
    // service 2 is not CDH
    List<DbService> services = ImmutableList.of(
        mockService(mockRole("host0", foo2)),
        mockService(mockRole("host1", bar2)));
    when(em.findServicesInCluster(cluster)).thenReturn(services);
    when(cluster.getCdhVersion()).thenReturn(Release.parse(foo1.getCdhRelease()));

    ReleaseDetector.ClusterReleaseInfo info = detector.detect(em, cluster);
    // It still should be consistent.
    assertEquals(Release.parse(foo2.getCdhRelease()), info.getCommonCdhRelease());
    assertEquals(MAJOR_VERSION_DIFFERS, info.getStatus());
  }

  /**
   * No cluster version is stubbed here. Releases 1.1, 2.0 and 1.2 across services cannot be
   * reconciled. The test expects Release.NULL among the detected keys alongside 1.1, 1.2 and 2.0;
   * 1.0 is not checked.
   */
  @Test
  public void testDetectClusterNoCommon() {
    List<DbService> services = ImmutableList.of(
        mockService(mockRole("host0", foo11)),
        mockService(mockRole("host1", foo2)),
        mockService(mockRole("host2", foo11)),
        mockService(mockRole("host3", foo12)),
        // Contains 2 detect releases.
        mockService(mockRole("host4", foo1), mockRole("host4", foo2)));

    when(em.findServicesInCluster(cluster)).thenReturn(services);
    ReleaseDetector.ClusterReleaseInfo info = detector.detect(em, cluster);
    assertNull(info.getCommonCdhRelease());
    assertEquals(NO_COMMON_RELEASE, info.getStatus());

    // Make sure the detected releases are set correctly
    Multimap<Release, DbService> detected = info.getDetectedReleases();
    assertTrue(detected.containsKey(Release.parse(foo11.getCdhRelease())));
    assertTrue(detected.containsKey(Release.parse(foo12.getCdhRelease())));
    assertTrue(detected.containsKey(Release.parse(foo2.getCdhRelease())));
    assertTrue(detected.containsKey(Release.NULL));
  }

  /**
   * An empty service list is expected to give a null common release and NO_COMMON_RELEASE.
   */
  @Test
  public void testDetectClusterNoService() {
    List<DbService> services = ImmutableList.of();
    when(em.findServicesInCluster(cluster)).thenReturn(services);
    ReleaseDetector.ClusterReleaseInfo info = detector.detect(em, cluster);
    assertNull(info.getCommonCdhRelease());
    assertEquals(NO_COMMON_RELEASE, info.getStatus());
  }

  /**
   * detect(List<DbHost>) works from the hosts alone, with no services or registry involved.
   */
  @Test
  public void testDetectHostsConsistent() {
    Release expectedRelease = Release.parse(foo11.getCdhRelease());
    List<DbHost> hosts = ImmutableList.of(
        mockHost("host0", foo11),
        mockHost("host1", foo11));
    ReleaseInfo info = detector.detect(hosts);
    assertEquals(expectedRelease, info.getConsistentRelease());
  }

  /**
   * A component with a null release does not count as a second release, so the two foo 1.1 hosts
   * remain consistent.
   */
  @Test
  public void testDetectHostsConsistentNoRelease() {
    Release expectedRelease = Release.parse(foo11.getCdhRelease());
    List<DbHost> hosts = ImmutableList.of(
        mockHost("host0", foo11),
        mockHost("host1", foo11),
        mockHost("host2", noRel));
    ReleaseInfo info = detector.detect(hosts);
    // Have only 1 real release, so consistent.
    assertEquals(expectedRelease, info.getConsistentRelease());
  }

  /**
   * boo11 has the same component name and release as foo11, so the two hosts agree.
   */
  @Test
  public void testDetectHostsConsistentDiffComponents() {
    Release expectedRelease = Release.parse(foo11.getCdhRelease());
    List<DbHost> hosts = ImmutableList.of(
        mockHost("host0", foo11),
        mockHost("host1", boo11));
    ReleaseInfo info = detector.detect(hosts);
    assertEquals(expectedRelease, info.getConsistentRelease());
  }

  /**
   * One host reports the same component and release twice; the duplicate must not create a
   * conflict.
   */
  @Test
  public void testDetectHostsConsistentDiffComponents2() {
    Release expectedRelease = Release.parse(foo11.getCdhRelease());
    List<DbHost> hosts = ImmutableList.of(
        mockHost("host0", foo11),
        mockHost("host1", foo11, boo11));
    ReleaseInfo info = detector.detect(hosts);
    assertEquals(expectedRelease, info.getConsistentRelease());
  }

  /**
   * Across hosts, 1.1 and 1.1.1 count as different, unlike the service-level check earlier.
   * Neither host gets an error, and each is listed under its own release.
   */
  @Test
  public void testDetectHostsInconsistent() {
    DbHost host1 = mockHost("host0", foo11);
    DbHost host2 = mockHost("host1", foo111);
    List<DbHost> hosts = ImmutableList.of(host1, host2);
    ReleaseInfo info = detector.detect(hosts);
    assertNull(info.getConsistentRelease());
    assertNull(info.getHost2Err().get(host1));
    assertNull(info.getHost2Err().get(host2));
    assertTrue(info.getDetectedReleases().get(Release.parse(foo11.getCdhRelease())).contains(host1));
    assertTrue(info.getDetectedReleases().get(Release.parse(foo111.getCdhRelease())).contains(host2));
  }

  /**
   * No host is expected under bar 2.0, while host0 is still listed under foo 1.1.
   */
  @Test
  public void testDetectHostsInconsistentDiffProduct() {
    DbHost host1 = mockHost("host0", foo11);
    DbHost host2 = mockHost("host1", bar2);
    List<DbHost> hosts = ImmutableList.of(host1, host2);
    ReleaseInfo info = detector.detect(hosts);
    assertTrue(info.getDetectedReleases().get(Release.parse(foo11.getCdhRelease())).contains(host1));
    assertEquals(0, info.getDetectedReleases().get(Release.parse(bar2.getCdhRelease())).size());
  }

  @Test
  public void testGetResultsIgnoreHostErrors() {
    Release expectedRelease = Release.parse(foo11.getCdhRelease());

    // Host 1 is the good host.
    // Host 0 has a host err.
    DbRole roleWithHostError = mockRole("host0", foo1);
    List<DbService> services = ImmutableList.of(
        mockService(
            mockRole("host1", foo11),
            roleWithHostError));
    when(em.findServicesInCluster(cluster)).thenReturn(services);
    when(cluster.getCdhVersion()).thenReturn(expectedRelease);

    // Restubbing after mockHost makes host0's health BAD. Its foo 1.0 is then left out, so only
    // 1.1 is detected, and it matches the configured release.
    DbHost hostWithError = roleWithHostError.getHost();
    when(hh.health(hostWithError)).thenReturn(ScmHealth.BAD);
    ReleaseDetector.ClusterReleaseInfo info = detector.detect(em, cluster);
    assertEquals(expectedRelease, info.getCommonCdhRelease());
    assertEquals(CONFIGURED_MATCHES_DETECTED, info.getStatus());
    assertEquals("Expected to detect consistent release b/c ignored host err.",
        ImmutableSet.of(expectedRelease),
        info.getDetectedReleases().keySet());
  }

  /**
   * Both roles belong to one service whose handler names foo as primary. Each role is judged on
   * its own host, so 1.1 and 1.2 come back separately with no error.
   */
  @Test
  public void testDetectRole() {
    DbRole role1 = mockRole("host0", foo11);
    DbRole role2 = mockRole("host1", foo12);

    DbService service = mockService(role1, role2);
    // doReturn stubs getService on the role mocks so detect(DbRole) can reach the service those
    // roles belong to.
    doReturn(service).when(role1).getService();
    doReturn(service).when(role2).getService();

    RoleReleaseInfo info = detector.detect(role1);
    assertEquals(Release.parse(foo11.getCdhRelease()), info.getRelease());
    assertNull(info.getErr());

    info = detector.detect(role2);
    assertEquals(Release.parse(foo12.getCdhRelease()), info.getRelease());
    assertNull(info.getErr());
  }

  /**
   * A role whose host has no heartbeat gives a null release and NO_HEARTBEAT_INFO as its single
   * error.
   */
  @Test
  public void testDetectRoleNoHb() {
    DbRole role1 = noHb();

    DbService service = mockService(role1);
    doReturn(service).when(role1).getService();

    RoleReleaseInfo info = detector.detect(role1);
    assertNull(info.getRelease());
    assertEquals(ReleaseDetector.HostErr.NO_HEARTBEAT_INFO, info.getErr());
  }

  /**
   * The role's host reports only bar, so no primary foo component is found and the error is
   * NO_MATCHING_PRIMARY_COMPONENT.
   */
  @Test
  public void testDetectRoleNoPrimaryComponent() {
    DbRole role1 = mockRole("host0", bar2);
    DbService service = mockService(role1);
    doReturn(service).when(role1).getService();

    RoleReleaseInfo info = detector.detect(role1);
    assertNull(info.getRelease());
    assertEquals(ReleaseDetector.HostErr.NO_MATCHING_PRIMARY_COMPONENT, info.getErr());
  }
}
