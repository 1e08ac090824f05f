/*
 * Checks a Docker-on-YARN config validator on a one-host mock cluster running HDFS and YARN.
 * Before each test, setup rebuilds the cluster and keeps one YARN role from host1. Each test
 * writes configs to that role and runs the validator with a context built from it. It then expects
 * one error or warning key with its arguments. Most tests then repair the config and require an
 * empty result.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.test.matchers.ValidationMatchers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DockerOnYarnValidatorTest extends MockBaseTest {
  /**
   * Set by setup from the yarn1 service on host1; every test writes its configs to this role and
   * validates with it.
   */
  private DbRole nm;
  /**
   * Used only to build the expected host name in prerequisite errors.
   */
  private Long clusterId;

  @Before
  public void setupClusterWithRoles() {
    // A single host means at most one host can fail a per-host check, which testLCEError relies
    // on.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_1_0)
        .services("HDFS", "YARN")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles(
            "yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT,
            MockTestCluster.JHS_RT)
        .build();
    clusterId = cluster.getCluster().getId();
    nm = cluster.getRole(
        "yarn1", "host1", MockTestCluster.NM_RT);
  }

  /**
   * Builds the expected full host name: with cluster id 5 and "host1" it returns
   * "mocktestcluster5-host1". The error match depends on this equalling the name the validator
   * reports.
   */
  private String getFailedFullHostname(String hostName) {
    return "mocktestcluster" + String.valueOf(clusterId) + "-" + hostName;
  }

  @Test
  public void testLCEError() {
    DockerOnYarnValidator validator = new DockerOnYarnValidator();

    // Only Docker is enabled, and the always-on Linux container executor flag is left unset, so
    // the prerequisite check fails.
    createConfig(nm, YarnParams.DOCKER_ON_YARN_ENABLED, true);
    Collection<Validation> results = validator.validate(shr,
        ValidationContext.of(nm));
    // One failing host, because the cluster was built with hostCount(1).
    int numberOfHostsFailed = 1;
    String hostNameFailed = getFailedFullHostname("host1");
    // The error arguments are the host name, the failing-host count as a string, and the display
    // name of the required setting, in that order.
    Assert.assertThat(results, ValidationMatchers.hasError(
        "message.yarn_docker_on_yarn_validator.prerequisiteRequired",
        hostNameFailed, String.valueOf(numberOfHostsFailed),
        YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS.getDisplayName()));
  }

  @Test
  public void testMissingDockerRuntime() {
    DockerOnYarnValidator validator = new DockerOnYarnValidator();

    createConfig(nm, YarnParams.DOCKER_ON_YARN_ENABLED, true);
    // With the prerequisite met, the next check surfaces: the allowed runtimes do not yet contain
    // "docker".
    createConfig(nm, YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS, true);
    Collection<Validation> results = validator.validate(shr,
        ValidationContext.of(nm));
    Assert.assertThat(results, ValidationMatchers.hasError(
        "message.yarn_docker_on_yarn_validator.missingDockerRuntime",
        YarnParams.LINUX_ALLOWED_RUNTIMES.getDisplayName(),
        "docker"));

    // Adding "docker" clears the error; "default" alongside it shows that extra runtimes are
    // accepted.
    createConfig(nm, YarnParams.LINUX_ALLOWED_RUNTIMES,
        ImmutableList.of("default", "docker"));
    results = validator.validate(shr, ValidationContext.of(nm));
    // Comparing against an empty list means no warning of any kind may remain either.
    Assert.assertEquals(ImmutableList.of(), results);
  }

  @Test
  public void testMissingDefaultContainerNetwork() {
    DockerOnYarnValidator validator = new DockerOnYarnValidator();

    createConfig(nm, YarnParams.DOCKER_ON_YARN_ENABLED, true);
    createConfig(nm, YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS, true);
    createConfig(nm, YarnParams.LINUX_ALLOWED_RUNTIMES,
        ImmutableList.of("docker"));
    // "dummy" is not among "host" and "none", so the error carries "dummy" and the allowed list
    // joined as "host,none".
    String network = "dummy";
    List<String> allowedNetworks = Lists.newArrayList("host", "none");
    createConfig(nm, YarnParams.DOCKER_DEFAULT_CONTAINER_NETWORK, network);
    createConfig(nm, YarnParams.DOCKER_ALLOWED_CONTAINER_NETWORKS, allowedNetworks);
    Collection<Validation> results = validator.validate(shr,
        ValidationContext.of(nm));
    Assert.assertThat(results, ValidationMatchers.hasError(
        "message.yarn_docker_on_yarn_validator.defaultNetworkMissing", network,
        String.join(",", allowedNetworks)));

    // Lists.newArrayList gives a mutable list, so adding works; the config becomes
    // "host,none,dummy" and the default network is now allowed.
    allowedNetworks.add(network);
    createConfig(nm, YarnParams.DOCKER_ALLOWED_CONTAINER_NETWORKS, allowedNetworks);
    results = validator.validate(shr, ValidationContext.of(nm));
    Assert.assertEquals(ImmutableList.of(), results);
  }

  @Test
  public void testPrivilegedContainerWarning() {
    DockerOnYarnValidator validator = new DockerOnYarnValidator();

    createConfig(nm, YarnParams.DOCKER_ON_YARN_ENABLED, true);
    createConfig(nm, YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS, true);
    createConfig(nm, YarnParams.LINUX_ALLOWED_RUNTIMES,
        ImmutableList.of("docker"));
    // Allowing privileged containers yields a warning rather than an error, while the other Docker
    // settings stay valid.
    createConfig(nm, YarnParams.DOCKER_PRIVILEGED_CONTAINERS_ALLOWED, true);
    Collection<Validation> results = validator.validate(shr,
        ValidationContext.of(nm));
    Assert.assertThat(results, ValidationMatchers.hasWarning(
        "message.yarn_docker_on_yarn_validator.privilegedContainer"));
  }

  @Test
  public void testReadOnlyMountsError() {
    // The defaults are mount1 and mount2, but only mount1 is allowed, so mount2 is missing. The
    // error arguments are "mount1,mount2" and "mount1".
    List<String> defaultMounts = ImmutableList.of("mount1", "mount2");
    List<String> allowedMounts = ImmutableList.of("mount1");
    // A superset of the defaults; the extra mount3 shows that allowed entries beyond the defaults
    // are fine.
    List<String> allMounts = ImmutableList.of("mount1", "mount2", "mount3");
    DockerOnYarnValidator validator = new DockerOnYarnValidator();

    createConfig(nm, YarnParams.DOCKER_ON_YARN_ENABLED, true);
    createConfig(nm, YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS, true);
    createConfig(nm, YarnParams.LINUX_ALLOWED_RUNTIMES,
        ImmutableList.of("docker"));
    createConfig(nm, YarnParams.DOCKER_DEFAULT_RO_MOUNTS, defaultMounts);
    createConfig(nm, YarnParams.DOCKER_ALLOWED_RO_MOUNTS, allowedMounts);
    Collection<Validation> results = validator.validate(shr,
        ValidationContext.of(nm));
    Assert.assertThat(results, ValidationMatchers.hasError(
        "message.yarn_docker_on_yarn_validator.defaultRoMountsMissing",
        String.join(",", defaultMounts), String.join(",", allowedMounts)));

    // Replacing the allowed list with the superset covers both defaults, so validation passes.
    createConfig(nm, YarnParams.DOCKER_ALLOWED_RO_MOUNTS, allMounts);
    results = validator.validate(shr, ValidationContext.of(nm));
    Assert.assertEquals(ImmutableList.of(), results);
  }

  @Test
  public void testReadWriteMountsError() {
    List<String> defaultMounts = ImmutableList.of("mount1", "mount2");
    List<String> allowedMounts = ImmutableList.of("mount1");
    List<String> allMounts = ImmutableList.of("mount1", "mount2", "mount3");
    DockerOnYarnValidator validator = new DockerOnYarnValidator();

    createConfig(nm, YarnParams.DOCKER_ON_YARN_ENABLED, true);
    createConfig(nm, YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS, true);
    createConfig(nm, YarnParams.LINUX_ALLOWED_RUNTIMES,
        ImmutableList.of("docker"));
    // The read-write mounts follow the same rule as the read-only test, with the same lists and
    // the same expected joined arguments.
    createConfig(nm, YarnParams.DOCKER_DEFAULT_RW_MOUNTS, defaultMounts);
    createConfig(nm, YarnParams.DOCKER_ALLOWED_RW_MOUNTS, allowedMounts);
    Collection<Validation> results = validator.validate(shr,
        ValidationContext.of(nm));
    Assert.assertThat(results, ValidationMatchers.hasError(
        "message.yarn_docker_on_yarn_validator.defaultRwMountsMissing",
        String.join(",", defaultMounts), String.join(",", allowedMounts)));

    // With the superset allowed, each default read-write mount is covered.
    createConfig(nm, YarnParams.DOCKER_ALLOWED_RW_MOUNTS, allMounts);
    results = validator.validate(shr, ValidationContext.of(nm));
    Assert.assertEquals(ImmutableList.of(), results);
  }


  @Test
  public void testDockerDisabled() {
    DockerOnYarnValidator validator = new DockerOnYarnValidator();

    createConfig(nm, YarnParams.DOCKER_ON_YARN_ENABLED, false);
    // Invalid network settings must not be reported while Docker on Yarn is
    // disabled.
    String network = "dummy";
    List<String> allowedNetworks = Lists.newArrayList("host", "none");
    createConfig(nm, YarnParams.DOCKER_DEFAULT_CONTAINER_NETWORK, network);
    createConfig(nm, YarnParams.DOCKER_ALLOWED_CONTAINER_NETWORKS, allowedNetworks);
    Collection<Validation> results = validator.validate(shr,
        ValidationContext.of(nm));
    // Disabling Docker suppresses the network mismatch that produced an error in
    // testMissingDefaultContainerNetwork.
    Assert.assertEquals(ImmutableList.of(), results);
  }
}
