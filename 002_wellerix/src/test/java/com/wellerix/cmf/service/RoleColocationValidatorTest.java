package com.wellerix.cmf.service;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.junit.Test;

/**
 * Each scenario builds on roles already added in the same test, so expected errors build up or
 * shrink as placements change; every check validates a single service instance.
 */
public class RoleColocationValidatorTest extends MockBaseTest {
  /**
   * Also passed as the expected warning and info sets, so only errors may differ.
   */
  private static final Set<MessageWithArgs> EMPTY_SET = ImmutableSet.of();

  private RoleColocationValidator validator;
  private MockTestCluster cluster;

  @Test
  public void testValidationSuccessCdh5NonKerberized() {
    mockHueCluster(CdhReleases.CDH5_4_0, false);

    // There is only one hue server at the moment so validation will be
    // successful.
    verifyValidation(cluster, "hue1", EMPTY_SET);

    // Add another hue server on another host. At this point Hue will have 2
    // hue servers but in a non-kerberized cluster we don't require any Kt
    // Renewers.
    cluster.addRole("hue1", "host2", MockTestCluster.HUESERVER_RT);
    verifyValidation(cluster, "hue1", EMPTY_SET);

    // Add hue servers to a different instance of the HUE service. Now we
    // have 2 instances of the HUE service each having 2 hue servers each; all
    // no kerberos so validation will still be successful.
    cluster.addService("HUE");
    cluster.addRole("hue2", "host1", MockTestCluster.HUESERVER_RT);
    cluster.addRole("hue2", "host2", MockTestCluster.HUESERVER_RT);
    verifyValidation(cluster, "hue1", EMPTY_SET); // Validate the 1st instance
    verifyValidation(cluster, "hue2", EMPTY_SET); // Validate the 2nd instance
  }

  @Test
  public void testValidationSuccessCdh5Kerberized() {
    mockHueCluster(CdhReleases.LATEST_CDH_RELEASE, true);

    // There is only one hue server and one ktr at the moment so validation will
    // be successful.
    cluster.addRole("hue1", "host1", MockTestCluster.KTRENEWER_RT);
    verifyValidation(cluster, "hue1", EMPTY_SET);

    // Add another hue server on another host along with a ktr. Now we have 2
    // hue servers and 2 ktrs all on appropriately configured hosts.
    cluster.addRole("hue1", "host2", MockTestCluster.HUESERVER_RT);
    cluster.addRole("hue1", "host2", MockTestCluster.KTRENEWER_RT);
    verifyValidation(cluster, "hue1", EMPTY_SET);

    // Add 2 more hue servers to a different instance of the HUE service along
    // with appropriately placed ktr roles. Now we have 2 instances of HUE,
    // each having 2 hue servers and 2 ktrs all on appropriately configured
    // hosts.
    cluster.addService("HUE");
    cluster.addRole("hue2", "host1", MockTestCluster.HUESERVER_RT);
    cluster.addRole("hue2", "host1", MockTestCluster.KTRENEWER_RT);
    cluster.addRole("hue2", "host2", MockTestCluster.HUESERVER_RT);
    cluster.addRole("hue2", "host2", MockTestCluster.KTRENEWER_RT);
    verifyValidation(cluster, "hue1", EMPTY_SET); // Validate the 1st instance
    verifyValidation(cluster, "hue2", EMPTY_SET); // Validate the 2nd instance
  }

  @Test
  public void testValidationFailureCdh5Kerberized() {
    mockHueCluster(CdhReleases.LATEST_CDH_RELEASE, true);

    // There is only one hue server which doesn't have a ktr. Since the cluster
    // is kerberized validation is expected to fail.
    verifyValidation(cluster, "hue1", ktrMissingMsgs("host1"));

    // Add a ktr on host3 where there is no hueserver. This is still expected to
    // fail.
    cluster.addRole("hue1", "host3", MockTestCluster.KTRENEWER_RT);
    // A Kerberos Ticket Renewer without a hue server reports the renewer as the present role and
    // the hue server as missing, the reverse of ktrMissingMsgs.
    verifyValidation(cluster, "hue1", Sets.union(
        hueServerMissingMsgs(MockTestCluster.KTRENEWER_RT, "host3"), ktrMissingMsgs("host1")));

    // Add another hue server on another host but do not add a ktr. The outcome
    // is still expected to fail.
    cluster.addRole("hue1", "host2", MockTestCluster.HUESERVER_RT);
    verifyValidation(cluster, "hue1", Sets.union(
        hueServerMissingMsgs(MockTestCluster.KTRENEWER_RT, "host3"),
        ktrMissingMsgs("host1", "host2")));

    // Add a ktr on host1 and a hue server on host3. Only host2 is still
    // missing a ktr, so we still expect failure.
    cluster.addRole("hue1", "host1", MockTestCluster.KTRENEWER_RT);
    cluster.addRole("hue1", "host3", MockTestCluster.HUESERVER_RT);
    verifyValidation(cluster, "hue1", ktrMissingMsgs("host2"));

    // The first instance still fails because of host2. The second HUE service
    // has a hueserver and a ktr on host2, so it is valid.
    cluster.addService("HUE");
    cluster.addRole("hue2", "host2", MockTestCluster.HUESERVER_RT);
    cluster.addRole("hue2", "host2", MockTestCluster.KTRENEWER_RT);

    // Roles in hue2 on host2 do not satisfy hue1's rule there, since colocation is checked per
    // service instance.
    verifyValidation(cluster, "hue1", ktrMissingMsgs("host2"));
    verifyValidation(cluster, "hue2", EMPTY_SET);
  }

  @Test
  public void testAlwaysWithAny() {
    mockEchoCluster();

    // The baseline placement is valid.
    verifyValidation(cluster, "echo1", EMPTY_SET);

    // Host4 has a webserver and a webserverbuddy, but no prerequisite. So
    // we error out.
    cluster.addRole("echo1", "host4", "ECHO_WEBSERVER");
    cluster.addRole("echo1", "host4", "ECHO_WEBSERVER_BUDDY");
    // Listed in any order: the message helper sorts the humanized names, so the order here does
    // not change the expected text.
    ArrayList<String> alwaysWithAnyList = Lists.newArrayList(
        "ECHO_MASTER_SERVER", "ECHO_WEBSERVER");

    Set<MessageWithArgs> expectedErrors = Sets.newHashSet();
    // The "to" form is for a role that needs one of a set of roles: here the webserver and its
    // buddy need a prerequisite on host4.
    expectedErrors.add(getAlwaysWithAnyToFailureMessage(
        "echo1", alwaysWithAnyList, "host4", "ECHO_PREREQUISITE"));
    verifyValidation(cluster, "echo1", expectedErrors);

    // A new instance with only a prerequisite fails validation, since the
    // prerequisite is with neither a master server nor a webserver.
    cluster.addService("ECHO");
    cluster.addRole("echo2", "host1", "ECHO_PREREQUISITE");
    expectedErrors = Sets.newHashSet();
    // The "with" form is the reverse: a prerequisite alone with none of the roles it has to sit
    // with.
    expectedErrors.add(getAlwaysWithAnyWithFailureMessage("echo2",
        alwaysWithAnyList, "host1", "ECHO_PREREQUISITE"));
    verifyValidation(cluster, "echo2", expectedErrors);
  }

  @Test
  public void testNeverWithSuccess() {
    mockEchoCluster();

    // The baseline placement is valid.
    verifyValidation(cluster, "echo1", EMPTY_SET);

    // There is exactly one exile on host3. So we are fine.
    cluster.addRole("echo1", "host3", "ECHO_EXILE");
    verifyValidation(cluster, "echo1", EMPTY_SET);

    // Add exile roles on other hosts in a second service instance.
    cluster.addService("ECHO");
    cluster.addRole("echo2", "host1", "ECHO_EXILE");
    cluster.addRole("echo2", "host2", "ECHO_EXILE");
    // The original service is still valid
    verifyValidation(cluster, "echo1", EMPTY_SET);
  }

  @Test
  public void testNeverWithFailure() {
    mockEchoCluster();

    // First instance of the service is in error
    cluster.addRole("echo1", "host1", "ECHO_EXILE");

    // Exile is colocated with master server.
    Set<MessageWithArgs> expectedErrors = Sets.newHashSet();
    expectedErrors.addAll(getNeverWithFailureMessages(
        "echo1", "ECHO_EXILE", "host1", "ECHO_MASTER_SERVER"));
    verifyValidation(cluster, "echo1", expectedErrors);

    // Add an Exile on the host with a WebServer and its buddy. Collect
    // validation errors for all the places the exile is colocated wrongly.
    cluster.addRole("echo1", "host2", "ECHO_EXILE");
    // One never-with message is expected for each forbidden role on the same host, so host2 adds
    // two.
    expectedErrors.addAll(getNeverWithFailureMessages(
        "echo1", "ECHO_EXILE", "host2", "ECHO_WEBSERVER"));
    expectedErrors.addAll(getNeverWithFailureMessages(
        "echo1", "ECHO_EXILE", "host2", "ECHO_WEBSERVER_BUDDY"));
    verifyValidation(cluster, "echo1", expectedErrors);

    // Add a prerequisite server role along with another webserver. The new
    // webserver on host3 has no buddy, so it gets an error too.
    cluster.addRole("echo1", "host3", "ECHO_WEBSERVER");
    cluster.addRole("echo1", "host3", "ECHO_PREREQUISITE");
    // The earlier exile errors stay expected; the webserver without a buddy on host3 adds one
    // always-with error.
    expectedErrors.add(getAlwaysWithFailureMessage("echo1",
        "ECHO_WEBSERVER", "host3", "ECHO_WEBSERVER_BUDDY"));
    verifyValidation(cluster, "echo1", expectedErrors);
  }

  @Test
  public void testCdswPlacementRules() {
    mockEchoCdswCluster();

    // In baseline config (2 instance roles on two hosts) we pass validation.
    verifyValidation(cluster, "cdsw_echo1", EMPTY_SET);

    // Create an error: a worker on host4 without docker.
    // Expect validation failure.
    cluster.addRole("cdsw_echo1", "host4", "CDSW_WORKER_ECHO");
    Set<MessageWithArgs> expectedErrors = Sets.newHashSet();

    ArrayList<String> presentRoleTypes = Lists.newArrayList("CDSW_MASTER_ECHO", "CDSW_WORKER_ECHO");
    expectedErrors.add(getAlwaysWithAnyToFailureMessage(
        "cdsw_echo1", presentRoleTypes, "host4", "CDSW_DOCKER_ECHO"));

    verifyValidation(cluster, "cdsw_echo1", expectedErrors);
    // Cleared after each check because every later instance is validated alone and must not expect
    // errors from an earlier one.
    expectedErrors.clear();

    // A new CDSW instance with a master and application but no docker on host5
    // errors out.
    cluster.addService("CDSW_ECHO");
    cluster.addRole("cdsw_echo2", "host5", "CDSW_MASTER_ECHO");
    cluster.addRole("cdsw_echo2", "host5", "CDSW_APPLICATION_ECHO");

    expectedErrors.add(getAlwaysWithAnyToFailureMessage(
        "cdsw_echo2", presentRoleTypes, "host5", "CDSW_DOCKER_ECHO"));

    verifyValidation(cluster, "cdsw_echo2", expectedErrors);
    expectedErrors.clear();

    // Create an error: docker alone on host1, with neither a worker nor a master.
    ArrayList<String> missingRoleTypes = Lists.newArrayList("CDSW_WORKER_ECHO", "CDSW_MASTER_ECHO");
    cluster.addService("CDSW_ECHO");
    cluster.addRole("cdsw_echo3", "host1", "CDSW_DOCKER_ECHO");

    expectedErrors.add(getAlwaysWithAnyWithFailureMessage(
        "cdsw_echo3", missingRoleTypes, "host1", "CDSW_DOCKER_ECHO"));
    verifyValidation(cluster, "cdsw_echo3", expectedErrors);
    expectedErrors.clear();

    // Create an error: master with docker but without application.
    cluster.addService("CDSW_ECHO");
    cluster.addRole("cdsw_echo4", "host1", "CDSW_MASTER_ECHO");
    cluster.addRole("cdsw_echo4", "host1", "CDSW_DOCKER_ECHO");

    expectedErrors.add(getAlwaysWithFailureMessage(
        "cdsw_echo4", "CDSW_MASTER_ECHO", "host1", "CDSW_APPLICATION_ECHO"));
    verifyValidation(cluster, "cdsw_echo4", expectedErrors);
    expectedErrors.clear();


    // Create an error: a worker colocated with a master and an application.
    // Only the never-with failures of the worker are reported.
    cluster.addService("CDSW_ECHO");
    cluster.addRole("cdsw_echo5", "host1", "CDSW_MASTER_ECHO");
    cluster.addRole("cdsw_echo5", "host1", "CDSW_APPLICATION_ECHO");
    cluster.addRole("cdsw_echo5", "host1", "CDSW_WORKER_ECHO");
    cluster.addRole("cdsw_echo5", "host1", "CDSW_DOCKER_ECHO");

    // The master in this instance also has docker and an application, so only the worker's two
    // never-with errors appear.
    expectedErrors.addAll(getNeverWithFailureMessages(
       "cdsw_echo5", "CDSW_WORKER_ECHO", "host1", "CDSW_MASTER_ECHO", "CDSW_APPLICATION_ECHO"));
    verifyValidation(cluster, "cdsw_echo5", expectedErrors);
  }

  @Test
  public void testI8nKeys() {
    for (I18nKey key : RoleColocationValidator.I18nKeys.values()) {
      // Fails if any validator message key lacks a translation.
      I18nKeyTestHelper.t(key);
    }
  }

  /**
   * Error set for hue servers in hue1 that lack a Kerberos Ticket Renewer on the same host, one
   * message per host.
   */
  private Set<MessageWithArgs> ktrMissingMsgs(String... hostKeys) {
    Set<MessageWithArgs> msgs = Sets.newHashSet();
    for (String hostKey : hostKeys) {
      msgs.add(getAlwaysWithFailureMessage("hue1",
          MockTestCluster.HUESERVER_RT, hostKey, MockTestCluster.KTRENEWER_RT));
    }
    return msgs;
  }

  private Set<MessageWithArgs> hueServerMissingMsgs(
      String presentRoleType, String... hostKeys) {
    Set<MessageWithArgs> msgs = Sets.newHashSet();
    for (String hostKey : hostKeys) {
      msgs.add(getAlwaysWithFailureMessage("hue1", presentRoleType, hostKey,
          MockTestCluster.HUESERVER_RT));
    }
    return msgs;
  }

  private MessageWithArgs getAlwaysWithFailureMessage(
      String serviceKey, String presentRoleType, String hostKey,
      String missingRoleType) {
    String serviceName = cluster.getService(serviceKey).getDisplayName();
    String hostName = cluster.getHost(hostKey).getDisplayName();

    return MessageWithArgs.of(RoleColocationValidator.I18nKeys.ALWAYS_WITH_FAILURE,
        new String[] {serviceName, Humanize.humanizeRoleType(presentRoleType),
            hostName, Humanize.humanizeRoleType(missingRoleType)});
  }

  private MessageWithArgs getAlwaysWithAnyToFailureMessage(
      String serviceKey, ArrayList<String> presentRoleTypes, String hostKey,
      String missingRoleType) {
    String serviceName = cluster.getService(serviceKey).getDisplayName();
    String hostName = cluster.getHost(hostKey).getDisplayName();

    // A TreeSet sorts the humanized names and drops duplicates so the text matches the validator's
    // list whatever the input order; Arrays.toString gives "[A, B]".
    SortedSet<String> presentRoleTypesHumanizedSet = Sets.newTreeSet();
    for (String roleType : presentRoleTypes) {
      presentRoleTypesHumanizedSet.add(Humanize.humanizeRoleType(roleType));
    }

    return MessageWithArgs.of(RoleColocationValidator.I18nKeys.ALWAYS_WITH_ANY_FAILURE_TO,
        new String[] {serviceName,
            Arrays.toString(presentRoleTypesHumanizedSet.toArray()),
            hostName, Humanize.humanizeRoleType(missingRoleType)});
  }

  private MessageWithArgs getAlwaysWithAnyWithFailureMessage(
      String serviceKey, ArrayList<String> missingRoleTypes, String hostKey,
      String presentRoleType) {
    String serviceName = cluster.getService(serviceKey).getDisplayName();
    String hostName = cluster.getHost(hostKey).getDisplayName();

    SortedSet<String> missingRoleTypesHumanizedSet = Sets.newTreeSet();
    for (String roleType : missingRoleTypes) {
      missingRoleTypesHumanizedSet.add(Humanize.humanizeRoleType(roleType));
    }

    return MessageWithArgs.of(RoleColocationValidator.I18nKeys.ALWAYS_WITH_ANY_FAILURE_WITH,
        new String[] {serviceName, Humanize.humanizeRoleType(presentRoleType),
            hostName,
            Arrays.toString(missingRoleTypesHumanizedSet.toArray())});
  }

  /**
   * Returns one message per forbidden role so callers can add to the set step by step.
   */
  private List<MessageWithArgs> getNeverWithFailureMessages(
      String serviceKey, String primaryRoleType, String hostKey,
      String...neverWithRoleTypes) {
    String serviceName = cluster.getService(serviceKey).getDisplayName();
    String hostName = cluster.getHost(hostKey).getDisplayName();
    ArrayList<MessageWithArgs> result = Lists.newArrayList();

    for (String neverWithRoleType : neverWithRoleTypes) {
      result.add(MessageWithArgs.of(
          RoleColocationValidator.I18nKeys.NEVER_WITH_FAILURE,
          new String[] {
              serviceName, Humanize.humanizeRoleType(primaryRoleType), hostName,
              Humanize.humanizeRoleType(neverWithRoleType)}));
    }

    return result;
  }

  private void mockHueCluster(Release version, boolean enableKerberos) {
    // Hue needs the Oozie, Hive, YARN and HDFS services to exist; only host1 starts with a hue
    // server.
    cluster = MockTestCluster.builder(this)
        .hostCount(4)
        .services("HUE", "OOZIE", "HIVE", "YARN", "HDFS")
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .cdhVersion(version).enableKerberos(enableKerberos).build();

    // The validator is built from the first instance's handler but is also applied to later
    // instances of the same type.
    validator = new RoleColocationValidator(shr.get(cluster.getService("hue1")));
  }

  private void mockEchoCluster() {
    // create the ECHO service-descriptor
    CsdTestUtils.createServiceFullServiceHandler(shr, sdp, 5L);
    // Baseline: host1 has a master and a prerequisite, host2 a webserver with its buddy and a
    // prerequisite, and host3 and host4 stay empty, so the setup passes validation.
    cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_0_0)
        .hostCount(4)
        .services("ECHO")
        .roles("echo1", "host1", "ECHO_MASTER_SERVER", "ECHO_PREREQUISITE")
        .roles("echo1", "host2", "ECHO_WEBSERVER", "ECHO_WEBSERVER_BUDDY", "ECHO_PREREQUISITE")
        .build();

    validator = new RoleColocationValidator(shr.get(cluster.getService("echo1")));
  }

  private void mockEchoCdswCluster() {
    // create the CDSW ECHO service-descriptor
    CsdTestUtils.createCdswEchoServiceHandler(sdp, 5L);
    // Five hosts so that host4 and host5 are free for the failure cases; the baseline passes with
    // master, application and docker on host1 and worker and docker on host2.
    cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_13_0)
        .hostCount(5)
        .services("CDSW_ECHO")
        .roles("cdsw_echo1", "host1", "CDSW_MASTER_ECHO", "CDSW_APPLICATION_ECHO", "CDSW_DOCKER_ECHO")
        .roles("cdsw_echo1", "host2", "CDSW_WORKER_ECHO", "CDSW_DOCKER_ECHO")
        .build();

    validator = new RoleColocationValidator(shr.get(cluster.getService("cdsw_echo1")));
  }

  private void verifyValidation(MockTestCluster cluster, String serviceKey,
      Set<MessageWithArgs> expectedErrors) {
    ValidationContext context = ValidationContext.of(cluster.getService(serviceKey));
    TestUtils.verifyValidations(context, validator, shr, EMPTY_SET, EMPTY_SET,
        expectedErrors);
  }
}
