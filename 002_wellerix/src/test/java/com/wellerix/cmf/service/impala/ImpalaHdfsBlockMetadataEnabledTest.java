/*
 * Checks that the Impala HDFS property validator returns CHECK when the HDFS datanode
 * block-metadata setting is true and ERROR when it is false. Each test builds a new mock cluster
 * with HDFS and Impala and writes the boolean onto the HDFS service. It then validates the Impala
 * service, so the test covers a setting that is read across services. The @After hook deletes all
 * clusters, so each test's builder starts from an empty model.
 */
package com.wellerix.cmf.service.impala;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.After;
import org.junit.Test;

/**
 * Unit test for ImpalaHdfsBlockMetadataEnabled
 */
public class ImpalaHdfsBlockMetadataEnabledTest extends MockBaseTest {

  /**
   * The same spec is written to HDFS in the test and handed to the validator, so both sides always
   * refer to one parameter.
   */
  private static final BooleanParamSpec METADATA_ENABLED_PS =
      HdfsParams.DFS_DATANODE_HDFS_BLOCK_METADATA_ENABLED;

  private MockTestCluster setupCluster() {
    return MockTestCluster.builder(this).services("HDFS", "IMPALA").build();
  }

  @After
  public void reset() {
    deleteAllClusters();
  }

  @Test
  public void testBlockMetadataEnabled() {
    testBlockMetadataValidation(true);
  }

  @Test
  public void testBlockMetadataDisabled() {
    testBlockMetadataValidation(false);
  }

  private void testBlockMetadataValidation(boolean metadataEnabled) {
    MockTestCluster cluster = setupCluster();
    // The value goes on the HDFS service, not on Impala; the validator has to find it through the
    // Impala service's HDFS side.
    createConfig(cluster.getService("hdfs1"), METADATA_ENABLED_PS, metadataEnabled);

    // true maps to CHECK and false maps to ERROR; there is no case where the validator returns a
    // warning.
    validateState(cluster, metadataEnabled? ValidationState.CHECK : ValidationState.ERROR);
  }

  private void validateState(MockTestCluster cluster, ValidationState expectedState) {
    Validator val = new ImpalaHdfsPropertyValidator(METADATA_ENABLED_PS);
    ValidationContext ctx = ValidationContext.of(cluster.getService("impala1"));
    // Only the first Validation is checked. If validate returns nothing, next() throws
    // NoSuchElementException and the test fails.
    Validation v = val.validate(shr, ctx).iterator().next();
    assertEquals(expectedState, v.getState());
  }

}
