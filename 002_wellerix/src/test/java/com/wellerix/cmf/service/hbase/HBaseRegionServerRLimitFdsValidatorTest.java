/*
 * Tests the region server file-descriptor limit validator on an in-memory model of one region
 * server whose HBase service depends on HDFS. Each scenario is checked at role scope and at
 * role-config-group scope through TestUtils.verifyValidations. With short-circuit reads disabled,
 * nothing is reported. With defaults, a CHECK quoting MIN_FDS is reported. A role-level limit
 * below the minimum gives a CONCERNING warning for the role, while the group still sees the
 * default. A group-level limit above the minimum is quoted in a CHECK at both scopes.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class HBaseRegionServerRLimitFdsValidatorTest extends MockBaseTest {
  private static final NumericParamSpec RLIMIT_FDS = HbaseParams.HBASE_REGIONSERVER_RLIMIT_FDS;
  private static final BooleanParamSpec SHORTCIRCUIT_PS = HbaseParams.HBASE_DFS_CLIENT_READ_SHORTCIRCUIT;
  /**
   * The threshold comes from the validator itself, so the expected messages follow any change to
   * it.
   */
  public static final Long MIN_FDS = HBaseRegionServerRLimitFdsValidator.MIN_FDS;

  /**
   * One validator instance is shared by all tests, and each test builds its own model.
   */
  private static final HBaseRegionServerRLimitFdsValidator VALIDATOR = new HBaseRegionServerRLimitFdsValidator();
  private static final Set<MessageWithArgs> EMPTY_SET = Collections.emptySet();

  /**
   * Builds the cluster, host, HDFS and HBase services, and a REGIONSERVER group and role with
   * fixed ids, then links HBase to HDFS through DFS_CONNECTOR.
   */
  private DbRole setupRegionServer(Release version) {
    DbCluster cluster = createCluster(1L, "cluster", version);
    DbHost host = createHost(2L, "host1", "host1", cluster);
    DbService hdfs = createService(3L, "hdfs1", "HDFS", cluster);
    DbService hbase = createService(4L, "hbase1", "HBASE", cluster);
    DbRoleConfigGroup rsGroup = createGroup(6L, HbaseServiceHandler.RoleNames.REGIONSERVER.name(), hbase, true);
    DbRole rs = createRole(5L, rsGroup, host, hbase);
    createConfig(hbase, HbaseParams.DFS_CONNECTOR, hdfs);
    return rs;
  }

  /**
   * Validates at group scope, where only service- and group-level config applies, not values set
   * on the role.
   */
  private void testGroupValidations(DbRole rs,
      Set<MessageWithArgs> expectedChecks,
      Set<MessageWithArgs> expectedWarnings,
      Set<MessageWithArgs> expectedErrors) {
    ValidationContext vc = ValidationContext.of(rs.getService(), rs.getRoleConfigGroup());
    TestUtils.verifyValidations(vc, VALIDATOR, shr, expectedChecks, expectedWarnings, expectedErrors);
  }

  /**
   * Validates the single role, which sees role-level overrides as well as group and service
   * config.
   */
  private void testRoleValidations(DbRole rs,
      Set<MessageWithArgs> expectedChecks,
      Set<MessageWithArgs> expectedWarnings,
      Set<MessageWithArgs> expectedErrors) {
    ValidationContext vc = ValidationContext.of(rs);
    TestUtils.verifyValidations(vc, VALIDATOR, shr, expectedChecks, expectedWarnings, expectedErrors);
  }

  @Test
  public void testI18n() {
    // Each message key must resolve through the i18n helper.
    for (I18nKey key : HBaseRegionServerRLimitFdsValidator.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  @Test
  public void testShortCircuitDisabled() {
    DbRole rs = setupRegionServer(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
    // Regular short circuit reads is enabled by default.
    // Disable it now.
    createConfig(rs.getService(), SHORTCIRCUIT_PS, false);
    // With short-circuit reads off, both scopes must report no checks, warnings or errors.
    testRoleValidations(rs, EMPTY_SET, EMPTY_SET, EMPTY_SET);
    testGroupValidations(rs, EMPTY_SET, EMPTY_SET, EMPTY_SET);
  }

  @Test
  public void testDefaults() {
    // The default configuration values should result in a check.
    Assert.assertTrue(SHORTCIRCUIT_PS.getDefaultValue(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE));
    // Both assertions pin the defaults: short-circuit on and a limit equal to MIN_FDS, which makes
    // the expected CHECK quote MIN_FDS.
    Assert.assertEquals(RLIMIT_FDS.getDefaultValue(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE), MIN_FDS);

    DbRole rs = setupRegionServer(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
    ImmutableSet<MessageWithArgs> expectedChecks = ImmutableSet
        .of(MessageWithArgs.of(HBaseRegionServerRLimitFdsValidator.I18nKeys.CHECK, new String[] {MIN_FDS.toString()}));

    testRoleValidations(rs, expectedChecks, EMPTY_SET, EMPTY_SET);
    testGroupValidations(rs, expectedChecks, EMPTY_SET, EMPTY_SET);
  }

  @Test
  public void testTooLow() {
    Assert.assertTrue(SHORTCIRCUIT_PS.getDefaultValue(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE));

    DbRole rs = setupRegionServer(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
    Long actualLimit = 1024L;
    // The low limit is set on the role only, so the group's view stays at the default.
    createConfig(rs, RLIMIT_FDS, actualLimit);
    ImmutableSet<MessageWithArgs> expectedWarnings = ImmutableSet
        .of(MessageWithArgs.of(HBaseRegionServerRLimitFdsValidator.I18nKeys.CONCERNING, new String[] {actualLimit.toString(), MIN_FDS.toString() }));

    testRoleValidations(rs, EMPTY_SET, expectedWarnings, EMPTY_SET);

    ImmutableSet<MessageWithArgs> expectedChecks = ImmutableSet
        .of(MessageWithArgs.of(HBaseRegionServerRLimitFdsValidator.I18nKeys.CHECK, new String[] {MIN_FDS.toString()}));
    // The group sees only the default limit, so it still gets the plain CHECK with MIN_FDS.
    testGroupValidations(rs, expectedChecks, EMPTY_SET, EMPTY_SET);
  }

  @Test
  public void testGood() {
    Assert.assertTrue(SHORTCIRCUIT_PS.getDefaultValue(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE));

    DbRole rs = setupRegionServer(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
    // A limit of twice MIN_FDS is above the threshold, so no warning is expected.
    Long actualLimit = MIN_FDS * 2;
    // The limit is set on the role config group, so the role inherits it and both scopes quote the
    // same value.
    createConfig(rs.getRoleConfigGroup(), RLIMIT_FDS, actualLimit);
    ImmutableSet<MessageWithArgs> expectedChecks = ImmutableSet
        .of(MessageWithArgs.of(HBaseRegionServerRLimitFdsValidator.I18nKeys.CHECK, new String[] {actualLimit.toString()}));

    testRoleValidations(rs, expectedChecks, EMPTY_SET, EMPTY_SET);
    testGroupValidations(rs, expectedChecks, EMPTY_SET, EMPTY_SET);
  }
}
