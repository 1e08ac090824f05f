/*
 * Tests how AutoConfigurationValidator checks a request against a set of proposed automatic config
 * changes. Each test builds an AutoConfigCollection of AutoConfig entries, a request map from
 * parameter name to submitted values, and a list of request names to skip, then inspects what
 * validate() returns. Most tests first create a cluster and an HDFS service through CLI commands,
 * then find that service inside a rollback transaction to build the entries. The expected outcomes
 * are: no validations when the request matches the collection; a stale-set message when the
 * request carries an extra config; a not-found message when a request name has no entry; and an
 * already-updated message when the values differ.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.cmf.cluster.AutoConfigurationValidator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class AutoConfigurationValidatorTest extends BaseTest {

  /**
   * Rebuilt before each test from the inherited shr and handed to every AutoConfigCollection built
   * in that test.
   */
  private AutoConfigComparator acComp;

  @Before
  public void init() {
    this.acComp = new AutoConfigComparator(shr);
  }

  @After
  public void teardown() {
    // The CLI commands in each test run outside the rollback transaction, so the database is wiped
    // here to keep each test's cluster and service from reaching the next test.
    cleanDatabase();
  }

  /**
   * Builds a new validator on each call and returns its validate() result. Request values are
   * arrays, so one name can carry several submitted values.
   */
  private Collection<Validation> getValidations(AutoConfigCollection acc,
      Map<String, String[]> requestParams,
      List<String> excludedRequestParamNames) {
    return new AutoConfigurationValidator(acc, shr, requestParams,
        excludedRequestParamNames).validate();
  }

  @Test
  public void testEmpty() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        // Baseline case: an empty collection, an empty request and no exclusions must yield an
        // empty result.
        List<AutoConfig> autoConfigs = Lists.newArrayList();
        AutoConfigCollection acc = new AutoConfigCollection(autoConfigs, acComp);

        Map<String, String[]> requestParams = Maps.newHashMap();
        List<String> excludedRequestParamNames = Lists.newArrayList();

        Collection<Validation> validations =
            getValidations(acc, requestParams, excludedRequestParamNames);
        Assert.assertTrue(validations.isEmpty());

      }
    });
  }

  @Test
  public void testSimple() {
    TestUtils.interpretCli(sdp,
        ImmutableList.of("createcluster cdh3 5", "createservice hdfs HDFS cdh3"));

    // These are 134217728 (128 * 1024 * 1024) and 268435456 (256 * 1024 * 1024). They are passed
    // as decimal strings because AutoConfig and the request map both hold text.
    final String oldValue = String.valueOf(128L * 1024 * 1024);
    final String newValue = String.valueOf(256L * 1024 * 1024);
    final ParamSpec<?> param = HdfsParams.HDFS_BLOCK_SIZE;

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");
        // One service-level entry proposes changing the block size from oldValue to newValue. Its
        // getName() is the key the validator looks for in the request.
        AutoConfig configEntry =
            AutoConfig.createServiceConfig(hdfs, param, oldValue, newValue);
        List<AutoConfig> autoConfigs = Lists.newArrayList(configEntry);

        AutoConfigCollection acc = new AutoConfigCollection(autoConfigs, acComp);

        Map<String, String[]> requestParams = Maps.newHashMap();
        // The request echoes the proposed new value under the entry's own name, so the collection
        // and the request agree exactly and no validation is expected.
        requestParams.put(configEntry.getName(), new String[] { newValue });

        List<String> excludedRequestParamNames = Lists.newArrayList();

        Collection<Validation> validations =
            getValidations(acc, requestParams, excludedRequestParamNames);

        Assert.assertTrue(validations.isEmpty());

      }
    });
  }

  @Test
  public void testExclusions() {
    TestUtils.interpretCli(sdp,
        ImmutableList.of("createcluster cdh3 5", "createservice hdfs HDFS cdh3"));

    final String oldValue = String.valueOf(128L * 1024 * 1024);
    final String newValue = String.valueOf(256L * 1024 * 1024);
    final ParamSpec<?> param = HdfsParams.HDFS_BLOCK_SIZE;

    // This name appears both in the request and in the exclusion list. Its value matches nothing
    // in the collection.
    final String excludedKey = "excludedKey";
    final String excludedValue = "excludedValue";

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");
        AutoConfig configEntry =
            AutoConfig.createServiceConfig(hdfs, param, oldValue, newValue);
        List<AutoConfig> autoConfigs = Lists.newArrayList(configEntry);

        AutoConfigCollection acc = new AutoConfigCollection(autoConfigs, acComp);

        Map<String, String[]> requestParams = Maps.newHashMap();
        // The excluded key sits beside the real entry. The empty result shows that names on the
        // exclusion list are skipped rather than reported as unknown.
        requestParams.put(excludedKey, new String[] { excludedValue });
        requestParams.put(configEntry.getName(), new String[] { newValue });

        List<String> excludedRequestParamNames =
            Lists.newArrayList(excludedKey);

        Collection<Validation> validations =
            getValidations(acc, requestParams, excludedRequestParamNames);

        Assert.assertTrue(validations.isEmpty());

      }
    });
  }

  @Test
  public void testIgnoredExclusions() {
    TestUtils.interpretCli(sdp,
        ImmutableList.of("createcluster cdh3 5", "createservice hdfs HDFS cdh3"));

    final String oldValue = String.valueOf(128L * 1024 * 1024);
    final String newValue = String.valueOf(256L * 1024 * 1024);
    final ParamSpec<?> param = HdfsParams.HDFS_BLOCK_SIZE;

    final String ignoredKey = "ignoredKey";

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");
        AutoConfig configEntry =
            AutoConfig.createServiceConfig(hdfs, param, oldValue, newValue);
        List<AutoConfig> autoConfigs = Lists.newArrayList(configEntry);

        AutoConfigCollection acc = new AutoConfigCollection(autoConfigs, acComp);

        Map<String, String[]> requestParams = Maps.newHashMap();
        requestParams.put(configEntry.getName(), new String[] { newValue });

        // The exclusion names a key that the request does not hold. The empty result shows that an
        // unused exclusion is not reported.
        List<String> excludedRequestParamNames = Lists.newArrayList(ignoredKey);

        Collection<Validation> validations =
            getValidations(acc, requestParams, excludedRequestParamNames);

        Assert.assertTrue(validations.isEmpty());

      }
    });
  }

  @Test
  public void testTooManyRequests() {
    TestUtils.interpretCli(sdp,
        ImmutableList.of("createcluster cdh3 5", "createservice hdfs HDFS cdh3"));

    final ParamSpec<Long> param = HdfsParams.HDFS_BLOCK_SIZE;
    final String oldValue = String.valueOf(128L * 1024 * 1024);
    final String newValue = String.valueOf(256L * 1024 * 1024);

    final ParamSpec<Long> requestOnlyParam = HdfsParams.HDFS_REPLICATION_FACTOR;
    // The second parameter's default for the given release sets its old value, and the new value
    // is one more. For example, a default of 3 would give "3" and "4".
    Long replicationDefault =
        requestOnlyParam.getDefaultValue(CdhReleases.CDH3_0_0);
    final String oldReplication = replicationDefault.toString();
    final String newReplication = String.valueOf(replicationDefault + 1);

    final String excludedKey = "excludedKey";
    final String excludedValue = "excludedValue";

    final String ignoredKey = "ignoredKey";

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");
        AutoConfig configEntry =
            AutoConfig.createServiceConfig(hdfs, param, oldValue, newValue);
        List<AutoConfig> autoConfigs = Lists.newArrayList(configEntry);

        AutoConfigCollection acc = new AutoConfigCollection(autoConfigs, acComp);

        // Built only to supply a name and value for the request; it is never added to acc, so the
        // request holds one config the collection does not propose.
        AutoConfig requestOnlyConfig =
            AutoConfig.createServiceConfig(hdfs, requestOnlyParam, oldReplication,
                newReplication);

        Map<String, String[]> requestParams = Maps.newHashMap();
        requestParams.put(excludedKey, new String[] { excludedValue });
        requestParams.put(configEntry.getName(), new String[] { newValue });
        requestParams.put(requestOnlyConfig.getName(),
            new String[] { newReplication });

        // Both the used and the unused exclusion names are listed, so the only remaining extra
        // item is the request-only config.
        List<String> excludedRequestParamNames =
            Lists.newArrayList(excludedKey, ignoredKey);

        Collection<Validation> validations =
            getValidations(acc, requestParams, excludedRequestParamNames);

        // getOnlyElement throws unless there is exactly one validation. The test therefore
        // requires a single stale-set message, not one message per extra key.
        Validation v = Iterators.getOnlyElement(validations.iterator());
        Assert.assertEquals(AutoConfigurationValidator.generateStaleConfigSetMessage(),
            v.getMessageWithArgs());

      }
    });
  }

  @Test
  public void testMismatchedConfigKeys() {
    TestUtils.interpretCli(sdp,
        ImmutableList.of("createcluster cdh3 5", "createservice hdfs HDFS cdh3"));

    final ParamSpec<Long> param = HdfsParams.HDFS_BLOCK_SIZE;
    final String oldValue = String.valueOf(128L * 1024 * 1024);
    final String newValue = String.valueOf(256L * 1024 * 1024);

    final ParamSpec<Long> accOnlyParam = HdfsParams.HDFS_REPLICATION_FACTOR;
    Long replicationDefault = accOnlyParam.getDefaultValue(CdhReleases.CDH3_0_0);
    final String oldReplication = replicationDefault.toString();
    final String newReplication = String.valueOf(replicationDefault + 1);

    final String excludedKey = "excludedKey";
    final String excludedValue = "excludedValue";

    final String ignoredKey = "ignoredKey";

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");
        // Despite its name, this entry is built from param (block size), not from accOnlyParam,
        // and it is the only entry in the collection.
        AutoConfig accOnlyConfig =
            AutoConfig.createServiceConfig(hdfs, param, oldValue, newValue);
        List<AutoConfig> autoConfigs = Lists.newArrayList(accOnlyConfig);

        AutoConfigCollection acc = new AutoConfigCollection(autoConfigs, acComp);

        // Built from accOnlyParam (replication) and used only for the request. The block-size
        // entry from the collection is never put in the request.
        AutoConfig requestOnlyConfig =
            AutoConfig.createServiceConfig(hdfs, accOnlyParam, oldReplication,
                newReplication);

        Map<String, String[]> requestParams = Maps.newHashMap();
        requestParams.put(excludedKey, new String[] { excludedValue });
        requestParams.put(requestOnlyConfig.getName(),
            new String[] { newReplication });

        List<String> excludedRequestParamNames =
            Lists.newArrayList(excludedKey, ignoredKey);

        Collection<Validation> validations =
            getValidations(acc, requestParams, excludedRequestParamNames);

        // Exactly one validation is expected: the not-found message for the request-only name. The
        // collection entry missing from the request adds no second validation.
        Validation v = Iterators.getOnlyElement(validations.iterator());
        Assert.assertEquals(AutoConfigurationValidator
            .generateNotFoundMessage(requestOnlyConfig.getName()), v
            .getMessageWithArgs());

      }
    });
  }

  @Test
  public void testMismatchedConfigValues() {
    TestUtils.interpretCli(sdp,
        ImmutableList.of("createcluster cdh5 5", "createservice hdfs HDFS cdh5"));

    final ParamSpec<Long> param = HdfsParams.DFS_REPLICATION_MIN;
    // The default for this release fixes all three values. For example, a default of 1 gives old
    // "1", requested "2" and conflicting "4".
    long defaultVal = param.getDefaultValue(CdhReleases.CDH5_6_0);
    final String oldValue = String.valueOf(defaultVal);
    final String newValue = String.valueOf(defaultVal * 2);

    final String conflictValue = String.valueOf(defaultVal * 4);

    final String excludedKey = "excludedKey";
    final String excludedValue = "excludedValue";

    final String ignoredKey = "ignoredKey";

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");
        // The collection proposes conflictValue, while the request below submits newValue under
        // the same name. The mismatch between the two is the condition under test.
        AutoConfig configEntry =
            AutoConfig.createServiceConfig(hdfs, param, oldValue, conflictValue);
        List<AutoConfig> autoConfigs = Lists.newArrayList(configEntry);

        AutoConfigCollection acc = new AutoConfigCollection(autoConfigs, acComp);

        Map<String, String[]> requestParams = Maps.newHashMap();
        requestParams.put(excludedKey, new String[] { excludedValue });
        requestParams.put(configEntry.getName(), new String[] { newValue });

        List<String> excludedRequestParamNames =
            Lists.newArrayList(excludedKey, ignoredKey);

        Collection<Validation> validations =
            getValidations(acc, requestParams, excludedRequestParamNames);

        Validation v = Iterators.getOnlyElement(validations.iterator());
        // The expected message takes the display name, then the submitted request value, then the
        // value held in the collection, in that order.
        Assert.assertEquals(
            AutoConfigurationValidator.generateAlreadyUpdatedMessage(
                param.getDisplayName(), newValue, conflictValue),
            v.getMessageWithArgs());

      }
    });
  }
}
