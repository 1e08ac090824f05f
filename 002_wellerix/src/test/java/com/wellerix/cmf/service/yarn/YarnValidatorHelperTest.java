/*
 * Tests the YARN validation helper. It covers trimming a host set to its first ten entries,
 * checking that one string-list spec's defaults lie within another's, and reporting NodeManagers
 * whose boolean prerequisite is false or whose string setting is absent. A three-host cluster with
 * a NodeManager on each host is rebuilt before every test. Validations accumulate in a list owned
 * by the test, and each failure case expects exactly one validation whose second message argument
 * is the count of offending hosts as a string. The filtered variants take a role predicate that
 * here keeps only roles on hosts whose names end in -host2.
 */
package com.wellerix.cmf.service.yarn;

import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.JHS_RT;
import static com.wellerix.server.cmf.MockTestCluster.NM_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.RM_RT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class YarnValidatorHelperTest extends MockBaseTest {

  /**
   * The filtered tests expect exactly one bad host, so this suffix picks one of the three
   * NodeManagers: the one on host2.
   */
  private static final String SPECIFIC_HOST_ENDING = "-host2";

  /**
   * No test creates a config for this spec, so its value is unset on every role. validateNonNull
   * therefore flags every host in scope.
   */
  private static final StringParamSpec NON_EXISTING_PARAMSPEC =
      StringParamSpec.builder()
          .displayNameKey("dummy")
          .descriptionKey("dummy")
          .templateName("dummy").build();

  /**
   * NodeManagers on host1, host2 and host3, reassigned before each test so configs from one test
   * never reach another.
   */
  private DbRole nm1, nm2, nm3;

  @Before
  public void setupClusterWithRoles() {

    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "YARN")
        .hostCount(3)
        .roles("hdfs1", "host1", NN_RT)
        .roles("yarn1", "host1", RM_RT, NM_RT, JHS_RT)
        .roles("yarn1", "host2", NM_RT)
        .roles("yarn1", "host3", NM_RT)
        .roles("hdfs1", "host2", DN_RT)
        .roles("hdfs1", "host3", DN_RT)
        .build();

    nm1 = cluster.getRole("yarn1", "host1", NM_RT);
    nm2 = cluster.getRole("yarn1", "host2", NM_RT);
    nm3 = cluster.getRole("yarn1", "host3", NM_RT);
  }

  @Test
  public void testFirstTenHosts() {
    // Eleven entries are cut to the first ten, exactly ten pass through unchanged, and nine stay
    // nine. The exact list comparisons rely on ImmutableSet keeping insertion order.
    assertEquals(ImmutableList.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"),
        YarnValidatorHelper.firstTenHosts(ImmutableSet.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11")));
    assertEquals(ImmutableList.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"),
        YarnValidatorHelper.firstTenHosts(ImmutableSet.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "10")));
    assertEquals(ImmutableList.of("1", "2", "3", "4", "5", "6", "7", "8", "9"),
        YarnValidatorHelper.firstTenHosts(ImmutableSet.of("1", "2", "3", "4", "5", "6", "7", "8", "9")));
  }

  /**
   * The keys are empty because only the default value is read by the containment check.
   */
  private StringListParamSpec generateParamSpec(List<String> defaults) {
    return StringListParamSpec.builder()
        .displayNameKey("")
        .descriptionKey("")
        .templateName("")
        .defaultValue(defaults)
        .build();
  }

  @Test
  public void testValidateListParamSpecIsContainedTrue() {
    ValidationContext ctx = ValidationContext.of(nm1);
    StringListParamSpec allowed = generateParamSpec(ImmutableList.of("one", "two", "three"));
    StringListParamSpec defaults = generateParamSpec(ImmutableList.of("one", "two"));

    List<Validation> validations = new ArrayList<>();
    // The allowed spec comes before the defaults spec. The defaults one and two both appear in
    // one, two, three, so nothing is added.
    YarnValidatorHelper.validateListParamSpecIsContained(ctx, validations, allowed, defaults, "");
    assertTrue(validations.isEmpty());
  }

  @Test
  public void testValidateListParamSpecIsContainedFalse() {
    ValidationContext ctx = ValidationContext.of(nm1);
    StringListParamSpec allowed = generateParamSpec(ImmutableList.of("one", "two"));
    // Here the defaults contain three, which the allowed list lacks, so at least one validation
    // must be produced.
    StringListParamSpec defaults = generateParamSpec(ImmutableList.of("one", "two", "three"));

    List<Validation> validations = new ArrayList<>();
    YarnValidatorHelper.validateListParamSpecIsContained(ctx, validations, allowed, defaults, "");
    assertFalse(validations.isEmpty());
  }

  @Test
  public void testValidateFalseConfigValueOnSpecificHost() {

    final ParamSpec<Boolean> paramSpec = YarnParams.NM_GPU_ENABLED;

    // NodeManagers on host1 and host3 are true, but the predicate leaves them out. Only host2's
    // false value counts, giving 1 bad host.
    createConfig(nm1, paramSpec, true);
    createConfig(nm2, paramSpec, false);
    createConfig(nm3, paramSpec, true);

    ValidationContext ctx = ValidationContext.of(nm1);
    YarnValidatorHelper yarnValidatorHelper = new YarnValidatorHelper("error");

    List<Validation> validations = new ArrayList<>();
    // The predicate runs on each role and keeps only those on hosts ending in -host2.
    yarnValidatorHelper.validatePrerequisite(r -> r.getHost().getName().endsWith(SPECIFIC_HOST_ENDING),
        ctx, validations, paramSpec);

    assertEquals("Validation errors", 1, validations.size());
    // args[1] of the message arguments holds the number of offending hosts as a string.
    String numBadHosts = validations.get(0).getMessageWithArgs().args[1];
    assertEquals("Number of bad hosts", "1", numBadHosts);
  }

  @Test
  public void testValidateFalseConfigValueOnAllHosts() {

    final ParamSpec<Boolean> paramSpec = YarnParams.NM_GPU_ENABLED;

    createConfig(nm1, paramSpec, false);
    createConfig(nm2, paramSpec, false);
    createConfig(nm3, paramSpec, false);

    ValidationContext ctx = ValidationContext.of(nm1);
    YarnValidatorHelper yarnValidatorHelper = new YarnValidatorHelper("error");

    List<Validation> validations = new ArrayList<>();
    // The overload without a predicate checks all three NodeManagers. All are false, so the count
    // is 3 but still in a single validation.
    yarnValidatorHelper.validatePrerequisite(ctx, validations, paramSpec);

    assertEquals("Number of validations", 1, validations.size());
    String numBadHosts = validations.get(0).getMessageWithArgs().args[1];
    assertEquals("Number of bad hosts", "3", numBadHosts);
  }

  @Test
  public void testValidateEmptyConfigOnSpecificHost() {

    final ParamSpec<String> paramSpec = NON_EXISTING_PARAMSPEC;

    ValidationContext ctx = ValidationContext.of(nm1);
    YarnValidatorHelper yarnValidatorHelper = new YarnValidatorHelper("error");

    List<Validation> validations = new ArrayList<>();
    // Only the host2 NodeManager is in scope, and its value is unset, so one host is reported.
    yarnValidatorHelper.validateNonNull(r -> r.getHost().getName().endsWith(SPECIFIC_HOST_ENDING),
        "non-null", ctx, validations, paramSpec);

    assertEquals("Number of validations", 1, validations.size());
    String numBadHosts = validations.get(0).getMessageWithArgs().args[1];
    assertEquals("Number of bad hosts", "1", numBadHosts);
  }

  @Test
  public void testValidateEmptyConfigOnAllHosts() {
    final ParamSpec<String> paramSpec = NON_EXISTING_PARAMSPEC;

    ValidationContext ctx = ValidationContext.of(nm1);
    YarnValidatorHelper yarnValidatorHelper = new YarnValidatorHelper("error");

    List<Validation> validations = new ArrayList<>();
    // Without a predicate, all three NodeManagers are checked, and none has a value, giving 3.
    yarnValidatorHelper.validateNonNull("non-null", ctx, validations, paramSpec);

    assertEquals("Number of validations", 1, validations.size());
    String numBadHosts = validations.get(0).getMessageWithArgs().args[1];
    assertEquals("Number of bad hosts", "3", numBadHosts);
  }
}
