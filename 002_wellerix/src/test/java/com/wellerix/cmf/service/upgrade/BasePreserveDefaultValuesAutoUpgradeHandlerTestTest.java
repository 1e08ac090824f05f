/*
 * Runs the base harness against a handler registered at 5.10.0 that preserves three HDFS defaults,
 * starting from CDH5_9_0. One config is at service level and two are NameNode group configs. The
 * handler keeps namenode_log_dir only when the NameNode group holds a test flag set to true. The
 * test mirrors that through shouldPreserveLogDir and its shouldPreserve override, so the expected
 * counts in verifyUpdates follow the handler's decision. setupTest sets the flag to true for the
 * inherited tests, and testShouldPreserve sets it to false.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for {@link BasePreserveDefaultValuesAutoUpgradeHandlerTest}. This also
 * provides example usage of how to extend the Base test class for a specific
 * implementation of {@link AbstractPreserveDefaultValuesAutoUpgradeHandler}.
 */
public class BasePreserveDefaultValuesAutoUpgradeHandlerTestTest
    extends BasePreserveDefaultValuesAutoUpgradeHandlerTest {
  private static final String HDFS_SERVICE_TYPE = "HDFS";
  private static final String NN_ROLE_TYPE = HdfsServiceHandler.RoleNames.NAMENODE.name();
  private static final String SHOULD_PRESERVE_LOG_DIR_TEMPLATE_NAME =
      "test_should_preserve_log_dir";

  @RegisteredVersion("5.10.0")
  private static class TestPreserveDefaultValuesAutoUpgradeHandler extends AbstractPreserveDefaultValuesAutoUpgradeHandler {
    /**
     * Keyed by service type. The null key groups dfs_permissions, which the constructor below
     * lists as service-level; the NAMENODE key groups the two role-type defaults.
     */
    private static final Multimap<String, DefaultValueInfo> PROPS_TO_PRESERVE =
        createPropsToPreserve();

    private TestPreserveDefaultValuesAutoUpgradeHandler() {
      super(PROPS_TO_PRESERVE, "Test revision message");
    }

    private static Multimap<String, DefaultValueInfo> createPropsToPreserve() {
      Map<String, Map<String, Object>> roleValue = Maps.newHashMap();
      roleValue.put(null, ImmutableMap.of("dfs_permissions", Boolean.valueOf(true)));
      roleValue.put("NAMENODE",
          ImmutableMap.of("dfs_safemode_min_datanodes", Long.valueOf(0), "namenode_log_dir",
              "/var/log/hadoop-hdfs"));
      return ImmutableMultimap.of(HDFS_SERVICE_TYPE, new DefaultValueInfo(roleValue));
    }

    /**
     * Only namenode_log_dir on a NameNode role reads the flag from the group configs. A missing
     * flag gives false, and Boolean.parseBoolean is true only for "true" ignoring case.
     */
    protected boolean shouldPreserve(String templateName, ApiCluster cluster,
        ApiService service, ApiRole role,
        ApiConfigList groupConfigs, ApiConfigList roleConfigs) {

      if (role.getType().equals(NN_ROLE_TYPE) &&
          templateName.equals(HdfsParams.NAMENODE_LOG_DIR.getTemplateName())) {
        ApiConfig shouldPreserveLogDir =
            UpgradeUtils.getConfigFromList(groupConfigs,
                SHOULD_PRESERVE_LOG_DIR_TEMPLATE_NAME);
        return shouldPreserveLogDir != null &&
            Boolean.parseBoolean(shouldPreserveLogDir.getValue());
      }

      return true;
    }
  }

  public BasePreserveDefaultValuesAutoUpgradeHandlerTestTest() {
    // These values equal those in createPropsToPreserve, so the expected configs match what the
    // handler writes. CDH5_9_0 must precede 5.10.0 to pass the base constructor's assertion.
    super(new TestPreserveDefaultValuesAutoUpgradeHandler(), CdhReleases.CDH5_9_0,
        ImmutableSet.of(
          new UpgradeConfig(HdfsParams.DFS_PERMISSIONS,
              ConfigLocator.getConfigLocator(HDFS_SERVICE_TYPE), Boolean.valueOf(true)),
          new UpgradeConfig(HdfsParams.DFS_SAFEMODE_MIN_DATANODES,
              ConfigLocator.getConfigLocator(HDFS_SERVICE_TYPE, NN_ROLE_TYPE), Long.valueOf(0)),
          new UpgradeConfig(HdfsParams.NAMENODE_LOG_DIR,
              ConfigLocator.getConfigLocator(HDFS_SERVICE_TYPE, NN_ROLE_TYPE),
              "/var/log/hadoop-hdfs"))
        );
  }

  /**
   * Shared with shouldPreserve below; it must always equal the flag value mocked on the NameNode
   * group.
   */
  private boolean shouldPreserveLogDir;

  @Before
  public void setupTest() {
    // JUnit runs the superclass @Before first, so testServices is already populated here.
    setShouldPreserveLogDir(true);
  }

  private void setShouldPreserveLogDir(boolean shouldPreserve) {
    TestService hdfs = testServices.get(HDFS_SERVICE_TYPE);
    Assert.assertNotNull(hdfs);
    TestRole nn = hdfs.testRoles.get(NN_ROLE_TYPE);
    Assert.assertNotNull(nn);

    shouldPreserveLogDir = shouldPreserve;
    // Stubs the flag on the NameNode group, where the handler finds it in groupConfigs.
    mockConfig(nn.rcg, SHOULD_PRESERVE_LOG_DIR_TEMPLATE_NAME,
        String.valueOf(shouldPreserveLogDir), hdfs.rcgResource);
  }

  @Override
  protected boolean shouldPreserve(UpgradeConfig config) {
    // Only the log dir config depends on the flag; the other two are always expected to be
    // written.
    if (!config.ps.getTemplateName().equals(HdfsParams.NAMENODE_LOG_DIR.getTemplateName())) {
      return true;
    }

    return shouldPreserveLogDir;
  }

  @Test
  public void testShouldPreserve() {
    setShouldPreserveLogDir(false);
    // With the flag false and nothing set, the log dir must get times(0) while the other configs
    // still get one write each.
    testUpgrade(false, false, false, CdhReleases.CDH5_9_0);
  }
}
